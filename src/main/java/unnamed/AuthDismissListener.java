/*
 * Closing the sign-in dialog without pressing a button cancels the authentication request, the
 * same as the Cancel button.
 */
package unnamed;

import android.content.DialogInterface;
import android.webkit.HttpAuthHandler;

class AuthDismissListener implements DialogInterface.OnCancelListener
{
	final BrowserWebViewClient owner;
	private final HttpAuthHandler handler;
	
    AuthDismissListener(BrowserWebViewClient owner, HttpAuthHandler handler)
    {
        this.owner = owner;
        this.handler = handler;
    }
    
    @Override
    public void onCancel(DialogInterface dialog)
    {
        handler.cancel();
    }
}
