/*
 * Walks from the bottom bar's options button into PrefsActivity and its browser-data screen. It
 * then writes preferences through BrowserActivity's static setters and checks that each takes
 * effect on the current tab's WebSettings, tab button, user-agent button, window flags, history
 * and cookies. Every assertion directly follows its put call with no settle step, so each change
 * is expected to apply synchronously.
 */
package org.fenmedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceScreen;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.HistorySidebarAdapter;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void settingsOpenFromTheBottomBarAndReachTheTabs() {
        BrowserActivity activity = Browser.start(Browser.launcher()).get();
        activity.showToolbars();
        Browser.click(activity, R.id.btOptions);
        // The options button starts an activity instead of showing a panel; the shadow records
        // that Intent, which is checked and then used to build PrefsActivity itself.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(PrefsActivity.class.getName(), opened.getComponent().getClassName());
        PrefsActivity prefsActivity = Robolectric.buildActivity(PrefsActivity.class, opened).setup().get();
        // PrefsActivity has no plugins key; on the browser-data screen clearcookiesnow exists and
        // saveformdata does not.
        assertNull(prefsActivity.findPreference("plugins"));
        PreferenceScreen data = (PreferenceScreen) prefsActivity.findPreference("browserdata");
        assertEquals(PrefsActivityBrowserData.class.getName(), data.getIntent().getComponent().getClassName());
        PrefsActivityBrowserData dataActivity = Robolectric.buildActivity(PrefsActivityBrowserData.class, data.getIntent()).setup().get();
        assertNotNull(dataActivity.findPreference("clearcookiesnow"));
        assertNull(dataActivity.findPreference("saveformdata"));

        // settings is read once and kept, so the asserts below pass only if each preference change
        // is applied to this same WebSettings object.
        WebSettings settings = BrowserActivity.currentTab.webView.getSettings();
        BrowserActivity.putBoolPref("JavaScript", false);
        assertFalse(settings.getJavaScriptEnabled());
        BrowserActivity.putBoolPref("blockimages", true);
        assertTrue(settings.getBlockNetworkImage());
        BrowserActivity.putStringPref("textsize", "LARGER");
        assertEquals(WebSettings.TextSize.LARGER, settings.getTextSize());
        // numTabRows is stored as the string "3", yet it must arrive as the int 3 in the tab
        // button's max lines.
        BrowserActivity.putStringPref("numTabRows", "3");
        assertEquals(3, BrowserActivity.currentTab.tabButton.getMaxLines());

        BrowserActivity.putBoolPref("useragent", true);
        // With useragent on, the agent string must contain X11; Linux, and the portrait toggle's
        // label must carry exactly one UnderlineSpan over characters 0 to 1.
        assertTrue(settings.getUserAgentString().contains("X11; Linux"));
        Button userAgent = activity.findViewById(R.id.btToggleUserAgentPortrait);
        assertEquals(1, ((Spanned) userAgent.getText()).getSpans(0, 1, UnderlineSpan.class).length);

        BrowserActivity.putBoolPref("fullscreen", true);
        // FLAG_FULLSCREEN is one bit of the window's flags, so it is tested with a mask rather
        // than by equality.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

        Browser.go("kept.test");
        Browser.visit(BrowserActivity.currentTab, "Kept");
        assertTrue(HistorySidebarAdapter.containsUrl("http://kept.test"));
        // Turning savehistory off also empties history already stored, not just later recording:
        // kept.test, recorded just above, is gone.
        BrowserActivity.putBoolPref("savehistory", false);
        assertEquals(0, HistorySidebarAdapter.getUrls().length);

        CookieManager.getInstance().setCookie("http://kept.test", "a=1");
        // clearcookiesnow acts as a command rather than a setting: writing true removes the cookie
        // set for kept.test one line earlier.
        BrowserActivity.putBoolPref("clearcookiesnow", true);
        assertNull(CookieManager.getInstance().getCookie("http://kept.test"));
    }
}
