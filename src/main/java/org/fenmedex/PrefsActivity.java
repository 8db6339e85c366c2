package org.fenmedex;

import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;

/**
 * Hides entries the running API level doesn't offer. Each removal is skipped when the key is
 * absent, but the category key must exist.
 */
public final class PrefsActivity extends PreferenceActivity {

  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    addPreferencesFromResource(R.xml.prefs);

    // "altmediamethod" is kept only on API 16.
    if (Build.VERSION.SDK_INT != 16) {
      Preference M = findPreference("altmediamethod");
      if (M != null) {
        ((PreferenceCategory) findPreference("category_etc")).removePreference(M);
      }
    }

    // API 18 and below hide "highrenderpriority". API 19 and up always hide "plugins" and
    // "zoomlevel", and above 20 also "onefingerzoom".
    if (Build.VERSION.SDK_INT <= 18) {
      Preference M = findPreference("highrenderpriority");
      if (M != null) {
        ((PreferenceCategory) findPreference("category_etc")).removePreference(M);
      }
    }
    else {
      if (Build.VERSION.SDK_INT > 20) {
        Preference M = findPreference("onefingerzoom");
        if (M != null) {
          ((PreferenceCategory) findPreference("category_zoom")).removePreference(M);
        }
      }
      Preference M = findPreference("plugins");
      if (M != null) {
        ((PreferenceCategory) findPreference("category_etc")).removePreference(M);
      }
      M = findPreference("zoomlevel");
      if (M != null) {
        ((PreferenceCategory) findPreference("category_zoom")).removePreference(M);
      }
      // Removed here too, so "highrenderpriority" shows only on API 19 to 23.
      if (Build.VERSION.SDK_INT > 23) {
        M = findPreference("highrenderpriority");
        if (M != null) {
          ((PreferenceCategory) findPreference("category_etc")).removePreference(M);
        }
      }
    }

    // "forcesystemmenu" is offered only from API 14.
    if (Build.VERSION.SDK_INT < 14) {
      Preference M = findPreference("forcesystemmenu");
      if (M != null) {
        ((PreferenceCategory) findPreference("category_etc")).removePreference(M);
      }
    }
  }


  /**
   * Zero for both animations makes leaving the screen instant.
   */
  protected void onPause() {
    super.onPause();
    overridePendingTransition(0, 0);
  }
}
