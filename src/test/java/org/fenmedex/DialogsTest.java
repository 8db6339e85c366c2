/*
 * Exercises the dialogs a page can raise, in one sequence on one tab: JavaScript alerts, confirms
 * and prompts, popup windows, HTTP sign-in, certificate errors, mixed content, form resubmission
 * and the file chooser. Each case calls the tab's WebChromeClient or WebViewClient as the engine
 * would, answers the latest AlertDialog through Browser.answer and checks the callback the client
 * was handed. The JavaScript results are gathered in call order, so the indexes used in later
 * checks refer to that order.
 */
package org.fenmedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.HttpAuthHandler;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

    /**
     * Confirmed results in call order: "ok" followed by the prompt's text, which is null when no
     * text was typed.
     */
    private final List<String> answers = new ArrayList<>();
    /**
     * Every result handed out, indexed by call order, so that cancellations can be checked through
     * their shadows.
     */
    private final List<JsPromptResult> results = new ArrayList<>();

    /** A result that notes its answer: Robolectric's JsResult keeps a cancel to itself. */
    private JsPromptResult result() {
        // The lambda is the result's receiver, and the cast recovers the prompt result so the
        // typed text can be read.
        JsPromptResult result = new JsPromptResult(r -> answers.add("ok " + ((JsPromptResult) r).getStringResult()));
        results.add(result);
        return result;
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static Message newWindow(WebView webView) {
        // onCreateWindow expects a message whose obj is a WebViewTransport for the new view to be
        // placed in.
        return Message.obtain(new Handler(Looper.getMainLooper()), 0, webView.new WebViewTransport());
    }

    @Test
    @SuppressWarnings("deprecation")
    public void pageDialogsAskAndAnswer() {
        BrowserActivity activity = Browser.start(Browser.launcher()).get();
        Browser.go("https://page.test/form");
        Browser.visit(BrowserActivity.currentTab, "Form");
        WebView webView = BrowserActivity.currentTab.webView;
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // alert, then a second one offers to pause them, after which they are answered unseen
        chrome.onJsAlert(webView, "https://page.test/form", "hello", result());
        assertEquals("page.test JavaScript alert", shadowOf(dialog()).getTitle().toString());
        Browser.answer(null, DialogInterface.BUTTON_POSITIVE);
        chrome.onJsConfirm(webView, "https://page.test/form", "sure?", result());
        Browser.answer(null, DialogInterface.BUTTON_NEGATIVE);
        chrome.onJsPrompt(webView, "https://page.test/form", "name?", "x", result());
        Browser.answer("Ann", DialogInterface.BUTTON_POSITIVE);
        chrome.onJsAlert(webView, "https://page.test/form", "again", result());
        // The neutral button on the repeated alert is the offer to pause, and choosing it cancels
        // this alert as well.
        Browser.answer(null, DialogInterface.BUTTON_NEUTRAL);
        AlertDialog last = dialog();
        chrome.onJsAlert(webView, "https://page.test/form", "unseen", result());
        // A paused alert raises no new dialog, so the latest one is still the last one shown.
        assertSame(last, dialog());
        assertEquals("[ok null, ok Ann]", answers.toString());
        // Indexes 1, 3 and 4 are the refused confirm, the alert answered with the pause and the
        // one answered unseen.
        for (int i : new int[] {1, 3, 4}) assertTrue(shadowOf(results.get(i)).wasCancelled());

        // popups: blocked, asked, or opened when the user asked for them
        assertFalse(chrome.onCreateWindow(webView, false, false, newWindow(webView)));
        assertEquals("Blocking popup.", ShadowToast.getTextOfLatestToast());
        BrowserActivity.putBoolPref("blockpopups", false);
        // Once popups are allowed the user is asked first, and confirming opens a second tab.
        assertTrue(chrome.onCreateWindow(webView, false, false, newWindow(webView)));
        Browser.answer(null, DialogInterface.BUTTON_POSITIVE);
        Browser.settle();
        assertEquals(2, BrowserActivity.tabs.size());
        // The first tab is selected again so that the calls which follow act on it.
        BrowserActivity.tabs.get(0).select(false);
        // The third argument marks a user gesture, so the window opens without any dialog being
        // answered.
        assertTrue(chrome.onCreateWindow(webView, false, true, newWindow(webView)));
        Browser.settle();
        assertEquals(3, BrowserActivity.tabs.size());
        BrowserActivity.tabs.get(0).select(false);

        // HTTP sign-in
        final String[] signedIn = new String[1];
        client.onReceivedHttpAuthRequest(webView, new HttpAuthHandler() {
            @Override
            public void proceed(String user, String password) {
                signedIn[0] = user + ":" + password;
            }
        }, "page.test", "members");
        // The title joins the host and the realm.
        assertEquals("Sign in to page.test - members", shadowOf(dialog()).getTitle().toString());
        ((EditText) shadowOf(dialog()).getView().findViewById(R.id.username_edit)).setText("ann");
        ((EditText) shadowOf(dialog()).getView().findViewById(R.id.password_edit)).setText("pw");
        Browser.answer(null, DialogInterface.BUTTON_POSITIVE);
        // Confirming passes both typed fields to the handler's proceed.
        assertEquals("ann:pw", signedIn[0]);

        // certificate errors: blocked, allowed, or asked, as securitywarningmode says
        final List<String> ssl = new ArrayList<>();
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void proceed() {
                ssl.add("proceed");
            }

            @Override
            public void cancel() {
                ssl.add("cancel");
            }
        };
        SslError error = new SslError(SslError.SSL_UNTRUSTED, (android.net.http.SslCertificate) null, "https://page.test/form");
        // Mode 0 cancels and mode 1 proceeds without a dialog. Mode 2 asks, and confirming
        // proceeds, which gives the list checked below.
        BrowserActivity.putStringPref("securitywarningmode", "0");
        client.onReceivedSslError(webView, handler, error);
        BrowserActivity.putStringPref("securitywarningmode", "1");
        client.onReceivedSslError(webView, handler, error);
        BrowserActivity.putStringPref("securitywarningmode", "2");
        BrowserActivity.currentTab.url = "https://other.test/";
        client.onReceivedSslError(webView, handler, error);
        assertEquals("Security Error", shadowOf(dialog()).getTitle().toString());
        Browser.answer(null, DialogInterface.BUTTON_POSITIVE);
        assertEquals("[cancel, proceed, proceed]", ssl.toString());

        // an insecure element on a secure page
        BrowserActivity.currentTab.setUrl("https://secure.test/");
        // An http resource loaded while the tab is on an https address raises the toast.
        client.onLoadResource(webView, "http://plain.test/a.js");
        assertEquals("Site has insecure elements.", ShadowToast.getTextOfLatestToast());

        // form resubmission
        final List<String> form = new ArrayList<>();
        Handler target = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                form.add(msg.what == 1 ? "resend" : "dont");
            }
        };
        // The first message is the one not to resend and the second the one to resend. Their what
        // values tell them apart in the handler.
        client.onFormResubmission(webView, target.obtainMessage(0), target.obtainMessage(1));
        Browser.answer(null, DialogInterface.BUTTON_POSITIVE);
        // The chosen message is delivered through the main looper, so it must run before form is
        // checked.
        Browser.settle();
        assertEquals("[resend]", form.toString());

        // file chooser
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // The params describe a plain request to open one file of any type. True tells the engine
        // the callback will be answered later.
        assertTrue(chrome.onShowFileChooser(webView, uris -> { }, new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[] {"*/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
        }));
        org.robolectric.shadows.ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(901, chooser.requestCode);
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.intent.getAction());
    }
}
