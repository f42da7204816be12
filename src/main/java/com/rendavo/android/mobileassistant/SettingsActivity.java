/*
 * Shows a settings screen whose rows each open a sub-activity when tapped. The billing references
 * row is always hidden, and the account row is shown only while AccountManager has an active
 * account. Row visibility is refreshed by handleIntent. handleIntent is called from onResume, from
 * onNewIntent and from an observer that onResume registers with AccountManager and onStop removes.
 */
package com.rendavo.android.mobileassistant;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.rendavo.android.mobileassistant.models.AccountManager;
import com.rendavo.android.mobileassistant.models.RendavoAccount;
import com.rendavo.android.mobilemeet.R;

public class SettingsActivity extends OptionsMenuActivity
{

	private RelativeLayout m_btSupport;
	private RelativeLayout m_rlBillingReferences;
	private RelativeLayout m_rlRendavoAccount;
	private RelativeLayout m_rlUserDetails;
	private RelativeLayout m_rlPinProtection;
	private RelativeLayout m_rlAbout;
	/**
	 * Holds this activity so the anonymous click listeners can pass it as the Context for their
	 * intents; inside a listener, this refers to the listener.
	 */
	private SettingsActivity m_me;

	private View.OnClickListener m_aboutClickListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			Intent intent = new Intent(m_me, AboutActivity.class);
			startActivity(intent);
		}
	};

	private View.OnClickListener m_billRefClickListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			Intent intent = new Intent(m_me, BillingReferencesActivity.class);
			startActivity(intent);
		}
	};

	private View.OnClickListener m_accountClickListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			Intent intent = new Intent(m_me, EditAccountActivity.class);
			startActivity(intent);
		}
	};

	private View.OnClickListener m_userDetailsClickListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			Intent intent = new Intent(m_me, UserDetailsActivity.class);
			startActivity(intent);
		}
	};

	private View.OnClickListener m_pinProtectionClickListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			Intent intent = new Intent(m_me, PinProtectionActivity.class);
			startActivity(intent);
		}
	};

	private View.OnClickListener m_supportClickListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			Intent intent = new Intent(m_me, SupportInfoActivity.class);
			startActivity(intent);
		}
	};

	/**
	 * Passed to AccountManager so that remote account changes re-run handleIntent and update the
	 * rows.
	 */
	Runnable m_accountsObserver = new Runnable()
	{
		public void run()
		{
			handleIntent();
		}
	};

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);

		// Must be set before any row can be tapped, since every listener builds its intent from
		// m_me.
		m_me = this;

		m_rlAbout = (RelativeLayout) findViewById(R.id.settings_button_and_arrow_about);
		m_rlAbout.setOnClickListener(m_aboutClickListener);

		m_rlBillingReferences = (RelativeLayout) findViewById(R.id.settings_button_and_arrow_billing_references);
		m_rlBillingReferences.setOnClickListener(m_billRefClickListener);

		// billing references are hidden
		m_rlBillingReferences.setVisibility(View.GONE);

		m_rlRendavoAccount = (RelativeLayout) findViewById(R.id.settings_button_and_arrow_rendavo_acount);
		m_rlRendavoAccount.setOnClickListener(m_accountClickListener);

		m_rlUserDetails = (RelativeLayout) findViewById(R.id.settings_button_and_arrow_user_details);
		m_rlUserDetails.setOnClickListener(m_userDetailsClickListener);

		m_rlPinProtection = (RelativeLayout) findViewById(R.id.settings_button_and_arrow_pin_protection);
		m_rlPinProtection.setOnClickListener(m_pinProtectionClickListener);

		m_btSupport = (RelativeLayout) findViewById(R.id.settings_button_and_arrow_online_support);
		m_btSupport.setOnClickListener(m_supportClickListener);

	}

	@Override
	public void onResume()
	{
		super.onResume();
		// refresh the rows that depend on the active account, e.g. when
		// coming back from a sub activity like the EditAccountActivity

		handleIntent();

		// Registered after the first refresh, so the observer only has to handle changes made
		// after the screen is shown.
		AccountManager.getInstance().registerRemoteChangeObserver(m_accountsObserver);
	}

	@Override
	public void onStop()
	{
		// Removed in onStop, so no remote account change updates the rows while the screen is
		// stopped.
		AccountManager.getInstance().unregisterRemoteChangeObserver(m_accountsObserver);
		super.onStop();
	}

	public void handleIntent()
	{
		// Reads only the active account and ignores the intent. The billing row is set to GONE in
		// both branches, and only the account row's visibility depends on the account.
		AccountManager aMan = AccountManager.getInstance();
		RendavoAccount activeAccount = aMan.getActiveAccount();
		if (activeAccount == null)
		{

			m_rlBillingReferences.setVisibility(View.GONE);

			m_rlRendavoAccount.setVisibility(View.GONE);
		}
		else
		{
			m_rlBillingReferences.setVisibility(View.GONE);
			m_rlRendavoAccount.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		// setIntent makes later getIntent calls return the new intent, and the refresh then
		// updates the rows without a resume.
		setIntent(intent);
		handleIntent();
	}
}
