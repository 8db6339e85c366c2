/*
 * Long-pressing a tab button shows the tab history only when that tab is selected; otherwise the
 * event is reported as unhandled.
 */
package unnamed;

import android.view.View;

import org.fenmedex.BrowserActivity;

class TabLongClickListener implements View.OnLongClickListener {
	final BrowserTab tab;
	private final BrowserActivity activity;

	TabLongClickListener(BrowserTab tab, BrowserActivity activity) {
		this.tab = tab;
		this.activity = activity;
	}

	@Override
	public boolean onLongClick(View view) {
		boolean handled = false;
		if (tab.selected) {
			activity.showTabHistory();
			handled = true;
		}
		return handled;					
	}
}
