/*
 * Builds the context menu for one history row. The menu is titled with the record's title, or its
 * URL when the title is empty, and the clicks on its items go to the adapter's onMenuItemClick.
 */
package unnamed;

import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;

import org.fenmedex.BrowserActivity;

class HistoryContextMenuListener implements View.OnCreateContextMenuListener {
	final HistoryAdapter adapter;
	private final HistoryAdapter historyAdapter;

	HistoryContextMenuListener(HistoryAdapter adapter, HistoryAdapter historyAdapter) {
		this.adapter = adapter;
		this.historyAdapter = historyAdapter;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view,
			ContextMenu.ContextMenuInfo menuInfo) {
		int position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
		AccessRecord rec = (AccessRecord) HistoryAdapter.items.get(position);
		String title = rec.title;
		menu.setHeaderTitle(title.length() == 0 ? rec.url : title);
		String host  = BrowserActivity.hostOrDefault(rec.url, "");
		menu.add(0, 0, 0, "Clear this from history")
			.setOnMenuItemClickListener(historyAdapter);
		// The site-wide item appears only for hosts longer than 3 characters, so an empty host
		// from hostOrDefault adds no such item.
		if (host.length() > 3) menu.add(0, 1, 1, "Clear all " + host)
	  		.setOnMenuItemClickListener(historyAdapter);
	}
	
}
