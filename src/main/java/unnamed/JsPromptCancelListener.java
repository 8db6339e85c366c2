package unnamed;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;

import org.fenmedex.ChromeClient;

/**
 * Dialog button handler that cancels the held JavaScript prompt result, so the page's prompt call
 * receives null.
 */
public class JsPromptCancelListener implements android.content.DialogInterface.OnClickListener
{
	final ChromeClient client;
	private final JsPromptResult result;

	public JsPromptCancelListener(ChromeClient client, JsPromptResult result)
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
