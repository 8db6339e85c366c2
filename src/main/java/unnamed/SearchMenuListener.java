/*
 * Context menu for the go/stop button: the URL field's text is the header, followed by one item
 * per configured search engine.
 */
package unnamed;

import android.view.ContextMenu;
import android.view.View;

import org.fenmedex.BrowserActivity;

class SearchMenuListener implements View.OnCreateContextMenuListener {

  final SetupTask task;

  private final BrowserActivity activity;


  SearchMenuListener(SetupTask task, BrowserActivity activity) {
    this.task = task;
    this.activity = activity;
  }


  @Override
  public void onCreateContextMenu(ContextMenu m, View v, ContextMenu.ContextMenuInfo menuInfo) {
    m.setHeaderTitle(BrowserActivity.urlField.getText());
    // Item ids are 500 plus the engine's index, and the label is the first column of that engine's
    // row. For example, the third engine gets id 502.
    for (int i = 0; i < task.activity.getSearchEngines().length; i++) {
      m.add(0, i + 500, 0, task.activity.getSearchEngines()[i][0])
        .setOnMenuItemClickListener(activity);
    }
  }
}
