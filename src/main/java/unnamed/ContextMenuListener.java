/*
 * Fills the bookmark list's long-press menu with Edit, Move and Delete as item ids 0, 1 and 2,
 * which BookmarkAdapter.onMenuItemClick maps to its cases.
 */
package unnamed;

import android.view.ContextMenu;
import android.view.View;

class ContextMenuListener implements View.OnCreateContextMenuListener
{
	final BookmarkAdapter adapter;
	private final BookmarkAdapter bookmarkAdapter;

	ContextMenuListener(BookmarkAdapter adapter, BookmarkAdapter bookmarkAdapter)
	{
		this.adapter = adapter;
		this.bookmarkAdapter = bookmarkAdapter;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		menu.add(0, 0, 0, "Edit").setOnMenuItemClickListener(this.bookmarkAdapter);
		menu.add(0, 1, 1, "Move").setOnMenuItemClickListener(this.bookmarkAdapter);
		menu.add(0, 2, 2, "Delete").setOnMenuItemClickListener(this.bookmarkAdapter);
	}
}
