/*
 * Keeps the browser's visit history and shows it in the sidebar grouped by day. Visits enter
 * through addVisit and addVisitFlagged, which both go through recordVisit. Before loadHistory has
 * run they are only queued; afterwards they update urls and records and append a line to
 * history.log. Removals rewrite the whole snapshot through saveHistory. refreshGroups rebuilds
 * groupTitles and groups from urls for the expandable list, while the search and HTML builders
 * read urls and records directly. Each change ends with setStartPageState(2).
 */
package unnamed;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

import org.fenmedex.BrowserActivity;
import org.fenmedex.R;

/**
 * Browsing history kept in static state shared by every instance. urls holds the order, newest
 * first, and records maps each url to its AccessRecord. The history is persisted as a full
 * snapshot in the "history" preference plus lines appended to history.log since that snapshot.
 */
public final class HistorySidebarAdapter extends BaseExpandableListAdapter implements
		MenuItem.OnMenuItemClickListener {
	/**
	 * loadHistory, the log appends and the view inflation all go through this field, so an adapter
	 * must have been constructed before any of them run.
	 */
	static BrowserActivity activity;

	private static ExpandableListView listView;
	// number of entries appended to history.log since the last full save
	private static int logWrites;
	/**
	 * Stays false until loadHistory has read the stored history; until then recordVisit only
	 * queues visits.
	 */
	private static boolean loaded;

	// visits recorded before the history was loaded
	private static ArrayList<String[]> pendingVisits;
	/**
	 * Newest first and capped at 420 entries; every url here is expected to have an entry in
	 * records.
	 */
	private static ArrayList<String> urls;

	/**
	 * A url in urls with no record here is skipped by the readers below, not treated as an error.
	 */
	private static HashMap<String, AccessRecord> records;
	/**
	 * Parallel to groups: groupTitles.get(i) heads groups.get(i), and child positions from the
	 * list index into groups.get(i).
	 */
	private static ArrayList<String> groupTitles;
	private static ArrayList<ArrayList<AccessRecord>> groups;
	/**
	 * Monitor held while urls and records are changed after loading, and while the snapshot is
	 * written.
	 */
	private static final Object lock;

	static {
		HistorySidebarAdapter.pendingVisits = new ArrayList<String[]>();
		HistorySidebarAdapter.urls = new ArrayList<String>();
		HistorySidebarAdapter.records = new HashMap<String, AccessRecord>();
		HistorySidebarAdapter.groupTitles = new ArrayList<String>();
		HistorySidebarAdapter.groups = new ArrayList<ArrayList<AccessRecord>>();
		lock = new Object();
	}

	/**
	 * Each construction replaces the shared activity and list view that all the static methods
	 * use.
	 */
	public HistorySidebarAdapter(final BrowserActivity browserActivity) {
		HistorySidebarAdapter.activity = browserActivity;
		// The view is looked up in the activity's current layout, so that layout must already
		// contain elvHistory.
		HistorySidebarAdapter.listView = (ExpandableListView) browserActivity.findViewById(R.id.elvHistory);
	}

	/**
	 * Takes the newest n urls (n is clamped to the list size) and groups their links by host, with
	 * hosts in order of first appearance.
	 */
	public static String buildHistoryHtml(final int n) {
		final Object[] entries;
		synchronized (HistorySidebarAdapter.lock) {
			final int size = HistorySidebarAdapter.urls.size();
			int n2;
			if (n > size) {
				n2 = size;
			} else {
				n2 = n;
			}
			// Copied to an array under the lock so the HTML is built from a fixed list even if
			// visits arrive while it is built.
			entries = HistorySidebarAdapter.urls.subList(0, n2).toArray();
		}
		final HashMap<String, String> hashMap = new HashMap<String, String>();
		final ArrayList<String> list = new ArrayList<String>();
		for (final Object o : entries) {
			final String s = o.toString();
			String escapeHtml;
			if (s != null && s.length() != 0) {
				final AccessRecord accessRecord = HistorySidebarAdapter.records.get(s);
				if (accessRecord == null) {
					continue;
				}
				final String host = BrowserActivity.getHost(s);
				String s2 = accessRecord.title;
				// An empty title falls back to the url itself as link text.
				if (s2.length() == 0) {
					s2 = s;
				}
				escapeHtml = AccessRecord.escapeHtml(s2);
				// A title over 85 characters becomes its first 83 plus "...", so a 100-character
				// title shows as 86.
				if (escapeHtml.length() > 85) {
					escapeHtml = escapeHtml.substring(0, 83) + "...";
				}
				if (hashMap.containsKey(host)) {
					// Links for one host are concatenated in newest-first order, because entries
					// are walked that way.
					hashMap.put(host, hashMap.get(host) + buildEntryHtml(s, escapeHtml));
				} else {
					hashMap.put(host, buildEntryHtml(s, escapeHtml));
					list.add(host);
				}
			}
		}
		final StringBuilder sb = new StringBuilder();
		int index = 0;
		// With newest urls a.com/x, b.com/y, a.com/z, the output has a.com as h0 with two links,
		// followed by b.com as h1 with one.
		for (final String host : list) {
			// The running index gives each host's link and its div the same id, h0, h1 and so on.
			sb.append("<br><b><a href=\"javascript:C('h" + index + "')\">" + AccessRecord.escapeHtml(host)
					+ "</a></b> <a href=\"http://" + AccessRecord.escapeUrl(host) + "\">&rarr;</a><div id=h" + index
					+ " class=O>" + hashMap.get(host) + "</div>");
			index++;
		}
		return sb.toString();
	}

	public static void addVisit(final String url, final String title) {
		// Uses -1, so an ordinary visit moves the url to the front and updates its title without
		// touching its hit state.
		recordVisit(url, title, -1);
	}

	/**
	 * n = -1 leaves the hit state alone, 0 calls touch(false) and 1 calls touch(true). A visit
	 * recorded before loading keeps only the url and title, and is later replayed with n = 1.
	 */
	private static void recordVisit(final String url, final String title, final int n) {
		synchronized (HistorySidebarAdapter.lock) {
			if (!HistorySidebarAdapter.loaded) {
				if (HistorySidebarAdapter.pendingVisits == null) {
					HistorySidebarAdapter.pendingVisits = new ArrayList<String[]>();
				}
				// Only the pair of url and title is kept. Hit state is applied when loadHistory
				// replays the pair.
				HistorySidebarAdapter.pendingVisits.add(new String[] { url, title });
			} else {
				AccessRecord accessRecord = HistorySidebarAdapter.records.get(url);
				if (accessRecord == null) {
					// A new url goes to the front of the list, which keeps urls newest first.
					HistorySidebarAdapter.urls.add(0, url);
					accessRecord = new AccessRecord(url);
					accessRecord.setTitle(title);
					HistorySidebarAdapter.records.put(url, accessRecord);
					// Drops the oldest url and its record until only 420 remain.
					for (int i = HistorySidebarAdapter.urls.size(); i > 420; i = HistorySidebarAdapter.urls.size()) {
						// With 421 urls, index 420 (the oldest) is removed together with its
						// record, which leaves 420.
						HistorySidebarAdapter.records.remove(HistorySidebarAdapter.urls.remove(i - 1));
					}
				} else {
					// A known url is moved to the front, not duplicated, so each url appears in
					// urls once.
					HistorySidebarAdapter.urls.remove(url);
					HistorySidebarAdapter.urls.add(0, url);
					if (n == 0) {
						accessRecord.touch(false);
					} else if (n == 1) {
						accessRecord.touch(true);
					}
					accessRecord.setTitle(title);
				}
				// Each visit appends one line to history.log. The 100th append since the last full
				// save instead rewrites the snapshot, deletes the log and resets the count.
				if (++HistorySidebarAdapter.logWrites > 99) {
					saveHistory();
				} else {
					try {
						// A failed write is ignored, and the entry reaches disk at the next full save.
						final FileOutputStream log = HistorySidebarAdapter.activity.openFileOutput("history.log", Context.MODE_APPEND);
						log.write((accessRecord + "\n").getBytes());
						log.close();
					} catch (Exception ex) {}
				}
				// Every history change in this class signals the activity with state 2.
				BrowserActivity.setStartPageState(2);
			}
		}
	}

	/**
	 * reload true becomes n = 1 and false becomes n = 0, so both touch an existing record. A new
	 * url gets no touch at all.
	 */
	protected static void addVisitFlagged(final String url, final boolean reload) {
		int n;
		if (reload) {
			n = 1;
		} else {
			n = 0;
		}
		recordVisit(url, null, n);
	}

	/**
	 * Used when replaying history.log. Log lines are in visit order, so putting each at the front
	 * leaves the newest visit first. For a known url only the title is updated.
	 */
	private static void insertRecord(final AccessRecord accessRecord) {
		final String url = accessRecord.url;
		synchronized (HistorySidebarAdapter.lock) {
			final AccessRecord known = HistorySidebarAdapter.records.get(url);
			if (known == null) {
				HistorySidebarAdapter.urls.add(0, url);
				HistorySidebarAdapter.records.put(url, accessRecord);
				// The same 420 cap as in recordVisit, so a long log cannot grow the list beyond
				// it.
				for (int i = HistorySidebarAdapter.urls.size(); i > 420; i = HistorySidebarAdapter.urls.size()) {
					HistorySidebarAdapter.records.remove(HistorySidebarAdapter.urls.remove(i - 1));
				}
				return;
			}
			HistorySidebarAdapter.urls.remove(url);
			HistorySidebarAdapter.urls.add(0, url);
			known.setTitle(accessRecord.title);
		}
	}

	/**
	 * Reads the map without the lock, and only answers for urls that are still in the capped
	 * history.
	 */
	public static boolean containsUrl(final String url) {
		return HistorySidebarAdapter.records.containsKey(url);
	}

	public static String getTitle(final String url) {
		final AccessRecord accessRecord = HistorySidebarAdapter.records.get(url);
		if (accessRecord != null) {
			return accessRecord.title;
		}
		// An unknown url is returned as its own title.
		return url;
	}

	private static String buildEntryHtml(final String url, final String title) {
		return "&sup;<a href=\"" + AccessRecord.escapeUrl(url) + "\">" + AccessRecord.escapeHtml(title) + "</a><br>";
	}

	/**
	 * Reads the snapshot first, then replays the log over it so later visits win, then replays
	 * visits queued before loading.
	 */
	public static void loadHistory() {
		// Read before loading so the one-off preference migration at the end sees the stored
		// value.
		final int oneoff = BrowserActivity.prefs.getInt("oneoff", 0);
		final String snapshot = BrowserActivity.prefs.getString("history", "");
		// The text "a\nb\n" yields the lines a and b. Each line is parsed into a record and
		// appended in stored order.
		int index = snapshot.indexOf('\n');
		int start = 0;
		// The loop stops at the first line that starts with a newline, and text after the last
		// newline is never read.
		for (; index > 0; index = snapshot.indexOf('\n', start)) {
			loadLine(snapshot.substring(start, index));
			start = index + 1;
		}
		String log = "";
		try {
			// A missing history.log throws IOException, which leaves log empty, so only the
			// snapshot is used.
			log = BrowserActivity.readStream(HistorySidebarAdapter.activity.openFileInput("history.log"));
		} catch (IOException ex) {}
		int logIndex = log.indexOf('\n');
		int logStart = 0;
		for (; logIndex > 0; logIndex = log.indexOf('\n', logStart)) {
			final AccessRecord record = AccessRecord.parse(log.substring(logStart, logIndex));
			try {
				// A null from parse makes insertRecord throw NullPointerException, which is caught
				// here, so that line is skipped.
				insertRecord(record);
			} catch (NullPointerException ex2) {}
			logStart = logIndex + 1;
		}
		// A log over 65536 characters sets the count to 99, so the next visit makes it 100 and
		// triggers a full save that deletes the log.
		if (log.length() > 65536) {
			HistorySidebarAdapter.logWrites = 99;
		}
		synchronized (HistorySidebarAdapter.lock) {
			HistorySidebarAdapter.loaded = true;
			try {
				// loaded is set before the replay so that recordVisit stores each visit instead of
				// queuing it into the list being iterated. Java monitors are reentrant, so
				// recordVisit can lock again here.
				final Iterator<String[]> iterator = HistorySidebarAdapter.pendingVisits.iterator();
				while (iterator.hasNext()) {
					final String[] visit = iterator.next();
					recordVisit(visit[0], visit[1], 1);
				}
			} catch (NullPointerException ex3) {}
		}
		try {
			// After loading, loaded stays true and recordVisit never queues again, so the list is
			// dropped.
			HistorySidebarAdapter.pendingVisits.clear();
			HistorySidebarAdapter.pendingVisits = null;
		} catch (NullPointerException ex4) {}
		// Runs once, until "oneoff" holds 6. A true value in the old "securitywarnings" key
		// becomes mode "2"; otherwise the mode is "1" below API 21 and "0" from API 21. The old
		// key is removed.
		if (oneoff < 6) {
			String mode = "";
			if (BrowserActivity.prefs.contains("securitywarnings")) {
				if (BrowserActivity.prefs.getBoolean("securitywarnings", false)) {
					mode = "2";
				}
				// commit writes synchronously, so the old key is gone before the new mode is
				// stored.
				BrowserActivity.prefs.edit().remove("securitywarnings").commit();
			}
			if (mode.length() == 0) {
				if (Build.VERSION.SDK_INT < 21) {
					mode = "1";
				} else {
					mode = "0";
				}
			}
			BrowserActivity.putStringPref("securitywarningmode", mode);
			// ViewConfiguration.hasPermanentMenuKey exists only from API 14.
			if (Build.VERSION.SDK_INT > 13 && ViewConfiguration.get(HistorySidebarAdapter.activity).hasPermanentMenuKey()) {
				BrowserActivity.putBoolPref("forcesystemmenu", false);
			}
			// Written last, so the migration runs again on a later load if an earlier step throws.
			BrowserActivity.prefs.edit().putInt("oneoff", 6).commit();
		}
	}

	/**
	 * daysAgo counts days back from today, with 0 meaning today. MONTH counts from 0, hence the +1.
	 */
	protected static void removeDay(final int daysAgo) {
		final Calendar calendar = new GregorianCalendar();
		// With daysAgo = 1 on 1 March, the date rolls back to the last day of February.
		if (daysAgo > 0) {
			calendar.add(Calendar.DAY_OF_MONTH, -daysAgo);
		}
		final int year = calendar.get(Calendar.YEAR);
		final int month = calendar.get(Calendar.MONTH) + 1;
		final int date = calendar.get(Calendar.DAY_OF_MONTH);
		synchronized (HistorySidebarAdapter.lock) {
			final Iterator<String> iterator = HistorySidebarAdapter.urls.iterator();
			while (iterator.hasNext()) {
				final String url = iterator.next();
				final AccessRecord accessRecord = HistorySidebarAdapter.records.get(url);
				// Only the stored calendar date is compared, so every visit stamped with that day
				// is removed.
				if (accessRecord != null && accessRecord.day == date && accessRecord.month == month && accessRecord.year == year) {
					iterator.remove();
					HistorySidebarAdapter.records.remove(url);
				}
			}
		}
		// Saved after the lock is released. saveHistory takes the lock itself and rewrites the
		// snapshot from what remains.
		saveHistory();
		BrowserActivity.setStartPageState(2);
	}

	/**
	 * Matches for the full query come first, then matches for its host that are not already
	 * listed. Any exception yields an empty list.
	 */
	public static ArrayList searchHistory(final String query) {
		ArrayList<AccessRecord> matches;
		try {
			matches = findMatches(query);
			// A null default means a query with no recognisable host skips the second pass and
			// returns only the full-query matches.
			final String host = BrowserActivity.hostOrDefault(query, null);
			if (host != null) {
				int n = 0;
				for (final AccessRecord element : findMatches(host)) {
					// Only the first 11 host matches are looked at, counting ones that are already
					// in the list.
					if (++n > 11) {
						break;
					}
					if (!matches.contains(element)) {
						matches.add(element);
					}
				}
				return matches;
			}
		} catch (Exception ex) {
			matches = new ArrayList<AccessRecord>();
		}
		return matches;
	}

	protected static String stripScheme(String url) {
		if (url.startsWith("http://")) {
			url = url.substring(7);
		} else if (url.startsWith("https://")) {
			url = url.substring(8);
		}
		if (url.startsWith("www.")) {
			url = url.substring(4);
		}
		return url;
	}

	public static String[] getUrls() {
		// Returns a copy, so callers can't change the stored order.
		return HistorySidebarAdapter.urls.toArray(new String[HistorySidebarAdapter.urls.size()]);
	}

	public static void clearHistory() {
		synchronized (HistorySidebarAdapter.lock) {
			HistorySidebarAdapter.records.clear();
			HistorySidebarAdapter.urls.clear();
			// Saving an empty list writes an empty snapshot and deletes the log, so a cleared
			// history stays cleared after reload.
			saveHistory();
			BrowserActivity.setStartPageState(2);
		}
	}

	protected static void removeUrl(final String url) {
		synchronized (HistorySidebarAdapter.lock) {
			HistorySidebarAdapter.urls.remove(url);
			HistorySidebarAdapter.records.remove(url);
			saveHistory();
			BrowserActivity.setStartPageState(2);
		}
	}

	/**
	 * Each url's host is compared with the host of siteUrl, so every page of that site goes, not
	 * just the one url.
	 */
	protected static void removeSite(final String siteUrl) {
		final String host = BrowserActivity.getHost(siteUrl);
		synchronized (HistorySidebarAdapter.lock) {
			final Iterator<String> iterator = HistorySidebarAdapter.urls.iterator();
			while (iterator.hasNext()) {
				final String url = iterator.next();
				if (BrowserActivity.getHost(url).equals(host)) {
					iterator.remove();
					HistorySidebarAdapter.records.remove(url);
				}
			}
		}
		saveHistory();
		BrowserActivity.setStartPageState(2);
	}

	/**
	 * Writes every record newest first, one per line. The log is deleted because the snapshot now
	 * covers it.
	 */
	private static void saveHistory() {
		synchronized (HistorySidebarAdapter.lock) {
			final int size = HistorySidebarAdapter.urls.size();
			// 65536 is only the starting capacity; the builder grows for longer histories.
			final StringBuilder sb = new StringBuilder(65536);
			for (int i = 0; i < size; ++i) {
				final AccessRecord accessRecord = HistorySidebarAdapter.records.get(HistorySidebarAdapter.urls.get(i));
				try {
					sb.append(accessRecord + "\n");
				} catch (NullPointerException ex) {
				}
			}
			// The snapshot is stored before the log is deleted and the count reset. Together they
			// keep the rule that the log only holds visits since the last snapshot.
			BrowserActivity.putStringPref("history", sb.toString());
			HistorySidebarAdapter.activity.deleteFile("history.log");
			HistorySidebarAdapter.logWrites = 0;
		}
	}

	/**
	 * Appends in stored order, which keeps the snapshot newest first. A null from parse is caught
	 * and the line is skipped.
	 */
	private static void loadLine(final String line) {
		final AccessRecord record = AccessRecord.parse(line);
		try {
			// Called while loadHistory reads the snapshot, before loaded is set, when no visit
			// changes urls or records.
			HistorySidebarAdapter.urls.add(record.url);
			HistorySidebarAdapter.records.put(record.url, record);
		} catch (NullPointerException ex) {
		}
	}

	/**
	 * Prefix matches for bare sites come first, then prefix matches with deeper paths. Last come
	 * substring matches and records containing every space-separated token.
	 */
	private static ArrayList<AccessRecord> findMatches(final String s) {
		final String trim = stripScheme(s.toLowerCase()).trim();
		final StringTokenizer stringTokenizer = new StringTokenizer(trim, " ");
		final int countTokens = stringTokenizer.countTokens();
		final String[] array = new String[countTokens];
		for (int i = 0; i < countTokens; ++i) {
			array[i] = stringTokenizer.nextToken();
		}
		final ArrayList<AccessRecord> list = new ArrayList<AccessRecord>();
		final ArrayList<AccessRecord> list2 = new ArrayList<AccessRecord>();
		final ArrayList<AccessRecord> list3 = new ArrayList<AccessRecord>();
		int bestHits = 0;
		AccessRecord best = null;
		// The leading space makes this match only where a word in the title starts.
		final String string = " " + trim;
		AccessRecord secondBest = null;
		int secondHits = 0;
		for (final String s2 : HistorySidebarAdapter.urls) {
			final AccessRecord e2 = HistorySidebarAdapter.records.get(s2);
			if (e2 == null) {
				continue;
			}
			final String strip2 = stripScheme(s2.toLowerCase());
			final String lowerCase = e2.title.toLowerCase();
			// A prefix match is a title that starts with the query, a title word that starts with
			// it, or a stripped url that starts with it.
			if (lowerCase.startsWith(trim) || lowerCase.contains(string) || strip2.startsWith(trim)) {
				final int index = strip2.indexOf('/');
				// "example.org/" counts as a bare site, while "example.org/a" goes to the deeper
				// list.
				if (index >= 0 && index != strip2.length() - 1) {
					list2.add(e2);
				} else {
					list.add(e2);
				}
				// keep track of the two most visited prefix matches
				if (e2.hits >= secondHits) {
					if (e2.hits >= bestHits) {
						secondBest = best;
						secondHits = bestHits;
						best = e2;
						bestHits = e2.hits;
					} else {
						secondHits = e2.hits;
						secondBest = e2;
					}
				}
			} else if (lowerCase.contains(trim) || strip2.contains(trim)) {
				list3.add(e2);
			} else if (countTokens > 1) {
				boolean allFound = true;
				for (int n3 = 0; n3 < countTokens; n3++) {
					if (!lowerCase.contains(array[n3]) && !strip2.contains(array[n3])) {
						allFound = false;
						break;
					}
				}
				if (allFound) {
					list3.add(e2);
				}
			}
		}
		list.addAll(list2);
		// With [a,b,c,d,e], best d and second e: d moves to index 1, giving [a,d,b,c,e]. Then e
		// moves to index 3, giving [a,d,b,e,c].
		if (list.size() > 3 && best != null) {
			if (list.get(0) != best) {
				list.remove(best);
				list.add(1, best);
			}
			if (secondBest != null && list.get(0) != secondBest && list.get(1) != secondBest && list.get(2) != secondBest) {
				list.remove(secondBest);
				list.add(3, secondBest);
			}
		}
		// Weaker matches come after the reordered prefix matches and keep their newest-first
		// order.
		list.addAll(list3);
		return list;
	}

	/**
	 * Removes urls from the newest down to and including s. If s is absent, all history is
	 * removed.
	 */
	private static void removeUpTo(final String s) {
		synchronized (HistorySidebarAdapter.lock) {
			final Iterator<String> iterator = HistorySidebarAdapter.urls.iterator();
			while (iterator.hasNext()) {
				final String s2 = iterator.next();
				// The urls are newest first, so removal starts at the newest and ends after s
				// itself is removed.
				iterator.remove();
				HistorySidebarAdapter.records.remove(s2);
				if (s2.equals(s)) {
					break;
				}
			}
		}
		saveHistory();
		BrowserActivity.setStartPageState(2);
	}

	protected AccessRecord getEntry(final int groupPosition, final int childPosition) {
		return HistorySidebarAdapter.groups.get(groupPosition).get(childPosition);
	}

	void attachList() {
		// The listeners are created against this adapter, so clicks and menus resolve positions
		// through its groups.
		HistorySidebarAdapter.listView.setAdapter(this);
		HistorySidebarAdapter.listView.setOnChildClickListener(new HistoryChildClickListener(this));
		HistorySidebarAdapter.listView.setOnCreateContextMenuListener(new HistoryMenuListener(this, this));
	}

	/**
	 * The first four groups (today to 3 days ago) always exist, even when empty; "older" appears
	 * only if it has entries. Within a group, entries keep the newest-first order of urls.
	 */
	public void refreshGroups() {
		final Calendar calendar = new GregorianCalendar();
		final int year = calendar.get(Calendar.YEAR);
		final int month = calendar.get(Calendar.MONTH) + 1;
		final int date = calendar.get(Calendar.DAY_OF_MONTH);
		// Rolling back crosses month and year boundaries, so 1 March gives the last day of
		// February.
		calendar.add(Calendar.DAY_OF_MONTH, -1);
		final int year2 = calendar.get(Calendar.YEAR);
		final int month2 = calendar.get(Calendar.MONTH) + 1;
		final int date2 = calendar.get(Calendar.DAY_OF_MONTH);
		calendar.add(Calendar.DAY_OF_MONTH, -1);
		final int year3 = calendar.get(Calendar.YEAR);
		final int month3 = calendar.get(Calendar.MONTH) + 1;
		final int date3 = calendar.get(Calendar.DAY_OF_MONTH);
		calendar.add(Calendar.DAY_OF_MONTH, -1);
		final int year4 = calendar.get(Calendar.YEAR);
		final int month4 = calendar.get(Calendar.MONTH) + 1;
		final int date4 = calendar.get(Calendar.DAY_OF_MONTH);
		final ArrayList<AccessRecord> list = new ArrayList<AccessRecord>();
		final ArrayList<AccessRecord> list2 = new ArrayList<AccessRecord>();
		final ArrayList<AccessRecord> list3 = new ArrayList<AccessRecord>();
		final ArrayList<AccessRecord> list4 = new ArrayList<AccessRecord>();
		final ArrayList<AccessRecord> list5 = new ArrayList<AccessRecord>();
		for (final String url : HistorySidebarAdapter.urls) {
			final AccessRecord accessRecord = HistorySidebarAdapter.records.get(url);
			if (accessRecord == null) {
				continue;
			}
			// A record whose date matches none of the four days, including one dated in the
			// future, goes to "older".
			if (accessRecord.day == date && accessRecord.month == month && accessRecord.year == year) {
				list.add(accessRecord);
			} else if (accessRecord.day == date2 && accessRecord.month == month2 && accessRecord.year == year2) {
				list2.add(accessRecord);
			} else if (accessRecord.day == date3 && accessRecord.month == month3 && accessRecord.year == year3) {
				list3.add(accessRecord);
			} else if (accessRecord.day == date4 && accessRecord.month == month4 && accessRecord.year == year4) {
				list4.add(accessRecord);
			} else {
				list5.add(accessRecord);
			}
		}
		HistorySidebarAdapter.groupTitles.clear();
		HistorySidebarAdapter.groups.clear();
		HistorySidebarAdapter.groupTitles.add("today");
		HistorySidebarAdapter.groups.add(list);
		HistorySidebarAdapter.groupTitles.add("yesterday");
		HistorySidebarAdapter.groups.add(list2);
		HistorySidebarAdapter.groupTitles.add("2 days ago");
		HistorySidebarAdapter.groups.add(list3);
		HistorySidebarAdapter.groupTitles.add("3 days ago");
		HistorySidebarAdapter.groups.add(list4);
		if (list5.size() > 0) {
			HistorySidebarAdapter.groupTitles.add("older");
			HistorySidebarAdapter.groups.add(list5);
		}
		// Notifying the list makes it re-read the group and child counts just built.
		notifyDataSetChanged();
	}

	@Override
	public Object getChild(final int groupPosition, final int childPosition) {
		return HistorySidebarAdapter.groups.get(groupPosition).get(childPosition);
	}

	@Override
	public long getChildId(final int groupPosition, final int childPosition) {
		return childPosition;
	}

	@Override
	public View getChildView(final int groupPosition, final int childPosition, final boolean isLastChild, View layout, final ViewGroup viewGroup) {
		final AccessRecord accessRecord = (AccessRecord) this.getChild(groupPosition, childPosition);
		final String url = accessRecord.url;
		String substring = url;
		// A url over 140 characters is shown as its first 140 plus "...". An empty title shows
		// this shortened url.
		if (url.length() > 140) {
			substring = url.substring(0, 140) + "...";
		}
		String substring2 = accessRecord.title;
		final int length = substring2.length();
		if (length == 0) {
			substring2 = substring;
		} else if (length > 140) {
			substring2 = substring2.substring(0, 140) + "...";
		}
		if (layout == null) {
			// A recycled row is reused as it is; only a new row is inflated, and both get their
			// texts set below.
			layout = ((LayoutInflater) HistorySidebarAdapter.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.link_child_row, viewGroup, false);
		}
		final TextView textView = (TextView) layout.findViewById(R.id.LinkRowTitle);
		final TextView textView2 = (TextView) layout.findViewById(R.id.LinkRowURL);
		textView.setText(substring2);
		// setPadding takes pixels, so the indent is 15 pixels, not density-scaled units.
		textView.setPadding(15, 0, 0, 0);
		textView2.setText(substring);
		textView2.setPadding(15, 0, 0, 0);
		return layout;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		try {
			// A group index that is out of range gives 0 children.
			return HistorySidebarAdapter.groups.get(groupPosition).size();
		} catch (Exception ex) {
			return 0;
		}
	}

	@Override
	public Object getGroup(final int groupPosition) {
		return HistorySidebarAdapter.groupTitles.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return HistorySidebarAdapter.groupTitles.size();
	}

	@Override
	public long getGroupId(final int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(final int groupPosition, final boolean isExpanded, View layout, final ViewGroup viewGroup) {
		if (layout == null) {
			layout = ((LayoutInflater) HistorySidebarAdapter.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.link_group_row, viewGroup, false);
		}
		((TextView) layout.findViewById(R.id.LinkGroupTitle)).setText(this.getGroup(groupPosition).toString());
		return layout;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(final int groupPosition, final int childPosition) {
		return true;
	}

	/**
	 * Ids below 10 act on the long-pressed child: 0 removes its url, 1 its whole host, 2
	 * everything from the newest down to it. Ids from 10 remove a day, with 10 being today and 11
	 * yesterday.
	 */
	@Override
	public boolean onMenuItemClick(final MenuItem menuItem) {
		final int itemId = menuItem.getItemId();
		if (itemId < 10) {
			final ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuItem.getMenuInfo();
			final long packedPosition = info.packedPosition;
			int child;
			// A long press on a group header has no child, so child is -1 in that case.
			if (ExpandableListView.getPackedPositionType(packedPosition) == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
				child = ExpandableListView.getPackedPositionChild(info.packedPosition);
			} else {
				child = -1;
			}
			final AccessRecord entry = this.getEntry(ExpandableListView.getPackedPositionGroup(info.packedPosition), child);
			if (itemId == 0) {
				removeUrl(entry.url);
			} else if (itemId == 1) {
				removeSite(entry.url);
			} else if (itemId == 2) {
				removeUpTo(entry.url);
			}
		} else {
			// Item 12, for example, becomes removeDay(2) and removes the entries from two days
			// ago.
			removeDay(itemId - 10);
		}
		// Regrouping after every change keeps the list in step with the stored history.
		this.refreshGroups();
		return true;
	}
}
