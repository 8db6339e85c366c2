/*
 * Supplies rows for the download list from a list of DownloadItem objects that it shares by
 * reference, not by copy. Each row shows the item's URL and file name, then either a status prefix
 * for a cancelled, failed or done item or a progress bar and stop button for an active one.
 * getView also records each item's current views in three maps keyed by the item, and the public
 * progressBars map lets outside code reach an active row's bar.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.fenmedex.R;

public final class DownloadListAdapter extends BaseAdapter {
    private Context context;
    private List items;
    private Map nameViews;
    public Map progressBars;
    private Map stopButtons;

    public DownloadListAdapter(Context context, List items) {
        this.context = context;
        this.items = items;
        this.nameViews = new HashMap();
        this.progressBars = new HashMap();
        this.stopButtons = new HashMap();
    }

    public int getCount() {
        return this.items.size();
    }

    public Object getItem(int position) {
        return this.items.get(position);
    }

    public long getItemId(int position) {
        // The position serves as the id, so an item's id changes if it moves in the list.
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated only when none is offered for reuse, and otherwise the old row's
        // views are overwritten below.
        if (convertView == null) {
            convertView = ((LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.download_row, parent, false);
        }
        DownloadItem item = (DownloadItem) this.items.get(position);
        TextView name = (TextView) convertView.findViewById(R.id.DownloadRow_FileName);
        ProgressBar progressBar = (ProgressBar) convertView.findViewById(R.id.DownloadRow_ProgressBar);
        ImageButton stopButton = (ImageButton) convertView.findViewById(R.id.DownloadRow_btStop);
        ((TextView) convertView.findViewById(R.id.DownloadRow_URL)).setText(item.url);
        // Finished downloads (cancelled, failed or done) hide their progress bar and stop button
        boolean doneflag = false;
        // The checks run in this order, so an item that is both cancelled and failed shows as
        // cancelled, and an error takes precedence over done.
        if (item.cancelled) {
            name.setText("Cancelled: " + item.fileName);
            doneflag = true;
        } else if (item.error != null) {
            name.setText("Error: " + item.fileName + " [" + item.error + "]");
            doneflag = true;
        } else if (item.done) {
            name.setText("Done: " + item.fileName);
            doneflag = true;
        } else {
            progressBar.setProgress(item.progress);
            name.setText(item.fileName);
            // Each redraw of an active item attaches a new listener, which replaces the one left
            // on a recycled button.
            stopButton.setOnClickListener(new StopClickListener(this, item, stopButton));
        }
        if (doneflag) {
            // GONE collapses the row rather than leaving blank space.
            progressBar.setVisibility(View.GONE);
            stopButton.setVisibility(View.GONE);
        } else {
            // needed when a finished row is recycled for an active download
            progressBar.setVisibility(View.VISIBLE);
            stopButton.setVisibility(View.VISIBLE);
        }
        // Because the maps are keyed by item, redrawing an item replaces its entries, but a
        // recycled row's views can still be mapped under the item that row showed before.
        this.nameViews.put(item, name);
        this.progressBars.put(item, progressBar);
        this.stopButtons.put(item, stopButton);
        return convertView;
    }
}
