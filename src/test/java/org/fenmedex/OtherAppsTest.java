/*
 * Checks how addresses cross between the browser and other apps. Non-web schemes typed into the
 * URL field leave as intents. Intent links inside pages go to their fallback or to a market
 * search. VIEW and web-search intents from outside open a tab or a search. Outgoing intents come
 * off the shadow activity's started-activity queue one per call, so each check directly follows
 * the step that produced it.
 */
package org.fenmedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.SearchManager;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.WebView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OtherAppsTest {

    @Test
    public void otherAppsTakeTheirAddressesAndHandOnTheirs() {
        ActivityController<BrowserActivity> controller = Browser.start(Browser.launcher());
        BrowserActivity activity = controller.get();
        BrowserActivity.putStringPref("searchURL", "http://search.test/?q=");

        // A mailto address leaves as a SENDTO intent carrying the same data.
        Browser.go("mailto:me@mail.test");
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:me@mail.test", mail.getDataString());
        Browser.go("ftp://files.test/pub/");
        assertEquals("ftp://files.test/pub/", shadowOf(activity).getNextStartedActivity().getDataString());
        // Read storage permission is granted first; the file address then opens a GET_CONTENT
        // picker instead of loading.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Browser.go("file://" + activity.getFilesDir().getAbsolutePath());
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(activity).getNextStartedActivity().getAction());
        // With activity resolution checked, no app takes the ftp intent, so a toast reports it.
        // The check is turned off again so later starts are only recorded.
        shadowOf(activity.getApplication()).checkActivities(true);
        Browser.go("ftp://files.test/pub/");
        assertEquals("No FTP app found.", ShadowToast.getTextOfLatestToast());
        shadowOf(activity.getApplication()).checkActivities(false);

        // an intent: link that no app takes loads its fallback address
        WebView webView = BrowserActivity.currentTab.webView;
        // The percent-encoded fallback is decoded and loaded in the current tab. The method
        // returns true because the browser handled the link itself.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView,
                "intent://scan/#Intent;scheme=zxing;package=com.example.scanner;S.browser_fallback_url=http%3A%2F%2Ffallback.test%2F;end"));
        assertEquals("http://fallback.test/", BrowserActivity.currentTab.url);
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView,
                "intent://scan/#Intent;scheme=zxing;package=com.example.scanner;end"));
        // With no fallback, the intent's package is looked up through a market search for that
        // package name.
        assertEquals("market://search?q=pname:com.example.scanner", shadowOf(activity).getNextStartedActivity().getDataString());
        // a fallback that is no web address is not opened
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView,
                "intent://scan/#Intent;scheme=zxing;S.browser_fallback_url=file%3A%2F%2F%2Fdata%2Fsecret;end"));
        // A fallback that is no web address is not loaded as given; the web view receives it
        // behind a WARNING: prefix.
        assertEquals("WARNING:file:///data/secret", shadowOf(webView).getLastLoadedUrl());

        // another app's address opens in a new tab; back closes it and returns to that app
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://from.app.test/")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        Browser.settle();
        assertEquals(2, BrowserActivity.tabs.size());
        assertEquals("http://from.app.test/", BrowserActivity.currentTab.url);
        Browser.press(activity, KeyEvent.KEYCODE_BACK);
        assertEquals(1, BrowserActivity.tabs.size());
        assertTrue(shadowOf(activity).isTaskMovedToBack());

        // A web-search query goes through searchURL, with its space encoded as plus.
        controller.newIntent(new Intent(Intent.ACTION_WEB_SEARCH).putExtra(SearchManager.QUERY, "blue whales"));
        Browser.settle();
        assertEquals("http://search.test/?q=blue+whales", BrowserActivity.currentTab.url);

        // another app's script address is not run in the open page
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("javascript:alert(document.cookie)")));
        Browser.settle();
        // The last loaded URL is still the search page, so the script address was not loaded into
        // the tab.
        assertEquals("http://search.test/?q=blue+whales", shadowOf(BrowserActivity.currentTab.webView).getLastLoadedUrl());
    }
}
