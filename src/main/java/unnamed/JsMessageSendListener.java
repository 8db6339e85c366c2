package unnamed;

import android.content.DialogInterface;
import android.os.Message;

import org.fenmedex.ChromeClient;

/**
 * Dialog button handler that sends the held message to its target handler.
 */
public class JsMessageSendListener implements android.content.DialogInterface.OnClickListener
{
	final ChromeClient client;
	private final Message message;

	public JsMessageSendListener(ChromeClient client, Message message)
	{
		this.client = client;
		this.message = message;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		message.sendToTarget();
	}
}
