package unnamed;

import android.text.Editable;
import android.text.TextWatcher;

import org.fenmedex.BrowserActivity;

class FindTextWatcher implements TextWatcher {

  final SetupTask task;

  FindTextWatcher(SetupTask task) {
    this.task = task;
  }

  @Override
  public void afterTextChanged(Editable arg0) {
  }

  @Override
  public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
  }

  /**
   * Counts the matches of the find text on each edit.
   */
  @Override
  public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
    BrowserActivity.updateFindCount();
  }
}
