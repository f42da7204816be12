/*
 * Drives the home screen: it shows either the join, start and schedule buttons or one large join
 * button, depending on whether AccountManager has an active account, and lists the accounts in a
 * sliding drawer that the handle and the header line both toggle. Choosing an account from a row,
 * its radio button or the context menu goes through setActiveAccount and then the shared select
 * callback, which refreshes the list and calls changeLayout. Waiting-room checks for every account
 * start one second after each resume, and count updates arrive through a local broadcast and an
 * AccountManager observer; both refresh the list badges and the layout. The receiver, the observer
 * and the pending check are set up in onResume and removed in onPause. On the first resume after
 * each application start, accounts without a PIN send the user to EditAccountActivity.
 */
package com.rendavo.android.mobileassistant;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rendavo.android.mobileassistant.models.AccountManager;
import com.rendavo.android.mobileassistant.models.CalendarManager;
import com.rendavo.android.mobileassistant.models.RendavoAccount;
import com.rendavo.android.mobileassistant.models.MeetingControl;
import com.rendavo.android.mobileassistant.models.UtilityManager;
import com.rendavo.android.mobilemeet.R;

import it.sephiroth.demo.slider.widget.MultiDirectionSlidingDrawer;
import it.sephiroth.demo.slider.widget.MultiDirectionSlidingDrawer.OnDrawerCloseListener;
import it.sephiroth.demo.slider.widget.MultiDirectionSlidingDrawer.OnDrawerOpenListener;
import it.sephiroth.demo.slider.widget.MultiDirectionSlidingDrawer.OnDrawerScrollListener;

import java.util.Iterator;
import java.util.TreeSet;

public class HomeScreenActivity extends OptionsMenuActivity implements OnDrawerOpenListener, OnDrawerCloseListener, OnDrawerScrollListener 
{
	/**
	 * Boolean extra, set to true when AddMeetingActivity is opened from the schedule button, sent
	 * along with the active account's conference code.
	 */
	public static final String FROM_SCHEDULE_MEETING_EXTRA = "com.rendavo.android.mobileassistant.fromschedulemeeting";
	
	private Button m_btJoinMeeting;
	private Button m_btStartMeeting;
	private Button m_btScheduleMeeting;
	private Button m_btJoinMeetingBig;
	
	private ListView m_listView;
	private TextView m_tvSelectedAccount;
	
	private AccountsSetCustomAdapter m_accountsAdapter;
	
	private MultiDirectionSlidingDrawer m_slider;
	
	private Button m_slideHandler;
	
	/**
	 * Tracks the handle arrow: true while the drawer is closed (arrow down), false while it is
	 * open. It starts true to match the closed drawer, and updateSelector picks the handle
	 * background from it.
	 */
	boolean m_sliderPointsDown = true;
		
	private RelativeLayout m_rlWaitingNotification;
	
	private TextView m_tvBadgeNumber;
	
	/**
	 * Set to this in onCreate so the anonymous listeners can pass the activity as the Context for
	 * intents and dialogs.
	 */
	protected HomeScreenActivity m_me;

	/**
	 * Shared by the adapter and the context menu, and called only after setActiveAccount succeeds.
	 * It redraws the radio buttons and badges, then changeLayout swaps the buttons and the header
	 * text for the new account.
	 */
	private OnSelectAccountListener m_selectAccountCallback = new OnSelectAccountListener() 
	{
		@Override
		public void onSelectAccount() 
		{
			m_accountsAdapter.notifyDataSetChanged(); // will refresh the UI and update also the button for geting to waiting room. 
			changeLayout();
		}
	};
	
	private boolean m_promptedUnactivatedAccounts = false;
	private Iterator<RendavoAccount> m_unactivatedAccountsIterator;
	
	/**
	 * Application start time stamp that handleUnactivatedAccounts last acted on. It starts at -1,
	 * so the first resume acts unless getRecentStartTimeStamp itself returns -1.
	 */
	private long m_lastApplicationStartTimeStamp = -1;
	
	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        setContentView(R.layout.homescreen_full);

        m_me = this;
        
