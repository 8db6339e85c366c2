/*
 * Connects one browser tab's WebView to the activity. Page progress, titles and URLs go to the
 * tab, and visits go to the history list. JavaScript alert, confirm and prompt calls become
 * AlertDialogs whose listeners answer the JsResult, with a time-based pause for bursts of dialogs.
 * Popup requests are honoured only for the selected tab and, unless user-motivated, are blocked or
 * offered in a dialog depending on the "blockpopups" preference. Window, focus and custom-view
 * events are posted as numbered messages to the activity's static handler, and file chooser
 * callbacks wait in static activity fields until request 901 returns.
 */
package org.fenmedex;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.widget.EditText;

import java.util.ArrayList;

import unnamed.BrowserTab;
import unnamed.HistorySidebarAdapter;
import unnamed.JsConfirmCancelListener;
import unnamed.JsDialogCancelListener;
import unnamed.JsMessageResendListener;
import unnamed.JsMessageSendListener;
import unnamed.JsPromptCancelListener;
import unnamed.JsPromptConfirmListener;
import unnamed.JsSuppressDialogListener;

public final class ChromeClient extends WebChromeClient {
    private BrowserTab tab;

    /**
     * Read by createJsDialogBuilder: while true, dialogs within 60 s of lastDialogTime are
     * cancelled. It is cleared whenever a builder is made.
     */
    private boolean suppressDialogs;
    /**
     * Static, so every ChromeClient shares the activity given to the most recent constructor.
     */
    private static BrowserActivity activity;
    /**
     * Time in ms of the last JS dialog actually shown; it drives both the 15 s window for offering
     * the pause button and the 60 s suppression window.
     */
    private long lastDialogTime;

    public ChromeClient(final BrowserActivity activity, final BrowserTab browserTab) {

        ChromeClient.activity = activity;
        tab = browserTab;

    }

    /**
     * Returns null when dialogs are paused, after cancelling the result so the page's script gets
     * an answer. Otherwise it clears the pause and returns a fresh builder. Example: paused with
     * lastDialogTime 10000, a call at 50000 (40 s later) is cancelled, while one at 80000 (70 s
     * later) resets suppressDialogs and is shown. A cancelled call does not update lastDialogTime,
     * so the 60 s window counts from the last shown dialog.
     */
    private final AlertDialog.Builder createJsDialogBuilder(final long now, final JsResult result) {

        AlertDialog.Builder dialogBuilder = null;

        // JS popups can be disabled by clicking neutral button in last dialog
        if (this.suppressDialogs && now - this.lastDialogTime < 60000L) {
            result.cancel();
        } else {
            this.suppressDialogs = false;
            dialogBuilder = new AlertDialog.Builder(activity);
        }

        return dialogBuilder;

    }

