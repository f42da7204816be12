package com.rendavo.android.mobileassistant;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rendavo.android.mobileassistant.models.AccountManager;
import com.rendavo.android.mobileassistant.models.AppClass;
import com.rendavo.android.mobileassistant.models.CalendarManager;
import com.rendavo.android.mobileassistant.models.SimpleDate;
import com.rendavo.android.mobileassistant.models.UtilityManager;
import com.rendavo.android.mobileassistant.models.validation.BrandManager;
import com.rendavo.android.mobilemeet.R;

import daldario.log.Logger;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.regex.Pattern;

public class CalendarListFragment extends OptionsMenuFragment
{

	// Log tags used by this class
	public static final String[] debugTag = { "mm.meeting.debug", "mm.debug" };

	// Member Variables
	private ListView m_listView;
	/**
	 * Binds to the looper of the thread that constructs the fragment. The worker posts its view
	 * updates through it so they run there.
	 */
	private Handler m_handler = new Handler();
	private boolean m_fromCreate = false;

	private LinearLayout m_parentLayout;

	// Static Variables
	public static CalendarListAdapter m_adapter;

	private View view;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{

		// Standard setup procedure for Android views

		view = inflater.inflate(R.layout.calendar_list_view, container, false);

		m_listView = (ListView) view.findViewById(R.id.clendar_list);
		// Initialize the adapter with a reference to the data
		m_adapter = new CalendarListAdapter(this, CalendarManager.getInstance().getAllInstances());
		m_listView.setAdapter(m_adapter);

		// Tell the android system we want context menu options on this view
		registerForContextMenu(m_listView);

		// Set the empty view to loading
		setEmptyViewToLoading(view);

		m_parentLayout = (LinearLayout) view.findViewById(R.id.layout_parent);
		registerForContextMenu(m_parentLayout);
		m_fromCreate = true;
		return view;
	}

	/**
	 * Takes the root view as a parameter because onCreateView calls it before getView() can return
	 * the new view. The broadcast goes out even when v is null.
	 */
	private void setEmptyViewToLoading(View v)
	{
		// Broadcast that we are loading
		LocalBroadcastManager.getInstance(AppClass.getInstance()).sendBroadcast(new Intent(TabsCalendarFragment.CALENDAR_ACTIVITY_LOADING_STARTED));

		// Set the empty view
		if (v != null)
		{
			// Hide the empty text
			((TextView) v.findViewById(R.id.empty_list_view)).setVisibility(View.GONE);

			// Use the loading view as the empty view of the list
			View mLoadingView = v.findViewById(R.id.empty_loading_view);
			m_listView.setEmptyView(mLoadingView);
		}
	}

	private void setEmptyViewToNormal(View v)
	{
		// Broadcast that we are done loading
		LocalBroadcastManager.getInstance(AppClass.getInstance()).sendBroadcast(new Intent(TabsCalendarFragment.CALENDAR_ACTIVITY_LOADING_ENDED));

		// Set the empty view
		if (v != null)
		{

			// Hide the loading view
			View mLoadingView = v.findViewById(R.id.empty_loading_view);
			mLoadingView.setVisibility(View.GONE);

			TextView mEmptyView = (TextView) v.findViewById(R.id.empty_list_view);
			m_listView.setEmptyView(mEmptyView);
			if (AccountManager.getInstance().getActiveAccount() != null)
			{
				mEmptyView.setText(R.string.emptyCalendarList);
			}
			else
			{
				mEmptyView.setText(R.string.noEvents);
			}
		}
	}

	public void updateData()
	{

		// m_updateThread is cleared only by the runnable posted back to the UI thread, so any call
		// made before that post runs is queued and starts once the running load finishes. Every
		// reload path below relies on this to keep loads from overlapping.
		if (m_updateThread != null)
		{
			Logger.defaultLogger.log("mm.debug", "CalendarListFragment.updateData() - updateThread still active, queueing reload");
			m_reloadPending = true;
			return;
		}

		// Create a thread to update the calendar data
		m_updateThread = new Thread(m_updateRunnable);

		// Clear the list before we update it
		setEmptyViewToLoading(getView());
		// Invalidating sets the list's item count to zero, so the loading view shows until the
		// worker's post calls notifyDataSetChanged.
		m_adapter.notifyDataSetInvalidated();

		// Start the thread
		m_updateThread.start();

	}

