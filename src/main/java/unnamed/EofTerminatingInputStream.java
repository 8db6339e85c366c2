/*
 * Wraps a stream so that once a bulk read reports end of stream, every later bulk read returns -1
 * without calling the wrapped stream again.
 */
package unnamed;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

final class EofTerminatingInputStream extends FilterInputStream
{
	private boolean eof;

	public EofTerminatingInputStream(InputStream in)
	{
		super(in);
	}

	@Override
	public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException
	{
		if (!eof)
		{
			int count = super.read(buffer, byteOffset, byteCount);
			if (count != -1)
			{
				return count;
			}
		}
		eof = true;
		return -1;
	}
}
