package unnamed;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.widget.EditText;

import org.fenmedex.ChromeClient;

/**
 * Confirms a JavaScript dialog result. With an input field, the result is treated as a prompt and
 * answered with the field's text; without one, it is confirmed plainly. A non-null input therefore
 * needs a JsPromptResult, or the cast fails.
 */
public class JsPromptConfirmListener implements android.content.DialogInterface.OnClickListener
{
	final ChromeClient client;
	private final EditText input;
	private final JsResult result;

	public JsPromptConfirmListener(ChromeClient client, EditText input, JsResult result)
	{
		this.client = client;
		this.input = input;
		this.result = result;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		if (input != null)
		{
			((JsPromptResult) result).confirm(input.getText().toString());
		}
		else
		{
			result.confirm();
		}
	}
}
