/*
 * Drives the app from tests the way a user and the web engine would, then waits until the work
 * they set off has finished. Every action helper ends in settle, so after any call the main looper
 * is idle and the AsyncTask queue is drained, and the next assertion sees the outcome. Context
 * menus are built directly into a ContextMenuBuilder and their items are triggered by id. List
 * rows are addressed by flat position. Static state of BrowserActivity outlives an activity
 * instance, and newProcess resets the parts a fresh start depends on.
 */
package org.fenmedex;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ExpandableListView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.time.Duration;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import unnamed.BrowserTab;

/** Starts the browser as a user's tap would and lets its background tasks finish. */
public final class Browser {

    private Browser() {
    }

    public static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    public static ActivityController<BrowserActivity> start(Intent intent) {
        // setup takes the activity through create, start and resume, and settle then finishes what
        // those steps queued.
        ActivityController<BrowserActivity> controller = Robolectric.buildActivity(BrowserActivity.class, intent).setup();
        settle();
        return controller;
    }

    /** Exit ends the browser's process: the next start begins with no current tab, paused. */
    public static void newProcess() {
        // Both fields are static, so without this a new activity would find the last one's tab and
        // state.
        BrowserActivity.currentTab = null;
        BrowserActivity.paused = true;
    }

    /** Runs queued AsyncTasks to their end and idles the main looper after each round. */
    public static void settle() {
        try {
            // Three rounds let a task's result, posted to the main looper, start another task and
            // let that one finish too.
            for (int i = 0; i < 3; i++) {
                // idleFor also moves the clock on by 20 ms, so delayed posts that are due run as
                // well.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                FutureTask<Object> marker = new FutureTask<>(() -> null);
                // The serial executor runs tasks in order, so the marker completes only after
                // every task queued before it. The 20 s wait turns a hung task into a failure.
                AsyncTask.SERIAL_EXECUTOR.execute(marker);
                marker.get(20, TimeUnit.SECONDS);
            }
        } catch (Exception e) {
            // Wrapping keeps callers free of checked exceptions and fails the test on a timeout or
            // an interruption.
            throw new AssertionError(e);
        }
        // A last idle runs whatever the final round posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the view's context menu as a long press does. */
    public static ContextMenuBuilder contextMenu(View view) {
        ContextMenuBuilder menu = new ContextMenuBuilder(view.getContext());
        // The view fills the menu through its own context-menu code, as it would on a long press.
        view.createContextMenu(menu);
        return menu;
    }

    /** Chooses the item with the given id from the view's context menu. */
    public static void choose(View view, int id) {
        // performIdentifierAction returns false when no item has the id, so a missing item fails
        // the test instead of passing silently.
        if (!contextMenu(view).performIdentifierAction(id, 0)) throw new AssertionError("no menu item " + id);
        settle();
    }

    /** Plays the engine's part for a page that the tab's web view was asked to load. */
    public static void visit(BrowserTab tab, String title) {
        // getUrl gives what the view was last asked to load, so this must follow go or another
        // load.
        String url = tab.webView.getUrl();
        WebViewClient client = shadowOf(tab.webView).getWebViewClient();
        WebChromeClient chrome = shadowOf(tab.webView).getWebChromeClient();
        // The callbacks come in the order a real load produces them, and the history entry is
        // pushed before doUpdateVisitedHistory reads it.
        client.onPageStarted(tab.webView, url, null);
        shadowOf(tab.webView).pushEntryToHistory(url);
        client.doUpdateVisitedHistory(tab.webView, url, false);
        chrome.onProgressChanged(tab.webView, 100);
        client.onPageFinished(tab.webView, url);
        chrome.onReceivedTitle(tab.webView, title);
        settle();
    }

    /** Types the text into the URL field and presses Enter. */
    public static void go(String text) {
        BrowserActivity.urlField.setText(text);
        BrowserActivity.urlField.onKeyDown(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        settle();
    }

    /** Goes to the address in the current tab and lets its page load with the title. */
    public static void open(String address, String title) {
        go(address);
        visit(BrowserActivity.currentTab, title);
    }

    /** Presses and releases the key. */
    public static void press(BrowserActivity activity, int keyCode) {
        activity.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.onKeyUp(keyCode, new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        settle();
    }

    public static void click(BrowserActivity activity, int id) {
        activity.findViewById(id).performClick();
        settle();
    }

    /** The flat position of the group's row, or of its child's row when child is 0 or more. */
    public static int row(ExpandableListView list, int group, int child) {
        // A negative child selects the group header row.
        return list.getFlatListPosition(child < 0 ? ExpandableListView.getPackedPositionForGroup(group)
                : ExpandableListView.getPackedPositionForChild(group, child));
    }

    /** Long-presses the list's row at the flat position and chooses the menu item. */
    public static void chooseForRow(AbsListView list, int position, int id) {
        // Selecting scrolls the row into the laid-out children. The index into them is the flat
        // position minus the first visible one.
        list.setSelection(position);
        settle();
        // The long press on the row's own view is what ties the menu that follows to that row.
        list.getChildAt(position - list.getFirstVisiblePosition()).performLongClick();
        choose(list, id);
    }

    /** Types the text into the latest dialog's own field and presses its button. */
    public static void answer(String text, int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A null text leaves the dialog's field untouched. Otherwise the dialog's view must be an
        // EditText.
        if (text != null) ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(button).performClick();
        settle();
    }

    public static boolean shown(BrowserActivity activity, int id) {
        // True whenever the view is in the hierarchy, whether or not it is visible.
        return activity.findViewById(id) != null;
    }

}
