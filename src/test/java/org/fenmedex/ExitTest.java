/*
 * Clicks the exit button after a page visit, a cookie and a cache file exist and all three
 * clear-on-exit preferences are on. It then checks what the exit removed and what it kept. The
 * cookie check needs a fresh process and a new start, because cookies are cleared at the next
 * start and not at exit.
 */
package org.fenmedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Process;
import android.webkit.CookieManager;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

import unnamed.HistorySidebarAdapter;

@RunWith(RobolectricTestRunner.class)
public class ExitTest {

    @Test
    public void exitClearsWhatTheSettingsSaySavesAndEnds() throws Exception {
        // The activity is kept for its cache and files directories, and the visit gives the
        // history something to clear.
        BrowserActivity activity = Browser.start(Browser.launcher()).get();
        Browser.go("leaving.test");
        Browser.visit(BrowserActivity.currentTab, "Leaving");
        // The view is held before exit so the destroy call can still be checked on it after the
        // activity has torn the tab down.
        WebView webView = BrowserActivity.currentTab.webView;
        CookieManager.getInstance().setCookie("http://leaving.test", "a=1");
        File cached = new File(activity.getCacheDir(), "page.cache");
        Files.write(cached.toPath(), new byte[] {1});
        // The preferences are set only after the visit, so the page is already recorded in history
        // when exit runs.
        BrowserActivity.putBoolPref("clearhistoryexit", true);
        BrowserActivity.putBoolPref("clearcacheexit", true);
        BrowserActivity.putBoolPref("clearcookiesexit", true);

        // The bars are shown first so the exit button can take the click.
        activity.showToolbars();
        Browser.click(activity, R.id.btExit);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertEquals(0, HistorySidebarAdapter.getUrls().length);
        assertFalse(cached.exists());
        assertTrue(shadowOf(webView).wasDestroyCalled());
        // The start page file, its written flag and the undo file for tab 0 all survive, so exit
        // clears only history and cache.
        assertTrue(new File(activity.getFilesDir(), "start_page.html").exists());
        assertTrue(BrowserActivity.prefs.getBoolean("startpagewritten", false));
        assertTrue(new File(activity.getFilesDir(), "0.undo_url").exists());

        // cookies go at the next start
        Browser.newProcess();
        Browser.start(Browser.launcher());
        assertNull(CookieManager.getInstance().getCookie("http://leaving.test"));
    }
}
