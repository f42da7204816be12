/*
 * Abstract base screen whose title bar switches into a search box; subclasses implement
 * performSearch, which receives the box's text on every change. In normal state the title and
 * search button show; in search state the edit box and cancel button take their places.
 * startSearchState enters search state, endSearchState leaves it only if the box is empty, and
 * cancelSearchState always leaves and clears the filter with performSearch(""). The hardware
 * search key toggles between the states in onKeyUp, and the delete controls start hidden.
 */
package com.rendavo.android.mobileassistant;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.rendavo.android.mobilemeet.R;

public abstract class BaseSearchActivity extends PassProtectedActivity
{

	// Views
	protected ImageButton m_addButton;
	protected ImageButton m_searchButton;
	protected ImageButton m_cancelButton;
	protected EditText m_searchEdit;
	protected TextView m_tvTitle;

	protected ImageButton m_deleteButton;
	protected ImageButton m_deleteAllButton;
	protected TextView m_deleteText;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView, otherwise Android throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Every subclass shares this layout, which must contain all the ids looked up below.
		setContentView(R.layout.search);

		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		getSupportActionBar().hide();

		this.m_tvTitle = (TextView)findViewById(R.id.myTitle);
		this.m_addButton = (ImageButton) findViewById(R.id.button_add);
		// The listener object held by the field at this moment is attached, so a subclass that
		// wants its own must replace the field before onCreate or call setOnClickListener itself
		// afterwards.
		m_addButton.setOnClickListener(m_addButtonListener);
		this.m_searchButton = (ImageButton) findViewById(R.id.button_search);
		m_searchButton.setOnClickListener(m_searchButtonListener);
		this.m_cancelButton = (ImageButton) findViewById(R.id.button_cancel);
		m_cancelButton.setOnClickListener(m_cancelButtonListener);
		this.m_searchEdit = (EditText) findViewById(R.id.edittext_search);
		m_searchEdit.addTextChangedListener(m_searchTextWatcher);
		m_searchEdit.setOnEditorActionListener(m_searchTextListener);

		// INVISIBLE rather than GONE keeps the views' space, so switching states does not shift
		// the rest of the bar.
		m_searchEdit.setVisibility(View.INVISIBLE);
		m_cancelButton.setVisibility(View.INVISIBLE);
		m_searchButton.setVisibility(View.VISIBLE);
		m_tvTitle.setVisibility(View.VISIBLE);

		this.m_deleteButton = (ImageButton) findViewById(R.id.deleteButton);
		// Delete controls start hidden; only a subclass can show them.
		m_deleteButton.setVisibility(View.GONE);
		this.m_deleteAllButton = (ImageButton) findViewById(R.id.deleteAllButton);
		m_deleteAllButton.setVisibility(View.GONE);
		this.m_deleteText = (TextView) findViewById(R.id.deleteText);
		m_deleteText.setVisibility(View.GONE);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	// Listeners
	protected View.OnKeyListener m_searchKeyListener = new View.OnKeyListener()
	{
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event)
		{
			// End the search if need be
			if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getAction() == KeyEvent.ACTION_UP)
			{
				if (m_searchEdit.getVisibility() == View.VISIBLE)
				{
					// Return to normal mode
					endSearchState();
				}
				else
				{
					// Start the search
					startSearchState();
				}

				return true;
			}

			return false;
		}
	};

	protected TextView.OnEditorActionListener m_searchTextListener = new TextView.OnEditorActionListener()
	{
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
		{
			// Change view if the user hits the soft keyboard button
			if (actionId == EditorInfo.IME_ACTION_DONE)
			{
				endSearchState();

				return true;
			}

			return false;
		}
	};

	protected TextWatcher m_searchTextWatcher = new TextWatcher()
	{
		@Override
		public void afterTextChanged(Editable s)
		{
			//Empty
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
			//Empty
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
			// This should get called after beforeTextChanged and before afterTextChanged
			String searchString = s.toString();

			// Runs on each text change, so performSearch must handle frequent calls and an empty
			// string.
			performSearch(searchString);
		}
	};

	protected View.OnClickListener m_addButtonListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			//Empty
		}
	};

	protected View.OnClickListener m_cancelButtonListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			cancelSearchState();
		}
	};

	protected View.OnClickListener m_searchButtonListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			startSearchState();
		}
	};

	protected void cancelSearchState()
	{
		// Make the edit not visible and clear the search filter
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		// The keyboard is hidden through the edit box's window token before the box becomes
		// invisible.
		imm.hideSoftInputFromWindow(m_searchEdit.getWindowToken(), 0);

		m_searchEdit.setVisibility(View.INVISIBLE);
		m_searchEdit.setOnEditorActionListener(m_searchTextListener);
		m_cancelButton.setVisibility(View.INVISIBLE);
		m_searchButton.setVisibility(View.VISIBLE);
		m_tvTitle.setVisibility(View.VISIBLE);
		// Focus moves to the search button so the hidden edit box does not keep it.
		m_searchButton.requestFocus();

		m_searchEdit.setText("");
		// Called directly as well as through the watcher, so the subclass is told to drop its
		// filter even when the box was already empty.
		performSearch("");
	}

	protected void endSearchState()
	{
		// Hide the soft input
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(m_searchEdit.getWindowToken(), 0);

		// Return to normal mode
		if (m_searchEdit.getText().toString().length() == 0)
		{
			// Only an empty box collapses; with text, the box and cancel button stay visible, the
			// filter stays applied, and cancel remains the way to clear it.
			m_searchEdit.setVisibility(View.INVISIBLE);
			m_cancelButton.setVisibility(View.INVISIBLE);
			m_searchButton.setVisibility(View.VISIBLE);
			m_tvTitle.setVisibility(View.VISIBLE);
		}

		// Moving focus to the cancel button takes it off the edit box in both cases.
		m_cancelButton.requestFocus();
	}

	protected void startSearchState()
	{
		// Display the edit view
		m_searchEdit.setVisibility(View.VISIBLE);
		m_cancelButton.setVisibility(View.VISIBLE);
		m_searchButton.setVisibility(View.INVISIBLE);
		m_tvTitle.setVisibility(View.INVISIBLE);
		// The edit box gets focus before showSoftInput, which only opens the keyboard for a
		// focused view.
		m_searchEdit.requestFocus();

		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(m_searchEdit, 0);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		// Display the search box if the search button is pressed
		if (keyCode == KeyEvent.KEYCODE_SEARCH)
		{
			// A visible box means search state, so the key leaves it (through endSearchState's
			// empty-box rule); otherwise it enters search state.
			if (m_searchEdit.getVisibility() == View.VISIBLE)
			{
				// Return to normal mode
				endSearchState();
			}
			else
			{
				// Start the search
				startSearchState();
			}

			return true;
		}
		else
		{
			// Keys other than search keep the default key-up handling.
			return super.onKeyUp(keyCode, event);
		}
	}

	/**
	 *
	 * @param searchString The search string to use for this search
	 */
	protected abstract void performSearch(String searchString);

}
