/*
 * Checks that open tabs come back after the activity is torn down and rebuilt, and after an exit
 * through the toolbar. With the remembertabs preference off, an exit starts with a single tab, yet
 * undo-close can still reopen both earlier pages. The urls() helper reads the static
 * BrowserActivity.tabs list, so every check sees whatever state the most recent start left there.
 */
package org.fenmedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import unnamed.BrowserTab;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    private static List<String> urls() {
        List<String> urls = new ArrayList<>();
        for (BrowserTab tab : BrowserActivity.tabs) urls.add(tab.url);
        return urls;
    }

    /**
     * The toolbars are shown before btExit is clicked, and Browser.newProcess() runs after it;
     * every later start in the test follows this same sequence.
     */
    private static void exit(BrowserActivity activity) {
        activity.showToolbars();
        Browser.click(activity, R.id.btExit);
        Browser.newProcess();
    }

    @Test
    public void tabsComeBackAfterPauseAndAfterExit() {
        ActivityController<BrowserActivity> controller = Browser.start(Browser.launcher());
        Browser.go("a.test");
        Browser.visit(BrowserActivity.currentTab, "A");
        Browser.click(controller.get(), R.id.btNewTab);
        Browser.go("b.test");
        Browser.visit(BrowserActivity.currentTab, "B");

        // saved on pause, restored when the activity is made again
        controller.pause().stop().destroy();
        BrowserActivity activity = Browser.start(Browser.launcher()).get();
        assertTrue(urls().toString(), urls().contains("http://a.test") && urls().contains("http://b.test"));
        // Index 1 is the second tab opened, whose title B came from the visit, so a rebuild keeps
        // titles as well as URLs.
        assertEquals("B", BrowserActivity.tabs.get(1).title);

        // remembered across an exit
        exit(activity);
        activity = Browser.start(Browser.launcher()).get();
        assertTrue(urls().toString(), urls().contains("http://a.test") && urls().contains("http://b.test"));
        // After an exit the first tab's title is the literal restored rather than A, so titles set
        // by visits are not kept across an exit.
        assertEquals("restored", BrowserActivity.tabs.get(0).title);

        // not with remembertabs off, but undo close brings each back
        BrowserActivity.putBoolPref("remembertabs", false);
        exit(activity);
        activity = Browser.start(Browser.launcher()).get();
        // Only one tab is open here, yet the two undo clicks below bring back both a.test and
        // b.test, each after the page menu is shown again.
        assertEquals(1, BrowserActivity.tabs.size());
        activity.showPageMenu();
        Browser.click(activity, R.id.btUndoCloseTab);
        activity.showPageMenu();
        Browser.click(activity, R.id.btUndoCloseTab);
        assertTrue(urls().toString(), urls().contains("http://a.test") && urls().contains("http://b.test"));
    }
}
