/*
 * Opens four pages and works the history sidebar's list. It covers grouping by day, opening an
 * entry, the per-row menu choices, and the savehistory and clearhistorynow preferences. Rows are
 * picked by group and child index through Browser.row, and menu choices by their position. Rows
 * are listed newest first, so the indexes shift after each open or removal.
 */
package org.fenmedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ExpandableListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.HistorySidebarAdapter;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    @Test
    public void visitsAreListedByDayOpenedAndCleared() {
        BrowserActivity activity = Browser.start(Browser.launcher()).get();
        Browser.open("a.test/1", "One");
        Browser.open("a.test/2", "Two");
        Browser.open("b.test", "Bee");
        Browser.open("c.test/x", "Sea");
        // The title is stored per URL as each page is opened.
        assertEquals("Sea", HistorySidebarAdapter.getTitle("http://c.test/x"));

        activity.showToolbars();
        Browser.click(activity, R.id.btLinks);
        Browser.click(activity, R.id.btSidebarHistory);
        ExpandableListView list = activity.findViewById(R.id.elvHistory);
        assertEquals("today", list.getExpandableListAdapter().getGroup(0));
        assertEquals(4, list.getExpandableListAdapter().getChildrenCount(0));
        list.performItemClick(new View(activity), Browser.row(list, 0, -1), 0);

        // Newest first, child 2 is the second page opened; clicking it loads that page in the tab
        // and closes the sidebar.
        list.performItemClick(new View(activity), Browser.row(list, 0, 2), 0);
        Browser.settle();
        assertEquals("http://a.test/2", BrowserActivity.currentTab.url);
        Browser.visit(BrowserActivity.currentTab, "Two");
        assertFalse(Browser.shown(activity, R.id.tbLinks));

        activity.showToolbars();
        Browser.click(activity, R.id.btLinks);
        // newest first: a.test/2 (opened again), c.test/x, b.test, a.test/1
        Browser.chooseForRow(list, Browser.row(list, 0, 1), 0);
        assertFalse(HistorySidebarAdapter.containsUrl("http://c.test/x"));
        // After one removal the list holds three entries, and this choice on the middle one leaves
        // only the oldest. The middle entry and the one above it were both removed.
        Browser.chooseForRow(list, Browser.row(list, 0, 1), 2);
        assertEquals(1, list.getExpandableListAdapter().getChildrenCount(0));
        assertTrue(HistorySidebarAdapter.containsUrl("http://a.test/1"));
        Browser.open("a.test/3", "Three");
        Browser.open("d.test", "Dee");
        activity.showToolbars();
        Browser.click(activity, R.id.btLinks);
        // With three entries again, this choice on the middle row leaves a single entry.
        Browser.chooseForRow(list, Browser.row(list, 0, 1), 1);
        assertEquals(1, list.getExpandableListAdapter().getChildrenCount(0));
        // This choice on the day row empties the whole day.
        Browser.chooseForRow(list, Browser.row(list, 0, -1), 10);
        assertEquals(0, list.getExpandableListAdapter().getChildrenCount(0));

        // not recorded while savehistory is off; clearhistorynow empties it
        BrowserActivity.putBoolPref("savehistory", false);
        Browser.open("e.test", "Ee");
        assertFalse(HistorySidebarAdapter.containsUrl("http://e.test"));
        BrowserActivity.putBoolPref("savehistory", true);
        Browser.open("f.test", "Ef");
        assertTrue(HistorySidebarAdapter.containsUrl("http://f.test"));
        BrowserActivity.putBoolPref("clearhistorynow", true);
        // Setting clearhistorynow empties the stored URLs at once, without an exit.
        assertEquals(0, HistorySidebarAdapter.getUrls().length);
    }
}
