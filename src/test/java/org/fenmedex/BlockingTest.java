/*
 * Checks the block list end to end: a block file in the Downloads folder is found when the browser
 * starts, its rules decide which requests the tab's web view client intercepts, and the bottom
 * reload button's menu changes page settings and lets blocked content through. Requests are made
 * by calling shouldInterceptRequest directly. A non-null response means the request was blocked
 * and null means it was let through.
 */
package org.fenmedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Environment;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import com.android.internal.view.menu.ContextMenuBuilder;

@RunWith(RobolectricTestRunner.class)
public class BlockingTest {

    @Test
    @SuppressWarnings("deprecation")
    public void blockFileBlocksHostsAndPatternsUntilAllowed() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS);
        folder.mkdirs();
        // The file mixes a comment line, a hosts-file entry, an Adblock-style domain rule, an
        // exception for one path of that domain and a bare path pattern, so one start exercises
        // each kind of line.
        Files.write(new File(folder, ".nbhosts.txt").toPath(), ("! a comment\n127.0.0.1 ads.test\n"
                + "||tracker.test^\n@@||tracker.test/ok\n/banner/\n").getBytes());
        // Read permission is granted before the start because the file is looked for during
        // startup. The dialog asserted next shows it was found.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        BrowserActivity activity = Browser.start(Browser.launcher()).get();
        assertEquals("New block file", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        WebView webView = BrowserActivity.currentTab.webView;
        WebViewClient client = shadowOf(webView).getWebViewClient();
        assertNotNull(client.shouldInterceptRequest(webView, "http://ads.test/x.js"));
        assertNotNull(client.shouldInterceptRequest(webView, "http://tracker.test/pixel"));
        assertNotNull(client.shouldInterceptRequest(webView, "http://pics.test/banner/1.png"));
        // The exception rule wins over the domain rule for this path.
        assertNull(client.shouldInterceptRequest(webView, "http://tracker.test/ok"));
        // The hosts entry matches only the host, so the same name inside another host's path
        // passes.
        assertNull(client.shouldInterceptRequest(webView, "http://fine.test/ads.test"));

        // the page-options menu of the bottom reload button
        BrowserActivity.putBoolPref("JavaScript", false);
        BrowserActivity.putBoolPref("blockimages", true);
        ContextMenuBuilder menu = Browser.contextMenu(BrowserActivity.getBottomReloadButton());
        // With JavaScript off and images blocked, the menu offers the item that turns both back
        // on. Each choice below is checked by the setting it should have changed.
        assertEquals("RUN & SHOW ALL", menu.findItem(420).getTitle().toString());
        assertNotNull(menu.findItem(418));
        Browser.choose(BrowserActivity.getBottomReloadButton(), 415);
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        Browser.choose(BrowserActivity.getBottomReloadButton(), 414);
        assertFalse(webView.getSettings().getBlockNetworkImage());
        Browser.choose(BrowserActivity.getBottomReloadButton(), 413);
        // Because the default given is true, this passes only if the choice stored false.
        assertFalse(BrowserActivity.prefs.getBoolean("systemdownloader", true));

        // allowing blocked content lets this tab's reload through
        Browser.choose(BrowserActivity.getBottomReloadButton(), 418);
        // The address intercepted at the start now comes back null.
        assertNull(client.shouldInterceptRequest(webView, "http://ads.test/x.js"));
    }
}
