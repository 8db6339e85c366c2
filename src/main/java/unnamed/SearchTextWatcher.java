/*
 * Watches the URL field and asks the activity to show URL suggestions on each text change; the
 * before and after callbacks do nothing.
 */
package unnamed;

import android.text.Editable;
import android.text.TextWatcher;

import org.fenmedex.BrowserActivity;

class SearchTextWatcher implements TextWatcher{
	
	final StartupTask task;
	
	SearchTextWatcher(StartupTask task) {
		this.task = task;
	}
	
	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
          String field = BrowserActivity.urlField.getText().toString();
          // Nothing happens when the field is empty or equals the URL of the current tab.
          if (field.length() > 0 && !field.equals(BrowserActivity.currentTab.url)) {
            task.activity.showUrlSuggestions();
          }
	}    
  }
