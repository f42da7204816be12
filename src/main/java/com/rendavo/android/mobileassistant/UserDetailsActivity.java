/*
 * Shows the user's name, email and phone numbers from UserManager, plus two switches for the
 * call-me flag and Google Drive. fillContent runs on every onResume, so changes made in
 * EditUserDetailsActivity show up on return. Long-pressing the name, the email container or the
 * phones container opens one shared context menu, and choosing its item starts
 * EditUserDetailsActivity with an extra naming the pressed view. m_contextItem and m_isMenuCreated
 * carry that view between menu creation, item selection and menu close.
 */
package com.rendavo.android.mobileassistant;

import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Switch;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rendavo.android.mobileassistant.models.Phone;
import com.rendavo.android.mobileassistant.models.UserManager;
import com.rendavo.android.mobileassistant.models.UtilityManager;
import com.rendavo.android.mobileassistant.models.communication.GoogleDriveAdapter;
import com.rendavo.android.mobilemeet.R;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class UserDetailsActivity extends OptionsMenuActivity
{
	/**
	 * Self reference that the listeners use as the Context for their intents.
	 */
	private UserDetailsActivity m_me;
    private TextView m_tvName;
    private TextView m_tvEmail;
    private TextView m_tvPhones;
    private Switch m_cbCallMe;
    private Switch m_cbGoogleDrive;
    private RelativeLayout m_rlEmail;
    private RelativeLayout m_rlPhones;
    private boolean m_isMenuCreated = false;
    /**
     * View that opened the current context menu; set in onCreateContextMenu, read in
     * onContextItemSelected and cleared when the menu closes.
     */
    private View m_contextItem = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.user_details);
		 
		m_me = this;
		m_tvName = (TextView) findViewById(R.id.label_name);
		registerForContextMenu(m_tvName);
		
		m_tvEmail = (TextView) findViewById(R.id.label_left_down_email);
		
		m_tvPhones = (TextView) findViewById(R.id.label_left_down_phones);
		// A tap on the phones text opens the editor directly with source value 0, without the
		// context menu.
		m_tvPhones.setOnClickListener(m_onEditUserDetails);
		
		m_cbCallMe = (Switch) findViewById(R.id.checkbox_inner_right);
		m_cbCallMe.setOnClickListener(m_onCbCallMe);
		
		m_cbGoogleDrive = (Switch) findViewById(R.id.checkbox_inner_right_google);
		m_cbGoogleDrive.setOnClickListener(m_onCbGoogleDrive);
		
		m_rlEmail = (RelativeLayout) findViewById(R.id.outer_container_email_address);
		registerForContextMenu(m_rlEmail);
		
		m_rlPhones = (RelativeLayout) findViewById(R.id.outer_container_phones);
		registerForContextMenu(m_rlPhones);
	}
	
	@Override
    public void onResume()
	{
        super.onResume();
        
        fillContent();
    }
	
	private void fillContent()
	{
		UserManager uMan = UserManager.getInstance();
		
		m_tvEmail.setText(UtilityManager.getInstance().cropRightUIString(uMan.getUserEmail(), 41));
        
        List<Phone> phones = uMan.getUserPhones();
        
        // Sorts the list returned by getUserPhones in place, ignoring case. A label of exactly
        // "Other" sorts after every other label.
        Collections.sort(phones, new Comparator<Phone>() 
        {
        	@Override
        	public int compare(Phone lhs, Phone rhs)
        	{
        		// Two "Other" labels compare equal; this match is case-sensitive even though all
        		// other labels are compared ignoring case.
        		if (lhs.getLabel().equals("Other") == true)
        			return rhs.getLabel().equals("Other") ? 0 : 1;
        		
        		if (rhs.getLabel().equals("Other") == true)
        			return -1;
        		
        		return lhs.getLabel().compareToIgnoreCase(rhs.getLabel());
        	}
        });
        
        StringBuilder phoneTxt = new StringBuilder();
        
        int numPhones = phones.size();
        int i = 0;
        
        for (Phone phone : phones) 
        {
        	// Phones whose cropped number is empty are skipped entirely, label included.
        	String number = UtilityManager.getInstance().cropRightUIString(phone.toUIString(), 22);
        	
        	if ("".equalsIgnoreCase(number) == false)
        	{
		        String label = UtilityManager.getInstance().cropRightUIString(phone.getLabel());
		
		        phoneTxt.append(label).append(": ");
		        phoneTxt.append(number);
		        
		        // Adds a newline after every entry except the list's last; if the last phone is
		        // skipped, the previous entry keeps a trailing newline, e.g. phones A, B and an
		        // empty C give "A: 1\nB: 2\n".
		        if (i != numPhones-1)
		        	phoneTxt.append('\n');
        	}
	        
	        i++;
        }
        
        // Strips that trailing newline, so the example becomes "A: 1\nB: 2".
        if ( (phoneTxt.length() > 0) && (phoneTxt.charAt(phoneTxt.length()-1) == '\n') ) 
        {
        	phoneTxt.deleteCharAt(phoneTxt.length()-1);
        }
        
        m_tvPhones.setText(phoneTxt.toString());
        
        String name = uMan.getUserName().toString();
        
        m_tvName.setText(UtilityManager.getInstance().cropRightUIString(name, 48));
        
        m_cbCallMe.setChecked(UserManager.getInstance().getUserCallMeFag());
        // Both switches are set from stored state on each resume, so they match any change made
        // elsewhere.
        m_cbGoogleDrive.setChecked(GoogleDriveAdapter.getInstance().getEnabled());
	}
	
	@Override
    public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) 
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		
		// When the flag is already set, this call inflates nothing and only clears it, so the
		// following call builds the menu again.
		if (m_isMenuCreated == true)
		{
			m_isMenuCreated = false;
		}
		else
		{
			// Remembers the pressed view for onContextItemSelected.
			m_contextItem = v;
			
			MenuInflater inflater = getMenuInflater();
	        inflater.inflate(R.menu.edit_user_details_menu, menu);
	        menu.setHeaderTitle(R.string.editUserDetails);
	        menu.setHeaderIcon(R.drawable.menu_icon_more);
	        
	        m_isMenuCreated = true;
		}
    }
	
	@Override
	public void onContextMenuClosed(Menu menu)
	{
		m_isMenuCreated = false;
		m_contextItem = null;
		
		super.onContextMenuClosed(menu);
	}
	
	@Override
    public boolean onContextItemSelected(MenuItem item) 
	{
		Intent intent = new Intent(m_me, EditUserDetailsActivity.class);
		
		// The name maps to source value -1 and the email container to 1; any other view starts the
		// editor without this extra.
		if (m_contextItem == m_tvName)
			intent.putExtra("com.rendavo.android.mobileassistant.edit_user_source_view", -1);
		else if (m_contextItem == m_rlEmail)
			intent.putExtra("com.rendavo.android.mobileassistant.edit_user_source_view", 1);
		else if (m_contextItem == m_rlPhones)
		{
		}
		
		startActivity(intent);
		
		return true;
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
    	boolean processed = true;
    	
    	switch (item.getItemId()) 
    	{
	    	// Clears the remembered view and reuses the phones-label listener, so this option
	    	// opens the editor with source value 0.
	    	case R.id.edit_mnu_item: 
	    	{   		
	        	m_contextItem = null;
	        	m_onEditUserDetails.onClick(null);
	    	}
	    	break;
	    	
	    	default:
	    		// All other items go to the shared OptionsMenuActivity handler, whose result is
	    		// returned.
	    		processed = OptionsMenuActivity.optionsItemSelected(item, this);
	    	break;
    	}
    	
    	return processed;
    }
    
	private View.OnClickListener m_onEditUserDetails = new View.OnClickListener()
	{
		@Override
		public void onClick(View v) 
		{
			Intent intent = new Intent(m_me, EditUserDetailsActivity.class);
			intent.putExtra("com.rendavo.android.mobileassistant.edit_user_source_view", 0);
			startActivity(intent);
		}
	};
	
	private View.OnClickListener m_onCbCallMe = new View.OnClickListener()
	{
		@Override
		public void onClick(View v) 
		{
			// Writes the switch's new state straight to UserManager on every tap.
			UserManager.getInstance().setUserCallMeFlag(((Switch)v).isChecked());
		}
	};
	
	private View.OnClickListener m_onCbGoogleDrive = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// Saves the setting for this context and also updates the adapter's live enabled
			// state.
			GoogleDriveAdapter.getInstance().setGoogleDriveEnabledSetting(UserDetailsActivity.this, ((Switch)v).isChecked());
			GoogleDriveAdapter.getInstance().setEnabled(((Switch)v).isChecked());
			
			// Turning Drive on clears the user setup flag and opens MainActivity; turning it off
			// stays on this screen.
			if (m_cbGoogleDrive.isChecked())
			{
				UserManager.getInstance().setUserSetupFlag(false);
	
				Intent intent = new Intent(m_me, MainActivity.class);		
				startActivity(intent);
			}
		}
	};
}
