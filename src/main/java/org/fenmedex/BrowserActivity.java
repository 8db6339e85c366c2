/*
 * Runs the browser's single screen. It keeps the open tabs, the current tab and every toolbar,
 * sidebar and dialog view in static fields, so tabs, adapters, tasks and the message handler can
 * reach them without holding the activity. onCreate inflates the layout and initViews binds views
 * and preferences. Then restoreTabs replays a parcelled session, or restoreSession reopens a plain
 * URL list, and onNewIntent decides what to load. Keys, menu actions, intents and downloads all
 * funnel into a few helpers: loadUrlInTab, addTab, closeTab and startDownload. Pausing writes the
 * session and start page to private files, and destroying the last instance runs the exit clean-up
 * preferences.
 */
package org.fenmedex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.KeyguardManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.ClipboardManager;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.MimeTypeMap;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewDatabase;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.Executor;

import unnamed.AccessRecord;
import unnamed.BookmarkAdapter;
import unnamed.BrowserFrameLayout;
import unnamed.BrowserTab;
import unnamed.BrowserWebViewClient;
import unnamed.CloseDialogListener;
import unnamed.ConnectivityReceiver;
import unnamed.CredentialAuthenticator;
import unnamed.DownloadItem;
import unnamed.EmptyAuthenticator;
import unnamed.HistoryAdapter;
import unnamed.HistorySidebarAdapter;
import unnamed.MessageHandler;
import unnamed.SetupTask;
import unnamed.StartupTask;
import unnamed.SuggestTask;
import unnamed.UrlPattern;

/**
 * The activity is itself the preference listener, the menu item listener and the web views'
 * download listener, so those callbacks all land in this class. The suppression covers the
 * deprecated platform classes it still calls, such as the text clipboard manager and the cookie
 * sync manager.
 */
@SuppressWarnings("deprecation")
public final class BrowserActivity extends Activity implements SharedPreferences.OnSharedPreferenceChangeListener, MenuItem.OnMenuItemClickListener, DownloadListener {

    /**
     * Width computed by updateTabWidth after dividing by display density; applyConfiguration sets
     * it on every tab button.
     */
    public static int tabWidth;
    /**
     * True while the display is rotated 180 degrees; dispatchKeyEvent then swaps the meaning of
     * volume up and down so they still match the screen.
     */
    protected static boolean reversePortrait;
    /**
     * Last known connectivity, seeded by registerConnectivity and updated by setNetworkState,
     * which only reacts when the value actually flips.
     */
    public static boolean networkUp;
    /**
     * Set by checkBlockFileUpdate as soon as the block file exists, even while the lists are still
     * empty, and by loadBlockListsFromFile only when at least one host or pattern was parsed.
     */
    public static boolean blockListLoaded;
    /**
     * Raw lists: blockedHosts and blockedPatterns hold strings, exceptionRules holds UrlPattern
     * objects. All three are null after a load that found no rules.
     */
    public static ArrayList blockedHosts, blockedPatterns, exceptionRules;
    /**
     * 0 selects the bookmarks pane and any other value the history pane; showSidebar reopens
     * whichever was shown last.
     */
    protected static int sidebarMode;
    /**
     * The pane currently attached to sidebarContainer; showSidebarTab removes it before attaching
     * the other, so only one is ever inside the container.
     */
    protected static LinearLayout sidebarPane;
    /**
     * Number of tabs trimTabCache lets keep a live web view; the numTabCacheThreshold preference
     * and setTabCacheLimit change it.
     */
    private static int tabCacheLimit = 2;
    /**
     * Each flag mirrors whether its view is currently attached to webViewPane. The show and hide
     * methods check it so a view is never added twice, which a view that already has a parent
     * would not allow.
     */
    private static boolean topBarShown, bottomBarShown, bottomBarWasShown, sidebarShown, pageMenuShown, findDialogShown, progressShown;
    private static BookmarkAdapter bookmarks;
    /**
     * Partial wake lock, not reference counted. onPause acquires it when web view timers could not
     * be paused, and releaseWakeLock frees it with a single release.
     */
    private static PowerManager.WakeLock wakeLock;
    private static ImageButton goStopButton, stopReloadButton;
    private static ProgressBar progressBar;
    private static HorizontalScrollView tabScrollView;
    private static LinearLayout suggestionsBar, suggestionsPane, linksBar, historyPane;
    private static HorizontalScrollView suggestionsScroll;
    private static View bottomBar, pageMenu, historySuggestionsBar;
    private static FrameLayout sidebarContainer;
    private static LinearLayout findDialog;
    private static EditText findText;
    private static TextView findCountLabel;
    private static HistoryAdapter suggestionPanel;
    private static Button bookmarksButton, historyButton, userAgentButton, fullScreenButton;
    /**
     * Gate for buildStartPage(): while false, the pending start page HTML is never regenerated.
     */
    private static boolean buildStartPage;
    /**
     * Counts live activity instances sharing these statics; onDestroy runs the exit clean-up only
     * when the count drops to zero.
     */
    private static int instanceCount;
    /**
     * loading tells updateProgress whether the progress bar and stop icons are already showing.
     * menuKeyUsed records that a shortcut fired while the menu key was held, so its release is not
     * taken as a tap.
     */
    private static boolean loading, menuKeyUsed;
    public static SharedPreferences prefs;
    /**
     * Set on the first back key down seen here; onKeyUp only acts on back when this is set, so a
     * release without a matching press does nothing.
     */
    private static boolean backKeyDown;
    /**
     * Time in milliseconds of the last volume key page step, used by dispatchKeyEvent to drop
     * rapid repeats.
     */
    private static long lastVolumeKeyTime;
    private static IntentFilter connectivityFilter;
    private static BroadcastReceiver connectivityReceiver;
    /**
     * Cached start page fragments; buildStartPage regenerates each only when it is null or
     * startPageState reports that its source changed.
     */
    private static String historyHtml, bookmarksHtml;
    /**
     * Full-screen custom view state: the view a page put up, the callback to tell when it goes,
     * the frame hosting it, and the orientation to restore afterwards.
     */
    private static View customView;
    private static WebChromeClient.CustomViewCallback customViewCallback;
    private static FrameLayout customViewPane;
    private static int savedOrientation;
    /**
     * Target of the long-press menu actions. While a custom view is shown it also holds an "s:"
     * scroll fraction so exitCustomView can restore the page position.
     */
    public static String contextUrl;
    /**
     * startPageUrl is the file URL of start_page.html in the files directory. startPagePath is the
     * same text with its file scheme prefix cut off, for isBlankUrl's suffix test.
     */
    public static String startPageUrl, html5CacheDir, appCacheDir;
    protected static String startPagePath;
    public static File pixDir;
    public static BrowserTab currentTab;
    /**
     * Created by createHandler and read from static methods, which check it for null because
     * messages may be posted before it exists.
     */
    public static volatile Handler handler;
    public static HistorySidebarAdapter historyManager;
    public static MyEditText urlField;
    public static LinearLayout tabPane;
    public static FrameLayout webViewPane;
    public static View topBar;
    public static LinearLayout bookmarksPane;
    static boolean menuKeyDown;
    /**
     * Pending file chooser answers: the first serves API levels below 21 and the second 21 and
     * above. onActivityResult delivers and clears whichever applies.
     */
    protected static ValueCallback fileUploadCallback, fileUploadCallbackLollipop;
    /**
     * Screen position of webViewPane recorded by updateWebViewLocation; the bottom value excludes
     * toolbarHeight.
     */
    protected static int webViewScreenX, webViewScreenY, webViewScreenBottom;
    /**
     * Mirrors the savehistory preference; while false, saveClosedTab writes nothing, so closed
     * tabs cannot be undone.
     */
    public static boolean saveHistory = true;
    /**
     * Starts true so the first onResume runs its resume steps; onPause and onResume flip it so
     * each runs its body once per cycle.
     */
    public static boolean paused = true;
    /**
     * Order matches the order of tab buttons in tabPane, since addTab appends both together and
     * closeTab removes both.
     */
    public static ArrayList<BrowserTab> tabs = new ArrayList<>();
    public static final ArrayList sslErrorUrls = new ArrayList();
    /**
     * Guards the undo ring: the undocursor preference and the numbered .undo_url and .undo_dat
     * files.
     */
    private static final Object undoLock = new Object();
    /**
     * True while the process-wide Authenticator carries no credentials, so setHttpAuth and
     * querySuggestions can skip resetting it.
     */
    private static boolean authDefault = true;

    // preference keys that need no reaction when they change
    static final String[] skipPrefs = new String[]
            {"undocursor","startpagewritten","App Restrictions","history","bookmarks","clearhistoryexit","clearcacheexit",
                    "searchsuggest","searchURL","securitywarnings","onefingerzoom","volumeaction","systemdownloader","sideMenuGesture",
                    "topMenuGesture","topmenuonload","bottomMenuGesture","altmediamethod","newtabkeyboard","blockpopups","clearcookiesexit"};

    /**
     * typedUrl holds the URL field text at the last showUrlSuggestions call. Text starting with
     * suggestPrefix gets no remote suggestions; setSuggestPrefix changes it.
     */
    private static String typedUrl = "", suggestPrefix = "--------";
    /**
     * Shared sizes used by other views; here only toolbarHeight is read, by updateWebViewLocation.
     */
    public static int smallPadding = 10, padding = 15, toolbarHeight = 130, sidebarWidth = 216, buttonWidth = 96, iconSize = 24;
    /**
     * startPageHtml is the template from assets. pendingStartPage is the last built page and
     * writtenStartPage the last one written to disk. startPageState is -1 when nothing is pending,
     * 0 for a full rebuild, 1 when bookmarks changed and 2 when history changed, as buildStartPage
     * reads it.
     */
    private static String startPageHtml = "";
    private static String pendingStartPage = "";
    private static String writtenStartPage = "";
    private static int startPageState = -1;
    /**
     * Window background removed by applyRenderPriority, kept so turning the preference off can put
     * it back.
     */
    private Drawable savedBackground;

    /**
     * Pairs of label and query prefix. searchWithEngine picks a row by index (action minus 500 or
     * minus 600) and appends the encoded query to the prefix in the second column.
     */
    private final String[][] searchEngines =
            {{"I'm feeling lucky", "https://www.google.com/search?btnI=1&q="},
                    {"google", "https://www.google.com/search?q="},
                    {"pix", "https://www.google.com/search?tbm=isch&q="},
                    {"vid", "https://www.youtube.com/results?search_query="},
                    {"dictionary", "https://www.merriam-webster.com/dictionary/"},
                    {"wikipedia", "https://en.wikipedia.org/wiki/Special:Search/"},
                    {"news", "https://news.search.yahoo.com/search/news?p="},
                    {"stock", "https://finance.yahoo.com/quote/"},
                    {"weather", "https://www.wunderground.com/cgi-bin/findweather/getForecast?query="},
                    {"amazon", "https://www.amazon.com/s/?field-keywords="},
                    {"yelp", "https://www.yelp.com/search?find_desc="},
                    {"IMDb", "https://www.imdb.com/find?q="}};

    /**
     * Builds the start page HTML into pendingStartPage but never writes it; saveStartPage does the
     * writing. Each fragment is regenerated only when needed, so a history-only change leaves the
     * cached bookmarks HTML untouched.
     */
    protected static void buildStartPage() {

        if (buildStartPage) {
            String html;
            boolean showBookmarks = prefs.getBoolean("startbookmarks", true);
            boolean showHistory = prefs.getBoolean("starthistory", true);
            String bookmarksPart = "";
            if (showBookmarks) {
                // State 1 (bookmarks changed) or 0 (full rebuild) forces new bookmarks HTML; state
                // 2 alone reuses the cached copy.
                if ((bookmarksHtml == null) || (startPageState == 1) || (startPageState == 0))
                    bookmarksHtml = BookmarkAdapter.toHtml();

                bookmarksPart = "" + "<div style='line-height:1.5'>" +
                        bookmarksHtml +
                        "</div>";
            }

            String historyPart = "";
            if (showHistory) {
                // Mirror of the bookmarks rule: state 2 or 0 forces the history fragment to be
                // rebuilt.
                if ((historyHtml == null) || (startPageState == 2) || (startPageState == 0))
                    historyHtml = HistorySidebarAdapter.buildHistoryHtml(69);

                historyPart =
                        "" + "<div style='line-height:1.5'><br><b>recent history</b>" +
                                historyHtml +
                                "</div>";
            }

            // With both parts on, they sit in a two-column table: bookmarks in a fixed-width left
            // column and history to the right. With only one part on, the fragments are simply
            // appended to the template.
            if (showBookmarks && showHistory)
                html = startPageHtml +
                        "<table cellpadding=0 cellspacing=0><tr><td valign=top width=195>" +
                        bookmarksPart +
                        "</td><td width=7></td><td valign=top>" +
                        historyPart +
                        "</td></tr></table>";
            else
                html = startPageHtml +
                        bookmarksPart +
                        historyPart;

            // Stored only; saveStartPage compares it with writtenStartPage to decide whether a
            // disk write is needed.
            pendingStartPage = html;
        }
    }

    public static PowerManager.WakeLock getWakeLock() {

        return wakeLock;
    }

    public static HorizontalScrollView getTabScrollView() {

        return tabScrollView;
    }

    public static String getTypedUrl() {

        return typedUrl;
    }

    public static LinearLayout getSuggestionsBar() {

        return suggestionsBar;
    }

    public static LinearLayout getSuggestionsPane() {
        return suggestionsPane;
    }

    public static boolean shouldBuildStartPage() {
        return buildStartPage;
    }

    public static BookmarkAdapter getBookmarks() {
        return bookmarks;
    }

    public static HistoryAdapter getSuggestionPanel() {
        return suggestionPanel;
    }

    public static ImageButton getGoStopButton() {

        return goStopButton;
    }

    public static ImageButton getBottomReloadButton() {

        return stopReloadButton;
    }

    public static EditText getFindTextField() {

        return findText;
    }

    /**
     * Used by onNewIntent to treat an intent that arrives while the screen is off or the keyguard
     * restricts input as an unintended start. API 15 always counts as interactive.
     */
    private boolean isScreenInteractive() {

        if (Build.VERSION.SDK_INT == 15)
            return true;
        return ((PowerManager) getSystemService(Context.POWER_SERVICE)).isScreenOn()
                && !((KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE)).inKeyguardRestrictedInputMode();
    }

    /**
     * Removes every resume*.bak file, including resume_manifest.bak. Called from onResume, it
     * means the session written by onPause only survives to the next onCreate when the process
     * ends between onPause and onResume.
     */
    private void deleteStaleResumeFiles() {

        String[] files = fileList();
        if (files != null) {
            for (String name : files) if (name.startsWith("resume") && name.endsWith(".bak")) deleteFile(name);
        }
    }

    /**
     * Writes one parcelled Bundle per tab to resume<i>.bak, then a manifest holding the tab count
     * and selected index. restoreTabs reads them back by the same index.
     */
    private void saveSession() {

        int selectedIndex = 0;
        Bundle session = new Bundle();
        int j = tabs.size();
        session.putInt("NUMTABS", j);

        for (int i = 0; i < j; i++) {
            BrowserTab t = tabs.get(i);
            if (t != null) {
                Bundle b;
                // An unloaded tab has no web view, so its previously saved state is written as is.
                if (t.webView == null) b = t.savedState;
                else {

                    // Only a tab with a live web view can set the selected index; if none is
                    // marked selected, the manifest records 0.
                    if (t.selected) selectedIndex = i;
                    b = t.saveState(true);

                }
                writeBundle(b, "resume" + i + ".bak");
            }
        }

        session.putInt("CURRTABINDEX", selectedIndex);
        writeBundle(session, "resume_manifest.bak");
    }


