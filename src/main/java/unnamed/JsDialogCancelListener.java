package unnamed;

import android.content.DialogInterface;
import android.webkit.JsResult;

import org.fenmedex.ChromeClient;

/**
 * Runs when a JavaScript dialog is dismissed without a button, for example by the back key, and
 * cancels the held result so the page is not left waiting.
 */
public class JsDialogCancelListener implements android.content.DialogInterface.OnCancelListener
{
	final ChromeClient client;
	private final JsResult result;

	public JsDialogCancelListener(ChromeClient client, JsResult result)
	{
		this.client = client;
		this.result = result;
	}

	@Override
	public void onCancel(DialogInterface dialog)
	{
		result.cancel();
	}
}
