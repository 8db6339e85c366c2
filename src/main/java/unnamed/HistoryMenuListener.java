/*
 * Builds the context menu for the history sidebar's expandable list. A long press on a day group
 * header offers to clear that day, for the first four groups only. A long press on an entry offers
 * to clear the entry, its whole host, or the entry and everything newer. Every item uses the
 * second adapter as its click listener and has its own item id.
 */
package unnamed;

import android.view.ContextMenu;
import android.view.View;
import android.widget.ExpandableListView;

import org.fenmedex.BrowserActivity;

class HistoryMenuListener implements View.OnCreateContextMenuListener {

  final HistorySidebarAdapter adapter;

  private final HistorySidebarAdapter listener;


  HistoryMenuListener(HistorySidebarAdapter adapter, HistorySidebarAdapter listener) {
    this.adapter = adapter;
    this.listener = listener;
  }


  @Override
  public void onCreateContextMenu(ContextMenu m, View v, ContextMenu.ContextMenuInfo menuinfo) {
    ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuinfo;
    int itemType = ExpandableListView.getPackedPositionType(info.packedPosition);
    final int group = ExpandableListView.getPackedPositionGroup(info.packedPosition);
    // child stays -1 for group headers, which is how the branch below tells a header press from an
    // entry press.
    int child = -1;
    if (itemType == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
      child = ExpandableListView.getPackedPositionChild(info.packedPosition);
    }
    // Groups 0 to 3 get item ids 10 to 13; groups 4 and above get no item, so their menu is empty.
    if (child < 0) { /// group
      if (group == 0) {
        m.add(0, 10, 0, "Clear today's")
          .setOnMenuItemClickListener(listener);
      } else
      if (group == 1) {
        m.add(0, 11, 0, "Clear yesterday's")
          .setOnMenuItemClickListener(listener);
      } else
      if (group == 2) {
        m.add(0, 12, 0, "Clear 2 days ago")
          .setOnMenuItemClickListener(listener);
      } else
      if (group == 3) {
        m.add(0, 13, 0, "Clear 3 days ago")
          .setOnMenuItemClickListener(listener);
      }
    } else {
      final AccessRecord r = adapter.getEntry(group, child);
      // An entry with an empty title uses its URL as the header instead.
      m.setHeaderTitle(r.title.length() == 0 ? r.url : r.title);
      String host = BrowserActivity.hostOrDefault(r.url, "");
      m.add(0, 0, 0, "Clear this from history").setOnMenuItemClickListener(listener);
      // The host-wide item appears only for hosts longer than three characters, so the empty
      // default from hostOrDefault hides it.
      if (host.length() > 3) {
        m.add(0, 1, 1, "Clear all " + host).setOnMenuItemClickListener(listener);
      }
      m.add(0, 2, 2, "Clear this & all newer").setOnMenuItemClickListener(listener);
    }
  }
}