        this.m_btJoinMeeting 	 	= (Button) findViewById(R.id.button_home_join_meeting);
        this.m_btStartMeeting    	= (Button) findViewById(R.id.button_home_start_meeting);
        this.m_btScheduleMeeting 	= (Button) findViewById(R.id.button_home_schedule_meeting);
        this.m_btJoinMeetingBig 	= (Button) findViewById(R.id.button_home_join_meeting_big);
        this.m_listView 			= (ListView) findViewById(R.id.accounts_list);
        
        LayoutInflater inf = getLayoutInflater();
        View footer = inf.inflate(R.layout.listview_footer_grey_button, null, false);
        // The footer is added before setAdapter. The list then shows it as one extra row after the
        // accounts, at a position for which the adapter's getItem returns null.
        m_listView.addFooterView(footer);
        
        
        // The adapter is built on the set that getAccounts returns. It calls
        // m_selectAccountCallback when a row or radio button makes an account active.
        m_accountsAdapter = new AccountsSetCustomAdapter(this, AccountManager.getInstance().getAccounts(), m_listView, m_selectAccountCallback);
        m_listView.setAdapter(m_accountsAdapter);
        
        // A long press on a row opens the menu built in onCreateContextMenu. The footer row's menu
        // is cleared there, so it shows nothing.
        registerForContextMenu(m_listView);
        this.m_tvSelectedAccount = (TextView) findViewById(R.id.header_selected_account);
        
        
        m_slideHandler = (Button) findViewById (R.id.handle);
        
        // Tapping the header line opens or closes the account drawer, the same as the drawer's own
        // handle.
        m_tvSelectedAccount.setOnClickListener(new OnClickListener() 
        {
			@Override
			public void onClick(View v) 
			{
				m_slider.animateToggle();
			}
		});
  
        
        m_slider = (MultiDirectionSlidingDrawer) findViewById(R.id.drawer);
        m_slider.setOnDrawerCloseListener(this);
        m_slider.setOnDrawerOpenListener(this);
        m_slider.setOnDrawerScrollListener(this);
        
        Button btAddAccount = (Button) findViewById(R.id.button_home_addaccount);
        // The add-account button is wired only if the layout contains it. The drawer is closed
        // before AddAccountActivity starts, so the screen comes back with the drawer shut.
        if (btAddAccount != null)
        {
        	btAddAccount.setOnClickListener(new OnClickListener() 
        	{
    			@Override
    			public void onClick(View v) 
    			{
    				m_slider.close();
    				Intent intent = new Intent(m_me, AddAccountActivity.class);
    				startActivity(intent);
    			}
    		});
        }

