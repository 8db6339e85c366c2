/*
 * Checks three kinds of display state. A video's custom view from the web chrome client takes the
 * window and sets the fullscreen flag. The fullscreen and desktop toggles underline their own
 * labels while on. The bottomlabels preference hides the label text but keeps the icons. The two
 * helpers read this state back from the window flags and from the button text spans.
 */
package org.fenmedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FullscreenTest {

    /**
     * True only when the text is a Spanned holding at least one UnderlineSpan; plain String text
     * counts as not underlined.
     */
    private static boolean underlined(Button button) {
        return button.getText() instanceof Spanned
                && ((Spanned) button.getText()).getSpans(0, button.getText().length(), UnderlineSpan.class).length > 0;
    }

    private static boolean fullscreen(BrowserActivity activity) {
        // Masks the window's layout flags with FLAG_FULLSCREEN alone, so other flags never affect
        // the result.
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
    }

    @Test
    public void videoTogglesAndLabels() {
        BrowserActivity activity = Browser.start(Browser.launcher()).get();
        WebChromeClient chrome = shadowOf(BrowserActivity.currentTab.webView).getWebChromeClient();

        // a video's custom view fills the window until the page or the back key ends it
        View video = new View(activity);
        // A fixed id lets the decor view lookup tell whether the custom view is still attached.
        video.setId(4242);
        // The callback does nothing, so only the activity's own handling removes the view.
        chrome.onShowCustomView(video, () -> { });
        Browser.settle();
        assertNotNull(activity.getWindow().getDecorView().findViewById(4242));
        assertTrue(fullscreen(activity));
        // Settling after each call applies the posted window changes before the checks.
        chrome.onHideCustomView();
        Browser.settle();
        assertNull(activity.getWindow().getDecorView().findViewById(4242));
        assertFalse(fullscreen(activity));
        chrome.onShowCustomView(video, () -> { });
        // Back removes the custom view without the page calling onHideCustomView.
        Browser.press(activity, KeyEvent.KEYCODE_BACK);
        assertNull(activity.getWindow().getDecorView().findViewById(4242));

        // the bottom bar's toggles, underlined while on
        activity.showToolbars();
        Button full = activity.findViewById(R.id.btToggleFullScreenPortrait);
        Button desktop = activity.findViewById(R.id.btToggleUserAgentPortrait);
        full.performClick();
        assertTrue(fullscreen(activity));
        assertTrue(underlined(full));
        full.performClick();
        assertFalse(fullscreen(activity));
        assertFalse(underlined(full));
        desktop.performClick();
        assertTrue(underlined(desktop));
        // Desktop mode switches the web view to a user agent containing X11.
        assertTrue(BrowserActivity.currentTab.webView.getSettings().getUserAgentString().contains("X11"));
        desktop.performClick();
        assertFalse(underlined(desktop));

        // bottom labels hidden and shown
        Button exit = activity.findViewById(R.id.btExit);
        BrowserActivity.putBoolPref("bottomlabels", false);
        // A text color of 0 is fully transparent, so the label vanishes while the top compound
        // drawable still shows the icon.
        assertEquals(0, exit.getCurrentTextColor());
        for (int id : new int[] {R.id.btLinks, R.id.btExit, R.id.btForward, R.id.btMoreAction}) {
            assertNotNull(((Button) activity.findViewById(id)).getCompoundDrawables()[1]);
        }
        BrowserActivity.putBoolPref("bottomlabels", true);
        // Turning labels back on restores the mainwhite color resource.
        assertEquals(activity.getResources().getColor(R.color.mainwhite), exit.getCurrentTextColor());
    }
}
