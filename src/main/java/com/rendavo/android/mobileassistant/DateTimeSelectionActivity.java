/*
 * Lets the user pick a start date, a start time, a duration and a time zone, and returns them to
 * the calling activity as result extras. On the first resume, handleIntent seeds m_startDate,
 * m_duration and m_timeZone from the launching intent. The date, time and duration dialogs write
 * back into those same fields through their listeners, and the zone comes back from
 * TimeZoneSelectionActivity through onActivityResult. Every label is redrawn from the shared
 * fields, and dates and times are formatted in m_timeZone so the user sees wall-clock values for
 * the chosen zone. Done returns all three values, while Cancel returns RESULT_CANCELED with no
 * data.
 */
package com.rendavo.android.mobileassistant;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.rendavo.android.mobileassistant.models.CalendarEvent;
import com.rendavo.android.mobileassistant.models.UtilityManager;
import com.rendavo.android.mobileassistant.models.validation.BrandManager;
import com.rendavo.android.mobilemeet.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.TimeZone;

public class DateTimeSelectionActivity extends PassProtectedActivity
{
	/**
	 * Dialog ids switched on by onCreateDialog and onPrepareDialog.
	 */
	static final int DATE_DIALOG_ID = 0;
	static final int TIME_DIALOG_ID = 1;
	static final int DURATION_DIALOG_ID = 2;
	/**
	 * Request code that onActivityResult checks before reading a zone from the result.
	 */
	static final int REQUEST_TIME_ZONE = 0;
	/**
	 * Extra keys read by handleIntent and written again by the Done listener, so the caller uses
	 * the same key both ways.
	 */
	public static final String DURATION_INTENT_EXTRA = "com.rendavo.android.mobileassistant.duration";
	public static final String START_DATE_TIME_INTENT_EXTRA = "com.rendavo.android.mobileassistant.startdatetime";
	
	private TextView m_tvDate;
    private TextView m_tvTime;
    private TextView m_tvTimeZone;
    private TextView m_tvDuration;
    private RelativeLayout m_containerTimeDuration;
    private RelativeLayout m_containerTimeZone;
    /**
     * Worked values: a minute is 1000 * 60 = 60,000 ms and an hour is 60,000 * 60 = 3,600,000 ms.
     */
    public static final long MILLS_PER_SECOND = 1000l;
    public static final long MILLS_PER_MINUTE = MILLS_PER_SECOND * 60l;
    public static final long MILLS_PER_HOUR = MILLS_PER_MINUTE * 60l;
    
    private View.OnClickListener m_onDoneListener = new View.OnClickListener() {
    	public void onClick(View v) {
    		Intent intent = new Intent();
    		// The start date goes back as a serializable Date and the duration as its toString
    		// form, under the keys that handleIntent reads.
    		intent.putExtra(START_DATE_TIME_INTENT_EXTRA, m_startDate);
    		intent.putExtra(DURATION_INTENT_EXTRA, m_duration.toString());
    		intent.putExtra("com.rendavo.android.mobileassistant.timezone", m_timeZone);
    		setResult(RESULT_OK, intent);
   		 	finish();
    	}
  	};
  	
  	private View.OnClickListener m_onCancelListener = new View.OnClickListener() {
    	public void onClick(View v) {
    		setResult(RESULT_CANCELED, null);
   		 	finish();
    	}
  	};
  	
