/*
 * When a download's stop button is tapped, marks that download as cancelled and hides the button
 * straight away, without waiting for the list to refresh.
 */
package unnamed;

import android.view.View;
import android.widget.ImageButton;

class StopClickListener implements View.OnClickListener {
    final DownloadListAdapter adapter;
    private final DownloadItem item;
    private final ImageButton button;

    StopClickListener(DownloadListAdapter adapter, DownloadItem item, ImageButton button) {
        this.adapter = adapter;
        this.item = item;
        this.button = button;
    }

    public void onClick(View v) {
        this.item.cancelled = true;
        this.button.setVisibility(View.GONE);
    }
}
