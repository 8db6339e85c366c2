/*
 * Fetches search suggestions for one query in the background, then, on the UI thread, adds one
 * button per suggestion to the suggestions pane. Each button hides the keyboard on touch down and
 * opens a search-engine menu on long press.
 */
package unnamed;

import android.os.AsyncTask;
import android.text.Html;
import android.view.LayoutInflater;
import android.widget.Button;

import java.util.ArrayList;
import java.util.Iterator;

import org.fenmedex.BrowserActivity;
import org.fenmedex.R;

public class SuggestTask extends AsyncTask {

  final BrowserActivity activity;

  private final String query;

  private final BrowserActivity host;


  public SuggestTask(BrowserActivity activity, String query, BrowserActivity host) {
    super();
    this.activity = activity;
    this.query = query;
    this.host = host;
  }


  public ArrayList loadSuggestions(Void... params) {
    return BrowserActivity.querySuggestions(query);
  }


  public void showSuggestions(ArrayList suggestions) {
    // Results are dropped if the typed text has changed since the query was sent, so old input
    // never shows suggestions.
    if (query.equals(BrowserActivity.getTypedUrl())) {
      if (suggestions.size() > 0) {
        LayoutInflater inflater =
          (LayoutInflater) activity.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
        Iterator<String> it = suggestions.iterator();
        while (it.hasNext()) {
          String suggestion = it.next();
          Button button = (Button) inflater.inflate(R.layout.search_suggest_button,
                                                              BrowserActivity.getSuggestionsBar(), false);
          button.setOnTouchListener(new SuggestTouchListener(this));
          // The suggestion is parsed as HTML, and its plain text becomes the underlined label.
          BrowserActivity.applyUnderline(button, Html.fromHtml(suggestion).toString());
          button.setOnCreateContextMenuListener(new SuggestMenuListener(this, host));
          BrowserActivity.getSuggestionsPane().addView(button);
        }
      }
      else {
        // When there are no suggestions, a query of 8 or more characters stores its first 8 as the
        // suggest prefix; for example, "android s" stores "android ". Shorter queries store
        // nothing.
        if (query.length() > 7) {
          BrowserActivity.setSuggestPrefix(query.substring(0, 8));
        }
      }
    }
  }


  public Object doInBackground(Object... args) {
    return this.loadSuggestions();
  }


  public void onPostExecute(Object arg) {
    this.showSuggestions((ArrayList)arg);
  }
}
