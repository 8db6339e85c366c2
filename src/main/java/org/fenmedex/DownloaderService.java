/*
 * Runs downloads as a foreground service. Each start intent becomes a DownloadItem that is added
 * to the shared downloads list and to activeTasks and then started, while a partial wake lock is
 * held and a delayed message 101 is posted to the DownloadHandler. Tasks report back through
 * postStatus and removeTask, which post messages 103 and 102. When the last task is removed, the
 * service leaves the foreground, makes its notification clearable, releases the wake lock and
 * stops itself for the latest start id. updateNotification turns unfinished progress into the
 * ongoing notification text and, once none remain, a done notice counting certificate errors.
 */
package org.fenmedex;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.widget.Toast;

import java.lang.reflect.Method;
import java.util.ArrayList;

import unnamed.DownloadHandler;
import unnamed.DownloadItem;

public final class DownloaderService extends Service {
    /**
     * Set true by onStartCommand and false by onDestroy; removeTask leaves it unchanged.
     */
    public boolean running = false;

    /**
     * Tasks not yet removed; read and changed only while holding lock.
     */
    private ArrayList activeTasks = new ArrayList();

    /**
     * The latest start, so that stopping leaves a start that is still queued alive.
     */
    private volatile int lastStartId;

    /**
     * Static so getWakeLock can hand it out; created in onCreate.
     */
    private static PowerManager.WakeLock wakeLock;
    /**
     * Guards activeTasks across onStartCommand, removeTask, onDestroy and buildProgressText.
     */
    private static final Object lock = new Object();

    // Handler of incoming messages from service
    private static volatile Handler handler;

    // services' notification
    protected static Notification.Builder notificationBuilder;
    /**
     * Passed to startForeground on every start and reused by updateNotification while transfers
     * run.
     */
    protected static Notification ongoingNotification;
    /**
     * Shared id of the ongoing notice, also used by DownloadReceiver so its done notice replaces
     * it.
     */
    protected static int notificationId = 5;

    static {
        // The static initializer turns off HTTP keep-alive for the process, only on API below 8.
        if (Build.VERSION.SDK_INT < 8) {
            System.setProperty("http.keepAlive", "false");
        }
    }

    /**
     * Looked up once by reflection and then cached.
     */
    private static Method setLatestEventInfoMethod;

    /**
     * Below API 24 it fills the given or a new Notification through setLatestEventInfo called by
     * reflection; any reflection failure is swallowed, and the notification is still posted. From
     * API 24 it fills the given or a new builder, and from API 26 it also creates channel "d" at
     * low importance, named after the app label. success sets auto-cancel, so a tap dismisses the
     * notice.
     */
    protected static void showNotification(final Context context, final Intent intent,
        final String title, final String text, final int icon, final int id, final boolean success,
        Notification notification, Notification.Builder nb) {

        final NotificationManager manager = (NotificationManager)
            context.getSystemService(Context.NOTIFICATION_SERVICE);

        final PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, 0);