	/**
	 * Worker method to refresh the calendar in another thread
	 */
	private volatile Thread m_updateThread = null;
	private boolean m_reloadPending = false;
	/**
	 * Runs on the worker thread. The range is the selected month, end exclusive: a selection on
	 * the 31st gives a start on the 1st and an end on the 1st of the next month. The day is set to
	 * 1 before adding a month so the add cannot clamp into a shorter month.
	 */
	private final Runnable m_updateRunnable = new Runnable()
	{
		@Override
		public synchronized void run()
		{
			// Determine the range of days to sync for the month
			final GregorianCalendar start = (GregorianCalendar) CalendarManager.getInstance().getMonthSelection().clone();
			start.set(GregorianCalendar.DAY_OF_MONTH, 1);

			final GregorianCalendar end = (GregorianCalendar) CalendarManager.getInstance().getMonthSelection().clone();
			end.set(GregorianCalendar.DAY_OF_MONTH, 1);
			end.add(GregorianCalendar.MONTH, 1);

			// Flag and request a full update for the month
			CalendarManager.getInstance().flagFullUpdate();
			CalendarManager.getInstance().requestCalendarLoad(new SimpleDate(start), new SimpleDate(end));

			// Post the UI updates to the UI thread
			m_handler.post(new Runnable()
			{
				@Override
				public synchronized void run()
				{
					// A reload was requested while loading, so start it before reporting completion
					if (m_reloadPending)
					{
						m_reloadPending = false;
						m_updateThread = null;
						updateData();
						return;
					}

					// Remove the busy view
					m_adapter.notifyDataSetChanged();

					// Sends the loading-ended broadcast that the one-shot receiver in goToToday
					// waits for.
					setEmptyViewToNormal(getView());

					// Reselect our day
					int selectedPosition = m_adapter.getCalendarLocation(CalendarManager.getInstance().getMonthSelection());
					m_listView.setSelection(selectedPosition);

					dataSetChanged();

					// Set the update thread as complete
					m_updateThread = null;

					// Select today if its in the view
					final GregorianCalendar today = new GregorianCalendar();
					today.setTime(new Date());
					// Runs after the reselection above, so when today is in the selected month,
					// both the selection and the scroll position move to today.
					if (CalendarManager.getInstance().isMonthSelected(today))
					{
						goToToday();
					}
				}
			});
		}
	};

	private void dataSetChanged()
	{
		final GregorianCalendar mstart = (GregorianCalendar) CalendarManager.getInstance().getMonthSelection().clone();
		mstart.set(GregorianCalendar.DAY_OF_MONTH, 1);

		final GregorianCalendar mend = (GregorianCalendar) CalendarManager.getInstance().getMonthSelection().clone();
		mend.set(GregorianCalendar.DAY_OF_MONTH, 1);
		mend.add(GregorianCalendar.MONTH, 1);

		// Filter the calendar data for the selected month
		CalendarManager.getInstance().requestCalendarFilter(new SimpleDate(mstart), new SimpleDate(mend));
		m_adapter.notifyDataSetChanged();
	}

	/**
	 * Receivers are registered before checkRegEx so the completion broadcast from its fetch is not
	 * missed. If checkRegEx already started a load, the updateData call below queues a reload.
	 */
	@Override
	public void onResume()
	{
		registerForNotifications();
		checkRegEx();
		// Set the list of events
		updateData();
		super.onResume();
		switchBackground();
	}

	@Override
	public void onPause()
	{
		// Release the register of the notification
		unregisterForNotifications();
		super.onPause();
	}

	/**
	 * Check to see if the reg ex expressions are ready and compiled
	 */
	public void checkRegEx()
	{
		Map<Map<String, String>, Pattern> regEx = UtilityManager.getInstance().getFullRegEx();
		// A missing timestamp reads as 0, so its age equals the current epoch time and counts as
		// expired for any shorter interval.
		long lastUpdate = PreferenceManager.getDefaultSharedPreferences(AppClass.getInstance()).getLong("regExLastUpdate", 0);
		long now = System.currentTimeMillis();
		// if reg ex data is not available or old, consider it expired and fetch again
		if (regEx == null || regEx.isEmpty() || now - lastUpdate > UtilityManager.getInstance().m_interval)
		{
			// Get the reg ex for invites
			UtilityManager.getInstance().getInviteRegEx();

		}
		else
		{
			Logger.defaultLogger.log(debugTag, "reg ex data was fresh - already compiled");
			refresh();
		}
	}

	/**
	 * Refresh the event data
	 */
	public void refresh()
	{
		// The first refresh after onCreateView always reloads, because m_fromCreate is set there
		// and cleared here. Later refreshes reload only when CalendarManager flags an update.
		setEmptyViewToLoading(getView());

		// Reload the data when just created or when an update was flagged
		if (m_fromCreate || CalendarManager.getInstance().updateFlagged())
		{
			Logger.defaultLogger.log(debugTag, "updating data");
			updateData();
			m_fromCreate = false;
		}
		else
		{
			Logger.defaultLogger.log(debugTag, "not updating data");
			// Balances the loading-started broadcast sent above without reloading.
			LocalBroadcastManager.getInstance(AppClass.getInstance()).sendBroadcast(new Intent(TabsCalendarFragment.CALENDAR_ACTIVITY_LOADING_ENDED));
			// Reselect our day
			int selectedPosition = m_adapter.getCalendarLocation(CalendarManager.getInstance().getMonthSelection());
			m_listView.setSelection(selectedPosition);
		}
	}

