/*
 * Lists downloads from the static downloads list, which DownloaderService also appends to, through
 * a DownloadListAdapter kept in a static field so other classes can refresh the list or its
 * progress bars. Tapping a finished, non-failed item opens its file with an ACTION_VIEW intent
 * typed from its extension. The options menu can open the system download list.
 */
package org.fenmedex;

import android.app.ListActivity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import unnamed.DownloadItem;
import unnamed.DownloadListAdapter;

public final class DownloadsListActivity extends ListActivity {
     // List of all downloads.
    static List downloads = new ArrayList();

    /**
     * Set in onCreate and null until then, so every user checks it first.
     */
    public static DownloadListAdapter adapter;

    /**
     * When external storage is writable, it makes DownloadItem.downloadDir under it if missing and
     * returns that directory or the file inside it. Otherwise the filename comes back unchanged.
     * Example: name "a.pdf" becomes the directory's absolute path, a separator and "a.pdf".
     */
    private static String resolveDownloadPath(final String filename, final boolean directoryOnly) {

        String path = filename;
        final File extDir = Environment.getExternalStorageDirectory();

        if (extDir.canWrite()) {
            final File fileDir = new File(extDir, DownloadItem.downloadDir);
            if (!fileDir.exists()) fileDir.mkdir();
            if (directoryOnly) {
                path = fileDir.getAbsolutePath();
            } else {
                path = fileDir.getAbsolutePath() + File.separator + path;
            }
        }

        return path;

    }

    public static void updateProgress(final DownloadItem item) {

        if (adapter != null) {
            // Progress bars are looked up by item; an item with no mapped bar gets no update.
            final ProgressBar progressBar = (ProgressBar) adapter.progressBars.get(item);
            if (progressBar != null) progressBar.setProgress(item.progress);
        }

    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {

      super.onCreate(savedInstanceState);

      setContentView(R.layout.downloads_list);

        adapter = new DownloadListAdapter(this, downloads);
        setListAdapter(adapter);

    }

    @Override
    public final boolean onCreateOptionsMenu(final Menu menu) {

        super.onCreateOptionsMenu(menu);

        // create menu to download manager if possible
        if (BrowserActivity.getDownloadManagerMode(getPackageManager(), null) > -1) {
            menu.add(0, 1, 1, "View system download list").setIcon(R.drawable.download_button);
        }

        return true;

    }

    @Override
    protected final void onListItemClick(final ListView l, final View v, final int position,
        final long id) {

        super.onListItemClick(l, v, position, id);

        final DownloadItem item = (DownloadItem) adapter.getItem(position);

        if (item != null && item.done && !item.failed) {
            final File file = new File(resolveDownloadPath(item.fileName, false));
            if (!file.exists()) return;
            final MimeTypeMap mime = MimeTypeMap.getSingleton();
            // "Song.MP3" gives "mp3"; a name with no dot gives the whole name lowercased, since
            // lastIndexOf returns -1 and substring starts at 0.
            String ext = file.getName().substring(file.getName().lastIndexOf('.') +1).toLowerCase();
            // Above API 24 an apk gets an empty extension and so a null type; the toast appears,
            // yet the intent is still tried.
            if (Build.VERSION.SDK_INT > 24 && ext.equals("apk")) {
                Toast.makeText(this, "Browser cannot install apps. Use file manager.",
                    Toast.LENGTH_SHORT).show();
                ext = "";
            }
            final String type = mime.getMimeTypeFromExtension(ext);
            final Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(file), type);
            try {
                startActivity(intent);
            } catch (final ActivityNotFoundException e) {
                Toast.makeText(this, "Error launching file.", Toast.LENGTH_SHORT).show();
            }
        }

    }

    @Override
    public final boolean onMenuItemSelected(final int featureId, final MenuItem item) {

        boolean handled = false;

        switch (item.getItemId()) {
            // Ids 0 and 1 both open the system list, though the menu adds only id 1.
            case 0:
            case 1:
                final Intent intent = new Intent(android.app.DownloadManager.
                    ACTION_VIEW_DOWNLOADS);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                handled = true;
                break;
        }

        return handled;

    }

    @Override
    protected final void onPause() {

        super.onPause();

        // Zero animations make the transition when leaving instant.
        overridePendingTransition(0, 0);

    }

}
