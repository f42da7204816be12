/*
 * Lists saved conference profiles grouped under string headers, shows an empty-list message when
 * there are none, and sends taps and the add menu to other screens. The adapter flattens a TreeMap
 * of header to sorted TreeSet into one run of positions, each header row followed by that header's
 * profiles. The verification source read from the intent decides which add menu appears. It also
 * decides whether a tapped profile opens its details or goes straight to account verification to
 * join a meeting. Profiles are reloaded on every resume except the first, because onCreate has
 * just built the adapter from them.
 */
package com.rendavo.android.mobileassistant;

import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rendavo.android.mobileassistant.models.ConferenceProfile;
import com.rendavo.android.mobileassistant.models.ConferenceProfileManager;
import com.rendavo.android.mobilemeet.R;

import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class FavoritesActivity extends BaseSearchActivity 
{

	private SimpleMapCustomAdapter m_adapter;
	private ListView 	m_listView;
	private LinearLayout m_parentLayout;
	
	private TextView m_tvHeadline;
	/**
	 * Set at the end of onCreate so the first handleIntent skips a reload that would repeat the
	 * adapter's construction.
	 */
	private boolean m_fromCreate = false;
	
	/**
	 * Stops onCreateContextMenu from inflating the add menu twice into one menu; cleared on the
	 * next call or when the menu closes.
	 */
	private boolean m_isMenuCreated = false;
	
	/**
	 * Defaults to AddAccount and is replaced only by a valid ordinal in the intent's
	 * verification-source extra.
	 */
	AccountVerificationActivity.VerificationSource m_verSource = AccountVerificationActivity.VerificationSource.AddAccount;
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
                
        m_tvHeadline 		= (TextView)findViewById(R.id.label_search_headline);
        if(m_tvHeadline!= null) m_tvHeadline.setText(R.string.favorites);
        
        m_listView = (ListView)findViewById(R.id.search_list);
        
        TextView tv = (TextView)findViewById(R.id.empty_list_view);
        m_listView.setEmptyView(tv);
    	tv.setText(R.string.emptyFavoritesList);
    	
        ConferenceProfileManager prManager = ConferenceProfileManager.getInstance();
        
    	// The empty query loads the initial list; the adapter keeps this map and re-reads it on
    	// each notifyDataSetChanged.
    	m_adapter = new SimpleMapCustomAdapter(this, prManager.getProfiles(new String()));

        m_listView.setAdapter(m_adapter);
        
        // Both the list and its parent layout are registered, which is why onCreateContextMenu
        // keeps the m_isMenuCreated flag.
        registerForContextMenu(m_listView);
        
        m_parentLayout = (LinearLayout)findViewById(R.id.layout_parent);
        registerForContextMenu(m_parentLayout);
        
        m_fromCreate = true;
    }
    
    @Override
	public void onResume()
    {
        super.onResume();
        handleIntent();
    }
    
    public void handleIntent() 
    { 
    	
    	// Later resumes reload profiles with an empty query and redraw the list.
    	if (!m_fromCreate)
    	{
    		ConferenceProfileManager.getInstance().loadProfiles("");
        	m_adapter.notifyDataSetChanged();
    	}
    	else
    	{
    		m_fromCreate = false;
    	}
    	
        setUpLayout();
        
    }
    
    @Override
	protected void onNewIntent(Intent intent) 
    {
        setIntent(intent);
    }
    
    private void setUpLayout()
    {
    	
		Intent intent = getIntent();
		
		// The headline is hidden only for the tab host's NO_CAPTION value; a missing extra gives
		// -1 and keeps it visible.
		int noCaptionFlag = intent.getIntExtra(TabsFavoritesHistoryActivity.NO_CAPTION_INTENT_EXTRA, -1);
		
		if (noCaptionFlag == TabsFavoritesHistoryActivity.NO_CAPTION)
	    {
			m_tvHeadline.setVisibility(View.GONE);
	    }
	    else
	    {
	    	m_tvHeadline.setVisibility(View.VISIBLE);
	    }
	    
	   int vsInt = intent.getIntExtra("com.rendavo.android.mobileassistant.verificationsource", -1);
	   
	   // Out-of-range ordinals and the -1 default leave m_verSource unchanged, so an intent
	   // without the extra keeps the previous source.
	   if (vsInt >= 0 && vsInt < AccountVerificationActivity.VerificationSource.values().length)
	    {
	    	m_verSource = AccountVerificationActivity.VerificationSource.values()[vsInt];
	    }
	}
    
    @Override
    public void onCreateContextMenu (ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
    	
    	super.onCreateContextMenu(menu, v, menuInfo);
    	
    	// A call made while the flag is set only clears it and returns, so of two back-to-back
    	// calls only the first inflates items; onContextMenuClosed also clears it so the next menu
    	// starts fresh.
    	if (m_isMenuCreated)
    	{
    		m_isMenuCreated = false;
    		return;
    	}
    	
    	MenuInflater inflater = getMenuInflater();
    	
    	if (!m_verSource.equals(AccountVerificationActivity.VerificationSource.JoinMeeting))
		{
			inflater.inflate(R.menu.add_favorite_menu, menu);
		}
		else
		{
			inflater.inflate(R.menu.add_favorite_menu_reduced, menu);
		}
    	
    	menu.setHeaderTitle(R.string.addFavorite);
    	menu.setHeaderIcon(R.drawable.menu_icon_more);    			
    	
    	m_isMenuCreated = true;
    			
    }
    
    @Override
    public void onContextMenuClosed(Menu menu)
    {
    	
    	m_isMenuCreated = false;
    	
    	super.onContextMenuClosed(menu);
    	
    }
    
    @Override
	public boolean onContextItemSelected(MenuItem item)
    {
    	
    	// Starts true so both add items count as handled; only the default branch can return
    	// false.
    	boolean handled = true;
    	
    	switch (item.getItemId())
		{
			case R.id.add_favorite_from_history:
			{
				Intent intent = new Intent(this, HistoryActivity.class);
				
				String title = getString(R.string.addFavorite);
				intent.putExtra("com.rendavo.android.mobileassistant.history_title_extra", title);
				
				startActivity(intent);
				break;
			}
			
			case R.id.add_favorite_manually:
			{
				Intent intent = new Intent(this, AddFavoritesManuallyActivity.class);						
				// The manual-add screen receives the same verification source as this list.
				intent.putExtra("com.rendavo.android.mobileassistant.verificationsource", m_verSource.ordinal());
				
				startActivity(intent);
				break;
			}

			default:
				handled = super.onContextItemSelected(item);
				break;
		}
    	
    	return handled;
    }
    
    @Override
	protected void performSearch(String query)
	{
		
    	ConferenceProfileManager prManager = ConferenceProfileManager.getInstance();
    	// The returned map is not kept here; the list redraws from the map the adapter already
    	// holds.
    	prManager.getProfiles(query);
    	
    	m_adapter.notifyDataSetChanged();

	}
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu)
    {
    	return OptionsMenuActivity.createOptionsMenu(menu, this);
    }
    
    @Override
 	public boolean onPrepareOptionsMenu(Menu menu) 
 	{
    	return OptionsMenuActivity.recreateOptionsMenu(menu, this);
 	}
    
    @Override
    public void onOptionsMenuClosed(Menu menu)
    {
    	OptionsMenuActivity.clearOptionsMenu(menu);
    }
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item)
    {
    	
    	boolean handled = false;
    	
    	switch (item.getItemId())
    	{
    		case R.id.search_mnu_item:
    			handled = super.onOptionsItemSelected(item);
    			break;
    			
    		case R.id.add_mnu_item:
    			    			
    			// Opens the add-favorite context menu for the list view, built through
    			// onCreateContextMenu.
    			super.openContextMenu(m_listView);

    			handled = true;
    			
    			break;
    		
    		default:
    			handled = OptionsMenuActivity.optionsItemSelected(item, this);
    			break;
    	}
    	
    	return handled;
    }
    
    /**
     * Position 0 of each section is the header string and that section's profiles follow it, so a
     * row's type depends on whether getItem returned a String.
     */
    private static class SimpleMapCustomAdapter extends BaseAdapter 
    {
        public final static int HEADER 	= 0;
        public final static int ITEM 	= 1;

        // View Holder pattern
        static class LVOViewHolder 
        {
            TextView labelText;
            TextView valueText;
            Object tag;
        }
        
        /**
         * Returns false so the long press is not consumed here.
         */
        private View.OnLongClickListener m_listenerLong = new View.OnLongClickListener()
    	{
    		@Override
    		public boolean onLongClick(View v) 
    		{
    			return false;
    		}
    	};

        private View.OnClickListener m_valueClickListener = new View.OnClickListener() 
        { 
        	@Override
        	public void onClick(View v) 
        	{
        		// getView stores each row's item in holder.tag on every bind, so the tapped row's
        		// holder yields its current profile.
        		LVOViewHolder holder = (LVOViewHolder)v.getTag();
        		
        		ConferenceProfile  profile = (ConferenceProfile)holder.tag;
        		
        		long profileID = profile.getID();
        		
        		Intent intent;
        		
        		// Outside JoinMeeting mode a tap opens the profile's detail screen; in JoinMeeting
        		// mode it goes straight to verification with the same source ordinal. Both receive
        		// the profile id.
        		if (!m_parentActivity.m_verSource.equals(AccountVerificationActivity.VerificationSource.JoinMeeting))
    			{
        			intent = new Intent(m_parentActivity, FavoriteInfoActivity.class);
    			}
    			else
    			{
    				intent = new Intent(m_parentActivity, AccountVerificationActivity.class);						
    				intent.putExtra("com.rendavo.android.mobileassistant.verificationsource", m_parentActivity.m_verSource.ordinal());
    			}
        		
        		intent.putExtra(FavoriteInfoActivity.PROFILE_ID_EXTRA, profileID);
        		
        		m_parentActivity.startActivity(intent);
        		
        	} 
        };

   	 		private FavoritesActivity m_parentActivity;
   	 		
   	 		private TreeMap<String, TreeSet<ConferenceProfile> > m_items;
   	 		
   	 		private Set<String> m_headers;
   	 		
   	 		private LayoutInflater m_Inflater; 
	        
	        public SimpleMapCustomAdapter(FavoritesActivity parent, TreeMap<String, TreeSet<ConferenceProfile>> items) 
	        {
	        	m_parentActivity = parent; 
	        	
	            m_Inflater = LayoutInflater.from(m_parentActivity);
	            
	            m_items = items;
	            
	            // keySet is a live view of the TreeMap, so later counts and lookups see its
	            // current keys in sorted order.
	            m_headers = m_items.keySet();
	        }
	        
	        @Override
	        public View getView(int position, View convertView, ViewGroup parent) 
	        {
	            LVOViewHolder holder = null;
	            
	            Object item = getItem(position);
	            int type = getItemViewType(position);
	            
	            // New rows are inflated by item type: profile rows get their click and long-click
	            // listeners once, here, and headers get the simple header layout. Recycled views
	            // reuse the holder stored in their tag.
	            if(convertView == null) 
	            {
	                // inflate the layout
	                if(item == null || type != HEADER) 
	                {
	                	convertView = m_Inflater.inflate(R.layout.list_item_favorite, parent, false);
	                	RelativeLayout rl = (RelativeLayout)convertView.findViewById(R.id.layout_parent);
	                	rl.setOnClickListener(m_valueClickListener);	 
	                	rl.setOnLongClickListener(m_listenerLong);	
	                }
	                else 
	                {
	                	convertView = m_Inflater.inflate(R.layout.list_item_simple_header, parent, false);
	                }                  
	                
	                holder = new LVOViewHolder();
	                
	                holder.labelText = (TextView) convertView.findViewById(R.id.label_left);
	                holder.valueText = (TextView) convertView.findViewById(R.id.label_right);
	                
	                convertView.setTag(holder);
	            }
	            else 
	            {
	                // view already defined, retrieve view holder
	            	holder = (LVOViewHolder)convertView.getTag();
	            }

	
	            if(item != null && holder != null) 
	            {
	            	// Stored on every bind so recycled rows point at their current profile.
	            	holder.tag = item;
	            	
	            	if (holder.labelText != null)
	            	{
	            		if (type == HEADER)
	            		{
	            			holder.labelText.setText((String)item);
	            		}
	            		else
	            		{
	            			holder.labelText.setText(((ConferenceProfile)item).getName().toString());
	            		}
		            }
		            
	            	if (holder.valueText != null)
	            	{
		            	holder.valueText.setText(((ConferenceProfile)item).getConferenceCode());
	            	}
	            }
	            
	            
	            return convertView;
	        }
	
	        @Override
	        public int getViewTypeCount() 
	        {
	            return 2;
	        }
	
	        @Override
	        public int getItemViewType(int position) 
	        {
	            Object item = getItem(position);
	            return item.getClass().equals(String.class) ? HEADER : ITEM;
	        }
	        
	        public Object getItemAt(int position, TreeSet<ConferenceProfile> section)
	        {
	        	
	        	// A TreeSet has no index, so this walks it in sort order; positions past the end
	        	// give null.
	        	if (position > section.size() - 1)
	        		return null;
	        	
	        	int i = 0;
	        	
	        	for (ConferenceProfile profile : section)
		        {
	        		if (i == position)
	        		{
	        			return profile;
	        		}
	        		
	        		i++;
		        }
	        	
	        	return null;
	        }

	        @Override
	        public int getCount() 
	        {
	             
	        	// Each section adds one header row plus its profiles: with header A holding 2
	        	// profiles and B holding 1, the count is 3 + 2 = 5.
	        	int total = 0;
	        	
	        	for (String header : m_headers)
	        	{
	        		TreeSet<ConferenceProfile> section = m_items.get(header);
	        		total += section.size() + 1;
	        	}
	        	
	        	return total;
	        }
	
	        @Override
	        public Object getItem(int position) 
	        {
	        	
	        	// Skips whole sections until the position falls inside one. With A(2) and B(1),
	        	// position 2 returns A's second profile, while position 3 is past A's 3 rows,
	        	// becomes 0 and returns "B".
	        	Iterator<String> headers = m_headers.iterator();
	        	String header;
	        	
	        	while (headers.hasNext())
	        	{
	        		header = headers.next();
	        		
	        		TreeSet<ConferenceProfile> section = m_items.get(header);
	        		int size = section.size() + 1;
	        		
	        		if (position == 0)
	        		{
	        			return header;
	        		}
	        		
	        		if (position < size)
	        		{
	        			return getItemAt(position - 1, section);
	        		}
	        		
	        		position -= size;
	        	}
	        	// Reached only for positions at or past getCount.
	        	return null;
	        	
	        }
	
	        @Override
	        public long getItemId(int position) 
	        {
	            return position;
	        }

    }


	
}
