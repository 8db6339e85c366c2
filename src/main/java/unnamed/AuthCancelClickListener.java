/*
 * Dialog button handler that cancels the pending HTTP authentication request, so the WebView stops
 * waiting for credentials for that host.
 */
package unnamed;

import android.content.DialogInterface;
import android.webkit.HttpAuthHandler;

class AuthCancelClickListener implements DialogInterface.OnClickListener
{
	final BrowserWebViewClient owner;
	private final HttpAuthHandler handler;
	
    AuthCancelClickListener(BrowserWebViewClient owner, HttpAuthHandler handler)
    {
        this.owner = owner;
        this.handler = handler;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        handler.cancel();
    }
}
