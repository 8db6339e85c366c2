/*
 * Context menu for a suggestion button: the button's text becomes the shared contextUrl and the
 * header, followed by one item per search engine. Item ids are 600 plus the engine's index, so the
 * second engine is 601, and the activity handles each click.
 */
package unnamed;

import android.view.ContextMenu;
import android.view.View;
import android.widget.Button;

import org.fenmedex.BrowserActivity;

class SuggestMenuListener implements View.OnCreateContextMenuListener {

  final SuggestTask suggestTask;

  private final BrowserActivity activity;


  SuggestMenuListener(SuggestTask suggestTask, BrowserActivity activity) {
    this.suggestTask = suggestTask;
    this.activity = activity;
  }


  @Override
  public void onCreateContextMenu(ContextMenu m, View v, ContextMenu.ContextMenuInfo menuInfo) {
    // Set when the menu opens, so contextUrl already holds this suggestion when any item is
    // clicked.
    BrowserActivity.contextUrl = ((Button)v).getText().toString();
    m.setHeaderTitle(BrowserActivity.contextUrl);
    for (int i = 0; i < suggestTask.activity.getSearchEngines().length; i++) {
      m.add(0, i + 600, 0, suggestTask.activity.getSearchEngines()[i][0])
        .setOnMenuItemClickListener(activity);
    }
  }
}
