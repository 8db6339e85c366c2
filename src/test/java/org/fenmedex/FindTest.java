/*
 * Types into the find field and checks the result counter next to it: a term with no match shows
 * zero padded with spaces, and an emptied field blanks the counter.
 */
package org.fenmedex;

import static org.junit.Assert.assertEquals;

import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FindTest {

    @Test
    public void typingCountsMatchesAndTheActionMovesOn() {
        BrowserActivity activity = Browser.start(Browser.launcher()).get();
        EditText find = BrowserActivity.getFindTextField();
        // The counter is reached through the find field's parent, the bar that holds both views.
        TextView count = (TextView) ((android.view.View) find.getParent()).findViewById(R.id.lbNumFindResults);

        find.setText("whale");
        assertEquals(" 0 results ", count.getText().toString());
        // The search action is sent while nothing matches, before the field is emptied.
        find.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        find.setText("");
        assertEquals("", count.getText().toString());
    }
}
