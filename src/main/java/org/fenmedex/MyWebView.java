package org.fenmedex;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ZoomButtonsController;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

import unnamed.BrowserTab;
import unnamed.ZoomListener;

public final class MyWebView extends WebView {
    // ===========
    // Variables
    // ===========

    // Public and protected
    // -1 = unresolved, 0 = JavaScript, 1 = setNewZoomScale, 2 = ZoomManager setZoomScale,
    // 3 = the provider's ZoomManager setZoomScale
    public static int zoomMode = -1;

    public int gestureState;
    /** The time of the last touch-down event, in milliseconds. */
    protected long lastTouchTime;

    // Private
    private static boolean forceScalableSupported = true;
    private static Field zoomButtonsControllerField;
    private static Method notifyFindDismissedMethod;
    private static Method onPauseMethod;
    private static Method onResumeMethod;
    private static Method setFindIsUpMethod;
    private Method setZoomScaleMethod;
    private Method setZoomCenterMethod;
    private Field zoomCenterXField;
    private Field zoomCenterYField;
    private Field inZoomOverviewField;
    private Method zoomMethod;
    // The object to access the WebView's ZoomManager
    private Object zoomManager;
    private static boolean timersResumed;
    private static boolean uaProfCleared;
    private static String uaProfFieldName;
    private static BrowserActivity browser;
    private float prevX, prevY, currX, currY;
    /**
     * -100 means no touch has been recorded yet.
     */
    private float downX = -100, downY = -100, upX = -100, upY = -100, anchorX, anchorY;
    private float minY, maxY, maxX;
    private BrowserTab pageState;
    private boolean hasZoomControls, multiTouch, topMenuTriggered, sideMenuTriggered,
            inBottomZone;
    private View zoomControls;
    // -1 = unresolved, 0 = zoomIn/zoomOut, 1 = WebView zoomWithPreview, 2 = ZoomManager,
    // 3 = the provider's ZoomManager
    private int touchAction, zoomStrategy = -1;
    private float zoomCenterX, zoomCenterY;

    static {
        // onPause and onResume are looked up once, for all instances.
        initPauseResumeMethods();
    }

    // =============
    // Constructors
    // =============

    public MyWebView(BrowserActivity activity, BrowserTab tab) {
        super(activity);
        // browser is static, so each new instance replaces it. The static URL handlers always use
        // the activity passed most recently.
        browser = activity;
        pageState = tab;
        // A hardware layer is used only on API 21 and later.
        if (Build.VERSION.SDK_INT > 20) setLayerType(View.LAYER_TYPE_HARDWARE, null);
        setFocusable(true);
        setFocusableInTouchMode(true);
        setClickable(true);
        setHapticFeedbackEnabled(true);
        setLongClickable(true);
        if (Build.VERSION.SDK_INT > 20) setOverScrollMode(OVER_SCROLL_NEVER);
        enableForceUserScalable();
        clearUaProfHeader();
    }

    // =======
    // Methods
    // =======

    /**
     * Gets a URL for the given history item. If the item is null, "x" is used.
     *
     * @param item the history item to get a URL for
     * @return the URL of the given item, or "x" if the item is null
     */
    private String urlOf(WebHistoryItem item) {
        return item == null ? "x" : item.getUrl();
    }

    /**
     * Handles intent-transformable 'mailto' URLs by passing them to the default email app.
     *
     * @param url      the original URL
     * @param lowerUrl the lowercase URL, for checking prefixes
     * @return true if the URL was transformed into an email intent, or false
     */
    public static boolean handleMailto(String url, String lowerUrl) {
        if (lowerUrl.startsWith("mailto:")) {
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
            // A null component leaves the choice of app to the system. When no app matches,
            // startActivity throws ActivityNotFoundException.
            intent.setComponent(null);
            boolean handled;
            try {
                browser.startActivity(intent);
                handled = true;
            } catch (ActivityNotFoundException e) {
                browser.showToast("No email app found.");
                handled = false;
            }
            return handled;
        } else {
            return false;
        }
    }

    /**
     * Gets the history item at the given offset from the current history position.
     *
     * @param offset the offset from the current position
     * @return the history item at the given offset, or null if none is available
     */
    private WebHistoryItem historyItemAt(int offset) {
        WebBackForwardList list = copyBackForwardList();
        int itemIndex = list.getCurrentIndex() + offset;
        // This covers both ends: offset -1 at index 0, or +1 at the last item, gives null.
        if (itemIndex > -1 && itemIndex < list.getSize()) {
            return list.getItemAtIndex(itemIndex);
        } else {
            return null;
        }
    }

    /**
     * If the WebView is about to open a 'file' URL of a directory, attempts to transform it into
     * a file manager intent.
     *
     * @param url      the URL to check
     * @param lowerUrl the lowercase URL, for checking prefixes
     * @return true if the URL was transformed into an intent and can be ignored
     */
    public static boolean handleFileUrl(String url, String lowerUrl) {
        boolean handled = false;

        if (lowerUrl.startsWith("file:///")
                && (Build.VERSION.SDK_INT <= 22 || browser.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
            File file = new File(url.substring(7));
            boolean isDirectory = file.isDirectory();
            if (isDirectory) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setData(Uri.parse(url));
                intent.setType("file/*");
                intent.setComponent(null);
                try {
                    browser.startActivity(intent);
                    handled = true;
                } catch (ActivityNotFoundException noFileManagerFound) {
                    browser.showToast("No file manager app found.");
                } catch (Exception exception) {
                    browser.showToast("No file access?");
                }
            }
        }
        return handled;
    }

