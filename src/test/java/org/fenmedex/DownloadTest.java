/*
 * Runs the built-in downloader against a local HTTP server and checks the files on disk, the rows
 * of the downloads list, cancelling, opening and the system download manager's broadcasts. Each
 * download goes from BrowserActivity.onDownloadStart to the service intent it starts, which the
 * test then drives by hand. The item it adds to the static DownloadsListActivity.downloads list is
 * waited on with join. The server's paths choose each outcome, and the slow path is held mid-body
 * by a latch until the test releases it.
 */
package org.fenmedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import unnamed.DownloadItem;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    /**
     * Holds the slow response open after its first part. Counting it down lets that server thread
     * finish.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    /**
     * Static because download is static. It keeps the last service started so its notification can
     * be read.
     */
    private static DownloaderService service;

    @After
    public void stop() {
        // The latch is released again here so that a failing test leaves no server thread waiting
        // when stop runs.
        release.countDown();
        // A delay of 0 stops the server at once.
        server.stop(0);
    }

    private static DownloadItem download(BrowserActivity activity, String url, String name) throws Exception {
        activity.onDownloadStart(url, "test-agent", "attachment; filename=" + name, "text/plain", 0);
        Intent started = shadowOf(activity).getNextStartedService();
        // The service is created and given its start command directly, because the started intent
        // is only recorded.
        service = Robolectric.buildService(DownloaderService.class, started).create().startCommand(0, 1).get();
        // The new download is taken as the last item of the shared list, so downloads must be
        // started one at a time.
        return (DownloadItem) DownloadsListActivity.downloads.get(DownloadsListActivity.downloads.size() - 1);
    }

    private static String row(ListView list, int position) {
        // A fresh row view from the adapter shows the item's current state, so each call reflects
        // the latest status.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.DownloadRow_FileName)).getText().toString();
    }

    @Test
    public void builtInDownloaderSavesListsOpensAndStops() throws Exception {
        // Port 0 lets the system pick a free port, which is read back for the base address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = "file body".getBytes(StandardCharsets.UTF_8);
            if (exchange.getRequestURI().getPath().equals("/missing")) {
                // A length of -1 sends the status with no body.
                exchange.sendResponseHeaders(404, -1);
            } else if (exchange.getRequestURI().getPath().equals("/private")) {
                exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"files\"");
                exchange.sendResponseHeaders(401, -1);
            } else if (exchange.getRequestURI().getPath().equals("/slow")) {
                // A length of 0 makes the body chunked, so the client has no size and keeps
                // reading until the latch releases the rest.
                exchange.sendResponseHeaders(200, 0);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.flush();
                try {
                    release.await();
                    out.write(body);
                } catch (Exception ignored) {
                }
            } else {
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();

        // Storage is reported as mounted and both storage permissions are granted before the
        // start, so the downloader can write to the Downloads folder.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        BrowserActivity activity = Browser.start(Browser.launcher()).get();
        // False sends downloads to the built-in service instead of the system download manager.
        BrowserActivity.putBoolPref("systemdownloader", false);
        File folder = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS);

        DownloadItem first = download(activity, base + "/file.txt", "file.txt");
        first.join(10000);
        // the service runs in the foreground under a notification that has its channel and icon
        Notification foreground = shadowOf(service).getLastForegroundNotification();
        assertEquals("d", foreground.getChannelId());
        assertNotNull(foreground.getSmallIcon());
        // Saving the same name again produces file-1.txt, as the file checks below show.
        DownloadItem second = download(activity, base + "/file.txt", "file.txt");
        second.join(10000);
        DownloadItem missing = download(activity, base + "/missing", "missing.txt");
        missing.join(10000);
        // after a download with a sign-in, one from a host with none gets the server's refusal
        BrowserActivity.setHttpAuth("user", "secret");
        DownloadItem refused = download(activity, base + "/private", "private.txt");
        refused.join(10000);
        DownloadItem slow = download(activity, base + "/slow", "slow.txt");
        // The slow download is left running, so its row shows the bare name.
        Browser.settle();

        assertEquals("file body", new String(Files.readAllBytes(new File(folder, "file.txt").toPath())));
        assertEquals("file body", new String(Files.readAllBytes(new File(folder, "file-1.txt").toPath())));
        assertFalse(new File(folder, "missing.txt").exists());

        ListView list = Robolectric.buildActivity(DownloadsListActivity.class).setup().get().getListView();
        assertEquals("Done: file.txt", row(list, 0));
        assertEquals("Done: file-1.txt", row(list, 1));
        // Only the start of the 404 text is checked, since the reason text after the code is not
        // pinned.
        assertTrue(row(list, 2), row(list, 2).startsWith("Error: missing.txt [HTTP 404"));
        assertEquals("Error: private.txt [HTTP 401 Unauthorized]", row(list, 3));
        assertEquals("slow.txt", row(list, 4));

        // stopping the running one leaves no partial file
        list.getAdapter().getView(4, null, list).findViewById(R.id.DownloadRow_btStop).performClick();
        // Releasing the latch lets the server send the rest, so the stopped download can end and
        // join returns.
        release.countDown();
        slow.join(10000);
        Browser.settle();
        assertTrue(slow.cancelled);
        assertEquals("Cancelled: slow.txt", row(list, 4));
        // Cancelling removes the partial file.
        assertFalse(new File(folder, "slow.txt").exists());
        assertEquals("Download canceled: slow.txt", ShadowToast.getTextOfLatestToast());

        // a finished one opens in its viewer
        DownloadsListActivity downloads = (DownloadsListActivity) list.getContext();
        shadowOf(list).performItemClick(0);
        Intent view = shadowOf(downloads).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.getData().getPath().endsWith("/Download/file.txt"));

        // a data: address is saved as it is
        BrowserActivity.contextUrl = "data:text/plain;base64,aGVsbG8=";
        // The menu action saves the address held in contextUrl, and the next checks expect the row
        // name and file contents shown.
        activity.dispatchMenuAction(4);
        assertEquals("Done: localhost.txt", row(list, 5));
        assertEquals("hello", new String(Files.readAllBytes(new File(folder, "localhost.txt").toPath())));

        // the system download manager's broadcasts
        DownloadReceiver receiver = new DownloadReceiver();
        // A completion broadcast gives a toast and posts a notification.
        receiver.onReceive(activity, new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        assertEquals("Download done.", ShadowToast.getTextOfLatestToast());
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(notifications).size() > 0);
        // A click on the system's notification opens its downloads screen through the application.
        receiver.onReceive(activity, new Intent(DownloadManager.ACTION_NOTIFICATION_CLICKED));
        assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
    }
}
