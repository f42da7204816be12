/*
 * Shows the selected month's calendar instances as one flat list, with a date header row followed
 * by that date's entries, and lets the user open an entry, start or join a meeting, or add a
 * meeting for a chosen account. Data is reloaded on the first resume after creation, on any resume
 * where CalendarManager flags an update, and when a local month-updated broadcast arrives.
 * updateData runs the month filter on a background thread and then has the adapter re-clone
 * CalendarManager's date-to-instances map on the UI thread. The context menu and the add option
 * use the same account list to pick which account a new meeting belongs to.
 */
package com.rendavo.android.mobileassistant;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rendavo.android.mobileassistant.AccountVerificationActivity.VerificationSource;
import com.rendavo.android.mobileassistant.models.AccountManager;
import com.rendavo.android.mobileassistant.models.CalendarEvent;
import com.rendavo.android.mobileassistant.models.CalendarEvent.EventType;
import com.rendavo.android.mobileassistant.models.CalendarInstance;
import com.rendavo.android.mobileassistant.models.CalendarManager;
import com.rendavo.android.mobileassistant.models.CalendarObject;
import com.rendavo.android.mobileassistant.models.RendavoAccount;
import com.rendavo.android.mobileassistant.models.Meeting;
import com.rendavo.android.mobileassistant.models.SimpleDate;
import com.rendavo.android.mobilemeet.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;