        if (Build.VERSION.SDK_INT < 24) {
            if (notification == null) notification = new Notification(icon, title,
                System.currentTimeMillis());
            if (success) notification.flags |= Notification.FLAG_AUTO_CANCEL;
            try {
                if (setLatestEventInfoMethod == null){
                    setLatestEventInfoMethod = Notification.class.getMethod(
                        "setLatestEventInfo", Context.class, CharSequence.class, CharSequence.class,
                         PendingIntent.class);
                }
                setLatestEventInfoMethod.invoke(notification, context, title, text, contentIntent);

             } catch (final Exception e) { }
            manager.notify(id, notification);
        } else {
            if (nb == null) nb = new Notification.Builder(context);
            nb.setAutoCancel(success);
            nb.setSmallIcon(icon);
            nb.setContentTitle(title);
            nb.setContentText(text);
            nb.setContentIntent(contentIntent);
            if (Build.VERSION.SDK_INT > 25) {
                manager.createNotificationChannel(new NotificationChannel("d",
                    context.getApplicationInfo().loadLabel(context.getPackageManager()).toString(),
                    NotificationManager.IMPORTANCE_LOW));
                nb.setChannelId("d");
            }
            manager.notify(id, nb.build());
        }

    }

    /**
     * Records a finished download as a new done item. It then scans every item in downloads for an
     * error mentioning an untrusted certificate, joining those messages into the long text.
     * Example: two such errors give "Downloading done 2 SECURITY ISSUES", and one gives
     * "Downloading done 1 SECURITY ISSUE". The id comes from elapsedRealtime cast to int, so calls
     * get separate notifications rather than replacing the ongoing one.
     */
    protected static void finishDownload(final Context context, final String url,
        final String fileName) {

        String notificationText = "Downloading done";
        String notificationTextLong = "";
        final DownloadItem download = new DownloadItem();
        download.url = url;
        download.fileName = fileName;
        download.done = true;
        DownloadsListActivity.downloads.add(download);

        int count = 0;
        for (final Object object : DownloadsListActivity.downloads) {
            final DownloadItem item = (DownloadItem) object;
            final String errorMessage = item.error;
            if (errorMessage != null && errorMessage.contains(
             "UNTRUSTED SECURITY CERTIFICATE")) {
                notificationTextLong += errorMessage + ' ';
                count++;
            }
        }

        if (count > 0) notificationText += " " + count + " SECURITY ISSUE" + (count >1? "S" : "");

        // start intent for viewing downloads
        final Intent intent = new Intent(context, DownloadsListActivity.class);

        showNotification(context, intent, notificationText, notificationTextLong,
            R.drawable.download_button, (int) SystemClock.elapsedRealtime(), true, null, null);

        Toast.makeText(context, "Download done: " + download.fileName, Toast.LENGTH_SHORT).show();
        // The list refreshes only if the activity has built its adapter.
        if (DownloadsListActivity.adapter != null) DownloadsListActivity.adapter.
            notifyDataSetChanged();

    }

    public static PowerManager.WakeLock getWakeLock() {

        return wakeLock;

    }

    /**
     * Builds the progress text of the unfinished transfers.
     */
    private String buildProgressText() {

        // Example: tasks at 40, 0 and 100 percent give "2 files: 40%, ~": the finished one is
        // skipped and anything below 1 counts as unknown. A single task at 75 gives "1 file: 75%".
        // With no unfinished tasks the result is "", which updateNotification reads as done.
        String progress = "";
        int filesCount = 0;

        synchronized (lock) {
            for (final Object object : activeTasks) {
                final DownloadItem task = (DownloadItem) object;
                final int nProgress = task.progress;
                if (nProgress < 100) { // show progress only on files less than 100%
                    ++filesCount;
                    if (filesCount > 1) progress += ", ";
                    if (nProgress < 1) { // unknown progress
                        progress += '~';
                    } else {
                        progress += nProgress + "%";
                    }
                }
            }
        }

        if (filesCount > 1) {
            progress = filesCount + " files: " + progress;
        } else
            if (filesCount == 1) progress = "1 file: " + progress;

        return progress;

    }

    @Override
    public final IBinder onBind(final Intent intent) {

        // Returns null because the service is started, not bound.
        return null;

    }

    @Override
    public final void onCreate() {

        super.onCreate();

        // The handler must exist before onStartCommand posts message 101.
        createHandler();

        final PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);

        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "BrowserDownloader");
        // Not reference counted, so a single release frees it however many times acquire was
        // called.
        wakeLock.setReferenceCounted(false);

        // From API 26 the ongoing notification comes from the shared builder, whose channel and
        // small icon, which startForeground needs, showNotification sets first. The flags mark it
        // ongoing, foreground and not clearable.
        if (Build.VERSION.SDK_INT > 25) {
            notificationBuilder = new Notification.Builder(DownloaderService.this);
            showNotification(this, new Intent(this, DownloadsListActivity.class), "Downloading...",
                "", R.drawable.downloading, notificationId, false, null, notificationBuilder);
            ongoingNotification = notificationBuilder.build();
            ongoingNotification.flags |= Notification.FLAG_ONGOING_EVENT;
            ongoingNotification.flags |= Notification.FLAG_FOREGROUND_SERVICE;
            ongoingNotification.flags |= Notification.FLAG_NO_CLEAR;
        } else {
            // Below API 26 it is a bare notification with only icon, ticker text and time.
            ongoingNotification = new Notification(R.drawable.downloading, "Downloading...",
                System.currentTimeMillis());
        }

    }

    private void createHandler() {

        handler = new DownloadHandler(this, this);

    }

    @Override
    public final void onDestroy() {

        super.onDestroy();

        running = false;

        // The pending delayed check is dropped, the lock is released if held, and each remaining
        // task is interrupted under lock.
        handler.removeMessages(101);
        if (wakeLock.isHeld()) wakeLock.release();

        // stop all tasks
        synchronized (lock) {
            for (final Object object : activeTasks) ((DownloadItem) object).interrupt();
        }

    }

    /**
     * Updates notification.
     */
    public final void updateNotification() {

        // Empty progress text means no unfinished tasks; the title and text then switch to the
        // done form with certificate errors, as in finishDownload. While transfers run,
        // ongoingNotification is passed so the notice under notificationId is updated in place;
        // once ready, null is passed below API 24 and a new auto-cancel notification replaces it.
        // From API 24 the shared builder is used either way.
        String notificationText = buildProgressText();
        int icon = R.drawable.downloading;
        String title = "Downloading...";
        final boolean ready = notificationText.length() == 0;
        if (ready) {
            icon = R.drawable.download_button;
            int count = 0;

            for (final Object object : DownloadsListActivity.downloads) {
                final DownloadItem item = (DownloadItem) object;
                final String errorMessage = item.error;
                if (errorMessage != null && errorMessage.contains(
                  "UNTRUSTED SECURITY CERTIFICATE")) {
                    notificationText += errorMessage + ' ';
                    count++;
                }
            }

            if (count > 0) {
                title = "Downloading done " + count + " SECURITY ISSUE" + (count >1? "S" : "");
            } else {
                title = "Downloading done";
            }
        }

        final Context context = getApplicationContext();
        showNotification(context, new Intent(context, DownloadsListActivity.class), title,
            notificationText, icon, notificationId, ready, ready? null :
            ongoingNotification, notificationBuilder);

    }

    /**
     * Posts a status message to the handler.
     *
     * @param message Current status.
     */
    public final void postStatus(final String message) {

        // Message 103 carries the status text to the handler.
        handler.sendMessage(handler.obtainMessage(103, message));

    }

    /**
     * Finalizes a task.
     *
     * @param task DownloadItem instance of current download.
     */
    public final void removeTask(final DownloadItem task) {

        // tell the handler that the task finished
        handler.sendMessage(handler.obtainMessage(102, task));

        // remove selected DownloadTask
        synchronized (lock) {
            // Removing under lock keeps the empty check consistent with adds in onStartCommand.
            activeTasks.remove(task);
            // remove service and its notification
            if (activeTasks.size() == 0) {
                // false keeps the notification shown; the flag changes only alter the stored
                // ongoingNotification object for its later uses.
                stopForeground(false);
                ongoingNotification.flags |= Notification.FLAG_AUTO_CANCEL;
                ongoingNotification.flags &= ~Notification.FLAG_FOREGROUND_SERVICE;
                ongoingNotification.flags &= ~Notification.FLAG_ONGOING_EVENT;
                ongoingNotification.flags &= ~Notification.FLAG_NO_CLEAR;
                handler.removeMessages(101);
                // release wakelock if it is still held
                if (wakeLock.isHeld()) wakeLock.release();
                // See lastStartId: a start recorded after the one passed here keeps the service
                // running.
                stopSelf(lastStartId);
            }
        }

    }

    @Override
    public final int onStartCommand(final Intent intent, final int flags, final int startId) {

        running = true;
        // Saved for removeTask's stopSelf call.
        lastStartId = startId;

        // start as service for keeping transfers alive
        startForeground(notificationId, ongoingNotification);

        // The intent's action string is the first argument, followed by four string extras; a
        // missing extra arrives as null.
        final DownloadItem task = new DownloadItem(this, intent.getAction(),
          intent.getStringExtra("referer"), intent.getStringExtra("useragent"),
          intent.getStringExtra("contentDisposition"), intent.getStringExtra("mimeType"));
        // The task goes into the shared list for the downloads screen and, under lock, into
        // activeTasks for tracking.
        DownloadsListActivity.downloads.add(task);

        synchronized (lock) {
            activeTasks.add(task);
        }

        task.start();
        super.onStartCommand(intent, flags, startId);

        // If the lock is already held, the pending check is dropped so its delay restarts;
        // otherwise the lock is taken. The check is then posted 1860000 ms, or 31 minutes, after
        // this start.
        if (wakeLock.isHeld()) {
            handler.removeMessages(101);
        } else {
            wakeLock.acquire();
        }

        // schedule a delayed check of the transfers
        handler.sendEmptyMessageDelayed(101, 1860000L);

        // If the process dies, the system restarts the service and delivers the last intent again.
        return Service.START_REDELIVER_INTENT;

    }

}
