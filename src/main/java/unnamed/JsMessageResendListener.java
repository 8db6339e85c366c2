package unnamed;

import android.content.DialogInterface;
import android.os.Message;

import org.fenmedex.ChromeClient;

/**
 * Dialog button handler that passes the held message to the client's openNewWindow.
 */
public class JsMessageResendListener implements android.content.DialogInterface.OnClickListener
{
	final ChromeClient client;
	private final Message message;

	public JsMessageResendListener(ChromeClient client, Message message)
	{
		this.client = client;
		this.message = message;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		client.openNewWindow(message);
	}
}
