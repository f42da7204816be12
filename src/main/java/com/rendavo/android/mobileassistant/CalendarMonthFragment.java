/*
 * Shows a month grid and, below it, the calendar instances for the day selected in that grid, and
 * keeps both in step with the calendar model through local broadcasts. onResume registers the
 * receiver and calls fullUpdateData, which runs m_updateRunnable on a worker thread. That thread
 * moves the selection, asks CalendarManager to load a three-month window, then posts back to
 * m_handler to end the loading state and refresh both adapters. A calendar_updated broadcast only
 * re-filters the list to the selected day, a calendar_month_updated broadcast starts a full
 * reload, and the go-to-today broadcast moves the selection. fullUpdateData starts a new thread
 * only when none is recorded; otherwise it sets m_reloadPending.
 */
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
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rendavo.android.mobileassistant.models.AccountManager;
import com.rendavo.android.mobileassistant.models.AppClass;
import com.rendavo.android.mobileassistant.models.CalendarManager;
import com.rendavo.android.mobileassistant.models.SimpleDate;
import com.rendavo.android.mobileassistant.models.validation.BrandManager;
import com.rendavo.android.mobilemeet.R;

import daldario.log.Logger;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class CalendarMonthFragment extends OptionsMenuFragment {
	//---Layout Fields
	private GridView m_monthView;
	private ListView m_listView;
	private View view;
    private RelativeLayout m_parentLayout;
	//---Adapters
	private CalendarListAdapter m_adapter;
	private CalendarMonthAdapter m_monthAdapter;
	//---Handlers
	private Handler m_handler = new Handler();
	/**
	 * Dispatches on the intent action. The three actions tested here are the ones added to the
	 * filter in registerForNotifications, so a new action has to be added in both places.
	 */
	private final BroadcastReceiver m_onCalendarUpdatedListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();	
			if(action.equals("com.rendavo.mobileassistant.models.calendar_updated")){
				partialUpdateData();
			}
			else if(action.equals("com.rendavo.mobileassistant.models.calendar_month_updated")){
				fullUpdateData();
			}
            else if (action.equals(TabsCalendarFragment.CALENDAR_ACTIVITY_GOTO_TODAY)) {
                goToToday();
            }
		};
	};
	/**
	 * Non-null while a full reload runs. It is cleared only by the step posted back through
	 * m_handler, so fullUpdateData queues one more reload until that step has run.
	 */
	private volatile Thread m_updateThread =  null;
	private boolean m_reloadPending = false;
	/**
	 * Runs on the worker thread and derives everything from the model's month selection. For a
	 * selection in month M, holder becomes day 1 of M. The selection is moved to today if M is the
	 * current month and year, and otherwise to that day 1. The load then spans day 1 of M-1 up to
	 * day 1 of M+2, so month 6 loads months 5 through 7.
	 */
	private final Runnable m_updateRunnable = new Runnable(){
		@Override
		public void run(){
			GregorianCalendar holder = (GregorianCalendar) CalendarManager.getInstance().getMonthSelection().clone();
			holder.set(Calendar.DAY_OF_MONTH, 1);
			if(holder.getTime().getMonth()==(new GregorianCalendar()).getTime().getMonth()
				&& holder.getTime().getYear()==(new GregorianCalendar()).getTime().getYear()){
				goToToday();
			}
			else {
				goToFirst(holder);
			}
			GregorianCalendar hh = (GregorianCalendar) CalendarManager.getInstance().getMonthSelection().clone();
			hh.set(Calendar.DAY_OF_MONTH, 1);
			// Both calendars sit on day 1 before the month shift, so adding or subtracting months
			// never has to clip a day such as the 31st.
			holder.add(Calendar.MONTH, -1);
			hh.add(Calendar.MONTH, 2);		
			CalendarManager.getInstance().requestCalendarLoad(new SimpleDate(holder), new SimpleDate(hh));
			// The completion step goes through m_handler, which was created on the thread that
			// constructed the fragment, so the view and adapter updates run there after the load
			// request returns.
			m_handler.post(new Runnable(){
				@Override
				public void run(){
                    // A reload was requested while loading, so start it before reporting completion
                    if (m_reloadPending) {
                        m_reloadPending = false;
                        // The marker is cleared first so the nested fullUpdateData starts a fresh
                        // thread instead of queueing again.
                        m_updateThread = null;
                        fullUpdateData();
                        return;
                    }
                    setEmptyViewToNormal(getView());
                    dataSetChanged();
                    m_updateThread = null;
				}
			});
		}
	};
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
		// Kept in a field because switchBackground looks up its layouts through it, so
		// switchBackground must not run before this assignment.
		this.view = inflater.inflate(R.layout.calendar_month_view, container, false);
        //--Setup month View
        m_monthView = (GridView) view.findViewById(R.id.monthView);
        m_monthAdapter = new CalendarMonthAdapter(this);
        m_monthView.setAdapter(m_monthAdapter);
        switchBackground();
        //--Setup list view
		m_listView = (ListView) view.findViewById(R.id.clendar_list);
		// The list adapter gets the manager's instance collection once; later filter requests
		// change what it holds, and the adapter is only notified.
		m_adapter = new CalendarListAdapter(this, CalendarManager.getInstance().getAllInstances());
		m_listView.setAdapter(m_adapter);
    	registerForContextMenu(m_listView);
        this.m_parentLayout = (RelativeLayout) view.findViewById(R.id.layout_parent);
        registerForContextMenu(this.m_parentLayout);
        setEmptyViewToNormal(view);
        return view;
    }

    /**
     * Always broadcasts the loading-started action, but swaps the list's empty view only when a
     * root view is given. getView() is null before onCreateView, so callers can pass it directly.
     */
    public void setEmptyViewToLoading(View v) {
		
        Context context = AppClass.getInstance();
        Intent intent = new Intent(TabsCalendarFragment.CALENDAR_ACTIVITY_LOADING_STARTED);
        // Broadcast the intent.

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        if (v!=null) {

            TextView mLoadingView = (TextView) v.findViewById(R.id.empty_list_view);
            mLoadingView.setVisibility(View.GONE);
            View loadingView = v.findViewById(R.id.empty_loading_view);
            // The loading view becomes the list's empty view, so it shows while the adapter has no
            // rows.
            m_listView.setEmptyView(loadingView);
        }
        }
	
 	/**
 	 * Counterpart of setEmptyViewToLoading. It broadcasts the end of loading, hides the loading
 	 * view and restores the text empty view. Its message depends on whether an account is active.
 	 */
 	public void setEmptyViewToNormal(View v) {
		
        Context context = AppClass.getInstance();
        Intent intent = new Intent(TabsCalendarFragment.CALENDAR_ACTIVITY_LOADING_ENDED);
        // Broadcast the intent.

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

        if (v!=null) {
            View loadingView = v.findViewById(R.id.empty_loading_view);
            loadingView.setVisibility(View.GONE);
            TextView tv2 = (TextView) v.findViewById(R.id.empty_list_view);
            m_listView.setEmptyView(tv2);
            if (AccountManager.getInstance().getActiveAccount() != null){
                tv2.setText(R.string.emptyCalendarList);
            }
            else {
            	tv2.setText(R.string.noEvents);
            }
        }
        
        }

    
	@Override
	public void onResume(){
		// The receiver is registered before the reload starts, so a month-updated broadcast sent
		// during the load is queued as a second reload.
		registerForNotifications();
		setEmptyViewToLoading(this.getView());		
		this.fullUpdateData();
		super.onResume();
        // Re-applies the tint on every resume, so the current brand color is used each time the
        // fragment returns.
        switchBackground();
	}
	@Override
	public void onPause(){
		unregisterForNotifications();
        super.onPause();
	}

	
    /**
     * Tints the tile drawable with the brand color in DST_ATOP mode and sets that same drawable on
     * both the parent layout and the loading view.
     */
    public void switchBackground() {
    	Resources resources = getResources();
    	final int color = BrandManager.getInstance().getBackgroundColor();    	
    	Drawable d = resources.getDrawable(R.drawable.homescreen_tile);
    	RelativeLayout rl = (RelativeLayout)view.findViewById(R.id.layout_parent);
    	d.setColorFilter(color, PorterDuff.Mode.DST_ATOP);
    	rl.setBackground(d);
        rl = (RelativeLayout) view.findViewById(R.id.empty_loading_view);
        rl.setBackground(d);
    }
	
    private void registerForNotifications(){
		// Unregistering first means a repeated call replaces the registration rather than adding a
		// second one.
		unregisterForNotifications();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.rendavo.mobileassistant.models.calendar_updated");
		filter.addAction("com.rendavo.mobileassistant.models.calendar_month_updated");
		filter.addAction(TabsCalendarFragment.CALENDAR_ACTIVITY_GOTO_TODAY);
		LocalBroadcastManager.getInstance(AppClass.getInstance()).registerReceiver(m_onCalendarUpdatedListener, filter);
    }
    private void unregisterForNotifications(){
		LocalBroadcastManager.getInstance(AppClass.getInstance()).unregisterReceiver(m_onCalendarUpdatedListener);    	
    }
	/**
	 * Filters instances to the one-day range from the selected date to the next day.
	 * GregorianCalendar.add rolls over month ends, so a selection on the last day of a month ends
	 * at day 1 of the next. The month grid is only redrawn, not rebuilt.
	 */
	public void partialUpdateData() {
		SimpleDate d = m_monthAdapter.getSelection();
		GregorianCalendar hack = new GregorianCalendar(d.getYear(), d.getMonth(), d.getDay());
		hack.add(Calendar.DAY_OF_MONTH, 1);
        //--Dynamic date range
        CalendarManager.getInstance().requestCalendarFilter(d, new SimpleDate(hack));
        m_monthAdapter.notifyDataSetChanged();
		m_adapter.notifyDataSetChanged();
	}
	public void fullUpdateData() {
        // Only one reload runs at a time. A request that arrives while one runs is queued and
        // starts once the running one finishes.
        if (this.m_updateThread != null) {
            Logger.defaultLogger.log("mm.calendar.debug", "CalendarMonthFragment.fullUpdateData() - updateThread still active, queueing reload");
            // The flag is a boolean, so several requests during one run collapse into a single
            // follow-up reload.
            this.m_reloadPending = true;
            return;
        }
        // The thread is recorded before it starts so the check above sees it at once. The loading
        // state and adapter invalidation happen on the calling thread before the worker touches
        // the model.
        this.m_updateThread = new Thread(this.m_updateRunnable);
        this.setEmptyViewToLoading(this.getView());
		this.m_adapter.notifyDataSetInvalidated();
        this.m_updateThread.start();
	}
    /**
     * Applies the same one-day filter as partialUpdateData and also rebuilds the month grid with
     * setupData. It is called only from the posted completion step.
     */
    private void dataSetChanged() {
		SimpleDate d = m_monthAdapter.getSelection();
		GregorianCalendar hack = new GregorianCalendar(d.getYear(), d.getMonth(), d.getDay());
		hack.add(Calendar.DAY_OF_MONTH, 1);
        //--Dynamic date range
        CalendarManager.getInstance().requestCalendarFilter(d, new SimpleDate(hack));
        m_monthAdapter.setupData();
		m_monthAdapter.notifyDataSetChanged();
		m_adapter.notifyDataSetChanged();
    }
    private void goToToday() {
    	m_monthAdapter.setSelection(new SimpleDate(new GregorianCalendar()));
    }
    private void goToFirst(GregorianCalendar first) {
    	m_monthAdapter.setSelection(new SimpleDate(first));
    }

}
