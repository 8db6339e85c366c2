/*
 * In move mode, a click on a group header completes the move through moveGroup and is consumed;
 * otherwise returning false leaves the list's normal expand and collapse.
 */
package unnamed;

import android.view.View;
import android.widget.ExpandableListView;

class GroupClickListener implements ExpandableListView.OnGroupClickListener
{
	final BookmarkAdapter adapter;

	GroupClickListener(BookmarkAdapter adapter)
	{
		this.adapter = adapter;
	}

	@Override
	public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id)
	{
		boolean rval = false;
		if (BookmarkAdapter.moveGroupIndex > -1) //we're in "move mode"
		{
			this.adapter.moveGroup(groupPosition);
			rval = true;
		}
		return rval;
	}
}
