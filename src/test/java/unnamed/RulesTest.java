/*
 * Calls static helpers of BrowserActivity, UrlPattern and DownloadItem directly and compares their
 * results with fixed strings. The cases cover typed text turned into an address or search, URLs
 * reduced to hosts, block-rule parsing and matching, and download file naming. Only the
 * normalizeUrl test first points BrowserActivity.prefs at the default shared preferences; the
 * other tests leave it unset.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import org.fenmedex.BrowserActivity;

/** The rules that the jobs rest on, without an activity. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    @SuppressWarnings("deprecation")
    public void typedTextBecomesAnAddressOrASearch() {
        BrowserActivity.prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        assertEquals("http://example.org/a", BrowserActivity.normalizeUrl(" example.org/a "));
        assertEquals("HTTPS://Example.org", BrowserActivity.normalizeUrl("HTTPS://Example.org"));
        assertEquals("mailto:a@b.test", BrowserActivity.normalizeUrl("mailto:a@b.test"));
        // Text with a space, or text starting with a dot, becomes a search query with the space
        // encoded as +; blank input gives an empty string.
        assertEquals("https://www.google.com/search?q=a+b.c", BrowserActivity.normalizeUrl("a b.c"));
        assertEquals("https://www.google.com/search?q=.hidden", BrowserActivity.normalizeUrl(".hidden"));
        assertEquals("", BrowserActivity.normalizeUrl("  "));
    }

    @Test
    public void hostsOfAddresses() {
        assertEquals("example.org", BrowserActivity.hostOrDefault("https://www.Example.org/path", null));
        assertEquals("example.org:8080", BrowserActivity.hostOrDefault("http://example.org:8080", null));
        assertEquals("localhost", BrowserActivity.hostOrDefault("file:///sdcard/a.html", null));
        assertEquals("about:", BrowserActivity.hostOrDefault("about:blank", null));
        assertEquals("data:", BrowserActivity.hostOrDefault("data:text/plain,x", null));
        assertEquals("fallback", BrowserActivity.hostOrDefault("javascript:void(0)", "fallback"));
    }

    @Test
    public void blockRulePatterns() {
        // An exception rule with a $domain option, or a bare wildcard, parses to null. A rule with
        // a path after the ^ separator and a $script option still yields a pattern, and that
        // pattern matches only URLs under that path.
        assertNull(UrlPattern.parse("@@||ads.test^$domain=site.test"));
        assertNull(UrlPattern.parse("@@|*"));
        assertTrue(UrlPattern.parse("@@||cdn.test^scripts$script").matches("http://cdn.test/scripts/a.js"));
        assertFalse(UrlPattern.parse("@@||cdn.test^scripts$script").matches("http://cdn.test/styles/a.css"));
    }

    @Test
    public void downloadFileNames() throws Exception {
        File taken = folder.newFile("report.pdf");
        // uniqueFile adds -1, then -2, before the extension while those names exist on disk. A
        // name that does not exist, here README, comes back unchanged.
        assertEquals("report-1.pdf", DownloadItem.uniqueFile(taken).getName());
        Files.write(new File(folder.getRoot(), "report-1.pdf").toPath(), new byte[0]);
        assertEquals("report-2.pdf", DownloadItem.uniqueFile(taken).getName());
        assertEquals("README", DownloadItem.uniqueFile(new File(folder.getRoot(), "README")).getName());

        // The second argument is used as a bare file name, or, in Content-Disposition form, for
        // its filename= value.
        assertEquals("given.txt", DownloadItem.guessFileName("http://h.test/x", "given.txt", null, null, null));
        assertEquals("named.zip", DownloadItem.guessFileName("http://h.test/x", "attachment; filename=named.zip", null, null, null));
        // fileNameFromUrl keeps the last path segment and drops the query string.
        assertEquals("page.html", DownloadItem.fileNameFromUrl("http://h.test/dir/page.html?q=1"));
    }
}