    private String loadRestoreUrls() {

        String s = "";

        if (!prefs.contains("restoreFromCrash")) {
            try {
                s = readStream(openFileInput("restore.dat"));
            } catch (Exception ignored) {
            }
            return s;
        }

        String delimA = "orciDelimA", delimB = "orciDelimB";

        int prev = 0, i = 0;

        StringBuilder result = new StringBuilder();
        s = prefs.getString("restoreFromCrash", "");

        // Each pass finds the next start delimiter, then the end delimiter after it; the loop
        // stops when either is missing, so an unterminated final entry is dropped.
        while (true) {
            prev = s.indexOf(delimA, prev);
            i = s.indexOf(delimB, prev);
            if ((prev < 0) || (i < 0)) break;
            // 10 is the length of each delimiter: prev + 10 skips the start marker, and i + 10
            // moves past the end marker.
            result.append(s.substring(prev + 10, i)).append("\n");
            prev = i + 10;
        }


        // Committed at once so the crash list is used for exactly one start; later starts fall
        // back to restore.dat.
        prefs.edit().remove("restoreFromCrash").commit();

        return result.toString();
    }

    /**
     * Chooses which tabs keep a live web view and unloads the rest. Kept are the current tab, its
     * parent and every tab still loading; remaining slots up to tabCacheLimit alternate one ahead,
     * one behind the current tab. Example: limit 2, tabs A B C D, current C, nothing loading: keep
     * C, then D (ahead); A and B are unloaded.
     */
    private static void trimTabCache() {

        int size = tabs.size();
        BrowserTab tab;

        if (currentTab == null) {
            // With no current tab, the newest tab is unloaded straight away, so tabs added
            // unselected before any selection do not hold web views.
            tabs.get(size - 1).unload();
        } else if (size > tabCacheLimit) {

            ArrayList<BrowserTab> w = new ArrayList<>();
            w.add(currentTab);
            BrowserTab prnt = currentTab.getParentTab();
            if (prnt != null) {
                w.add(prnt);
                prnt.restoreWebView();
            }
            for (int i = 0; i < size; i++) {
                tab = tabs.get(i);
                if (tab.progress < 100) {
                    tab.restoreWebView();
                    w.add(tab);
                }
            }
            // Can already be zero or negative when the current tab, parent and loading tabs fill
            // or exceed the limit; the loop is then skipped and only those tabs stay.
            int q = tabCacheLimit - w.size();
            int currTabIndex = tabs.indexOf(currentTab);
            int i = 1;
            // i is the distance from the current tab. Each round tries one tab ahead and then one
            // behind, skipping tabs already kept, until the slots are filled or both ends are
            // passed.
            while (q > 0) {
                int ahead = currTabIndex + i;
                if (ahead < size) {
                    tab = tabs.get(ahead);
                    if (!w.contains(tab)) {
                        w.add(tab);
                        q--;
                    }
                }
                if (q < 1) break;
                int behind = currTabIndex - i;
                if (behind > -1) {
                    tab = tabs.get(behind);
                    if (!w.contains(tab)) {
                        w.add(tab);
                        q--;
                    }
                } else if (ahead >= size) // no more tabs ahead and none behind
                    break;

                i++;
            }

            // Kept tabs are asked to restore their web view in keep order, current tab first, and
            // the walk stops at the first that returns true.
            for (BrowserTab t : w) {
                if (t.restoreWebView()) break;
            }

            for (BrowserTab t : tabs) {
                if (!w.contains(t) && (t != null)) t.unload();
            }

        } else {
            // When the tab count is within the limit, nothing needs unloading; evictOldTabs only
            // brings web views back.
            evictOldTabs(size);
        }

    }


    /**
     * Besides the history store, deletes every undo file (names containing ".undo_"), so closed
     * tabs can no longer be reopened. The undo cursor is left where it was.
     */
    private synchronized void clearHistory() {

        HistorySidebarAdapter.clearHistory();
        deleteFilesContaining(getFilesDir(), ".undo_");
    }

