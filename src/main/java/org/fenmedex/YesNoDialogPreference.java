/*
 * A dialog preference that stores a boolean: the positive button persists true, and any other
 * close persists false.
 */
package org.fenmedex;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;

public final class YesNoDialogPreference extends DialogPreference {

 public YesNoDialogPreference(Context context, AttributeSet attrs) {
  super(context, attrs);
 }

 protected void onDialogClosed(boolean positiveResult) {
  super.onDialogClosed(positiveResult);
  // If the stored value is already true and the answer is yes, false is written first, so the next
  // write of true changes the stored value.
  if (getPersistedBoolean(false) && positiveResult) {
    persistBoolean(false);
  }
  persistBoolean(positiveResult);
 }
}
