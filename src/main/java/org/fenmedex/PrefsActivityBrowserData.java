/*
 * Shows the browser data settings from their own XML resource, removes the save-form-data entry
 * from category_allow on API levels above 25, and turns off the exit animation on pause.
 */
package org.fenmedex;

import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;

public final class PrefsActivityBrowserData extends PreferenceActivity {
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    addPreferencesFromResource(R.xml.prefs_browser_data);

    if (Build.VERSION.SDK_INT > 25) {
      Preference pref = findPreference("saveformdata");
      if (pref != null) {
        ((PreferenceCategory) findPreference("category_allow")).removePreference(pref);
      }
    }
  }

  protected void onPause() {
    super.onPause();
    overridePendingTransition(0, 0);
  }
}
