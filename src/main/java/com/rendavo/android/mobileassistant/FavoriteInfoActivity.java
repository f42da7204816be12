/*
 * Shows the details of one cached conference profile, chosen by a long id passed as an intent
 * extra, and opens other screens with that same id. onResume re-reads the current intent each
 * time, so an intent delivered through onNewIntent takes effect on the next resume. The id is
 * stored in m_profileID and then passed on by the join button, the context menu's edit item and
 * the options menu's edit item. Other options-menu work goes to static helpers on
 * OptionsMenuActivity.
 */
package com.rendavo.android.mobileassistant;

import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rendavo.android.mobileassistant.models.ConferenceProfile;
import com.rendavo.android.mobileassistant.models.ConferenceProfileManager;
import com.rendavo.android.mobileassistant.models.UtilityManager;
import com.rendavo.android.mobilemeet.R;

public class FavoriteInfoActivity extends OptionsMenuActivity 
{
	/**
	 * Holds the activity so the anonymous click listener below can use it as the Intent context,
	 * since inside the listener this refers to the listener.
	 */
	private FavoriteInfoActivity m_me;
	
	private Button m_btJoinMeetingButton;
	
	private TextView m_tvName;
	private TextView m_tvNumber;
	private TextView m_tvConferenceCode;
	private TextView m_tvNotes;
	
	/**
	 * Stays -1 until handleIntent reads the extra; each launched screen gets whatever value is
	 * here at click time, including -1 if no valid id arrived.
	 */
	private long m_profileID = -1;
	
	static public final String PROFILE_ID_EXTRA = "com.rendavo.android.mobileassistant.profileid";
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.favorite_info);
        
        m_me = this;
        
        m_tvNumber			= (TextView)findViewById(R.id.label_right_down_number);
        m_tvConferenceCode 	= (TextView)findViewById(R.id.label_right_down_conf_code);
        m_tvNotes 			= (TextView)findViewById(R.id.label_right_down_notes);
        m_tvName 			= (TextView)findViewById(R.id.label_name);
        
        // The number, conference code and notes containers and the name label all get the same
        // edit context menu, because onCreateContextMenu ignores which view was pressed.
        RelativeLayout rlNumber = (RelativeLayout)findViewById(R.id.outer_container_number);
        registerForContextMenu(rlNumber);
        
        RelativeLayout rlConfCode = (RelativeLayout)findViewById(R.id.outer_container_conference_code);
        registerForContextMenu(rlConfCode);

        RelativeLayout rlNotes = (RelativeLayout)findViewById(R.id.outer_container_notes);
        registerForContextMenu(rlNotes);
        
        registerForContextMenu(m_tvName);
        
        m_btJoinMeetingButton = (Button)findViewById(R.id.button_join_meeting);
        m_btJoinMeetingButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				// The verification screen is told it was opened to join a meeting by passing the
				// enum's ordinal as an int, the same form FavoritesActivity decodes.
				Intent intent = new Intent(m_me, AccountVerificationActivity.class);
				intent.putExtra("com.rendavo.android.mobileassistant.verificationsource", AccountVerificationActivity.VerificationSource.JoinMeeting.ordinal());
				intent.putExtra(PROFILE_ID_EXTRA, m_profileID);
				
				startActivity(intent);
			}
		});

    }
    
    @Override
	public void onResume()
    {
        super.onResume();
        handleIntent();
    }
    
    @Override
	protected void onNewIntent(Intent intent) 
    {
        // Only replaces the stored intent; the labels are refreshed when onResume next runs
        // handleIntent.
        setIntent(intent);
    }
    
    private void handleIntent() 
    { 
        // Ids of zero or below, including the -1 default for a missing extra, skip the lookup and
        // leave the labels as they were.
        m_profileID = getIntent().getLongExtra(PROFILE_ID_EXTRA, -1);
        
        if (m_profileID > 0) 
        {
	        ConferenceProfileManager prManager = ConferenceProfileManager.getInstance();
	        // Reads only from the manager's cache; a null result also leaves the labels unchanged.
	        ConferenceProfile profile = prManager.getProfileByIdFromCache(m_profileID);
	        
	        if (profile != null) 
	        {
	        	// The name is cropped to 20 and the other three fields to 30 by cropRightUIString.
	        	String name = UtilityManager.getInstance().cropRightUIString(profile.getName().toString(), 20);
	        	m_tvName.setText(name);
	        	
        		String code = UtilityManager.getInstance().cropRightUIString(profile.getConferenceCode(), 30);	        	
	        	m_tvConferenceCode.setText(code);
	        	
	        	String number = UtilityManager.getInstance().cropRightUIString(profile.getDialInNumber().toUIString(), 30);
	        	m_tvNumber.setText(number);
	        	
	        	String notes = UtilityManager.getInstance().cropRightUIString(profile.getNotes(), 30);
	        	m_tvNotes.setText(notes);
	        }
        }
    }
    
    @Override
    public void onCreateContextMenu (ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
    	    	    	
    	super.onCreateContextMenu(menu, v, menuInfo);
    	
    	MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.edit_favorite_context_mnu, menu);
		
		menu.setHeaderTitle(R.string.editFavorite);
		menu.setHeaderIcon(R.drawable.menu_icon_more);
    }
    
    @Override
	public boolean onContextItemSelected(MenuItem item)
    {
    	
    	boolean handled = false;
    	
    	switch (item.getItemId())
		{
			case R.id.edit_favorite_mnu_item:
			{
				// Opens the profile editor for the current id, with the localized edit string as
				// its title extra.
				Intent intent = new Intent(this, AddFavoritesManuallyActivity.class);
				intent.putExtra(PROFILE_ID_EXTRA, m_profileID);
				
				String title = this.getString(R.string.edit);				
				intent.putExtra("com.rendavo.android.mobileassistant.titleextra", title);
				
				startActivity(intent);
				
				handled = true;
				break;
			}
			
			default:
				handled = super.onContextItemSelected(item);
				break;
		}
    	
    	return handled;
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
    		// Same edit launch as the context menu item, reachable from the options menu.
    		case R.id.edit_mnu_item:
    		{
    			Intent intent = new Intent(this, AddFavoritesManuallyActivity.class);
    			intent.putExtra(PROFILE_ID_EXTRA, m_profileID);
    			
    			String title = this.getString(R.string.edit);				
    			intent.putExtra("com.rendavo.android.mobileassistant.titleextra", title);
				    			
    			startActivity(intent);
    			
    			handled = true;
    			break;
    		}
    		
    		default:
    			// Every other options item goes to the shared static handler.
    			handled = OptionsMenuActivity.optionsItemSelected(item, this);
    			break;
    	}
    	
    	return handled;
    }
}
