/*
 * Builds the main settings screen from the prefs XML resource, then removes entries that do not
 * apply to the running Android API level. Each removal looks the entry up by key and, if it is
 * present, detaches it from its named category; an absent key is skipped. On pause the activity
 * turns off its exit animation.
 */
package org.fenmedex;

import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;

public final class PrefsActivity extends PreferenceActivity {

  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    addPreferencesFromResource(R.xml.prefs);

    // The alternate media entry is kept only on API 16 exactly; every other level removes it from
    // category_etc.
    if (Build.VERSION.SDK_INT != 16) {
      Preference pref = findPreference("altmediamethod");
      if (pref != null) {
        ((PreferenceCategory) findPreference("category_etc")).removePreference(pref);
      }
    }

    // At API 18 and below, the render priority entry is removed. Above 18, the else branch removes
    // plugins and zoomlevel instead, and removes render priority only above 23, so API 19 to 23
    // keep it.
    if (Build.VERSION.SDK_INT <= 18) {
      Preference pref = findPreference("highrenderpriority");
      if (pref != null) {
        ((PreferenceCategory) findPreference("category_etc")).removePreference(pref);
      }
    }
    else {
      // One-finger zoom is removed only above API 20, so API 19 and 20 keep it.
      if (Build.VERSION.SDK_INT > 20) {
        Preference pref = findPreference("onefingerzoom");
        if (pref != null) {
          ((PreferenceCategory) findPreference("category_zoom")).removePreference(pref);
        }
      }
      Preference pref = findPreference("plugins");
      if (pref != null) {
        ((PreferenceCategory) findPreference("category_etc")).removePreference(pref);
      }
      pref = findPreference("zoomlevel");
      if (pref != null) {
        ((PreferenceCategory) findPreference("category_zoom")).removePreference(pref);
      }
      if (Build.VERSION.SDK_INT > 23) {
        pref = findPreference("highrenderpriority");
        if (pref != null) {
          ((PreferenceCategory) findPreference("category_etc")).removePreference(pref);
        }
      }
    }

    // The forced system menu entry is kept only from API 14 up.
    if (Build.VERSION.SDK_INT < 14) {
      Preference pref = findPreference("forcesystemmenu");
      if (pref != null) {
        ((PreferenceCategory) findPreference("category_etc")).removePreference(pref);
      }
    }
  }


  protected void onPause() {
    super.onPause();
    // Passing zero for both the enter and exit animations means leaving this screen plays no
    // transition.
    overridePendingTransition(0, 0);
  }
}
