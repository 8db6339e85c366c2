/*
 * An address-bar EditText for BrowserActivity that swaps the bottom bar and URL suggestions on
 * focus changes, adds its own context-menu entries, maps Enter, Escape and Back to browser
 * actions, and tints itself and the current tab button for secure pages. Focus and arrow-key
 * navigation are tracked in static flags shared by every instance, so once an arrow key sets
 * keyboardNavigating, focus handling is skipped and setTextIfNotInEdit stops replacing the text.
 */
package org.fenmedex;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

public final class MyEditText extends EditText implements View.OnCreateContextMenuListener, View.OnFocusChangeListener {
	private final static int secureColor = Color.rgb(255, 255, 153);
	private static boolean focused;
	static boolean keyboardNavigating;
	
	private static BrowserActivity browserActivity;

	public MyEditText(Context context, AttributeSet set) {
		super(context, set);
		// The cast throws ClassCastException unless the context is a BrowserActivity; the static
		// field keeps the activity of the latest instance built.
		browserActivity = (BrowserActivity) context;
		setOnCreateContextMenuListener(this);
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		MyEditText.focused = hasFocus;
		// While keyboardNavigating is set, a focus change only records the focused flag.
		if (!keyboardNavigating) {
			if (focused) {
				BrowserActivity.hideBottomBar();
				setBackgroundColor(Color.WHITE);
				if (getText().length() > 0)
					browserActivity.showUrlSuggestions();
			} else {
				BrowserActivity.hideSuggestionsBar();
				BrowserActivity.refreshUrlField();
			}
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// clear the menu header title on older versions
		if (Build.VERSION.SDK_INT < 24)
			menu.setHeaderTitle("");

		boolean shareExists = false;
		boolean copyAllExists = false;
		boolean pasteExists = false;
		int size = menu.size();

		for (int i = 0; i < size; i++) {
			// Titles are lowercased so entries the system menu already offers are not added twice;
			// a title such as "Share via" matches by prefix.
			String title = menu.getItem(i).getTitle().toString().toLowerCase();
			if (title.equals("copy all"))
				copyAllExists = true;
			else if (title.equals("paste"))
				pasteExists = true;
			else if (title.startsWith("share"))
				shareExists = true;
		}

		// The numeric ids let the activity's click listener tell these entries apart.
		if (!copyAllExists && getText().length() > 0)
			menu.add(0, 303, 0, "Copy all").setOnMenuItemClickListener(browserActivity);
		if (!pasteExists)
			menu.add(0, 307, 0, "Clear & paste").setOnMenuItemClickListener(browserActivity);
		menu.add(0, 306, 0, "CLEAR, PASTE & GO").setOnMenuItemClickListener(browserActivity);
		menu.add(0, 304, 0, "Download").setOnMenuItemClickListener(browserActivity);
		if (!shareExists)
			menu.add(0, 305, 0, "Share").setOnMenuItemClickListener(browserActivity);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;
		// If an arrow key was pressed, it means the user is navigating using
		// the keyboard. We should not react immediately when the EditText loses
		// focus
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_UP:
		case KeyEvent.KEYCODE_DPAD_DOWN:
		case KeyEvent.KEYCODE_DPAD_LEFT:
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			keyboardNavigating = true;
			// fall through
		default:
			// Arrow keys fall through to here, so after setting the flag they still reach EditText
			// and move the cursor; Escape hides the toolbars only above API 10.
			if (Build.VERSION.SDK_INT > 10 && keyCode == KeyEvent.KEYCODE_ESCAPE)
				browserActivity.hideToolbars();
			else
				handled = super.onKeyDown(keyCode, event);
			break;
		// Enter is consumed here and never passed to EditText, so no newline is inserted.
		case KeyEvent.KEYCODE_ENTER:
			browserActivity.loadFromUrlField();
			break;
		}
		return handled;
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		boolean handled = true;

		// Back is caught before the input method sees it, restoring the URL text, moving focus to
		// the web view and hiding suggestions and keyboard.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			BrowserActivity.refreshUrlField();
			BrowserActivity.currentTab.webView.requestFocusSafe(View.FOCUS_DOWN);
			BrowserActivity.hideSuggestionsBar();
			browserActivity.hideKeyboard();
		} else
			handled = super.onKeyPreIme(keyCode, event);

		return handled;
	}

	/**
	 * Also tints the current tab's button, so currentTab must be set when this runs.
	 */
	public void setSecure(boolean secure) {
		if (secure) {
			setBackgroundColor(secureColor);
			BrowserActivity.currentTab.tabButton.setBackgroundColor(secureColor);
		} else {
			setBackgroundColor(Color.WHITE);
			BrowserActivity.currentTab.tabButton.setBackgroundColor(Color.WHITE);
		}
	}

	// Only set the text if focus is gone
	protected void setTextIfNotInEdit(String text) {
		// If the EditText is being directly managed by the user, don't interfere
		if (!focused && !keyboardNavigating)
			setText(text);
	}
}
