/*
 * A dialog button listener that brings the activity's toolbars back, whichever button was pressed.
 */
package unnamed;

import android.content.DialogInterface;

import org.fenmedex.BrowserActivity;

public class CloseDialogListener implements DialogInterface.OnClickListener {

	final BrowserActivity activity;


	public CloseDialogListener(BrowserActivity activity) {
		this.activity = activity;
	}


	public void onClick(final DialogInterface dialogInterface, int i) {
    activity.showToolbars();
	}
}