    /**
     * Handles 'ftp' URLs by passing them to the default ftp app.
     *
     * @param url      the original URL
     * @param lowerUrl the lowercase URL, for checking prefixes
     * @return true if the URL was passed to an FTP app, or false
     */
    public static boolean handleFtpUrl(String url, String lowerUrl) {
        boolean openedURI = false;
        if (lowerUrl.startsWith("ftp://")) {
            Intent intent = new Intent();
            intent.setData(Uri.parse(url));
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setComponent(null);
            try {
                browser.startActivity(intent);
                openedURI = true;
            } catch (ActivityNotFoundException e) {
                browser.showToast("No FTP app found.");
            }
        }
        return openedURI;
    }

    /**
     * Zoom a step with {@link #zoomIn()} or {@link #zoomOut()}
     *
     * @param zoomIn {@code true} to zoom in, {@code false} to zoom out
     */
    private void zoomStep(boolean zoomIn) {
        if (zoomIn) {
            zoomIn();
        } else {
            zoomOut();
        }
    }

    /**
     * Attempt to find the required reflection fields for zooming on the WebView itself.
     */
    private void resolveZoomFields() {
        try {
            zoomCenterXField = WebView.class.getDeclaredField("mZoomCenterX");
            zoomCenterXField.setAccessible(true);

            zoomCenterYField = WebView.class.getDeclaredField("mZoomCenterY");
            zoomCenterYField.setAccessible(true);

            zoomMethod = WebView.class.getDeclaredMethod("zoomWithPreview", float.class, boolean.class);
            zoomMethod.setAccessible(true);

            inZoomOverviewField = WebView.class.getDeclaredField("mInZoomOverview");
            inZoomOverviewField.setAccessible(true);
        } catch (Exception exception) {
            // A null zoomMethod is what the caller tests to move on to the next strategy.
            zoomMethod = null;
        }
    }

    /**
     * <p>Zoom in or out on the WebView centered at the stored zoom center.</p>
     *
     * <p>This method selects a zoom strategy based on which methods can be accessed using
     * reflection, falling back to {@link #zoomStep(boolean)}.</p>
     *
     * @param zoomIn {@code true} to zoom in, {@code false} to zoom out
     */
    private void zoomAnimated(boolean zoomIn) {
        if (zoomStrategy == 1) {
            try {
                inZoomOverviewField.setBoolean(this, false);
                zoomCenterXField.setFloat(this, zoomCenterX);
                zoomCenterYField.setFloat(this, zoomCenterY);
                // 1.25 and 0.8 are reciprocals, so one step in and one step out return to the same
                // scale. For example, 2.0 goes to 2.5 on a step in, and 2.0 goes to 1.6 on a step
                // out.
                zoomMethod.invoke(this, zoomIn ? 1.25f * getScale() : 0.8f * getScale(), false);
            } catch (Exception exception) {
                zoomStep(zoomIn);
            }
        } else if (zoomStrategy > 1) {
            try {
                inZoomOverviewField.setBoolean(zoomManager, false);
                setZoomCenterMethod.invoke(zoomManager, zoomCenterX, zoomCenterY);
                zoomMethod.invoke(zoomManager, zoomIn ? 1.25f * getScale() : 0.8f * getScale(), false);
            } catch (Exception exception) {
                zoomStep(zoomIn);
            }
        } else if (zoomStrategy == 0) {
            zoomStep(zoomIn);
        } else {
            resolveZoomFields();
            if (zoomMethod == null) {
                resolveZoomManagerLegacy();
                if (zoomMethod == null) {
                    resolveZoomManagerProvider();
                    if (zoomMethod == null) {
                        zoomStrategy = 0;
                    } else {
                        zoomStrategy = 3;
                    }
                } else {
                    zoomStrategy = 2;
                }
            } else {
                zoomStrategy = 1;
            }
            // This recursion runs only once, because zoomStrategy has just been set to a value
            // from 0 to 3. Each instance resolves its own strategy.
            zoomAnimated(zoomIn);
        }
    }

    /**
     * Attempt to access the required members of the WebView's own ZoomManager.
     */
    private void resolveZoomManagerLegacy() {
        try {
            Field managerField = WebView.class.getDeclaredField("mZoomManager");
            managerField.setAccessible(true);
            zoomManager = managerField.get(this);
            Class<?> zoomClass = Class.forName("android.webkit.ZoomManager");
            setZoomCenterMethod = zoomClass.getDeclaredMethod("setZoomCenter", float.class, float.class);
            setZoomCenterMethod.setAccessible(true);
            zoomMethod = zoomClass.getDeclaredMethod("startZoomAnimation", float.class, boolean.class);
            zoomMethod.setAccessible(true);
            inZoomOverviewField = zoomClass.getDeclaredField("mInZoomOverview");
            inZoomOverviewField.setAccessible(true);
        } catch (Exception exception) {
            // A null zoomMethod is what the caller tests to move on to the next strategy.
            zoomMethod = null;
        }
    }

