/*
 * Shows the new-group name bar when the editor's spinner selects its extra last entry, at index
 * getGroupCount(), and hides the bar for any existing group.
 */
package unnamed;

import android.view.View;
import android.widget.AdapterView;

import org.fenmedex.BrowserActivity;

class GroupSpinnerListener implements AdapterView.OnItemSelectedListener
{
	final BookmarkAdapter adapter;

	GroupSpinnerListener(BookmarkAdapter adapter)
	{
		this.adapter = adapter;
	}

	@Override
	public void onItemSelected(AdapterView parent, View view, int position, long id)
	{
		if (position >= this.adapter.getGroupCount())
		{
			// Focus moves to the name field, the keyboard is hidden, and message 104 is posted to
			// the handler after 101 ms.
			BookmarkAdapter.newGroupBar.setVisibility(View.VISIBLE);
			BookmarkAdapter.newGroupField.requestFocus(View.FOCUS_DOWN);
			BookmarkAdapter.activity.hideKeyboard();
			BrowserActivity.handler.sendEmptyMessageDelayed(104, 101);
		}
		else
		{
			BookmarkAdapter.newGroupBar.setVisibility(View.GONE);
		}
	}

	@Override
	public void onNothingSelected(AdapterView parent) {}

}
