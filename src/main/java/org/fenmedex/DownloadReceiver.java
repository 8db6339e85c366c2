/*
 * Reacts to the system DownloadManager's broadcasts. A tap on one of its notifications opens the
 * system downloads list, falling back to launching the documents UI app. A completed download
 * replaces the service's ongoing notification with a finished one and shows a toast.
 */
package org.fenmedex;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.Toast;

public final class DownloadReceiver extends BroadcastReceiver {

    /**
     * Works only on API 24 and above; earlier systems start nothing here, and nothing starts if
     * the package has no launch intent.
     */
    private void launchDownloadsApp(final Context context, final Intent downloadsIntent) {

        if (Build.VERSION.SDK_INT > 23) {
            final Intent i = context.getPackageManager().
                getLaunchIntentForPackage("com.android.documentsui");
            if (i == null) return;
            i.addCategory(Intent.CATEGORY_LAUNCHER);
            context.startActivity(i);
        }

    }

    @Override
    public final void onReceive(final Context context, final Intent intent) {

        if (Build.VERSION.SDK_INT >= 9) {
            final String action = intent.getAction();
            if (action.equals(DownloadManager.ACTION_NOTIFICATION_CLICKED)) {
                final Intent downloadsIntent = new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS);
                downloadsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    context.startActivity(downloadsIntent);
                } catch (final ActivityNotFoundException e) {
                    launchDownloadsApp(context, downloadsIntent);
                }
            } else if (action.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
              // It reuses DownloaderService's notification id and shared builder, so the done
              // notice replaces the ongoing one, and success true makes it auto-cancel. Below API
              // 24 the null notification makes showNotification build a new one.
              DownloaderService.showNotification(context, new
                Intent(DownloadManager.ACTION_VIEW_DOWNLOADS), "Downloading done",
                    "", R.drawable.download_button, DownloaderService.notificationId, true, null,
                    DownloaderService.notificationBuilder);
                Toast.makeText(context, "Download done.", Toast.LENGTH_SHORT).show();
            }
        }

    }

}
