/*
 * Hosts the calendar tab: a header with a title, today, add and previous/next month buttons above
 * a content area that holds either a list or a month child fragment. Month buttons change the
 * month selection held by CalendarManager in place and send a local "calendar_month_updated"
 * broadcast, which this fragment's own receiver answers by redrawing the title. On resume it
 * checks calendar read permission and asks for it with request code 6. Once permission is held,
 * from onResume or onRequestPermissionsResult, it sets the add button's visibility, may force a
 * full calendar update and registers two local receivers, which onPause removes. The static fields
 * s_activeTab and m_fromSubview are shared by all instances and outlive any one of them.
 */
package com.rendavo.android.mobileassistant;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rendavo.android.mobileassistant.models.AccountManager;
import com.rendavo.android.mobileassistant.models.AppClass;
import com.rendavo.android.mobileassistant.models.CalendarManager;
import com.rendavo.android.mobileassistant.models.CalendarObject;
import com.rendavo.android.mobileassistant.models.RendavoAccount;
import com.rendavo.android.mobileassistant.models.SimpleDate;
import com.rendavo.android.mobilemeet.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

@SuppressLint("NewApi")
public class TabsCalendarFragment extends TabsFragment{
	
	/**
	 * Holds LIST (0) or MONTH (1); its default of 0 makes the list the first view, and being
	 * static it keeps the chosen view when the fragment is recreated.
	 */
	private static int s_activeTab;
	/**
	 * Set to true on every pause and before opening the add-meeting screen; the permission-granted
	 * paths skip the full calendar reload while it is true, then reset it to false.
	 */
	private static boolean m_fromSubview;
	public static final int NO_CAPTION = 1000;
	public static final String NO_CAPTION_INTENT_EXTRA = "com.rendavo.android.mobileassistant.nocaption";
	
	private ImageButton m_ibTodayButton;
	private ImageButton m_ibAddButton;
	private ImageButton m_ibNextMonth;
	private ImageButton m_ibPrevMonth;
	private TextView m_tvTitle;
	private View m_tabContent;
	private CalendarPopup m_pop;
	private SimpleDateFormat m_monthFormat;
	private SimpleDateFormat m_yearFormat;
	private RelativeLayout m_rlHeader;
	
	private static final int LIST = 0;
	private static final int MONTH = 1;
	
	public TabsCalendarFragment()
	{
		super();
		// Both formats use the default locale; "MMMM" gives the full month name and "yyyy" the
		// year, and updateTitle combines the two.
		m_monthFormat = new SimpleDateFormat("MMMM");
		m_yearFormat = new SimpleDateFormat("yyyy");
	}
	
