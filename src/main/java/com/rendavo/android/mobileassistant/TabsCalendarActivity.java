/*
 * Hosts two tab pages, a list and a month view, each backed by its own activity, under a header
 * that shows the selected month and has buttons to step it back or forward. The selected month
 * lives in CalendarManager's shared month selection. The buttons change it, then updateCalendar
 * redraws the title and broadcasts a local "calendar_month_updated" intent so listeners refresh.
 * The activity also listens for that action itself, so a month change sent from anywhere updates
 * the title. A static flag set through setCalendarFromSubview lets onResume skip the full update
 * once, when returning from a sub view.
 */
package com.rendavo.android.mobileassistant;

import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.rendavo.android.mobileassistant.models.AppClass;
import com.rendavo.android.mobileassistant.models.CalendarManager;
import com.rendavo.android.mobilemeet.R;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class TabsCalendarActivity extends TabActivity
{
	public static final String NO_CAPTION_INTENT_EXTRA = "com.rendavo.android.mobileassistant.nocaption";
	public static final int NO_CAPTION = 1000;
	
	private LocalBroadcastManager m_localBroadcastManager;
	private SimpleDateFormat m_monthFormat;
	private SimpleDateFormat m_yearFormat;	
	private TextView m_tvTitle;
	private TabHost m_tabHost;
	
	/**
	 * Static, so it is shared by every instance; onResume reads it and then resets it to false on
	 * every resume, so a true value suppresses the full update only once.
	 */
	private static boolean m_fromSubview = false;
	
	public static boolean getCalendarFromSubview()
	{
		return m_fromSubview;
	}
	
	public static void setCalendarFromSubview(boolean fromSubview)
	{
		m_fromSubview = fromSubview;
	}
	
	public TabsCalendarActivity()
	{
		super();
		
		// LocalBroadcastManager keeps one instance per process, so this is the same manager that
		// registerForNotifications reaches through getInstance(this).
		m_localBroadcastManager = LocalBroadcastManager.getInstance(AppClass.getInstance());
		
		// "MMMM" gives the full month name in the default locale; updateTitle shortens it
		// afterwards.
		m_monthFormat = new SimpleDateFormat("MMMM");
		m_yearFormat = new SimpleDateFormat("yyyy");
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		this.setContentView(R.layout.tabs_calendar);
		
		ImageButton nextMonth = (ImageButton)findViewById(R.id.nextMonth);
		nextMonth.setOnClickListener(m_nextMonthListener);		
		ImageButton prevMonth = (ImageButton)findViewById(R.id.prevMonth);
		prevMonth.setOnClickListener(m_prevMonthListener);
		m_tvTitle = (TextView)findViewById(R.id.monthLabel);
		
		m_tabHost = getTabHost();
	    
	    // Tab for the calendar list
	    TabHost.TabSpec spec;
	    
	    Intent intent = new Intent().setClass(this, CalendarListActivity.class);
	    spec = m_tabHost.newTabSpec("list").setContent(intent);	    
		View fview = getLayoutInflater().inflate(R.layout.calendar_list_custom_tab, null);
	    spec.setIndicator(fview);
	    m_tabHost.addTab(spec);
	    
		// Tab for the month view
	    intent = new Intent().setClass(this, CalendarMonthActivity.class);
	    spec = m_tabHost.newTabSpec("month").setContent(intent);
	    View hview = getLayoutInflater().inflate(R.layout.calendar_month_custom_tab, null);
	    spec.setIndicator(hview);
	    m_tabHost.addTab(spec);
	 
	    // Style the tab bar and size each tab
	    TabWidget tw = (TabWidget)m_tabHost.findViewById(android.R.id.tabs);
	    tw.setBackgroundResource(R.drawable.tab_bg);
	    
	    // Gives each tab the tab_height dimension; the first tab gets the margin on both sides and
	    // the rest only on the right, so with margin m two tabs lay out as m, tab, m, tab, m.
	    for (int i = 0; i < tw.getTabCount(); i++) 
	    {
	    	View tabView = tw.getChildTabViewAt(i);
	    	
	    	tabView.getLayoutParams().height = (int) getResources().getDimension(R.dimen.tab_height);
	    	LinearLayout.LayoutParams currentLayout = (LinearLayout.LayoutParams) tabView.getLayoutParams();
	    	int marginSize = (int) getResources().getDimension(R.dimen.tab_margin);
	    	
	    	if (i == 0)
	    		currentLayout.setMargins(marginSize, 0, marginSize, 0);
	    	else
	    		currentLayout.setMargins(0, 0, marginSize, 0);    		    	
	    }
	    
	    // Must run after both tabs are added, since hideTabStrip finds the TabWidget as the first
	    // child of tab_widget_holder.
	    hideTabStrip(m_tabHost, this, R.id.tab_widget_holder);
	    
	    m_tabHost.setCurrentTab(0);
	    
		// Registers before the first updateCalendar so the broadcast sent there also reaches this
		// activity's own receiver.
		registerForNotifications();
		updateCalendar();
	}
	
	@Override
	public void onResume()
	{
		// Unless the flag says we came back from a sub view, asks CalendarManager for a full
		// update and broadcasts the month again.
		if (!getCalendarFromSubview())
		{
			CalendarManager.getInstance().flagFullUpdate();
			updateCalendar();
		}
		
		TabsCalendarActivity.setCalendarFromSubview(false);
		
		super.onResume();
	}
	
	@Override
	public void onDestroy()
	{
		unregisterForNotifications();
		
		super.onDestroy();
	}
	
	/**
	 * Unregisters first so repeated calls never leave the receiver registered twice.
	 */
	private void registerForNotifications()
	{
		unregisterForNotifications();
		
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.rendavo.mobileassistant.models.calendar_month_updated");
		LocalBroadcastManager.getInstance(this).registerReceiver(m_onCalendarUpdatedListener, filter);
	}

	private void unregisterForNotifications()
	{
		LocalBroadcastManager.getInstance(this).unregisterReceiver(m_onCalendarUpdatedListener);
	}	
	
	private final BroadcastReceiver m_onCalendarUpdatedListener = new BroadcastReceiver() 
	{
	    @Override
	    public void onReceive(Context context, Intent intent) 
	    {
	        if (intent.getAction().equals("com.rendavo.mobileassistant.models.calendar_month_updated")) 
	        {
	            updateTitle();
	        }
	    }
	};	
		
	public View.OnClickListener m_nextMonthListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// Changes the shared Calendar in place; add rolls the year over, so December plus one
			// month becomes January of the next year.
			CalendarManager.getInstance().getMonthSelection().add(Calendar.MONTH, 1);
			updateCalendar();
		}
	};
		
	public View.OnClickListener m_prevMonthListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			CalendarManager.getInstance().getMonthSelection().add(Calendar.MONTH, -1);
			updateCalendar();
		}
	};

	private void updateTitle()
	{
		String monthText = m_monthFormat.format(CalendarManager.getInstance().getMonthSelection().getTime());
		String yearText = m_yearFormat.format(CalendarManager.getInstance().getMonthSelection().getTime());
		
		// Names longer than three characters are cut and marked, so "September" becomes "Sep.",
		// while "May" stays as it is.
		if (monthText.length() > 3)
			monthText = monthText.substring(0, 3) + ".";
		
		m_tvTitle.setText(monthText + " " + yearText);
	}
	
	/**
	 * Updates this header immediately, then broadcasts so the tab activities and other receivers
	 * reload for the new month selection.
	 */
	private void updateCalendar()
	{
		updateTitle();
		
		Intent intent = new Intent("com.rendavo.mobileassistant.models.calendar_month_updated");
		m_localBroadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Uses reflection to set TabWidget's strip drawable fields to transparent; if those fields do
	 * not exist, it calls setStripEnabled(false) reflectively instead, and other exceptions are
	 * ignored. TabWidgetContainerID must name a LinearLayout whose first child is the TabWidget.
	 */
	public static void hideTabStrip(TabHost tabHost, Context ctx, int TabWidgetContainerID) 
	{
		LinearLayout layout = (LinearLayout) tabHost.findViewById(TabWidgetContainerID);
		TabWidget tw = (TabWidget) layout.getChildAt(0);
		Field mBottomLeftStrip;
		Field mBottomRightStrip;
		try 
		{
		    mBottomLeftStrip = tw.getClass().getDeclaredField("mBottomLeftStrip");
		    mBottomRightStrip = tw.getClass().getDeclaredField("mBottomRightStrip");
		    // Both fields are private in TabWidget, so they must be made accessible before set can
		    // write them.
		    if (!mBottomLeftStrip.isAccessible()) 
		    {
		        mBottomLeftStrip.setAccessible(true);
		    }
		
		    if (!mBottomRightStrip.isAccessible()) 
		    {
		        mBottomRightStrip.setAccessible(true);
		    }
		
		    mBottomLeftStrip.set(tw, ctx.getResources().getDrawable(android.R.color.transparent));
		    mBottomRightStrip.set(tw, ctx.getResources().getDrawable(android.R.color.transparent));
		} 
		catch (NoSuchFieldException e) 
		{
		    // Strip fields are missing on this platform; fall back to setStripEnabled.
		    try 
		    {
		        Method stripEnabled = tw.getClass().getDeclaredMethod("setStripEnabled", Boolean.TYPE);
		        stripEnabled.invoke(tw, false);
		    } 
		    catch (Exception e1) 
		    {
		        e1.printStackTrace();
		    }
		} 
		catch (Exception e) 
		{		    
		}
	}
}
