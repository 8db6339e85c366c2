/*
 * Closing the certificate-error dialog counts as stop: the URL is marked blocked and every queued
 * handler is cancelled.
 */
package unnamed;

import android.content.DialogInterface;

class SslDismissListener implements DialogInterface.OnCancelListener
{
	final BrowserWebViewClient owner;
	private final String url;
	
    SslDismissListener(BrowserWebViewClient owner, String url)
    {
        this.owner = owner;
        this.url = url;
    }
    
    @Override
    public void onCancel(DialogInterface dialog)
    {
        owner.setSslDecision(url, true);
    }
}
