/*
 * Shows the browser's bookmarks as an expandable list of named groups, kept in two parallel static
 * lists where index i of groupNames names the records in index i of groupLists. The constructor
 * binds the pane's views and must run before any static method, since those use the view fields.
 * bindListeners then attaches handlers that call back into startMove, moveGroup, moveBookmark,
 * showEditor and saveBookmark. Each completed change calls notifyDataSetChanged and saveBookmarks,
 * which writes the groups as tab-separated lines that loadBookmarks parses back.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import org.fenmedex.BrowserActivity;
import org.fenmedex.R;

public final class BookmarkAdapter extends BaseExpandableListAdapter implements MenuItem.OnMenuItemClickListener
{
	/**
	 * Shared with the listener classes, which reach toasts, keyboard control and the handler
	 * through it.
	 */
	static BrowserActivity activity;

	private static ExpandableListView bookmarkList;
	private static TextView newBookmarkTitleView;
	private static View newBookmarkBar, editBookmarkBar;
	private static EditText editTitleField, editUrlField;
	static View newGroupBar;
	static EditText newGroupField;
	private static Spinner groupSpinner;
	private static View moveBookmarkBar;

	static ArrayList groupNames = new ArrayList(); //group names, in display order
	static ArrayList groupLists = new ArrayList(); //each object in groupLists is the list corresponding to groupNames
	/**
	 * Flat copy of every record in display order, rebuilt only by loadBookmarks and saveBookmarks;
	 * toHtml and exportBookmarks read it, so it reflects the last load or save.
	 */
	private static ArrayList allBookmarks = new ArrayList();

	/**
	 * Move state: moveGroupIndex -1 means no move is in progress, and moveChildIndex -1 with a
	 * valid group means a whole group is being moved.
	 */
	static int moveGroupIndex = -1, moveChildIndex = -1;
	/**
	 * Title and URL given to the last showNewBookmark, reused by reopenEditor.
	 */
	private static String defaultTitle = "", defaultUrl = "";
	/**
	 * Record open in the editor; -1 in either index makes saveBookmark add a new bookmark instead
	 * of updating one.
	 */
	static int editGroupIndex = -1, editChildIndex = -1;

	/**
	 * Builds one stored line: the version number, a tab, the record's text and a newline.
	 * loadBookmarks reads the record text back as group, url and title separated by tabs and skips
	 * lines that don't match; for version 0 the line starts with "0\t".
	 */
	private static String formatBookmarkLine(int fileVersion, TsvRecord bookmarkObj)
	{
		return new StringBuilder(String.valueOf(fileVersion)).append("\t").append(bookmarkObj.toString()).append("\n").toString();
	}

	public BookmarkAdapter(BrowserActivity activity)
	{
		// Stored statically, so constructing another adapter replaces the activity and views for
		// all code here.
		BookmarkAdapter.activity = activity;

		bookmarkList = (ExpandableListView) BrowserActivity.bookmarksPane.findViewById(R.id.elvBookmarks);
		bookmarkList.setAdapter(this);

		newBookmarkBar = BrowserActivity.bookmarksPane.findViewById(R.id.tbNewBookmark);
		newBookmarkTitleView = (TextView) newBookmarkBar.findViewById(R.id.tvNewBookmark);
		editBookmarkBar = BrowserActivity.bookmarksPane.findViewById(R.id.tbEditBookmark);
		editTitleField = (EditText) editBookmarkBar.findViewById(R.id.tfEditBookmarkTitle);
		editUrlField = (EditText) editBookmarkBar.findViewById(R.id.tfEditBookmarkURL);
		groupSpinner = (Spinner) editBookmarkBar.findViewById(R.id.chBookmarkGroups);
		newGroupBar = editBookmarkBar.findViewById(R.id.tbNewBookmarkGroup);
		newGroupField = (EditText) newGroupBar.findViewById(R.id.tfEditBookmarkNewGroup);
		moveBookmarkBar = BrowserActivity.bookmarksPane.findViewById(R.id.tbMoveBookmark);
	}

	/**
	 * Enters move mode for a group (childPosition -1) or a single bookmark; the click listeners
	 * then send the next group or child click to moveGroup or moveBookmark instead of the normal
	 * action.
	 */
	static void startMove(int groupPosition, int childPosition)
	{
		BookmarkAdapter.hideEditors();
		BookmarkAdapter.newBookmarkBar.setVisibility(View.GONE);
		BookmarkAdapter.moveBookmarkBar.setVisibility(View.VISIBLE);

		BookmarkAdapter.moveGroupIndex = groupPosition;
		BookmarkAdapter.moveChildIndex = childPosition;
	}

	/**
	 * Opens the edit bar for an existing bookmark (its indexes) or a new one (-1, -1). The spinner
	 * lists every group plus a trailing new-group entry at index getGroupCount(), which
	 * saveBookmark treats as a request to create or reuse the group typed in newGroupField.
	 */
	static void showEditor(int groupIndex, int childIndex, String title, String url, String groupName)
	{
		BookmarkAdapter.newBookmarkBar.setVisibility(View.GONE);
		BookmarkAdapter.editGroupIndex = groupIndex;
		BookmarkAdapter.editChildIndex = childIndex;
		// Cloned so the extra entry is added only to the spinner's list, not to groupNames.
		ArrayList groupNamesWithExtra = (ArrayList) BookmarkAdapter.groupNames.clone();
		groupNamesWithExtra.add(">>NEW GROUP");
		ArrayAdapter groupAdapter = new ArrayAdapter<String>(BookmarkAdapter.activity, android.R.layout.simple_spinner_item, groupNamesWithExtra);
		groupAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		BookmarkAdapter.groupSpinner.setAdapter(groupAdapter);
		BookmarkAdapter.editTitleField.setText(title);
		BookmarkAdapter.editUrlField.setText(url);
		// With a null group name the spinner keeps its default selection.
		if (groupName != null)
		{
			int selectedGroupIndex = BookmarkAdapter.groupNames.indexOf(groupName);
			BookmarkAdapter.groupSpinner.setSelection(selectedGroupIndex);
		}
		BookmarkAdapter.newGroupBar.setVisibility(View.GONE);
		BookmarkAdapter.editBookmarkBar.setVisibility(View.VISIBLE);
		activity.findViewById(R.id.btSaveBookmark).requestFocus();
	}

	/**
	 * Shows the new-bookmark bar with the URL and remembers title and URL for reopenEditor; any
	 * pending move is cancelled first.
	 */
	public static void showNewBookmark(String title, String url)
	{
		BookmarkAdapter.defaultTitle = title;
		BookmarkAdapter.defaultUrl = url;
		BookmarkAdapter.newBookmarkTitleView.setText(url);
		BookmarkAdapter.editBookmarkBar.setVisibility(View.GONE);
		BookmarkAdapter.cancelMove();
		BookmarkAdapter.newBookmarkBar.setVisibility(View.VISIBLE);
	}

	/**
	 * Renders allBookmarks as HTML: each run of consecutive records with one group name opens a
	 * bold link and a div whose id counts runs from 0, and each record becomes a link with escaped
	 * URL and title. Example: records in groups a, a, b give div 0 with two links, then div 1 with
	 * one link.
	 */
	public static String toHtml()
	{
		String currentGroup = "";
		int currentGroupIndex = 0;
		StringBuilder linkHtml = new StringBuilder();
		for (Iterator it = BookmarkAdapter.allBookmarks.iterator(); it.hasNext();)
		{
			TsvRecord nextRecord = (TsvRecord) it.next();
			if (!nextRecord.name.equals(currentGroup))
			{
				// The first run has no earlier div to close.
				if (currentGroup.length() > 0)
				{
					linkHtml.append("</div>");
				}
				linkHtml.append("<br><b><a href=\"javascript:C('" + currentGroupIndex + "')\">" +
								AccessRecord.escapeHtml(nextRecord.name) + "</a></b><div id=" + currentGroupIndex + ">");
				currentGroup = nextRecord.name;
				currentGroupIndex++;
			}
			linkHtml.append("&sup;<a href=\"" + AccessRecord.escapeUrl(BrowserActivity.normalizeUrl(nextRecord.url)) +
							"\">" + AccessRecord.escapeHtml(nextRecord.detail) + "</a><br>");
		}
		return linkHtml.append("</div>").toString();
	}

	/**
	 * No bounds check; an out-of-range index throws from ArrayList.get.
	 */
	static TsvRecord getBookmark(int i, int j)
	{
		return (TsvRecord) ((ArrayList) BookmarkAdapter.groupLists.get(i)).get(j);
	}

	/**
	 * Resets both indexes to -1, which the click listeners test before routing clicks.
	 */
	public static void cancelMove()
	{
		BookmarkAdapter.moveGroupIndex = -1;
		BookmarkAdapter.moveChildIndex = -1;
		BookmarkAdapter.moveBookmarkBar.setVisibility(View.GONE);
		BookmarkAdapter.newBookmarkBar.setVisibility(View.VISIBLE);
	}

	public static void reopenEditor()
	{
		//open editor for new bookmark with title,url from last new bookmark
		BookmarkAdapter.showEditor(-1, -1, BookmarkAdapter.defaultTitle, BookmarkAdapter.defaultUrl, null);
	}

	/**
	 * Returns to the new-bookmark bar; the edit indexes keep their values until the next
	 * showEditor.
	 */
	public static void hideEditors()
	{
		BookmarkAdapter.editBookmarkBar.setVisibility(View.GONE);
		BookmarkAdapter.newBookmarkBar.setVisibility(View.VISIBLE);
		activity.hideKeyboard();
	}

	/**
	 * Writes each record in allBookmarks, one per line, to bookmarks.txt in the download folder on
	 * external storage. It proceeds only when requestStoragePermission returns false. The lines
	 * omit the version prefix that saveBookmarks adds.
	 */
	public static void exportBookmarks()
	{
		if (!activity.requestStoragePermission("exporting", false))
		{
			try
			{
				File exportDir = new File(Environment.getExternalStorageDirectory(), DownloadItem.downloadDir);
				if (!exportDir.exists())
				{
					exportDir.mkdir();
				}
				StringBuilder asTab = new StringBuilder();
				for (Iterator bit = BookmarkAdapter.allBookmarks.iterator(); bit.hasNext();)
				{
					asTab.append(((TsvRecord) bit.next()) + "\n");
				}
				FileWriter exported = new FileWriter(new File(exportDir, "bookmarks.txt"));
				// The writer is closed even when append fails, and that failure still reaches the
				// catch below.
				try
				{
					exported.append(asTab);
				}
				finally
				{
					exported.close();
				}
				activity.showToast("Exported to " + exportDir);
				activity.showToast("IMPORTANT: 3rd parties may read exported data!");
			}
			catch (IOException exc)
			{
				activity.showToast("ERROR exporting: " + exc.getMessage());
			}
		}
	}

	/**
	 * Run after construction; each listener keeps this adapter so it can call the move and menu
	 * methods.
	 */
	void bindListeners()
	{
		groupSpinner.setOnItemSelectedListener(new GroupSpinnerListener(this));
		bookmarkList.setOnGroupClickListener(new GroupClickListener(this));
		bookmarkList.setOnChildClickListener(new ChildClickListener(this));
		bookmarkList.setOnCreateContextMenuListener(new ContextMenuListener(this, this));
	}

	/**
	 * Completes a move when a group row is clicked. A moved group lands just below the clicked
	 * one: with [A,B,C,D], moving B(1) onto D(3) gives [A,C,D,B], and moving D(3) onto B(1) bumps
	 * dst to 2 and gives [A,B,D,C]. A moved bookmark takes the target group's name and goes to the
	 * top of that group.
	 */
	void moveGroup(int dstIndex)
	{
		if (moveChildIndex < 0) //if this if-statement is ever changed, also change child below evt
		{
			//move group
			if (moveGroupIndex == dstIndex) //do nothing; not moving
			{
				cancelMove();
				return;
			}
			// Moving upward needs the +1 because removing the source does not shift the target's
			// index; moving downward, the removal already shifts the target one place up.
			if (moveGroupIndex > dstIndex)
			{
				dstIndex++; //insert for "below"
			}
			//else insert for "above"
			groupNames.add(dstIndex, groupNames.remove(moveGroupIndex));
			groupLists.add(dstIndex, groupLists.remove(moveGroupIndex));
		}
		else
		{
			//move bookmark to group
			ArrayList oldList = (ArrayList) groupLists.get(moveGroupIndex);
			TsvRecord bmk = (TsvRecord) oldList.remove(moveChildIndex);
			bmk.name = (String) groupNames.get(dstIndex);
			((ArrayList) groupLists.get(dstIndex)).add(0, bmk); //add to top of dst group
			// An emptied source group is dropped; the destination was filled first, so dstIndex
			// was used before this removal shifts any indexes.
			if (oldList.size() < 1) //nothing left in the group
			{
				groupLists.remove(moveGroupIndex);
				groupNames.remove(moveGroupIndex);
			}
		}
		// Saving also rebuilds allBookmarks, which toHtml reads.
		notifyDataSetChanged();
		cancelMove();
		saveBookmarks();
	}

	/**
	 * A negative srcIndex asks for a new group name; otherwise the dialog renames group srcIndex.
	 * GroupDialogOkListener rejects duplicate and empty names, and the keyboard is forced visible
	 * once the dialog is shown.
	 */
	void showGroupDialog(int srcIndex) //note: groups are unique; no duplicate group names are allowed
	{
		final AlertDialog.Builder alert = new AlertDialog.Builder(activity);
		final EditText input = new EditText(activity);
		input.setSingleLine(true);
		if (srcIndex < 0)
		{
			alert.setTitle("New group").setMessage("Enter name of new group.");
		}
		else
		{
			alert.setTitle("Edit group").setMessage("Edit name of this group.");
			input.setText((String) groupNames.get(srcIndex));
			input.selectAll();
		}
		alert.setView(input)
		.setPositiveButton(android.R.string.ok, new GroupDialogOkListener(this, input, srcIndex))
		.setNegativeButton(android.R.string.cancel, new GroupDialogCancelListener(this))
		.show().getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.
											 SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}

	/**
	 * Completes a move when a child row is clicked; a group move goes to moveGroup with the
	 * clicked child's group. Within one group the bookmark lands just below the clicked one: with
	 * [a,b,c], moving c(2) onto a(0) bumps dst to 1 and gives [a,c,b]. Across groups it is
	 * inserted at dstChild + 1 and takes the target group's name.
	 */
	void moveBookmark(int dstGroup, int dstChild)
	{
		if (moveChildIndex < 0) //if this if-statement is changed, also change child above evt
		{
			//move group
			moveGroup(dstGroup);
		}
		else
		{
			if (moveGroupIndex == dstGroup) //re-order children (move within same group)
			{
				// Clicking the moved bookmark itself changes nothing, but the move still ends
				// below.
				if (moveChildIndex != dstChild)
				{
					if (moveChildIndex > dstChild) //dst above src: insert below dst
					{
						dstChild++;
					}
					ArrayList srcList = (ArrayList) groupLists.get(moveGroupIndex);
					srcList.add(dstChild, srcList.remove(moveChildIndex));
				}
			}
			else
			{
				//move bookmark to group child (move to group AND change group)
				ArrayList fromList = (ArrayList) groupLists.get(moveGroupIndex);
				TsvRecord bmk = (TsvRecord) fromList.remove(moveChildIndex);
				bmk.name = (String) groupNames.get(dstGroup);
				((ArrayList) groupLists.get(dstGroup)).add(dstChild + 1, bmk); //add to dst below
				// The source group is removed only after insertion, so dstGroup still pointed at
				// the right list.
				if (fromList.size() < 1) //nothing left in the group
				{
					groupLists.remove(moveGroupIndex);
					groupNames.remove(moveGroupIndex);
				}
			}
			notifyDataSetChanged();
			cancelMove();
			saveBookmarks();
		}
	}

	/**
	 * Used during a move: for a group move it renames that group; for a bookmark move it asks for
	 * a new group, and the OK listener creates it and moves the bookmark into it.
	 */
	public void showGroupDialogForSelection()
	{
		if (BookmarkAdapter.moveChildIndex < 0)
		{
			showGroupDialog(BookmarkAdapter.moveGroupIndex);
		}
		else
		{
			showGroupDialog(-1);
		}
	}

	//start editor functions
	public void saveBookmark()
	{
		// Reads the editor fields. A spinner position past the last group means the new-group
		// entry: the name comes from newGroupField, defaults to "bookmarks", and reuses an
		// existing group with that name. Example: with 3 groups, position 3 is the new-group
		// entry, and typing an existing name selects that group instead of adding one.
		activity.hideKeyboard();
		String title = editTitleField.getText().toString();
		String url = editUrlField.getText().toString();
		//find selected group index or create new group (group dropdown contained extra item when creating)
		int groupIndex = groupSpinner.getSelectedItemPosition();
		String groupName;
		if (groupIndex >= getGroupCount()) //creating a new group
		{
			groupName = newGroupField.getText().toString();
			// Cleared so the next new-group entry starts empty.
			newGroupField.setText("");
			if (groupName.length() == 0)
			{
				groupName = "bookmarks"; //default group
			}
			groupIndex = -1;
			for (int i = 0, groupCount = this.getGroupCount(); i < groupCount; i++)
			{
				if (((String) groupNames.get(i)).equals(groupName))
				{
					groupIndex = i;
					break;
				}
			}
			if (groupIndex < 0) //no group with that name yet
			{
				groupIndex = this.getGroupCount();
				groupNames.add(groupName);
				groupLists.add(new ArrayList());
			}
		}
		else
		{
			groupName = (String) groupNames.get(groupIndex); //selected group
		}

		// An empty title is stored as a placeholder so the row never shows blank.
		if (title.length() == 0)
		{
			title = "[empty title]";
		}
		// reopenEditor passes -1 for both indexes, so the record is added as new.
		if (editGroupIndex >= 0 && editChildIndex >= 0)
		{
			//save edits to old bookmark
			ArrayList list = (ArrayList) groupLists.get(editGroupIndex);
			TsvRecord rec = (TsvRecord) list.get(editChildIndex);
			if (editGroupIndex == groupIndex)
			{
				//in-place update
				rec.detail = title;
				rec.url = url;
			}
			else
			{
				//moved to group
				rec = (TsvRecord) list.remove(editChildIndex);
				rec.detail = title;
				rec.url = url;
				rec.name = (String) groupNames.get(groupIndex);
				((ArrayList) groupLists.get(groupIndex)).add(rec); //add to move dst
				// A record moved by editing goes to the end of its new group; its emptied old
				// group is then dropped.
				if (list.size() < 1) //nothing left in the group
				{
					groupNames.remove(editGroupIndex);
					groupLists.remove(editGroupIndex);
				}
			}
		}
		else
		{
			//save new bookmark
			((ArrayList) groupLists.get(groupIndex)).add(new TsvRecord(groupName, url, title));
		}
		notifyDataSetChanged();
		saveBookmarks();
		editBookmarkBar.setVisibility(View.GONE);
		newBookmarkBar.setVisibility(View.VISIBLE);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition)
	{
		return ((ArrayList) groupLists.get(groupPosition)).get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition)
	{
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
	{
		// Inflates a row only when the list has none to recycle.
		if (convertView == null)
		{
			LayoutInflater infalInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = infalInflater.inflate(R.layout.bookmark_child_row, parent, false);
		}
		TextView childText = (TextView) convertView.findViewById(R.id.BookmarkChildTitle);
		childText.setText(((TsvRecord) getChild(groupPosition, childPosition)).detail);
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition)
	{
		// Any failure, such as an index past the end of groupLists, yields 0 children.
		try
		{
			return ((ArrayList) groupLists.get(groupPosition)).size();
		}
		catch (Exception x)
		{
		}
		return 0;
	}

	@Override
	public Object getGroup(int groupPosition)
	{
		return groupNames.get(groupPosition);
	}

	@Override
	public int getGroupCount()
	{
		return groupNames.size();
	}

	@Override
	public long getGroupId(int groupPosition)
	{
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
	{
		// Reuses recycled rows, as in getChildView.
		if (convertView == null)
		{
			LayoutInflater infalInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = infalInflater.inflate(R.layout.link_group_row, parent, false);
		}
		TextView groupText = (TextView) convertView.findViewById(R.id.LinkGroupTitle);
		groupText.setText(getGroup(groupPosition).toString());
		return convertView;
	}

	/**
	 * Flattens the groups in display order into version-0 lines and rebuilds allBookmarks in the
	 * same walk. It then stores the text under the "bookmarks" preference and in bookmarks.bak.
	 * loadBookmarks forms groups from runs of equal group names, so writing each group's records
	 * together gives the same grouping on reload.
	 */
	public void saveBookmarks()
	{
		StringBuilder bookmarksAsText = new StringBuilder(); //traversal order of groups and their children is kept intact in group{Names,Lists}
		allBookmarks = new ArrayList();
		for (int currentGroup = 0, groupCount = getGroupCount(); currentGroup < groupCount; currentGroup++)
		{
			for (Iterator bit2 = ((ArrayList) groupLists.get(currentGroup)).iterator(); bit2.hasNext();)
			{
				TsvRecord nextRecord = (TsvRecord) bit2.next();
				bookmarksAsText.append(BookmarkAdapter.formatBookmarkLine(0, nextRecord));
				allBookmarks.add(nextRecord);
			}
		}
		String bmString = bookmarksAsText.toString();
		BrowserActivity.putStringPref("bookmarks", bmString);
		BrowserActivity.setStartPageState(1);
		//save to file too
		activity.writeFile("bookmarks.bak", bmString);
	}

	@Override
	public boolean hasStableIds()
	{
		return true;
	}

	/**
	 * Reads the "bookmarks" preference, else bookmarks.bak, else builds a default set. A failed
	 * backup read leaves the text empty, so no records are parsed. The lines are parsed into fresh
	 * lists, and then every group is expanded.
	 */
	public void loadBookmarks()
	{
		String bookmarksAsText = "";
		if (BrowserActivity.prefs.contains("bookmarks")) //get internal bookmarks
		{
			bookmarksAsText = BrowserActivity.prefs.getString("bookmarks", "");
		}
		else
		{
			//no stored preference; check for a bookmarks.bak file
			if (activity.getFileStreamPath("bookmarks.bak").exists())
			{
				//restore from bak file
				try
				{
					bookmarksAsText = BrowserActivity.readStream(activity.openFileInput("bookmarks.bak"));
				}
				catch (Exception x)
				{
				}
			}
			else
			{
				//generate defaults
				bookmarksAsText = new StringBuilder(BookmarkAdapter.formatBookmarkLine(0,
									new TsvRecord("bookmarks", "http://deathbeep.com", "Celebrity Death Beeper")))
									.append(BookmarkAdapter.formatBookmarkLine(0,
																			   new TsvRecord("misc.", "file:///sdcard", "SD card")))
									.append(BookmarkAdapter.formatBookmarkLine(0,
																			   new TsvRecord("misc.", "http://app.example/android/", "about:")))
									.append(Build.VERSION.SDK_INT < 19 ? BookmarkAdapter.formatBookmarkLine(0,
									new TsvRecord("misc.", "http://helpx.adobe.com/flash-player/kb/archived-flash-player-versions.html",
									"Adobe Flash update/install [find your Android version]")) : "")
									.append(BookmarkAdapter.formatBookmarkLine(0,
															 new TsvRecord("bookmarklets", "javascript:window.open('').document.write('<html>" +
												"<head><title>page source</title></head><body><pre style=\"border:1px solid #099;width:80%;white-space:pre-wrap;" +
												"word-wrap:break-word\">'+unescape(document.documentElement.innerHTML).replace(/</g,'&lt;').replace(/>/g,'&gt;')" +
												"+'</pre></body></html>')", "view page source")))
									.append(BookmarkAdapter.formatBookmarkLine(0,
																			   new TsvRecord("bookmarklets", "http://app.example/android/help",
																					   "browser help & more bookmarklets")))
									.toString();
			}
		}
		//now parse the string to put the bookmarks and groups into objects to put them into the list(s)
		String currentGroup = "";
		// New lists replace the old ones instead of clearing them.
		groupNames = new ArrayList();
		groupLists = new ArrayList();
		allBookmarks = new ArrayList();
		ArrayList bookmarksInGroup = new ArrayList();
		// Only text followed by a newline is parsed; anything after the last newline is ignored.
		for (int lineEnd, lineStart = 0; (lineEnd =
				 bookmarksAsText.indexOf('\n', lineStart)) >= 0; lineStart = lineEnd + 1)
		{
			String nextBookmarkLine = bookmarksAsText.substring(lineStart, lineEnd);
			//note: tabs are field delimiters (version, group, url, title)
			int groupTab = nextBookmarkLine.indexOf('\t');
			int groupStart = groupTab + 1;
			int urlTab = nextBookmarkLine.indexOf('\t', groupStart);
			int urlStart = urlTab + 1;
			int titleTab = nextBookmarkLine.indexOf('\t', urlStart);
			// A line needs a non-empty first field and three tabs in order; any other line is
			// skipped. Example: "0\tmisc.\tu\tSD card" gives groupTab 1, urlTab 7 and titleTab 9,
			// so the group is "misc.", the url "u" and the title "SD card".
			if (groupTab >= 1 && urlTab >= groupTab && titleTab >= urlTab)
			{
				TsvRecord nextRecord = new TsvRecord(nextBookmarkLine.substring(groupStart, urlTab),    //group
													 nextBookmarkLine.substring(urlStart, titleTab),  //url
													 nextBookmarkLine.substring(titleTab + 1));          //title
				// A new group starts whenever the name differs from the previous line's, so lines
				// with one name that are not adjacent form separate groups.
				if (!nextRecord.name.equals(currentGroup))
				{
					if (currentGroup.length() > 0) //save the prior group's bookmarks
					{
						groupLists.add(bookmarksInGroup);
					}
					groupNames.add((currentGroup = nextRecord.name));
					bookmarksInGroup = new ArrayList();
				}
				bookmarksInGroup.add(nextRecord);
				allBookmarks.add(nextRecord);
			}
		}
		// The last run has no later name change, so its list is added after the loop.
		groupLists.add(bookmarksInGroup);
		notifyDataSetChanged();
		for (int currentGroup2 = 0, groupCount = getGroupCount(); currentGroup2 < groupCount; currentGroup2++)
		{
			bookmarkList.expandGroup(currentGroup2);
		}
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition)
	{
		return true;
	}

	/**
	 * Handles the items that ContextMenuListener adds, whose ids 0, 1 and 2 select the case. Any
	 * open editor and move are closed first. The packed position gives the group, and child stays
	 * -1 when the pressed row is a group header.
	 */
	@Override
	public boolean onMenuItemClick(MenuItem item)
	{
		BookmarkAdapter.hideEditors();
		BookmarkAdapter.cancelMove();
		ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo();
		int type = ExpandableListView.getPackedPositionType(info.packedPosition);
		int group = ExpandableListView.getPackedPositionGroup(info.packedPosition);
		int child = -1;
		if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD)
		{
			child = ExpandableListView.getPackedPositionChild(info.packedPosition);
		}

		switch (item.getItemId())
		{
			case 0: //edit
				if (child < 0)
				{
					showGroupDialog(group);
				}
				else
				{
					TsvRecord rec = (TsvRecord) ((ArrayList) groupLists.get(group)).get(child);
					showEditor(group, child, rec.detail, rec.url, rec.name);
				}
				break;
			case 1: //move
				startMove(group, child);
				break;
			case 2: //delete
				// Deleting a group discards all its bookmarks.
				if (child < 0)
				{
					groupNames.remove(group);
					groupLists.remove(group);
				}
				else
				{
					ArrayList list = (ArrayList) groupLists.get(group);
					if (list.size() < 2)
					{
						//deleting the last item in the group auto-deletes the group itself
						groupNames.remove(group);
						groupLists.remove(group);
					}
					else
					{
						list.remove(child);
					}
				}
				notifyDataSetChanged();
				saveBookmarks();
				break;
			default:
				break;
		}
		return true;
	}
}
