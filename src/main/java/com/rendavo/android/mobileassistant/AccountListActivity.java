package com.rendavo.android.mobileassistant;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ListView;

import com.rendavo.android.mobileassistant.models.AccountManager;
import com.rendavo.android.mobilemeet.R;

/**
 * Lists the leader accounts: tapping one makes it the active account and returns, the footer
 * button adds an account.
 */
public class AccountListActivity extends PassProtectedActivity
{
	private ListView m_listView;

	private HomeScreenActivity.OnSelectAccountListener m_selectAccountCallback = new HomeScreenActivity.OnSelectAccountListener()
	{
		@Override
		public void onSelectAccount()
		{
			finish();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		m_listView = new ListView(this);
		setContentView(m_listView);

		View footer = getLayoutInflater().inflate(R.layout.listview_footer_grey_button, null, false);
		m_listView.addFooterView(footer);
		footer.findViewById(R.id.button_home_addaccount).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				startActivity(new Intent(AccountListActivity.this, AddAccountActivity.class));
			}
		});
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// The list is rebuilt on each resume, so an account added or removed meanwhile shows.
		m_listView.setAdapter(new HomeScreenActivity.AccountsSetCustomAdapter(this, AccountManager.getInstance().getAccounts(), m_listView, m_selectAccountCallback));
	}
}
