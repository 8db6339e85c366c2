/*
 * Start-up in two phases. The background phase loads bookmarks, history and the start page
 * template unless the start page flag is already set. The UI-thread phase then creates the
 * handler, sets up the suggestion list and URL field listeners, refreshes labels and render
 * priority, and starts the host activity's task.
 */
package unnamed;

import android.os.AsyncTask;

import org.fenmedex.BrowserActivity;

public class StartupTask extends AsyncTask {

  final BrowserActivity activity;

  private final BrowserActivity hostActivity;


  public StartupTask(BrowserActivity activity, BrowserActivity hostActivity) {
    super();
    this.activity = activity;
    this.hostActivity = hostActivity;
  }


  protected Void runInit(Void... params) {
      // The flag is set to true right after loading, so a later run skips this block.
      if (!BrowserActivity.shouldBuildStartPage()) {
        BrowserActivity.getBookmarks().loadBookmarks();
        HistorySidebarAdapter.loadHistory();
        BrowserActivity.setBuildStartPage(true);
        activity.loadStartPageTemplate();
      }
    return null;
  }


  protected void finishInit(Void result) {
    activity.createHandler();
    BrowserActivity.getSuggestionPanel().setupListView();
    BrowserActivity.urlField.setOnFocusChangeListener(BrowserActivity.urlField);
    BrowserActivity.urlField.addTextChangedListener(new SearchTextWatcher(this));
    BrowserActivity.updateUserAgentButton();
    BrowserActivity.postDelayedMessage(599L);
    activity.updateBottomLabels();
    activity.applyRenderPriority();
    activity.runActivityTask(hostActivity);
  }


  protected Object doInBackground(Object... args) {
      return this.runInit();
  }


  protected void onPostExecute(Object arg) {
      this.finishInit((Void)arg);
  }
}
