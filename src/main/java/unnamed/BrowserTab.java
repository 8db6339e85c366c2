/*
 * Represents one browser tab: a button in the tab pane paired with a web view that the constructor
 * creates, configures, loads and then pauses. Selecting the tab rebuilds the view if it was
 * unloaded, resumes it and makes it the activity's current tab. Deselecting restyles the button
 * and pauses the view. unload saves a bundle into savedState and destroys the view, and
 * restoreWebView rebuilds the view from that bundle, so saveState and restoreState must agree on
 * the bundle keys. Preferences reach the view through applySettings when it is created and through
 * onSettingChanged afterwards.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.webkit.WebBackForwardList;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.UUID;

import org.fenmedex.BrowserActivity;
import org.fenmedex.ChromeClient;
import org.fenmedex.MyWebView;
import org.fenmedex.R;

public final class BrowserTab implements View.OnCreateContextMenuListener {

	/**
	 * Used as the user agent only while the boolean preference useragent is true (see
	 * applyUserAgent). The SDK level picks one of the two strings once, when the class loads.
	 */
	private static String defaultUserAgent = Build.VERSION.SDK_INT > 20 ? 
			"Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/76.0.3809.111 Safari/537.36" : 
			"Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/54.0.2840 Safari/537.36";
	/**
	 * Static, so every tab shares it; nothing in this class sets it back to true.
	 */
	private static boolean timersResumed = true;

	/**
	 * Static: each new tab overwrites it, so all tabs use the activity passed to the most recent
	 * constructor.
	 */
	private static BrowserActivity activity;
    public MyWebView webView;
    public Button tabButton;
    /**
     * restoreState fills these view metrics from a bundle only when that bundle carries a picture
     * path; until then scale stays at 150.
     */
    float scrollY;
    float scrollX;
    float pageWidth;
    float scale = 150;
    float contentHeight;
    public String url;
    public String title;
    public int progress;
    /**
     * The tab that opened this one. getParentTab returns it only while its host still equals
     * openerHost.
     */
    private BrowserTab opener = null;
    String openerHost = "";
    protected int position = -1;
    public boolean finished;
    public boolean imagesUnblocked;
    public boolean pluginsOn;
    public boolean javaScriptOn;
    /**
     * Newest URL first, capped by addToHistory, and saved and restored under TABHISTORY.
     */
    public ArrayList history;
    public boolean selected, secure, reloadRequested, restoredPicture, 
    	needsRefresh, paused;
    public boolean dirty;
    boolean reloaded;
    /**
     * setUrl never marks a URL equal to this one as secure.
     */
    protected String lastUrl;
    /**
     * Every saveState call sets this; restoreWebView hands it to restoreState and then clears it.
     */
    public Bundle savedState;
    /**
     * getTabId creates it lazily. restoreState may replace it with the saved MYID, so that other
     * tabs can find this one again through OPENERID.
     */
    private String tabId;
    public String pendingUrl;

    /**
     * The view must exist before anything is loaded into it, so createWebView runs before the url
     * is handled, and configureWebView runs after the load starts.
     */
    public BrowserTab(BrowserActivity context, String url, BrowserTab openedFrom) {
    	history = new ArrayList();
    	progress = 100;
    	lastUrl = "";
    	title = this.url = "";
		activity = context;
		
		LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		tabButton = (Button) vi.inflate(R.layout.tab_button, BrowserActivity.tabPane, false);
		if (Build.VERSION.SDK_INT > 23) {
			tabButton.setPadding(tabButton.getPaddingLeft(), 0, tabButton.getPaddingRight(), 0);
		}
		tabButton.setWidth(BrowserActivity.tabWidth);
		createWebView();
		// A null url loads the start page. The literal "no" leaves the new view blank, and any
		// other value is loaded directly.
		if (url == null) {
			loadHome();
		} else {
			if (!url.equals("no")) webView.loadUrl(url);
		}
		configureWebView();
		this.opener = openedFrom;
		// The opener's host is captured now, so getParentTab can later tell whether the opener has
		// moved to another host.
		if (openedFrom != null) openerHost = BrowserActivity.getHost(openedFrom.url);
		styleTabButton();
		this.tabButton.setOnClickListener(new TabClickListener(this));
		this.tabButton.setOnLongClickListener(new TabLongClickListener(this, context));
		BrowserActivity.hideBottomBar();
		// Each new tab starts paused; select resumes it when the tab is shown.
		webView.pauseWebView();
	}

	/**
	 * Turns a missing key into an empty string, so restoreState's string handling, such as
	 * title.equals("restored"), never sees null.
	 */
	private static String getBundleString(Bundle bundle, String key) {
		final String str = bundle.getString(key);
		return str == null ? "" : str;
	}

	/**
	 * Applies every preference-driven setting in one pass. Integer.valueOf throws
	 * NumberFormatException on a non-numeric row count, and the enum valueOf calls throw
	 * IllegalArgumentException on an unknown name.
	 */
	private void applySettings(WebSettings settings) {
		// The top bar's spacer button and this tab's button get the same line limit; for example,
		// "2" lets tab titles wrap onto two lines.
		int rows = Integer.valueOf(BrowserActivity.prefs.getString("numTabRows", "2"));
		((Button) BrowserActivity.topBar.findViewById(R.id.spacerMinTabHeight)).setMaxLines(rows);
		tabButton.setMaxLines(rows);
		if (webView != null) {
			webView.setZoomControlVisibility(BrowserActivity.prefs.getBoolean("zoombuttons", false));
			settings.setJavaScriptEnabled(BrowserActivity.prefs.getBoolean("JavaScript", true));
			syncPluginState();
			settings.setTextSize(WebSettings.TextSize.valueOf(BrowserActivity.prefs.getString("textsize", "NORMAL")));
			settings.setBlockNetworkImage(BrowserActivity.prefs.getBoolean("blockimages", false));
			settings.setDefaultZoom(WebSettings.ZoomDensity.valueOf(BrowserActivity.prefs.getString("zoomlevel", "MEDIUM")));
			settings.setLoadWithOverviewMode(BrowserActivity.prefs.getBoolean("overview", false));
			settings.setSavePassword(BrowserActivity.prefs.getBoolean("savepasswords", false));
			settings.setSaveFormData(BrowserActivity.prefs.getBoolean("saveformdata", false));
			settings.setUseWideViewPort(BrowserActivity.prefs.getBoolean("wideviewport", true));
			applyUserAgent();
		}
	}

	/**
	 * Sets reloadRequested and drops any pending URL before reloading the current url.
	 * unblockImages, enablePlugins, enableJavaScript and refresh all reload through this method.
	 */
	private void reloadUrl() {
		reloadRequested = true; pendingUrl = null;
		webView.loadUrl(url);
	}

	/**
	 * Builds a new view each time it is called: once from the constructor, and again from
	 * restoreWebView after unload has destroyed the previous view.
	 */
	private void createWebView() {
		webView = new MyWebView(activity, this);
		// only done once, for the first web view created
		if (timersResumed) {
			timersResumed = false;
			webView.resumeTimers();
		}
		WebSettings settings = webView.getSettings(); 
		if (Build.VERSION.SDK_INT > 20) {
			// MIXED_CONTENT_COMPATIBILITY_MODE and setMixedContentMode exist only from API 21,
			// hence the SDK check.
			settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		}
		webView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		settings.setBuiltInZoomControls(true);
		applySettings(settings);
		settings.setAllowFileAccess(true);
		settings.setDatabaseEnabled(true);
		settings.setDatabasePath(BrowserActivity.html5CacheDir);
		settings.setAppCacheEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setAppCacheMaxSize(2621440);
		settings.setAppCachePath(BrowserActivity.appCacheDir);
		settings.setNeedInitialFocus(false);		
		// Together with setSupportMultipleWindows, this lets page script open new windows, and
		// those requests go to the chrome client set below.
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		settings.setSupportMultipleWindows(true);
		// The client is fixed when the view is created; changing blockListLoaded only affects
		// views created later.
		if (BrowserActivity.blockListLoaded) webView.setWebViewClient(new ResourceBlockingClient(activity, this));
		else webView.setWebViewClient(new BrowserWebViewClient(activity, this));
		webView.setWebChromeClient(new ChromeClient(activity, this));
	}
	
	/**
	 * Attaches listeners and sets up the scrollbars. It runs whenever a view is built: in the
	 * constructor and in restoreWebView.
	 */
	private void configureWebView() {
		webView.setDownloadListener(activity);
		webView.setOnCreateContextMenuListener(this);
		webView.setMapTrackballToArrowKeys(false);
		webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		webView.setScrollbarFadingEnabled(true);
	}

	/**
	 * Gives the deselected look, used for new tabs and by deselect; select switches the text to
	 * black instead.
	 */
	private void styleTabButton() {
		tabButton.setBackgroundDrawable(activity.getResources().getDrawable(R.layout.deselected_tab));
		tabButton.setTextColor(Color.WHITE);
	}

	/**
	 * The field is cleared before destroy, so the null checks in unload, restoreWebView and
	 * onSettingChanged treat the tab as unloaded from then on.
	 */
	private void destroyWebView() {	
		if (webView != null) {
			MyWebView web = webView;
			webView = null;
			web.destroy();
		}
	}

	/**
	 * Overrides the blockimages preference for this tab only, then reloads so the images are
	 * fetched.
	 */
	public void unblockImages() {
		imagesUnblocked = true;
		webView.getSettings().setBlockNetworkImage(false);
		reloadUrl();
	}

	/**
	 * Once finished is set, any reported value becomes 100. Below 100 the button reads, for
	 * example, "42% Title"; at 100 it shows the bare title and syncs cookies. Only the selected
	 * tab passes the value on to the activity's progress display.
	 */
	public void setProgress(int i) {
		if (finished) {
			progress = 100;
		} else {
			progress = i;
		}
		if (progress < 100) {
			tabButton.setText(new StringBuilder().append(progress).append("% ").append(title).toString());
		} else {
			tabButton.setText(this.title);
			CookieSyncManager.getInstance().sync();
			if (BrowserActivity.blockListLoaded) { 
				if (Build.VERSION.SDK_INT == 24 && BrowserActivity.handler != null) {
					BrowserActivity.handler.sendMessageDelayed(BrowserActivity.handler.obtainMessage(
							124, this), 2549);
				}
			}
		}
		if (selected) {
			BrowserActivity.updateProgress(progress);
		}
	}

	/**
	 * Rebuilds the tab from a bundle that saveState wrote; a null bundle does nothing. An empty
	 * bundle, or one the view cannot restore (a null list), falls back to loading url unless the
	 * title is "restored". Scroll, width, scale and height are read only when a picture path was
	 * saved. On SDK levels below 19 the picture is restored by reflection and its file deleted,
	 * and any failure there is ignored.
	 */
	@SuppressWarnings("deprecation")
	public void restoreState(Bundle bundle) {
		if (bundle != null) {
			WebBackForwardList list = null;
			if (!bundle.isEmpty()) {
				setTitle(getBundleString(bundle, "CURRTITLE"));
				setUrl(getBundleString(bundle, "CURRURL"));
				// Looks up the opener by the id that saveState wrote as OPENERID.
				opener = BrowserActivity.findTab(getBundleString(bundle, "OPENERID"));
				openerHost = getBundleString(bundle, "OPENERHOST");
				this.tabId = bundle.getString("MYID");
				this.history = bundle.getStringArrayList("TABHISTORY");
				if (history == null) history = new ArrayList();
				// Options are applied from the URL before the view restores its state.
				webView.setOptionsBasedOnURL(url);
				list = webView.restoreState(bundle);
			}
			if (list == null) {
				if (!this.title.equals("restored")) {
					webView.loadUrl(this.url);
				}
			} else {
				if (!bundle.isEmpty() && bundle.containsKey("CURRPICTURE")) { 
					restoredPicture = true;
					scrollY = bundle.getFloat("CURRSCROLLY");
					scrollX = bundle.getFloat("CURRSCROLLX");
					pageWidth = bundle.getFloat("CURRWIDTH");
					scale = bundle.getFloat("CURRSCALE");
					contentHeight = bundle.getFloat("CURRCONTENTHEIGHT");
					if (Build.VERSION.SDK_INT < 19) {
						try {
							final String path = bundle.getString("CURRPICTURE");
							final File file = new File(path);
							WebView.class.getMethod("restorePicture", Bundle.class, File.class)
								.invoke(webView, bundle, file);
							file.delete();
						} catch (Exception e) {}
					}
				}
				webView.requestFocusSafe(163);
			}
		}
	}

	/**
	 * Each call inserts at index 0 and trims from the end. For example, with 49 entries an add
	 * makes 50, and the loop removes index 49, the oldest. Duplicates are kept.
	 */
	public void addToHistory(String url) {
		history.add(0, url);
		while (history.size() > 49) history.remove(49);
	}

	/**
	 * Unlike syncPluginState, which chooses ON_DEMAND or OFF from the preference, this forces
	 * plugins ON and records pluginsOn. The reflective branch serves SDK 7 and below and ignores
	 * any failure.
	 */
	public void enablePlugins(boolean reload) {
		pluginsOn = true;
		if (Build.VERSION.SDK_INT > 7) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		} else {
			try {
				WebSettings.class.getMethod("setPluginsEnabled", Boolean.TYPE)
					.invoke(webView.getSettings(), true);
			} catch (Exception e) {}
		}
		if (reload) {
			reloadUrl();
			activity.showToast("Temporarily turning on plugins.");
		}
	}
	
	/**
	 * Gives the opener only while it still shows the host it had when this tab was opened. For
	 * example, a tab opened from a page on host A gets null once the opener has moved to host B.
	 */
	public BrowserTab getParentTab() {
		return opener != null && BrowserActivity.getHost(opener.url).equals(openerHost) ? opener : null;
	}

	/**
	 * Updates a single setting by key. numTabRows applies even to an unloaded tab; the other keys
	 * are skipped while webView is null, and restoreWebView picks them up later through
	 * createWebView and applySettings.
	 */
	public void onSettingChanged(String key) {
		if (key.equals("numTabRows")) {
			int rows = Integer.valueOf(BrowserActivity.prefs.getString("numTabRows", "2"));
			((Button) BrowserActivity.topBar.findViewById(R.id.spacerMinTabHeight)).setMaxLines(rows);
			tabButton.setMaxLines(rows);
		} else if (this.webView != null) {
			if (key.equals("useragent")) {
				applyUserAgent();
			} else if (key.equals("zoombuttons")) {
				webView.setZoomControlVisibility(BrowserActivity.prefs.getBoolean("zoombuttons", false));
			} else if (key.equals("JavaScript")) {
				webView.getSettings().setJavaScriptEnabled(BrowserActivity.prefs.getBoolean("JavaScript", true));					
			} else if (key.equals("wideviewport")) {
				webView.getSettings().setUseWideViewPort(BrowserActivity.prefs.getBoolean("wideviewport", true));
			} else if (key.equals("saveformdata")) {
				webView.getSettings().setSaveFormData(BrowserActivity.prefs.getBoolean("saveformdata", false));
			} else if (key.equals("savepasswords")) {
				webView.getSettings().setSavePassword(BrowserActivity.prefs.getBoolean("savepasswords", false));
			} else if (key.equals("overview")) {
				webView.getSettings().setLoadWithOverviewMode(BrowserActivity.prefs.getBoolean("overview", false));
			} else if (key.equals("plugins")) {
				syncPluginState();
			} else if (key.equals("textsize")) {
				webView.getSettings().setTextSize(WebSettings.TextSize.valueOf(BrowserActivity.prefs.getString("textsize", "NORMAL")));
			} else if (key.equals("zoomlevel")) {
				webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.valueOf(BrowserActivity.prefs.getString("zoomlevel", "MEDIUM")));
			} else if (key.equals("blockimages")) {
				webView.getSettings().setBlockNetworkImage(BrowserActivity.prefs.getBoolean("blockimages", false));
			}
		}
	}

	public void enableJavaScript(boolean reload) {
		javaScriptOn = true;
		webView.getSettings().setJavaScriptEnabled(true);
		if (reload) reloadUrl();
	}

	@SuppressWarnings("deprecation")
	public void syncPluginState() {
		if (Build.VERSION.SDK_INT > 7) {
			if (BrowserActivity.prefs.getBoolean("plugins", true)) {
				webView.getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);
			} else {
				webView.getSettings().setPluginState(WebSettings.PluginState.OFF);
			}
		} else {
			try {
				final Method method = WebSettings.class.getMethod("setPluginsEnabled", 
						Boolean.TYPE);
				method.invoke(webView.getSettings(), BrowserActivity.prefs.getBoolean("plugins", false));
			} catch (Exception e) {}
		}
	}

	protected void setUrlIfNotNull(String url) {
		if (url != null) setUrl(url);
	}

	/**
	 * Always records the request in reloaded; only force actually reloads the page.
	 */
	public void refresh(boolean force) {
		reloaded = true;
		if (force) reloadUrl();
	}

	/**
	 * Passing null to setUserAgentString restores the view's default agent.
	 */
	protected void applyUserAgent() {		
		if (BrowserActivity.prefs.getBoolean("useragent", false)) {
			webView.getSettings().setUserAgentString(defaultUserAgent);
		} else {
			webView.getSettings().setUserAgentString(null);
		}
	}

	/**
	 * restoreState and setUrlIfNotNull also go through this method, so secure is recomputed on
	 * every URL change, and the URL field follows the URL only while this tab is selected.
	 */
	public void setUrl(String url) {
		String strippedUrl = BrowserWebViewClient.stripQueryAndFragment(url);
		// secure holds only for URLs starting with https, in any case, that differ from lastUrl
		// and whose stripped form is not in sslErrorUrls.
		this.secure =  (url.toLowerCase().startsWith("https") && ! url.equals(lastUrl)
				&& !BrowserActivity.sslErrorUrls.contains(strippedUrl));
		this.url = url;
		if (this.selected) BrowserActivity.setUrlFieldText(url, false);
	}

	public void select(boolean closeIfSelected) {
		// Selecting an already selected tab with closeIfSelected true closes it.
		if (selected && closeIfSelected) close();
		else {
			// An unloaded tab is rebuilt first, because resumeWebView and setCurrentTab need a
			// non-null view.
			tabButton.setTextColor(Color.BLACK);
			restoreWebView();
			webView.resumeWebView();
			activity.setCurrentTab(this);
			selected = true;
		}
	}
	
	/**
	 * Writes the view's back/forward state plus every key that restoreState reads, and keeps the
	 * bundle in savedState. A picture is attempted only when savePicture is true and the view
	 * returned a list. It is saved by reflection into pixDir as the view's hashCode plus ".wvp",
	 * its path goes in CURRPICTURE only when the call reports success, and any exception is
	 * swallowed.
	 */
	@SuppressWarnings("deprecation")
	public Bundle saveState(boolean savePicture) {
		Bundle bundle = new Bundle();
		WebBackForwardList list = webView.saveState(bundle);
		if (savePicture && list != null) {
			try {
				final File file = new File(BrowserActivity.pixDir, webView.hashCode() + ".wvp");
				final Method method = WebView.class.getMethod("savePicture", Bundle.class, File.class);
				final Boolean result = (Boolean) method.invoke(webView, bundle, file);
				if (result) {
					bundle.putString("CURRPICTURE", file.getPath());
				}
			} catch (Exception e) {}
		}
		bundle.putString("CURRURL", url);
		bundle.putString("CURRTITLE", title);
		bundle.putFloat("CURRSCROLLY", webView.getScrollY());
		bundle.putFloat("CURRSCROLLX", webView.getScrollX());
		bundle.putFloat("CURRWIDTH", webView.getWidth());
		bundle.putFloat("CURRSCALE", webView.getScale());
		bundle.putFloat("CURRCONTENTHEIGHT", webView.getContentHeight());
		bundle.putString("OPENERID", opener != null ? opener.getTabId() : "");
		bundle.putString("OPENERHOST", openerHost);
		// getTabId creates an id here if none exists yet, so a saved tab always carries one.
		bundle.putString("MYID", getTabId());
		bundle.putStringArrayList("TABHISTORY", history);
		savedState = bundle;
		return bundle;
	}

	public void setTitle(String title) {
		this.title = title;
		tabButton.setText(title);
	}

	/**
	 * Returns false, changing nothing, when the view is already gone or still loading (progress
	 * below 100). Otherwise it italicizes the button to mark the tab as unloaded, saves state with
	 * a picture and destroys the view.
	 */
	public boolean unload() {
		boolean success = true;
		if (this.webView == null || progress < 100) {
			success = false;
		} else {
			tabButton.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC), Typeface.ITALIC);
	    	saveState(true);
	    	destroyWebView();
		}
		return success;
	}

	/**
	 * Reverses unload. Returns true only when a view had to be rebuilt; the button's typeface goes
	 * back to normal, and savedState is applied and then dropped so it is not applied twice.
	 */
	public boolean restoreWebView() {
		boolean hasCreated = false;
		if (this.webView == null) {
			tabButton.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL), Typeface.NORMAL);
			createWebView();
			configureWebView();
			restoreState(savedState);
			savedState = null;
			hasCreated = true;
		}
		return hasCreated;
	}

	public void deselect() {
		styleTabButton();
		selected = false;
		if (needsRefresh) {
			this.needsRefresh = false;
		}
		// The view is paused but kept; only unload frees it.
		webView.pauseWebView();
	}

	public void close() {
		activity.closeTab(this);
	}

	/**
	 * URL-based options are applied before the load so that the start page opens with them.
	 */
	public void loadHome() {
		activity.saveStartPage();
		webView.setOptionsBasedOnURL(BrowserActivity.startPageUrl);
		webView.loadUrl(BrowserActivity.startPageUrl);
	}

	/**
	 * Generates a random UUID the first time an id is needed and keeps it afterwards, including an
	 * id restored from a bundle.
	 */
	public String getTabId() {
		if (tabId == null) tabId = UUID.randomUUID().toString();
		return tabId;
	}

	/**
	 * Builds a menu only for long presses on this tab's view while gestureState is 0, and skips
	 * editable text entirely. The activity's listener handles the item ids. Ids 3, 4 and 5 are
	 * shared across hit types, while the image-link case uses 100, 103, 104 and 105 for its link
	 * items, so they differ from its image items 3, 4 and 5. Any other hit type starts text
	 * selection instead of showing items.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, 
			ContextMenu.ContextMenuInfo menuInfo) {
		if (v instanceof WebView && webView.gestureState == 0) {
			WebView.HitTestResult result = webView.getHitTestResult();
			if (result != null) {
				int type = result.getType();
				if (type != WebView.HitTestResult.EDIT_TEXT_TYPE) {
					// The hit's extra becomes BrowserActivity.contextUrl and the menu header.
					BrowserActivity.contextUrl = result.getExtra();
					menu.setHeaderTitle(BrowserActivity.contextUrl);
					switch (type) {
						case WebView.HitTestResult.IMAGE_TYPE:  // hit image
							menu.add(0, 3, 0, "Copy image URL").
								setOnMenuItemClickListener(activity);
							menu.add(0, 4, 0, "Save image"). 
								setOnMenuItemClickListener(activity);
							menu.add(0, 5, 0, "Share image URL").
								setOnMenuItemClickListener(activity);
							break;
						case WebView.HitTestResult.SRC_ANCHOR_TYPE: // hit link
					        menu.add(0, 0, 0, "Open").
					        	setOnMenuItemClickListener(activity);
							menu.add(0, 3, 0, "Copy link").
								setOnMenuItemClickListener(activity);
							menu.add(0, 4, 0, "Download").
								setOnMenuItemClickListener(activity);
							menu.add(0, 5, 0, "Share link").
								setOnMenuItemClickListener(activity);
							break;
						case WebView.HitTestResult.EMAIL_TYPE: // hit e-mail
							menu.add(0, 223, 0, "Copy email address").
								setOnMenuItemClickListener(activity);
							menu.add(0, 224, 0, "Copy link URL").
								setOnMenuItemClickListener(activity);
							break;
						case WebView.HitTestResult.GEO_TYPE: // hit map/address
							menu.add(0, 3, 0, "Copy address").
								setOnMenuItemClickListener(activity);
							break;
						case WebView.HitTestResult.PHONE_TYPE:
							menu.add(0, 3, 0, "Copy phone number").
								setOnMenuItemClickListener(activity);
							break;
						case WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE: {
							menu.add(0, 100, 0, "Open").
								setOnMenuItemClickListener(activity);
							menu.add(0, 103, 0, "Copy link").
								setOnMenuItemClickListener(activity);
							menu.add(0, 3, 0, "Copy image URL").
								setOnMenuItemClickListener(activity);
							menu.add(0, 4, 0, "Save image").
								setOnMenuItemClickListener(activity);
							menu.add(0, 104, 0, "Download linked content").
								setOnMenuItemClickListener(activity);
							menu.add(0, 105, 0, "Share link").
								setOnMenuItemClickListener(activity);
							menu.add(0, 5, 0, "Share image URL").
								setOnMenuItemClickListener(activity);
							break;
						} default: webView.startTextSelection(true);
					}
				}
			}
		}
	}
}
