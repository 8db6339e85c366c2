/*
 * Feeds synthetic touch events straight into the tab's MyWebView to test edge swipes and the
 * double-tap-and-drag zoom. Positions come from BrowserActivity's static screen metrics, refreshed
 * by updateWebViewLocation. Because of this, the swipes start at the view's edges whatever the
 * layout size. Each swipe ends with a settle, so posted changes to the bars and the sidebar are
 * applied before the checks.
 */
package org.fenmedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GesturesTest {

    private static void touch(MyWebView webView, int action, float x, float y) {
        // Down time and event time are the same instant, and the meta state is 0, as for a single
        // finger.
        long now = SystemClock.uptimeMillis();
        webView.onTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** A one-finger swipe in four steps. */
    private static void swipe(MyWebView webView, float x0, float y0, float x1, float y1) {
        touch(webView, MotionEvent.ACTION_DOWN, x0, y0);
        // Four evenly spaced moves. For example, a swipe from y 10 to y 110 gives 35, 60, 85 and
        // 110, so the handler sees a gradual drag instead of a jump.
        for (int i = 1; i <= 4; i++) touch(webView, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 4, y0 + (y1 - y0) * i / 4);
        touch(webView, MotionEvent.ACTION_UP, x1, y1);
        Browser.settle();
    }

    @Test
    public void swipesShowTheBarsAndSidebarAndDragZooms() {
        BrowserActivity activity = Browser.start(Browser.launcher()).get();
        MyWebView webView = BrowserActivity.currentTab.webView;
        BrowserActivity.updateWebViewLocation();
        // Two pixels inside the web view's top-left corner, so every start point lies within the
        // view.
        float left = BrowserActivity.webViewScreenX + 2, top = BrowserActivity.webViewScreenY + 2;
        // Swipe lengths are multiples of the toolbar height and the sidebar width, so they scale
        // with the device's bar sizes.
        float down = 2.5f * BrowserActivity.toolbarHeight;
        float right = 1.5f * BrowserActivity.sidebarWidth;

        // a swipe down from the top edge shows the bars, unless topMenuGesture turns it off
        activity.hideToolbars();
        // With topMenuGesture at "2" the top swipe leaves the bars hidden; with "3" the same swipe
        // shows both bars.
        BrowserActivity.putStringPref("topMenuGesture", "2");
        swipe(webView, left + 50, top, left + 50, top + down);
        assertFalse(Browser.shown(activity, R.id.tbBottom));
        BrowserActivity.putStringPref("topMenuGesture", "3");
        swipe(webView, left + 50, top, left + 50, top + down);
        assertTrue(Browser.shown(activity, R.id.tbTop) && Browser.shown(activity, R.id.tbBottom));

        // a swipe right from the left edge shows the sidebar; sideMenuGesture 0 needs the edge
        swipe(webView, left + BrowserActivity.buttonWidth + 5, top + down, left + BrowserActivity.buttonWidth + 5 + right, top + down);
        assertFalse(Browser.shown(activity, R.id.tbLinks));
        swipe(webView, left, top + down, left + right, top + down);
        assertTrue(Browser.shown(activity, R.id.tbLinks));

        // a swipe up from the bottom shows the bars
        activity.hideToolbars();
        // Starts half a toolbar height below the web view's bottom edge and moves up by the same
        // distance as the downward swipe.
        float bottom = BrowserActivity.webViewScreenBottom + BrowserActivity.toolbarHeight / 2f;
        swipe(webView, left, bottom, left, bottom - down);
        assertTrue(Browser.shown(activity, R.id.tbBottom));

        // a quick second tap held and dragged zooms
        touch(webView, MotionEvent.ACTION_DOWN, left + 60, top + down);
        touch(webView, MotionEvent.ACTION_UP, left + 60, top + down);
        touch(webView, MotionEvent.ACTION_DOWN, left + 60, top + down);
        // A down, an up and a second down at one spot set gestureState to 1. A move of two
        // paddings makes it 2, and lifting the finger resets it to -1.
        assertEquals(1, webView.gestureState);
        touch(webView, MotionEvent.ACTION_MOVE, left + 60 + 2 * BrowserActivity.padding, top + down);
        assertEquals(2, webView.gestureState);
        touch(webView, MotionEvent.ACTION_UP, left + 60 + 2 * BrowserActivity.padding, top + down);
        assertEquals(-1, webView.gestureState);
    }
}