        m_btScheduleMeeting.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {

				// With no active account the tap does nothing; changeLayout hides this button in
				// that case anyway.
				RendavoAccount acc = AccountManager.getInstance().getActiveAccount();
				if (acc!=null)
				{
		            Intent intent = new Intent(m_me, AddMeetingActivity.class);
		            intent.putExtra(FROM_SCHEDULE_MEETING_EXTRA, true);
		            intent.putExtra("com.rendavo.android.mobileassistant.conference_code", acc.getConferenceID());
		            startActivity(intent);
								
				}
            }
        });
      
        m_btStartMeeting.setOnClickListener(new OnClickListener() 
        {
            public void onClick(View v) 
            {
            	// If a meeting is already active, offer to return to it or disconnect first.
            	if (MeetingControl.getInstance().hasActiveMeeting() && MeetingControl.getInstance().checkValidConference())
            	{
            		AlertDialog alert = new AlertDialog.Builder(m_me).create();
					alert.setMessage("Would you like to return to your current meeting?");
					
					// Disconnect leaves the running meeting and then starts a new one through
					// navigateAfterStartMeeting. Yes returns to the running meeting and dismisses
					// the dialog.
					alert.setButton("Disconnect",new DialogInterface.OnClickListener() 
					{
						@Override
						public void onClick(DialogInterface dialog, int which) 
						{
							MeetingControl.getInstance().disconnectSelf();
							MeetingActivity.navigateAfterStartMeeting(m_me, false, null); 
						}
					});	
            		
					alert.setButton2("Yes", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which) 
						{
							OptionsMenuActivity.returnToMeetingControl(m_me);
							dialog.dismiss();
						}
					});
					
					alert.show();
            	}
            	else
            	{
            		MeetingActivity.navigateAfterStartMeeting(m_me, false, null);
            	}
            }
        });
        
        m_btJoinMeeting.setOnClickListener(new OnClickListener() 
        {
            public void onClick(View v) 
            {
            	// Same choice as the start button, but here Disconnect opens the favorites and
            	// history tabs so a meeting can be picked to join.
            	if (MeetingControl.getInstance().hasActiveMeeting() && MeetingControl.getInstance().checkValidConference())
            	{
            		AlertDialog alert = new AlertDialog.Builder(m_me).create();
					alert.setMessage("Would you like to return to your current meeting?");
					
					alert.setButton("Disconnect",new DialogInterface.OnClickListener() 
					{
						@Override
						public void onClick(DialogInterface dialog, int which) 
						{
							MeetingControl.getInstance().disconnectSelf();
							goToTabsFavoritesHistoryScren();
						}
					});	
            		
					alert.setButton2("Yes", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which) 
						{
							OptionsMenuActivity.returnToMeetingControl(m_me);
							dialog.dismiss();
						}
					});
					
					alert.show();
            	}
            	else
            	{
					goToTabsFavoritesHistoryScren();
            	}
            }
        });
        
        
        // Shown only when there is no active account. It opens the tabs directly, without checking
        // for a running meeting.
        m_btJoinMeetingBig.setOnClickListener(new OnClickListener()
        {
			@Override
			public void onClick(View v) 
			{
				goToTabsFavoritesHistoryScren();
			}
		});
             
        m_rlWaitingNotification = (RelativeLayout) this.findViewById(R.id.waiting_notification_container);
        m_tvBadgeNumber = (TextView) this.findViewById(R.id.badge_number_text);
	}

	private void goToTabsFavoritesHistoryScren() 
	{
		Intent intent = new Intent(m_me, TabsFavoritesHistoryActivity.class);
		startActivity(intent);
	}
	
	@Override
	public void onBeforePinCheck() 
	{
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// May start EditAccountActivity once per application start. The list and layout are
		// refreshed either way, so changes made on other screens show up.
		handleUnactivatedAccounts();
        m_accountsAdapter.notifyDataSetChanged();
        changeLayout();		
		
		registerForNotifications();
		
		AccountManager.getInstance().registerRemoteChangeObserver(m_accountsObserver);
		
		// Removing any queued run first keeps at most one pending check, so a quick pause and
		// resume doesn't start the waiting-room checks twice.
		m_handler.removeCallbacks(m_checkerRunnable);
		m_handler.postDelayed(m_checkerRunnable, 1000);				
	}		

	@Override
	public void onPause()
	{	
		// Undoes each step of onResume, so the pending check, the AccountManager observer and the
		// broadcast receiver are all stopped once the screen is paused.
		m_handler.removeCallbacks(m_checkerRunnable);
		
		AccountManager.getInstance().unregisterRemoteChangeObserver(m_accountsObserver);
		
		unregisterForNotifications();
		
		super.onPause();
	}

	private void registerForNotifications()
	{
		// Unregistering first means a repeated call replaces the registration instead of adding
		// the receiver a second time.
		unregisterForNotifications();
		
		IntentFilter intFilter = new IntentFilter();
    	intFilter.addAction("com.rendavo.android.mobileassistant.account_participants_waiting");
    	LocalBroadcastManager.getInstance(this).registerReceiver(m_onAccountChangedListener, intFilter);
	}

	private void unregisterForNotifications()
	{
		LocalBroadcastManager.getInstance(this).unregisterReceiver(m_onAccountChangedListener);
	}	
	
    /**
     * @post: this function sets the layout of the screen according to whether
     *        there is an active account and how many participants are waiting
     *        for it.
     * 
     */
	public void changeLayout()
	{
		AccountManager acManager = AccountManager.getInstance();
		RendavoAccount account = acManager.getActiveAccount();

		if (account == null) 
		{
			m_btJoinMeeting.setVisibility(View.GONE);
			m_btStartMeeting.setVisibility(View.GONE);
			m_btScheduleMeeting.setVisibility(View.GONE);
			m_btJoinMeetingBig.setVisibility(View.VISIBLE);
			// Hide the notification - if no active account.
			m_rlWaitingNotification.setVisibility(View.GONE);
		} 
		else 
		{
			m_btJoinMeeting.setVisibility(View.VISIBLE);
			m_btStartMeeting.setVisibility(View.VISIBLE);
			m_btScheduleMeeting.setVisibility(View.VISIBLE);
			m_btJoinMeetingBig.setVisibility(View.GONE);
						
			// The count is looked up by the active account's conference ID. For example, 150
			// waiting is clamped and shown as "99", while 0 hides the badge.
			int numWaiting = acManager.getWaitingRoomCountForAccount(account.getConferenceID());
			if (numWaiting > 0) 
			{
				if (numWaiting > 99) 
				{
					numWaiting = 99;
				}
				m_rlWaitingNotification.setVisibility(View.VISIBLE);
				m_tvBadgeNumber.setText(Integer.toString(numWaiting));
			} 
			else 
			{
				m_rlWaitingNotification.setVisibility(View.GONE);
			}// Else - no participants waiting.
			
		}// Else - there's an active account and the meeting buttons are shown

		// The header text is set for both cases, with "None" when there is no active account.
		if (m_tvSelectedAccount != null) 
		{
			String prefix = "Selected Account: ";

			if (account == null) 
			{
				m_tvSelectedAccount.setText(prefix + "None");
			} 
			else 
			{
				String nameStr = account.getName().toString();
				// The account name is cropped by UtilityManager with a limit of 18 before the
				// prefix is added, so a long name fits the header line.
				nameStr = UtilityManager.getInstance().cropRightUIString(nameStr, 18);
				m_tvSelectedAccount.setText(prefix + nameStr);
			}
		}

		// Runs last so the handle reflects the waiting counts that were just read.
		updateSelector();
	}
	
	public void reloadAccountsList()
	{
		// reload accounts
		try
		{
			AccountManager acManager = AccountManager.getInstance();
			// Reloads the accounts through AccountManager. Whether or not this throws, a new
			// adapter is then built on the set getAccounts returns and replaces the previous one.
			acManager.Load();					
		}
		catch(Exception ex)
		{
			m_accountsAdapter.notifyDataSetChanged();
		}

		m_accountsAdapter = new AccountsSetCustomAdapter(this, AccountManager.getInstance().getAccounts(), m_listView, m_selectAccountCallback);
        m_listView.setAdapter(m_accountsAdapter);
	}

	public void updateSelector()
	{
		if(m_sliderPointsDown)
		{
			AccountManager manager = AccountManager.getInstance();
			// While the drawer is closed, the handle uses a down-arrow variant that flags
			// participants waiting on another account. An open drawer always shows the plain up
			// arrow.
			if(manager.getAreParticipantsWaitingForOtherAccount())
			{
				m_slideHandler.setBackgroundResource(R.drawable.home_accounts_background_arrow_down_activity_states);
			}
			else
			{
				m_slideHandler.setBackgroundResource(R.drawable.home_accounts_background_arrow_down_states);
			}
		}
		else
		{
			m_slideHandler.setBackgroundResource(R.drawable.home_accounts_background_arrow_up_states);
		}
	}
	
	@Override
	public void onDrawerClosed() 
	{
		m_sliderPointsDown = true;
		updateSelector();
		setHomeButtonsEnabled(true);
	}

	@Override
	public void onDrawerOpened() 
	{
		// The arrow flag is set before updateSelector reads it. The account list is then reloaded
		// on every opening.
		m_sliderPointsDown = false;
		updateSelector();
		reloadAccountsList();
		// The home buttons under the open drawer stay disabled until onDrawerClosed enables them
		// again.
		setHomeButtonsEnabled(false);
	}
	
	
	@Override
	public void onScrollStarted() 
	{
		// When a drag starts from the closed state, the handle falls back to the plain down arrow.
		// The waiting indicator is dropped until updateSelector runs again on open or close.
		if (m_sliderPointsDown)
		{
			m_slideHandler.setBackgroundResource(R.drawable.home_accounts_background_arrow_down_states);
		}
	}

	@Override
	public void onScrollEnded() 
	{
	}
	
	private void setHomeButtonsEnabled(boolean enabled)
	{
		m_btStartMeeting.setEnabled(enabled);
		m_btJoinMeeting.setEnabled(enabled);
		m_btScheduleMeeting.setEnabled(enabled);
		m_btJoinMeetingBig.setEnabled(enabled);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		MenuInflater inflater = getMenuInflater();
		// The cast holds because the menu is registered on the ListView, whose context menu info
		// carries the row position.
		AdapterContextMenuInfo info = (AdapterContextMenuInfo)menuInfo;
		
		inflater.inflate(R.menu.account_context_mnu, menu);
		
		// Example with three accounts: the footer sits at position 3, getItem sees 3 > 2 and
		// returns null, so the inflated items are cleared.
		RendavoAccount ac = (RendavoAccount) m_accountsAdapter.getItem(info.position);
		if (ac == null)
		{
			// The footer row has no account, so no menu is shown for it.
			menu.clear();
			return;
		}
		menu.setHeaderTitle(ac.getName().toString());
		menu.setHeaderIcon(R.drawable.menu_icon_more);
	}
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
		int position = info.position;
		AccountManager acManager = AccountManager.getInstance();
		
		RendavoAccount ac = (RendavoAccount) m_accountsAdapter.getItem(position);
		
		switch (item.getItemId()) {
		case R.id.select_account_mnu_item: 
			// ac is not null here, because the footer row, the only row without an account, gets
			// an empty menu.
			boolean res = acManager.setActiveAccount(ac.getID());
			if (res)
				m_selectAccountCallback.onSelectAccount();
				
			return true;
	
		case R.id.delete_account_mnu_item:
			
			// Only a successful removal flags the calendar for a full update and refreshes the
			// list and layout.
			boolean result = acManager.removeAccount(ac);
			if (result){
			CalendarManager.getInstance().flagFullUpdate();
			 
			m_accountsAdapter.notifyDataSetChanged();
			changeLayout();
			}
			return true;
	
		default:
			return super.onContextItemSelected(item);
		}
	}
	
	/**
	 * Lists the accounts in the set's iteration order. Each row shows the name, the conference ID,
	 * a radio button checked for the active account and a waiting badge capped at 99.
	 */
	static class AccountsSetCustomAdapter extends BaseAdapter 
	{
		 
		private Context m_context;
		private LayoutInflater m_Inflater;
		private ListView m_parent;
		private OnSelectAccountListener m_callback;

		/**
		 * getCount and getItem read this set directly, so notifyDataSetChanged shows whatever it
		 * holds at that moment.
		 */
		public TreeSet<RendavoAccount> m_items;

		public AccountsSetCustomAdapter(Context context, TreeSet<RendavoAccount> items, ListView parent, OnSelectAccountListener selectCallback) 
		{
			this.m_context = context;
			this.m_Inflater = LayoutInflater.from(context);
			this.m_items = items;
			this.m_parent = parent;
			this.m_callback = selectCallback;
		}
		
		/**
		 * Returning false reports the long click as not handled by the row.
		 */
		private OnLongClickListener m_accountListenerLong = new OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				return false;
			}
		};
		
		/**
		 * Shared by every row layout and radio button. It makes the tapped account active and
		 * calls the select callback only when setActiveAccount reports success and a callback was
		 * given.
		 */
		private OnClickListener m_valueClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				RendavoAccount ac = null;

				// Only the radio button has the account as its tag. Any other clicked view is
				// the row layout, and its tag is the holder whose radio button carries the
				// account.
				if (v instanceof RadioButton)
				{
					ac = (RendavoAccount) v.getTag();
				}
				else
				{
					final AccountViewHolder holder = (AccountViewHolder) v.getTag();
					ac = (RendavoAccount) holder.radioButton.getTag();
				}
				
				if (ac != null)
				{
					boolean result = AccountManager.getInstance().setActiveAccount(ac.getID());
					if (result && m_callback!=null)
						m_callback.onSelectAccount();				
				}
				
			}
		};

		public View getView(int position, View convertView, ViewGroup parent) 
		{
			AccountManager acManager = AccountManager.getInstance();	
			
			RendavoAccount o = (RendavoAccount) getItem(position);
			AccountViewHolder holder = null;  
			// A new row is inflated and wired once, and its holder is stored as the view's tag. A
			// recycled row reuses that holder, so the lookups and listener setup are skipped.
			if (convertView == null) 
			{
				convertView = m_Inflater.inflate(R.layout.list_item_account, parent, false);
				RelativeLayout rl = (RelativeLayout) convertView.findViewById(R.id.layout_parent);
				rl.setOnLongClickListener(m_accountListenerLong);
				rl.setOnClickListener(m_valueClickListener);
				
				holder = new AccountViewHolder();
				holder.labelText = (TextView) convertView.findViewById(R.id.label_name_up);
				holder.valueText = (TextView) convertView.findViewById(R.id.label_number_down);
				holder.radioButton = (RadioButton) convertView.findViewById(R.id.radio_select_account);
				holder.radioButton.setOnClickListener(m_valueClickListener);
				holder.badgeNumberContainer = (RelativeLayout) convertView.findViewById(R.id.badge_number_container);
				holder.badgeNumberText = (TextView) convertView.findViewById(R.id.badge_number_text);
				
				convertView.setTag(holder);
			} 
			else 
			{
				holder = (AccountViewHolder) convertView.getTag();
			}
			
			// Show the view's info - only if the object is not null (could be null if just the footer is displayed) and if convertView's tag is not null (could be null if no accounts are displayed).
			if ((o != null) && (holder != null))
			{
			
				if (holder.labelText != null) 
				{
					holder.labelText.setText(o.getName().toString());
				}
				
				if (holder.valueText != null) 
				{
					holder.valueText.setText(o.getConferenceID());
				}
				
				if (holder.radioButton != null) 
				{
					// Rows are matched to the active account by ID, and every other row is set
					// unchecked. This matters because a recycled row can still carry the checked
					// state of the account it showed before.
					RendavoAccount active = AccountManager.getInstance().getActiveAccount();
					if (active != null && active.getID() == o.getID())
						holder.radioButton.setChecked(true);
					else
						holder.radioButton.setChecked(false);
					
					// The tag lets the click listener find this row's account. It is set on every
					// bind because a recycled row may now show a different account.
					holder.radioButton.setTag(o);
				}
				
				// Same cap as the home badge: counts above 99 show as "99", and zero or less hides
				// the badge.
				int numWaiting = acManager.getWaitingRoomCountForAccount(o.getConferenceID());
				if (numWaiting > 0) 
				{
					if (numWaiting > 99) 
					{
						numWaiting = 99;
					}
					holder.badgeNumberContainer.setVisibility(View.VISIBLE);
					holder.badgeNumberText.setText(Integer.toString(numWaiting));
				} 
				else 
				{
					holder.badgeNumberContainer.setVisibility(View.GONE);
				}// Else - no participants waiting.
				
			}
			
			return convertView;
		}

		@Override
		public int getCount() 
		{
			return m_items.size();
		}

		@Override
		public Object getItem(int position) 
		{
			// Walks the set in iteration order up to the position, so the cost grows with the
			// position. Any position at or past the size, such as the footer's, returns null. A
			// negative position passes the check but never matches in the loop, so it also returns
			// null.
			if (position <= this.m_items.size() - 1)
			{
				int i = 0;
				for (RendavoAccount account : this.m_items)
				{
					if (i == position)
						return account;
					i++;
				}
			}
			
			return null;
		}

		@Override
		public long getItemId(int position) {
			// The row position also serves as the item ID.
			return (long) position;
		}

		static class AccountViewHolder 
		{
			TextView labelText;
			TextView valueText;
			RadioButton radioButton;
			RelativeLayout badgeNumberContainer;
			TextView badgeNumberText;
		}
	}
	
	public interface OnSelectAccountListener
	{
		void onSelectAccount();
	}	
	
	/**
	 * Refreshes the list and layout when AccountManager reports a remote change. Changes also come
	 * from worker threads (push registration), so the refresh runs on the UI thread.
	 */
	Runnable m_accountsObserver = new Runnable()
	{
		@Override
		public void run() 
		{
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					m_accountsAdapter.notifyDataSetChanged();
					changeLayout();
				}
			});
		}		
	};

	private final BroadcastReceiver m_onAccountChangedListener = new BroadcastReceiver() 
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        	// Rebinds the list badges and the home layout when the waiting-participants broadcast
        	// arrives.
        	if (intent.getAction().equals("com.rendavo.android.mobileassistant.account_participants_waiting")) 
        	{
            	m_accountsAdapter.notifyDataSetChanged();
             	changeLayout();
        	}
        }
    };
    
    /**
     * Posted from onResume with a one-second delay and not reposted, so each resume starts one
     * waiting-room check for every account in the set.
     */
    private Runnable m_checkerRunnable = new Runnable()
    {
		@Override
		public void run() 
		{
			TreeSet<RendavoAccount> acctree = AccountManager.getInstance().getAccounts();
	        for (RendavoAccount account : acctree)
	        {
	        	AccountManager.getInstance().startAccountWaitingRoomCheck(account);
	        }
		}    	
    };
	/**
	 * Created when the activity is constructed, so it is bound to the main thread's looper, and
	 * m_checkerRunnable runs there.
	 */
	private Handler m_handler = new Handler();    
    
	private void beginPromptUnactivatedAccountsSequence(){
		m_unactivatedAccountsIterator = AccountManager.getInstance().getAccountsWithoutPin().iterator();
		m_promptedUnactivatedAccounts = true;
	}
	
	private boolean hasUnactivatedAccount(){
		return m_unactivatedAccountsIterator.hasNext();
	}
	
	private void promptCurrentUnactivatedAccount(){
		RendavoAccount unactivatedAccount = m_unactivatedAccountsIterator.next();
		long accountID = unactivatedAccount.getID();
		
		Log.d("HomeScreen", "unactivated accountID = " + accountID );
		Intent intent = new Intent(m_me, EditAccountActivity.class);

		intent.putExtra("com.rendavo.android.mobileassistant.account_id", accountID);
		intent.putExtra("com.rendavo.android.mobileassistant.show_missing_pin_message", true);
		startActivity(intent);
	}
	
	private void handleIndividualUnactivatedAccounts(){
		if(!m_promptedUnactivatedAccounts){
			beginPromptUnactivatedAccountsSequence();
		}
		
		if(hasUnactivatedAccount()){
			promptCurrentUnactivatedAccount();
		}
	}	
	
	private void handleUnactivatedAccounts(){
		// Compares the recorded start time stamp with the current one. A new application start is
		// acted on once, and later resumes in the same run skip the prompt.
		long lastApplicationStartTimeStamp = LiveActivity.getRecentStartTimeStamp();
		/*
		 * Only handle unactivated accounts once per application start, not every
		 * time this screen is resumed.
		 */
		if(m_lastApplicationStartTimeStamp != lastApplicationStartTimeStamp)
		{
			m_lastApplicationStartTimeStamp = lastApplicationStartTimeStamp;
			if(AccountManager.getInstance().getAccountsWithoutPin().size()>0)
			{
				// No account ID is passed here. EditAccountActivity receives the
				// process_missing_pin_accounts flag together with the missing-PIN message flag.
				Intent intent = new Intent(m_me, EditAccountActivity.class);
				intent.putExtra("com.rendavo.android.mobileassistant.show_missing_pin_message", true);
				intent.putExtra("com.rendavo.android.mobileassistant.process_missing_pin_accounts", true);
				startActivity(intent);
			}
		}
    }	
}
