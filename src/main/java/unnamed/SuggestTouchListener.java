/*
 * Hides the keyboard when a suggestion button is first pressed, and returns false so the button
 * still gets the touch for clicks and long presses.
 */
package unnamed;

import android.view.MotionEvent;
import android.view.View;

class SuggestTouchListener implements View.OnTouchListener {

  final SuggestTask owner;

  SuggestTouchListener(SuggestTask owner) {
    this.owner = owner;
  }

  @Override
  public boolean onTouch(final View v, MotionEvent event) {
    if (event.getAction() == MotionEvent.ACTION_DOWN) {
      owner.activity.hideKeyboard();
    }
    return false;
  }
}