	/**
	 * Builds the view-switch popup from calendar_dropdown_menu, with item 1 checked for the month
	 * view and item 2 for the list. The popup reports id 1 or 2, which map to MONTH and LIST;
	 * setTab runs unforced, so picking the current view does nothing. The popup is kept in m_pop
	 * so onPause can dismiss it.
	 */
	private void openCalendarQuickAction(View view)
	{
		m_pop =new CalendarPopup(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();
		LinearLayout toolbar = (LinearLayout)inflater.inflate(R.layout.calendar_dropdown_menu, null);
		RadioButton item1 = (RadioButton) toolbar.findViewById(R.id.calendar_dropdown_menu_item1_radio);
		RadioButton item2 = (RadioButton) toolbar.findViewById(R.id.calendar_dropdown_menu_item2_radio);
		
		item1.setChecked(s_activeTab == MONTH);
		item2.setChecked(s_activeTab == LIST);
		
		m_pop.setRootView(toolbar);
		
		m_pop.setOnActionItemClickListener(new CalendarPopup.OnActionItemClickListener() {
			
			@Override
			public void onItemClick(int id) {
				if(id == 1)
					setTab(MONTH, false);
				else if(id == 2)
					setTab(LIST, false);
			}
		});
		m_pop.show(view,m_rlHeader);	
	}
	
	public static boolean getCalendarFromSubview()
	{
		return m_fromSubview;
	}
	public static void setCalendarFromSubview(boolean fromSubview)
	{
		m_fromSubview = fromSubview;
	}
	
	@SuppressLint("NewApi") 
	@Override
	public View onCreateView(LayoutInflater Inflater,ViewGroup parent,Bundle savedInstanceState){
		// attachToRoot is false because the fragment manager adds the returned view to the parent
		// itself.
		View rootView = Inflater.inflate(R.layout.tabs_calendar_fragments, parent,false);
		
		m_rlHeader = (RelativeLayout) rootView.findViewById(R.id.header);
		m_ibTodayButton = (ImageButton)rootView.findViewById(R.id.button_today);
		m_ibTodayButton.setOnClickListener(m_todayListener);
		
		m_ibAddButton = (ImageButton)rootView.findViewById(R.id.button_add);
		m_ibAddButton.setOnClickListener(m_addListener);
		// Needed so that m_addListener's openContextMenu call can show the per-account menu built
		// in onCreateContextMenu.
		registerForContextMenu(m_ibAddButton);
		
		m_ibNextMonth = (ImageButton)rootView.findViewById(R.id.button_next);
		m_ibNextMonth.setOnClickListener(m_nextMonthListener);
		
		m_ibPrevMonth = (ImageButton)rootView.findViewById(R.id.button_prev);
		m_ibPrevMonth.setOnClickListener(m_prevMonthListener);
		
		m_tvTitle = (TextView)rootView.findViewById(R.id.text);
		m_tvTitle.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				openCalendarQuickAction(v);	
			}
		});
				
		m_tabContent = rootView.findViewById(R.id.tabs_realcontent);
		
		// Forced, so a fresh child fragment for the stored view always replaces whatever the
		// container holds.
		setTab(s_activeTab, true);
		return rootView;
	}
	
	private void enableButtons()
	{
		m_tvTitle.setEnabled(true);
		m_ibTodayButton.setEnabled(true);
		m_ibAddButton.setEnabled(true);
		m_ibNextMonth.setEnabled(true);
		m_ibPrevMonth.setEnabled(true);
	}
	
	/**
	 * Called while the calendar reports loading, so the title and month buttons cannot change the
	 * selection mid-load; enableButtons undoes it.
	 */
	private void disableButtons()
	{
		m_tvTitle.setEnabled(false);
		m_ibTodayButton.setEnabled(false);
		m_ibAddButton.setEnabled(false);
		m_ibNextMonth.setEnabled(false);
		m_ibPrevMonth.setEnabled(false);
	}
	
	/**
	 * Accounts in context-menu order; each menu item's id is its index here, so
	 * onContextItemSelected can find the account. Rebuilt every time the menu is created.
	 */
	private ArrayList<RendavoAccount> m_contextMenuData = new ArrayList<RendavoAccount>();
	
	@Override
	public void onResume()
	{
		super.onResume();
		// The child is replaced on every resume, before and regardless of the permission check.
		setTab(s_activeTab, true);

		synchronized (getActivity()) {
			// Without READ_CALENDAR, either a rationale dialog is shown or the request is made
			// directly; both paths ask for read and write with code 6. No receivers are registered
			// on this path until onRequestPermissionsResult grants access.
			if(getContext().checkSelfPermission(Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED)
			{
				if ( getActivity().shouldShowRequestPermissionRationale( Manifest.permission.READ_CALENDAR ) ) {
					AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
					b.setMessage(String.format(getString(R.string.calendarPermission), getString(R.string.app_name)))
							.setCancelable(false)
							.setPositiveButton(AppClass.getInstance().getString(R.string.BTNallow), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									requestPermissions(new String[]{Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR},
											6);
									dialog.dismiss();
								}
							})
							.setNegativeButton(AppClass.getInstance().getString(R.string.BTNdeny), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.dismiss();
								}
							});
					AlertDialog alert = b.create();
					// The dialog is only shown while the fragment is still attached to an
					// activity.
					if(getActivity() != null)
						alert.show();
				} else {
					// No explanation needed, we can request the permission.
					requestPermissions(new String[]{Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR},
							6);
				}
			}
			else
			{
				setTab(s_activeTab, true);
				updateTitle();
				CalendarObject co = CalendarManager.getInstance().getCalendarSelection();

				//if no calendar has been selected (e.g., there are no calendars on the user's device), do nothing
				if(co != null && co.getCalendarID() != -1) {
					if (AccountManager.getInstance().getActiveAccount() != null) {
						m_ibAddButton.setVisibility(View.VISIBLE);
					} else {
						m_ibAddButton.setVisibility(View.INVISIBLE);
					}

					// The flag is false on the first resume in the process, since static booleans
					// start false, so that resume runs the full reload. After an add-meeting visit
					// it is true and the reload is skipped. Because onPause also sets it to true,
					// a plain pause and resume skips it as well.
					if(getCalendarFromSubview() == false){
						CalendarManager.getInstance().flagFullUpdate();
						updateCalendar();
					}
					setCalendarFromSubview(false);
					// Each register method unregisters first, so repeated resumes keep only one
					// registration per receiver.
					registerForNotifications();
					registerForCalendarLoadNotifications();
				}
			}
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Receivers are removed so that broadcasts arriving while the fragment is paused do not
		// touch its views.
		setCalendarFromSubview(true);
		unregisterForCalendarLoadNotifications();
		unregisterForNotifications();
		if(m_pop != null){
			m_pop.dismiss();
		}
	}
	
	public static String CALENDAR_ACTIVITY_LOADING_STARTED = "com.rendavo.android.mobileassistant.calendar_activity_loading_start";
	public static String CALENDAR_ACTIVITY_LOADING_ENDED = "com.rendavo.android.mobileassistant.calendar_activity_loading_end";
	
	private final BroadcastReceiver m_onCalendarLoadListener = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if(action.equals(CALENDAR_ACTIVITY_LOADING_STARTED))
			{
				disableButtons();
			}
			else if(action.equals(CALENDAR_ACTIVITY_LOADING_ENDED))
			{
				enableButtons();
			}
		}
	};
	
	public static String CALENDAR_ACTIVITY_GOTO_TODAY = "com.rendavo.android.mobileassistant.calendar_goto_today";
	
	/**
	 * Changes no state itself; it only sends GOTO_TODAY locally for whichever receivers handle
	 * that action.
	 */
	public OnClickListener m_todayListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new 
					Intent(TabsCalendarFragment.CALENDAR_ACTIVITY_GOTO_TODAY);
			LocalBroadcastManager.getInstance(AppClass.getInstance()).sendBroadcast(intent);
		}
	};
	
	private void registerForCalendarLoadNotifications()
	{
		unregisterForCalendarLoadNotifications();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(CALENDAR_ACTIVITY_LOADING_STARTED);
		intentFilter.addAction(CALENDAR_ACTIVITY_LOADING_ENDED);
		LocalBroadcastManager.getInstance(AppClass.getInstance()).registerReceiver(m_onCalendarLoadListener, intentFilter);
	}
	
	private void unregisterForCalendarLoadNotifications()
	{
		LocalBroadcastManager.getInstance(AppClass.getInstance()).unregisterReceiver(m_onCalendarLoadListener);
	}
	
	private void registerForNotifications()
	{
		unregisterForNotifications();
		IntentFilter intentFilter = new IntentFilter();
		// Same action that updateCalendar sends, so this fragment's own broadcast comes back here
		// and redraws the title.
		intentFilter.addAction("com.rendavo.mobileassistant.models.calendar_month_updated");
		LocalBroadcastManager.getInstance(AppClass.getInstance()).registerReceiver(m_onCalendarUpdatedListener, intentFilter);
	}
	
	private void unregisterForNotifications()
	{
		LocalBroadcastManager.getInstance(AppClass.getInstance()).unregisterReceiver(m_onCalendarUpdatedListener);
	}
	
	private final BroadcastReceiver m_onCalendarUpdatedListener = new BroadcastReceiver() {	
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("com.rendavo.mobileassistant.models.calendar_month_updated"))
			{
				updateTitle();
			}
		}
	};
	
	/**
	 * Month names longer than three letters are cut to three plus a dot, followed by a space and
	 * the year: September becomes "Sep." but May stays "May".
	 */
	private void updateTitle()
	{
		String monthName = m_monthFormat.format(CalendarManager.getInstance().getMonthSelection()
				.getTime());
		String yearText = m_yearFormat.format(CalendarManager.getInstance().getMonthSelection()
				.getTime());
		if(monthName.length() > 3)
			monthName = monthName.substring(0, 3) + ".";
		m_tvTitle.setText(monthName + " " + yearText);
	}
	
	private void updateCalendar()
	{
		updateTitle();

		Intent intent = new Intent("com.rendavo.mobileassistant.models.calendar_month_updated");
		LocalBroadcastManager.getInstance(AppClass.getInstance()).sendBroadcast(intent);
	}
	
	public OnClickListener m_addListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// With more than one account the add button opens the account context menu. With one
			// or none it goes straight to the add-meeting screen, but only if an active account
			// exists; otherwise the tap does nothing.
			if (AccountManager.getInstance().getAccounts().size() > 1)
			{
				getActivity().openContextMenu(m_ibAddButton);
			}
			else
			{
				if (AccountManager.getInstance().getActiveAccount() != null)
				{
					// Marks the coming return from the add-meeting screen so that resume skips the
					// full calendar reload.
					setCalendarFromSubview(true);
					Intent intent = new Intent(getActivity(), AddMeetingActivity.class);
					// Only the month view passes the selected day, as a SimpleDate string; the
					// list view sends just the conference code.
					if (s_activeTab == MONTH)
					{
						SimpleDate sd = new SimpleDate(
								CalendarManager.getInstance().getMonthSelection());
						intent.putExtra("com.rendavo.android.mobilemeet.selected_day_extra",
								sd.toString());
					}
					intent.putExtra("com.rendavo.android.mobileassistant.conference_code",
							AccountManager.getInstance().getActiveAccount().getConferenceID());
					startActivity(intent);
				}
			}
		}
	};
	
	public OnClickListener m_nextMonthListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Calendar.add carries into the year, so one month after December is January of the
			// next year.
			CalendarManager.getInstance().getMonthSelection().add(Calendar.MONTH, 1);
			updateCalendar();
		}
	};
    
    public OnClickListener m_prevMonthListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			CalendarManager.getInstance().getMonthSelection().add(Calendar.MONTH, -1);
			updateCalendar();
		}
	};
    
    /**
     * Replaces the child only when the view changes or the caller forces it. The commit runs
     * asynchronously, while s_activeTab is updated at once.
     */
    @SuppressLint("NewApi")
	private void setTab(int tabIdx, boolean forceTabUpdate)
    {
    	if(s_activeTab != tabIdx || forceTabUpdate)
		{
    		FragmentTransaction transaction = 
    				getFragmentManager().beginTransaction();
			OptionsMenuFragment content = null;
			if (tabIdx == LIST)
				content = new CalendarListFragment();
			else if (tabIdx == MONTH)
				content = new CalendarMonthFragment();

			transaction.replace(R.id.tabs_realcontent, content);

			transaction.commit();
			s_activeTab = tabIdx;
		}
    }
	
	/**
	 * Adds one item per account, with the account's index in m_contextMenuData as the item id:
	 * three accounts give ids 0, 1 and 2. indexOf returns the first equal element, so an account
	 * equal to an earlier one gets the earlier id.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (AccountManager.getInstance().getAccounts().size() > 0)
		{
			menu.clear();
			m_contextMenuData.clear();
			menu.setHeaderTitle(R.string.addMeeting);
			menu.setHeaderIcon(R.drawable.menu_icon_more);
			
			for(RendavoAccount ia: AccountManager.getInstance().getAccounts())
			{
				m_contextMenuData.add(ia);
				int index = m_contextMenuData.indexOf(ia);
				menu.add(Menu.NONE, index, Menu.NONE, ia.getName().toString());
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Returning false lets the selection pass to other fragments that received the same
		// context-menu event.
		if (getUserVisibleHint() == false)
		{
			//otherwise the event is handled in more than one fragment
			return false;
		}
		int index = item.getItemId();
		// Out-of-range ids start nothing, yet the method still returns true, so the event counts
		// as handled.
		if (index >= 0 && index < m_contextMenuData.size())
		{
			setCalendarFromSubview(true);
			RendavoAccount acct = m_contextMenuData.get(index);
			Intent intent = new Intent(getActivity(), AddMeetingActivity.class);
			if (s_activeTab == MONTH)
			{
				SimpleDate sd = new SimpleDate(
						CalendarManager.getInstance().getMonthSelection());
				intent.putExtra("com.rendavo.android.mobilemeet.selected_day_extra",
						sd.toString());
			}
			intent.putExtra("com.rendavo.android.mobileassistant.conference_code",
					acct.getConferenceID());
			startActivity(intent);
		}
		return true;
	}

	public void addMeeting()
	{
		
	}

	/**
	 * Code 6 matches the requests made in onResume. Only the first result, READ_CALENDAR, is
	 * checked, and a denial or cancellation does nothing. On grant, CalendarManager is initialised
	 * and the same steps as onResume's granted branch run, without its calendar-selection check.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			// calendar permission request
			case 6:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					CalendarManager.initInstance();
					updateTitle();
					if (AccountManager.getInstance().getActiveAccount() != null) {
						m_ibAddButton.setVisibility(View.VISIBLE);
					} else {
						m_ibAddButton.setVisibility(View.INVISIBLE);
					}

					if (getCalendarFromSubview() == false) {
						CalendarManager.getInstance().flagFullUpdate();
						updateCalendar();
					}
					setCalendarFromSubview(false);
					registerForNotifications();
					registerForCalendarLoadNotifications();
				}
			}
	}
}
