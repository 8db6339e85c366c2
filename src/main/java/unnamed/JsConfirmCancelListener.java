package unnamed;

import android.content.DialogInterface;
import android.webkit.JsResult;

import org.fenmedex.ChromeClient;

/**
 * Dialog button handler that cancels the held JavaScript result, so the page's confirm call
 * returns false.
 */
public class JsConfirmCancelListener implements android.content.DialogInterface.OnClickListener
{
	final ChromeClient client;
	private final JsResult result;

	public JsConfirmCancelListener(ChromeClient client, JsResult result)
	{
		this.client = client;
		this.result = result;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		result.cancel();
	}
}
