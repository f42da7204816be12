package com.rendavo.android.mobileassistant;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rendavo.android.mobileassistant.models.AppClass;
import com.rendavo.android.mobileassistant.models.CalendarManager;
import com.rendavo.android.mobileassistant.models.SimpleDate;
import com.rendavo.android.mobilemeet.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class CalendarMonthAdapter extends BaseAdapter
{

	// Constant Classes
	static class ViewHolder
	{
		// Cell holder variables
		RelativeLayout rlCell;
		TextView tvDayNumber;
		Object tag;
		int type;
		boolean hasEvent;
	}

	private ArrayList<SimpleDate> m_dates;
	private SimpleDate m_today;
	private SimpleDate m_selection;

	private OptionsMenuFragment m_parentFragment;
	private LocalBroadcastManager m_localBroadcastManager;
	private LayoutInflater m_Inflater;

	public static final int OUTOFMONTH = 0;
	public static final int DAYOFMONTH = 1;
	public static final int CURRENTDAY = 2;
	public static final int SELECTEDDAY = 3;

	/**
	 * The highlighted selection starts at today. The grid's month comes from CalendarManager.
	 */
	public CalendarMonthAdapter(OptionsMenuFragment fragment)
	{
		this(fragment.getActivity());
		m_parentFragment = fragment;
	}

	public CalendarMonthAdapter(Activity activity)
	{
		// Set up the local data structure
		m_localBroadcastManager = LocalBroadcastManager.getInstance(AppClass.getInstance());
		m_dates = new ArrayList<SimpleDate>();

		m_Inflater = LayoutInflater.from(activity);

		GregorianCalendar now = new GregorianCalendar();
		m_today = new SimpleDate(now);
		m_selection = m_today;

		// Setup the days to show for the month selection:
		setupData();
	}

	/**
	 * Both branches set the manager's month selection; only the broadcast differs. A month change
	 * sends calendar_month_updated, which CalendarListFragment reloads on. m_dates is not rebuilt
	 * here, so the grid keeps the old days until setupData runs again.
	 */
	public void setSelection(SimpleDate selection)
	{
		// Set the global selection
		m_selection = selection;

		// Notify listeners of the new selection
		if (!CalendarManager.getInstance().isMonthSelected(m_selection))
		{
			// Set the new day selection to change to a different month
			CalendarManager.getInstance().setMonthSelection(new GregorianCalendar(m_selection.getYear(), m_selection.getMonth(), m_selection.getDay()));

			Intent intent = new Intent("com.rendavo.mobileassistant.models.calendar_month_updated");
			LocalBroadcastManager.getInstance(AppClass.getInstance()).sendBroadcast(intent);
		}
		else
		{
			// User selected another day in our current month... set the day and notify listeners
			CalendarManager.getInstance().setMonthSelection(new GregorianCalendar(m_selection.getYear(), m_selection.getMonth(), m_selection.getDay()));

			Intent intent = new Intent("com.rendavo.mobileassistant.models.calendar_updated");
			m_localBroadcastManager.sendBroadcast(intent);
		}
	}

	/**
	 * Builds whole weeks, from a Sunday, covering the selected month. A 31-day month starting on
	 * Saturday needs 6 leading days, giving 37 cells, so 42. A 30-day month starting on Wednesday
	 * gives 33, so 35. A 28-day month starting on Sunday gives exactly 28.
	 */
	public void setupData()
	{
		// Get two calendars for 1st day and last day of month
		GregorianCalendar firstDayICal = (GregorianCalendar) CalendarManager.getInstance().getMonthSelection().clone();
		GregorianCalendar lastDayICal = (GregorianCalendar) CalendarManager.getInstance().getMonthSelection().clone();

		// Set the date to first day of the month
		lastDayICal.set(GregorianCalendar.DAY_OF_MONTH, 1);

		// Move to the first day of the next month and then subtract one day to get last day of current month
		lastDayICal.add(GregorianCalendar.MONTH, 1);
		// Setting day 1 before adding a month matters: from the 31st, the add clamps to the next
		// month's last day, and subtracting one would land in the wrong month.
		lastDayICal.add(GregorianCalendar.DAY_OF_MONTH, -1);

		// Set the date to first day of the month
		firstDayICal.set(GregorianCalendar.DAY_OF_MONTH, 1);

		// Move to the first day of the week for the first day of the month
		int xtraDays = 0;

		// Weeks always start on Sunday, whatever the locale. Stepping DAY_OF_YEAR back also
		// crosses a year boundary.
		while (firstDayICal.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY)
		{
			xtraDays++;
			firstDayICal.add(Calendar.DAY_OF_YEAR, -1);
		}

		// Find out how many cells we will need for the month
		int cellCount = lastDayICal.get(Calendar.DAY_OF_MONTH) + xtraDays;

		// More than 35 cells need six weeks; otherwise five weeks, or four when exactly 28 cells
		if (cellCount > 35)
		{
			// At most 31 days plus 6 leading days, 37 cells, which six weeks cover.
			cellCount = 42;
		}
		else
		{
			// If 4 weeks or 28 days
			cellCount = (lastDayICal.get(Calendar.DAY_OF_MONTH) + xtraDays) == 28 ? 28 : 35;
		}

		// Reset the data structure
		m_dates.clear();

		// Start with the first day of the month... Note: first day of the week may be in the previous month
		SimpleDate day = new SimpleDate(firstDayICal);
		m_dates.add(day);

		// Iterate through the cells to gather the days, starting with the first day of the week for the month
		for (int i = 1; i < cellCount; i++)
		{
			firstDayICal.add(Calendar.DAY_OF_YEAR, 1);
			day = new SimpleDate(firstDayICal);
			m_dates.add(day);
		}
	}

	@Override
	public int getViewTypeCount()
	{
		return 4;
	}

	/**
	 * The checks run in this order, so a selected or current day keeps its type even outside the
	 * month. Returned values must stay below getViewTypeCount.
	 */
	@Override
	public int getItemViewType(int position)
	{
		// Set the type for the cell
		SimpleDate sd = (SimpleDate) getItem(position);
		if (sd.equals(m_selection))
		{
			// The currently selected day
			return SELECTEDDAY;
		}

		if (sd.equals(m_today))
		{
			// Current Day
			return CURRENTDAY;
		}

		// Only the month field is compared. A grid spans at most 42 days, so it never holds the
		// same month of another year.
		if (sd.getMonth() != CalendarManager.getInstance().getMonthSelection().get(Calendar.MONTH))
		{
			// All Days not in selected month
			return OUTOFMONTH;
		}

		// Else -- days of the month
		return DAYOFMONTH;
	}

	@Override
	public int getCount()
	{
		return m_dates.size();
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public Object getItem(int index)
	{
		if (index < m_dates.size() && index >= 0)
		{
			return m_dates.get(index);
		}
		return null;
	}

	private View.OnClickListener m_monthListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// Get the date stored in the cell's holder
			ViewHolder holder = (ViewHolder) v.getTag();
			SimpleDate date = (SimpleDate) holder.tag;

			setSelection(date);
		}
	};

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder;
		View currentView = convertView;
		// Get the current date
		SimpleDate date = (SimpleDate) getItem(position);

		// Determine if there are events on that day
		boolean hasEvent = CalendarManager.getInstance().hasEventsOnDate(date);

		// Determine the type of view we need to inflate:
		int type = getItemViewType(position);

		// Get the holder
		if (convertView == null || ((ViewHolder) convertView.getTag()).type != type)
		{
			// Each type inflates its own layout, so a recycled view is reused only for the same
			// type. Every view made here carries a ViewHolder tag.
			holder = new ViewHolder();
			holder.type = type;

			switch (type)
			{
				case OUTOFMONTH:
					currentView = m_Inflater.inflate(R.layout.calendar_month_cell_outofmonth, parent, false);
					break;
				case DAYOFMONTH:
					currentView = m_Inflater.inflate(R.layout.calendar_month_cell_dayofmonth, parent, false);
					break;
				case CURRENTDAY:
					currentView = m_Inflater.inflate(R.layout.calendar_month_cell_today, parent, false);
					break;
				case SELECTEDDAY:
					currentView = m_Inflater.inflate(R.layout.calendar_month_cell_selected, parent, false);
					break;
			}
			// Store the holder to the current view
			currentView.setTag(holder);

			// Now we can find the cells we need to show the data for this cell
			// Give the holder access to the important stuff
			holder.rlCell = (RelativeLayout) currentView.findViewById(R.id.layout_parent);
			holder.tvDayNumber = (TextView) currentView.findViewById(R.id.dayNumberLabel);
		}
		else
		{
			// Retrieve the viewholder from our view
			holder = (ViewHolder) currentView.getTag();
		}

		// null only for a position outside m_dates.
		if (date != null)
		{
			holder.tag = date;
			holder.hasEvent = hasEvent;

			// Set up the cell controls to display the current data
			if (holder.tvDayNumber != null)
			{
				holder.tvDayNumber.setText(Integer.toString(date.getDay()));
			}

			if (holder.rlCell != null)
			{
				holder.rlCell.setOnClickListener(m_monthListener);
				switch (type)
				{
					case OUTOFMONTH:
						if (holder.hasEvent)
						{
							holder.rlCell.setBackgroundResource(R.drawable.cal_grid_faded_events);
						}
						else
						{
							holder.rlCell.setBackgroundResource(R.drawable.cal_grid_faded);
						}
						break;
					case DAYOFMONTH:
						if (holder.hasEvent)
						{
							holder.rlCell.setBackgroundResource(R.drawable.cal_grid_normal_events);
						}
						else
						{
							holder.rlCell.setBackgroundResource(R.drawable.cal_grid_normal);
						}
						break;
					case CURRENTDAY:
						if (holder.hasEvent)
						{
							holder.rlCell.setBackgroundResource(R.drawable.cal_grid_today_events);
						}
						else
						{
							holder.rlCell.setBackgroundResource(R.drawable.cal_grid_today);
						}
						break;
					case SELECTEDDAY:
						if (holder.hasEvent)
						{
							holder.rlCell.setBackgroundResource(R.drawable.cal_grid_active_events);
						}
						else
						{
							holder.rlCell.setBackgroundResource(R.drawable.cal_grid_active);
						}
						break;
				}
			}
		}

		return currentView;
	}

	public SimpleDate getSelection()
	{
		return m_selection;
	}
}
