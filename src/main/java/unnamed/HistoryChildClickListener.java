/*
 * Ties the history sidebar's list to the browser. The group and child positions of a tapped row
 * are turned into an AccessRecord through the adapter, and that record's url is loaded.
 */
package unnamed;

import android.view.View;
import android.widget.ExpandableListView;

import org.fenmedex.BrowserActivity;

/**
 * Opens the tapped history entry in a tab and hides the sidebar, returning false so the click is
 * reported unhandled.
 */
class HistoryChildClickListener implements ExpandableListView.OnChildClickListener {
	final HistorySidebarAdapter history;

	HistoryChildClickListener(final HistorySidebarAdapter history) {
		this.history = history;
	}

	@Override
	public boolean onChildClick(final ExpandableListView expandableListView, final View view,
			final int n, final int n2, final long n3) {
		// getEntry reads the groups built by the last refreshGroups, so the positions match what
		// the list currently shows.
		BrowserActivity.loadUrlInTab(this.history.getEntry(n, n2).url);
		// The activity comes from the adapter's shared static field, set by the most recently
		// built adapter.
		HistorySidebarAdapter.activity.hideSidebar();
		return false;
	}
}
