/*
 * Checks what the items of the page's and the URL field's context menus do. Each press sets the
 * web view's hit-test result to a type and extra and then triggers an item by id, so the menu is
 * built for that kind of target. The clipboard, the tab's address or the started activity shows
 * the effect.
 */
package org.fenmedex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class ContextMenuTest {

    private static void pressOn(WebView webView, int type, String extra, int id) {
        // The menu reads the hit-test result when it is built, so the result must be set before
        // choosing.
        shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(type, extra));
        Browser.choose(webView, id);
    }

    @Test
    public void pageAndUrlFieldMenus() {
        BrowserActivity activity = Browser.start(Browser.launcher()).get();
        WebView webView = BrowserActivity.currentTab.webView;
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);

        pressOn(webView, WebView.HitTestResult.SRC_ANCHOR_TYPE, "http://link.test/a", 3);
        assertEquals("http://link.test/a", clipboard.getText().toString());
        pressOn(webView, WebView.HitTestResult.SRC_ANCHOR_TYPE, "http://link.test/a", 0);
        assertEquals("http://link.test/a", BrowserActivity.currentTab.url);

        pressOn(webView, WebView.HitTestResult.IMAGE_TYPE, "http://link.test/i.png", 5);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertEquals("http://link.test/i.png", share.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));

        // This item copies the email address without the query part after the question mark.
        pressOn(webView, WebView.HitTestResult.EMAIL_TYPE, "me@mail.test?subject=hi", 223);
        assertEquals("me@mail.test", clipboard.getText().toString());
        pressOn(webView, WebView.HitTestResult.EMAIL_TYPE, "me@mail.test", 224);
        // The other email item copies it with a mailto: prefix in front.
        assertEquals("mailto:me@mail.test", clipboard.getText().toString());
        pressOn(webView, WebView.HitTestResult.PHONE_TYPE, "5550100", 3);
        assertEquals("5550100", clipboard.getText().toString());
        pressOn(webView, WebView.HitTestResult.GEO_TYPE, "1 Main St", 3);
        assertEquals("1 Main St", clipboard.getText().toString());

        // an image link asks the engine for the link's address; the answer is copied
        pressOn(webView, WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE, "http://link.test/i.png", 103);
        HashMap<String, Object> map = new HashMap<>();
        map.put("webview", webView);
        // The test plays the engine's reply to the request. arg1 repeats the chosen item's id, the
        // map carries the web view that asked, and the link travels in the data under "url".
        android.os.Message answer = BrowserActivity.handler.obtainMessage(100, 103, 0, map);
        Bundle data = new Bundle();
        data.putString("url", "http://link.test/target");
        answer.setData(data);
        answer.sendToTarget();
        // The message is handled only once the main looper runs.
        Browser.settle();
        assertEquals("http://link.test/target", clipboard.getText().toString());

        // the URL field's own menu
        BrowserActivity.urlField.setText("http://field.test");
        Browser.choose(BrowserActivity.urlField, 303);
        assertEquals("http://field.test", clipboard.getText().toString());
        clipboard.setText("pasted.test");
        Browser.choose(BrowserActivity.urlField, 306);
        assertEquals("http://pasted.test", BrowserActivity.currentTab.url);
    }
}
