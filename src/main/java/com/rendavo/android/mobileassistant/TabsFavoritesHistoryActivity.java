/*
 * Shows two fragment tabs, favorites and history-with-favorites, under a search field. Typing in
 * the field swaps the tabs for a list of matching entries from ConferenceProfileManager. Each
 * keystroke builds a fresh SimpleMapCustomAdapter, and its constructor itself switches between
 * list and tabs and sets the empty-result message, so the activity's views must be bound before
 * any adapter exists. When the search has no matches and is a numeric entry of six or more
 * characters, the join button and the keyboard Go action become live, and both start
 * AccountVerificationActivity with that code. Tapping a favorite row starts the same activity with
 * a profile or history id, and onResume clears the field, which runs back through the same watcher
 * path.
 */
package com.rendavo.android.mobileassistant;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentTabHost;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.rendavo.android.mobileassistant.models.ConferenceHistory;
import com.rendavo.android.mobileassistant.models.ConferenceProfile;
import com.rendavo.android.mobileassistant.models.ConferenceProfileManager;
import com.rendavo.android.mobileassistant.models.UtilityManager;
import com.rendavo.android.mobileassistant.models.validation.BrandManager;
import com.rendavo.android.mobileassistant.util.LoggerUtils;
import com.rendavo.android.mobilemeet.R;

import daldario.log.Logger;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.TreeSet;

/**
 * Activity which handles double tabs
 * 
 */
public class TabsFavoritesHistoryActivity extends PassProtectedActivity {
	
	private ListView m_listView;
	private FragmentTabHost m_tabHost;
	private ImageButton m_btAdd;
	public Context m_context = this;
	/**
	 * Adapter currently attached to m_listView; performSearch2 replaces it on every text change,
	 * so getCount checks here read the results for the most recently searched text.
	 */
	private SimpleMapCustomAdapter m_adapter;
	private EditText m_searchView;
	private TextView m_emptyList;
	private TextView m_searchHint;
	private TextView m_recentView;
	private TextView m_favoriteView;
	private TabWidget m_tabWidget;
	private RelativeLayout tabsLayout;
	private int m_lastLength=0;
	
	/**
	 * Constant for extra intent key which defines that caption MUST be empty 
	 */
	public static final String NO_CAPTION_INTENT_EXTRA = "com.rendavo.android.mobileassistant.nocaption";
	
	/**
	 * Data for extra intent field
	 */
	public static final int NO_CAPTION = 1000;
	
	/**
	 * Passed as its ordinal to AddFavoritesManuallyActivity by m_btAdd; nothing in this class
	 * reassigns it, so it stays AddAccount.
	 */
	AccountVerificationActivity.VerificationSource m_verSource = AccountVerificationActivity.VerificationSource.AddAccount;
	private Button m_btAddJoin;
	/**
	 * Set by the watcher to the search text when that text has six or more numeric characters and
	 * no matches, at the moment the join button is enabled.
	 */
	private String m_searchCode;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView adds content, so this call has
        // to stay ahead of the next line.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.tabs_favorites_history_fragments);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().hide();
        // One bundle instance is given to both tab fragments, carrying the no-caption flag and the
        // JoinMeeting source as an enum ordinal.
        Bundle arg = new Bundle();
        arg.putInt(NO_CAPTION_INTENT_EXTRA, NO_CAPTION);
        arg.putInt("com.rendavo.android.mobileassistant.verificationsource", AccountVerificationActivity.VerificationSource.JoinMeeting.ordinal());
         
        m_tabHost = (FragmentTabHost)findViewById(android.R.id.tabhost);
        // setup must run before any addTab; each tab's fragment is then placed into the
        // realtabcontent container through the support fragment manager.
        m_tabHost.setup(this, getSupportFragmentManager(),
                R.id.realtabcontent);
        //Tab one
        TabHost.TabSpec fTab = m_tabHost.newTabSpec("favorites");
        // Custom indicator view; its title TextView is kept so the tab-change listener can recolor
        // it.
        View tabView = getLayoutInflater().inflate(R.layout.favorites_custom_tab, null);
        m_favoriteView = (TextView) tabView.findViewById(R.id.tab_text_participant);
        fTab.setIndicator(tabView);
        m_tabHost.addTab(fTab, FavoritesFragment.class, arg);
        
