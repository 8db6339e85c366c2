package unnamed;

import android.view.MotionEvent;
import android.view.View;

class HistoryTouchListener implements View.OnTouchListener {
	final HistoryAdapter adapter;

	HistoryTouchListener(HistoryAdapter historyAdapter) {
		this.adapter = historyAdapter;
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// Returning false leaves the event to the list, so scrolling and clicks still work.
		if (event.getAction()==MotionEvent.ACTION_DOWN) HistoryAdapter.activity.hideKeyboard();
		return false;
	}
	
}
