package unnamed;

import android.os.AsyncTask;
import android.os.Build;
import android.os.StrictMode;
import android.view.ViewConfiguration;
import android.webkit.CookieManager;
import android.widget.ImageButton;

import org.fenmedex.BrowserActivity;
import org.fenmedex.R;

/**
 * Setup work. Only doInBackground is overridden, so no step runs afterwards on the UI thread.
 */
public class SetupTask extends AsyncTask {

  final BrowserActivity activity;

  private final BrowserActivity context;


  public SetupTask(BrowserActivity activity, BrowserActivity context) {
    super();
    this.activity = activity;
    this.context = context;
  }


  protected Void setup(java.lang.Void... aVoid) {
    BrowserActivity.getBookmarks().bindListeners();
    BrowserActivity.historyManager.attachList();

    if (Build.VERSION.SDK_INT > 10) { // 11
      BrowserActivity.loadBlockListsFromFile();
    }

    final ViewConfiguration vc = ViewConfiguration.get(context);
    // Sizes scale from the touch slop, e.g. 16 gives icons 32, buttons 64, padding 11, small
    // padding 8, sidebar 144 and toolbar 123.
    final int density = vc.getScaledTouchSlop();
    BrowserActivity.iconSize = density * 2;
    BrowserActivity.buttonWidth = density * 4;
    BrowserActivity.padding = (int) (density / 1.4);
    BrowserActivity.smallPadding = density / 2;
    BrowserActivity.sidebarWidth = density * 9;
    BrowserActivity.toolbarHeight = (int) (density * 7.7);

    ImageButton btNewTab = (ImageButton) BrowserActivity.topBar.findViewById(R.id.btNewTab);
    btNewTab.setOnCreateContextMenuListener(new NewTabMenuListener(this, context));
    BrowserActivity.getGoStopButton().setOnCreateContextMenuListener(new SearchMenuListener(this, context));
    BrowserActivity.getBottomReloadButton().setOnCreateContextMenuListener(new BrowserMenuListener(this, context));
    // A failure to drop expired cookies is ignored.
    try {
      CookieManager.getInstance().removeExpiredCookie();
    }
    catch (Exception e) {}
    final SetupTask g = this;
    BrowserActivity.getFindTextField().addTextChangedListener(new FindTextWatcher(g));
    BrowserActivity.getFindTextField().setOnEditorActionListener(new FindEditorActionListener(g));

    // The default is "1". A non-numeric value throws NumberFormatException.
    BrowserActivity.setTabCacheLimit(Integer.valueOf(BrowserActivity.prefs.getString("numTabCacheThreshold", "1")).intValue());

    // pixDir is emptied on every setup.
    BrowserActivity.clearDirectory(BrowserActivity.pixDir, true);

    if (Build.VERSION.SDK_INT > 23) {
      try {
        // Looked up by reflection, and any failure is ignored.
        StrictMode.class.getMethod("disableDeathOnFileUriExposure").invoke(null);
      }
      catch (Exception e) {}
    }
    // Reset to false on every setup.
    BrowserActivity.putBoolPref("startpagewritten", false);

    // Below API 9, a blank current tab with "newtabkeyboard" on (default true) opens the keyboard.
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