  	/**
  	 * Applies the picked hour and minute as wall-clock time in m_timeZone, keeping the current
  	 * day. For example, 10:30:45 followed by a pick of 14:05 gives 14:05:00 on the same day.
  	 */
  	private TimePickerDialog.OnTimeSetListener m_timeSetListener = new TimePickerDialog.OnTimeSetListener() {
 		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
 			Calendar tmpCalendar = new GregorianCalendar();
 			tmpCalendar.setTimeZone(m_timeZone);
 		    tmpCalendar.setTime(m_startDate);
 		    tmpCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
 		    tmpCalendar.set(Calendar.MINUTE, minute);
 		    tmpCalendar.set(Calendar.SECOND, 0);
 		    
 		    m_startDate = tmpCalendar.getTime();
 		    updateStartTimeView();
 	    }
	};
 
	/**
	 * Replaces only the year, month and day and keeps the time of day. monthOfYear is zero-based,
	 * as Calendar.MONTH expects.
	 */
	private DatePickerDialog.OnDateSetListener m_dateSetListener = new DatePickerDialog.OnDateSetListener() {
	 	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
	 		Calendar tmpCalendar = new GregorianCalendar();
	 		tmpCalendar.setTimeZone(m_timeZone);
	 		tmpCalendar.setTime(m_startDate);
	 		tmpCalendar.set(Calendar.YEAR, year);
	 		tmpCalendar.set(Calendar.MONTH, monthOfYear);
	 		tmpCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
	 		
	 		m_startDate = tmpCalendar.getTime();
	 		updateStartDateView();
	    }
	};
 
	private TimePickerDialog.OnTimeSetListener m_durationSetListener = new TimePickerDialog.OnTimeSetListener() {
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			// Both values are non-negative, so a sum of zero means a 0:00 pick. That pick is
			// ignored and the previous duration is kept, but the label is still redrawn.
			if (hourOfDay + minute > 0) {
				m_duration = new CalendarEvent.DURATION(0, 0, hourOfDay, minute, 0);
			}
			updateDurationView();
		}
	};
	
	private View.OnClickListener m_onDateClick = new View.OnClickListener() {
 		public void onClick(View v) {
 			// Calls onCreateDialog directly, so each click builds a new dialog seeded from the
 			// current fields instead of reusing a managed one.
 			onCreateDialog(DATE_DIALOG_ID).show();
 		}
 	};

 	private View.OnClickListener m_onTimeClick = new View.OnClickListener() {
 		public void onClick(View v) {
 			onCreateDialog(TIME_DIALOG_ID).show();
 		}
 	};
	
 	private View.OnClickListener m_onDurationClick = new View.OnClickListener() {
	 	public void onClick(View v) {
	 		onCreateDialog(DURATION_DIALOG_ID).show();
	 	}
 	};
 	
 	private View.OnClickListener m_onTimeZoneClick = new View.OnClickListener() {
	 	public void onClick(View v) {
	 		Intent intent = new Intent(DateTimeSelectionActivity.this, TimeZoneSelectionActivity.class);
	 		// The chosen zone comes back in onActivityResult under REQUEST_TIME_ZONE.
	 		startActivityForResult(intent, REQUEST_TIME_ZONE);
	 	}
 	};
 	
	/**
	 * Pattern for the date label: short weekday, short month name and two-digit day. The time
	 * pattern uses a 12-hour clock with an AM/PM marker.
	 */
	private String m_dateFormatStr = "E, MMM dd";
    private String m_timeFormatStr = "hh:mm a";
    private DateFormat m_timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
    /**
     * Defaults used when the intent carries no extras: now, one hour (ISO 8601 "PT1H") and the
     * device zone.
     */
    private Date m_startDate = new Date();
    private CalendarEvent.DURATION m_duration = new CalendarEvent.DURATION("PT1H");
    /**
     * Maps ISO 8601 duration strings to display labels and is filled by createDurationMap.
     */
    private HashMap<String, String> m_durations = new HashMap<String, String>();
    private TimeZone m_timeZone = TimeZone.getDefault();
    /**
     * m_fromResult marks a resume that follows onActivityResult, and m_intentHandled marks that
     * the intent has been applied once.
     */
    private boolean m_fromResult = false;
    private boolean m_intentHandled = false;
    
 	@Override
 	public void onCreate(Bundle savedInstanceState)
 	{
	    super.onCreate(savedInstanceState);
	    // Must run before setContentView, because window features cannot be requested after
	    // content is set.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.start_end_date_selection);
	    getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		getSupportActionBar().hide();
	    // Needs the layout already inflated, because it looks up the root view by id.
	    switchBackground();
	   
	    m_tvDate = (TextView)findViewById(R.id.text_date);
	    m_tvDate.setOnClickListener(m_onDateClick);
	    m_tvTime = (TextView)findViewById(R.id.text_time);
	    m_tvTime.setOnClickListener(m_onTimeClick);
	    
	    m_tvDuration = (TextView)findViewById(R.id.label_right_duration);
	    m_containerTimeDuration = (RelativeLayout) findViewById(R.id.two_texts_duration);
	    m_containerTimeDuration.setOnClickListener(m_onDurationClick);
	    
	    m_containerTimeZone = (RelativeLayout)findViewById(R.id.button_and_arrow_timezone);
	    m_containerTimeZone.setOnClickListener(m_onTimeZoneClick);
	    
	    m_tvTimeZone = (TextView)findViewById(R.id.label_right_timezone);
	    ((TextView)findViewById(R.id.action_bar_center_text)).setText(R.string.StartEnd);
	    
	    ImageButton btn = (ImageButton)findViewById(R.id.action_bar_button_right);
	    btn.setOnClickListener(m_onDoneListener);
	    
    	btn = (ImageButton)findViewById(R.id.action_bar_button_left);
	    btn.setOnClickListener(m_onCancelListener);
	    
	    createDurationMap();
 	}
 
 	@Override
 	public void onResume()
 	{
 		super.onResume();
 		switchBackground();
 		
 		// The intent is applied only on the first qualifying resume, so values picked on this
 		// screen are not reset to the original extras. A resume straight after a zone result only
 		// clears the flag.
 		if (!m_fromResult && !m_intentHandled)
 		{
 			handleIntent();
 			m_intentHandled = true;
 		}
		else
		{
			m_fromResult = false;
		}
 	}
 	
 	public void switchBackground() {
 		Resources resources = getResources();
 		
 		// Tints the tile drawable with the brand background color using PorterDuff DST_ATOP, then
 		// sets it as the root layout's background.
 		int backgroundColor = BrandManager.getInstance().getBackgroundColor();
 		Drawable backgroundDrawable = resources.getDrawable(R.drawable.homescreen_tile);
 		RelativeLayout backgroundImage = (RelativeLayout) findViewById(R.id.start_end_date_selection);
 		
 		backgroundDrawable.setColorFilter(backgroundColor, PorterDuff.Mode.DST_ATOP);
 		backgroundImage.setBackground(backgroundDrawable);
 	}
 
 	private void handleIntent()
 	{
 		Intent intent = getIntent();
 		// Each extra is optional, and a missing one leaves the current field value unchanged.
 		TimeZone timeZone = (TimeZone)intent.getSerializableExtra("com.rendavo.android.mobileassistant.timezone");
 		if (timeZone != null)
 		{
 			m_timeZone = timeZone;
 			updateTimeZoneView();
 		}
 		
 		// Like the zone and duration, this field is kept when the extra is absent.
 		Date startDate = (Date)intent.getSerializableExtra(START_DATE_TIME_INTENT_EXTRA);
 		if (startDate != null)
 		{
 			m_startDate = startDate;
 			updateStartDateView();
 		    updateStartTimeView();
 		}

 		String durStr = intent.getStringExtra(DURATION_INTENT_EXTRA);
 		if (durStr != null)
 		{
 			m_duration = new CalendarEvent.DURATION(durStr);
 			updateDurationView();
 		}
 	}

	private void updateTimeZoneView()
	{
	    // Turns the zone ID into a display name and then passes it through cropRightUIString with
	    // a limit of 17.
	    String timeZoneStr = UtilityManager.getInstance().timezonesIDToName(m_timeZone.getID(), this);
	    timeZoneStr = UtilityManager.getInstance().cropRightUIString(timeZoneStr, 17);
	    m_tvTimeZone.setText(timeZoneStr);
	}

	private void updateStartDateView()
    {
       	SimpleDateFormat format = new SimpleDateFormat(m_dateFormatStr);
        format.setTimeZone(m_timeZone);
       	String dateStr = format.format(m_startDate);
       	m_tvDate.setText(dateStr);
    }
 
	private void updateStartTimeView()
    {
       	SimpleDateFormat format = new SimpleDateFormat(m_timeFormatStr);
        format.setTimeZone(m_timeZone);
       	String timeStr = format.format(m_startDate);
       	m_tvTime.setText(timeStr);
    }
	
	private void updateDurationView()
    {
		String durationStr = new String();
		// Only hours and minutes are shown. For example, 0h45 shows "45 min", 2h0 shows "2 h",
		// 1h30 shows "1h 30min", and 0h0 shows "0 min".
		if(m_duration.getHours()==0){
			durationStr = m_duration.getMinutes() + " min";
		}else if(m_duration.getMinutes() == 0){
			durationStr = m_duration.getHours() + " h";
		}else{
			durationStr = m_duration.getHours() + "h " + m_duration.getMinutes() + "min";
		}
       	m_tvDuration.setText(durationStr);
    }
	
	private void createDurationMap() {
		// Keys are ISO 8601 durations, such as PT1H30M for one hour thirty minutes.
		m_durations.put("PT5M", "5 Minutes");
		m_durations.put("PT10M", "10 Minutes");
		m_durations.put("PT15M", "15 Minutes");
		m_durations.put("PT20M", "20 Minutes");
		m_durations.put("PT25M", "25 Minutes");
		m_durations.put("PT30M", "30 Minutes");
		m_durations.put("PT45M", "45 Minutes");
		m_durations.put("PT1H", "1 Hour");
		m_durations.put("PT1H30M", "1.5 Hours");
		m_durations.put("PT2H", "2 Hours");
	}
	
	@Override
 	protected Dialog onCreateDialog(int id)
 	{
 	    // Calendar fields are recomputed in m_timeZone when read, so the pickers open on the
 	    // wall-clock values the labels show.
 	    Calendar calendar = new GregorianCalendar();
 	    calendar.setTime(m_startDate);
 	    calendar.setTimeZone(m_timeZone);
 	    Dialog dialog = null;
 
 	    switch (id) {
 	    case DATE_DIALOG_ID:
 	        dialog = new DatePickerDialog(this, m_dateSetListener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
 	        break;
 	    case TIME_DIALOG_ID:
 	    	int hour = calendar.get(Calendar.HOUR_OF_DAY);
 		    int minute = calendar.get(Calendar.MINUTE);
 		    // false selects the 12-hour picker, which matches the AM/PM time label.
 		    dialog = new TimePickerDialog(this, m_timeSetListener, hour, minute, false);
 		    break;
 	    case DURATION_DIALOG_ID:
 	    	 // Reuses a time picker in 24-hour mode so the hour wheel reads as a count of hours.
 	    	 // The title shows the current duration text.
 	    	 dialog = new TimePickerDialog(this, m_durationSetListener, m_duration.getHours(), m_duration.getMinutes(), true);
 	    	 dialog.setTitle(m_tvDuration.getText());
 	    	 break;
 	    }
 	    
 	    // Any unknown id returns null.
 	    return dialog;
 	}
 
 	@Override
 	protected void onPrepareDialog(int id, Dialog dialog, Bundle args)
 	{
 	    // Re-seeds a managed dialog from the current fields before it is shown again, mirroring
 	    // the initial values set in onCreateDialog.
 	    Calendar calendar = new GregorianCalendar();
 	    calendar.setTime(m_startDate);
 	    calendar.setTimeZone(m_timeZone);
 
 	    switch (id) {
 	    case DATE_DIALOG_ID:
 	        ((DatePickerDialog)dialog).updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
 	        break;
 	    case TIME_DIALOG_ID:
 	    	{
 	    	int hour = calendar.get(Calendar.HOUR_OF_DAY);
 		    int minute = calendar.get(Calendar.MINUTE);
 		    ((TimePickerDialog)dialog).updateTime(hour, minute);
 	    	}
 	        break;
 	    case DURATION_DIALOG_ID:
 	    	int min = m_duration.getMinutes();
 	    	((TimePickerDialog)dialog).updateTime(m_duration.getHours(), min);
 	        break;
 	    }
 	}
 	
 	@Override 
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
          super.onActivityResult(requestCode, resultCode, data);
          // Only an OK result carrying data can change the zone. The stored start instant stays
          // the same, and only its displayed wall-clock value moves: 15:00 in UTC+0 redraws as
          // 16:00 in UTC+1.
          if (requestCode == REQUEST_TIME_ZONE && resultCode == RESULT_OK && data != null)
          {
         	 TimeZone tz = (TimeZone)data.getSerializableExtra("com.rendavo.android.mobileassistant.timezone");
         	 if (tz != null) 
         	 {
         		 m_timeZone = tz;
         		 updateStartDateView();
         		 updateStartTimeView();
         		 updateTimeZoneView(); 
         	 }
          }
          
          // Set for every result, including a cancelled one, so the following onResume skips
          // handleIntent.
          m_fromResult = true;
	}
}
