/*
 * Sends connectivity broadcasts to the running activity and checks the networkUp flag and the
 * toast each one shows. A broadcast carrying the no-connectivity extra marks the network down, and
 * one without the extra marks it up. Settling after each send delivers the broadcast before the
 * checks.
 */
package org.fenmedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {

    @Test
    @SuppressWarnings("deprecation")
    public void connectivityBroadcastsShowNotices() {
        BrowserActivity activity = Browser.start(Browser.launcher()).get();
        assertTrue(BrowserActivity.networkUp);

        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        Browser.settle();
        assertFalse(BrowserActivity.networkUp);
        assertEquals("Network went down.", ShadowToast.getTextOfLatestToast());

        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Browser.settle();
        assertTrue(BrowserActivity.networkUp);
        assertEquals("Network is up.", ShadowToast.getTextOfLatestToast());
    }
}
