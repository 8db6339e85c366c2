/*
 * Links the find field's editor action to the browser activity, which it reaches through the
 * SetupTask it holds, by calling findNextMatch(true) for any action ID or key event.
 */
package unnamed;

import android.view.KeyEvent;
import android.widget.TextView;

import org.fenmedex.BrowserActivity;

class FindEditorActionListener implements TextView.OnEditorActionListener {

  final SetupTask task;

  FindEditorActionListener(SetupTask task) {
    this.task = task;
  }

  /**
   * The editor's action moves to the next match.
   */
  @Override
  public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
    task.activity.findNextMatch(true);
    // Returning true consumes the action, so the editor's default handling does not run.
    return true;
  }
}
