/*
 * Forwards zoom button presses to the given web view, one zoomIn or zoomOut per press, and ignores
 * visibility changes of the zoom controls.
 */
package unnamed;

import android.widget.ZoomButtonsController;

import org.fenmedex.MyWebView;

public class ZoomListener implements ZoomButtonsController.OnZoomListener {

  final MyWebView webView;


  public ZoomListener(MyWebView webView) {
    this.webView = webView;
  }


  public void onVisibilityChanged(boolean visible) {}


  public void onZoom(boolean zoomIn) {
    if (zoomIn) webView.zoomIn();
    else webView.zoomOut();
  }
}