    /**
     * The title is the URL's host (or "" through hostOrDefault) plus the dialog type. OK goes to
     * JsPromptConfirmListener with the edit text, which is null for alert and confirm, and backing
     * out goes to JsDialogCancelListener.
     */
    private final void showJsDialog(final AlertDialog.Builder dialogBuilder, final String url,
        final String jsDialogType, final String message, final EditText editText, final long now,
        final JsResult result) {

        dialogBuilder.setTitle(BrowserActivity.hostOrDefault(url, "") +
            " JavaScript " + jsDialogType).setMessage(message).
            setPositiveButton(android.R.string.ok, new JsPromptConfirmListener(this,
             editText, result)).
            setOnCancelListener(new JsDialogCancelListener(this, result));

        // The pause button appears only when this dialog comes less than 15 s after the previous
        // one, e.g. 12 s after but not 20 s after; with lastDialogTime still 0 the gap is huge, so
        // the first dialog never has it.
        if (now - this.lastDialogTime < 15000L)
            dialogBuilder.setNeutralButton("Pause these popups", new
             JsSuppressDialogListener(this, result));

        // Stored before showing so the next dialog measures its gap from this one.
        this.lastDialogTime = now;

        final AlertDialog jsDialog = dialogBuilder.show();

        // show the keyboard for the prompt's input field
        if (editText != null) jsDialog.getWindow().setSoftInputMode(WindowManager.
            LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

    }

    /**
     * When the activity's handler exists, the message and the opener tab go to it as message 120
     * in a two-item list. Otherwise a tab is added here, its WebView is put into the
     * WebViewTransport carried in resultMsg.obj, and sending resultMsg lets WebView load the popup
     * into it.
     */
    public void openNewWindow(final Message resultMsg) {

        final ArrayList<Object> objList = new ArrayList<>(2);
        objList.add(resultMsg);
        objList.add(tab);
        if (BrowserActivity.handler != null) {
            BrowserActivity.handler.sendMessage(BrowserActivity.handler.obtainMessage(
                120, objList));
        } else {
          final BrowserTab newTab = activity.addTab("no", true, tab);
            final WebView.WebViewTransport transport = (WebView.WebViewTransport)
                resultMsg.obj;
            transport.setWebView(newTab.webView);
            // Must follow setWebView, because WebView reads the transport when this message
            // arrives.
            resultMsg.sendToTarget();
        }

    }

    public void setSuppressDialogs(final boolean suppress) {

        suppressDialogs = suppress;

    }

    @Override
    public final void getVisitedHistory(final ValueCallback<String[]> callback) {

        // Supplies the history list's URLs, which WebView uses to mark visited links.
        callback.onReceiveValue(HistorySidebarAdapter.getUrls());

    }

    @Override
    public final void onCloseWindow(final WebView window) {

        // Message 119 with this tab; nothing is sent when no tab is bound.
        if (tab != null) BrowserActivity.handler.sendMessage(BrowserActivity.handler.
            obtainMessage(119, tab));

    }

    @Override
    public final boolean onConsoleMessage(final ConsoleMessage consoleMessage) {

        // Returning true marks every console message as handled, so the default handling is
        // skipped.
        return true;

    }

    /**
     * Background tabs never open popups, and false tells WebView that no window was created.
     * User-motivated requests open at once. Others are blocked with a toast or, when blocking is
     * off, the user is asked, and true is returned while that dialog's listeners hold resultMsg.
     */
    public final boolean onCreateWindow(final WebView webview, final boolean dialog,
        boolean userMotivated, final Message resultMsg) {

        if (!tab.selected) return false;

        if (Build.VERSION.SDK_INT > 20) {
            // A marker "nbmlet:<tabId>\n<millis>" in contextUrl counts as a user gesture for the
            // named tab within 7 s of its timestamp. The tab id sits between the 7-character
            // prefix and the newline. For example, "nbmlet:t3\n1000" read at 5000 ms makes a popup
            // from tab t3 user-motivated.
            if (BrowserActivity.contextUrl != null &&
             BrowserActivity.contextUrl.startsWith("nbmlet:")) {
                final int pos = BrowserActivity.contextUrl.indexOf('\n');
                if (pos > 0 &&
                 BrowserActivity.contextUrl.substring(7, pos).equals(tab.getTabId())) {
                    final long time = System.currentTimeMillis();
                    // The text after the newline must parse as a millisecond timestamp.
                    final long lastTime = Long.valueOf(BrowserActivity.contextUrl.
                        substring(pos + 1));
                    if (time - lastTime < 7000L) userMotivated = true;
                }
            }
        }

        if (userMotivated) {
            openNewWindow(resultMsg);
            return true;
        }

        // The preference defaults to true, so without a stored value popups are blocked.
        if (BrowserActivity.prefs.getBoolean("blockpopups", true)) {
            activity.showToast("Blocking popup.");
            return false;
        } else {
            // show dialog when a site opens a popup window without user's motivation
            new AlertDialog.Builder(activity).setMessage("Allow site to display a popup window?").
                setPositiveButton(android.R.string.ok, new JsMessageResendListener(this, resultMsg)).
                setNegativeButton(android.R.string.cancel, new JsMessageSendListener(this, resultMsg)).
                show();
        }

        return true;

    }

    @Override
    public final void onExceededDatabaseQuota(final String url, final String databaseIdentifier,
        final long currentQuota, final long estimatedSize, final long totalUsedQuota,
        final WebStorage.QuotaUpdater quotaUpdater) {

        // Asks for 1.5 times the estimated size, capped at 524288 bytes: an estimate of 100000
        // gives 150000, while 400000 would give 600000 and is cut to 524288. currentQuota and
        // totalUsedQuota are not consulted.
        long newQuota = (long) (estimatedSize * 1.5);
        if (newQuota > 512 * 1024) newQuota = 512 * 1024;

        quotaUpdater.updateQuota(newQuota);

    }

    @Override
    public final void onHideCustomView() {

        if (Build.VERSION.SDK_INT > 19) {
            try {
                  // contextUrl may be null; the catch then skips only message 1222, and message
                  // 116 is sent regardless.
                  if (BrowserActivity.contextUrl.startsWith("s:")) {
                    BrowserActivity.handler.sendEmptyMessage(1222);
                }
            } catch (final NullPointerException e) { }
        }

        // Sent after the optional 1222, so the handler's queue holds that one first.
        BrowserActivity.handler.sendEmptyMessage(116);

    }

    @Override
    public final boolean onJsAlert(final WebView webView, final String url,
        final String message, final JsResult result) {

        // One timestamp is shared by the suppression check and the stored lastDialogTime so both
        // agree.
        final long now = System.currentTimeMillis();

        final AlertDialog.Builder dialogBuilder =
            createJsDialogBuilder(now, result);
        if (dialogBuilder != null) showJsDialog(dialogBuilder, url, "alert", message,
            null, now, result);

        // Always true: WebView then waits for the JsResult, which the dialog listeners or the
        // cancel in createJsDialogBuilder answer.
        return true;

    }

    @Override
    public final boolean onJsConfirm(final WebView webView, final String url,
        final String message, final JsResult result) {

        final long now = System.currentTimeMillis();

        final AlertDialog.Builder dialogBuilder = createJsDialogBuilder(now, result);
        if (dialogBuilder != null) {
            // Only confirm and prompt add a Cancel button; an alert has OK alone.
            dialogBuilder.setNegativeButton(android.R.string.cancel, new JsConfirmCancelListener(
                this, result));
            showJsDialog(dialogBuilder, url, "confirm", message, null, now, result);
        }

        return true;

    }

    @Override
    public final boolean onJsPrompt(final WebView webView, final String url,
        final String message, final String defaultValue, final JsPromptResult result) {

        final long now = System.currentTimeMillis();

        final AlertDialog.Builder dialogBuilder = createJsDialogBuilder(now, result);
        if (dialogBuilder != null) {
            // The field starts with the page's default value, all selected so typing replaces it.
            final EditText editText = new EditText(activity);
            editText.setText(defaultValue);
            editText.selectAll();
            dialogBuilder.setView(editText).setNegativeButton(android.R.string.cancel,
                new JsPromptCancelListener(this, result));
            showJsDialog(dialogBuilder, url, "prompt", message, editText, now, result);
        }

        return true;

    }

    @Override
    public final void onProgressChanged(final WebView webview, final int newProgress) {

        tab.setProgress(newProgress);

    }

    @Override
    public final void onReceivedTitle(final WebView webView, final String title) {

        // The tab's URL is refreshed from the WebView when one is available; a null URL leaves the
        // stored one.
        try {
            final String url = webView.getUrl();
            if (url != null) tab.setUrl(url);
        } catch (final NullPointerException e) { }

        tab.setTitle(title);

        // Visits are recorded only while saveHistory is set, and only for non-blank URLs,
        // using the URL stored just above.
        if (BrowserActivity.saveHistory && !BrowserActivity.isBlankUrl(tab.url)) {
            HistorySidebarAdapter.addVisit(tab.url, title);
        }

    }

    @Override
    public final void onRequestFocus(final WebView window) {

        // Message 121 asks the activity to bring this background tab forward; an already selected
        // tab sends nothing.
        if (!tab.selected) BrowserActivity.handler.sendMessage(BrowserActivity.handler.obtainMessage(
            121, tab));

    }

    public final void onSelectionDone(final WebView v) {

        tab.needsRefresh = false;

    }

    @Override
    public final void onShowCustomView(final View view, final int requestedOrientation,
        final CustomViewCallback callback) {

        // Fullscreen views are shown only for the selected tab; for a background tab the request
        // is ignored and the callback is left untouched.
        if (tab.selected) activity.showCustomView(view, requestedOrientation, callback);

    }

    @Override
    public final void onShowCustomView(final View view, final CustomViewCallback callback) {

        // The older overload passes SCREEN_ORIENTATION_UNSPECIFIED, so no orientation is forced.
        if (tab.selected) activity.showCustomView(view,
            ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, callback);

    }

    @Override
    public final boolean onShowFileChooser(final WebView webView,
        final ValueCallback<Uri[]> filePathCallback, final FileChooserParams fileChooserParams) {

        // When requestStoragePermission returns true, no chooser opens and false tells WebView the
        // callback was not kept.
        if (activity.requestStoragePermission("upload", true)) return false;

        // A callback still pending from an earlier chooser is answered with null first, since the
        // static field holds only one.
        if (BrowserActivity.fileUploadCallbackLollipop != null) {
            BrowserActivity.fileUploadCallbackLollipop.onReceiveValue(null);
            BrowserActivity.fileUploadCallbackLollipop = null;
        }
        // The activity answers this callback when request 901 returns.
        BrowserActivity.fileUploadCallbackLollipop = filePathCallback;

        try {
            activity.startActivityForResult(fileChooserParams.createIntent(), 901);
            return true;
        } catch (final ActivityNotFoundException e) {
            // With no app to handle the intent the callback is dropped; returning false tells
            // WebView it was not kept.
            BrowserActivity.fileUploadCallbackLollipop = null;
            activity.showToast("Cannot open file chooser.");
            return false;
        }

    }

    public final void openFileChooser(final ValueCallback<Uri> uploadMsg) {

        // Both shorter overloads delegate to the three-argument one with empty accept type and
        // capture.
        openFileChooser(uploadMsg, "", "");

    }

    public final void openFileChooser(final ValueCallback<Uri> uploadMsg,
        final String acceptType) {

          openFileChooser(uploadMsg, "", "");

    }

    // Not marked @Override: the public SDK hides this callback, which older WebViews still call.
    public final void openFileChooser(final ValueCallback<Uri> uploadMsg,
        String acceptType, final String capture) {

        // A background tab gets null at once. Only one callback is kept: an older one is
        // answered with null.
        if (!tab.selected) {
            uploadMsg.onReceiveValue(null);
        } else {
            if (BrowserActivity.fileUploadCallback != null) BrowserActivity.fileUploadCallback.onReceiveValue(null);
            BrowserActivity.fileUploadCallback = uploadMsg;
            // Any openable content of any type is offered; the result arrives as request 901, the
            // same code the newer callback uses.
            final Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("*/*");
            activity.showToast("Not all file choosers work");
            activity.startActivityForResult(Intent.createChooser(i,
                "OI File Manager (free, open source) works!"), 901);
        }

    }

}
