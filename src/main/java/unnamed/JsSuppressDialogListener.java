package unnamed;

import android.content.DialogInterface;
import android.webkit.JsResult;

import org.fenmedex.ChromeClient;

/**
 * Dialog button handler that tells the client to suppress further dialogs and cancels the current
 * dialog's result.
 */
public class JsSuppressDialogListener implements android.content.DialogInterface.OnClickListener
{
	final ChromeClient client;
	private final JsResult result;

	public JsSuppressDialogListener(ChromeClient client, JsResult result)
	{
		this.client = client;
		this.result = result;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		client.setSuppressDialogs(true);
		result.cancel();
	}
}
