package unnamed;

import android.os.Build;
import android.view.View;
import android.widget.ExpandableListView;

import org.fenmedex.BrowserActivity;

class ChildClickListener implements ExpandableListView.OnChildClickListener
{
	final BookmarkAdapter adapter;

	ChildClickListener(BookmarkAdapter adapter)
	{
		this.adapter = adapter;
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
	{
		boolean rval = false;
		// In move mode the tap is the drop target. Otherwise it opens the bookmark and closes the
		// sidebar.
		if (BookmarkAdapter.moveGroupIndex > -1) //we're in "move mode"
		{
			this.adapter.moveBookmark(groupPosition, childPosition);
			rval = true;
		}
		else
		{
			String url = BookmarkAdapter.getBookmark(groupPosition, childPosition).url;
			// Only javascript: urls on API levels above 20 mark contextUrl before loading.
			if ((Build.VERSION.SDK_INT > 20) && url.toLowerCase().startsWith("javascript:"))
			{
				//flag bookmarklet loads with current tab info and a timestamp
				BrowserActivity.contextUrl = "nbmlet:" + BrowserActivity.currentTab.getTabId() + "\n" + System.currentTimeMillis();
			}
			BrowserActivity.loadUrlInTab(url);
			BookmarkAdapter.activity.hideSidebar();
		}
		return rval;
	}
}
