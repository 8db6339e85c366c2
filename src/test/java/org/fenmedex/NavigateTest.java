/*
 * Loads two pages in one tab, then tests back, forward, the bottom stop/reload button, home and
 * the page menu's go-to-end entry. Results are checked against the shadow web view's call counters
 * and the tab state. The counters belong to one web view, so the view is taken once at the start.
 */
package org.fenmedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NavigateTest {

    @Test
    public void backForwardHomeReloadAndPageEnds() {
        BrowserActivity activity = Browser.start(Browser.launcher()).get();
        WebView webView = BrowserActivity.currentTab.webView;
        Browser.go("a.test");
        Browser.visit(BrowserActivity.currentTab, "A");
        Browser.go("b.test");
        Browser.visit(BrowserActivity.currentTab, "B");

        Browser.press(activity, KeyEvent.KEYCODE_BACK);
        // Back calls goBack once and sets the title to the three-dot placeholder.
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertEquals("...", BrowserActivity.currentTab.title);

        activity.showToolbars();
        Browser.click(activity, R.id.btForward);
        assertEquals(1, shadowOf(webView).getGoForwardInvocations());

        // the bottom reload button stops a load in progress, else reloads
        activity.showToolbars();
        // After forward the tab still counts as loading. The first click therefore stops it,
        // giving progress 100 with no reload. The visit then completes the page, so the second
        // click reloads.
        Browser.click(activity, R.id.btStopReloadPortrait);
        assertEquals(100, BrowserActivity.currentTab.progress);
        assertEquals(0, shadowOf(webView).getReloadInvocations());
        Browser.visit(BrowserActivity.currentTab, "B");
        Browser.click(activity, R.id.btStopReloadPortrait);
        assertEquals(1, shadowOf(webView).getReloadInvocations());

        Browser.click(activity, R.id.btHome);
        // Home loads startPageUrl into the current tab.
        assertEquals(BrowserActivity.startPageUrl, BrowserActivity.currentTab.url);

        activity.showPageMenu();
        assertTrue(Browser.shown(activity, R.id.tbPageMenu));
        // Going to the end of the page also closes the page menu.
        Browser.click(activity, R.id.btGoToEndOfPage);
        assertFalse(Browser.shown(activity, R.id.tbPageMenu));
    }
}
