package com.rendavo.android.mobileassistant;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rendavo.android.mobilemeet.R;

/**
 * Shared search header for the tab screens. The header has two states: the title and "Search"
 * button, or the search field and "Cancel" button. Subclasses supply performSearch and set
 * m_tvTitle. Several toggles compare it with R.string.History, and only that tab gets the "Delete"
 * button.
 */
public abstract class BaseSearchFragment extends TabsFragment
{
    
    /**
     * the title bar containing the "Search" button
     */
    protected RelativeLayout m_rlHeader;
    
    /**
     * the title of the tab
     */
    protected TextView m_tvTitle;
    
    /**
     * the button to add an item
     */
    protected ImageButton m_addButton;
    
    /**
     * the button that triggers the search state
     */
    protected ImageButton m_searchButton;
    
    /**
     * the search edit field
     */
    protected EditText m_searchEdit;
    
    /**
     * the button to avoid the search
     */
    protected ImageButton m_cancelButton;
    
    /**
     * button for delete item
     */
    protected ImageButton m_deleteButton;
    
    /**
     * button for deleting all items
     */
    protected ImageButton m_deleteAllButton;
    
    /**
     * "Delete All" text beside the delete button
     */
    protected TextView m_deleteText;
    
    /** tracks the search key */
    protected View.OnKeyListener m_searchKeyListener = new View.OnKeyListener()
    {
        
        @Override
        public boolean onKey(View view, int keyCode, KeyEvent event)
        {
            // Reacting only to ACTION_UP gives one toggle per
            // press, not one for the down event and another for the up event.
            if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getAction() == KeyEvent.ACTION_UP)// search key
            {
                // The field's visibility decides which state we are in, so each press flips
                // between entering and leaving search.
                if (m_searchEdit.getVisibility() == View.VISIBLE)
                    endSearchState();
                else
                    startSearchState();
                // Returning true consumes the key. Any other key returns false and is handled as
                // usual.
                return true;
            }
            return false;
        }
    };
    
    /** waits for the done action on the text editor */
    protected TextView.OnEditorActionListener m_searchTextListener = new TextView.OnEditorActionListener()
    {
        
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
        {
            // Only the Done action closes the field. Other IME actions fall through unhandled.
            if (actionId == EditorInfo.IME_ACTION_DONE)
            {
                endSearchState();
                return true;
            }
            
            return false;
        }
    };
    
    /** tracks the text of the search */
    protected TextWatcher m_searchTextWatcher = new TextWatcher()
    {
        // This runs on every change, including setText calls made in code, so clearing the field
        // in code also starts a search.
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
            String sText = s.toString();
            performSearch(sText);
        }
        
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
        }
        
        @Override
        public void afterTextChanged(Editable s)
        {
        }
    };
    
    /** the button listener for adding an item */
    protected View.OnClickListener m_addButtonListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            
        }
    };
    
    /** the button listener for cancelling a search */
    protected View.OnClickListener m_cancelButtonListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            
            cancelSearchState();
        }
    };
    
    /** the button listener for entering a search state */
    protected View.OnClickListener m_searchButtonListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            startSearchState();
        }
    };
    
    /**
     * The listener for the "Delete" button on the History screen. When this
     * button is pressed the "Search" and "Delete" buttons disappear and the
     * "Cancel" button shows up
     */
    protected View.OnClickListener m_deleteButtonListener = new View.OnClickListener()
    {
        // Enters delete mode. The "Cancel" button that appears here leads back through
        // cancelSearchState.
        public void onClick(View v)
        {
            m_cancelButton.setVisibility(View.VISIBLE);
            m_deleteButton.setVisibility(View.GONE);
            m_searchButton.setVisibility(View.INVISIBLE);
        }
    };
    
    /**
     * The listener for the "Delete All" button and text. The function is not
     * yet implemented.
     */
    protected View.OnClickListener m_deleteAllButtonListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
        }
    };
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Every lookup below assumes R.layout.search contains each of these ids. A missing one
        // makes the cast or the setter fail here.
        View contentView = inflater.inflate(R.layout.search, container, false);
        
        m_rlHeader = (RelativeLayout) contentView.findViewById(R.id.header);
        
        m_tvTitle = (TextView) contentView.findViewById(R.id.textview_heading);
        
        m_addButton = (ImageButton) contentView.findViewById(R.id.button_add);
        m_addButton.setOnClickListener(m_addButtonListener);
        
        m_searchButton = (ImageButton) contentView.findViewById(R.id.button_search);
        m_searchButton.setOnClickListener(m_searchButtonListener);
        
        m_cancelButton = (ImageButton) contentView.findViewById(R.id.button_cancel);
        m_cancelButton.setOnClickListener(m_cancelButtonListener);
        
        m_searchEdit = (EditText) contentView.findViewById(R.id.edittext_search);
        m_searchEdit.addTextChangedListener(m_searchTextWatcher);
        m_searchEdit.setOnEditorActionListener(m_searchTextListener);
        
        m_deleteButton = (ImageButton) contentView.findViewById(R.id.deleteButton);
        m_deleteButton.setOnClickListener(m_deleteButtonListener);
        
        m_deleteAllButton = (ImageButton) contentView.findViewById(R.id.deleteAllButton);
        m_deleteAllButton.setOnClickListener(m_deleteAllButtonListener);
        
        // Each instance keeps its own field, set to the view just inflated.
        m_deleteText = (TextView) contentView.findViewById(R.id.deleteText);
        m_deleteText.setOnClickListener(m_deleteAllButtonListener);
        
        return contentView;
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        // The title text must equal the localized History string exactly, or the delete button
        // stays hidden.
        if (m_tvTitle.getText().toString().equals(getString(R.string.History)))
            m_deleteButton.setVisibility(View.VISIBLE);
        else
            m_deleteButton.setVisibility(View.GONE);
        
        // Leftover text means the user left in search state, so that state is restored rather than
        // dropping the query.
        if (m_searchEdit.getText().toString().length() > 0)
        {
            m_searchEdit.setVisibility(View.VISIBLE);
            m_cancelButton.setVisibility(View.VISIBLE);
            m_searchButton.setVisibility(View.INVISIBLE);
            m_tvTitle.setVisibility(View.INVISIBLE);
            m_deleteButton.setVisibility(View.GONE);
            m_deleteAllButton.setVisibility(View.GONE);
            m_deleteText.setVisibility(View.GONE);
        }
        else
        {
            m_searchEdit.setVisibility(View.INVISIBLE);
            m_cancelButton.setVisibility(View.INVISIBLE);
            m_searchButton.setVisibility(View.VISIBLE);
            m_deleteAllButton.setVisibility(View.GONE);
            m_deleteText.setVisibility(View.GONE);
            m_tvTitle.setVisibility(View.VISIBLE);
            if (m_tvTitle.getText().toString().equals(getString(R.string.History)))
                m_deleteButton.setVisibility(View.VISIBLE);
        }
        
        // Attached on resume and removed on pause, so the search key only acts on the visible tab.
        getView().setOnKeyListener(m_searchKeyListener);
    }
    
    @Override
    public void onPause()
    {
        super.onPause();
        // ensure the keyboard not shown while at other tabs
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(m_searchEdit.getWindowToken(), 0);
        // Without this, a hidden tab would still react to the search key.
        getView().setOnKeyListener(null);
    }
    
    /**
     * the implementing classes implement this for their specific search
     * function
     */
    protected abstract void performSearch(String sSearchText);
    
    /**
     * Takes the UI out of the entering search state.
     */
    protected void cancelSearchState()
    {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(m_searchEdit.getWindowToken(), 0);
        m_searchEdit.setVisibility(View.INVISIBLE);
        // The Done-action listener is also attached in onCreateView.
        m_searchEdit.setOnEditorActionListener(m_searchTextListener);
        m_cancelButton.setVisibility(View.INVISIBLE);
        m_deleteAllButton.setVisibility(View.GONE);
        m_deleteText.setVisibility(View.GONE);
        m_searchButton.setVisibility(View.VISIBLE);
        m_tvTitle.setVisibility(View.VISIBLE);
        if (m_tvTitle.getText().toString().equals(getString(R.string.History)))
            m_deleteButton.setVisibility(View.VISIBLE);
        // Moves focus away from the field before it is cleared.
        m_searchButton.requestFocus();
        // This clear fires the text watcher, so performSearch("") may run here as well as on the
        // next line. Implementations should accept the same empty search twice.
        m_searchEdit.setText("");
        performSearch("");
    }
    
    /** takes the UI out of the entering search state */
    protected void endSearchState()
    {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(m_searchEdit.getWindowToken(), 0);
        // With text still present the field stays open and the results stay filtered. Only the
        // keyboard goes away. An empty field returns the header to its normal state.
        if (m_searchEdit.getText().toString().length() == 0)
        {
            m_searchEdit.setVisibility(View.INVISIBLE);
            m_cancelButton.setVisibility(View.INVISIBLE);
            m_searchButton.setVisibility(View.VISIBLE);
            m_tvTitle.setVisibility(View.VISIBLE);
            m_deleteAllButton.setVisibility(View.GONE);
            m_deleteText.setVisibility(View.GONE);
            if (m_tvTitle.getText().toString().equals(getString(R.string.History)))
                m_deleteButton.setVisibility(View.VISIBLE);
        }
        
        // Takes focus off the field so the keyboard is not reopened by the focus.
        m_cancelButton.requestFocus();
    }
    
    /** Puts the UI in the entering search state. */
    protected void startSearchState()
    {
        
        // show the edit text and a cancel button in place of the search
        // button
        m_searchEdit.setVisibility(View.VISIBLE);
        m_cancelButton.setVisibility(View.VISIBLE);
        m_searchButton.setVisibility(View.INVISIBLE);
        m_tvTitle.setVisibility(View.INVISIBLE);
        if (m_tvTitle.getText().toString().equals(getString(R.string.History)))
            m_deleteButton.setVisibility(View.VISIBLE);
        m_deleteAllButton.setVisibility(View.GONE);
        m_deleteText.setVisibility(View.GONE);
        // The field must be visible and focused before showSoftInput. An invisible or unfocused
        // view does not bring up the keyboard.
        m_searchEdit.requestFocus();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(m_searchEdit, 0);
        
    }
    
    
}
