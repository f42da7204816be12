/*
 * Builds the settings menu, where each row opens a tab fragment or an activity. After every
 * resume, and whenever AccountManager reports a remote change through the observer registered in
 * onResume and removed in onPause, handleIntent decides which rows are visible. Without an active
 * account only the plain user details row shows; with one, the billing, account and second user
 * details rows replace it. The PIN protection row depends on checkPasswordSetting. A result for
 * LANGUAGE_REQUEST logs the new locale and applies the default locale to the application
 * resources.
 */
package com.rendavo.android.mobileassistant;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.rendavo.android.mobileassistant.models.AccountManager;
import com.rendavo.android.mobileassistant.models.AppClass;
import com.rendavo.android.mobileassistant.models.RendavoAccount;
import com.rendavo.android.mobileassistant.models.PassProtectionManager;
import com.rendavo.android.mobileassistant.models.validation.BrandManager;
import com.rendavo.android.mobileassistant.util.LoggerUtils;
import com.rendavo.android.mobilemeet.R;

import java.util.Iterator;
import java.util.Locale;
import java.util.TreeSet;

public class SettingsFragment extends TabsFragment {
	private RelativeLayout m_rlAbout;
	private RelativeLayout m_rlBillingReferences;
	private RelativeLayout m_rlRendavoAccount;
	private RelativeLayout m_rlUserDetails;
	private RelativeLayout m_rlUserDetails2;
	private RelativeLayout m_rlPinProtection;
	private RelativeLayout m_btSupport;
	/**
	 * Request code compared against in onActivityResult.
	 */
	private int LANGUAGE_REQUEST = 1;
	
	private View view;
	
