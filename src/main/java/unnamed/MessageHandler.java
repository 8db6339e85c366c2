/*
 * Runs UI work posted as messages, choosing the action by msg.what and acting on the activity's
 * static tab, web view and preference state. Each code expects its own payload: a tab, web view,
 * string or argument list in msg.obj, a number in arg1, or a url in the data bundle. Several cases
 * catch NullPointerException, so a message that arrives when the current tab or its web view is
 * missing does nothing.
 */
package unnamed;

import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.HorizontalScrollView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.fenmedex.BrowserActivity;
import org.fenmedex.MyWebView;

public class MessageHandler extends Handler {

  final BrowserActivity activity;


  public MessageHandler(BrowserActivity activity) {
    super();
    this.activity = activity;
  }


  public void handleMessage(Message msg) {
    WebView w;

    switch (msg.what) {
      // Result of a link menu: only buttons below 106 are acted on, and only when the message's
      // web view belongs to the current tab, so results from other tabs are dropped. The action
      // index is the button minus 100, so 103 becomes 3.
      case 100:
        String url = (String) msg.getData().get("url");
        if (url != null && url.length() != 0) {
          HashMap map = (HashMap) msg.obj;
          w = (WebView) map.get("webview");
          int button = msg.arg1;
          if (button < 106) {
            if (BrowserActivity.currentTab.webView == w) {
              BrowserActivity.contextUrl = url;
              activity.dispatchMenuAction(button - 100);
            }
          }
        }
        break;
  
      // Only while the wake lock is still held, every tab stops loading and the lock is released;
      // if it was already released, the message does nothing.
      case 101:
        PowerManager.WakeLock wakeLock = BrowserActivity.getWakeLock();
        if (wakeLock.isHeld()) {
          Iterator<BrowserTab> tabIt = BrowserActivity.tabs.iterator();
          while (tabIt.hasNext()) {
            BrowserTab t = tabIt.next();
            if (t != null && t.webView != null) {
              t.webView.stopLoading();
            }
          }
          BrowserActivity.releaseWakeLock();
        }
        break;
  
      // Scrolls the tab strip so the current tab's button starts at its left edge.
      case 102:
        HorizontalScrollView v = BrowserActivity.getTabScrollView();
        v.scrollTo(BrowserActivity.currentTab.tabButton.getLeft(), 0);
        break;
  
      case 103:
        BrowserActivity.getTabScrollView().fullScroll(View.FOCUS_RIGHT);
        break;
  
      case 104:
        activity.showSoftKeyboard();
        break;
  
      // obj is the web view whose gesture state is reset to 0.
      case 105:
        ((MyWebView) msg.obj).gestureState = 0;
        break;
  
      // Focuses the URL field for a new tab only when the newtabkeyboard setting is on; it
      // defaults to true.
      case 106:
        if (BrowserActivity.prefs.getBoolean("newtabkeyboard", true)) {
          activity.showTopBar(false);
          BrowserActivity.urlField.requestFocus(View.FOCUS_DOWN);
        }
        break;
  
      case 109:
        activity.hideKeyboard();
        break;
  
      case 116:
        activity.exitCustomView();
        break;
  
      case 118:
        activity.reloadTabByUrl((String) msg.obj);
        break;
      
      case 119:
        BrowserTab tab = (BrowserTab) msg.obj;
        tab.close();
        break;
  
      // obj is a list holding the WebView's result message and the opener tab. The new tab gets
      // JavaScript enabled, and its web view is put into the transport before the result is sent.
      // Sending the result hands that web view back to the page that called window.open. A
      // contextUrl left starting with nbmlet: is then cleared.
      case 120:
        // handle window.open
        ArrayList<Object> args = (ArrayList<Object>) msg.obj;
        Message resultMsg = (Message)args.get(0);
        BrowserTab newTab = activity.addTab("no", true, (BrowserTab) args.get(1));
        newTab.reloadRequested = true;
        newTab.pendingUrl = ".";
        newTab.webView.getSettings().setJavaScriptEnabled(true);
        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
        transport.setWebView(newTab.webView);
        resultMsg.sendToTarget();
        if (BrowserActivity.contextUrl != null && BrowserActivity.contextUrl.startsWith("nbmlet:")) {
          BrowserActivity.contextUrl = null; 
        }
        break;
        
      case 121:
        ((BrowserTab) msg.obj).select(false);
        break;
  
      // Restores a scroll position given in thousandths of the page height, but only while the
      // page is still near the top (scroll below 5). For example, arg1 500 on a page with content
      // height 2000 at scale 1.5 gives y = 0.5 × 2000 × 1.5 = 1500.
      case 122:
        try {
          if (BrowserActivity.currentTab.webView.getScrollY() < 5) {
            int y = (int) (msg.arg1 / 1000f *
                      BrowserActivity.currentTab.webView.getContentHeight() * BrowserActivity.currentTab.webView.getScale());
            BrowserActivity.currentTab.webView.setScrollY(y);
          }
        }
        catch (NullPointerException e) {
        }
        break;
        
      case 123:
        BrowserActivity.updateWebViewLocation();
        break;
        
      // A tab stuck between 90 and 99 percent is set to 100; other progress values are left
      // unchanged.
      case 124:
        BrowserTab mtab = (BrowserTab) msg.obj;
        try {
          if (mtab != null) {
            if (mtab.progress < 100 && mtab.progress > 89) mtab.setProgress(100);
          }
        }
        catch (NullPointerException e) {
        }
        break;
  
      // Uses the same proportional scroll as 122, but the thousandths come from a contextUrl of
      // the form s:NNN, and there is no near-top check. A null contextUrl ends in the catch.
      case 1222:
        try {
          if (BrowserActivity.contextUrl.startsWith("s:")) {
            BrowserActivity.currentTab.webView.setScrollY((int) (AccessRecord.parseIntOrZero(BrowserActivity.contextUrl.substring(2)) / 1000f *
                      BrowserActivity.currentTab.webView.getContentHeight() * BrowserActivity.currentTab.webView.getScale()));
          }
        }
        catch (NullPointerException e) {
        }
        break;
    }
  }
}
