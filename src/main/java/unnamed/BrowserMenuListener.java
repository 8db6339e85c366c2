/*
 * Fills the context menu of the bottom reload button with page actions that depend on the current
 * settings. Each item routes its click to the activity.
 */
package unnamed;

import android.os.Build;
import android.view.ContextMenu;
import android.view.View;

import org.fenmedex.BrowserActivity;

class BrowserMenuListener implements View.OnCreateContextMenuListener {

  final SetupTask task;

  private final BrowserActivity activity;


  BrowserMenuListener(SetupTask task, BrowserActivity activity) {
    this.task = task;
    this.activity = activity;
  }


  @Override
  public void onCreateContextMenu(ContextMenu m, View v,
      ContextMenu.ContextMenuInfo menuInfo) {
    // add holds the label of a combined item. It stays empty unless JavaScript is off, images are
    // blocked or a block list is loaded, and the last matching case sets the label. For example,
    // JavaScript off on its own gives RUN ALL.
    String add = "";
    if (!BrowserActivity.prefs.getBoolean("JavaScript", true)) {
      m.add(0, 415, 0, "Run JavaScript").
        setOnMenuItemClickListener(activity);
      add = "RUN ALL";
    }
    if (BrowserActivity.prefs.getBoolean("blockimages", false)) {
      m.add(0, 414, 0, "Show images").
        setOnMenuItemClickListener(activity);
      add = "RUN & SHOW ALL";
    }
    // The plugins item appears only below API 19.
    if (Build.VERSION.SDK_INT < 19) {
      m.add(0, 411, 0, "Run all plugins on page").
        setOnMenuItemClickListener(activity);
    }
    if (BrowserActivity.blockListLoaded) {
      m.add(0, 418, 0, "Allow blocked content").
        setOnMenuItemClickListener(activity);
      add = "RUN & SHOW ALL";
    }
    if (add.length() > 0) {
      m.add(0, 420, 0, add).
        setOnMenuItemClickListener(activity);
    }
      // Always added, checkable, and checked to match the systemdownloader setting, which defaults
      // to true.
      m.add(0, 413, 0, "Use system downloader").
        setOnMenuItemClickListener(activity).setCheckable(true)
        .setChecked(BrowserActivity.prefs.getBoolean("systemdownloader", true));
  }
}
