/*
 * Shows the calendars the user may pick, each row with a name, a color swatch and a radio button,
 * and returns the chosen calendar's id as the activity result. getCalList supplies every calendar
 * from CalendarManager except those with access level 200, and the nested adapter checks the row
 * equal to m_lastSelected. On the first resume the selection comes from the starting intent's
 * CALENDAR_ID_EXTRA, or defaults to the first row. Row and radio clicks update m_lastSelected and
 * redraw the list. Done returns RESULT_OK with the id under CALENDAR_ID_EXTRA, and Cancel returns
 * RESULT_CANCELED.
 */
package com.rendavo.android.mobileassistant;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rendavo.android.mobileassistant.models.CalendarManager;
import com.rendavo.android.mobileassistant.models.CalendarObject;
import com.rendavo.android.mobileassistant.models.UtilityManager;
import com.rendavo.android.mobileassistant.models.validation.BrandManager;
import com.rendavo.android.mobilemeet.R;

import java.util.ArrayList;

public class CalendarSelectionActivity extends PassProtectedActivity  {

	public static final String CALENDAR_ID_EXTRA = "com.rendavo.android.mobileassistant.calendarid";
	
	//--User Interface Fields
	private SimpleSetCustomAdapter m_adapter;
	private ListView m_listView;
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // The window feature request has to come before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.calendar_selection);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().hide();
		this.switchBackground();
			
		//--Connect Lists
		m_listView = (ListView) findViewById(R.id.calendar_list);

