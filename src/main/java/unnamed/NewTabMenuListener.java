/*
 * Context menu for the new-tab button with three items: undo close tab, tab history and new
 * bookmark. Their ids are 407, 412 and 408, and the activity handles each click.
 */
package unnamed;

import android.view.ContextMenu;
import android.view.View;

import org.fenmedex.BrowserActivity;

class NewTabMenuListener implements View.OnCreateContextMenuListener {

  final SetupTask task;

  private final BrowserActivity activity;


  NewTabMenuListener(SetupTask task, BrowserActivity activity) {
    this.task = task;
    this.activity = activity;
  }


  @Override
  public void onCreateContextMenu(ContextMenu m, View v,
      ContextMenu.ContextMenuInfo menuInfo) {
    m.add(0, 407, 0, "Undo close tab").
      setOnMenuItemClickListener(activity);
    m.add(0, 412, 0, "Tab history").
      setOnMenuItemClickListener(activity);
    m.add(0, 408, 0, "New bookmark").
      setOnMenuItemClickListener(activity);     
  }
}
