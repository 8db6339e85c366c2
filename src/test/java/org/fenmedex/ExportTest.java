/*
 * Sets the export preference twice, because storage access is first missing and then granted. The
 * first attempt only requests write storage permission and writes nothing. Once the permission is
 * granted, the export writes every bookmark as one tab-separated line and switches the preference
 * back off.
 */
package org.fenmedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExportTest {

    @Test
    public void exportWritesEveryBookmarkOnceStorageIsAllowed() throws Exception {
        BrowserActivity activity = Browser.start(Browser.launcher()).get();
        // The file the export writes, in the Download folder of shared storage.
        File exported = new File(Environment.getExternalStorageDirectory(), "Download/bookmarks.txt");

        BrowserActivity.putBoolPref("exportbookmarksnow", true);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(exported.exists());

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        BrowserActivity.putBoolPref("exportbookmarksnow", true);
        List<String> lines = Files.readAllLines(exported.toPath());
        // Five lines mean five bookmarks, each written as folder, address and title joined by
        // tabs; the first and last lines are checked in full.
        assertEquals(5, lines.size());
        assertEquals("bookmarks\thttp://deathbeep.com\tCelebrity Death Beeper", lines.get(0));
        assertEquals("bookmarklets\thttp://app.example/android/help\tbrowser help & more bookmarklets", lines.get(4));
        // The default of true makes this fail if the key were missing, so it proves the export
        // stored false.
        assertFalse(BrowserActivity.prefs.getBoolean("exportbookmarksnow", true));
    }
}
