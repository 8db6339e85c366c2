package org.fenmedex;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import unnamed.BrowserTab;

/** Starts the browser as a user's tap would and lets its background tasks finish. */
public final class Browser {

    private Browser() {
    }

    public static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    public static ActivityController<BrowserActivity> start(Intent intent) {
        ActivityController<BrowserActivity> controller = Robolectric.buildActivity(BrowserActivity.class, intent).setup();
        settle();
        return controller;
    }

    /** Runs queued AsyncTasks to their end and idles the main looper after each round. */
    public static void settle() {
        try {
            for (int i = 0; i < 3; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                FutureTask<Object> marker = new FutureTask<>(() -> null);
                AsyncTask.SERIAL_EXECUTOR.execute(marker);
                marker.get(20, TimeUnit.SECONDS);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the view's context menu as a long press does. */
    public static ContextMenuBuilder contextMenu(View view) {
        ContextMenuBuilder menu = new ContextMenuBuilder(view.getContext());
        view.createContextMenu(menu);
        return menu;
    }

    /** Chooses the item with the given id from the view's context menu. */
    public static void choose(View view, int id) {
        if (!contextMenu(view).performIdentifierAction(id, 0)) throw new AssertionError("no menu item " + id);
        settle();
    }

    public static boolean shown(View bar) {
        return bar.getParent() != null;
    }

    public static String lastLoaded() {
        return lastLoadedOf(BrowserActivity.currentTab);
    }

    public static String lastLoadedOf(BrowserTab tab) {
        return shadowOf(tab.webView).getLastLoadedUrl();
    }
}
