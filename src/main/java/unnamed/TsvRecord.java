/*
 * Holds a name, URL and detail and renders them as one tab-separated row, each field passed first
 * through AccessRecord.flattenWhitespace.
 */
package unnamed;

public final class TsvRecord
{
	protected String name;
	protected String url;
	protected String detail;

	TsvRecord(String name, String url, String detail)
	{
		this.name = name;
		this.url = url;
		this.detail = detail;
	}

	@Override
	public String toString()
	{
		return AccessRecord.flattenWhitespace(name) + "\t" + AccessRecord.flattenWhitespace(url) + "\t" + AccessRecord.flattenWhitespace(detail);
	}
}