		// The adapter keeps this list as built; later notifyDataSetChanged calls only redraw it.
		m_adapter = new SimpleSetCustomAdapter(this, getCalList());
		m_listView.setAdapter(m_adapter);
		//--Setup Callbacks
		((TextView) findViewById(R.id.tab_label)).setText(R.string.Calendar);
		ImageButton done_button = ((ImageButton) findViewById(R.id.done_button));
        done_button.setOnClickListener(m_onDoneListener);
		ImageButton cancel_button = ((ImageButton) findViewById(R.id.cancel_button));
		cancel_button.setOnClickListener(m_onCancelListener);

	}
	
	@Override
	public void onResume(){
		super.onResume();
		// Only the first resume reads the intent, so a selection the user made survives pause and
		// resume.
		if (m_lastSelected == null) {
			handleIntent();
		}
		switchBackground();
	}

	
	public void switchBackground() {

    	Resources resources = getResources();
    	final int color = BrandManager.getInstance().getBackgroundColor();    	
    	Drawable d = resources.getDrawable(R.drawable.homescreen_tile);
    	RelativeLayout rl = (RelativeLayout)findViewById(R.id.calendar_selection);    	
    	d.setColorFilter(color, PorterDuff.Mode.DST_ATOP);
    	rl.setBackground(d);

		
	}
	
    /**
     * Copies all calendars, then removes those with access level 200 from the copy. Iterating the
     * original while removing from the copy avoids a ConcurrentModificationException. For example,
     * levels 700, 200 and 300 leave two calendars. remove matches with equals and drops the first
     * equal entry.
     */
    public ArrayList<CalendarObject>  getCalList () {
    	ArrayList<CalendarObject>  centralList = new ArrayList<CalendarObject> ();

		ArrayList<CalendarObject>  calendars = new ArrayList<CalendarObject> ();
		
			calendars = CalendarManager.getInstance().getAllCalendars();
		centralList.addAll(calendars);

    		for (CalendarObject item: calendars) {
        		Log.i("calendar debug", "calendar is: " + item.getCalendarID());
        		Log.i("calendar debug", "calendar is: " + item.getAccessLevel());
        		Log.i("calendar debug", "calendar is: " + item.getName());
        		if (item.getAccessLevel() == 200) {
        			centralList.remove(item);
        		}
        	}
    	
    	
    	return centralList;
    	
    }

	
	private void select(CalendarObject m) {
		m_lastSelected = m;
	}
    
	private void handleIntent() {
		Intent intent = getIntent();
		// Ids of 0 or below, including the -1 default, mean no preselection. The first shown
		// calendar is then taken, or the first of all if none is shown, so at least one must exist.
		int calId = intent.getIntExtra(CALENDAR_ID_EXTRA, -1);
		// A positive id is looked up directly, without checking that it is one of the shown rows.
		if(calId > 0){
			m_lastSelected = CalendarManager.getInstance().getCalendar(calId);
		
			} 
		else {
			// getItem returns null for index 0 when the filtered list is empty, which triggers the
			// fallback to the first of all calendars.
			m_lastSelected = (CalendarObject) m_adapter.getItem(0);
			if (m_lastSelected == null) {
				m_lastSelected = CalendarManager.getInstance().getAllCalendars().get(0);
			}
		}

		
		updateList();
	}
    
	private void updateList() {
		m_adapter.notifyDataSetChanged();
	}
	
	private static class SimpleSetCustomAdapter extends BaseAdapter {

		private static final int ITEM_TYPE_TOP		= 0;
		private static final int ITEM_TYPE_CENTER	= 1;
		private static final int ITEM_TYPE_BOTTOM	= 2;
		private static final int ITEM_TYPE_SINGLE	= 3;
		
		/**
		 * Holds a row's views so recycled cells skip findViewById. tag is the CalendarObject the
		 * row currently shows.
		 */
		static class ViewHolder {
			TextView tvName;
			ImageView ivColor;
			RadioButton rbSelect;
			Object tag;
		}
		
		private CalendarSelectionActivity m_parentActivity;
		private LayoutInflater m_Inflater;
		private ArrayList<CalendarObject> m_items;
		
		/**
		 * Returns false so a long press is not consumed.
		 */
		private View.OnLongClickListener m_listenerLong = new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				return false;
			}
		};
		/**
		 * Expects the clicked view to carry the row's ViewHolder as its tag, and selects the
		 * calendar stored in it.
		 */
		private View.OnClickListener m_valueClickListener = new View.OnClickListener() {
			public void onClick(View v) {
			CalendarObject tag = (CalendarObject)	((ViewHolder) v.getTag()).tag;
			m_parentActivity.select(tag);
			m_parentActivity.updateList();
			}
		};
		/**
		 * The radio button carries the CalendarObject directly as its tag.
		 */
		private View.OnClickListener m_buttonClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				CalendarObject tag = (CalendarObject) v.getTag();
				m_parentActivity.select(tag);
				m_parentActivity.updateList();
			}
		};
		public SimpleSetCustomAdapter(CalendarSelectionActivity parentActivity, ArrayList<CalendarObject> values){
			m_parentActivity = parentActivity;
			m_Inflater = LayoutInflater.from(m_parentActivity);
			m_items = values;
		}

		public View getView(int position, View convertView, ViewGroup parent){
			CalendarObject item = (CalendarObject)this.getItem(position);
			
			ViewHolder holder = null;
			int iconColor = 0;

			getItemViewType(position);
			if (convertView == null)
			{
				// Every row type uses the same cell layout
				convertView = m_Inflater.inflate(R.layout.calendar_selection_cell_mid, parent, false);
				RelativeLayout submeetingsCellField = (RelativeLayout) convertView.findViewById(R.id.layout_parent);
				// Listeners are attached only when a cell is inflated; recycled cells keep them,
				// so the tags set below are what tie a click to the current item.
				submeetingsCellField.setOnClickListener(m_valueClickListener);
				submeetingsCellField.setOnLongClickListener(m_listenerLong);
				holder = new ViewHolder();
				holder.tvName = (TextView) convertView.findViewById(R.id.calendar_name);
				holder.ivColor = (ImageView) convertView.findViewById(R.id.calendar_color);
				holder.rbSelect = (RadioButton) convertView.findViewById(R.id.radio_calendar);
				convertView.setTag(holder);
				holder.rbSelect.setOnClickListener(m_buttonClickListener);
			}
			else
			{
				holder = (ViewHolder)convertView.getTag();
			}
	
			// Both tags are reset on every bind, because a recycled cell may now show a different
			// calendar.
			holder.tag = item;
			holder.rbSelect.setTag(item);
			
			if (item != null && holder != null) {
	
				if (holder.tvName != null) {
					// Names are cropped by cropRightUIString with a limit of 30.
					String dText = UtilityManager.getInstance().cropRightUIString(item.getName(), 30);
					holder.tvName.setText(dText);

				}
	
				if (holder.ivColor != null) {
					//--Handle colors
					  iconColor = item.getColor();
					 // mutate() gives this row's drawable its own state, so tinting it does not
					 // change the swatch of other rows using the same resource.
					 holder.ivColor.getDrawable().mutate().setColorFilter(iconColor,
				        PorterDuff.Mode.MULTIPLY);	
				}
	
				if (holder.rbSelect != null) {
					// Each bind sets the radio state explicitly, because a recycled cell may still
					// hold the checked state of the row it showed before.
					if(item.equals(m_parentActivity.m_lastSelected)){
						holder.rbSelect.setChecked(true);
					}
					else {
						holder.rbSelect.setChecked(false);
					}
				}
				
			}

			return convertView;
		}
		@Override
		public int getItemViewType(int position) {
			// A single item gives SINGLE. Otherwise the first row is TOP, the last is BOTTOM and
			// the rest are CENTER, so four items give TOP, CENTER, CENTER, BOTTOM.
			int numberOfItems = m_items.size();
			if(numberOfItems == 1){
				return ITEM_TYPE_SINGLE;
			}
			if(position == 0){
				return ITEM_TYPE_TOP;
			}
			if(position == numberOfItems - 1){
				return ITEM_TYPE_BOTTOM;
			}
			return ITEM_TYPE_CENTER;
		}
		@Override
		public int getCount()
		{
			return m_items.size();
		}
		@Override
		public Object getItem(int index) {
			// Out-of-range indexes yield null instead of throwing; handleIntent relies on this for
			// an empty list.
			return ((index < m_items.size()) && (index >= 0)) ? m_items.get(index) : null;
		}
		@Override
		public long getItemId(int index)
		{
			// The position doubles as the id.
			return index;
		}
		@Override
		public int getViewTypeCount() {
			// Has to cover the four ITEM_TYPE values, 0 to 3, that getItemViewType returns.
			return 4;
		}

		
	}
	
	private View.OnClickListener m_onDoneListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			Intent i = new Intent();
			// Relies on m_lastSelected having been set by handleIntent during onResume.
			i.putExtra(CALENDAR_ID_EXTRA, m_lastSelected.getCalendarID());
			setResult(RESULT_OK, i);
			finish();
		}
	};
	
	private View.OnClickListener m_onCancelListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			setResult(RESULT_CANCELED, null);
			finish();
		}
	};
	/**
	 * Read by the adapter to decide which radio button is checked; it stays null until the first
	 * onResume sets it.
	 */
	CalendarObject m_lastSelected=null;
}
