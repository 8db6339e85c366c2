/*
 * A black container that consumes every touch and, on API levels above 15, hides the shared web
 * view pane whenever a child view is added.
 */
package unnamed;

import android.content.Context;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import org.fenmedex.BrowserActivity;

public class BrowserFrameLayout extends FrameLayout {

  final BrowserActivity activity;


  public BrowserFrameLayout(BrowserActivity activity, Context c) {
    super(c);
    this.activity = activity;
    setBackgroundColor(c.getResources().getColor(android.R.color.black));
  }


  public void addView(View child, int index, android.view.ViewGroup.LayoutParams params) {
    super.addView(child, index, params);
    // On API 15 and below, the web view pane stays visible after a child is added.
    if (Build.VERSION.SDK_INT > 15) {
        BrowserActivity.webViewPane.setVisibility(View.INVISIBLE);
    }
  }


  /**
   * Returning true consumes each touch, so views beneath this layout never receive it.
   */
  public boolean onTouchEvent(MotionEvent event) {
    return true;
  }
}
