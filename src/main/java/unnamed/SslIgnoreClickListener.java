/*
 * Ignore button of the certificate-error dialog: it records proceed for the URL and lets every
 * queued handler continue.
 */
package unnamed;

import android.content.DialogInterface;

class SslIgnoreClickListener implements DialogInterface.OnClickListener
{
	final BrowserWebViewClient owner;
	private final String url;
	
    SslIgnoreClickListener(BrowserWebViewClient owner, String url)
    {
        this.owner = owner;
        this.url = url;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        owner.setSslDecision(url, false);
    }
}