    /**
     * Attempt to access the required members of the ZoomManager held by the WebView's provider.
     */
    private void resolveZoomManagerProvider() {
        try {
            Field providerField = WebView.class.getDeclaredField("mProvider");
            providerField.setAccessible(true);
            Object provider = providerField.get(this);
            Field managerField = provider.getClass().getDeclaredField("mZoomManager");
            managerField.setAccessible(true);
            zoomManager = managerField.get(provider);
            Class<?> zoomClass = Class.forName("android.webkit.ZoomManager");
            setZoomCenterMethod = zoomClass.getDeclaredMethod("setZoomCenter", float.class, float.class);
            setZoomCenterMethod.setAccessible(true);
            zoomMethod = zoomClass.getDeclaredMethod("startZoomAnimation", float.class, boolean.class);
            zoomMethod.setAccessible(true);
            inZoomOverviewField = zoomClass.getDeclaredField("mInZoomOverview");
            inZoomOverviewField.setAccessible(true);
        } catch (Exception exception) {
            // A null zoomMethod is what the caller tests to move on to the next strategy.
            zoomMethod = null;
        }
    }

    /**
     * Attempt to get the pause and resume methods and the zoom buttons controller field.
     */
    private static void initPauseResumeMethods() {
        try {
            onPauseMethod = WebView.class.getMethod("onPause");
            onResumeMethod = WebView.class.getMethod("onResume");
        } catch (Exception exception) {
            onPauseMethod = null;
            onResumeMethod = null;
        }
        try {
            zoomButtonsControllerField =
                    WebView.class.getDeclaredField("mZoomButtonsController");
            zoomButtonsControllerField.setAccessible(true);
        } catch (Exception exception) {
            zoomButtonsControllerField = null;
        }
    }

    /**
     * Attempt to get the 'find dialog is open' and 'find dialog dismissed' methods.
     */
    private static void initFindMethods() {
        try {
            setFindIsUpMethod = WebView.class.getMethod("setFindIsUp", boolean.class);
            notifyFindDismissedMethod = WebView.class.getMethod("notifyFindDialogDismissed");
        } catch (Exception exception) {
            setFindIsUpMethod = null;
            notifyFindDismissedMethod = null;
        }
    }

    private void initScaleMethod() {
        try {
            setZoomScaleMethod = WebView.class.getDeclaredMethod("setNewZoomScale", float.class,
                    boolean.class, boolean.class);
            setZoomScaleMethod.setAccessible(true);
        } catch (Exception exception) {
            // A null setZoomScaleMethod is what setZoomScale tests to try the next lookup.
            setZoomScaleMethod = null;
        }
    }

    private void initScaleMethodLegacy() {
        try {
            Field zoomManagerField = WebView.class.getDeclaredField("mZoomManager");
            zoomManagerField.setAccessible(true);
            zoomManager = zoomManagerField.get(this);
            Class<?> zoomClass = Class.forName("android.webkit.ZoomManager");
            setZoomScaleMethod = zoomClass.getDeclaredMethod("setZoomScale", float.class, boolean.class,
                    boolean.class);
            setZoomScaleMethod.setAccessible(true);
        } catch (Exception exception) {
            setZoomScaleMethod = null;
        }
    }

    private void initScaleMethodProvider() {
        try {
            Field providerField = WebView.class.getDeclaredField("mProvider");
            providerField.setAccessible(true);
            Object provider = providerField.get(this);
            Field zoomManagerField = provider.getClass().getDeclaredField("mZoomManager");
            zoomManagerField.setAccessible(true);
            zoomManager = zoomManagerField.get(provider);
            Class<?> zoomClass = Class.forName("android.webkit.ZoomManager");
            setZoomScaleMethod = zoomClass.getDeclaredMethod("setZoomScale", float.class,
                    boolean.class, boolean.class);
            setZoomScaleMethod.setAccessible(true);
        } catch (Exception exception) {
            setZoomScaleMethod = null;
        }
    }

    private void clearUaProfHeader() {
        if (!uaProfCleared) {
            if (uaProfFieldName == null) {
                findUaProfField();
            } else {
                try {
                    Field field = Class.forName("android.webkit.FrameLoader").getDeclaredField(uaProfFieldName);
                    field.setAccessible(true);
                    field.set(this, null);
                } catch (Exception ignored) {
                }
            }
        }
    }

