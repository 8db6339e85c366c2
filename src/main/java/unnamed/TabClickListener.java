package unnamed;

import android.view.View;

class TabClickListener implements View.OnClickListener {
	final BrowserTab tab;

	TabClickListener(BrowserTab tab) {
		this.tab = tab;
	}

	@Override
	public void onClick(View view) {
		// Passing true makes a click on the already selected tab close it instead of selecting it
		// again.
		tab.select(true);
	}
}
