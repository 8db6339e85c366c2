/*
 * Types into the URL field after three visits and checks that the suggestion list shows the
 * history entries matching the typed text. It also checks that long-press choices remove one entry
 * or a whole host, and that tapping a row loads that address in the current tab.
 */
package org.fenmedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.HistorySidebarAdapter;

@RunWith(RobolectricTestRunner.class)
public class UrlSuggestionsTest {

    @Test
    public void urlFieldSuggestsFromHistory() {
        BrowserActivity activity = Browser.start(Browser.launcher()).get();
        Browser.open("g.test/one", "G one");
        Browser.open("g.test/two", "G two");
        Browser.open("h.test", "Aitch");
        activity.showToolbars();
        BrowserActivity.urlField.requestFocus();
        BrowserActivity.urlField.setText("g.te");
        Browser.settle();
        ListView list = activity.findViewById(R.id.lvHistoryAndSuggestions);
        // g.te matches both g.test pages but not h.test, giving 2 rows.
        assertEquals(2, list.getAdapter().getCount());

        // long-press clears an entry, or the whole site
        Browser.chooseForRow(list, 0, 0);
        // The first choice leaves one row; after the second, g.test/one is gone from history while
        // h.test stays.
        assertEquals(1, list.getAdapter().getCount());
        Browser.chooseForRow(list, 0, 1);
        assertFalse(HistorySidebarAdapter.containsUrl("http://g.test/one"));
        assertTrue(HistorySidebarAdapter.containsUrl("http://h.test"));

        BrowserActivity.urlField.setText("h.t");
        Browser.settle();
        list.performItemClick(list.getChildAt(0), 0, 0);
        Browser.settle();
        assertEquals("http://h.test", BrowserActivity.currentTab.url);
    }
}
