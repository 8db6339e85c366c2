/*
 * Cancel button of the group-name dialog; it does nothing, so the dialog closes with no change.
 */
package unnamed;

import android.content.DialogInterface;

class GroupDialogCancelListener implements android.content.DialogInterface.OnClickListener
{
	final BookmarkAdapter adapter;

	GroupDialogCancelListener(BookmarkAdapter adapter)
	{
		this.adapter = adapter;
	}

	@Override
	public void onClick(DialogInterface dialog, int id) {}
}