    private void findUaProfField() {
        try {
            ArrayList<String> fieldNames = new ArrayList<>();
            Class<?> frameLoaderClass = Class.forName("android.webkit.FrameLoader");
            Field[] fields = frameLoaderClass.getDeclaredFields();
            String fieldName;
            for (Field field : fields) {
                fieldName = field.getName();
                if (fieldName.toLowerCase().contains("uaprof")) {
                    // These two names are used directly. Any other field whose name contains
                    // "uaprof" in any case is cleared in the loop below.
                    if (fieldName.equals("sUAProf") || fieldName.equals("mUaprofHeader")) {
                        uaProfFieldName = fieldName;
                        clearUaProfHeader();
                        return;
                    } else {
                        fieldNames.add(fieldName);
                    }
                }
            }
            // When no candidate field exists, the flag is set so later instances skip the search.
            if (fieldNames.size() < 1) uaProfCleared = true;
            for (String name : fieldNames) {
                Field field = frameLoaderClass.getDeclaredField(name);
                field.setAccessible(true);
                // For a static field, Field.set ignores the target object. An exception here stops
                // clearing the remaining names.
                field.set(this, null);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Try to call setForceUserScalable on the WebSettings, allowing the user to override the
     * viewport settings and zoom in/zoom out on every web page.
     */
    private void enableForceUserScalable() {
        if (forceScalableSupported) {
            try {
                WebSettings settings = getSettings();
                Method method = settings.getClass().getMethod("setForceUserScalable", boolean.class);
                method.invoke(settings, true);
            } catch (Exception exception) {
                // The flag is static, so after one failure no later instance tries again.
                forceScalableSupported = false;
            }
        }
    }

    /**
     * Shows the top bar if this tab is selected and marks the page as not finished loading.
     */
    public void clearLoadingState() {
        if (pageState.selected) browser.showTopBar(true);
        pageState.finished = false;
    }

    /**
     * Set the zoom level given a scale value, using setNewZoomScale, the ZoomManager's
     * setZoomScale or, as a fallback, a JavaScript text fitting script.
     *
     * @param scaleFactor the scale to set
     * @param reflow      whether to reflow the text
     */
    public void setZoomScale(float scaleFactor, boolean reflow) {
        if (zoomMode == 1) { // setNewZoomScale
            try {
                WebSettings settings = getSettings();
                settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
                setZoomScaleMethod.invoke(this, scaleFactor, reflow, true);
                // This line is reached only if invoke succeeds. After a successful call the layout
                // algorithm is always NARROW_COLUMNS, whatever it was before. After a failure it
                // stays NORMAL.
                settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
            } catch (Exception exception) {
                // The mode is shared but the method is this view's own, so a view that has not
                // looked it up yet looks up the scale methods again on the next call.
                zoomMode = -1;
            }
        } else if (zoomMode > 1) { // setZoomScale or ZoomManagerProvider
            try {
                WebSettings settings = getSettings();
                settings.setUseWideViewPort(false);
                setZoomScaleMethod.invoke(zoomManager, scaleFactor, reflow, true);
                // Wide viewport is restored from the "wideviewport" preference, not from its value
                // before the call.
                settings.setUseWideViewPort(
                        BrowserActivity.prefs.getBoolean("wideviewport", true));
            } catch (Exception e) {
                // Setting zoomMode back to -1 makes the next call look up the scale methods again.
                zoomMode = -1;
            }
        } else if (zoomMode == 0) { // JavaScript
            if (reflow) {
                WebSettings settings = getSettings();
                boolean originalJavaScriptState = settings.getJavaScriptEnabled();
                if (!originalJavaScriptState) settings.setJavaScriptEnabled(true);
                // The fit width is the pane width divided by the scale, truncated. For example,
                // 1080 / 1.5 gives "720". loadUrlSafe calls super.loadUrl directly, so the tab's
                // URL, title and progress are left alone.
                loadUrlSafe(BrowserActivity.buildWrapTextScript(((int) (BrowserActivity.webViewPane.getWidth() / scaleFactor)) + ""));
                // JavaScript is switched off again only if it was off on entry.
                if (!originalJavaScriptState) settings.setJavaScriptEnabled(false);
            }
        } else {
            initScaleMethod();
            if (setZoomScaleMethod == null) {
                initScaleMethodLegacy();
                if (setZoomScaleMethod == null) {
                    initScaleMethodProvider();
                    if (setZoomScaleMethod == null) {
                        zoomMode = 0;
                    } else {
                        zoomMode = 3;
                    }
                } else {
                    zoomMode = 2;
                }
            } else {
                zoomMode = 1;
            }
            // This recursion runs only once, because zoomMode is now 0 to 3. zoomMode is static,
            // so the resolved mode is shared by every instance.
            setZoomScale(scaleFactor, reflow);
        }
    }

    /**
     * Requests the WebView to take focus, ignoring any exception.
     *
     * @param direction the direction to request focus from
     */
    public void requestFocusSafe(int direction) {
        try {
            requestFocus(direction);
        } catch (Exception e) {
            // We don't really care if the WebView was unable to get focus. Ignore.
        }
    }

    /**
     * Loads a URL in the WebView, ignoring NullPointerExceptions.
     *
     * @param url the URL to load
     */
    public void loadUrlSafe(String url) {
        try {
            super.loadUrl(url);
        } catch (NullPointerException ignored) {
        }
    }

    /**
     * Tells the WebView whether the network is available, ignoring any exception.
     *
     * @param networkAvailable whether the network is available
     */
    public void setNetworkAvailableSafe(boolean networkAvailable) {
        try {
            setNetworkAvailable(networkAvailable);
        } catch (Exception exception) {
            // Ignore exceptions
        }
    }

    /**
     * Before API 19, keeps Flash plugin surfaces from being drawn on top of the window.
     */
    @Override
    public void addView(View child, int index) {
        if (Build.VERSION.SDK_INT < 19) {
            String viewName = child.getClass().getName();
            // The name match is case-sensitive. The cast assumes that any child whose class name
            // contains "flash" is a SurfaceView.
            if (viewName.contains("flash")) ((SurfaceView) child).setZOrderOnTop(false);
        }
        super.addView(child, index);
    }

    /**
     * Forces a relayout at the current scale if the preference is set, else silences the
     * page's console.log when JavaScript is enabled.
     */
    public void applyPageFixes() {
        if (BrowserActivity.prefs.getBoolean("forcerelayout", false)) {
            try {
                // This reflows the page at its current scale.
                setZoomScale(getScale(), true);
            } catch (Exception ignored) {
            }
        } else if (Build.VERSION.SDK_INT > 18 && getSettings().getJavaScriptEnabled()) {
            // From API 19 on, the page's console.log is replaced with a no-op, but only when the
            // forcerelayout preference is off.
            loadUrlSafe("javascript:" +
                    "(function(){" +
                    "console.log=function(){};" +
                    "})()");
        }
    }

    /**
     * Attempts to call setFindIsUp with reflection.
     *
     * @param uiIsVisible true if the find UI is shown
     */
    public void setFindIsUpCompat(boolean uiIsVisible) {
        // The lookup is retried on every call until it succeeds. The call goes ahead only when
        // both find methods were found.
        if (setFindIsUpMethod == null) initFindMethods();
        if (setFindIsUpMethod != null && notifyFindDismissedMethod != null) {
            try {
                setFindIsUpMethod.invoke(this, uiIsVisible);
            } catch (Exception exception) {
                // Pass
            }
        }
    }

    /**
     * Attempts to call onPause with reflection.
     */
    public void pauseWebView() {
        if (onPauseMethod != null) {
            try {
                onPauseMethod.invoke(this);
            } catch (Exception exception) {
                // Pass
            }
        }
    }

    /**
     * Set WebView on screen zoom controls visibility.
     *
     * @param visible {@code true} to show controls, {@code false} to hide them
     */
    public void setZoomControls(boolean visible) {
        if (visible) {
            // Above API 10 the public setting is used. Below it, the controls view is kept so
            // onTouchEvent can hide it on every touch.
            if (Build.VERSION.SDK_INT > 10) {
                getSettings().setDisplayZoomControls(true);
            } else {
                hasZoomControls = false;
            }
        } else {
            if (Build.VERSION.SDK_INT > 10) {
                getSettings().setDisplayZoomControls(false);
            } else {
                try {
                    Class<?> webView = Class.forName("android.webkit.WebView");
                    Method method = webView.getMethod("getZoomButtonsController");
                    ZoomButtonsController zoom = (ZoomButtonsController) method.invoke(this);
                    if (zoom != null) {
                        zoomControls = zoom.getZoomControls();
                        if (zoomControls != null) {
                            hasZoomControls = true;
                        } else {
                            hasZoomControls = false;
                        }
                    } else {
                        hasZoomControls = false;
                    }
                } catch (Exception ex) {
                    hasZoomControls = false;
                }
            }
        }
        // The private controller field is replaced by a new controller whose controls have the
        // requested visibility, and the listener is attached.
        if (zoomButtonsControllerField != null) {
            int androidVisibility = (visible) ? View.VISIBLE : View.GONE;
            try {
                ZoomButtonsController controls = new ZoomButtonsController(this);
                controls.getZoomControls().setVisibility(androidVisibility);
                controls.setOnZoomListener(new ZoomListener(this));
                zoomButtonsControllerField.set(this, controls);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }

    /**
     * Attempts to call onResume with reflection.
     */
    public void resumeWebView() {
        if (onResumeMethod != null) {
            try {
                onResumeMethod.invoke(this);
            } catch (Exception exception) {
                // Pass
            }
        }
    }

    /**
     * <p>Puts WebView in selection mode.</p>
     *
     * <p>Before API 16, tries selectText, then emulateShiftHeld, then a KEYCODE_SHIFT_LEFT key
     * event. Otherwise, unless {@code selectOnly} is set, dispatches a KEYCODE_ENTER key event
     * and asks the user to long press.</p>
     *
     * @param selectOnly whether to skip the hint and key event on API 16 and later
     */
    public void startTextSelection(boolean selectOnly) {
        pageState.dirty = true;
        browser.hideToolbars();
        browser.saveTabUrls();
        if (Build.VERSION.SDK_INT < 16) {
            browser.showToast("Select text to copy.");
            try {
                Method selectMethod = WebView.class.getMethod("selectText");
                selectMethod.invoke(this);
            } catch (Exception e) {
                try {
                    Method shiftMethod = WebView.class.getMethod("emulateShiftHeld");
                    shiftMethod.invoke(this);
                } catch (Exception ee) {
                    new KeyEvent(0, 0, 0, KeyEvent.KEYCODE_SHIFT_LEFT, 0,
                            0).dispatch(this);
                }
            }
        } else if (!selectOnly) {
            browser.showToast("Long press to select text.");
            new KeyEvent(0L, 0L, 0, KeyEvent.KEYCODE_ENTER, 0,
                    0).dispatch(this);
        }
    }

    /**
     * Attempts to call notifyFindDialogDismissed with reflection.
     */
    public void notifyFindDismissed() {
        if (notifyFindDismissedMethod != null) {
            try {
                notifyFindDismissedMethod.invoke(this);
            } catch (Exception exception) {
                // Pass
            }
        }
    }

    /**
     * {@inheritDoc} Applies the options for the previous URL and resets the tab's loading state.
     */
    @Override
    public void goBack() {
        // The options are taken from the target history item before super.goBack() moves the
        // current index. With no previous item, urlOf gives "x".
        setOptionsBasedOnURL(urlOf(historyItemAt(-1)));
        pageState.finished = false;
        pageState.setProgress(0);
        try {
            pageState.setTitle("...");
        } catch (Exception ignored) {
        }
        super.goBack();
    }

    /**
     * {@inheritDoc} Applies the options for the next URL and resets the tab's loading state.
     */
    @Override
    public void goForward() {
        setOptionsBasedOnURL(urlOf(historyItemAt(1)));
        pageState.finished = false;
        pageState.setProgress(0);
        pageState.setTitle("...");
        super.goForward();
    }

    /**
     * Always reports private browsing as disabled.
     *
     * @return false
     */
    @Override
    public boolean isPrivateBrowsingEnabled() {
        return false;
    }

    /**
     * {@inheritDoc} An empty URL loads the tab's home. 'file' directory, 'ftp' and 'mailto' URLs
     * are passed to other apps; other non-JavaScript URLs reset the tab's loading state.
     */
    @Override
    public void loadUrl(final String url) {
        String lowerUrl;
        if (url.length() == 0) {
            clearLoadingState();
            pageState.loadHome();
        } else {
            lowerUrl = url.toLowerCase();
            // javascript: URLs skip the handlers and leave the tab's URL, title and progress
            // untouched.
            if (!lowerUrl.startsWith("javascript:")) {
                // The handlers are tried in this order, and the first that launches another app
                // ends the load. If mailto finds no app, the URL still goes on to the WebView.
                if (handleFileUrl(url, lowerUrl) || handleFtpUrl(url, lowerUrl)
                        || handleMailto(url, lowerUrl)) {
                    return;
                }
                clearLoadingState();
                if (Build.VERSION.SDK_INT < 19) pageState.setTitle("...");
                pageState.setProgress(0);
                pageState.setUrl(url);
            }
            try {
                super.loadUrl(url);
            } catch (NullPointerException ignored) {
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        try {
            super.onSizeChanged(w, h, ow, oh);
            // Message 123 is sent when the handler exists. Without it, the position is updated
            // directly.
            if (BrowserActivity.handler != null) {
                BrowserActivity.handler.sendEmptyMessage(123);
            } else {
                BrowserActivity.updateWebViewLocation();
            }
        } catch (NullPointerException ignored) {
        }
    }

    /**
     * Handles the one-finger zoom gesture and the swipe gestures that show the menus.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The old-style zoom controls are hidden on every touch.
        if (hasZoomControls) zoomControls.setVisibility(View.GONE);
        touchAction = event.getAction();
        switch (touchAction) {
            case MotionEvent.ACTION_MOVE: // 2
                // Once a second finger is seen, every later move goes straight to the WebView
                // until ACTION_UP clears multiTouch.
                if (multiTouch) return super.onTouchEvent(event);
                int points = event.getPointerCount();
                if (points > 1) {
                    multiTouch = true;
                    // Five or more fingers also show the toolbars.
                    if (points > 4) browser.showToolbars();
                    return super.onTouchEvent(event);
                }
                prevX = currX;
                currX = event.getRawX();
                if (gestureState > 0) {   // Scaling
                    // Each drag wider than padding gives one zoom step and moves the anchor. A
                    // long drag therefore zooms in repeated steps. Y is not tracked while scaling.
                    if (currX - anchorX > BrowserActivity.padding) {
                        gestureState = 2; // Zooming in
                        zoomAnimated(true);
                        anchorX = currX;
                    } else if (anchorX - currX > BrowserActivity.padding) {
                        gestureState = 2; // Zooming out
                        zoomAnimated(false);
                        anchorX = currX;
                    }
                    return super.onTouchEvent(event);
                } else {
                    prevY = currY;
                    currY = event.getRawY();
                }
                // Top menu gesture
                if (topMenuTriggered) { // Top menu was shown
                    // The move is consumed without reaching the WebView.
                    if (inBottomZone) return true;
                    if (maxY < currY) maxY = currY;
                    if (maxY - currY > BrowserActivity.smallPadding) {
                        browser.hideToolbars();
                        browser.hideSidebar();
                        sideMenuTriggered = false;
                        topMenuTriggered = false;
                    }
                } else if (getScrollY() == 0) {  // The document isn't scrolled past the top
                    // The finger must be moving down in this event, and must have moved more than
                    // toolbarHeight below the anchor.
                    if (currY - prevY > 0 && (currY - anchorY) > BrowserActivity.toolbarHeight) {
                        String topMenuGesture = BrowserActivity.prefs.getString(
                                "topMenuGesture", "3");
                        if (topMenuGesture.equals("0")) {   // Only when starting near the top
                            if ((downY - BrowserActivity.webViewScreenY) <
                                    BrowserActivity.toolbarHeight) {
                                browser.showToolbars();
                                topMenuTriggered = true;
                            }
                        } else if (topMenuGesture.equals("2")) {
                            // No menu for this setting
                        } else {
                            if ((downY - BrowserActivity.webViewScreenY) <
                                    BrowserActivity.toolbarHeight) {
                                browser.showToolbars();
                            } else {
                                browser.showTopBar(false);
                            }
                            topMenuTriggered = true;
                        }
                    }
                } else { // Page scrolled down: swipe down starting at the top edge
                    if ((downY - BrowserActivity.webViewScreenY) < BrowserActivity.toolbarHeight &&
                            (currY - downY) > BrowserActivity.toolbarHeight && (currY > maxY) &&
                            (BrowserActivity.prefs.getString("topMenuGesture", "3")
                                    .equals("3") ||
                                    BrowserActivity.prefs.getString("topMenuGesture", "3")
                                            .equals("0"))) {
                        browser.showToolbars();
                        topMenuTriggered = true;
                    } else {
                        // Moving the anchor to the finger means a later top-menu swipe is measured
                        // from here.
                        anchorY = currY;
                    }
                }
                // Bottom menu gesture, for touches that started in the bottom zone
                if (inBottomZone) {
                    if (downY - currY > BrowserActivity.toolbarHeight) {
                        String bottomMenuGesture = BrowserActivity.prefs.getString(
                                "bottomMenuGesture", "3");
                        if (((bottomMenuGesture.equals("3") || bottomMenuGesture.equals("2")) &&
                                (maxX > (BrowserActivity.webViewScreenX + getWidth()) -
                                        BrowserActivity.sidebarWidth)) ||
                                ((bottomMenuGesture.equals("3") || bottomMenuGesture.equals("1"))
                                        && (maxX < BrowserActivity.webViewScreenX +
                                        BrowserActivity.sidebarWidth))) {
                            browser.showToolbars();
                            sideMenuTriggered = true;
                            topMenuTriggered = true;
                            return true;
                        }
                    } else if (maxY > (BrowserActivity.webViewScreenY + getHeight() -
                            BrowserActivity.sidebarWidth) &&
                            BrowserActivity.prefs.getString("bottomMenuGesture", "3").equals("4") &&
                            Math.abs(downX - currX) > BrowserActivity.toolbarHeight) {
                        browser.showToolbars();
                        sideMenuTriggered = true;
                        topMenuTriggered = true;
                        return true;
                    }
                }
                // Side menu gesture
                if (sideMenuTriggered) { // Side menu was shown
                    if (maxX < currX) maxX = currX;
                    if (maxX - currX > BrowserActivity.smallPadding) {
                        browser.hideToolbars();
                        browser.hideSidebar();
                        sideMenuTriggered = false;
                        topMenuTriggered = false;
                    }
                } else if (getScrollX() == 0) {  // The document isn't scrolled past the left edge
                    // The vertical spread maxY - minY must stay under buttonWidth for the swipe to
                    // count as horizontal.
                    if (minY > currY) {
                        minY = currY;
                    } else if (maxY < currY) maxY = currY;
                    if (currX - prevX > 0 && maxY - minY < BrowserActivity.buttonWidth &&
                            (currX - anchorX) > BrowserActivity.sidebarWidth) {
                        String sideMenuGesture = BrowserActivity.prefs.getString("sideMenuGesture",
                                "0");

                        if (sideMenuGesture.equals("0")) {          // Only when starting near the left
                            if ((downX - BrowserActivity.webViewScreenX) <
                                    BrowserActivity.buttonWidth) {
                                browser.showSidebar(false);
                                sideMenuTriggered = true;
                            }
                        } else if (sideMenuGesture.equals("2")) {
                            // No menu for this setting
                        } else {
                            browser.showSidebar(false);
                            sideMenuTriggered = true;
                        }
                    }
                } else {  // For a sidebar swipe from the left edge when the page is scrolled right
                    if ((downX - BrowserActivity.webViewScreenX) < BrowserActivity.buttonWidth &&
                            (currX - downX) > BrowserActivity.toolbarHeight && (currX > maxX) &&
                            (BrowserActivity.prefs.getString("sideMenuGesture", "0")
                                    .equals("0") ||
                                    BrowserActivity.prefs.getString("sideMenuGesture", "0")
                                            .equals("3"))) {
                        browser.showSidebar(false);
                        sideMenuTriggered = true;
                    } else {
                        // Moving the anchor to the finger means a later sidebar swipe is measured
                        // from here.
                        anchorX = currX;
                    }
                }
                break;
            case MotionEvent.ACTION_DOWN: // 0
                pageState.restoredPicture = false;
                if (!hasFocus()) requestFocusSafe(View.FOCUS_DOWN);
                browser.hideToolbars();
                browser.hideSidebar();
                browser.hidePageMenu();
                // maxX, currX and anchorX all start at the down point, so every swipe is measured
                // from where this touch began.
                maxX = currX = anchorX = event.getRawX();
                maxY = minY = currY = anchorY = event.getRawY();
                long currentTouch = System.currentTimeMillis();
                // A quick second tap at the same spot starts the one-finger zoom
                if (currentTouch - lastTouchTime < 501 &&
                        Math.abs(downX - anchorX) < BrowserActivity.iconSize &&
                        Math.abs(downY - anchorY) < BrowserActivity.iconSize &&
                        Math.abs(upX - anchorX) < BrowserActivity.iconSize &&
                        Math.abs(upY - anchorY) < BrowserActivity.iconSize &&
                        BrowserActivity.prefs.getBoolean("onefingerzoom", true)) {
                    gestureState = 1;
                    zoomCenterX = anchorX;
                    zoomCenterY = anchorY;
                }
                lastTouchTime = currentTouch;
                // downX and downY are overwritten only after the double-tap test, because that
                // test compares against the previous touch.
                downX = anchorX;
                downY = anchorY;
                // This uses anchorY, so it must follow the assignments above that set anchorY to
                // this touch.
                inBottomZone = anchorY > BrowserActivity.webViewScreenBottom;
                sideMenuTriggered = false;
                topMenuTriggered = false;
                break;
            case MotionEvent.ACTION_UP: // 1
                if (!hasFocus()) requestFocusSafe(View.FOCUS_UP);
                upX = event.getRawX();
                upY = event.getRawY();
                // The dirty flag clears only on a quick tap: the finger lifts within iconSize of
                // where it went down, less than 501 ms after the down.
                if (pageState.dirty && Math.abs(upX - downX) < BrowserActivity.iconSize &&
                        Math.abs(upY - downY) < BrowserActivity.iconSize &&
                        System.currentTimeMillis() - lastTouchTime < 501) {
                    pageState.dirty = false;
                }
                // gestureState is 1 after a double tap alone, and 2 once a zoom step ran.
                if (gestureState > 0) {
                    if (BrowserActivity.handler != null) {
                        Message msg = BrowserActivity.handler.obtainMessage(105, this);
                        // Message 105 goes out 600 ms after any one-finger zoom gesture ends,
                        // whether or not it zoomed.
                        BrowserActivity.handler.sendMessageDelayed(msg, 600);
                    }
                    if (gestureState > 1) {
                        // The page fixes run only when a zoom step actually happened.
                        gestureState = -1;
                        applyPageFixes();
                        if (Build.VERSION.SDK_INT < 19) {
                            // Before API 19, the ACTION_UP that ends a zoom is consumed and not
                            // passed to the WebView.
                            return true;
                        }
                    }
                    // The gesture always ends with gestureState at -1.
                    gestureState = -1;
                } else if (multiTouch) {
                    // After a multi-finger gesture, the page fixes run once and multiTouch is
                    // reset.
                    applyPageFixes();
                    multiTouch = false;
                }
                break;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Ignores NullPointerExceptions thrown by the WebView on focus changes.
     */
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        try {
            super.onWindowFocusChanged(hasWindowFocus);
        } catch (NullPointerException ignored) {
        }
    }

    /**
     * Clears the tab's restored picture flag before paging down.
     */
    @Override
    public boolean pageDown(boolean bottom) {
        pageState.restoredPicture = false;
        return super.pageDown(bottom);
    }

    /**
     * Clears the tab's restored picture flag before paging up.
     */
    @Override
    public boolean pageUp(boolean top) {
        pageState.restoredPicture = false;
        return super.pageUp(top);
    }

    /**
     * {@inheritDoc} Only pauses the timers if they were resumed.
     */
    @Override
    public void pauseTimers() {
        // timersResumed is static and starts false, so pauseTimers does nothing until resumeTimers
        // has run once. WebView timers are process-wide, which matches the static flag.
        if (timersResumed) {
            timersResumed = false;
            try {
                super.pauseTimers();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * {@inheritDoc} Only resumes the timers if they were paused.
     */
    @Override
    public void resumeTimers() {
        if (!timersResumed) {
            // The flag is set before the call, so if super.resumeTimers throws, the flag still
            // reads resumed.
            timersResumed = true;
            super.resumeTimers();
        }
    }

    /**
     * Returns null if saving the state fails.
     */
    @Override
    public WebBackForwardList saveState(Bundle outState) {
        try {
            return super.saveState(outState);
        } catch (Exception ignored) {
        }
        // On failure the result is null, so callers must handle null.
        return null;
    }

    /**
     * Sets the tab's options for the given URL, restoring the default settings once the host
     * differs from the pending one.
     *
     * @param url the URL whose host is compared with the pending one
     */
    public void setOptionsBasedOnURL(String url) {
        // A blank URL turns JavaScript on and arms a reload. pendingUrl is cleared so that the
        // next lines record this URL's host.
        if (BrowserActivity.isBlankUrl(url)) {
            pageState.javaScriptOn = true;
            pageState.reloadRequested = true;
            pageState.pendingUrl = null;
            try {
                getSettings().setJavaScriptEnabled(true);
            } catch (Exception ignored) {
            }
        }

        String webAddress = BrowserActivity.getHost(url);

        // The first call after a reload request records the host. The first later call with a
        // different host turns the tab's overrides off and restores JavaScript and image blocking
        // from the preferences.
        if (pageState.reloadRequested) {
            if (pageState.pendingUrl == null) {
                pageState.pendingUrl = webAddress;
            } else if (!webAddress.equals(pageState.pendingUrl)) {
                pageState.reloadRequested = false;
                pageState.javaScriptOn = false;
                pageState.imagesUnblocked = false;
                pageState.pluginsOn = false;
                pageState.pendingUrl = null;
                try {
                    pageState.syncPluginState();
                    WebSettings settings = getSettings();
                    settings.setBlockNetworkImage(BrowserActivity.prefs.getBoolean("blockimages", false));
                    settings.setJavaScriptEnabled(BrowserActivity.prefs.getBoolean("JavaScript", true));
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Wrapper for {@link #setZoomControls} that ignores any exception.
     *
     * @param visible {@code true} to show controls, {@code false} to hide them
     */
    public void setZoomControlVisibility(boolean visible) {
        try {
            setZoomControls(visible);
        } catch (Exception ignored) {
        }
    }

    /**
     * Stops loading the current web page.
     */
    @Override
    public void stopLoading() {
        try {
            super.stopLoading();
            // These run only if super.stopLoading() returned normally.
            pageState.finished = true;
            pageState.setProgress(100);
        } catch (Exception ignored) {
        }
    }

    /**
     * Zooms in and applies the page fixes.
     *
     * @return {@code true} if the zoom was actually changed
     */
    @Override
    public boolean zoomIn() {
        try {
            boolean zoomed = super.zoomIn();
            // Page fixes run after every successful zoom step, and the step's result is returned.
            // A NullPointerException gives false.
            applyPageFixes();
            return zoomed;
        } catch (NullPointerException ignored) {
        }
        return false;
    }

    /**
     * Zooms out and applies the page fixes.
     *
     * @return {@code true} if the zoom was actually changed
     */
    @Override
    public boolean zoomOut() {
        try {
            boolean zoomed = super.zoomOut();
            // Page fixes run after every successful zoom step, and the step's result is returned.
            // A NullPointerException gives false.
            applyPageFixes();
            return zoomed;
        } catch (NullPointerException ignored) {
        }
        return false;
    }
}
