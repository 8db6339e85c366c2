/*
 * Reads the user name and password typed into the sign-in dialog, stores them in the tab WebView's
 * credential store for this host and realm, then lets the request proceed with them.
 */
package unnamed;

import android.content.DialogInterface;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.widget.EditText;

import org.fenmedex.R;

class AuthLoginClickListener implements DialogInterface.OnClickListener
{
	final BrowserWebViewClient owner;
	private final View dialogView;
	private final String host;
	private final String realm;
	private final HttpAuthHandler handler;
	
    AuthLoginClickListener(BrowserWebViewClient owner, View dialogView, String host, String realm, HttpAuthHandler handler)
    {
        this.owner = owner;
        this.dialogView = dialogView;
        this.host = host;
        this.realm = realm;
        this.handler = handler;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        String username = ((EditText)dialogView.findViewById(R.id.username_edit)).getText().toString();
        String password = ((EditText)dialogView.findViewById(R.id.password_edit)).getText().toString();
        // Storing first means a later request for the same host and realm can be answered without
        // a dialog, through the stored-credential lookup in onReceivedHttpAuthRequest.
        owner.state_.webView.setHttpAuthUsernamePassword(host, realm, username, password);
        handler.proceed(username, password);
    }
}
