/*
 * Feeds history and suggestion records into the top bar's list view and handles taps and
 * context-menu actions on them. The item list, the list view and the activity are static, so every
 * instance shares them, and the constructor must run before setupListView because the constructor
 * looks up the list. A tap puts the record's URL in the URL field and loads it. A context-menu
 * choice removes that URL, or its whole site, from history and then refreshes the suggestions.
 */
package unnamed;

import android.content.Context;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.fenmedex.BrowserActivity;
import org.fenmedex.R;

public final class HistoryAdapter extends BaseAdapter implements MenuItem.OnMenuItemClickListener, AdapterView.OnItemClickListener {

	/**
	 * Static and replaced wholesale by setItems; HistoryContextMenuListener reads it directly.
	 */
	static ArrayList items = new ArrayList();
	private static ListView listView;
	static BrowserActivity activity;

	public HistoryAdapter(BrowserActivity context) {
		activity = context;
		listView = (ListView) BrowserActivity.topBar.findViewById(R.id.lvHistoryAndSuggestions);
	}
	
	public AccessRecord getEntry(int id) {
    	return (AccessRecord) items.get(id);
    }
	
	protected void setupListView() {
		listView.setAdapter(this);
		listView.setOnItemClickListener(this);
		listView.setOnTouchListener(new HistoryTouchListener(this));
		listView.setOnCreateContextMenuListener(new HistoryContextMenuListener(this, this));
	}
	
	public void setItems(ArrayList newItems)
	{
		items = newItems;
		notifyDataSetChanged();
		listView.setSelectionAfterHeaderView();
	}
	
	public void clearItems()
	{
		items.clear();
		notifyDataSetChanged();
	}


	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int index) {
		return getEntry(index);
	}

	@Override
	public long getItemId(int index) {
		return index;
	}

	@Override
	public View getView(int pos, View inView, ViewGroup parent) {
		View v = inView;
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.link_child_row, null);
		}
		
		AccessRecord rec = (AccessRecord) items.get(pos);
		
		String url = rec.url;
		// URLs longer than 140 characters are cut to 140 and get "..." appended, so a
		// 200-character URL shows as 143 characters.
		if (url.length() > 140) url = url.substring(0, 140) + "...";
		
		String title = rec.title;
		final int titleLen = title.length();
		// An empty title falls back to the URL, already shortened.
		if (titleLen == 0) title = url; 
		else if (titleLen > 140) {
			title = title.substring(0, 140) + "...";
		}
		
		((TextView) v.findViewById(R.id.LinkRowTitle)).setText(title);
		((TextView)v.findViewById(R.id.LinkRowURL)).setText(url);
		return v;
	}

	@Override
	public void onItemClick(AdapterView parent, View v, int pos, long id) {
		BrowserActivity.setUrlFieldText(getEntry(pos).url, true);
    	activity.loadFromUrlField();
		if (BrowserActivity.prefs.getBoolean("topmenuonload", true) == false) {
			activity.hideToolbars();
		}
	}
	
	@Override
	public boolean onMenuItemClick(MenuItem item) {
		// The ids match HistoryContextMenuListener: 0 removes this URL and 1 removes the whole
		// site. Every id, including any other, ends by refreshing the suggestions.
		ContextMenu.ContextMenuInfo menuInfo = item.getMenuInfo();
		int position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
		AccessRecord rec = (AccessRecord) items.get(position);
		int itemId = item.getItemId();
		if (itemId == 0) {
			HistorySidebarAdapter.removeUrl(rec.url);
		} else if (itemId == 1) {
			HistorySidebarAdapter.removeSite(rec.url);
		}
		activity.showUrlSuggestions();
		return true;
	}
}