    /**
     * Tells how downloads are handled.
     *
     * @return 1 to use the system download manager, 0 if the system download manager exists but may be unusable
     * from its own list, -1 to use the built-in downloader
     */
    protected static int getDownloadManagerMode(PackageManager pm, String url) {

        try {

            // Returns -1 (built-in downloader) below API 9, for https below API 12, or when the
            // systemdownloader preference is off. Above API 23 it returns 1 without probing; the
            // range in between checks that the system download list activity exists.
            if (Build.VERSION.SDK_INT < 9 || (Build.VERSION.SDK_INT < 12 && (url != null && url.toLowerCase().startsWith("https://")))
                    || !prefs.getBoolean("systemdownloader", true))
                return -1;
            else if (Build.VERSION.SDK_INT > 23) return 1;
            // The probe is an explicit launcher intent for the downloads UI class; any match gives
            // 0 below API 12 and 1 otherwise.
            Intent downloadIntent = new Intent(Intent.ACTION_MAIN);

            downloadIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            downloadIntent.setClassName("com.android.providers.downloads.ui", "com.android.providers.downloads.ui.DownloadList");

            if (pm.queryIntentActivities(downloadIntent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0)
                return (Build.VERSION.SDK_INT < 12) ? 0 : 1;
            else
                return -1;

        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Linear search by tab id; returns null when no tab matches.
     */
    public static BrowserTab findTab(String id) {

        for (BrowserTab tab : tabs) {
            if (tab.getTabId().equals(id)) return tab;
        }
        return null;
    }

    /**
     * Sizes the buffer from available(), does a single read, closes the stream and decodes the
     * bytes with the platform default charset.
     */
    public static String readStream(InputStream stream) throws IOException {

        int n = stream.available();
        byte[] b = new byte[n];
        stream.read(b);
        stream.close();
        return new String(b);
    }

    /**
     * Called with the current tab's progress. Reaching 100 restores the go and reload icons and
     * removes the bar. Any other value switches to stop icons and attaches the bar on the first
     * call only; the loading flag keeps later ticks to a plain setProgress.
     */
    public static void updateProgress(int progress) {


        if (progress == 100) {
            hideProgressBar();

            loading = false;
            goStopButton.setImageResource(R.drawable.go);
            stopReloadButton.setImageResource(R.drawable.reload);
        } else {
            if (loading) {
                progressBar.setProgress(progress);
            } else {
                loading = true;
                goStopButton.setImageResource(R.drawable.stop);
                stopReloadButton.setImageResource(R.drawable.stop);
                progressBar.setProgress(progress);
                showProgressBar();
            }

        }
    }

    /**
     * Recreates NUMTABS tabs, at least one, each restored from resume<i>.bak; readBundleFile
     * deletes each file as it reads it. The saved current index is clamped into range, so a bad
     * value selects the first tab.
     */
    private void restoreTabs(Bundle savedState) {
        int size = savedState.getInt("NUMTABS");
        if (size < 1) size = 1;
        for (int i = 0; i < size; i++) {
            BrowserTab tab = addTab("no", true, null);

            Bundle b = readBundleFile("resume" + i + ".bak");
            tab.restoreState(b);

        }
        // Clears leftover files, including the manifest, so a later start does not replay this
        // session again.
        deleteStaleResumeFiles();
        int i = savedState.getInt("CURRTABINDEX");

        if (i < 0 || i >= size) i = 0;
        tabs.get(i).select(false);

    }

    /**
     * Serialises the Bundle through a Parcel into a private file, replacing any old one. Any error
     * leaves the file as far as it got, and the Parcel is always recycled.
     */
    private void writeBundle(Bundle session, String filename) {
        Parcel parcel = Parcel.obtain();
        FileOutputStream fos = null;
        try {
            fos = openFileOutput(filename, Activity.MODE_PRIVATE);
            session.writeToParcel(parcel, 0);
            fos.write(parcel.marshall());
        } catch (Exception ignored) {
        } finally {
            try {
                fos.close();
            } catch (Exception ignored) {
            }
            parcel.recycle();
        }
    }


    /**
     * Deletes a tree without recursion, using dirs as a stack at the front of the list. Example
     * root/a/f: pop root, push root back then a; pop a, push a back and delete f; pop a, now
     * empty, delete it; pop root, empty, delete it.
     */
    private static void deleteRecursive(File fileOrDirectory) {

        try {
            if (!fileOrDirectory.isDirectory()) {
                fileOrDirectory.delete();
                return;
            }
            File d;
            File[] files;
            ArrayList<File> dirs = new ArrayList<>();
            dirs.add(fileOrDirectory);
            while (!dirs.isEmpty()) {
                d = dirs.remove(0);
                files = d.listFiles();
                if ((files == null) || (files.length == 0)) {
                    d.delete();
                    continue;
                }
                // The directory goes back under its subdirectories, so it is revisited only after
                // they are gone and is deleted once empty.
                dirs.add(0, d);
                for (File f : files) {
                    if (f.isDirectory()) dirs.add(0, f);
                    else f.delete();
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Deletes only plain files directly inside f whose names contain s1; subdirectories and their
     * contents are untouched.
     */
    private static void deleteFilesContaining(File f, String s1) {

        if ((f == null) || !f.isDirectory()) return;
        try {
            for (File file : f.listFiles()) {
                if (!file.isDirectory()) {
                    if (file.getName().contains(s1)) file.delete();
                }
            }
        } catch (Exception ignored) {
        }
    }

    // Deletes the file or directory tree, except web view storage that has to stay in place.
    private static boolean deleteUnlessProtected(File file) {

        // Children are handled first, and the first child that returns false stops the walk of the
        // rest. Protected paths are matched by substring of the absolute path, so anything beneath
        // a protected directory is kept too, and its parent's own delete then fails because the
        // parent is not empty.
        if ((file != null) && (file.isDirectory())) {
            String[] children = file.list();
            for (int i = 0; i < children.length; i++) {
                if (!deleteUnlessProtected(new File(file, children[i])))
                    return false;
            }
        }
        String path = file.getAbsolutePath();
        if (path.contains("Local Storage") || path.contains("Application Cache") || path.contains("app_plugins") || path.contains("app_webview/databases/http")
                || path.contains("app_webview/Web Data") || path.contains("app_webview/Cache") || path.contains("app_webview/IndexedDB")
                || path.contains("app_webview/WebRTC") || path.contains("app_webview/metrics_guid") || path.contains("app_webview/Service Worker")
                || path.contains("app_webview/GPUCache") || path.contains("app_webview/VideoDecodeStats")
                || path.contains("app_webview/Session Storage")) return true;
        else return file.delete();
    }

    /**
     * Pushes a closed tab onto a 12-slot undo ring. The URL goes to <c>.undo_url and the tab state
     * to <c>.undo_dat, and the cursor advances with wrap-around: a cursor of 11 writes slot 11 and
     * moves to 0. The state is null when the tab has no web view.
     */
    private void saveClosedTab(String urlString, BrowserTab tab) {
        int c, c1;

        if (!saveHistory) return;
        synchronized (undoLock) {
            c = prefs.getInt("undocursor", 0);
            writeFile(c + ".undo_url", urlString);
            Bundle b = ((tab != null) && (tab.webView != null)) ? tab.saveState(false) : null;
            writeBundle(b, c + ".undo_dat");
            c1 = c + 1;
            if (c1 > 11) c1 = 0;
            prefs.edit().putInt("undocursor", c1).commit();
        }

    }

    /**
     * Sets the process-wide Authenticator used by URL connections such as the built-in downloader.
     * Credentials install a CredentialAuthenticator; nulls reset to an empty one only when
     * credentials were set before.
     */
    static void setHttpAuth(String user, String password) {

        if ((user != null) && (password != null)) {
            authDefault = false;
            Authenticator.setDefault(new CredentialAuthenticator(user, password));
        } else if (!authDefault) {
            Authenticator.setDefault(new EmptyAuthenticator());
            authDefault = true;
        }
    }

    /**
     * Sends a URL to the built-in downloader or the system DownloadManager, according to
     * getDownloadManagerMode. Both routes carry the page's HTTP auth credentials and user agent.
     * If storage permission is missing it only requests it and returns, so the download must be
     * started again after the grant.
     */
    private void startDownload(String s, String contentDisposition, String mimeType, long contentLength) {

        if (requestStoragePermission("downloading", false)) return;
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            new AlertDialog.Builder(this).setMessage("SDCard unavailable or file system permission denied.").setPositiveButton(android.R.string.ok, null).show();
            return;
        }

        String host = getHost(s);
        // Cuts off a port, e.g. "host:8080" becomes "host", because auth is keyed by bare host
        // here.
        int i = host.indexOf(':');
        if (i > 0) host = host.substring(0, i);

        // The realm for the saved credential lookup comes from a pending auth entry for this host,
        // or the empty string if there is none.
        String authToken = (String) BrowserWebViewClient.pendingHttpAuth_.get(host);
        if (authToken == null) authToken = "";
        String user = null, password = null;
        String[] credentials = currentTab.webView.getHttpAuthUsernamePassword(host, authToken);
        if (credentials != null) {
            user = credentials[0];
            password = credentials[1];
        }

        String ua = currentTab.webView.getSettings().getUserAgentString();

        int dlMode = getDownloadManagerMode(getPackageManager(), s);
        // The built-in path passes credentials through the global Authenticator and carries
        // referer, user agent, disposition and MIME type as intent extras to DownloaderService.
        if (dlMode <= -1) {
            setHttpAuth(user, password);
            Intent intent = new Intent(s, null, this, DownloaderService.class);
            intent.putExtra("referer", currentTab.url);
            intent.putExtra("useragent", ua);
            intent.putExtra("contentDisposition", contentDisposition);
            intent.putExtra("mimeType", mimeType);
            startService(intent);
            return;
        }

        try {

            DownloadManager.Request r = new DownloadManager.Request(Uri.parse(s));
            if ((user != null) && (password != null)) {
                // Basic auth is the ASCII "user:password" in Base64; NO_WRAP keeps a newline out
                // of the header value.
                r.addRequestHeader("Authorization", "Basic " + Base64.encodeToString((user + ":" + password).getBytes("US-ASCII"), Base64.NO_WRAP));
            }
            // The system downloader shares none of the web view's cookies, so the page's cookies
            // for this URL are copied into the request.
            String cookies = CookieManager.getInstance().getCookie(s);
            if (cookies != null) {
                r.addRequestHeader("Cookie", cookies);
            }
            r.addRequestHeader("User-Agent", ua);
            // The name comes from the content disposition when present, otherwise from the URL's
            // file name; a null target file aborts with a toast.
            File target = DownloadItem.targetFile(DownloadItem.guessFileName(s, contentDisposition == null ? DownloadItem.fileNameFromUrl(s) : contentDisposition, mimeType, currentTab.url, ua));
            if (target == null) throw new Exception("Could not create file.");
            // The name returned by uniqueFile is the one the request saves under and shows as its
            // title.
            String fileName = DownloadItem.uniqueFile(target).getName();

            r.setTitle(fileName);
            if (Build.VERSION.SDK_INT >= 11) r.allowScanningByMediaScanner();
            r.setDestinationInExternalPublicDir(DownloadItem.downloadDir, fileName);
            int j = fileName.lastIndexOf('.');
            // MIME type is set from the final name's extension; an unknown extension leaves it as
            // the lookup returns it.
            if (j > -1)
                r.setMimeType(MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileName.substring(j + 1).toLowerCase()));

            DownloadManager dlm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            dlm.enqueue(r);
        } catch (Exception ex) {
            showToast(ex.getMessage());
        }
    }

    public String[][] getSearchEngines() {

        return searchEngines;
    }

    private static void clearCookies() {

        try {
            CookieManager.getInstance().removeAllCookie();
        } catch (Exception ignored) {
        }
    }

    /**
     * Clears each live web view's cache including disk files, then the cache, picture, HTML5 and
     * app cache directories, then most of the app data. The start page file goes with the data, so
     * writtenStartPage is emptied and a full rebuild is marked to force the next save to write it
     * again.
     */
    private synchronized void clearCaches() {

        for (BrowserTab tab : tabs) {
            if (tab.webView != null) {
                try {
                    tab.webView.clearCache(true);
                } catch (Exception ignored) {
                }
            }
        }
        // Only the picture directory has its root removed; the others are emptied and kept.
        clearDirectory(getCacheDir(), false);
        clearDirectory(pixDir, true);

        clearDirectory(new File(html5CacheDir), false);
        clearDirectory(new File(appCacheDir), false);

        clearAppData();
        // start_page.html went with the app's files, so the next save writes it again
        writtenStartPage = "";
        setStartPageState(0);
    }

    /**
     * Walks the app's data directory (the parent of the cache dir) and passes every top-level
     * entry except lib to deleteUnlessProtected. That includes the files directory holding the
     * start page, restore and undo files.
     */
    private void clearAppData() {

        File f, d;
        try {
            d = new File(getCacheDir().getParent());
            if (d.exists()) {
                String[] children = d.list();
                for (String c : children) {
                    if (!c.equals("lib")) {
                        f = new File(d, c);
                        deleteUnlessProtected(f);
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Cookies on: accept them. Off: refuse new ones, stop syncing and delete all existing cookies,
     * so turning the preference off also wipes what was stored.
     */
    private static void applyCookiePolicy() {

        try {
            if (prefs.getBoolean("savecookies", true)) CookieManager.getInstance().setAcceptCookie(true);
            else {
                CookieManager.getInstance().setAcceptCookie(false);
                CookieSyncManager.getInstance().stopSync();
                clearCookies();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Applies the fullscreen preference to the window and marks the toggle button by underlining
     * its label when on.
     */
    private void updateFullscreen() {

        boolean fullscreenMode = prefs.getBoolean("fullscreen", false);
        setWindowFullscreen(fullscreenMode);
        // Setting the label back as a plain string drops the underline span, which is how the off
        // state is shown.
        if (fullscreenMode) applyUnderline(fullScreenButton, null);
        else
            fullScreenButton.setText(fullScreenButton.getText().toString());
    }

    /**
     * Same underline convention as the fullscreen button, driven by the useragent preference.
     */
    public static void updateUserAgentButton() {

        if (prefs.getBoolean("useragent", false))
            applyUnderline(userAgentButton, null);
        else
            userAgentButton.setText(userAgentButton.getText().toString());
    }

    /**
     * Does nothing while the sidebar is open. Otherwise it shows the top bar, focuses the URL
     * field and forces the soft keyboard up.
     */
    private void focusUrlField() {

        if (!sidebarShown) {
            showTopBar(false);
            urlField.requestFocus(View.FOCUS_DOWN);
            showSoftKeyboard();
        }
    }

    /**
     * A menu tap closes the first open item in this order: sidebar (then shows toolbars), bottom
     * bar, page menu, find bar (then shows toolbars). With nothing open it shows the toolbars.
     */
    private void onMenuKeyTap() {

        if (sidebarShown) {
            hideSidebar();
            showToolbars();
        } else if (bottomBarShown) hideToolbars();
        else if (pageMenuShown) hidePageMenu();
        else if (findDialogShown) {
            hideFindDialog();
            showToolbars();
        } else showToolbars();
    }

    /**
     * Always returns true, so back never reaches the default activity handling. A custom view is
     * exited first. Otherwise it acts only when the bottom bar is hidden or was already showing
     * when back went down; a bar that appeared during the press absorbs that press.
     */
    private boolean handleBackPress() {

        if (customView != null) exitCustomView();
        else if (!bottomBarShown || bottomBarWasShown) {
            // First match wins: hide toolbars, sidebar, page menu or find bar; leave suggestion
            // navigation; go back in the page. Failing those, a dirty tab is closed and the app
            // backgrounded, one of several tabs is closed, or the last tab's timers are paused and
            // the task moves back.
            if (bottomBarShown) hideToolbars();
            else if (sidebarShown) hideSidebar();
            else if (pageMenuShown) hidePageMenu();
            else if (findDialogShown) hideFindDialog();
            else if (MyEditText.keyboardNavigating) {
                hideSuggestionsBar();
                urlField.requestFocus(View.FOCUS_DOWN);
            } else if (currentTab.webView.canGoBack()) goBack();
            else if (tryPauseAndBackground()) moveTaskToBack(true);
            else if (!closeTabIfMultiple()) {
                pauseInBackground();
                moveTaskToBack(true);
            }
        }
        return true;
    }

    /**
     * pauseTimers only acts when the activity is paused and the tab is not, so both flags are
     * forced to that combination. The activity flag is then put back as it was.
     */
    private static void pauseInBackground() {

        currentTab.paused = false;
        boolean bPaused = paused;
        paused = true;
        pauseTimers();
        paused = bPaused;
    }

    /**
     * For a dirty tab, such as one onNewIntent opened for another app, back pauses timers and
     * closes the tab. It returns true so the caller sends the task to the back.
     */
    private static boolean tryPauseAndBackground() {

        if (!currentTab.dirty)
            return false;
        else {
            pauseInBackground();
            currentTab.close();
            return true;
        }
    }

    private boolean closeTabIfMultiple() {

        if (tabs.size() > 1) {
            closeTab(currentTab);
            return true;
        } else return false;
    }

    private void undoCloseTab() {

        synchronized (undoLock) {
            restoreClosedTab();
        }
    }

    /**
     * Steps the ring cursor back one slot, wrapping 0 to 11, e.g. cursor 3 reads slot 2, and saves
     * the cursor. It then reads and deletes that URL. A URL no longer in history is skipped by
     * recursing to the previous slot; undoLock is reentrant, so the nested call does not block.
     * The walk ends at the first empty slot with a toast.
     */
    private void restoreClosedTab() {

        int i = prefs.getInt("undocursor", 0) - 1;
        if (i < 0) i = 11;
        prefs.edit().putInt("undocursor", i).commit();
        String filename = i + ".undo_url";
        if (!getFileStreamPath(filename).exists()) showToast("No closed tabs to undo.");
        else {
            String url = readFileText(filename);
            deleteFile(filename);
            if (url != null) {
                // Only URLs still in history, or the blank start page, are reopened, so closed
                // tabs from before a history clear are passed over.
                if (HistorySidebarAdapter.containsUrl(url) || isBlankUrl(url)) {
                    BrowserTab tab;
                    // With saved state, the tab is created on a placeholder and the state restored
                    // into it. Without state, the URL is simply opened.
                    Bundle session = readBundleFile(i + ".undo_dat");

                    if (session == null) addTab(url, true, null);
                    else {
                        tab = addTab("no", true, null);
                        tab.setUrl(url);
                        tab.restoreState(session);
                    }
                    // Rewrites restore.dat so the reopened tab is part of the next restore list.
                    saveTabUrls();
                } else undoCloseTab();
            }
        }
    }

    /**
     * Binds every static view field, preference and storage path. prefs must come first because
     * much of the code here and in other classes reads the static prefs.
     */
    private void initViews() {

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.registerOnSharedPreferenceChangeListener(this);

        webViewPane = findViewById(R.id.webviewPane);

        progressBar = findViewById(R.id.progressBar);
        topBar = findViewById(R.id.tbTop);

        tabScrollView = topBar.findViewById(R.id.tabScrollView);
        tabPane = tabScrollView.findViewById(R.id.tabPane);

        historySuggestionsBar = topBar.findViewById(R.id.historyAndSuggestions);

        suggestionsBar = historySuggestionsBar.findViewById(R.id.tbSearchSuggestions);
        suggestionsScroll = suggestionsBar.findViewById(R.id.searchSuggestionsScrollView);
        suggestionsPane = suggestionsScroll.findViewById(R.id.searchSuggestionsPane);

        urlField = topBar.findViewById(R.id.tfURL);
        goStopButton = topBar.findViewById(R.id.btGoStopReload);

        bottomBar = findViewById(R.id.tbBottom);
        pageMenu = findViewById(R.id.tbPageMenu);

        pixDir = getDir("webviewpix", MODE_PRIVATE);

        html5CacheDir = getDir("html5cache", MODE_PRIVATE).getAbsolutePath();
        appCacheDir = getDir("appcache", MODE_PRIVATE).getAbsolutePath();
        try {
            // The files directory URL looks like "file:/data/x/files/", so startPageUrl ends in
            // start_page.html. The scheme prefix, three slashes or one, is cut:
            // "file:/data/x/files/start_page.html" becomes "data/x/files/start_page.html".
            // isBlankUrl only tests the ending, so the lost leading slash does not matter.
            startPageUrl = startPagePath = getFilesDir().toURL().toString() + "start_page.html";
            if (startPagePath.startsWith("file:///")) startPagePath = startPagePath.substring(8);
            else if (startPagePath.startsWith("file:/")) startPagePath = startPagePath.substring(6);
        } catch (Exception e) {
            // If the URL cannot be formed, a relative name is used and startPagePath stays unset.
            startPageUrl = "start_page.html";
        }

        stopReloadButton = bottomBar.findViewById(R.id.btStopReloadPortrait);
        userAgentButton = bottomBar.findViewById(R.id.btToggleUserAgentPortrait);
        fullScreenButton = bottomBar.findViewById(R.id.btToggleFullScreenPortrait);

        historyManager = new HistorySidebarAdapter(this);

        linksBar = findViewById(R.id.tbLinks);
        sidebarContainer = linksBar.findViewById(R.id.tbLinksSub);

        bookmarksPane = sidebarContainer.findViewById(R.id.tbBookmarks);
        historyPane = sidebarContainer.findViewById(R.id.tbHistory);
        // Detaches both sidebar panes after taking references, so showSidebarTab can attach
        // exactly one at a time.
        sidebarContainer.removeAllViews();
        bookmarksButton = linksBar.findViewById(R.id.btSidebarBookmarks);
        historyButton = linksBar.findViewById(R.id.btSidebarHistory);

        findDialog = findViewById(R.id.tbFindDialog);
        findCountLabel = findDialog.findViewById(R.id.lbNumFindResults);
        findText = findDialog.findViewById(R.id.tfFindText);

        bookmarks = new BookmarkAdapter(this);

        suggestionPanel = new HistoryAdapter(this);
        // The pane starts empty; web views, bars and dialogs are added and removed at runtime in a
        // fixed stacking order.
        webViewPane.removeAllViews();
        wakeLock = ((PowerManager) this.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                "Browser");
        // Not reference counted, so one release frees it however many times onPause acquired it.
        wakeLock.setReferenceCounted(false);

        // Above API 10 the progress bar gets a fixed height with negative top and bottom margins,
        // and the external block file is checked.
        if (Build.VERSION.SDK_INT > 10) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 16);
            params.bottomMargin = -6;
            params.topMargin = -6;
            progressBar.setLayoutParams(params);

            checkBlockFileUpdate();
        }

        if (Build.VERSION.SDK_INT < 19) getWindow().getDecorView().setBackgroundDrawable(null);
    }

    /**
     * Recomputes tabWidth for the current display and notes upside-down rotation. It also queues a
     * scroll restore so a rotation keeps the reading position.
     */
    private void updateTabWidth() {

        if (Build.VERSION.SDK_INT > 7) {
            int rotation = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
            reversePortrait = (rotation == Surface.ROTATION_180);
        }
        // Only above API 20 and when the page is scrolled past 5 pixels. The position is stored as
        // a per-mille fraction of the scaled content height and sent in message 122 after 701 ms,
        // once the new layout has settled.
        if (Build.VERSION.SDK_INT > 20 && currentTab != null && currentTab.webView != null && currentTab.webView.getScrollY() > 5) {
            // keep the reading position after rotation
            int scrollYfrac = (int) (currentTab.webView.getScrollY() * 1000 / (currentTab.webView.getContentHeight() * currentTab.webView.getScale()));
            handler.sendMessageDelayed(handler.obtainMessage(122, scrollYfrac, -1), 701);
        }
        Button v = topBar.findViewById(R.id.spacerMinTabHeight);
        // w1 is the measured width of a fixed sample string in the spacer button's font, used as
        // the unit for the width bounds.
        double topTabWidth, w1 = v.getPaint().measureText("hi-iahie-hiethere");
        DisplayMetrics d = getResources().getDisplayMetrics();
        float f = d.density;

        int screenWidth = (int) (d.widthPixels * f);
        // Tab width is 20% of the screen figure, clamped between one and two sample widths, then
        // divided by density. Example: 1080 px at density 2 gives 2160; 20% is 432; with w1 = 150
        // the bounds are 300..600, so 432 stands and tabWidth is 216.
        topTabWidth = .2 * screenWidth;
        if (topTabWidth < (w1 * f)) topTabWidth = f * w1;
        else if (topTabWidth > (2 * w1 * f)) topTabWidth = 2 * f * w1;
        tabWidth = (int) (topTabWidth / f);

    }

    /**
     * Reads the active network, leaving networkUp unchanged when there is none, and builds a fresh
     * filter and receiver. onResume registers them and onPause unregisters.
     */
    private void registerConnectivity() {

        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null) {
            networkUp = netInfo.isAvailable();
        }
        connectivityFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        connectivityReceiver = new ConnectivityReceiver(this);
    }

    private void startInitTask() {

        new StartupTask(this, this).execute();
    }

    /**
     * Acts only on API 19 to 23. With high render priority on, it saves and removes the window
     * background; off, it restores the saved one if there is one.
     */
    public void applyRenderPriority() {
        if (!(Build.VERSION.SDK_INT > 18) || Build.VERSION.SDK_INT >= 24) return;

        if (prefs.getBoolean("highrenderpriority", true)) {
            savedBackground = getWindow().getDecorView().getBackground();
            getWindow().getDecorView().setBackgroundDrawable(null);
        } else if (savedBackground != null) {
            getWindow().getDecorView().setBackgroundDrawable(savedBackground);
        }
    }

    public void updateBottomLabels() {

        // Colour 0 is fully transparent, so labels vanish while the buttons keep their size and
        // place.
        int textC = prefs.getBoolean("bottomlabels", true) ? getResources().getColor(R.color.mainwhite) : 0;

        ((Button) bottomBar.findViewById(R.id.btLinks)).setTextColor(textC);
        ((Button) bottomBar.findViewById(R.id.btExit)).setTextColor(textC);
        ((Button) bottomBar.findViewById(R.id.btForward)).setTextColor(textC);
        ((Button) bottomBar.findViewById(R.id.btMoreAction)).setTextColor(textC);
    }

    /**
     * Needs read permission on API 23 and above, else it returns quietly. If the block file
     * exists, it resets the lists to empty and flags them loaded. A file whose size and modified
     * time differ from the stored fingerprint gets a one-time dialog, and the new fingerprint is
     * saved.
     */
    private void checkBlockFileUpdate() {

        if (Build.VERSION.SDK_INT > 22 && checkSelfPermission("android.permission.READ_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) return;
        File blockFile;
        try {
            blockFile = new File(Environment.getExternalStorageDirectory(), DownloadItem.downloadDir + "/.nbhosts.txt");
            if (blockFile.exists()) {
                blockedHosts = new ArrayList<>();
                blockedPatterns = new ArrayList<>();
                exceptionRules = new ArrayList<>();
                blockListLoaded = true;
                // Fingerprint is "<length>_<lastModified>", e.g. a 2048-byte file modified at 5000
                // gives "2048_5000"; any change to either part counts as a new file.
                String blockFileStats = blockFile.length() + "_" + blockFile.lastModified();
                if (!blockFileStats.equals(prefs.getString("nbhostsstat", ""))) {
                    new AlertDialog.Builder(this)
                            .setTitle("New block file")
                            .setMessage("A new or revised .nbhosts.txt resource block file was found. See:\nblocklist.example/block")
                            .setPositiveButton(android.R.string.ok, new CloseDialogListener(this))
                            .setCancelable(false)
                            .show();
                    putStringPref("nbhostsstat", blockFileStats);
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Parses the block file into new local lists and swaps them into the statics only at the end.
     * A read error partway through keeps what was parsed so far. Each line becomes a host, a
     * UrlPattern exception, a substring pattern, or is dropped.
     */
    public static void loadBlockListsFromFile() {

        BufferedReader input = null;
        String line = null, rule;
        int i = -1;

        ArrayList hosts = new ArrayList();
        ArrayList patterns = new ArrayList();
        ArrayList exceptions = new ArrayList();
        File blockFile;
        try {
            blockFile = new File(Environment.getExternalStorageDirectory(), DownloadItem.downloadDir + "/.nbhosts.txt");
            if (!blockFile.exists()) return;

            input = new BufferedReader(new FileReader(blockFile));

            while ((line = input.readLine()) != null) {
                // Lines are trimmed and lowercased first, so all matching against these lists is
                // on lowercase text.
                line = line.trim().toLowerCase();
                if (line.startsWith("!")) continue; // Exclamation mark indicates a comment line
                // A '#' anywhere skips the whole line, not just the text after it.
                if (line.indexOf('#') > -1) continue;
                rule = line.replace('\t', ' ');
                i = rule.lastIndexOf(' ');
                if (i > -1) {
                    rule = rule.substring(i + 1);
                    if (rule.length() > 0) {
                        hosts.add(rule);
                    }
                    continue;
                }

                // Lines starting "@@" become exception patterns; those UrlPattern cannot parse are
                // dropped.
                if (rule.startsWith("@@")) {
                    UrlPattern p = UrlPattern.parse(rule);
                    if (p != null) exceptions.add(p);
                    continue;
                }

                // Rules with '$' options are not supported and are skipped entirely.
                if (rule.indexOf('$') > -1) continue;

                // A "||" domain anchor turns into a "://" prefix and a single "|" start anchor is
                // just removed.
                if (rule.startsWith("||")) rule = "://" + rule.substring(2);
                else if (rule.startsWith("|")) rule = rule.substring(1);

                // Wildcards are stripped at the ends only; a '*' left in the middle drops the rule
                // at the final check.
                if ((rule.indexOf('*') > -1)) {
                    if (rule.startsWith("*")) rule = rule.substring(1);
                    if (rule.endsWith("*")) rule = rule.substring(0, rule.length() - 1);
                }

                // The '^' separator becomes '/', e.g. "||ads.host^" ends as "://ads.host/".
                rule = rule.replace('^', '/');

                // Kept only when no '*' remains, there is no trailing '|' end anchor, and the rule
                // is not empty.
                if (rule.indexOf('*') <= -1 && !rule.endsWith("|") && (rule.length() > 0))
                    patterns.add(rule);
            }

        } catch (Exception e) {
        } finally {
            if (input != null) try {
                input.close();
            } catch (IOException ignored) {
            }
        }
        // Exception rules alone do not count as a loaded list; at least one host or pattern is
        // needed.
        if ((hosts.size() > 0) || (patterns.size() > 0)) {
            blockListLoaded = true;
            blockedHosts = hosts;
            blockedPatterns = patterns;
            exceptionRules = exceptions;
            blockedHosts.trimToSize();
            blockedPatterns.trimToSize();
            exceptionRules.trimToSize();
        } else {
            // Nothing usable: the flag is cleared and all three lists become null.
            blockListLoaded = false;
            blockedHosts = blockedPatterns = exceptionRules = null;
        }
    }

    /**
     * Reads the start page template from assets. With the startfind preference off, everything
     * from the first "<tab" onward is cut, unless the tag is at position 0.
     */
    public void loadStartPageTemplate() {

        startPageHtml = readAssetText("start_page_template.html");

        if (!prefs.getBoolean("startfind", true)) {
            int a = startPageHtml.indexOf("<tab");
            if (a > 0) startPageHtml = startPageHtml.substring(0, a);
        }
        if (startPageHtml == null) startPageHtml = "";
    }

    /**
     * Resumes cookie sync and the current web view's timers only when the activity and the current
     * tab agree on paused, the opposite condition to pauseTimers.
     */
    public static void resumeTabTimers() {

        if (currentTab != null) {
            boolean cPaused = currentTab.paused;
            if ((!paused && !cPaused) || (paused && cPaused)) {
                CookieSyncManager.getInstance().startSync();

                final MyWebView w = currentTab.webView;
                if (w != null) {
                    try {
                        w.resumeTimers();
                    } catch (Exception ignored) {
                    }
                }
            }
        }
    }


    /**
     * Merges change kinds into startPageState. Full rebuild (0) sticks until saveStartPage resets
     * the state to -1, and repeating the current value does nothing. Bookmarks (1) and history (2)
     * together escalate to 0. Example: -1, then 2 gives 2; then 1 gives 0; anything after stays 0.
     */
    public static void setStartPageState(int s) {

        if ((s == startPageState) || (startPageState == 0)) return;
        if (s == 2) {
            if (startPageState == 1) s = 0;
            else s = 2;
        } else if (s == 0) s = 0;
        else if (startPageState == 2) s = 0;
        else s = 1;
        startPageState = s;
    }

    /**
     * Posts message 102 after the given delay, only once the handler exists.
     */
    public static void postDelayedMessage(long delay) {
        if (handler != null) handler.sendEmptyMessageDelayed(102, delay);
    }

    /**
     * Underlines the whole label; a null t keeps the button's current text.
     */
    public static void applyUnderline(Button b, String t) {

        if (t == null) t = b.getText().toString();
        SpannableString content = new SpannableString(t);
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        b.setText(content);
    }

    /**
     * Empties dir, removing every subdirectory, and removes dir itself only when deleteRoot is
     * set. A plain file is deleted outright whatever the flag says.
     */
    public static void clearDirectory(File dir, boolean deleteRoot) {

        // API 8 uses one level of listing with deleteRecursive for subdirectories instead of
        // recursing through this method.
        if (Build.VERSION.SDK_INT == 8) {
            try {
                for (File file : dir.listFiles()) {
                    if (file.isDirectory()) {
                        deleteRecursive(file);
                    } else {
                        file.delete();
                    }
                }
                if (deleteRoot) dir.delete();
            } catch (Exception ignored) {
            }
            return;
        }
        try {
            if (dir.isDirectory()) {
                for (File file : dir.listFiles()) {
                    clearDirectory(file, true);
                }
                if (deleteRoot) dir.delete();
            } else {
                dir.delete();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Loads the given text in the current tab, after turning it into a URL or a search.
     */
    public static void loadUrlInTab(String url) {

        // Needs a current tab with a web view. normalizeUrl has already turned bare words into a
        // search URL and bare hosts into http URLs.
        currentTab.webView.loadUrl(normalizeUrl(url));
        currentTab.webView.requestFocusSafe(View.FOCUS_DOWN);
    }

    public static void putStringPref(String key, String value) {

        prefs.edit().putString(key, value).commit();
    }

    public static void putBoolPref(String key, boolean value) {

        prefs.edit().putBoolean(key, value).commit();
    }

    /**
     * Handles keyboard shortcuts on key down only and returns whether the key was mapped, so the
     * caller can consume it. Up and down arrows switch tabs, left and right navigate history, and
     * letters open panels or act on tabs.
     */
    private boolean handleShortcut(KeyEvent e) {

        boolean eventHandled = true;
        if (e.getAction() != KeyEvent.ACTION_DOWN) return false;
        int keyCode = e.getKeyCode();
        switch (keyCode) {

            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_PAGE_UP:
                cycleTab(false);
                break;

            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_PAGE_DOWN:
                cycleTab(true);
                break;

            case KeyEvent.KEYCODE_DPAD_LEFT:
                goBack();
                break;

            case KeyEvent.KEYCODE_DPAD_RIGHT:
                goForward();
                break;

            case KeyEvent.KEYCODE_B:
                showSidebar(true);
                showSidebarTab(0);
                break;

            case KeyEvent.KEYCODE_F:
                showFindDialog();
                break;

            case KeyEvent.KEYCODE_H:
                showSidebar(true);
                showSidebarTab(1);
                break;

            case KeyEvent.KEYCODE_L:
                focusUrlField();
                break;

            case KeyEvent.KEYCODE_M:
                if (bottomBarShown) hideToolbars();
                else showToolbars();
                break;

            case KeyEvent.KEYCODE_R:
                loadFromUrlField();
                break;

            case KeyEvent.KEYCODE_T:
                if (e.isShiftPressed()) undoCloseTab();
                else {
                    openBlankTab();
                    // After opening a blank tab, message 106 is posted after 101 ms.
                    handler.sendEmptyMessageDelayed(106, 101);
                }
                break;

            case KeyEvent.KEYCODE_W:
                if (!sidebarShown) closeTab(currentTab);
                break;

            case KeyEvent.KEYCODE_TAB:
                cycleTab(!e.isShiftPressed());
                break;

            case KeyEvent.KEYCODE_MINUS:
                currentTab.webView.zoomOut();
                break;

            case KeyEvent.KEYCODE_PLUS:
                currentTab.webView.zoomIn();
                break;

            default:
                eventHandled = false;
        }
        return eventHandled;
    }

    // Restores web views of tabs while no more tabs are open than the cache limit.
    private static void evictOldTabs(int j) {

        // Walks tabs in order, skipping those titled "restored" (not yet loaded from a session
        // list), and stops at the first whose restoreWebView returns true.
        if (j <= tabCacheLimit) {
            Iterator<BrowserTab> iterator = tabs.iterator();
            BrowserTab tab;
            // When the walk ends without success, a second pass asks every tab, restored ones
            // included, and stops at the first success.
            do {
                if (!iterator.hasNext()) {
                    for (BrowserTab t : tabs) {
                        if (t.restoreWebView()) break;
                    }
                    return;
                }
                tab = iterator.next();
            } while (tab.title.equals("restored") || !tab.restoreWebView());
        }
    }

    public static void setTabCacheLimit(int limit) {
        tabCacheLimit = limit;
    }

    /**
     * The blank start page shows as an empty field. Without force, text the user is editing is
     * left alone. The secure marker always follows the current tab.
     */
    public static void setUrlFieldText(String url, boolean force) {

        if (isBlankUrl(url)) url = "";
        if (force) urlField.setText(url);
        else urlField.setTextIfNotInEdit(url);
        urlField.setSecure(currentTab.secure);
    }

    public static void setBuildStartPage(boolean build) {
        buildStartPage = build;
    }

    /**
     * Acts only when the activity is paused and the current tab is not: cookies are synced and
     * sync stopped before the timers pause. The boolean tells onPause whether this happened; if
     * not, onPause holds the wake lock instead.
     */
    public static boolean pauseTimers() {

        boolean cPaused = currentTab.paused;
        if (paused && !cPaused) {
            CookieSyncManager.getInstance().sync();
            CookieSyncManager.getInstance().stopSync();
            if (currentTab.webView != null) currentTab.webView.pauseTimers();
            return true;
        }
        return false;
    }

    public static String hostOrDefault(String url, String fallback) {

        String lower = url.toLowerCase();
        if (lower.startsWith("file:/")) return "localhost";
        int start = lower.indexOf("://");
        if (start < 0) {
            if (lower.startsWith("about:")) return "about:";
            if (lower.startsWith("data:")) return "data:";
            return fallback;
        }
        start += 3;
        int end = lower.indexOf('/', start);
        String host = end > 0 ? lower.substring(start, end) : lower.substring(start);
        return host.startsWith("www.") ? host.substring(4) : host;
    }

    /**
     * Also cancels message 101, the delayed release queued by onPause together with the lock.
     */
    public static void releaseWakeLock() {

        if (wakeLock.isHeld()) {
            if (handler != null) handler.removeMessages(101);
            wakeLock.release();
        }
    }

    /**
     * Sets or clears the fullscreen flag. From API 26 it also toggles translucent navigation and
     * the display cutout mode, set through reflection so a platform without that field just skips
     * it.
     */
    private void setWindowFullscreen(boolean fullscreen) {

        Window window = getWindow();
        WindowManager.LayoutParams attributes = window.getAttributes();
        if (fullscreen) {
            attributes.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            if (Build.VERSION.SDK_INT > 25) {
                attributes.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION;
                try {
                    attributes.getClass().getField("layoutInDisplayCutoutMode").setInt(attributes, WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES);
                } catch (Exception ignored) {
                }
            }
        } else {
            attributes.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
            if (Build.VERSION.SDK_INT > 25) {
                attributes.flags &= ~WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION;
                try {
                    attributes.getClass().getField("layoutInDisplayCutoutMode").setInt(attributes, WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT);
                } catch (Exception ignored) {
                }
            }
        }
        window.setAttributes(attributes);
    }

    static boolean hasKnownScheme(String url) {

        String lower = url.toLowerCase();
        return lower.startsWith("http://") || lower.startsWith("file:///") || lower.startsWith("https://")
                || lower.startsWith("javascript:") || lower.startsWith("ftp://") || lower.startsWith("about:")
                || lower.startsWith("mailto:");
    }

    /**
     * Runs a menu action by numeric id. 0 to 5 act on contextUrl, 223 and 224 copy variants of it,
     * 303 to 307 use the URL field or clipboard, and 407 to 420 are page actions. 100 to 199 ask
     * the web view for the focused link, and 500 to 699 run searches.
     */
    public void dispatchMenuAction(int action) {

        switch (action) {
            case 0:
                loadUrlInTab(contextUrl);
                break;
            case 1:
                addTab(contextUrl, false, currentTab);
                break;
            case 2:
                addTab(contextUrl, true, currentTab);
                break;
            case 3:
                copyToClipboard(contextUrl);
                break;
            case 4:
                downloadUrl(contextUrl);
                break;
            case 5:
                shareText(contextUrl, null);
                break;
            case 223: {
                int query = contextUrl.indexOf('?');
                if (query > 0) contextUrl = contextUrl.substring(0, query);
                copyToClipboard(contextUrl);
                break;
            }
            case 224:
                copyToClipboard("mailto:" + contextUrl);
                break;
            case 303:
                copyToClipboard(urlField.getText().toString());
                break;
            case 304:
                downloadUrl(urlField.getText().toString());
                break;
            case 305:
                shareText(urlField.getText().toString(), currentTab.title);
                break;
            case 306:
                // Paste and go: stops the current load, puts the clipboard text in the URL field
                // and loads it like a typed URL.
                currentTab.webView.stopLoading();
                urlField.setText(((ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE)).getText());
                loadFromUrlField();
                break;
            case 307:
                urlField.setText(((ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE)).getText());
                break;
            case 407:
                undoCloseTab();
                break;
            case 408:
                showSidebar(true);
                showSidebarTab(0);
                BookmarkAdapter.reopenEditor();
                break;
            case 411:
                currentTab.enablePlugins(true);
                break;
            case 412:
                showTabHistory();
                break;
            case 413:
                putBoolPref("systemdownloader", !prefs.getBoolean("systemdownloader", true));
                hideToolbars();
                break;
            case 414:
                currentTab.unblockImages();
                hideBottomBar();
                break;
            case 415:
                currentTab.enableJavaScript(true);
                hideBottomBar();
                break;
            case 418:
                currentTab.refresh(true);
                break;
            case 420:
                currentTab.enablePlugins(false);
                currentTab.enableJavaScript(false);
                currentTab.refresh(false);
                currentTab.unblockImages();
                hideBottomBar();
                break;
            default:
                if (action > 99 && action < 200) {
                    HashMap map = new HashMap<>();
                    map.put("webview", currentTab.webView);
                    // The web view answers through the handler with message 100, carrying the
                    // action in arg1 and a map whose "webview" entry identifies which view the
                    // link came from.
                    Message message = handler.obtainMessage(100, action, 0, map);
                    currentTab.webView.requestFocusNodeHref(message);
                    break;
                }
                if (action > 499 && action < 700) {
                    searchWithEngine(action);
                }
                break;
        }
    }

    public void runActivityTask(BrowserActivity activity) {

        new SetupTask(this, activity).execute();
    }

    /**
     * Moves one tab forward or back with wrap-around, e.g. 3 tabs at index 2 going forward selects
     * index 0. Does nothing with fewer than two tabs.
     */
    private static void cycleTab(boolean forward) {

        int size = tabs.size();
        if (size >= 2) {
            int index = tabs.indexOf(currentTab);
            if (forward) index++;
            else index--;
            if (index < 0) index = size - 1;
            else if (index >= size) index = 0;
            tabs.get(index).select(false);
        }
    }

    // actions 500..599 search the URL field text, 600..699 the context URL
    private void searchWithEngine(int action) {

        // An index outside the table loads the raw query, which loadUrlInTab still normalises into
        // a URL or default search.
        int engine;
        String query;
        if (action > 599) {
            engine = action - 600;
            query = contextUrl;
        } else {
            engine = action - 500;
            query = urlField.getText().toString();
        }
        // URLEncoder turns spaces into '+', which is swapped for %20 so engines whose prefix ends
        // in a path rather than a parameter still see spaces: "new york" becomes "new%20york".
        loadUrlInTab(engine > -1 && engine < searchEngines.length ? searchEngines[engine][1] + URLEncoder.encode(query).replace("+", "%20") : query);
        hideKeyboard();
        if (!prefs.getBoolean("topmenuonload", true)) hideToolbars();
        else hideSuggestionsBar();
    }

    public void findNextMatch(boolean forward) {

        currentTab.webView.findNext(forward);
        hideKeyboard();
    }

    /**
     * Attaches the bookmarks pane (tab 0 or less), prefilling a new bookmark with the current
     * title and URL, or the refreshed history pane. The selected button gets the selected colour
     * and an underline, the other a plain label, and the choice is remembered in sidebarMode.
     */
    private void showSidebarTab(int tab) {

        if (sidebarPane != null) sidebarContainer.removeView(sidebarPane);
        int selectedColor = getResources().getColor(R.color.sidebarbackground);
        int deselectedColor = getResources().getColor(R.color.sidebarbackgrounddeselect);
        if (tab < 1) {
            BookmarkAdapter.showNewBookmark(currentTab.title, urlField.getText().toString());
            bookmarksButton.setBackgroundColor(selectedColor);
            applyUnderline(bookmarksButton, null);
            historyButton.setBackgroundColor(deselectedColor);
            historyButton.setText(historyButton.getText().toString());
            sidebarPane = bookmarksPane;
        } else {
            historyButton.setBackgroundColor(selectedColor);
            applyUnderline(historyButton, null);
            historyManager.refreshGroups();
            bookmarksButton.setBackgroundColor(deselectedColor);
            bookmarksButton.setText(bookmarksButton.getText().toString());
            sidebarPane = historyPane;
        }
        sidebarContainer.addView(sidebarPane);
        sidebarPane.requestFocus(View.FOCUS_DOWN);
        sidebarMode = tab;
    }

    /**
     * Acts only on an actual change: it toasts the new state and passes it to the current web view
     * if there is one.
     */
    public void setNetworkState(boolean up) {

        if (up != networkUp) {
            if (up) {
                networkUp = true;
                showToast("Network is up.");
            } else {
                networkUp = false;
                showToast("Network went down.");
            }
            if (currentTab.webView != null) currentTab.webView.setNetworkAvailableSafe(up);
        }
    }

    /**
     * Blank means the empty string or a file URL ending with startPagePath, i.e. the generated
     * start page; null is never blank.
     */
    public static boolean isBlankUrl(String url) {

        return url != null && (url.length() == 0 || url.startsWith("file:/") && url.endsWith(startPagePath));
    }

    public static String getHost(String url) {

        return hostOrDefault(url, url);
    }

    public static void refreshUrlField() {

        setUrlFieldText(currentTab.url, true);
    }

    /**
     * Shows or hides the status bar by clearing or setting the fullscreen flag alone.
     */
    private void showStatusBar(boolean show) {

        getWindow().setFlags(show ? 0 : WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    // Builds a script that keeps text blocks within the given width in pixels.
    protected static String buildWrapTextScript(String width) {

        // The script takes W as a pixel width and saves the viewport centre as fractions. It first
        // undoes its last run from NtrlB attributes, then walks up to 3500 text nodes. Parents
        // wider than W with under 12 descendants, none empty, are capped at W and made block;
        // wider single-child parents, or those whose first text line is too wide, are too. Finally
        // it scrolls back to the saved centre.
        return new StringBuilder("javascript:(function(){")
                .append(Build.VERSION.SDK_INT > 18 ? "console.log=function(){};" : "").append("W=").append(width)
                .append(";").append("w=W+'px';")
                .append("s=(window.pageYOffset+.5*window.innerHeight)/document.body.scrollHeight;")
                .append("t=(window.pageXOffset+.5*window.innerWidth)/document.body.scrollWidth;")
                .append("x=document.querySelectorAll('[NtrlB]');").append("for(i=0;i<x.length;i++){")
                .append("x[i].style.removeProperty('max-width');")
                .append("x[i].style.display=x[i].getAttribute('NtrlB');").append("}")
                .append("x=document.querySelectorAll('[NtrcB]');").append("for(i=0;i<x.length;i++)")
                .append("x[i].style.removeProperty('NtrcB');").append("j=0;")
                .append("T=document.createTreeWalker(document.body,NodeFilter.SHOW_TEXT,null,false);")
                .append("while(n=T.nextNode()){").append("e=n.parentNode;").append("try{").append("p=e.parentNode;")
                .append("if(!p.getAttribute('NtrcB')&&(p.offsetWidth||p.getBoundingClientRect().width)>W){")
                .append("p.setAttribute('NtrcB','1');").append("x=p.querySelectorAll('*');").append("if(x.length<12){")
                .append("d=true;").append("for(i=0;i<x.length;i++){").append("mx=x[i];")
                .append("if(mx.children.length===0&&!mx.innerText){").append("d=false;").append("break;").append("}")
                .append("}").append("if(d){").append("p.setAttribute('NtrlB',p.style.display);")
                .append("p.style.maxWidth=w;").append("p.style.display='block';").append("}").append("}").append("}")
                .append("if((e.offsetWidth||e.getBoundingClientRect().width)<=W)continue;")
                .append("if(e.childNodes&&e.childNodes.length===1){").append("e.setAttribute('NtrlB',e.style.display);")
                .append("e.style.maxWidth=w;").append("e.style.display='block';").append("}else{")
                .append("R=document.createRange();").append("R.selectNodeContents(n);").append("r=R.getClientRects();")
                .append("if(r.length>0&&r[0].width>W){").append("e.setAttribute('NtrlB',e.style.display);")
                .append("e.style.maxWidth=w;").append("e.style.display='block';").append("}").append("}")
                .append("}catch(e){").append("}").append("if(++j>3499)break;").append("}")
                .append("window.scrollTo(t*document.body.scrollWidth-.5*window.innerWidth,s*document.body.scrollHeight-.5*window.innerHeight);")
                .append("})()").toString();
    }

    private void setKeepScreenOn(boolean on) {

        getWindow().setFlags(on ? WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON : 0, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public static void setSuggestPrefix(String prefix) {

        suggestPrefix = prefix;
    }

    /**
     * Reads the whole file into memory in 8 KiB chunks, deletes the file, and unparcels the bytes
     * into a Bundle. Returns null when readBundle fails.
     */
    private Bundle readBundleFile(String filename) {

        ByteArrayOutputStream out = null;
        byte[] buffer = new byte[8192];
        FileInputStream in = null;
        try {
            out = new ByteArrayOutputStream();
            in = openFileInput(filename);
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        } catch (Exception ignored) {
        } finally {
            try {
                out.close();
                in.close();
            } catch (Exception ignored) {
            }
        }
        // Deleted whether or not the read worked, so each saved bundle is consumed by its first
        // reader.
        deleteFile(filename);
        Parcel parcel = Parcel.obtain();
        byte[] data = out.toByteArray();
        parcel.unmarshall(data, 0, data.length);
        parcel.setDataPosition(0);
        Bundle bundle = null;
        try {
            bundle = parcel.readBundle();
        } catch (Exception ignored) {
        }
        return bundle;
    }

    /**
     * Records the pane's on-screen origin; the bottom edge subtracts toolbarHeight from the pane
     * height.
     */
    public static void updateWebViewLocation() {

        int[] location = new int[2];
        webViewPane.getLocationOnScreen(location);
        webViewScreenX = location[0];
        webViewScreenY = location[1];
        webViewScreenBottom = webViewScreenY + webViewPane.getHeight() - toolbarHeight;
    }

    /**
     * Empty search text clears highlights and the count. Otherwise findAll both highlights matches
     * and returns their number.
     */
    public static void updateFindCount() {

        CharSequence text = findText.getText();
        if (text.length() == 0) {
            currentTab.webView.clearMatches();
            findCountLabel.setText("");
        } else {
            int count = currentTab.webView.findAll(text.toString());
            findCountLabel.setText(" " + count + " results ");
        }
    }

    /**
     * Parses the newline-terminated list; text after the last newline is ignored. The first blank
     * URL opens a selected blank tab. Every other line becomes an unselected "restored:" tab
     * loaded only when needed. Example "a\n\nb\n": a restored, blank selected, b restored.
     */
    private void restoreSession(String urls) {

        int start = 0;
        boolean blankOpened = false;
        while (true) {
            int end = urls.indexOf('\n', start);
            if (end < 0) break;
            String url = urls.substring(start, end);
            start = end + 1;
            if (!blankOpened && isBlankUrl(url)) {
                openBlankTab();
                blankOpened = true;
                continue;
            }
            addTab("restored:" + url, false, null);
        }
        // Tabs restored but no blank among them: a blank tab is still opened and selected, so a
        // selected tab always exists.
        if (tabs.size() > 0) {
            if (!blankOpened) openBlankTab();
            if (!prefs.getBoolean("remembertabs", true)) showToast("Restored previous session.");
        } else {
            showToast("UNABLE TO RESTORE!");
            openBlankTab();
        }
    }

    /**
     * Walks from the newest tab and affects only the first with this URL and a live web view. With
     * no history it closes that tab; otherwise it takes the URL the web view actually shows.
     */
    public void reloadTabByUrl(String url) {

        for (int i = tabs.size() - 1; i > -1; i--) {
            BrowserTab tab = tabs.get(i);
            if (!tab.url.equals(url) || tab.webView == null) continue;
            if (tab.webView.copyBackForwardList().getSize() == 0) closeTab(tab);
            else tab.setUrl(tab.webView.getUrl());
            break;
        }
    }

    /**
     * Saves a data: URL as a file. Format is "data:<mime>[;base64],<payload>"; 5 is the length of
     * "data:". Example "data:image/png;base64,AAAA": mime "image/png;base64" triggers Base64
     * decoding, is cut to "image/png" and gives extension "png".
     */
    private void saveDataUrl(String dataUrl) {

        if (Build.VERSION.SDK_INT < 8 || requestStoragePermission("saving", false)) return;
        FileOutputStream out = null;
        try {
            int comma = dataUrl.indexOf(',', 5);
            if (comma < 0) return;
            String mimeType = dataUrl.substring(5, comma);
            byte[] bytes = dataUrl.substring(comma + 1).getBytes();
            if (mimeType.contains(";base64")) bytes = Base64.decode(bytes, Base64.DEFAULT);
            int semicolon = mimeType.indexOf(';');
            if (semicolon > 0) mimeType = mimeType.substring(0, semicolon);
            String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
            if (extension == null) extension = "dat";
            // Named after the current page's host, or "data" without one, plus the extension, with
            // "dat" when the type is unknown.
            File file = DownloadItem.uniqueFile(DownloadItem.targetFile(hostOrDefault(currentTab.url, "data") + "." + extension));
            out = new FileOutputStream(file);
            out.write(bytes);
            // The finished file is announced through the built-in downloader's completion up to
            // API 11 or when that downloader is in use, and otherwise added to the system download
            // list.
            if (Build.VERSION.SDK_INT <= 11 || getDownloadManagerMode(getPackageManager(), dataUrl) <= -1) {
                DownloaderService.finishDownload(this, "data:" + hostOrDefault(currentTab.url, "data"), file.getName());
            } else {
                DownloadManager dlm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                try {
                    dlm.addCompletedDownload(file.getName(), getTitle().toString(), true, mimeType, file.getAbsolutePath(), bytes.length, true);
                } catch (IllegalArgumentException ignored) {
                }
                showToast("Download done: " + file.getName());
            }
        } catch (Exception e) {
            showToast("ERROR downloading: " + e);
        } finally {
            if (out != null) try {
                out.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * data: URLs are written directly; all others go through the normal download path with no
     * disposition or type.
     */
    private void downloadUrl(String url) {

        if (url.startsWith("data:")) saveDataUrl(url);
        else startDownload(url, null, null, 0L);
    }

    /**
     * Fetches remote suggestions only with searchsuggest on, for text without ":/", and not
     * starting with suggestPrefix. Otherwise the bar is hidden. SuggestTask fills the cleared pane
     * later.
     */
    private void loadSuggestions(String text) {

        if (prefs.getBoolean("searchsuggest", false) && !text.contains(":/") && !text.startsWith(suggestPrefix)) {
            suggestionsPane.removeAllViews();
            suggestionsBar.setVisibility(View.VISIBLE);
            new SuggestTask(this, text, this).execute();
        } else suggestionsBar.setVisibility(View.GONE);
    }

    /**
     * Performs network I/O, so it must be called off the main thread. Any credentials in the
     * global Authenticator are reset first so they are not offered to the suggestion server. It
     * reads only the first response line, with 3.4 s timeouts; on failure it returns an empty
     * list.
     */
    public static ArrayList querySuggestions(String query) {

        DataInputStream in = null;
        HttpURLConnection connection = null;
        if (!authDefault) setHttpAuth(null, null);
        String line;
        try {
            connection = (HttpURLConnection) new URL("https://google.com/complete/search?output=toolbar&q="
                    + URLEncoder.encode(query)).openConnection();
            connection.setConnectTimeout(3400);
            connection.setReadTimeout(3400);
            in = new DataInputStream(connection.getInputStream());
            line = in.readLine();
        } catch (Exception e) {
            line = "";
        } finally {
            try {
                connection.disconnect();
                in.close();
            } catch (Exception ignored) {
            }
        }
        ArrayList list = new ArrayList<>();
        if (line != null) {
            int i = 0;
            // Collects every data="..." value in order, e.g. <s data="cats"/><s data="cat food"/>
            // gives "cats" and "cat food".
            while ((i = line.indexOf("data=\"", i)) > -1) {
                i += 6;
                int end = line.indexOf('"', i);
                if (end > 0) {
                    list.add(line.substring(i, end));
                    i = end + 1;
                }
            }
        }
        return list;
    }

    public static void hideBottomBar() {

        if (bottomBarShown) {
            webViewPane.removeView(bottomBar);
            bottomBarShown = false;
        }
    }

    /**
     * Concatenates all lines without their line breaks and returns null when the file cannot be
     * read.
     */
    private String readFileText(String filename) {

        String text = null;
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(openFileInput(filename)));
            StringBuilder builder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) builder.append(line);
            text = builder.toString();
        } catch (Exception ignored) {
        } finally {
            try {
                reader.close();
            } catch (Exception ignored) {
            }
        }
        return text;
    }

    /**
     * Returns the empty string when the asset cannot be opened or read.
     */
    private String readAssetText(String name) {

        String text = "";
        try {
            text = readStream(getAssets().open(name));
        } catch (IOException ignored) {
        }
        return text;
    }

    public static void showProgressBar() {

        // Removing first and re-adding puts the bar at the end of the child list, drawn above
        // anything added since.
        if (progressShown) webViewPane.removeView(progressBar);
        else progressShown = true;
        webViewPane.addView(progressBar);
    }

    public static void hideProgressBar() {

        if (progressShown) {
            webViewPane.removeView(progressBar);
            progressShown = false;
        }
    }

    /**
     * Also ends keyboard navigation in the URL field and empties the history list.
     */
    static void hideSuggestionsBar() {

        historySuggestionsBar.setVisibility(View.GONE);
        MyEditText.keyboardNavigating = false;
        suggestionPanel.clearItems();
    }

    /**
     * Lists the distinct URLs of this tab's history that are still in global history, under a
     * label button. bottomBarShown is set without attaching the bottom bar, so the next back or
     * menu tap takes the hideToolbars path that closes this list.
     */
    public void showTabHistory() {

        hideBottomBar();
        bottomBarShown = true;
        historySuggestionsBar.setVisibility(View.VISIBLE);
        ArrayList items = new ArrayList<>();
        ArrayList seen = new ArrayList<>();
        int size = currentTab.history.size();
        for (int i = 0; i < size; i++) {
            String url = (String) currentTab.history.get(i);
            if (HistorySidebarAdapter.containsUrl(url) && !seen.contains(url)) {
                items.add(new AccessRecord(url, HistorySidebarAdapter.getTitle(url), 0, 0, 0, 0));
                seen.add(url);
            }
        }
        suggestionPanel.setItems(items);
        String label = items.size() == 0 ? "no " + "tab history" : "tab history";
        Button button = (Button) LayoutInflater.from(this).inflate(R.layout.search_suggest_button, suggestionsBar, false);
        button.setText(label);
        button.setOnClickListener(null);
        suggestionsPane.removeAllViews();
        suggestionsPane.addView(button);
        suggestionsBar.setVisibility(View.VISIBLE);
    }

    public void showSoftKeyboard() {

        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    public void hideKeyboard() {

        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(webViewPane.getWindowToken(), 0);
    }

    /**
     * Writes start_page.html only when a change is pending and the rebuilt HTML differs from the
     * last file. If it is the same, the state stays pending and is rebuilt on the next save.
     */
    public void saveStartPage() {

        if (startPageState >= 0) {
            buildStartPage();
            if (!writtenStartPage.equals(pendingStartPage)) {
                writeFile("start_page.html", pendingStartPage);
                startPageState = -1;
                writtenStartPage = pendingStartPage;
            }
        }
    }

    /**
     * Gives focus back to the current web view and drops the keyboard.
     */
    public void hideSidebar() {

        if (sidebarShown) {
            sidebarShown = false;
            if (sidebarPane != null) {
                try {
                    webViewPane.removeView(linksBar);
                } catch (NullPointerException ignored) {
                }
            }
            if (currentTab != null && currentTab.webView != null) currentTab.webView.requestFocusSafe(View.FOCUS_DOWN);
            hideKeyboard();
        }
    }

    /**
     * Reverses showCustomView. The view is detached from where it was added: the web view pane on
     * API 16 without altmediamethod, the decor view otherwise. The page is told only below API 19,
     * and the orientation is restored. Above API 19 the web view is re-added under the bars, and a
     * saved "s:" scroll fraction triggers message 1222 now and again after 599 ms.
     */
    public void exitCustomView() {

        if (customView != null) {
            if (Build.VERSION.SDK_INT == 16 && !prefs.getBoolean("altmediamethod", false))
                webViewPane.removeView(customViewPane);
            else
                ((FrameLayout) getWindow().getDecorView()).removeView(customViewPane);
            customViewPane.removeView(customView);
            customViewPane = null;
            customView = null;
            if (Build.VERSION.SDK_INT < 19) {
                try {
                    customViewCallback.onCustomViewHidden();
                } catch (NullPointerException ignored) {
                }
            }
            setRequestedOrientation(savedOrientation);
            if (Build.VERSION.SDK_INT > 13) {
                if (Build.VERSION.SDK_INT > 15) {
                    webViewPane.setVisibility(View.VISIBLE);
                    if (Build.VERSION.SDK_INT > 19) {
                        try {
                            webViewPane.removeView(currentTab.webView);
                            webViewPane.addView(currentTab.webView, 0);
                            // contextUrl holds the saved scroll position while a custom view is shown
                            if (contextUrl.startsWith("s:")) {
                                handler.sendEmptyMessageDelayed(1222, 599L);
                                handler.sendEmptyMessage(1222);
                            }
                        } catch (Exception ignored) {
                        }
                    }
                }
                setWindowFullscreen(prefs.getBoolean("fullscreen", false));
                setKeepScreenOn(false);
            }
            if (!prefs.getBoolean("fullscreen", false)) showStatusBar(true);
        }
    }

    /**
     * Appends a tab and its button. A "restored:" prefix creates the tab on a placeholder and
     * stores its URL and title "restored" so it loads lazily. A selected tab is shown at once; a
     * null URL with newtabkeyboard on focuses the URL field, and message 103 follows after 101 ms.
     * Unselected tabs trigger trimTabCache.
     */
    public BrowserTab addTab(String url, boolean select, BrowserTab parent) {

        String restoredUrl = null;
        if (url != null && url.startsWith("restored:")) {
            restoredUrl = url.substring(9);
            url = "no";
        }
        BrowserTab tab = new BrowserTab(this, url, parent);
        tabs.add(tab);
        tabPane.addView(tab.tabButton);
        showTopBar(true);
        if (select) {
            tab.select(false);
            if (url == null && prefs.getBoolean("newtabkeyboard", true)) focusUrlField();
            if (handler != null) handler.sendEmptyMessageDelayed(103, 101L);
        } else {
            if (restoredUrl != null) {
                tab.setUrl(restoredUrl);
                tab.setTitle("restored");
            }
            trimTabCache();
        }
        return tab;
    }

    /**
     * One URL per line, each newline-terminated, the format restoreSession parses.
     */
    public void saveTabUrls() {

        StringBuilder builder = new StringBuilder();
        for (BrowserTab tab : tabs) {
            builder.append(tab.url + "\n");
        }
        writeFile("restore.dat", builder.toString());
    }

    void applyConfiguration(Configuration configuration) {

        updateTabWidth();
        for (BrowserTab tab : tabs) {
            tab.tabButton.setWidth(tabWidth);
        }
        // postDelayedMessage sends message 102 after 101 ms once a tab exists.
        if (currentTab != null) postDelayedMessage(101L);
    }

    /**
     * Space pages down and Shift+Space pages up, then the toolbars hide; ignored while paused.
     */
    public void onWebViewKey(KeyEvent event) {

        if (!paused && event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_SPACE:
                    if (event.isShiftPressed()) currentTab.webView.pageUp(false);
                    else currentTab.webView.pageDown(false);
                    hideToolbars();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * A second custom view is refused by telling its callback it was hidden. Otherwise the
     * orientation is saved and switched (-1 keeps it), and from API 14 the window goes fullscreen
     * with the screen kept on. The view goes into a BrowserFrameLayout placed on the web view pane
     * on API 16 without altmediamethod, else on the decor view. While it is set,
     * dispatchTouchEvent sends every touch there.
     */
    protected void showCustomView(View view, int orientation, WebChromeClient.CustomViewCallback callback) {

        if (customView != null) {
            try {
                callback.onCustomViewHidden();
            } catch (NullPointerException ignored) {
            }
        } else {
            savedOrientation = getRequestedOrientation();
            setRequestedOrientation(orientation == -1 ? savedOrientation : orientation);
            if (Build.VERSION.SDK_INT > 13) {
                setWindowFullscreen(true);
                view.setWillNotDraw(false);
                if (view instanceof SurfaceView) ((SurfaceView) view).setZOrderOnTop(true);
                setKeepScreenOn(true);
                if (Build.VERSION.SDK_INT > 19) {
                    try {
                        // Saved per mille as in updateTabWidth, e.g. "s:125"; exitCustomView
                        // checks the "s:" prefix.
                        contextUrl = "s:" + (int) (currentTab.webView.getScrollY() * 1000 / (currentTab.webView.getContentHeight() * currentTab.webView.getScale()));
                    } catch (Exception ignored) {
                    }
                }
            }
            showStatusBar(false);
            customView = view;
            customViewCallback = callback;
            customViewPane = new BrowserFrameLayout(this, this);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);
            customViewPane.addView(view, 0, params);
            if (Build.VERSION.SDK_INT == 16 && !prefs.getBoolean("altmediamethod", false))
                webViewPane.addView(customViewPane, 0, params);
            else
                ((FrameLayout) getWindow().getDecorView()).addView(customViewPane, params);
        }
    }

    /**
     * The new web view goes in at index 0 so bars and dialogs stay above it. The URL field and
     * progress follow the tab. On API 24 with a block list loaded, message 124 carrying the tab is
     * posted after 2549 ms. Other web views may be unloaded afterwards.
     */
    public void setCurrentTab(BrowserTab tab) {

        if (tab != currentTab) {
            if (currentTab != null) {
                webViewPane.removeView(currentTab.webView);
                currentTab.deselect();
            }
            currentTab = tab;
            webViewPane.addView(tab.webView, 0);
            setUrlFieldText(tab.url, true);
            updateProgress(tab.progress);
            if (blockListLoaded && Build.VERSION.SDK_INT == 24 && handler != null)
                handler.sendMessageDelayed(handler.obtainMessage(124, tab), 2549L);
            hideKeyboard();
            hideFindDialog();
            tab.webView.requestFocusSafe(View.FOCUS_DOWN);
            trimTabCache();
        }
    }

    public void showTopBar(boolean onLoad) {

        // On page load the bar appears only if topmenuonload is on; an explicit request always
        // shows it.
        if (!topBarShown && (!onLoad || prefs.getBoolean("topmenuonload", true))) {
            topBarShown = true;
            hideFindDialog();
            if (currentTab != null) refreshUrlField();
            // Index 1 places the bar just above the web view at index 0 and below overlays added
            // later.
            if (webViewPane.getChildCount() > 0) webViewPane.addView(topBar, 1);
            else webViewPane.addView(topBar);
        }
    }

    /**
     * Returns true when the permission is missing on API 23 and above and a request was just made;
     * callers then abort. Returns false when it is already granted or on older platforms.
     */
    public boolean requestStoragePermission(String reason, boolean read) {

        String permission = read ? "android.permission.READ_EXTERNAL_STORAGE" : "android.permission.WRITE_EXTERNAL_STORAGE";
        if (Build.VERSION.SDK_INT > 22 && checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{permission}, 0);
            return true;
        }
        return false;
    }

    /**
     * Removes the tab and chooses the next one: its parent if still open (scrolled into view),
     * else the tab now at the same index, or the new last one. Example A B C: closing C selects B;
     * closing A selects B, now at index 0. Closing the only tab opens a blank one. A tab not in
     * the list only loses its button.
     */
    public void closeTab(BrowserTab tab) {

        if (tab != null) {
            tabPane.removeView(tab.tabButton);
            int index = tabs.indexOf(tab);
            tabs.remove(tab);
            if (tab.webView != null) webViewPane.removeView(tab.webView);
            if (index >= 0) {
                int last = tabs.size() - 1;
                if (last < 0) openBlankTab();
                else {
                    BrowserTab next = null;
                    BrowserTab parent = tab.getParentTab();
                    if (parent != null) {
                        int parentIndex = tabs.indexOf(parent);
                        if (parentIndex > -1) {
                            next = tabs.get(parentIndex);
                            tabScrollView.scrollTo(next.tabButton.getLeft(), 0);
                        }
                    }
                    if (next == null) next = index > last ? tabs.get(last) : tabs.get(index);
                    next.select(false);
                }
                showTopBar(true);
                saveTabUrls();
                // The tab is saved to the undo ring before its web view is destroyed, since saving
                // its state needs the live view.
                saveClosedTab(tab.url, tab);
                if (tab.webView != null) tab.webView.destroy();
            }
        }
    }

    protected void showSidebar(boolean force) {

        if (force || !currentTab.dirty) {
            sidebarShown = true;
            hideFindDialog();
            showSidebarTab(sidebarMode);
            // The links bar is detached from any parent first so addView never finds it already
            // attached.
            if (linksBar.getParent() != null) ((ViewGroup) linksBar.getParent()).removeView(linksBar);
            webViewPane.addView(linksBar);
        }
    }

    public void shareText(String text, String subject) {

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject == null ? "" : subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        try {
            startActivity(Intent.createChooser(intent, "Share with..."));
        } catch (Exception ignored) {
        }
    }

    public static String normalizeUrl(String text) {

        String url = text.trim();
        if (url.length() != 0 && !hasKnownScheme(url)) {
            if (url.indexOf('.') > 0 && url.indexOf(' ') < 0) url = "http://" + url;
            else {
                String searchURL = prefs.getString("searchURL", "");
                if (searchURL.length() == 0) searchURL = "https://www.google.com/search?q=";
                url = searchURL + URLEncoder.encode(url);
            }
        }
        return url;
    }

    /**
     * Runs shortcuts while the menu key is held, with Ctrl, or with Alt for a limited key set.
     * Escape alone closes bars and sidebar and still falls through. Volume keys without modifiers
     * or a custom view follow the volumeaction preference. The menu key itself goes straight to
     * the default path so onKeyDown and onKeyUp can track it.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        boolean ctrlPressed, altPressed;

        int c = event.getKeyCode();

        if (c == KeyEvent.KEYCODE_MENU) return super.dispatchKeyEvent(event);

        altPressed = event.isAltPressed();
        ctrlPressed = Build.VERSION.SDK_INT > 10 && event.isCtrlPressed();
        if (menuKeyDown) {
            menuKeyUsed = true;
            if (handleShortcut(event)) return true;
        } else if (ctrlPressed) {
            if (handleShortcut(event)) return true;
        } else if (altPressed) {
            // Alt shortcuts cover every key below API 11. Later they cover only left and right
            // arrows, page keys from API 9, or devices with the system feature named here.
            if (Build.VERSION.SDK_INT < 11 || c == KeyEvent.KEYCODE_DPAD_LEFT || c == KeyEvent.KEYCODE_DPAD_RIGHT
                    || (Build.VERSION.SDK_INT > 8 && (c == KeyEvent.KEYCODE_PAGE_DOWN || c == KeyEvent.KEYCODE_PAGE_UP))
                    || getPackageManager().hasSystemFeature("org.chromium.arc.device_management")) {
                if (handleShortcut(event)) return true;
            }
        } else if (Build.VERSION.SDK_INT > 8 && c == KeyEvent.KEYCODE_ESCAPE) {
            hideToolbars();
            hideSidebar();
        }


        // Everything except plain volume keys, and volume keys with modifiers, held menu or a
        // custom view, takes the default path.
        if ((c != KeyEvent.KEYCODE_VOLUME_UP && c != KeyEvent.KEYCODE_VOLUME_DOWN) || menuKeyDown || altPressed || ctrlPressed || (customViewPane != null))
            return super.dispatchKeyEvent(event);

        int volAct = Integer.valueOf(prefs.getString("volumeaction", "0"));
        if (volAct > 0) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {

                boolean up = (c == KeyEvent.KEYCODE_VOLUME_UP);
                // Up and down swap when the screen is upside down, so the physical top key still
                // means up.
                if (reversePortrait) up = !up;

                if (volAct == 1) {
                    if (Build.VERSION.SDK_INT > 18) {
                        long l = System.currentTimeMillis();
                        // Key-down events closer than 75 ms (below API 20) or 501 ms to the last
                        // step are swallowed without paging.
                        if ((l - lastVolumeKeyTime) < ((Build.VERSION.SDK_INT < 20) ? 75 : 501)) return true;
                        lastVolumeKeyTime = l;
                    }
                    if (up) currentTab.webView.pageUp(false);
                    else currentTab.webView.pageDown(false);
                    hideToolbars();
                    return true;
                } else if (volAct == 2) {
                    // Volume up moves to the previous tab; message 102 follows after 101 ms.
                    cycleTab(!up);
                    postDelayedMessage(101);
                    return true;
                } else if (volAct == 3) { //zoom
                    if (up) currentTab.webView.zoomIn();
                    else currentTab.webView.zoomOut();
                    hideToolbars();
                    return true;
                } // paging up and down otherwise
                else if (up) currentTab.webView.pageUp(true);
                else currentTab.webView.pageDown(true);
                hideToolbars();
            }
            // Key-up and repeat events are consumed too, so with an action set the volume itself
            // never changes.
            return true;
        } else return super.dispatchKeyEvent(event);
    }

    /**
     * While a custom view is shown, every touch goes to it. Otherwise exceptions from the view
     * tree are swallowed and the event counts as handled.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {

        if (customViewPane != null) {
            return customViewPane.dispatchTouchEvent(event);
        } else try {
            return super.dispatchTouchEvent(event);
        } catch (Exception e) {
            return true;
        }
    }

    protected void applySettings() {

        saveHistory = prefs.getBoolean("savehistory", true);
        // From API 28 the status bar gets an opaque black background drawn by the app.
        if (Build.VERSION.SDK_INT > 27) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            window.setStatusBarColor(Color.BLACK);
        }
        updateFullscreen();
        applyCookiePolicy();
    }

    /**
     * Display the toast.
     *
     * @param msg the message to display
     */
    public void showToast(String msg) {

        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Replaces the private file with the text's bytes in the platform default charset; errors are
     * ignored.
     */
    public void writeFile(String filename, String fileBody) {
        try {
            FileOutputStream fos = openFileOutput(filename, Activity.MODE_PRIVATE);
            fos.write(fileBody.getBytes());
            fos.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * A null URL tells addTab this is a new blank tab, which may focus the URL field.
     */
    public BrowserTab openBlankTab() {

        return addTab(null, true, null);
    }

    public void copyToClipboard(String text) {
        try {
            ClipboardManager cb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            cb.setText(text);
            showToast("Copied " + text);
        } catch (Exception ignored) {
        }
    }

    /**
     * loads the url found in the url field.
     */
    public void loadFromUrlField() {

        hideKeyboard();
        hideSuggestionsBar();
        String url = urlField.getText().toString();
        // While loading, Go acts as Stop; when the field still shows the tab's URL nothing more
        // happens.
        if (loading || currentTab.progress < 100) {
            currentTab.webView.stopLoading();
            if (url.equals(currentTab.url)) return;
        }
        // Unchanged URL reloads; if reload throws, the URL is loaded again instead.
        if (url.equals(currentTab.webView.getUrl())) {
            try {
                currentTab.webView.reload();
            } catch (Exception e) {
                loadUrlInTab(url);
            }
        } else loadUrlInTab(url);
        if (!prefs.getBoolean("topmenuonload", true)) hideToolbars();
    }

    public void goForward() {

        if (currentTab.webView.canGoForward()) {
            currentTab.webView.goForward();
            showTopBar(true);
        }
    }

    /**
     * Returns true whenever back history exists, even if goBack itself throws.
     */
    public boolean goBack() {

        if (currentTab.webView.canGoBack()) {
            try {
                currentTab.webView.goBack();
            } catch (Exception ignored) {
            }
            showTopBar(true);
            return true;
        }
        return false;
    }

    public void createHandler() {

        handler = new MessageHandler(this);
    }


    /**
     * Opens the system download list when mode is 1, or when mode is 0 and the built-in list is
     * empty. In other cases, or when no activity handles the view-downloads intent, it opens
     * DownloadsListActivity.
     */
    protected void openDownloads() {

        int dlManModeNumeric = getDownloadManagerMode(getPackageManager(), null);
        if (dlManModeNumeric > 0 || (dlManModeNumeric == 0 && DownloadsListActivity.downloads.size() == 0)) {
            Intent downloadIntent = new Intent("android.intent.action.VIEW_DOWNLOADS");
            downloadIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                startActivity(downloadIntent);
                return;
            } catch (ActivityNotFoundException ignored) {
            }
        }

        startActivity(new Intent(this, DownloadsListActivity.class));

    }

    public void showToolbars() {

        showTopBar(false);
        showBottomBar();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // Result for request code 901 answers the pending file chooser. Below API 21 it is a
        // single Uri, null when cancelled or missing; from 21, parseResult builds the array. The
        // callback is cleared so each is answered once.
        if (requestCode == 901) {

            if (Build.VERSION.SDK_INT < 21) {

                if (fileUploadCallback != null) {
                    Uri result = ((intent == null) || (resultCode != RESULT_OK)) ? null : intent.getData();
                    fileUploadCallback.onReceiveValue(result);
                    fileUploadCallback = null;
                }
            } else {
                if (fileUploadCallbackLollipop != null) {
                    fileUploadCallbackLollipop.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
                    fileUploadCallbackLollipop = null;
                }
            }
        } else super.onActivityResult(requestCode, resultCode, intent);
    }

    public void onAppButton(View v) {

        switch (v.getId()) {

            case R.id.btNewTab:
                openBlankTab();
                break;
            case R.id.btHome:
                loadUrlInTab(prefs.getString("homepage", ""));
                currentTab.webView.requestFocusSafe(View.FOCUS_DOWN);
                hideSuggestionsBar();
                if (!prefs.getBoolean("topmenuonload", true)) hideToolbars();
                break;
            case R.id.btGoStopReload:
                loadFromUrlField();
                break;
            default:
                break;
        }
    }

    public void onBookmarkButton(View v) {
        switch (v.getId()) {
            case R.id.btNewBookmark:
                BookmarkAdapter.reopenEditor();
                break;
            case R.id.btSaveBookmark:
                bookmarks.saveBookmark();
                break;
            case R.id.btCancelBookmark:
                BookmarkAdapter.hideEditors();
                break;
            case R.id.btNewBookmarkGroupDuringMove:
                bookmarks.showGroupDialogForSelection();
                break;
            case R.id.btCancelBookmarkMove:
                BookmarkAdapter.cancelMove();
                break;
            default:
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);
        applyConfiguration(newConfig);
    }

    /**
     * Statics outlive the activity, so the tab list and top bar flag are reset first. A resume
     * manifest left by onPause takes priority over the system's saved state. Without any state the
     * start restores a URL list; with one, the parcelled tabs come back.
     */
    @Override
    public void onCreate(Bundle savedState) {

        super.onCreate(savedState);
        // Counted so onDestroy only cleans up when the last instance goes.
        instanceCount++;
        CookieSyncManager.createInstance(this);
        tabs.clear();
        topBarShown = false;

        // On API 19 AsyncTask's default executor is set to the serial one through reflection;
        // failure is ignored.
        if (Build.VERSION.SDK_INT == 19) {
            try {
                AsyncTask.class.getMethod("setDefaultExecutor", Executor.class).invoke(null, AsyncTask.SERIAL_EXECUTOR);
            } catch (Exception ignored) {
            }
        }
        setContentView(R.layout.main);
        initViews();
        applyConfiguration(getResources().getConfiguration());
        applySettings();

        // Below five on the oneoff counter, high render priority is forced on for API 19 and
        // above; the counter is not changed here.
        if ((Build.VERSION.SDK_INT > 18) && (prefs.getInt("oneoff", 0) < 5))
            prefs.edit().putBoolean("highrenderpriority", true).commit();

        // First run, or after an exit that never completed: bookmarks and history load, and the
        // start page is marked for a full build.
        if (!prefs.getBoolean("startpagewritten", false)) {
            bookmarks.loadBookmarks();
            HistorySidebarAdapter.loadHistory();
            buildStartPage = true;
            loadStartPageTemplate();
            setStartPageState(0);
        }
        // Captured before the manifest may replace savedState: true means the system passed no
        // saved state, i.e. a fresh launch.
        boolean unintentStart = (savedState == null);
        // The manifest only exists when the process ended after onPause and before onResume;
        // readBundleFile deletes it.
        if (getFileStreamPath("resume_manifest.bak").exists()) savedState = readBundleFile("resume_manifest.bak");
        boolean notRestore;
        try {
            // Reading an unparcelled Bundle can throw on bad data; that counts as nothing to
            // restore.
            notRestore = (savedState == null) || savedState.isEmpty();
        } catch (RuntimeException e) {
            notRestore = true;
        }
        if (notRestore) { // new startup
            String urlList;

            // Cookies are cleared here only after a previous run wrote its start page, so the exit
            // preference also applies at this start.
            if (prefs.getBoolean("clearcookiesexit", false) && prefs.getBoolean("startpagewritten", false))
                clearCookies();


            urlList = loadRestoreUrls();
            // Nothing to reopen: session cookies are dropped, as for a new session.
            if (urlList.length() == 0) {
                try {
                    CookieManager.getInstance().removeSessionCookie();
                } catch (Exception ignored) {
                }
            } else restoreSession(urlList);

            onNewIntent(getIntent());

        } else {
            restoreTabs(savedState);
            // A manifest was found on a fresh launch: select the first blank tab, or open one,
            // then handle the launch intent. When the system supplied the state, the intent is not
            // handled again.
            if (unintentStart) {
                boolean blankFound = false;
                for (BrowserTab tab : tabs) {
                    if (isBlankUrl(tab.url)) {
                        tab.select(false);
                        if (prefs.getBoolean("newtabkeyboard", true)) {
                            focusUrlField();
                            postDelayedMessage(101);
                        }
                        blankFound = true;
                        break;
                    }
                }
                if (!blankFound) openBlankTab();
                onNewIntent(getIntent());
            }
        }
        startInitTask();
        // Asks for the legacy menu key through a hidden window flag and a hidden setNeedsMenuKey
        // method found anywhere up the window's class chain; every failure is ignored.
        if (Build.VERSION.SDK_INT > 13 && prefs.getBoolean("forcesystemmenu", true)) {

            // ask the system to show the legacy menu key
            Window window = getWindow();
            try {
                window.addFlags(WindowManager.LayoutParams.class.getField("FLAG_NEEDS_MENU_KEY").getInt(null));
            } catch (Exception ignored) {
            }
            for (Class cls = window.getClass(); cls != null; cls = cls.getSuperclass()) {
                try {
                    Method method = cls.getDeclaredMethod("setNeedsMenuKey", int.class);
                    method.setAccessible(true);
                    method.invoke(window, 1);
                } catch (Exception ignored) {
                }
            }

        }
    }

    @Override
    protected void onDestroy() {

        instanceCount--;
        // Only the last live instance runs the clean-up, because all instances share these
        // statics.
        if (instanceCount <= 0) {
            int saved = 0;
            CookieSyncManager.getInstance().sync();

            if (prefs.getBoolean("clearhistoryexit", false)) clearHistory();
            if (prefs.getBoolean("clearcacheexit", false)) {

                clearCaches();
            }
            // Unless passwords are saved, stored HTTP auth credentials are wiped on exit.
            if (!prefs.getBoolean("savepasswords", false))
                WebViewDatabase.getInstance(this).clearHttpAuthUsernamePassword();

            // When tabs are not remembered or fewer than two are open, the restore list is emptied
            // and up to 12 non-blank tab URLs go into the undo ring. Undo can still bring them
            // back on the next start.
            if (!prefs.getBoolean("remembertabs", true) || tabs.size() < 2) {
                writeFile("restore.dat", "");
                for (BrowserTab tab : tabs) {
                    String urlString = tab.url;
                    if (!isBlankUrl(urlString)) {
                        saveClosedTab(urlString, null);
                        if (++saved > 11) break;
                    }
                }
            }
            // Start page is saved and marked written; onCreate uses that flag to decide on
            // first-run loading.
            saveStartPage();
            putBoolPref("startpagewritten", true);
            webViewPane.removeAllViews();
            for (BrowserTab tab : tabs)
                if (tab.webView != null) tab.webView.destroy();

            // The picture directory is removed as a whole on every final exit.
            clearDirectory(pixDir, true);
            prefs.unregisterOnSharedPreferenceChangeListener(this);

            releaseWakeLock();
            super.onDestroy();
        } else
            super.onDestroy();

    }

    /**
     * Decides whether to download or let another app open the content. Every branch ends by
     * posting message 118 with the URL.
     */
    @Override
    public void onDownloadStart(String url, String useragent, String contentDisposition, String mimetype, long contentLength) {

        String fileName = contentDisposition;

        // A content disposition starting with "attachment", any case, is downloaded without
        // offering other apps.
        if (fileName != null && fileName.regionMatches(true, 0, "attachment", 0, 10)) {
            startDownload(url, contentDisposition, mimetype, contentLength);
            if (handler != null) handler.sendMessage(handler.obtainMessage(118, url));
            return;
        }

        String mimeType = mimetype;
        // The MIME type is replaced by the one implied by the guessed file name's extension when
        // that is known.
        fileName = DownloadItem.guessFileName(url, contentDisposition, mimeType, currentTab.url, useragent);


        int end = fileName.lastIndexOf('.');
        if (end > -1) {
            String fileExtension = fileName.substring(end + 1).toLowerCase();
            String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension);
            if (type != null) {
                mimeType = type;
            }
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(url), mimeType);
        // If the app that would view this URL is this activity itself, the content is downloaded
        // instead of looping back here.
        ResolveInfo info = getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (info != null) {
            ComponentName myName = getComponentName();
            if (myName.getPackageName().equals(info.activityInfo.packageName) && myName.getClassName().equals(info.activityInfo.name)) {
                startDownload(url, contentDisposition, mimeType, contentLength);
                if (handler != null) handler.sendMessage(handler.obtainMessage(118, url));
                return;
            }
            try {
                // The package-prefixed dl_called_itself extra lets onNewIntent turn the intent
                // back into a download if it returns to this app.
                intent.putExtra(getPackageName() + "dl_called_itself", url);
                intent.putExtra("content_disposition", contentDisposition);
                intent.putExtra("mime_type", mimeType);
                intent.putExtra("content_length", contentLength);
                startActivity(intent);
            } catch (ActivityNotFoundException | SecurityException e) {
                startDownload(url, contentDisposition, mimeType, contentLength);
            }
            if (handler != null) handler.sendMessage(handler.obtainMessage(118, url));
            return;
        }

        // No app can view it: download.
        startDownload(url, contentDisposition, mimeType, contentLength);
        if (handler != null) handler.sendMessage(handler.obtainMessage(118, url));

    }

    public void onFindMenu(View v) {
        switch (v.getId()) {
            case R.id.btFindBack:
                findNextMatch(false);
                break;
            case R.id.btFindNext:
                findNextMatch(true);
                break;
            case R.id.btFindClose:
                hideFindDialog();
                break;
            default:
                break;
        }
    }


    /**
     * Tracks the menu key and back key for onKeyUp. While menu is held, every key except volume is
     * consumed here. Back only records the first down and whether the bottom bar was showing. Y
     * toggles the toolbars, and from API 11 Forward, Escape, F5 and F11 get their own actions.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean eventHandled = true;
        if (KeyEvent.KEYCODE_MENU == keyCode) {
            menuKeyDown = true;
            menuKeyUsed = false;
            eventHandled = super.onKeyDown(keyCode, event);
        } else if (menuKeyDown) {
            if ((KeyEvent.KEYCODE_VOLUME_UP == keyCode) || (KeyEvent.KEYCODE_VOLUME_DOWN == keyCode))
                eventHandled = super.onKeyDown(keyCode, event);
        } else {
            if (KeyEvent.KEYCODE_BACK == keyCode) {
                if (!backKeyDown) {
                    backKeyDown = true;
                    bottomBarWasShown = bottomBarShown;
                }
            } else {
                if (KeyEvent.KEYCODE_BUTTON_Y == keyCode) {
                    if (bottomBarShown) hideToolbars();
                    else showToolbars();
                    return true;
                }
                if (Build.VERSION.SDK_INT > 10) {
                    if (KeyEvent.KEYCODE_FORWARD == keyCode) {
                        goForward();
                        return true;
                    }
                    if (KeyEvent.KEYCODE_ESCAPE == keyCode) {
                        currentTab.webView.stopLoading();
                        return true;
                    }
                    if (KeyEvent.KEYCODE_F5 == keyCode) {
                        loadFromUrlField();
                        return true;
                    }
                    // F11 only flips the preference; the preference listener applies fullscreen.
                    if (KeyEvent.KEYCODE_F11 == keyCode) {
                        putBoolPref("fullscreen", !prefs.getBoolean("fullscreen", false));
                        return true;
                    }
                }
            }
            eventHandled = super.onKeyDown(keyCode, event);
        }
        return eventHandled;
    }

    /**
     * Back acts on release, only after a matching press. Menu release is a tap unless a shortcut
     * was used while it was held. Search focuses the URL field.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // handleBackPress always returns true, so the flag is cleared and the event
                // consumed.
                if (backKeyDown && handleBackPress()) {
                    backKeyDown = false;
                    return true;
                }
                backKeyDown = false;
                break;
            case KeyEvent.KEYCODE_MENU:
                menuKeyDown = false;
                if (menuKeyUsed) {
                    menuKeyUsed = false;
                    break;
                }
                onMenuKeyTap();
                break;
            case KeyEvent.KEYCODE_SEARCH:
                focusUrlField();
                return true;
            default:
                break;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onLowMemory() {

        super.onLowMemory();
        try {
            currentTab.webView.freeMemory();
        } catch (Exception ignored) {
        }
    }

    /**
     * Toggle buttons flip preferences, and the preference listener applies the changes.
     */
    public void onMenuButton(View v) {

        switch (v.getId()) {
            case R.id.btStopReloadPortrait:
                loadFromUrlField();
                break;
            case R.id.btToggleUserAgentPortrait:
                putBoolPref("useragent", !prefs.getBoolean("useragent", false));
                break;
            case R.id.btToggleFullScreenPortrait:
                putBoolPref("fullscreen", !prefs.getBoolean("fullscreen", false));
                break;
            case R.id.btOptions:
                startActivity(new Intent(this, PrefsActivity.class));
                break;
            case R.id.btLinks:
                showSidebar(true);
                hideBottomBar();
                break;
            case R.id.btExit:
                // Exit runs the destroy clean-up directly, then ends the process.
                onDestroy();
                android.os.Process.killProcess(android.os.Process.myPid());
                break;
            case R.id.btForward:
                goForward();
                break;
            case R.id.btMoreAction:
                showPageMenu();
                break;
            default:
                break;
        }
    }

    /**
     * The menu item id is used as the action number for dispatchMenuAction.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {

        dispatchMenuAction(item.getItemId());
        return true;
    }

    /**
     * Routes incoming intents. Searches open a new tab, and intents this app sent itself either
     * open a tab or resume a download. Plain views load into the current tab or a new dirty one.
     * Launches that are not a real request only make sure a tab is selected.
     */
    @Override
    protected void onNewIntent(Intent intent) {

        boolean unintentStart = false;
        int intentFlags = 0;
        String action = null;
        // An intent counts as unintended when the screen is off or locked, the intent is null, it
        // has no action or MAIN, or it was launched from history.
        if (!isScreenInteractive() || intent == null) unintentStart = true;
        else {
            action = intent.getAction();
            intentFlags = intent.getFlags();
            if ((action == null) || Intent.ACTION_MAIN.equals(action) || (Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY & intentFlags) != 0)
                unintentStart = true;
        }
        if (unintentStart) {
            if (currentTab == null) {
                if (tabs.size() == 0)
                    openBlankTab();
                else {
                    BrowserTab tab = tabs.get(0);
                    tab.select(false);
                }
            }
            return;
        }

        String data = intent.getDataString();
        String packageName;

        try {
            // Voice search results replace the data with the first result URL.
            if ("android.speech.action.VOICE_SEARCH_RESULTS".equals(action)) {
                ArrayList<String> triples = intent.getStringArrayListExtra("android.speech.extras.VOICE_SEARCH_RESULT_HTML_BASE_URLS");
                if (triples != null && triples.size() > 0)
                    data = triples.get(0);
            }
        } catch (Exception ignored) {
        }
        if (Intent.ACTION_WEB_SEARCH.equals(action) || Intent.ACTION_SEARCH.equals(action) ||
                MediaStore.INTENT_ACTION_MEDIA_SEARCH.equals(action)) {
            try {
                addTab(normalizeUrl(intent.getStringExtra("query")), true, currentTab);
                return;
            } catch (Exception ignored) {
            }
        }

        packageName = getPackageName();
        try {
            String val = intent.getStringExtra(packageName + "called_itself");
            if ((val != null) && currentTab != null) {
                String currentUrl = "";
                if (currentTab.webView != null) currentUrl = currentTab.webView.getUrl();
                if ((currentUrl == null) || currentUrl.equals("")) currentUrl = currentTab.url;
                // Ignored when the current page already shows val and the data is absent or the
                // same, so the self-sent intent does not duplicate the tab.
                if (currentUrl.equals(val) && ((data == null) || (currentUrl.equals(data)))) return;
                addTab(data, true, currentTab);

                return;
            } else {

                val = intent.getStringExtra(packageName + "dl_called_itself");
                if (val != null) {
                    startDownload(data, intent.getStringExtra("content_disposition"), intent.getStringExtra("mime_type"), intent.getLongExtra("content_length", -1));
                    return;
                }
            }
        } catch (Exception ignored) {
        }
        // && binds tighter: load in the current tab unless the intent was brought to front or
        // started a new task, and always when there is no data.
        if ((Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT & intentFlags) == 0
                && (Intent.FLAG_ACTIVITY_NEW_TASK & intentFlags) == 0
                || data == null) {
            if (tabs.size() == 0) {
                addTab("no", true, null);
                if (data == null) data = "";
            }
            // another app's script address would run in the open page, so it is not loaded
            if (data != null && !data.trim().toLowerCase().startsWith("javascript:"))
                loadUrlInTab(data);
            currentTab.webView.requestFocusSafe(View.FOCUS_DOWN);
        } else // open the data in a new tab
        {
            // Marked dirty so back closes it and returns to the caller through
            // tryPauseAndBackground.
            addTab(data, true, null).dirty = true;
        }

    }

    public void onPageMenu(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.webviewPane:
                loadFromUrlField();
                break;
            case R.id.btGoToTopOfPage:
                currentTab.webView.pageUp(true);
                break;
            case R.id.btGoToEndOfPage:
                currentTab.webView.pageDown(true);
                break;
            case R.id.btTabHistory:
                showTabHistory();
                showTopBar(false);
                break;
            case R.id.btUndoCloseTab:
                undoCloseTab();
                break;
            case R.id.btSharePage:
                shareText(currentTab.url, currentTab.title);
                break;
            case R.id.btShowDownloads:
                openDownloads();
                break;
            case R.id.btSelectText:
                currentTab.webView.startTextSelection(false);
                break;
            case R.id.btFindOnPage:
                showFindDialog();
                break;
            default:
                break;
        }
        // Every page menu button closes the page menu afterwards.
        hidePageMenu();
    }

    @Override
    protected void onPause() {

        super.onPause();
        if (customView != null) exitCustomView();
        // Runs once per pause; the static flag guards against a second onPause before onResume.
        if (!paused) {
            paused = true;

            hideKeyboard();
            hideBottomBar();
            if (currentTab.webView != null) currentTab.webView.pauseWebView();
            // If timers could not be paused, a wake lock is held and message 101 is queued after
            // 150000 ms, the delay releaseWakeLock cancels.
            if (!pauseTimers()) if (handler != null) {
                wakeLock.acquire();
                handler.sendEmptyMessageDelayed(101, 150000);
            }

            saveSession();
            saveStartPage();
            putBoolPref("startpagewritten", true);


            try {
                unregisterReceiver(connectivityReceiver);
            } catch (Exception ignored) {
            }
            // Below API 19 platform notifications are switched off through reflection.
            if (Build.VERSION.SDK_INT < 19) {
                try {
                    WebView.class.getMethod("disablePlatformNotifications").invoke(null);
                } catch (Exception ignored) {
                }
            }
            // 0, 0 turns off the transition animation.
            overridePendingTransition(0, 0);
        }

    }

    /**
     * Returning false keeps the system options menu from ever showing; the menu key is handled in
     * onKeyDown and onKeyUp.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return false;
    }

    @Override
    protected void onResume() {

        super.onResume();
        if (paused) {
            paused = false;

            // The files written by onPause are removed because the live tabs are in memory again.
            deleteStaleResumeFiles();
            if (currentTab.webView != null) {
                currentTab.webView.resumeWebView();
            }

            resumeTabTimers();
            releaseWakeLock();
            // A fresh receiver is made and registered each resume, matching the unregister in
            // onPause.
            registerConnectivity();
            registerReceiver(connectivityReceiver, connectivityFilter);
            if (Build.VERSION.SDK_INT < 19) {
                try {
                    WebView.class.getMethod("enablePlatformNotifications").invoke(null);
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * The button's label is the suggestion, sent to the configured search prefix or the built-in
     * default.
     */
    public void onSearchSuggestionClick(View v) {

        String searchURL = prefs.getString("searchURL", "");
        if (searchURL.length() == 0) searchURL = "https://www.google.com/search?q=";
        loadUrlInTab(searchURL + URLEncoder.encode(((Button) v).getText().toString()));
        hideKeyboard();
        if (!prefs.getBoolean("topmenuonload", true)) hideToolbars();
        hideSuggestionsBar();
    }


    /**
     * Keys in skipPrefs are ignored. Keys ending in "now" act as one-shot triggers that reset
     * themselves. Unknown keys go to every tab. The prefs parameter is the same store as the
     * static field.
     */
    @Override
    public synchronized void onSharedPreferenceChanged(SharedPreferences prefs, String k) {

        for (String k2 : skipPrefs) {
            if (k.equals(k2)) return;
        }
        if (k.equals("fullscreen")) updateFullscreen();
        else if (k.equals("clearhistorynow")) {
            if (prefs.getBoolean("clearhistorynow", false)) {
                // Writing false fires this listener again; the true check stops that from
                // repeating the action.
                putBoolPref("clearhistorynow", false);
                clearHistory();
            }
        } else if (k.equals("clearcookiesnow")) {
            if (prefs.getBoolean("clearcookiesnow", false)) {
                putBoolPref("clearcookiesnow", false);
                clearCookies();
            }
        } else if (k.equals("clearcachenow")) {
            if (prefs.getBoolean("clearcachenow", false)) {
                putBoolPref("clearcachenow", false);
                // The resume manifest is deleted as well, so no saved session comes back after the
                // clear.
                deleteFile("resume_manifest.bak");
                clearCaches();
            }
        } else if (k.equals("exportbookmarksnow")) {
            if (prefs.getBoolean("exportbookmarksnow", false)) {
                putBoolPref("exportbookmarksnow", false);
                BookmarkAdapter.exportBookmarks();
            }
        } else if (k.equals("savepasswords") && !prefs.getBoolean("savepasswords", false)) {
            WebViewDatabase db = WebViewDatabase.getInstance(this);
            db.clearUsernamePassword();
            db.clearHttpAuthUsernamePassword();

        } else if (k.equals("saveformdata") && !prefs.getBoolean("saveformdata", false)) {
            WebViewDatabase.getInstance(this).clearFormData();
        } else if (k.equals("savehistory")) {
            saveHistory = prefs.getBoolean("savehistory", true);
            if (!saveHistory) clearHistory();

        } else if (k.equals("savecookies"))
            applyCookiePolicy();
        else if (k.equals("startbookmarks") || k.equals("starthistory")) {
            setStartPageState(0);
        } else if (k.equals("startfind")) {
            loadStartPageTemplate();
            setStartPageState(0);
        } else if (k.equals("highrenderpriority")) {
            applyRenderPriority();
        } else if (k.equals("bottomlabels")) updateBottomLabels();
        else if (k.equals("numTabCacheThreshold")) tabCacheLimit = Integer.valueOf(prefs.getString("numTabCacheThreshold", "1"));
        else {
            if (k.equals("useragent")) updateUserAgentButton();
            // notify all tabs
            for (BrowserTab tab : tabs) {
                try {
                    tab.onSettingChanged(k);
                } catch (NullPointerException ignored) {
                }
            }
        }
    }

    public void onSidebarButton(View v) {
        switch (v.getId()) {
            case R.id.btSidebarBookmarks:
                showSidebarTab(0);
                break;
            case R.id.btSidebarHistory:
                showSidebarTab(1);
                break;
            case R.id.btCloseBookmarks:
                hideSidebar();
                break;
            default:
                break;
        }

    }

    public void hideToolbars() {

        if (topBarShown) {
            hideKeyboard();
            webViewPane.removeView(topBar);
            topBarShown = false;
            hideSuggestionsBar();
            // The field goes back to the current tab's URL, dropping unsubmitted text.
            refreshUrlField();
        }
        hideBottomBar();
    }

    /**
     * Focus moves to the web view, so the keyboard goes away with the bar up.
     */
    public void showBottomBar() {

        if (!bottomBarShown) {
            bottomBarShown = true;
            hideKeyboard();
            currentTab.webView.requestFocusSafe(View.FOCUS_DOWN);
            webViewPane.addView(bottomBar);
        }
    }

    /**
     * Toolbars and find bar are closed first so the menu is the only overlay.
     */
    public void showPageMenu() {
        if (!pageMenuShown) {
            pageMenuShown = true;
            hideToolbars();
            hideFindDialog();
            webViewPane.addView(pageMenu);
        }
    }

    public void hidePageMenu() {

        if (pageMenuShown) {
            webViewPane.removeView(pageMenu);
            pageMenuShown = false;
        }
    }

    /**
     * Below API 11 the app's own find bar is attached and the web view told it is up; later
     * platforms use the web view's built-in find dialog.
     */
    public void showFindDialog() {

        if (Build.VERSION.SDK_INT < 11) {
            if (!findDialogShown) {
                findDialogShown = true;
                updateFindCount();
                webViewPane.addView(findDialog);
                findText.requestFocus(View.FOCUS_DOWN);
                showSoftKeyboard();
                currentTab.webView.setFindIsUpCompat(true);
            }
        } else {
            currentTab.webView.showFindDialog(null, true);
        }
    }

    /**
     * Only the app's own find bar (below API 11) needs removing; the built-in dialog manages
     * itself.
     */
    public void hideFindDialog() {

        if (findDialogShown && (Build.VERSION.SDK_INT < 11)) {
            webViewPane.removeView(findDialog);
            currentTab.webView.notifyFindDismissed();

            hideKeyboard();
            findDialogShown = false;
        }
    }

    /**
     * Stores the field text as typedUrl, asks for remote suggestions and fills the list with
     * matching history entries.
     */
    public void showUrlSuggestions() {

        if (historySuggestionsBar.getVisibility() != View.VISIBLE)
            historySuggestionsBar.setVisibility(View.VISIBLE);


        typedUrl = urlField.getText().toString();
        loadSuggestions(typedUrl);
        suggestionPanel.setItems(HistorySidebarAdapter.searchHistory(typedUrl));
    }
}
