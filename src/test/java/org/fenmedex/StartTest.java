/*
 * Checks that a cold launch gives exactly one tab, opened on startPageUrl, and writes
 * start_page.html into the app's files directory.
 */
package org.fenmedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherOpensOneTabOnTheStartPage() throws Exception {
        BrowserActivity activity = Browser.start(Browser.launcher()).get();

        assertEquals(1, BrowserActivity.tabs.size());
        assertEquals(BrowserActivity.startPageUrl, BrowserActivity.currentTab.url);
        String page = new String(Files.readAllBytes(new File(activity.getFilesDir(), "start_page.html").toPath()));
        // All three are plain substring checks: the page must define a function C, contain links
        // that call it with a quoted argument, and contain the text recent history.
        assertTrue(page, page.contains("function C(id)"));
        assertTrue(page, page.contains("recent history"));
        assertTrue(page, page.contains("javascript:C('"));
    }
}
