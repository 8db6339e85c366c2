/*
 * Turns integer message codes from the downloader service into effects on the UI thread: it
 * releases the service's wake lock, refreshes the notification and the download list when a
 * download ends, and shows a short warning about a certificate.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import org.fenmedex.DownloaderService;
import org.fenmedex.DownloadsListActivity;

public class DownloadHandler extends Handler {
    final DownloaderService service;
    private final Context context;

    public DownloadHandler(DownloaderService downloaderService, Context context) {
        this.service = downloaderService;
        this.context = context;
    }

    // 101: release the wake lock, 102: a download finished, 103: untrusted certificate
    public void handleMessage(Message msg) {
        if (msg.what == 101) {
            // Checking isHeld first means a repeated 101 message does nothing instead of releasing
            // a lock twice.
            if (DownloaderService.getWakeLock().isHeld()) {
                DownloaderService.getWakeLock().release();
            }
        } else if (msg.what == 102) {
            DownloadItem item = (DownloadItem) msg.obj;
            String message = item.cancelled ? "Download canceled" : "Download done";
            this.service.updateNotification();
            Toast.makeText(this.context, message + ": " + item.fileName, Toast.LENGTH_SHORT).show();
            // The adapter is a static field on the list screen, and while it is null the refresh
            // is skipped.
            if (DownloadsListActivity.adapter != null) {
                DownloadsListActivity.adapter.notifyDataSetChanged();
            }
        } else if (msg.what == 103) {
            Toast.makeText(this.context, "UNTRUSTED SECURITY CERTIFICATE " + msg.obj.toString(), Toast.LENGTH_SHORT).show();
        }
    }
}
