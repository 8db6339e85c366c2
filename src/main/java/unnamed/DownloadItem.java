/*
 * Downloads one address to a file on its own thread and reports back to the DownloaderService. The
 * constructor settles the file name from the disposition, address and MIME type. run() connects
 * with the stored referer, user agent and WebView cookies, then picks a free file name in the
 * download folder and copies the body there. While copying it posts percentage updates to the
 * downloads list on the main thread. It always ends by deleting a partial file on failure or
 * cancel and calling removeTask.
 */
package unnamed;

import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManager;

import org.fenmedex.DownloaderService;
import org.fenmedex.DownloadsListActivity;

/**
 * One download of the built-in downloader: a thread that copies the address into a file of its
 * own in the download folder, then hands itself back to the service.
 */
public final class DownloadItem extends Thread {

    /**
     * The download folder under external storage, also the system download manager's folder type.
     */
    public static final String downloadDir = Environment.DIRECTORY_DOWNLOADS;

    /**
     * Bound to the main looper so that progress updates reach the downloads list on the UI thread,
     * not the download thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public String url;
    public String fileName;
    /**
     * Percent from 0 to 100. It only moves when the server sent a content length, and it is set to
     * 100 on a finished download.
     */
    public int progress;
    public boolean done;
    /**
     * Volatile because another thread can set it while run() is copying; the copy loop checks it
     * after every read.
     */
    public volatile boolean cancelled;
    public boolean failed;
    /**
     * Set together with failed. It holds either the exception message or, when there is none, the
     * exception's toString.
     */
    public String error;
    private DownloaderService service;
    private String referer;
    private String userAgent;

    public DownloadItem() {
    }

    /**
     * The guessed fileName is provisional; run() may replace it with a numbered variant when the
     * target already exists.
     */
    public DownloadItem(DownloaderService service, String url, String referer, String userAgent,
        String contentDisposition, String mimeType) {
        this.service = service;
        this.url = url;
        this.referer = referer;
        this.userAgent = userAgent;
        this.fileName = guessFileName(url, contentDisposition, mimeType, referer, userAgent);
    }

    /**
     * The named file in the download folder, which is created when missing; null when it can't be.
     */
    public static File targetFile(String name) {
        File dir = new File(Environment.getExternalStorageDirectory(), downloadDir);
        if (!dir.isDirectory() && !dir.mkdirs()) return null;
        return new File(dir, name);
    }

    /**
     * The file itself while no such file exists, else the first free name with a number before the
     * extension: a.txt, a-1.txt, a-2.txt...
     */
    public static File uniqueFile(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        // dot > 0 means a name starting with its only dot, such as ".cfg", has no extension. It
        // becomes ".cfg-1", not "-1.cfg".
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        for (int i = 1; file.exists(); i++) {
            file = new File(file.getParentFile(), base + "-" + i + extension);
        }
        return file;
    }

    /**
     * Takes a bare file name as it is; otherwise the name comes from the content disposition, the
     * address and the MIME type.
     */
    public static String guessFileName(String url, String contentDisposition, String mimeType,
        String referer, String userAgent) {
        // A disposition with no '=' and a '.' after its first character is taken as a bare file
        // name, e.g. "report.pdf". Anything else goes to URLUtil.
        if (contentDisposition != null && contentDisposition.indexOf('=') < 0
            && contentDisposition.indexOf('.') > 0) return contentDisposition;
        return URLUtil.guessFileName(url, contentDisposition, mimeType);
    }

    public static String fileNameFromUrl(String url) {
        return URLUtil.guessFileName(url, null, null);
    }

    @Override
    public void run() {
        HttpURLConnection connection = null;
        InputStream in = null;
        FileOutputStream out = null;
        File file = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            if (connection instanceof HttpsURLConnection) {
                SSLContext context = SSLContext.getInstance("TLS");
                context.init(null, new TrustManager[]{new TrustAllTrustManager(this)}, null);
                ((HttpsURLConnection) connection).setSSLSocketFactory(context.getSocketFactory());
                ((HttpsURLConnection) connection).setHostnameVerifier(new TrustAllHostnameVerifier(this));
            }
            // Referer and user agent are sent only when given, and the cookies are whatever the
            // WebView cookie store holds for this address.
            if (referer != null) connection.setRequestProperty("Referer", referer);
            if (userAgent != null) connection.setRequestProperty("User-Agent", userAgent);
            String cookies = CookieManager.getInstance().getCookie(url);
            if (cookies != null) connection.setRequestProperty("Cookie", cookies);
            int status = connection.getResponseCode();
            // An error status throws before any file is chosen, so file stays null and nothing is
            // deleted afterwards.
            if (status >= 400) throw new IOException("HTTP " + status + " " + connection.getResponseMessage());
            file = targetFile(fileName);
            if (file == null) throw new IOException("Could not create file.");
            // The existing file is never overwritten. A second download of a.txt lands in a-1.txt.
            file = uniqueFile(file);
            // fileName now names the file actually written, so the downloads list shows the real
            // name.
            fileName = file.getName();
            // getContentLength gives -1 when the length is unknown; the length > 0 test below then
            // skips all progress updates.
            long length = connection.getContentLength();
            in = new EofTerminatingInputStream(connection.getInputStream());
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            long total = 0;
            int count;
            while ((count = in.read(buffer, 0, buffer.length)) != -1) {
                // The check comes after a read, so the chunk just read is dropped. An interrupt is
                // turned into cancelled so the cleanup below deletes the partial file.
                if (cancelled || isInterrupted()) {
                    cancelled = true;
                    break;
                }
                out.write(buffer, 0, count);
                total += count;
                // total * 100 is computed as a long, so large files don't overflow. With 5000 of
                // 20000 bytes the percent is 25, and a post is made only when that whole percent
                // changes, so at most about 100 posts are made.
                if (length > 0 && (int) (total * 100 / length) != progress) {
                    progress = (int) (total * 100 / length);
                    postProgress();
                }
            }
            // Closed here so a failed close counts as a failure. It is then nulled so the finally
            // block does not close it a second time.
            out.close();
            out = null;
            // A cancelled copy keeps its partial progress and is never marked done.
            if (!cancelled) {
                progress = 100;
                done = true;
            }
        } catch (SSLException e) {
            failed = true;
            // A TLS failure gets a fixed message naming the address, and the service is asked to
            // post a status for that address.
            error = "UNTRUSTED SECURITY CERTIFICATE " + url;
            service.postStatus(url);
        } catch (Exception e) {
            failed = true;
            error = e.getMessage() == null ? e.toString() : e.getMessage();
        } finally {
            try {
                if (out != null) out.close();
                if (in != null) in.close();
            } catch (IOException ignored) {
            }
            if (connection != null) connection.disconnect();
        }
        // Runs after the streams are closed. file is non-null only once a target was chosen, so an
        // early failure has nothing to delete.
        if ((failed || cancelled) && file != null) file.delete();
        // Called on every path, success, failure or cancel, so the service always learns the
        // thread has finished.
        service.removeTask(this);
    }

    /**
     * Captures this item, not a copy of its fields, so the list reads whatever progress holds when
     * the runnable runs.
     */
    private void postProgress() {
        mainHandler.post(new Runnable() {
            public void run() {
                DownloadsListActivity.updateProgress(DownloadItem.this);
            }
        });
    }
}
