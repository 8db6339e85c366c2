/*
 * Drives the URL field through Browser.go and the Go/Stop/Reload button. It shows how typed text
 * becomes an address, a search, a reload or a stop. The search prefix is set first so that search
 * results have a known form.
 */
package org.fenmedex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GoTest {

    @Test
    public void urlFieldLoadsAddressesSearchesReloadsAndStops() {
        BrowserActivity activity = Browser.start(Browser.launcher()).get();
        BrowserActivity.putStringPref("searchURL", "http://search.test/?q=");

        Browser.go("example.org");
        // A bare host gets the http scheme added.
        assertEquals("http://example.org", BrowserActivity.currentTab.url);
        Browser.visit(BrowserActivity.currentTab, "Example");
        // The title arriving with the visit leaves the tab's url unchanged.
        assertEquals("http://example.org", BrowserActivity.currentTab.url);

        // Text with a space, or with no dot, goes to the search prefix, with spaces encoded as
        // plus.
        Browser.go("two words.org");
        assertEquals("http://search.test/?q=two+words.org", BrowserActivity.currentTab.url);
        Browser.go("nodot");
        assertEquals("http://search.test/?q=nodot", BrowserActivity.currentTab.url);
        Browser.visit(BrowserActivity.currentTab, "Results");

        // the same address again reloads
        BrowserActivity.urlField.setText(BrowserActivity.currentTab.webView.getUrl());
        activity.findViewById(R.id.btGoStopReload).performClick();
        assertEquals(1, shadowOf(BrowserActivity.currentTab.webView).getReloadInvocations());

        // Go while a page loads stops it
        Browser.go("example.com/slow");
        // Progress 0 shows the new load is still running; Go then stops it and progress reads 100.
        assertEquals(0, BrowserActivity.currentTab.progress);
        activity.findViewById(R.id.btGoStopReload).performClick();
        assertEquals(100, BrowserActivity.currentTab.progress);
    }
}