	/**
	 * Apply the brand background color to the loading view
	 */
	public void switchBackground()
	{
		Resources res = getResources();
		int color = BrandManager.getInstance().getBackgroundColor();
		Drawable background = res.getDrawable(R.drawable.homescreen_tile);
		RelativeLayout loading = (RelativeLayout) view.findViewById(R.id.empty_loading_view);

		// The brand color is the source here. The result takes the color's alpha, keeps the tile's
		// pixels where the tile is opaque and shows the color where the tile is transparent.
		background.setColorFilter(color, PorterDuff.Mode.DST_ATOP);
		loading.setBackground(background);
	}

	// Broadcast Receiver Methods

	/**
	 * Register to listen when stuff updates in the CalendarManager such as the selected date or the calendar represented
	 */
	private void registerForNotifications()
	{

		// If it was already registered, throw it out
		unregisterForNotifications();

		IntentFilter statusIntentFilter = new IntentFilter();
		statusIntentFilter.addAction("com.rendavo.mobileassistant.models.calendar_month_updated");
		statusIntentFilter.addAction(TabsCalendarFragment.CALENDAR_ACTIVITY_GOTO_TODAY);
		statusIntentFilter.addAction("com.rendavo.mobileassistant.models.regex_coomplete");

		// Registered in onResume and removed in onPause, so these broadcasts are handled only
		// while the fragment is resumed.
		LocalBroadcastManager.getInstance(AppClass.getInstance()).registerReceiver(m_onCalendarUpdatedListener, statusIntentFilter);

	}

	/**
	 * Deregister from listening to the calendar changes
	 */
	private void unregisterForNotifications()
	{
		LocalBroadcastManager.getInstance(AppClass.getInstance()).unregisterReceiver(m_onCalendarUpdatedListener);
	}

	private final BroadcastReceiver m_onCalendarUpdatedListener = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			Logger.defaultLogger.log(debugTag, "broadcast recieved");
			String action = intent.getAction();
			if (action.equals("com.rendavo.mobileassistant.models.calendar_month_updated"))
			{
				updateData();
			}

			else if (action.equals(TabsCalendarFragment.CALENDAR_ACTIVITY_GOTO_TODAY))
			{
				goToToday();
			}

			else if (action.equals("com.rendavo.mobileassistant.models.regex_coomplete"))
			{
				updateData();
				Logger.defaultLogger.log(debugTag, "CalendarListFragment RegEx complete");
			}
		}
	};

	/**
	 * Outside the selected month, scrolling waits for the reload. The month-updated broadcast
	 * reaches this fragment's own receiver, which calls updateData. The one-shot receiver then
	 * scrolls on the next loading-ended broadcast from any source and removes itself. onPause does
	 * not remove it.
	 */
	private void goToToday()
	{
		final GregorianCalendar today = new GregorianCalendar();
		today.setTime(new Date());

		if (!CalendarManager.getInstance().isMonthSelected(today))
		{
			CalendarManager.getInstance().getMonthSelection().setTime(new Date());
			final Intent intent = new Intent("com.rendavo.mobileassistant.models.calendar_month_updated");
			LocalBroadcastManager.getInstance(AppClass.getInstance()).sendBroadcast(intent);

			IntentFilter statusIntentFilter = new IntentFilter();
			statusIntentFilter.addAction(TabsCalendarFragment.CALENDAR_ACTIVITY_LOADING_ENDED);

			// Scroll to today once loading has ended, then stop listening
			LocalBroadcastManager.getInstance(AppClass.getInstance()).registerReceiver(new BroadcastReceiver()
			{
				@Override
				public void onReceive(Context context, Intent intent)
				{
					int index = m_adapter.getTodayLocation();
					m_listView.setSelection(index);
					LocalBroadcastManager.getInstance(AppClass.getInstance()).unregisterReceiver(this);
				}
			}, statusIntentFilter);
		}
		else
		{
			// Same month: the selection moves to now and the list scrolls at once, with no reload.
			CalendarManager.getInstance().getMonthSelection().setTime(new Date());
			int index = m_adapter.getTodayLocation();
			Logger.defaultLogger.log(debugTag, "scrolling to meeting--> {0}", index);
			m_listView.setSelection(index);
		}
	}
}
