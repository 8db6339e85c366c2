/*
 * Text watcher for the find field that acts only in onTextChanged. It calls the activity's static
 * updateFindCount after every insertion or deletion, so the count follows the text as it is typed.
 */
package unnamed;

import android.text.Editable;
import android.text.TextWatcher;

import org.fenmedex.BrowserActivity;

class FindTextWatcher implements TextWatcher {

  final SetupTask task;

  FindTextWatcher(SetupTask task) {
    this.task = task;
  }

  /**
   * Nothing is left to do once editing ends, since the count was already refreshed in
   * onTextChanged.
   */
  @Override
  public void afterTextChanged(Editable s) {
  }

  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {
  }

  /**
   * Counts the matches of the find text on each edit.
   */
  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {
    BrowserActivity.updateFindCount();
  }
}
