/*
 * Walks the bookmark sidebar through saving the current page, editing, moving within and between
 * groups, renaming and deleting a group, opening an entry and running a bookmarklet. Group and
 * child indexes are turned into list rows with Browser.row, and row menus are reached by long
 * press with Browser.chooseForRow. Every step therefore depends on the order the earlier steps
 * left the list in. Saved state is read back from the "bookmarks" preference as tab-separated
 * lines.
 */
package org.fenmedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ExpandableListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BookmarksTest {

    @Test
    public void addEditMoveGroupDeleteAndOpen() {
        BrowserActivity activity = Browser.start(Browser.launcher()).get();
        Browser.go("news.test");
        // go only asks the web view to load. visit supplies the page events, so the tab has the
        // address and the title that saving uses.
        Browser.visit(BrowserActivity.currentTab, "News");

        // the defaults: bookmarks (1), misc. (2), bookmarklets (2)
        activity.showToolbars();
        Browser.click(activity, R.id.btLinks);
        ExpandableListView list = activity.findViewById(R.id.elvBookmarks);
        assertEquals(3, list.getExpandableListAdapter().getGroupCount());

        // add from the current page
        Browser.click(activity, R.id.btNewBookmark);
        Browser.click(activity, R.id.btSaveBookmark);
        String saved = BrowserActivity.prefs.getString("bookmarks", "");
        // Each stored line ends with group, address and title, so the new entry is matched by
        // those fields.
        assertTrue(saved, saved.contains("0\tbookmarks\thttp://news.test\tNews\n"));
        // The default entry stays at child 0, which puts the new one at child 1, the row the next
        // steps use.
        assertEquals(2, list.getExpandableListAdapter().getChildrenCount(0));

        // edit it
        Browser.chooseForRow(list, Browser.row(list, 0, 1), 0);
        ((android.widget.EditText) activity.findViewById(R.id.tfEditBookmarkTitle)).setText("Daily news");
        Browser.click(activity, R.id.btSaveBookmark);
        assertEquals("bookmarks\thttp://news.test\tDaily news", list.getExpandableListAdapter().getChild(0, 1).toString());

        // move it within its group, then into a new group
        Browser.chooseForRow(list, Browser.row(list, 0, 1), 1);
        list.performItemClick(new View(activity), Browser.row(list, 0, 0), 0);
        Browser.settle();
        assertEquals("bookmarks\thttp://news.test\tDaily news", list.getExpandableListAdapter().getChild(0, 1).toString());
        Browser.chooseForRow(list, Browser.row(list, 0, 0), 1);
        Browser.click(activity, R.id.btNewBookmarkGroupDuringMove);
        // A name already in use adds no group, so the latest dialog is answered again with a new
        // name.
        Browser.answer("misc.", DialogInterface.BUTTON_POSITIVE);
        assertEquals(3, list.getExpandableListAdapter().getGroupCount());
        Browser.answer("reading", DialogInterface.BUTTON_POSITIVE);
        assertEquals("reading", list.getExpandableListAdapter().getGroup(3));
        // The entry moved out was the default one, so child 0 of the first group is now the saved
        // page.
        assertEquals(1, list.getExpandableListAdapter().getChildrenCount(0));

        // rename a group, then delete it
        Browser.chooseForRow(list, Browser.row(list, 3, -1), 0);
        Browser.answer("later", DialogInterface.BUTTON_POSITIVE);
        saved = BrowserActivity.prefs.getString("bookmarks", "");
        // Renaming rewrites the group field in the stored line of the entry moved there.
        assertTrue(saved, saved.contains("0\tlater\thttp://deathbeep.com\t"));
        Browser.chooseForRow(list, Browser.row(list, 3, -1), 2);
        assertEquals(3, list.getExpandableListAdapter().getGroupCount());

        // open one: the page loads and the sidebar closes
        list.performItemClick(new View(activity), Browser.row(list, 0, 0), 0);
        Browser.settle();
        assertEquals("http://news.test", BrowserActivity.currentTab.url);
        // shown only checks whether the view can be found, so the sidebar's view is no longer in
        // the hierarchy.
        assertTrue(!Browser.shown(activity, R.id.tbLinks));

        // a bookmarklet marks the tab so that the popup it opens counts as the user's
        activity.showToolbars();
        Browser.click(activity, R.id.btLinks);
        list.performItemClick(new View(activity), Browser.row(list, 2, 0), 0);
        // Only the prefix, the current tab's id and the newline after it are checked. The rest of
        // the value is left open.
        assertTrue(BrowserActivity.contextUrl.startsWith("nbmlet:" + BrowserActivity.currentTab.getTabId() + "\n"));
    }
}
