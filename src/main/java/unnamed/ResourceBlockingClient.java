/*
 * Tab client that also filters resource requests. A URL containing a blocked pattern, or whose
 * host equals a blocked host, gets an empty response; null lets the WebView fetch normally. A
 * reloaded tab bypasses all blocking.
 */
package unnamed;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.ByteArrayInputStream;

import org.fenmedex.BrowserActivity;

final class ResourceBlockingClient extends BrowserWebViewClient
{
	private static final WebResourceResponse emptyResponse = new WebResourceResponse(
			"text/plain", null, new ByteArrayInputStream(new byte[0]));
	public ResourceBlockingClient(BrowserActivity act, BrowserTab state)
    {
    	super(act, state);
    }

	@Override
	public WebResourceResponse shouldInterceptRequest(WebView wv, String url)
	{
		url = url.toLowerCase();

		for (String cur : (Iterable<String>) BrowserActivity.blockedPatterns)
		{
			if (url.contains(cur))
			{
				if (state_.reloaded)
				{
					return null;
				}
				else
				{
					// Exception rules apply only to pattern matches, not to blocked hosts.
					for (UrlPattern exception : (Iterable<UrlPattern>) BrowserActivity.exceptionRules)
					{
						if (exception.matches(url))
						{
							return null;
						}
					}

					return emptyResponse;
				}
			}
		}

		int hostStartPos = url.indexOf("://") + 3;
		int hostEndPos = url.indexOf('/', hostStartPos);
		String host = (hostEndPos > 0) ? url.substring(hostStartPos, hostEndPos) : url.substring(hostStartPos);
		
		for (String cur : (Iterable<String>) BrowserActivity.blockedHosts)
		{
			if (host.equals(cur))
			{
				if (state_.reloaded)
				{
					return null;
				}
				else
				{
					return emptyResponse;
				}
			}
		}
		
		return null;
	}
}