        //Tab two
        TabHost.TabSpec hTab = m_tabHost.newTabSpec("historyandfavorites");
        View tabView1 = getLayoutInflater().inflate(R.layout.history_custom_tab, null);
        m_recentView = (TextView) tabView1.findViewById(R.id.tab_text_participant);
        hTab.setIndicator(tabView1);
        m_tabHost.addTab(hTab, HistoryAndFavoritesFragment.class, arg);
        
        // Looked up after both tabs are added, because formatTabs walks the widget's child tab
        // views and would miss any tab added later.
        m_tabWidget = (TabWidget) m_tabHost.findViewById(android.R.id.tabs);
        m_tabWidget.setBackgroundColor(getResources().getColor(R.color.default_button_dark));
        formatTabs();
        

        // The selected tab's title turns white and the other dark gray; choosing favorites also
        // makes the join button visible again.
        m_tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener()
        {
            public void onTabChanged(String tabName)
            {
            	if(tabName.equals("favorites"))
            	{
            		m_btAddJoin.setVisibility(View.VISIBLE);
            		m_favoriteView.setTextColor(getResources().getColor(R.color.white));
            		m_recentView.setTextColor(getResources().getColor(R.color.darker_gray_color));
            	}
            	else
            	{
            		m_favoriteView.setTextColor(getResources().getColor(R.color.darker_gray_color));
            		m_recentView.setTextColor(getResources().getColor(R.color.white));
            	}
            	
            }
        });
        // The join button is bound after the tab listener is registered; the listener only reads
        // it once the user switches tabs.
        m_btAddJoin = (Button) findViewById(R.id.button_join);
        m_btAddJoin.setVisibility(View.VISIBLE); 
        m_btAddJoin.setOnClickListener(m_onAddFavoriteListener);
        // setOnClickListener also makes a view clickable, so clickable must be turned off after
        // it; the button stays disabled and gray until the watcher sees a numeric search with no
        // matches.
        m_btAddJoin.setClickable(false);
        m_btAddJoin.setTextColor(getResources().getColor(R.color.darker_gray_color));
        
        
        
        
        m_btAdd = (ImageButton) findViewById(R.id.button_add);
        // Hidden at start, though its listener still opens AddFavoritesManuallyActivity with
        // m_verSource as an ordinal.
        m_btAdd.setVisibility(View.GONE);
        m_btAdd.setOnClickListener(new View.OnClickListener() {
 
            public void onClick(View v) {
                Intent intent = new Intent(TabsFavoritesHistoryActivity.this, AddFavoritesManuallyActivity.class);

                intent.putExtra("com.rendavo.android.mobileassistant.verificationsource", m_verSource.ordinal());
                startActivity(intent);
            	
            }
        });
        
        m_searchView = (EditText)findViewById(R.id.search_field);
        m_searchView.addTextChangedListener(m_searchTextWatcher);
        m_searchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {

		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		        boolean handled = false;
		        // Go launches a join only when the typed code has at least six characters,
		        // UtilityManager reports it numeric, and the current adapter has no rows; e.g.
		        // "123456" with no matching entries launches, while "12345" or any text with
		        // matches only hides the keyboard.
		        if (actionId == EditorInfo.IME_ACTION_GO) {
		        	String code = m_searchView.getText().toString();
		        	boolean isNumeric = UtilityManager.getInstance().isNumeric(code);
		        	if(code.length() >= 6 && isNumeric && m_adapter.getCount() == 0)
		        	{
			        	Intent i = new Intent(TabsFavoritesHistoryActivity.this, AccountVerificationActivity.class);
						i.putExtra("com.rendavo.android.mobileassistant.verificationsource",AccountVerificationActivity.VerificationSource.URLLaunch.ordinal());
						// FLAG_ACTIVITY_CLEAR_TOP makes an existing AccountVerificationActivity in
						// the task receive this intent, with the activities above it finished.
						i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						Logger.defaultLogger.log("mm.validation.debug", "search code = {0}", code);
						i.putExtra("com.rendavo.android.mobileassistant.conference_code", code);
						startActivity(i);
		        		handled = true;
		        	}
		        	else
		        	{
				        // Otherwise the soft keyboard is hidden and false is returned, so the Go
				        // action is not reported as consumed.
				        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);           
				        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		        	}
		        }
		        return handled;
		    }
		});
        
        // These views must be bound before the first adapter is built, because the adapter
        // constructor reads the search text and toggles m_emptyList, m_listView, m_searchHint and
        // m_tabHost.
        m_searchHint = (TextView) findViewById(R.id.search_results);
        m_listView = (ListView)findViewById(R.id.search_list2);
        m_emptyList = (TextView) findViewById(R.id.empty_list_view);
        m_emptyList.setVisibility(View.GONE);
        ConferenceProfileManager cpm = ConferenceProfileManager.getInstance();
        // The first adapter is built for empty search text; its constructor sees the empty field,
        // hides the list and shows the tabs.
        m_adapter = new SimpleMapCustomAdapter(this, cpm.getHistoryFromNowWithProfiles(getApplicationContext(), ""));
        m_listView.setAdapter(m_adapter);
        registerForContextMenu(m_listView);
        tabsLayout = (RelativeLayout) findViewById(R.id.tabs_layout);
        // switchBackground needs m_tabWidget, m_tabHost and tabsLayout, so it must come after all
        // three are bound.
        switchBackground();
    }
 
	/**
	 * Drives the search: the before and after callbacks only log lengths and positions, while
	 * onTextChanged rebuilds the results and sets the join button's state.
	 */
	protected TextWatcher m_searchTextWatcher = new TextWatcher() {

	    public void afterTextChanged(Editable s) {
	    	Logger.defaultLogger.log("mm.*.debug", "s after = {0}", s.length());
	    	Logger.defaultLogger.log("mm.*.debug", "text after = {0}", m_searchView.getText().toString().length());
	    }

	    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	    	Logger.defaultLogger.log("mm.*.debug", "s before = {0}", s.length());
	    	Logger.defaultLogger.log("mm.*.debug", "start before = {0}", start);
	    	Logger.defaultLogger.log("mm.*.debug", "after before = {0}", after);
	    	Logger.defaultLogger.log("mm.*.debug", "count before = {0}", count);
	    }

	    public void onTextChanged(CharSequence s, int start, int before,    int count) {
	    	Logger.defaultLogger.log("mm.*.debug", "s on = {0}", s.length());
	    	Logger.defaultLogger.log("mm.*.debug", "start on = {0}", start);
	    	Logger.defaultLogger.log("mm.*.debug", "before on = {0}", before);
	    	Logger.defaultLogger.log("mm.*.debug", "count on = {0}", count);
			// The list is shown and the tabs hidden before searching; the new adapter's
			// constructor reverses this when the text is empty, for example after the field is
			// cleared.
			m_listView.setVisibility(View.VISIBLE);
			m_tabHost.setVisibility(View.GONE);
			// performSearch2 replaces m_adapter with one built for the current text.
	    	performSearch2(String.valueOf(s));
			// The results hint appears only while at least one entry matches.
			if(m_adapter.getCount() > 0){
				m_searchHint.setVisibility(View.VISIBLE);
			}
			else
			{
				m_searchHint.setVisibility(View.GONE);
			}
	    	
        	// Same rule as the Go action: for "1234567" with no matches the button turns clickable
        	// and blue, while "12a456" or a text with matches leaves it disabled and gray.
        	boolean isNumeric = UtilityManager.getInstance().isNumeric(String.valueOf(s));
	    	if(s.length() >= 6 && isNumeric && m_adapter.getCount() == 0)
	    	{
	    		m_btAddJoin.setClickable(true);
	    		m_btAddJoin.setTextColor(Color.parseColor("#227DCD"));
	    		// Overwrites the message the adapter constructor just set; for a numeric text with
	    		// no matches that was the no-results text plus the code-length hint, which is
	    		// replaced here by the tap-to-join text.
	    		m_emptyList.setText(getResources().getString(R.string.tapToJoin));
	    		m_searchCode = String.valueOf(s);
	    	}
	    	else
	    	{
	    		m_btAddJoin.setClickable(false);
	    		m_btAddJoin.setTextColor(getResources().getColor(R.color.darker_gray_color));
	    	}
	    }
	    
	};
	
    /**
     * Join button action, building the same intent as the Go action from the field's current text;
     * touches reach it only while the watcher has made the button clickable.
     */
    private View.OnClickListener m_onAddFavoriteListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	{
	        	Intent i = new Intent(TabsFavoritesHistoryActivity.this, AccountVerificationActivity.class);
				i.putExtra("com.rendavo.android.mobileassistant.verificationsource",AccountVerificationActivity.VerificationSource.URLLaunch.ordinal());
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				String code = m_searchView.getText().toString();
				Logger.defaultLogger.log("mm.validation.debug", "search code = {0}", code);
				i.putExtra("com.rendavo.android.mobileassistant.conference_code", code);
				startActivity(i);
        	}
        }
    };
	private void formatTabs()
	{
		
		// Sets every tab's background, a fixed height from R.dimen.tab_height, and margins that
		// leave a gap only on the outer edges of the tab row.
		final int tabsCount = m_tabWidget.getTabCount();
		for (int i = 0; i < tabsCount; i++) 
		{
			View tab = m_tabWidget.getChildTabViewAt(i);
			tab.setBackgroundResource(R.drawable.tabs_selection_left);
			tab.getLayoutParams().height = (int)getResources().getDimension(R.dimen.tab_height);
	        
			// Take the LinearLayout.LayoutParams of the tab
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)tab.getLayoutParams();
			 
			int margin = (int)getResources().getDimension(R.dimen.tab_margin);
			// First tab gets the left margin, the others the right margin
			if(i == 0)
			{
				tab.setBackgroundResource(R.drawable.tabs_selection_left);
				// With two tabs and a margin of m pixels, the first tab gets (m, 15, 0, 15) and
				// the second (0, 15, m, 15), with the left and right selection backgrounds.
				params.setMargins(margin, 15, 0, 15);
			}
			else
			{
				tab.setBackgroundResource(R.drawable.tabs_selection_right);
				params.setMargins(0, 15, margin, 15);
			}
		}			
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// Setting empty text fires the watcher's onTextChanged, which rebuilds the adapter for ""
		// and, through its constructor, hides the list and shows the tabs again.
		m_searchView.setText("");
		// By this point m_adapter is the adapter the watcher just built, not the one from
		// onCreate.
		m_adapter.notifyDataSetChanged();
	}
    
    /**
     * Fetches the map of entries matching the text from ConferenceProfileManager, then wraps it in
     * a new adapter attached to the list; building the adapter also updates the empty message and
     * the list and tab visibility.
     */
    public void performSearch2(String searchText) 
    {
    	m_adapter = new SimpleMapCustomAdapter(this, ConferenceProfileManager.getInstance().getHistoryFromNowWithProfiles(this, searchText));
        m_listView.setAdapter(m_adapter);
        m_adapter.notifyDataSetChanged();
    }
    
    /**
     * Applies the brand background color, from BrandManager, to the tab area.
     */
    public void switchBackground()
    {
    	Resources resources=getResources();
        int mainBackgroundColor = BrandManager.getInstance().getBackgroundColor();
        Drawable oldBackground = resources.getDrawable(R.drawable.homescreen_tile);   
        // The brand color is combined with the tile drawable through a PorterDuff DST_ATOP color
        // filter, and that one drawable object is set on both the widget and the host, while the
        // surrounding layout gets the plain color.
        oldBackground.setColorFilter(mainBackgroundColor, PorterDuff.Mode.DST_ATOP);
        m_tabWidget.setBackground(oldBackground);
        m_tabHost.setBackground(oldBackground);
    	tabsLayout.setBackgroundColor(mainBackgroundColor);
    }
	
    /**
     * Helper class - adapter for indexed list view
     * 
     */
    private class SimpleMapCustomAdapter extends BaseAdapter {
        /**
         * View type codes 0 to 3; getViewTypeCount returns 4 so that ListView keeps a separate
         * recycling pool for each code.
         */
        public static final int HEADER = 0;
        public static final int ITEM_FULL = 1;
        public static final int ITEM_PART = 2;
        public static final int ITEM_FAV = 3;

        private TabsFavoritesHistoryActivity m_parent; 
        private LayoutInflater m_Inflater;
        private Set<ConferenceProfile> m_headers;
        /**
         * Maps each listed entry to a count that is shown beside favorite names; LinkedHashMap
         * iteration order fixes each entry's list position.
         */
        private LinkedHashMap<ConferenceProfile, Integer> m_items;

        /**
         * Builds the adapter and updates the activity's views for the result. An empty map shows
         * the empty-list label, and if the search field has text the list replaces the tabs. A
         * non-empty map hides that label. An empty search field always brings the tabs back.
         */
        public SimpleMapCustomAdapter(TabsFavoritesHistoryActivity parent, LinkedHashMap<ConferenceProfile, Integer> items)
        {
            m_parent = parent;
            m_Inflater = LayoutInflater.from(parent);
            m_items = items;
            m_headers = m_items.keySet();
            
            if(m_items.isEmpty())
            {
            	m_parent.m_emptyList.setVisibility(View.VISIBLE);
            	
        		String searchCode = m_searchView.getText().toString();
            	if(!searchCode.isEmpty())
            	{
                	m_listView.setVisibility(View.VISIBLE);
        			m_searchHint.setVisibility(View.GONE);
        			m_tabHost.setVisibility(View.GONE);
            		// For a numeric search with no matches, such as "12", the message is the
            		// no-results text, a blank line and the conference-code length hint; for
            		// non-numeric text it is the no-results text alone.
            		if(UtilityManager.getInstance().isNumeric(searchCode))
            		{
                    	m_parent.m_emptyList.setText(getResources().getString(R.string.noResults)+"\n\n"+getResources().getString(R.string.confCodeLengthHint));
            		}
            		else
            		{
                    	m_parent.m_emptyList.setText(getResources().getString(R.string.noResults));
            		}
            	}
            	else
            	{
                	m_listView.setVisibility(View.GONE);
        			m_tabHost.setVisibility(View.VISIBLE);
            	}
            }
            else
            {
            	m_parent.m_emptyList.setVisibility(View.GONE);
            }
            // Applied after the branches above, so an empty search field shows the tabs whether or
            // not the map has entries.
            if(m_searchView.getText().toString().isEmpty())
            {
            	m_listView.setVisibility(View.GONE);
    			m_tabHost.setVisibility(View.VISIBLE);
            }
        }

        public TabsFavoritesHistoryActivity getParent()
        {
            return m_parent;
        }
        
        class LVOViewHolder
        {
            TextView labelText;
            TextView valueText;
            TextView tvDate;
            
            Object tag;
        }
        
        class ViewHolder
        {
            TextView tvName;
            TextView tvCode;
            TextView tvDate;
            TextView tvTime;
            
            Object tag;
        }
   
        /**
         * Set the structure for each list item in the favorites and history list.
         * @param position the position within the list (e.g. item 1, item 2, etc)
         * @param view the view to show details on the item
         * @param parent the view group
         */
        @Override
        public View getView(int position, View view, ViewGroup parent)
        {
            // Inflates a layout for the row's type when no view is offered for reuse and binds it;
            // a reused view is rebound to the current item. Header rows keep their inflated labels
            // in both paths.
            LVOViewHolder ih = null;
            ViewHolder vh = null;
            
            View v = view;
            
            Object curObj = getItem(position);
            int objectType = getItemViewType(position);
            // Count mapped to this entry, shown after a favorite's name when it is above 1.
            int objectSize = getValue(position);
            
            if(v == null)
            {
            	if(curObj != null && objectType == HEADER)
            	{
            		v = m_Inflater.inflate(R.layout.list_item_simple_header, parent, false);
            		ih = new LVOViewHolder();
                    ih.labelText = (TextView) v.findViewById(R.id.label_left);
                    ih.valueText = (TextView) v.findViewById(R.id.label_right);
                    
                	v.setTag(ih);
            	}
            	else if (objectType == ITEM_PART) //need to show partial list. 
            	{
            		// Partial and full history rows differ only in the layout inflated; both bind
            		// the profile name, the conference code, and the start date and time.
            		v = m_Inflater.inflate(R.layout.list_item_history_partial, parent, false);
            		vh = new ViewHolder();
                    vh.tvName = (TextView) v.findViewById(R.id.label_left_up);
                    vh.tvCode = (TextView) v.findViewById(R.id.label_left);
                    vh.tvDate = (TextView) v.findViewById(R.id.label_right_up);
                    vh.tvTime = (TextView) v.findViewById(R.id.label_right_down);
                    v.setTag(vh);
                    
                    ConferenceHistory cHistory = (ConferenceHistory)curObj; 
                   
                    
                    if(cHistory != null)
                    { 
                    	String text = cHistory.getProfile().getName().toString();
        				// History names are cropped with a limit of 35, favorites with 25.
        				text = UtilityManager.getInstance().cropRightUIString(text, 35);
        				vh.tvName.setText(text);
        				
        				text = cHistory.getProfile().getConferenceCode();
        				text = UtilityManager.getInstance().cropRightUIString(text);
        				
        				vh.tvCode.setText(text);
        				if (vh.tvDate != null) {
                            vh.tvDate.setText(m_dateFormat.format(cHistory.getStartDate()));
                        }
        				if (vh.tvTime != null) {
                            vh.tvTime.setText(m_timeFormat.format(cHistory.getStartDate()));
                        }

                    }
            	}
            	else if(objectType == ITEM_FAV)
            	{
            		v = m_Inflater.inflate(R.layout.list_item_favorite, parent, false);
            		ih = new LVOViewHolder();
                    ih.labelText = (TextView) v.findViewById(R.id.label_left);
                    ih.valueText = (TextView) v.findViewById(R.id.label_right);
                    ih.tvDate = (TextView) v.findViewById(R.id.label_right_up);
                    
                    
                	v.setTag(ih);
                	// The click listener is set only when the row is inflated; a reused favorite
                	// row keeps it because ListView only offers views of the same type back.
                	v.setOnClickListener(m_valueClickListener);
                	
                	ConferenceProfile fav = (ConferenceProfile)curObj; 
                	ih.tag = curObj;

                    if(fav != null)
                    { 
                    	String text = fav.getName().toString();
        				text = UtilityManager.getInstance().cropRightUIString(text, 25);
        				ih.labelText.setText(text);
        				
        				String code = fav.getConferenceCode();
        				code = UtilityManager.getInstance().cropRightUIString(code);
        				ih.valueText.setText(code);
        				// For example, a favorite named "Team" with a count of 3 shows "Team (3)",
        				// ellipsized in the middle when too long.
        				if(ih.labelText != null && objectSize > 1)
        		        {
        		        	text += " ("+String.valueOf(objectSize)+")";
        		        	ih.labelText.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        		        	ih.labelText.setText(text);
        		        }
        				// The last-used time appears as "date, time" in the short formats below,
        				// and is left out when the profile has no last-used date.
        				Date lastUsedDate = fav.getLastUsed();
        				if(ih.tvDate != null && lastUsedDate!=null)
        		        {
        		        	text = "";
        		        	text+=m_dateFormat.format(lastUsedDate)
    		        			+", "+m_timeFormat.format(lastUsedDate);
        		        	ih.tvDate.setText(text);
        		        	
        		        }
                    }
            	}
                else if (objectType == ITEM_FULL) //need to show full list
                {
            		v = m_Inflater.inflate(R.layout.list_item_history_full, parent, false);
            		vh = new ViewHolder();
                    vh.tvName = (TextView) v.findViewById(R.id.label_left_up);
                    vh.tvCode = (TextView) v.findViewById(R.id.label_left);
                    vh.tvDate = (TextView) v.findViewById(R.id.label_right_up);
                    vh.tvTime = (TextView) v.findViewById(R.id.label_right_down);
                    
                    
                    v.setTag(vh);
                    
                    ConferenceHistory cHistory = (ConferenceHistory)curObj; 

                    if(cHistory != null)
                    { 
                    	String text = cHistory.getProfile().getName().toString();
        				text = UtilityManager.getInstance().cropRightUIString(text, 35);
        				vh.tvName.setText(text);
        				
        				text = cHistory.getProfile().getConferenceCode();
        				text = UtilityManager.getInstance().cropRightUIString(text);
        				
        				vh.tvCode.setText(text);
        				if (vh.tvDate != null) {
                            vh.tvDate.setText(m_dateFormat.format(cHistory.getStartDate()));
                        }
        				if (vh.tvTime != null) {
                            vh.tvTime.setText(m_timeFormat.format(cHistory.getStartDate()));
                        }
                    }
                }
            }
            else if (curObj != null)
            {
                // The reuse path creates a new holder on every call and binds the same fields as
                // the inflation path, but does not set the click listener again.
                if (objectType == ITEM_PART || objectType == ITEM_FULL) //history entry, partial or full
                {
                    vh = new ViewHolder();
                    vh.tvName = (TextView) v.findViewById(R.id.label_left_up);
                    vh.tvCode = (TextView) v.findViewById(R.id.label_left);
                    vh.tvDate = (TextView) v.findViewById(R.id.label_right_up);
                    vh.tvTime = (TextView) v.findViewById(R.id.label_right_down);
                    v.setTag(vh);
                	vh.tag = curObj;
                	
                	ConferenceHistory cHistory = (ConferenceHistory)curObj;
                	
                    String text = cHistory.getProfile().getName().toString();
    				text = UtilityManager.getInstance().cropRightUIString(text, 35);
    				vh.tvName.setText(text);
    				
    				text = cHistory.getProfile().getConferenceCode();
    				text = UtilityManager.getInstance().cropRightUIString(text);
    				
    				vh.tvCode.setText(text);
    				if (vh.tvDate != null) {
                        vh.tvDate.setText(m_dateFormat.format(cHistory.getStartDate()));
                    }
    				if (vh.tvTime != null) {
                        vh.tvTime.setText(m_timeFormat.format(cHistory.getStartDate()));
                    }
    				
                }
                else if(objectType == ITEM_FAV)
                {
                	ih = new LVOViewHolder();
                    ih.labelText = (TextView) v.findViewById(R.id.label_left);
                    ih.valueText = (TextView) v.findViewById(R.id.label_right);
                    ih.tvDate = (TextView) v.findViewById(R.id.label_right_up);
                    v.setTag(ih);
                	ih.tag = curObj;
                	
                	ConferenceProfile fav = (ConferenceProfile)curObj; 

                    { 
                    	String text = fav.getName().toString();
        				text = UtilityManager.getInstance().cropRightUIString(text, 25);
        				ih.labelText.setText(text);
        				
        				String code = fav.getConferenceCode();
        				code = UtilityManager.getInstance().cropRightUIString(code);
        				ih.valueText.setText(code);
        				
        				if(ih.labelText != null && objectSize > 1)
        				{
        					text += " ("+String.valueOf(objectSize)+")";
        					ih.labelText.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        					ih.labelText.setText(text);
        				}

            			Date lastUsedDate = fav.getLastUsed();
            			if(ih.tvDate != null && lastUsedDate!=null)
            			{
            				text = "";
            				text+=m_dateFormat.format(lastUsedDate) 
    		        			+ ", "+m_timeFormat.format(lastUsedDate);
            				ih.tvDate.setText(text);
        		        	
            			}
                    }
                }
            	
            }
            
            return v;     
        }

        /**
         * Returns the view type of the item at the given position.
         * @param position is the selected item
         * @return HEADER, ITEM_FULL or ITEM_PART for history entries, ITEM_FAV for named profiles
         */
        @Override
        public int getItemViewType(int position)
        {
            // Types are picked by exact class: a String is a header; a ConferenceHistory is
            // partial when its profile name is "" and full otherwise; a ConferenceProfile is a
            // favorite when its name is non-null, else a header. Any other class, including
            // subclasses, is a header.
            Object curObj = getItem(position);

            if(curObj.getClass().equals(String.class))
                return HEADER;
            if(curObj.getClass().equals(ConferenceHistory.class))
            {
            	String name = ((ConferenceHistory)curObj).getProfile().getName().toString();
            	if("".equals(name))
            		return ITEM_PART;
            	else
            		return ITEM_FULL;
            }
            if (curObj.getClass().equals(ConferenceProfile.class))
            {
            	com.rendavo.android.mobileassistant.models.Name name = ((ConferenceProfile)curObj).getName();
            	if(name != null)
            		return ITEM_FAV;
            	else
            		return HEADER;
            }
            return HEADER;
        }
   
        public Object getItemAt(int index, TreeSet<?> ts )
        {
            // Returns the element at that position in the set's sorted iteration order, or null
            // when out of range; with three elements, index 3 fails the size test and an empty set
            // returns null for any index.
            if(index <= ts.size() - 1)
            {
                int count = 0;
                for (Object o : ts)
                {
                    if (count == index)
                        return o;
                    count++;
                }
            }
            return null;
        }
        
        @Override
        public int getViewTypeCount() { 
            // Must match the four type codes above, since ListView requires every type to be less
            // than this count.
            return 4;
        }
        
        @Override
        public int getCount() { 
            // One row per distinct key in the map.
            return m_items.keySet().size(); 
        }
        
        @Override
        public Object getItem(int position) {
        	// Copies the keys in insertion order into a new list on every call and indexes it, so
        	// a position past the end throws IndexOutOfBoundsException.
        	return new ArrayList<ConferenceProfile>(m_items.keySet()).get(position);
        }
        /**
         * Returns the count mapped to the row's entry. Any exception, such as a failed cast or
         * unboxing a missing value, yields 0, so no count suffix is shown.
         */
        public int getValue(int position) {
        	try{
        		ConferenceProfile p = (ConferenceProfile) getItem(position);
        		if(p!=null){
        			return m_items.get(p);
        		}
        		else
        			return 0;
        	}
        	catch(Exception e){
        		return 0;
        	}
        }

        @Override
        public long getItemId(int position) { return position; }

        private View.OnClickListener m_valueClickListener = new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
            	
                // Resolves a favorite row from the code text shown in its right label.
                LVOViewHolder ih = (LVOViewHolder) v.getTag();
                String value = (String) ih.valueText.getText();
                // A profile matching that code starts the verification activity with its profile
                // id.
                ConferenceProfile cf = ConferenceProfileManager.getInstance().getProfileMatching( value );
                if(cf!=null){
                	long profileId = cf.getID();
                	Intent i = new Intent(TabsFavoritesHistoryActivity.this, AccountVerificationActivity.class);
    				i.putExtra("com.rendavo.android.mobileassistant.verificationsource",AccountVerificationActivity.VerificationSource.JoinMeeting.ordinal());
    				i.putExtra("com.rendavo.android.mobileassistant.profileid", profileId);
                	startActivity(i);
                	LoggerUtils.logEntryMethod( value, "from favorite" );
                }
                else{
                	// When no profile matches, the latest history entry for the code supplies a
                	// history id instead.
                	ConferenceHistory cHistory = ConferenceProfileManager.getInstance().getLastHistoryByCode(value);
                	long id = cHistory.getID();
                	Intent i = new Intent(TabsFavoritesHistoryActivity.this, AccountVerificationActivity.class);
    				i.putExtra("com.rendavo.android.mobileassistant.verificationsource",AccountVerificationActivity.VerificationSource.JoinMeeting.ordinal());
    				i.putExtra("com.rendavo.android.mobileassistant.historyid", id);
                	startActivity(i);
                	LoggerUtils.logEntryMethod( value, "from history" );
                }
			
            }
        };
        
        /**
         * Short, locale-default date and time formats, created once per adapter and shared by
         * every row it binds.
         */
        private DateFormat m_dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
        private DateFormat m_timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
    }
}
