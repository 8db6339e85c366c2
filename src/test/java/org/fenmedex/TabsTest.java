/*
 * Drives one activity through visits, a second tab, switching, tab history, close by tap, undo,
 * Ctrl+W and a page-driven window.close(). After each step it checks tabs, currentTab and each
 * tab's webView. Browser.settle() follows the taps, key presses and callbacks whose effect on tab
 * state is checked next.
 */
package org.fenmedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.widget.Button;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.BrowserTab;

@RunWith(RobolectricTestRunner.class)
public class TabsTest {

    @Test
    public void openSelectCloseUndoAndUnload() {
        BrowserActivity activity = Browser.start(Browser.launcher()).get();
        BrowserTab first = BrowserActivity.currentTab;
        Browser.go("one.test");
        Browser.visit(first, "One");
        Browser.go("one.test/more");
        Browser.visit(first, "More");

        Browser.click(activity, R.id.btNewTab);
        BrowserTab second = BrowserActivity.currentTab;
        assertEquals(2, BrowserActivity.tabs.size());
        assertEquals(BrowserActivity.startPageUrl, second.url);
        Browser.go("two.test");
        Browser.visit(second, "Two");

        // tapping another tab selects it; with one tab kept loaded, the other unloads
        first.tabButton.performClick();
        Browser.settle();
        assertSame(first, BrowserActivity.currentTab);
        assertNull(second.webView);
        second.tabButton.performClick();
        Browser.settle();
        // Switching back must give second a WebView again, and its shadow must show that two.test
        // was the last URL loaded into it.
        assertNotNull(second.webView);
        assertEquals("two.test", shadowOf(second.webView).getLastLoadedUrl().replace("http://", ""));

        // tab history lists the pages this tab visited, one entry a visit, newest first, at most 49
        assertEquals(Arrays.asList("http://one.test/more", "http://one.test"), first.history);
        first.tabButton.performClick();
        // These 48 visits make 50 in all, one over the cap of 49, so the oldest entry, one.test,
        // drops out: p48 ends at index 0 and one.test/more at index 48.
        for (int i = 1; i <= 48; i++) Browser.open("p" + i + ".test", "Page " + i);
        first.tabButton.performLongClick();
        // A long press on the tab button fills the suggestion panel with that tab's history, one
        // row per entry.
        assertEquals(49, BrowserActivity.getSuggestionPanel().getCount());
        assertEquals("http://p48.test", first.history.get(0));
        assertEquals("http://one.test/more", first.history.get(48));

        // tapping the selected tab closes it; undo brings it back
        first.tabButton.performClick();
        Browser.settle();
        assertEquals(1, BrowserActivity.tabs.size());
        // Closing first hands the selection to second, the only tab left.
        assertSame(second, BrowserActivity.currentTab);
        activity.showPageMenu();
        Browser.click(activity, R.id.btUndoCloseTab);
        assertEquals(2, BrowserActivity.tabs.size());
        // The reopened tab becomes current and keeps its last address, p48.test.
        assertEquals("http://p48.test", BrowserActivity.currentTab.url);

        // Ctrl+W closes the current tab, window.close() the page's own
        activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_W, 0, KeyEvent.META_CTRL_ON));
        Browser.settle();
        assertEquals(1, BrowserActivity.tabs.size());
        // Ctrl+W closed the reopened first tab, leaving second; the page's onCloseWindow then
        // closes second, the last tab, and a blank tab takes its place so the count stays 1.
        shadowOf(second.webView).getWebChromeClient().onCloseWindow(second.webView);
        Browser.settle();
        assertEquals(1, BrowserActivity.tabs.size());
        assertTrue(BrowserActivity.isBlankUrl(BrowserActivity.currentTab.url));
        // With the "0% " prefix removed, the only tab button's label is empty, so a blank tab
        // shows no title.
        assertEquals("", ((Button) BrowserActivity.tabPane.getChildAt(0)).getText().toString().replace("0% ", ""));
    }
}