public class CalendarListActivity extends OptionsMenuActivity
{
	private CalendarListAdapter m_adapter;
	private ListView m_listView;
	private boolean m_fromCreate = false;
	private LinearLayout m_parentLayout;
	private boolean m_isMenuCreated = false;
	/**
	 * Reacts only to the month-updated action. It is registered in onResume and unregistered in
	 * onPause, so it only fires while the activity is in the foreground.
	 */
	private final BroadcastReceiver m_onCalendarUpdatedListener = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent.getAction().equals("com.rendavo.mobileassistant.models.calendar_month_updated"))
			{
				updateData();
			}		
		}
	};
	/**
	 * Accounts in the order they were put into the context menu. Each menu item's id is its index
	 * here, and onContextItemSelected looks the account up by that index.
	 */
	private ArrayList<RendavoAccount> m_contextMenuData = new ArrayList<RendavoAccount>();
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.calendar_list_view);
		
		m_listView = (ListView)findViewById(R.id.clendar_list);
		m_adapter = new CalendarListAdapter(this, CalendarManager.getInstance().getAllInstances());
		m_listView.setAdapter(m_adapter);
		
		// Both the list and its parent layout are registered, so a long press on either one builds
		// the account picker in onCreateContextMenu.
		registerForContextMenu(m_listView);
		setEmptyViewToNormal();
		
		m_parentLayout = (LinearLayout)findViewById(R.id.layout_parent);
		registerForContextMenu(m_parentLayout);
		
		// Makes the next onResume load data even if CalendarManager has not flagged an update.
		m_fromCreate = true;
	}
	
	/**
	 * Hides the text view and makes the loading view the list's empty view. This is shown while
	 * the adapter is invalidated and reports a count of 0.
	 */
	public void setEmptyViewToLoading()
	{
		TextView tv = (TextView)findViewById(R.id.empty_list_view);
		tv.setVisibility(View.GONE);
		View ev = findViewById(R.id.empty_loading_view);
		m_listView.setEmptyView(ev);
	}
	
	/**
	 * Restores the text empty view. Its message depends on whether there is an active account.
	 */
	public void setEmptyViewToNormal()
	{
		View ev = findViewById(R.id.empty_loading_view);
		ev.setVisibility(View.GONE);
		TextView tv = (TextView)findViewById(R.id.empty_list_view);
		m_listView.setEmptyView(tv);
		RendavoAccount acc = AccountManager.getInstance().getActiveAccount();
		if (acc != null)
		{
			tv.setText(R.string.emptyCalendarList);
		}
		else
		{
			tv.setText(R.string.noEvents);
		}
	}
	
	/**
	 * Order matters. The loading view is shown only if an update is flagged. The adapter is then
	 * invalidated so it reports 0 rows while the filter runs off the UI thread. Once the filter
	 * finishes, the UI thread restores the empty view, and notifyDataSetChanged re-clones the
	 * manager's map.
	 */
	public void updateData()
	{
		if (CalendarManager.getInstance().updateFlagged())
		{
			setEmptyViewToLoading();
		}
		m_adapter.notifyDataSetInvalidated();
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// Clones are taken because set and add mutate the calendar, which would otherwise
				// change the manager's shared month selection.
				GregorianCalendar cal_start = (GregorianCalendar)CalendarManager.getInstance().getMonthSelection().clone();
				cal_start.set(Calendar.DAY_OF_MONTH, 1);
				GregorianCalendar cal_end = (GregorianCalendar)CalendarManager.getInstance().getMonthSelection().clone();
				cal_end.set(Calendar.DAY_OF_MONTH, 1);
				// For a selection of 17 March, the range runs from 1 March to 1 April.
				cal_end.add(Calendar.MONTH, 1);
				
				CalendarManager.getInstance().requestCalendarFilter(new SimpleDate(cal_start), new SimpleDate(cal_end));
				CalendarListActivity.this.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						setEmptyViewToNormal();
						m_adapter.notifyDataSetChanged();		
					}					
				});
			}
		}).start();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		registerForNotifications();

		// The first resume after onCreate always loads. Later resumes load only when the manager
		// has an update flagged.
		if (m_fromCreate || CalendarManager.getInstance().updateFlagged())
		{
			updateData();
			m_fromCreate = false;
		}
	}
	
	@Override
	public void onPause()
	{
		unregisterForNotifications();
		super.onPause();
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();		
	}
	
	private void registerForNotifications()
	{
		// Unregistering first means repeated resumes never leave the receiver registered twice.
		unregisterForNotifications();
		
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.rendavo.mobileassistant.models.calendar_month_updated");
		LocalBroadcastManager.getInstance(this).registerReceiver(m_onCalendarUpdatedListener,filter);
	}
	
	private void unregisterForNotifications()
	{
		LocalBroadcastManager.getInstance(this).unregisterReceiver(m_onCalendarUpdatedListener);
	}

    @Override
    protected void onNewIntent(Intent intent)
    {
    	// Only replaces the intent returned by getIntent. Nothing is reloaded here.
    	setIntent(intent);
    }; 
    
    
	/**
	 * Flattens a TreeMap from date to sorted instances. Each key gives one HEADER row, followed by
	 * its instances in TreeSet order.
	 */
	private static class CalendarListAdapter extends BaseAdapter
	{
		/**
		 * View type ids. They must stay in the range 0 to getViewTypeCount() - 1 so the ListView
		 * can recycle rows by type.
		 */
		public static final int HEADER = 0, GENERIC = 1, JOIN = 2, START = 3;
		private TreeMap<SimpleDate, TreeSet<CalendarInstance>> m_items;
		private Set<SimpleDate> m_headers;
		private LayoutInflater m_Inflater;
		private Activity m_parentActivity;
		private SimpleDateFormat m_timeFormat = new SimpleDateFormat("hh:mm a");		
		/**
		 * The constructor sets this formatter to GMT, so all-day start and end times are shown in
		 * GMT instead of the device zone.
		 */
		private SimpleDateFormat m_allDayFormat = new SimpleDateFormat("hh:mm a");
		private boolean m_isInvalidated = false;
		
		public CalendarListAdapter(Activity parent, TreeMap<SimpleDate, TreeSet<CalendarInstance>> items)
		{
			m_allDayFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
			m_parentActivity = parent;
			m_Inflater = LayoutInflater.from(m_parentActivity);
			
			// This is a shallow copy: the map itself is new, but the TreeSets are shared with the
			// manager. m_headers is a live key view of this copy.
			m_items = (TreeMap<SimpleDate, TreeSet<CalendarInstance>>)items.clone();
			m_headers = m_items.keySet();
		}
		
		/**
		 * Returns false, so long presses on a row are not consumed.
		 */
		private OnLongClickListener m_listenerLong = new OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View v)
			{
				return false;
			}	
		};
		
		private OnClickListener m_valueClickListener = new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				ViewHolder holder = (ViewHolder)v.getTag();
				int type = holder.type;
				CalendarInstance instance = (CalendarInstance)holder.tag;
				switch (type)
				{
					case CalendarListAdapter.GENERIC:
						TabsCalendarActivity.setCalendarFromSubview(true);
						Intent intent = new Intent("android.intent.action.VIEW");
						intent.setData(Uri.parse("content://com.android.calendar/events/" + Integer.toString(instance.getEventID())));
						m_parentActivity.startActivity(intent);
						break;
					default:
						TabsCalendarActivity.setCalendarFromSubview(true);
						Intent info = new Intent(m_parentActivity, MeetingDetailsActivity.class);
						info.putExtra("com.rendavo.android.mobileassistant.instanceid", instance.getInstanceID());
						m_parentActivity.startActivity(info);
						break;
				}
			}
		};
		
		/**
		 * The tag is the CalendarInstance set on the button in getView. Nothing happens unless the
		 * meeting has a non-empty conference code.
		 */
		private OnClickListener m_actionClickListener = new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				CalendarInstance ci = (CalendarInstance)v.getTag();
				Meeting meeting = new Meeting(ci.getInstanceID());
				
				if (meeting.getConferenceCode() != null && meeting.getConferenceCode().length() > 0)
				{
					String cc = meeting.getConferenceCode();
					VerificationSource source = VerificationSource.StartMeeting;
					VerificationSource verSource = VerificationSource.StartMeeting;
					
					// TYPE_START maps to StartMeeting and TYPE_JOIN maps to JoinMeeting. Any other
					// type maps to URLLaunch.
					if (meeting.getMeetingType() == EventType.TYPE_START)
					{
						verSource = VerificationSource.StartMeeting;
					}
					else if (meeting.getMeetingType() == EventType.TYPE_JOIN)
					{
						verSource = VerificationSource.JoinMeeting;
					}
					else
					{
						verSource = VerificationSource.URLLaunch;
					}
					
					TabsCalendarActivity.setCalendarFromSubview(true);
					Intent start = new Intent(m_parentActivity, AccountVerificationActivity.class);
					// Sent as an ordinal, so the receiving activity has to decode it with the same
					// enum order.
					start.putExtra("com.rendavo.android.mobileassistant.verificationsource", verSource.ordinal());					
					start.putExtra("com.rendavo.android.mobileassistant.instanceid", ci.getInstanceID());
					start.putExtra("com.rendavo.android.mobileassistant.conference_code", cc);
					m_parentActivity.startActivity(start);
				}				
			}			
		}; 
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{		
			Object item = getItem(position);
			int type = getItemViewType(position);
			ViewHolder holder;
			
			// A recycled view is reused only if its holder was built for the same view type.
			// Otherwise a new layout is inflated.
			if (convertView == null || ((ViewHolder) convertView.getTag()).type != type)
			{	        		
				holder = new ViewHolder();
				holder.type = type;
				// Each layout fills only the holder fields it has. GENERIC has no account label or
				// action button, so those fields stay null, which is why the binding below checks
				// each one.
				switch (type)
				{
					case HEADER:
						convertView = m_Inflater.inflate(R.layout.list_item_simple_header, parent, false);
						holder.tvTitle = (TextView) convertView.findViewById(R.id.label_left);
						break;
					case JOIN:
						convertView = m_Inflater.inflate(R.layout.calendar_cell_join, parent, false);
						RelativeLayout rl = (RelativeLayout) convertView.findViewById(R.id.parent_layout);
						holder.tvTitle = (TextView) convertView.findViewById(R.id.calendarTitle);
						holder.tvAccount = (TextView) convertView.findViewById(R.id.calendarAccount);
						holder.tvStart = (TextView) convertView.findViewById(R.id.calendarStart);
						holder.tvEnd = (TextView) convertView.findViewById(R.id.calendarEnd);
						holder.ivCalColor = (ImageView) convertView.findViewById(R.id.calendarColorImage);
						holder.btAction = (ImageButton) convertView.findViewById(R.id.calendarJoinButton);
						holder.btAction.setOnClickListener(m_actionClickListener);
						rl.setOnClickListener(m_valueClickListener);
						rl.setOnLongClickListener(m_listenerLong);
						break;
					case START:
						convertView = m_Inflater.inflate(R.layout.calendar_cell_start, parent, false);
						rl = (RelativeLayout) convertView.findViewById(R.id.parent_layout);
						holder.tvTitle = (TextView) convertView.findViewById(R.id.calendarTitle);
						holder.tvAccount = (TextView) convertView.findViewById(R.id.calendarAccount);
						holder.tvStart = (TextView) convertView.findViewById(R.id.calendarStart);
						holder.tvEnd = (TextView) convertView.findViewById(R.id.calendarEnd);
						holder.ivCalColor = (ImageView) convertView.findViewById(R.id.calendarColorImage);
						holder.btAction = (ImageButton) convertView.findViewById(R.id.calendarStartButton);
						holder.btAction.setOnClickListener(m_actionClickListener);
						rl.setOnClickListener(m_valueClickListener);
						rl.setOnLongClickListener(m_listenerLong);
						break;
					case GENERIC:
						convertView = m_Inflater.inflate(R.layout.calendar_cell_generic, parent, false);
						rl = (RelativeLayout) convertView.findViewById(R.id.parent_layout);
						holder.tvTitle = (TextView) convertView.findViewById(R.id.calendarTitle);
						holder.tvStart = (TextView) convertView.findViewById(R.id.calendarStart);
						holder.tvEnd = (TextView) convertView.findViewById(R.id.calendarEnd);
						holder.ivCalColor = (ImageView) convertView.findViewById(R.id.calendarColorImage);
						rl.setOnClickListener(m_valueClickListener);
						rl.setOnLongClickListener(m_listenerLong);
						break;						
				}
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder)convertView.getTag();
			}			
			// Set on every bind so the click listener sees the item now shown, not the one the
			// view was first built for.
			holder.tag = item;
			if (item != null && holder != null)
			{
				if (type == HEADER)
				{
					if (holder.tvTitle != null)
					{
						SimpleDate date = (SimpleDate)item;
						String header = SimpleDate.generateOccurrenceHeaderString(date);
						holder.tvTitle.setText(header);
					}
				}
				else
				{					
					CalendarInstance ci = (CalendarInstance)item;
					CalendarEvent ce = CalendarManager.getInstance().getCalendarEvent(ci.getEventID());
					if (holder.tvTitle != null)
					{
						holder.tvTitle.setText(ce != null ? ce.getTitle() : "");
					}
					if (holder.tvAccount != null)
					{
						// The account label appears only when there is more than one account. It
						// shows the name of the meeting's start account.
						ArrayList<RendavoAccount> accounts = new ArrayList<RendavoAccount>(AccountManager.getInstance().getAccounts());
						if (accounts.size() > 1)
						{
							Meeting meeting = new Meeting(ci.getInstanceID());
							RendavoAccount acc = meeting.getStartAccount();
							holder.tvAccount.setText(acc.getName().toString());
							holder.tvAccount.setVisibility(View.VISIBLE);
						}
						else
						{
							holder.tvAccount.setVisibility(View.GONE);
						}
					}
					if (holder.tvStart != null)
					{
						if (ci.isAllDay())
						{
							String t = m_allDayFormat.format(ci.getStart());
							holder.tvStart.setText(t);
						}
						else
						{
							String t = m_timeFormat.format(ci.getStart());
							holder.tvStart.setText(t);
						}
					}
					if (holder.tvEnd != null)
					{
						if (ci.isAllDay())
						{
							String t = m_allDayFormat.format(ci.getEnd());
							// The end time gets a leading dash, so a row reads like "09:00 AM"
							// followed by "-10:00 AM".
							holder.tvEnd.setText("-" + t);
						}
						else
						{
							String t = m_timeFormat.format(ci.getEnd());
							holder.tvEnd.setText("-" + t);
						}
					}
					if (holder.ivCalColor != null && ce != null)
					{						
						CalendarObject co = CalendarManager.getInstance().getCalendar(ce.getCalendarID());
						int color = co.getColor();						
						// mutate() gives this view its own drawable state, so tinting it does not
						// recolor other rows sharing the same drawable. MULTIPLY tints the image
						// with the calendar's color.
						holder.ivCalColor.getDrawable().mutate().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
					}		
					if (holder.btAction != null)
					{
						// m_actionClickListener reads this tag to find the instance.
						holder.btAction.setTag(ci);
					}
				}
			}		
			return convertView;
		}
		
		/**
		 * Does not call the base invalidation. It sets the flag so getCount returns 0, keeps
		 * m_items, and uses a plain change notification so the list redraws as empty.
		 */
		@Override
		public void notifyDataSetInvalidated()
		{
			m_isInvalidated = true;
			super.notifyDataSetChanged();
		}
		
		/**
		 * Every call re-clones the manager's current map and clears the invalidated flag, so any
		 * notification refreshes the data.
		 */
		@Override
		public void notifyDataSetChanged()
		{
			m_isInvalidated = false;
			m_items = (TreeMap<SimpleDate, TreeSet<CalendarInstance>>) CalendarManager.getInstance().getAllInstances().clone();
			m_headers = m_items.keySet();
			super.notifyDataSetChanged();
		}

		@Override
		public int getViewTypeCount()
		{
	        return 4;
		}
		
		/**
		 * SimpleDate items are headers. Instances whose event is TYPE_URL or TYPE_JOIN use the
		 * join layout, and TYPE_START uses the start layout. A missing event or any other type
		 * falls back to GENERIC.
		 */
		@Override
		public int getItemViewType(int position)
		{
			Object item = getItem(position);
			int type = GENERIC;
			
			if (item.getClass().equals(SimpleDate.class))
			{
				type = HEADER;
			}
			else
			{
				CalendarInstance instance = (CalendarInstance)item;
				CalendarEvent ev = CalendarManager.getInstance().getCalendarEvent(instance.getEventID());
				if (ev != null)
				{
					switch (ev.getEventType())
					{
						case TYPE_URL:
							type = JOIN;
							break;
						case TYPE_JOIN:
							type = JOIN;
							break;
						case TYPE_START:
							type = START;
							break;
						default:
							break;
						
					}
				}
			}			
			return type;
		}
		
		/**
		 * Picks the earliest header whose getSum is at or after today's; headers with a negative
		 * difference are skipped. It then returns that header's flat index. The == comparison
		 * works because getItem returns the key objects from m_headers. If no header qualifies, or
		 * the list is empty, it returns 0.
		 */
		public int getTodayLocation()
		{
			GregorianCalendar now = new GregorianCalendar();
			int day = now.get(Calendar.DAY_OF_MONTH);
			int month = now.get(Calendar.MONTH);
			int year = now.get(Calendar.YEAR);
			SimpleDate snow = new SimpleDate(day, month, year);
			SimpleDate bestmatch = null;
			long bestdiff = Long.MAX_VALUE;
			for (SimpleDate header : m_headers)
			{
				long diff = header.getSum() - snow.getSum();
				if (diff < bestdiff && diff >= 0)
				{
					bestmatch = header;
					bestdiff = diff;
				}
			}
			int max = getCount();
			for (int index = 0; index < max; index++)
			{
				Object obj = getItem(index);
				if (obj == bestmatch)
				{
					return index;
				}
			}
			return 0;
		}
		
		/**
		 * Walks the TreeSet in sorted order up to the given offset. It returns null when the
		 * offset is at or past the set's size.
		 */
		public Object getItemAt(int position, TreeSet<CalendarInstance> section)
		{
			Object ret = null;
			if (position <= (section.size()-1))
			{
				int index = 0;
				for (CalendarInstance instance : section)
				{
					if (index == position)
					{
						ret = instance;
						break;
					}
					index++;
				}
			}
			return ret;
		}

		/**
		 * Each date adds its instance count plus one for its header. For example, dates with 3 and
		 * 1 instances give 4 + 2 = 6 rows. The count is 0 while the adapter is invalidated.
		 */
		@Override
		public int getCount()
		{
			int total = 0;
			if (m_isInvalidated == false)
			{
				for (SimpleDate header : m_headers)
				{
					TreeSet<CalendarInstance> section = m_items.get(header);
					total += section.size()+1;
				}
			}
			return total;
		}

		// Each date header is followed by the instances of that date in one flat list.
		@Override
		public Object getItem(int position)
		{
			// Sections of 3 and 1 instances have sizes 4 and 2. For position 5: the first section
			// does not match, so 4 is subtracted, leaving 1. In the second section 1 < 2, so
			// getItemAt(0) returns its only instance. Position 4 instead reaches 0 and returns the
			// second header. Positions past the end return null.
			Object item = null;
			for (SimpleDate header : m_headers)
			{
				TreeSet<CalendarInstance> section = m_items.get(header);
				int size = section.size() + 1;
				if (position == 0)
				{
					item = header;
					break;
				}
				else if (position < size)
				{
					item = getItemAt(position-1, section);
					break;
				}
				else
				{
					position -= size;
				}
				
			}	
			return item;
		}
		
		@Override
		public long getItemId(int position)
		{
			// Ids are just positions, so they change whenever the list contents change.
			return position;
		}
		
		/**
		 * Caches a row's child views. type records which layout was inflated, so getView can
		 * reject a mismatched recycled view. tag holds the item currently bound to the row.
		 */
		static class ViewHolder
		{
			TextView tvTitle;
			TextView tvEnd;
			TextView tvStart;
			ImageView ivCalColor;
			ImageButton btAction;
			TextView tvAccount;
			Object tag;
			int type;
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo)
	{
		// If the flag is already set, this call clears it and adds nothing, so only the first of
		// two back-to-back calls fills the menu. With no accounts, nothing is added and the flag
		// stays false.
		super.onCreateContextMenu(menu, v, menuInfo);
		if (m_isMenuCreated)
		{
			m_isMenuCreated = false;
			return;
		}
		else
		{
			ArrayList<RendavoAccount> accounts = new ArrayList<RendavoAccount>(AccountManager.getInstance().getAccounts());		
			if (accounts.size() > 0)
			{
				menu.clear();
				m_contextMenuData.clear();
				menu.setHeaderTitle(R.string.addMeeting);
				menu.setHeaderIcon(R.drawable.menu_icon_more);
				for (RendavoAccount acc : accounts)
				{
					m_contextMenuData.add(acc);
					// The item id is the account's index in m_contextMenuData. indexOf returns the
					// first match, so two equal accounts would share the first one's index.
					menu.add(0, m_contextMenuData.indexOf(acc), 0, acc.getName().toString());
				}
				m_isMenuCreated = true;
			}
		}
	}
	
	@Override
	public void onContextMenuClosed(Menu menu)
	{
		// Resets the flag so the next long press builds the menu again.
		m_isMenuCreated = false;
		super.onContextMenuClosed(menu);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int index = item.getItemId();
		// Ids outside the stored range are ignored, but the method still reports the selection as
		// handled.
		if (index >= 0 && index < m_contextMenuData.size())
		{
			TabsCalendarActivity.setCalendarFromSubview(true); 
			RendavoAccount acc = m_contextMenuData.get(index);
			
			Intent intent = new Intent(this, AddMeetingActivity.class);
			intent.putExtra("com.rendavo.android.mobileassistant.conference_code", acc.getConferenceID());
			startActivity(intent);		
		}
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
		return;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = true;
		switch (item.getItemId())
		{
			case R.id.today_mnu_item:
				goToToday();
				break;
			// With more than one account, the account picker opens on the list. Otherwise the
			// active account is used directly, and nothing happens if there is none.
			case R.id.add_mnu_item:
			{
				ArrayList<RendavoAccount> accounts = new ArrayList<RendavoAccount>(AccountManager.getInstance().getAccounts());
				if (accounts.size() > 1)
				{
					openContextMenu(m_listView);
				}
				else
				{
					RendavoAccount acc = AccountManager.getInstance().getActiveAccount();
					if (acc != null)
					{
						TabsCalendarActivity.setCalendarFromSubview(true);
						Intent intent = new Intent(this, AddMeetingActivity.class);
						intent.putExtra("com.rendavo.android.mobileassistant.conference_code", acc.getConferenceID());
						startActivity(intent);
					}
				}
				break;
			}
			default:
				result = OptionsMenuActivity.optionsItemSelected(item, this);
				break;
		}
		return result;
	}
	
	/**
	 * Scrolls so the first header dated today or later is at the top, or to row 0 if there is no
	 * such header.
	 */
	public void goToToday()
	{
		int loc = m_adapter.getTodayLocation();
		m_listView.setSelection(loc);
	}
}
