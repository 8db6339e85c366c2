/*
 * Background part of browser start-up. It wires up the bookmark and history lists, loads block
 * lists, sizes the UI from the system touch slop, attaches context-menu and find-field listeners,
 * applies the tab cache limit and clears the pix directory. doInBackground only calls setup, and
 * the class defines no onPostExecute, so all of this runs on the AsyncTask worker thread.
 */
package unnamed;

import android.os.AsyncTask;
import android.os.Build;
import android.os.StrictMode;
import android.view.ViewConfiguration;
import android.webkit.CookieManager;
import android.widget.ImageButton;

import org.fenmedex.BrowserActivity;
import org.fenmedex.R;

public class SetupTask extends AsyncTask {

  final BrowserActivity activity;

  private final BrowserActivity context;


  public SetupTask(BrowserActivity activity, BrowserActivity context) {
    super();
    this.activity = activity;
    this.context = context;
  }


  protected Void setup(Void... params) {
    BrowserActivity.getBookmarks().bindListeners();
    BrowserActivity.historyManager.attachList();

    // Block lists are loaded only above API 10.
    if (Build.VERSION.SDK_INT > 10) {
      BrowserActivity.loadBlockListsFromFile();
    }

    // Every size below scales from the touch slop. A slop of 14 px gives icon 28, button 56,
    // padding 10 (14 / 1.4), small padding 7, sidebar 126 and toolbar 107 (14 × 7.7 = 107.8,
    // truncated).
    final ViewConfiguration vc = ViewConfiguration.get(context);
    final int touchSlop = vc.getScaledTouchSlop();
    BrowserActivity.iconSize = touchSlop * 2;
    BrowserActivity.buttonWidth = touchSlop * 4;
    BrowserActivity.padding = (int) (touchSlop / 1.4);
    BrowserActivity.smallPadding = touchSlop / 2;
    BrowserActivity.sidebarWidth = touchSlop * 9;
    BrowserActivity.toolbarHeight = (int) (touchSlop * 7.7);

    ImageButton btNewTab = BrowserActivity.topBar.findViewById(R.id.btNewTab);
    btNewTab.setOnCreateContextMenuListener(new NewTabMenuListener(this, context));
    BrowserActivity.getGoStopButton().setOnCreateContextMenuListener(new SearchMenuListener(this, context));
    BrowserActivity.getBottomReloadButton().setOnCreateContextMenuListener(new BrowserMenuListener(this, context));
    // Any failure while removing expired cookies is ignored, so setup goes on.
    try {
      CookieManager.getInstance().removeExpiredCookie();
    }
    catch (Exception e) {}
    BrowserActivity.getFindTextField().addTextChangedListener(new FindTextWatcher(this));
    BrowserActivity.getFindTextField().setOnEditorActionListener(new FindEditorActionListener(this));

    // The setting is a string parsed as an integer, with default "1"; a value that is not a number
    // throws NumberFormatException here, which ends setup at this point.
    BrowserActivity.setTabCacheLimit(Integer.valueOf(BrowserActivity.prefs.getString("numTabCacheThreshold", "1")));

    BrowserActivity.clearDirectory(BrowserActivity.pixDir, true);

    // Above API 23, the StrictMode method is looked up by name and called as a static method with
    // a null receiver; any failure is ignored.
    if (Build.VERSION.SDK_INT > 23) {
      try {
        StrictMode.class.getMethod("disableDeathOnFileUriExposure").invoke(null);
      }
      catch (Exception e) {}
    }
    // startpagewritten is reset to false on each setup.
    BrowserActivity.putBoolPref("startpagewritten", false);

    // The keyboard is shown only below API 9, when the current tab is blank and newtabkeyboard is
    // on.
    if (Build.VERSION.SDK_INT < 9 && BrowserActivity.isBlankUrl(BrowserActivity.currentTab.url) &&
                                                      BrowserActivity.prefs.getBoolean("newtabkeyboard", true)) {
      activity.showSoftKeyboard();
    }

    return null;
  }


  protected Object doInBackground(Object... args) {
    return this.setup();
  }
}