	private View.OnClickListener m_aboutClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			AboutFragment aboutFragment = new AboutFragment();
			startTabFragment(aboutFragment);
		}
	};
	private View.OnClickListener m_billRefClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			BillingReferencesFragment billReffFragment = new BillingReferencesFragment();
			startTabFragment(billReffFragment);
		}
	};
	private View.OnClickListener m_accountClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			Intent intent = new Intent(SettingsFragment.this.getActivity(),
					RendavoAccountActivity.class);
			startActivity(intent);
		}
	};
	private View.OnClickListener m_userDetailsClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v) {
			UserDetailsFragment userDetailsFragment = new UserDetailsFragment();
			startTabFragment(userDetailsFragment);
		}
	};
	private View.OnClickListener m_pinProtectionClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v) 
		{
			Intent intent = new Intent(SettingsFragment.this.getActivity(), PassProtectionActivity.class);
			startActivity(intent);
		}	
	};
	private View.OnClickListener m_supportClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{	
			SupportInfoFragment suopprtFragm = new SupportInfoFragment();
			startTabFragment(suopprtFragm);
		}
	};
	
	/* (non-Javadoc)
	 * @see android.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.settings, container, false);
		
		m_rlAbout = (RelativeLayout) view.findViewById(R.id.settings_button_and_arrow_about);
		m_rlAbout.setOnClickListener(m_aboutClickListener);
		m_rlBillingReferences = (RelativeLayout) view.findViewById(R.id.settings_button_and_arrow_billing_references);
		m_rlBillingReferences.setOnClickListener(m_billRefClickListener);
		m_rlRendavoAccount = (RelativeLayout) view.findViewById(R.id.settings_button_and_arrow_rendavo_acount);
		m_rlRendavoAccount.setOnClickListener(m_accountClickListener);
		m_rlUserDetails = (RelativeLayout) view.findViewById(R.id.settings_button_and_arrow_user_details);
		m_rlUserDetails.setOnClickListener(m_userDetailsClickListener);
		m_rlUserDetails2 = (RelativeLayout) view.findViewById(R.id.settings_button_and_arrow_user_details2);
		// Both user details rows share one listener; handleIntent shows exactly one of them.
		m_rlUserDetails2.setOnClickListener(m_userDetailsClickListener);
		m_rlPinProtection = (RelativeLayout) view.findViewById(R.id.settings_button_and_arrow_pin_protection);
		m_rlPinProtection.setOnClickListener(m_pinProtectionClickListener);
		m_btSupport = (RelativeLayout) view.findViewById(R.id.settings_button_and_arrow_online_support);
		m_btSupport.setOnClickListener(m_supportClickListener);
		
		switchBackground();
		
		return view;
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (requestCode == LANGUAGE_REQUEST){
			// Without an active account, the usage log is recorded under "participant only"
			// instead of a conference ID.
			String confID = null;
			
			RendavoAccount account = (AccountManager.getInstance()).getActiveAccount();
			if (account != null)
				confID = account.getConferenceID();
			
			Locale locale = Locale.getDefault();
			if (confID != null)
				LoggerUtils.logFeatureUsage(confID, "Locale Changed", "New Locale=" + locale.getDisplayLanguage());
			else
				LoggerUtils.logFeatureUsage("participant only", "Locale Changed", "New Locale=" + locale.getDisplayLanguage());
			
			// Pushes the current default locale into the base context's resources, keeping the
			// existing display metrics.
			Configuration config = new Configuration();
			config.locale = locale;
			
			AppClass.getInstance().getBaseContext().getResources().updateConfiguration(config, AppClass.getInstance().getResources().getDisplayMetrics());
		}
	}
	
	  @Override
	    public void onResume() {
	        super.onResume();
	        // Visibility is refreshed on every resume, because accounts may have changed while the
	        // fragment was paused.
	        handleIntent();
	        AccountManager.getInstance().registerRemoteChangeObserver(m_accountsObserver);
	        
	    }

	    @Override
	    public void onPause(){
	        AccountManager.getInstance().unregisterRemoteChangeObserver(m_accountsObserver);
	        super.onPause();

	    }

	    /**
	     * Called by AccountManager on remote account changes while the fragment is resumed; it
	     * repeats the same visibility pass as onResume.
	     */
	    private Runnable m_accountsObserver = new Runnable() {
	        @Override
	        public void run() {
	            handleIntent();
	        }
	    };
	    
		/**
		 * Uses the row fields set in onCreateView, so it must not run before the view exists.
		 */
		public void handleIntent()
		{
			RendavoAccount mainAccount = (AccountManager.getInstance()).getActiveAccount();
			
			if(mainAccount == null){
				m_rlBillingReferences.setVisibility(View.GONE);
				m_rlRendavoAccount.setVisibility(View.GONE);
				m_rlUserDetails2.setVisibility(View.GONE);
				m_rlUserDetails.setVisibility(View.VISIBLE);
			}else{
				Log.d("CONF CODE", mainAccount.getConferenceID());
				m_rlBillingReferences.setVisibility(View.VISIBLE);
				m_rlRendavoAccount.setVisibility(View.VISIBLE);
				m_rlUserDetails2.setVisibility(View.VISIBLE);
				m_rlUserDetails.setVisibility(View.GONE);
			}
			
			if(!checkPasswordSetting())
			{
				m_rlPinProtection.setVisibility(View.GONE);
			}
			else
			{
				m_rlPinProtection.setVisibility(View.VISIBLE);
			}
		}
		public boolean checkPasswordSetting()
		{
			// With no accounts the row is always shown; otherwise it shows when any account's
			// getPasswordRequired sum is positive or pass protection is enabled. For example, two
			// accounts with 0 and 0 and protection off give a sum of 0, so the method returns
			// false and the row is hidden.
			TreeSet<RendavoAccount> accounts = (AccountManager.getInstance()).getAccounts();
			
			if(accounts.isEmpty())
				return true;
			
			Iterator<RendavoAccount> it = accounts.iterator();
			long sum = 0;
			while (it.hasNext())
			{
				RendavoAccount account = it.next();
				
				sum += account.getPasswordRequired();
			}
			if(sum > 0 || PassProtectionManager.getInstance().passIsEnabled() == true)
				return true;
			else
				return false;
		}
		
		/**
		 * Unlike the conference-aware version in ServerWebOnlyFragment, always uses the default
		 * brand colour to tint the tile with DST_ATOP.
		 */
		public void switchBackground(){
			Resources resources = this.getResources();
			int colorID = BrandManager.getInstance().getBackgroundColor();
			Drawable drawable = resources.getDrawable(R.drawable.homescreen_tile);
			LinearLayout screenLayout = (LinearLayout)view.findViewById(R.id.settings_screen);
			drawable.setColorFilter(colorID, PorterDuff.Mode.DST_ATOP);
			screenLayout.setBackground(drawable);
		}
	    
}
