/*
 * Turns an ad-block style rule into a list of text parts; a URL matches when it contains every
 * part somewhere, in any order.
 */
package unnamed;

import java.util.ArrayList;
import java.util.StringTokenizer;

public final class UrlPattern {
	
	private String[] parts;

	UrlPattern(String[] parts) {
		this.parts = parts;
	}
	
	/**
	 * Rules with a domain= option give null. Otherwise the first two characters are cut,
	 * everything from a $ past position 0 is dropped, pipes are removed, ^ is treated as *, and
	 * the rest is split on *. For example, ||ads.example^$script gives [ads.example], and a rule
	 * with no parts gives null.
	 */
	public static UrlPattern parse(String url) {
		if (url.indexOf("domain=") > -1) {
			return null;
		}
		url = url.substring(2);
		int lastPos = url.indexOf('$');
		if (lastPos > 0) {
			url = url.substring(0, lastPos);
		}
		url = url.replace("|", "").replace('^', '*'); //what separator char actually does?
		ArrayList<String> parts = new ArrayList<>();
		StringTokenizer st = new StringTokenizer(url, "*");
    while(st.hasMoreTokens()) {
      parts.add(st.nextToken());
    }
		return (parts.size() > 0) ? 
			new UrlPattern(parts.toArray(new String[parts.size()])) : null;
	}

	protected boolean matches(String url) {
		for(String part : parts) {
			if (url.indexOf(part) < 0) {
				return false;
			}
		}
		return true;
	}
}
