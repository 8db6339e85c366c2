/*
 * Runs a local suggestion server, points the HTTPS proxy and trust store system properties at it,
 * and checks the suggestion buttons under the URL field. Each typed text goes through type, which
 * settles so fetched suggestions are shown before the checks. The server socket is held in a field
 * so the After method closes it even when an assertion fails.
 */
package org.fenmedex;

import static org.junit.Assert.assertEquals;

import android.widget.Button;
import android.widget.LinearLayout;

import java.net.ServerSocket;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.SuggestServer;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    private ServerSocket server;

    @After
    public void stop() throws Exception {
        // The field is null if the test failed before the server started.
        if (server != null) server.close();
    }

    private static void type(String text) {
        BrowserActivity.urlField.setText(text);
        Browser.settle();
    }

    @Test
    public void suggestionsShowAsButtonsThatSearch() throws Exception {
        // Port 0 lets the system pick a free port, which is read back for the proxy and again for
        // the restart.
        server = SuggestServer.start(0, Arrays.asList("cats", "cat food", "dogs", "wikipedia"));
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(server.getLocalPort()));
        System.setProperty("javax.net.ssl.trustStore", SuggestServer.KEY_STORE);
        System.setProperty("javax.net.ssl.trustStorePassword", SuggestServer.KEY_STORE_PASSWORD);
        Browser.start(Browser.launcher());
        BrowserActivity.putBoolPref("searchsuggest", true);
        BrowserActivity.putStringPref("searchURL", "http://search.test/?q=");
        LinearLayout pane = BrowserActivity.getSuggestionsPane();

        type("cat");
        // The typed text gives two buttons, in the order of the server's list.
        assertEquals(2, pane.getChildCount());
        assertEquals("cats", ((Button) pane.getChildAt(0)).getText().toString());
        assertEquals("cat food", ((Button) pane.getChildAt(1)).getText().toString());

        // Clicking a suggestion searches it through searchURL, with its space encoded as plus.
        pane.getChildAt(1).performClick();
        assertEquals("http://search.test/?q=cat+food", BrowserActivity.currentTab.url);

        type("dog");
        Browser.choose(pane.getChildAt(0), 605);
        assertEquals("https://en.wikipedia.org/wiki/Special:Search/dogs", BrowserActivity.currentTab.url);

        // a long query with no suggestion is remembered, so longer ones starting alike ask no more
        type("zebrafish");
        // The long query gets no suggestions and is remembered. The server is restarted on the
        // same port with a suggestion for the longer text, yet none appear, so no request was made
        // for it. "wiki" does not start with the remembered text, so it still asks and gets one
        // button.
        assertEquals(0, pane.getChildCount());
        server.close();
        // Reusing the port keeps the proxy properties set above pointing at the new server.
        server = SuggestServer.start(server.getLocalPort(), Arrays.asList("zebrafish tank", "wikipedia"));
        type("zebrafish t");
        assertEquals(0, pane.getChildCount());
        type("wiki");
        assertEquals(1, pane.getChildCount());

        // long-press of Go offers the engines for the URL field's text
        BrowserActivity.urlField.setText("ocean");
        Browser.choose(BrowserActivity.getGoStopButton(), 501);
        assertEquals("https://www.google.com/search?q=ocean", BrowserActivity.currentTab.url);
    }
}
