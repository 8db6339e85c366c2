/*
 * Sends key events to the activity and checks the resulting tab, sidebar, focus, fullscreen and
 * reload state. Shortcuts go through dispatchKeyEvent as a down and up pair. The menu key is also
 * tested as a held modifier. The last part checks space through the web view client's
 * unhandled-key path, and the volume keys under volumeaction "2".
 */
package org.fenmedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.BrowserTab;

@RunWith(RobolectricTestRunner.class)
public class KeysTest {

    private static void key(BrowserActivity activity, int keyCode, int meta) {
        // Down and up carry the same meta state, as a real press would; the settle runs posted
        // work before the checks.
        activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, keyCode, 0, meta));
        activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, keyCode, 0, meta));
        Browser.settle();
    }

    @Test
    public void shortcutsFunctionKeysAndVolumeKeys() {
        BrowserActivity activity = Browser.start(Browser.launcher()).get();
        BrowserTab first = BrowserActivity.currentTab;
        Browser.go("keys.test");
        Browser.visit(first, "Keys");

        // Ctrl+T adds a tab and selects it, so Ctrl+Tab then cycles back to the first.
        key(activity, KeyEvent.KEYCODE_T, KeyEvent.META_CTRL_ON);
        assertEquals(2, BrowserActivity.tabs.size());
        key(activity, KeyEvent.KEYCODE_TAB, KeyEvent.META_CTRL_ON);
        assertSame(first, BrowserActivity.currentTab);
        // Ctrl+B and Ctrl+H open the sidebar on bookmarks and on history, and Escape closes it.
        key(activity, KeyEvent.KEYCODE_B, KeyEvent.META_CTRL_ON);
        assertTrue(Browser.shown(activity, R.id.tbBookmarks));
        key(activity, KeyEvent.KEYCODE_H, KeyEvent.META_CTRL_ON);
        assertTrue(Browser.shown(activity, R.id.tbHistory));
        key(activity, KeyEvent.KEYCODE_ESCAPE, 0);
        assertFalse(Browser.shown(activity, R.id.tbLinks));
        key(activity, KeyEvent.KEYCODE_L, KeyEvent.META_CTRL_ON);
        assertTrue(BrowserActivity.urlField.hasFocus());

        // the menu key held down works as Ctrl; tapped alone it shows the bars
        activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        key(activity, KeyEvent.KEYCODE_W, 0);
        activity.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        assertEquals(1, BrowserActivity.tabs.size());
        assertFalse(Browser.shown(activity, R.id.tbBottom));
        // Menu pressed alone shows the bottom bar.
        Browser.press(activity, KeyEvent.KEYCODE_MENU);
        assertTrue(Browser.shown(activity, R.id.tbBottom));

        // F11 turns the fullscreen preference on.
        Browser.press(activity, KeyEvent.KEYCODE_F11);
        assertTrue(BrowserActivity.prefs.getBoolean("fullscreen", false));
        Browser.go("keys.test/2");
        Browser.visit(BrowserActivity.currentTab, "Keys 2");
        BrowserActivity.urlField.clearFocus();
        // With the URL field unfocused, F5 reloads the page exactly once.
        Browser.press(activity, KeyEvent.KEYCODE_F5);
        assertEquals(1, shadowOf(BrowserActivity.currentTab.webView).getReloadInvocations());

        // space pages the page and hides the bars
        activity.showToolbars();
        // A space the page did not handle reaches onUnhandledKeyEvent, which hides the bars.
        shadowOf(BrowserActivity.currentTab.webView).getWebViewClient().onUnhandledKeyEvent(
                BrowserActivity.currentTab.webView, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SPACE));
        assertFalse(Browser.shown(activity, R.id.tbBottom));

        // volume keys switch tabs when volumeaction says so
        activity.showToolbars();
        Browser.click(activity, R.id.btNewTab);
        BrowserTab second = BrowserActivity.currentTab;
        // Under volumeaction "2", volume down moves to the first tab and volume up returns to the
        // second.
        BrowserActivity.putStringPref("volumeaction", "2");
        key(activity, KeyEvent.KEYCODE_VOLUME_DOWN, 0);
        assertSame(BrowserActivity.tabs.get(0), BrowserActivity.currentTab);
        key(activity, KeyEvent.KEYCODE_VOLUME_UP, 0);
        assertSame(second, BrowserActivity.currentTab);
    }
}
