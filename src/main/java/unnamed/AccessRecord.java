/*
 * Holds one visited address with its title, the date of its last visit and a hit count, and
 * converts it to and from a six-field tab-separated line. toString writes the fields in the order
 * parse reads them, and it turns tabs and newlines in url and title into spaces, so a written line
 * always splits back into the same six fields.
 */
package unnamed;

import java.util.Calendar;
import java.util.GregorianCalendar;

public final class AccessRecord {
    protected int day;
    protected int hits;

    protected int month;
    protected String title;

    protected String url;

    protected int year;

    /**
     * Starts with an empty title and today's date, and touch(false) raises hits from its default 0
     * to 1.
     */
    AccessRecord(String url) {
        this.title = "";
        this.url = url;
        touch(false);
    }

    public AccessRecord(String url, String title, int year, int month, int day, int hits) {
        this.url = url;
        this.title = title;
        this.year = year;
        this.month = month;
        this.day = day;
        this.hits = hits;
    }

    /**
     * Percent-encodes only double quotes and angle brackets, and every other character, including
     * & and spaces, passes through unchanged.
     */
    protected static String escapeUrl(String url) {
        return url.replace("\"", "%22").replace("<", "%3C").replace(">", "%3E");
    }

    protected static String escapeHtml(String text) {
        return text.replace("<", "&lt;").replace(">", "&gt;");
    }

    protected static String flattenWhitespace(String text) {
        return text.replace('\n', ' ').replace('\t', ' ');
    }

    // Parses a tab-separated line: url, title, year, month, day, hits
    protected static AccessRecord parse(String line) {
        AccessRecord record;
        int t1 = line.indexOf('\t');
        int x1 = t1 + 1;
        int t2 = line.indexOf('\t', x1);
        int x2 = t2 + 1;
        int t3 = line.indexOf('\t', x2);
        int x3 = t3 + 1;
        int t4 = line.indexOf('\t', x3);
        int x4 = t4 + 1;
        int t5 = line.indexOf('\t', x4);
        // A line with fewer than five tabs gives null rather than a partial record, and any tab
        // after the fifth stays inside the hits text, which then parses to 0.
        if (t1 < 0 || t2 < 0 || t3 < 0 || t4 < 0 || t5 < 0) {
            record = null;
        } else {
            record = new AccessRecord(line.substring(0, t1), line.substring(x1, t2), parseIntOrZero(line.substring(x2, t3)), parseIntOrZero(line.substring(x3, t4)), parseIntOrZero(line.substring(x4, t5)), parseIntOrZero(line.substring(t5 + 1)));
        }
        return record;
    }

    /**
     * Non-numeric text such as "12a" gives 0 instead of throwing, so one bad number does not drop
     * the whole record.
     */
    protected static int parseIntOrZero(String str) {
        try {
            return Integer.parseInt(str);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    protected void touch(boolean refresh) {
        Calendar c = new GregorianCalendar();
        // MONTH counts from 0, so January is stored as 1.
        this.year = c.get(Calendar.YEAR);
        this.month = c.get(Calendar.MONTH) + 1;
        this.day = c.get(Calendar.DAY_OF_MONTH);
        // With refresh set, only the date changes and no visit is counted, and the MAX_VALUE check
        // keeps hits from wrapping to a negative number.
        if (!refresh && this.hits < Integer.MAX_VALUE) {
            this.hits++;
        }
    }

    protected void setTitle(String newtitle) {
        if (newtitle != null) {
            if (!newtitle.equals(this.title)) {
                this.title = newtitle;
            }
        }
    }

    public String toString() {
        return flattenWhitespace(this.url) + "\t" + flattenWhitespace(this.title) + "\t" + this.year + "\t" + this.month + "\t" + this.day + "\t" + this.hits;
    }
}
