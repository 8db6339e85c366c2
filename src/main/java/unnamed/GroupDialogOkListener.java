package unnamed;

import android.content.DialogInterface;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * OK handler for the group name dialog. A groupIndex below 0 creates a group, and any other value
 * renames one.
 */
class GroupDialogOkListener implements android.content.DialogInterface.OnClickListener
{
	final BookmarkAdapter adapter;
	private final EditText titleInput;
	private final int groupIndex;

	GroupDialogOkListener(BookmarkAdapter adapter, EditText titleInput, int groupIndex)
	{
		this.adapter = adapter;
		this.titleInput = titleInput;
		this.groupIndex = groupIndex;
	}

	@Override
	public void onClick(DialogInterface dialog, int id)
	{
		String newTitle = this.titleInput.getText().toString();
		// The duplicate check runs first, so renaming a group to its current name is refused as
		// already used.
		if (BookmarkAdapter.groupNames.indexOf(newTitle) > -1)
		{
			//group must be unique (user has entered existing group name) so do not allow
			if (groupIndex < 0)
			{
				BookmarkAdapter.activity.showToast("Cannot create. Group name already used.");
			}
			else
			{
				BookmarkAdapter.activity.showToast("Cannot rename. Group name already used.");
			}
		}
		else if (newTitle.length() == 0)
		{
			//group title is required
			BookmarkAdapter.activity.showToast("Group name required.");
		}
		else
		{
			if (groupIndex < 0)
			{
				//add new group at the bottom and move the selected bookmark into it
				BookmarkAdapter.groupNames.add(newTitle);
				BookmarkAdapter.groupLists.add(new ArrayList());
				// moveGroup with the new last index moves the pending bookmark into the new group.
				// It also notifies and saves on its own.
				this.adapter.moveGroup(this.adapter.getGroupCount() - 1);
			}
			else
			{
				//change old group's name (and its childrens' group name)
				BookmarkAdapter.groupNames.set(groupIndex, newTitle);
				// Each record carries its group name and must be updated, otherwise saved lines
				// would regroup under the old name.
				for (Iterator it = ((ArrayList) BookmarkAdapter.groupLists.get(groupIndex)).iterator(); it.hasNext();)
				{
					((TsvRecord) it.next()).name = newTitle;
				}
			}
			adapter.notifyDataSetChanged();
			adapter.saveBookmarks();
		}
	}
}
