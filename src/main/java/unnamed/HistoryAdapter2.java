package unnamed;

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
public final class HistoryAdapter2 extends BaseExpandableListAdapter implements
		MenuItem.OnMenuItemClickListener {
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

	private static HashMap<String, AccessRecord> records;
	private static ArrayList<String> groupTitles;
	private static ArrayList<ArrayList<AccessRecord>> groups;
	private static final Object lock;

	static {
		HistoryAdapter2.pendingVisits = new ArrayList<String[]>();
		HistoryAdapter2.urls = new ArrayList<String>();
		HistoryAdapter2.records = new HashMap<String, AccessRecord>();
		HistoryAdapter2.groupTitles = new ArrayList<String>();
		HistoryAdapter2.groups = new ArrayList<ArrayList<AccessRecord>>();
		lock = new Object();
	}

	/**
	 * Each construction replaces the shared activity and list view that all the static methods
	 * use.
	 */
	public HistoryAdapter2(final BrowserActivity browserActivity) {
		HistoryAdapter2.activity = browserActivity;
		HistoryAdapter2.listView = (ExpandableListView) browserActivity.findViewById(R.id.elvHistory);
	}

	/**
	 * Takes the newest n urls (n is clamped to the list size) and groups their links by host, with
	 * hosts in order of first appearance.
	 */
	public static String buildHistoryHtml(final int n) {
		final Object[] entries;
		synchronized (HistoryAdapter2.lock) {
			final int size = HistoryAdapter2.urls.size();
			int n2;
			if (n > size) {
				n2 = size;
			} else {
				n2 = n;
			}
			entries = HistoryAdapter2.urls.subList(0, n2).toArray();
		}
		final HashMap<String, String> hashMap = new HashMap<String, String>();
		final ArrayList<String> list = new ArrayList<String>();
		for (final Object o : entries) {
			final String s = o.toString();
			String escapeHtml;
			if (s != null && s.length() != 0) {
				final AccessRecord accessRecord = HistoryAdapter2.records.get(s);
				if (accessRecord == null) {
					continue;
				}
				final String host = BrowserActivity.getHost(s);
				String s2 = accessRecord.title;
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
					hashMap.put(host, hashMap.get(host) + buildEntryHtml(s, escapeHtml));
				} else {
					hashMap.put(host, buildEntryHtml(s, escapeHtml));
					list.add(host);
				}
			}
		}
		final StringBuilder sb = new StringBuilder();
		int index = 0;
		for (final String host : list) {
			// The running index gives each host's link and its div the same id, h0, h1 and so on.
			sb.append("<br><b><a href=\"javascript:C('h" + index + "')\">" + AccessRecord.escapeHtml(host)
					+ "</a></b> <a href=\"http://" + AccessRecord.escapeUrl(host) + "\">&rarr;</a><div id=h" + index
					+ " class=O>" + hashMap.get(host) + "</div>");
			index++;
		}
		return sb.toString();
	}

	public static void addVisit(final String s, final String s2) {
		recordVisit(s, s2, -1);
	}

	/**
	 * n = -1 leaves the hit state alone, 0 calls touch(false) and 1 calls touch(true). A visit
	 * recorded before loading keeps only the url and title, and is later replayed with n = 1.
	 */
	private static void recordVisit(final String s, final String s2, final int n) {
		synchronized (HistoryAdapter2.lock) {
			if (!HistoryAdapter2.loaded) {
				if (HistoryAdapter2.pendingVisits == null) {
					HistoryAdapter2.pendingVisits = new ArrayList<String[]>();
				}
				HistoryAdapter2.pendingVisits.add(new String[] { s, s2 });
			} else {
				AccessRecord accessRecord = HistoryAdapter2.records.get(s);
				if (accessRecord == null) {
					HistoryAdapter2.urls.add(0, s);
					accessRecord = new AccessRecord(s);
					accessRecord.setTitle(s2);
					HistoryAdapter2.records.put(s, accessRecord);
					// Drops the oldest url and its record until only 420 remain.
					for (int i = HistoryAdapter2.urls.size(); i > 420; i = HistoryAdapter2.urls.size()) {
						HistoryAdapter2.records.remove(HistoryAdapter2.urls.remove(i - 1));
					}
				} else {
					HistoryAdapter2.urls.remove(s);
					HistoryAdapter2.urls.add(0, s);
					if (n == 0) {
						accessRecord.touch(false);
					} else if (n == 1) {
						accessRecord.touch(true);
					}
					accessRecord.setTitle(s2);
				}
				// Each visit appends one line to history.log. The 100th append since the last full
				// save instead rewrites the snapshot, deletes the log and resets the count.
				if (++HistoryAdapter2.logWrites > 99) {
					saveHistory();
				} else {
					try {
						// 32768 is Context.MODE_APPEND. A failed write is ignored, and the entry
						// reaches disk at the next full save.
						final FileOutputStream openFileOutput = HistoryAdapter2.activity.openFileOutput("history.log", 32768);
						openFileOutput.write((accessRecord + "\n").getBytes());
						openFileOutput.close();
					} catch (Exception ex) {}
				}
				BrowserActivity.setStartPageState(2);
			}
		}
	}

	protected static void addVisitFlagged(final String s, final boolean b) {
		int n;
		if (b) {
			n = 1;
		} else {
			n = 0;
		}
		recordVisit(s, null, n);
	}

	/**
	 * Used when replaying history.log. Log lines are in visit order, so putting each at the front
	 * leaves the newest visit first. For a known url only the title is updated.
	 */
	private static void insertRecord(final AccessRecord accessRecord) {
		final String url = accessRecord.url;
		synchronized (HistoryAdapter2.lock) {
			final AccessRecord accessRecord2 = HistoryAdapter2.records.get(url);
			if (accessRecord2 == null) {
				HistoryAdapter2.urls.add(0, url);
				HistoryAdapter2.records.put(url, accessRecord);
				for (int i = HistoryAdapter2.urls.size(); i > 420; i = HistoryAdapter2.urls.size()) {
					HistoryAdapter2.records.remove(HistoryAdapter2.urls.remove(i - 1));
				}
				return;
			}
			HistoryAdapter2.urls.remove(url);
			HistoryAdapter2.urls.add(0, url);
			accessRecord2.setTitle(accessRecord.title);
		}
	}

	public static boolean containsUrl(final String s) {
		return HistoryAdapter2.records.containsKey(s);
	}

	public static String getTitle(final String s) {
		final AccessRecord accessRecord = HistoryAdapter2.records.get(s);
		if (accessRecord != null) {
			return accessRecord.title;
		}
		return s;
	}

	private static String buildEntryHtml(final String s, final String s2) {
		return "&sup;<a href=\"" + AccessRecord.escapeUrl(s) + "\">" + AccessRecord.escapeHtml(s2) + "</a><br>";
	}

	/**
	 * Reads the snapshot first, then replays the log over it so later visits win, then replays
	 * visits queued before loading.
	 */
	public static void loadHistory() {
		final int int1 = BrowserActivity.prefs.getInt("oneoff", 0);
		final String string = BrowserActivity.prefs.getString("history", "");
		int index = string.indexOf('\n');
		int start = 0;
		// The loop stops at the first line that starts with a newline, and text after the last
		// newline is never read.
		for (; index > 0; index = string.indexOf('\n', start)) {
			loadLine(string.substring(start, index));
			start = index + 1;
		}
		String readStream = "";
		try {
			readStream = BrowserActivity.readStream(HistoryAdapter2.activity.openFileInput("history.log"));
		} catch (IOException ex) {}
		int logIndex = readStream.indexOf('\n');
		int logStart = 0;
		for (; logIndex > 0; logIndex = readStream.indexOf('\n', logStart)) {
			final AccessRecord parse = AccessRecord.parse(readStream.substring(logStart, logIndex));
			try {
				// A null from parse makes insertRecord throw NullPointerException, which is caught
				// here, so that line is skipped.
				insertRecord(parse);
			} catch (NullPointerException ex2) {}
			logStart = logIndex + 1;
		}
		if (readStream.length() > 65536) {
			HistoryAdapter2.logWrites = 99;
		}
		synchronized (HistoryAdapter2.lock) {
			HistoryAdapter2.loaded = true;
			try {
				// loaded is set before the replay so that recordVisit stores each visit instead of
				// queuing it into the list being iterated. Java monitors are reentrant, so
				// recordVisit can lock again here.
				final Iterator<String[]> iterator = HistoryAdapter2.pendingVisits.iterator();
				while (iterator.hasNext()) {
					final String[] array = iterator.next();
					recordVisit(array[0], array[1], 1);
				}
			} catch (NullPointerException ex3) {}
		}
		try {
			HistoryAdapter2.pendingVisits.clear();
			HistoryAdapter2.pendingVisits = null;
		} catch (NullPointerException ex4) {}
		// Runs once, until "oneoff" holds 6. A true value in the old "securitywarnings" key
		// becomes mode "2"; otherwise the mode is "1" below API 21 and "0" from API 21. The old
		// key is removed.
		if (int1 < 6) {
			String s = "";
			if (BrowserActivity.prefs.contains("securitywarnings")) {
				if (BrowserActivity.prefs.getBoolean("securitywarnings", false)) {
					s = "2";
				}
				BrowserActivity.prefs.edit().remove("securitywarnings").commit();
			}
			if (s.length() == 0) {
				if (Build.VERSION.SDK_INT < 21) {
					s = "1";
				} else {
					s = "0";
				}
			}
			BrowserActivity.putStringPref("securitywarningmode", s);
			// ViewConfiguration.hasPermanentMenuKey exists only from API 14.
			if (Build.VERSION.SDK_INT > 13 && ViewConfiguration.get(HistoryAdapter2.activity).hasPermanentMenuKey()) {
				BrowserActivity.putBoolPref("forcesystemmenu", false);
			}
			BrowserActivity.prefs.edit().putInt("oneoff", 6).commit();
		}
	}

	/**
	 * n counts days back from today, with 0 meaning today. Calendar field 5 is DAY_OF_MONTH and 1
	 * is YEAR. Field 2 is the zero-based MONTH, hence the +1.
	 */
	protected static void removeDay(final int n) {
		final Calendar gregorianCalendar = new GregorianCalendar();
		if (n > 0) {
			gregorianCalendar.add(5, -n);
		}
		final int year = gregorianCalendar.get(1);
		final int n2 = gregorianCalendar.get(2) + 1;
		final int date = gregorianCalendar.get(5);
		synchronized (HistoryAdapter2.lock) {
			final Iterator<String> iterator = HistoryAdapter2.urls.iterator();
			while (iterator.hasNext()) {
				final String s = iterator.next();
				final AccessRecord accessRecord = HistoryAdapter2.records.get(s);
				if (accessRecord != null && accessRecord.day == date && accessRecord.month == n2 && accessRecord.year == year) {
					iterator.remove();
					HistoryAdapter2.records.remove(s);
				}
			}
		}
		saveHistory();
		BrowserActivity.setStartPageState(2);
	}

	/**
	 * Matches for the full query come first, then matches for its host that are not already
	 * listed. Any exception yields an empty list.
	 */
	public static ArrayList searchHistory(final String obj3) {
		ArrayList<AccessRecord> matches;
		try {
			matches = findMatches(obj3);
			final String s = BrowserActivity.hostOrDefault(obj3, null);
			if (s != null) {
				int n = 0;
				for (final AccessRecord element : findMatches(s)) {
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

	protected static String stripScheme(String obj) {
		if (obj.startsWith("http://")) {
			obj = obj.substring(7);
		} else if (obj.startsWith("https://")) {
			obj = obj.substring(8);
		}
		if (obj.startsWith("www.")) {
			obj = obj.substring(4);
		}
		return obj;
	}

	public static String[] getUrls() {
		return HistoryAdapter2.urls.toArray(new String[HistoryAdapter2.urls.size()]);
	}

	public static void clearHistory() {
		synchronized (HistoryAdapter2.lock) {
			HistoryAdapter2.records.clear();
			HistoryAdapter2.urls.clear();
			saveHistory();
			BrowserActivity.setStartPageState(2);
		}
	}

	protected static void removeUrl(final String s) {
		synchronized (HistoryAdapter2.lock) {
			HistoryAdapter2.urls.remove(s);
			HistoryAdapter2.records.remove(s);
			saveHistory();
			BrowserActivity.setStartPageState(2);
		}
	}

	protected static void removeSite(final String s) {
		final String host = BrowserActivity.getHost(s);
		synchronized (HistoryAdapter2.lock) {
			final Iterator<String> iterator = HistoryAdapter2.urls.iterator();
			while (iterator.hasNext()) {
				final String s2 = iterator.next();
				if (BrowserActivity.getHost(s2).equals(host)) {
					iterator.remove();
					HistoryAdapter2.records.remove(s2);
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
		synchronized (HistoryAdapter2.lock) {
			final int size = HistoryAdapter2.urls.size();
			final StringBuilder sb = new StringBuilder(65536);
			for (int i = 0; i < size; ++i) {
				final AccessRecord accessRecord = HistoryAdapter2.records.get(HistoryAdapter2.urls.get(i));
				try {
					sb.append(accessRecord + "\n");
				} catch (NullPointerException ex) {
				}
			}
			BrowserActivity.putStringPref("history", sb.toString());
			HistoryAdapter2.activity.deleteFile("history.log");
			HistoryAdapter2.logWrites = 0;
		}
	}

	/**
	 * Appends in stored order, which keeps the snapshot newest first. A null from parse is caught
	 * and the line is skipped.
	 */
	private static void loadLine(final String s) {
		final AccessRecord parse = AccessRecord.parse(s);
		try {
			HistoryAdapter2.urls.add(parse.url);
			HistoryAdapter2.records.put(parse.url, parse);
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
		for (final String s2 : HistoryAdapter2.urls) {
			final AccessRecord e2 = HistoryAdapter2.records.get(s2);
			if (e2 == null) {
				continue;
			}
			final String strip2 = stripScheme(s2.toLowerCase());
			final String lowerCase = e2.title.toLowerCase();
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
		list.addAll(list3);
		return list;
	}

	/**
	 * Removes urls from the newest down to and including s. If s is absent, all history is
	 * removed.
	 */
	private static void removeUpTo(final String s) {
		synchronized (HistoryAdapter2.lock) {
			final Iterator<String> iterator = HistoryAdapter2.urls.iterator();
			while (iterator.hasNext()) {
				final String s2 = iterator.next();
				iterator.remove();
				HistoryAdapter2.records.remove(s2);
				if (s2.equals(s)) {
					break;
				}
			}
		}
		saveHistory();
		BrowserActivity.setStartPageState(2);
	}

	protected AccessRecord getEntry(final int index, final int index2) {
		return HistoryAdapter2.groups.get(index).get(index2);
	}

	void attachList() {
		HistoryAdapter2.listView.setAdapter(this);
		HistoryAdapter2.listView.setOnChildClickListener(new ChildClickListener2(this));
		HistoryAdapter2.listView.setOnCreateContextMenuListener(new HistoryMenuListener(this, this));
	}

	/**
	 * The first four groups (today to 3 days ago) always exist, even when empty; "older" appears
	 * only if it has entries. Within a group, entries keep the newest-first order of urls.
	 */
	public void refreshGroups() {
		final Calendar gregorianCalendar = new GregorianCalendar();
		final int year = gregorianCalendar.get(1);
		final int n = gregorianCalendar.get(2) + 1;
		final int date = gregorianCalendar.get(5);
		// Rolling back crosses month and year boundaries, so 1 March gives the last day of
		// February.
		gregorianCalendar.add(5, -1);
		final int year2 = gregorianCalendar.get(1);
		final int n2 = gregorianCalendar.get(2) + 1;
		final int date2 = gregorianCalendar.get(5);
		gregorianCalendar.add(5, -1);
		final int year3 = gregorianCalendar.get(1);
		final int n3 = gregorianCalendar.get(2) + 1;
		final int date3 = gregorianCalendar.get(5);
		gregorianCalendar.add(5, -1);
		final int year4 = gregorianCalendar.get(1);
		final int n4 = gregorianCalendar.get(2) + 1;
		final int date4 = gregorianCalendar.get(5);
		final ArrayList<AccessRecord> list = new ArrayList<AccessRecord>();
		final ArrayList<AccessRecord> list2 = new ArrayList<AccessRecord>();
		final ArrayList<AccessRecord> list3 = new ArrayList<AccessRecord>();
		final ArrayList<AccessRecord> list4 = new ArrayList<AccessRecord>();
		final ArrayList<AccessRecord> list5 = new ArrayList<AccessRecord>();
		for (final String s : HistoryAdapter2.urls) {
			final AccessRecord accessRecord = HistoryAdapter2.records.get(s);
			if (accessRecord == null) {
				continue;
			}
			if (accessRecord.day == date && accessRecord.month == n && accessRecord.year == year) {
				list.add(accessRecord);
			} else if (accessRecord.day == date2 && accessRecord.month == n2 && accessRecord.year == year2) {
				list2.add(accessRecord);
			} else if (accessRecord.day == date3 && accessRecord.month == n3 && accessRecord.year == year3) {
				list3.add(accessRecord);
			} else if (accessRecord.day == date4 && accessRecord.month == n4 && accessRecord.year == year4) {
				list4.add(accessRecord);
			} else {
				list5.add(accessRecord);
			}
		}
		HistoryAdapter2.groupTitles.clear();
		HistoryAdapter2.groups.clear();
		HistoryAdapter2.groupTitles.add("today");
		HistoryAdapter2.groups.add(list);
		HistoryAdapter2.groupTitles.add("yesterday");
		HistoryAdapter2.groups.add(list2);
		HistoryAdapter2.groupTitles.add("2 days ago");
		HistoryAdapter2.groups.add(list3);
		HistoryAdapter2.groupTitles.add("3 days ago");
		HistoryAdapter2.groups.add(list4);
		if (list5.size() > 0) {
			HistoryAdapter2.groupTitles.add("older");
			HistoryAdapter2.groups.add(list5);
		}
		notifyDataSetChanged();
	}

	@Override
	public Object getChild(final int n, final int n2) {
		return HistoryAdapter2.groups.get(n).get(n2);
	}

	@Override
	public long getChildId(final int n, final int n2) {
		return n2;
	}

	@Override
	public View getChildView(final int n, final int n2, final boolean isLastChild, View layout, final ViewGroup viewGroup) {
		final AccessRecord accessRecord = (AccessRecord) this.getChild(n, n2);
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
			layout = ((LayoutInflater) HistoryAdapter2.activity.getSystemService("layout_inflater")).inflate(R.layout.link_child_row, viewGroup, false);
		}
		final TextView textView = (TextView) layout.findViewById(R.id.LinkRowTitle);
		final TextView textView2 = (TextView) layout.findViewById(R.id.LinkRowURL);
		textView.setText(substring2);
		textView.setPadding(15, 0, 0, 0);
		textView2.setText(substring);
		textView2.setPadding(15, 0, 0, 0);
		return layout;
	}

	@Override
	public int getChildrenCount(int size) {
		try {
			size = HistoryAdapter2.groups.get(size).size();
			return size;
		} catch (Exception ex) {
			size = 0;
			return size;
		}
	}

	@Override
	public Object getGroup(final int n) {
		return HistoryAdapter2.groupTitles.get(n);
	}

	@Override
	public int getGroupCount() {
		return HistoryAdapter2.groupTitles.size();
	}

	@Override
	public long getGroupId(final int n) {
		return n;
	}

	@Override
	public View getGroupView(final int n, final boolean b, View layout, final ViewGroup viewGroup) {
		if (layout == null) {
			layout = ((LayoutInflater) HistoryAdapter2.activity.getSystemService("layout_inflater")).inflate(R.layout.link_group_row, viewGroup, false);
		}
		((TextView) layout.findViewById(R.id.LinkGroupTitle)).setText(this.getGroup(n).toString());
		return layout;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(final int n, final int n2) {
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
			final ExpandableListView.ExpandableListContextMenuInfo expandableListContextMenuInfo = (ExpandableListView.ExpandableListContextMenuInfo) menuItem.getMenuInfo();
			final long expandableListPosition = expandableListContextMenuInfo.packedPosition;
			int packedPositionChild;
			if (ExpandableListView.getPackedPositionType(expandableListPosition) == 1) {
				packedPositionChild = ExpandableListView.getPackedPositionChild(expandableListContextMenuInfo.packedPosition);
			} else {
				packedPositionChild = -1;
			}
			final AccessRecord entry = this.getEntry(ExpandableListView.getPackedPositionGroup(expandableListContextMenuInfo.packedPosition), packedPositionChild);
			if (itemId == 0) {
				removeUrl(entry.url);
			} else if (itemId == 1) {
				removeSite(entry.url);
			} else if (itemId == 2) {
				removeUpTo(entry.url);
			}
		} else {
			removeDay(itemId - 10);
		}
		// Regrouping after every change keeps the list in step with the stored history.
		this.refreshGroups();
		return true;
	}
}
