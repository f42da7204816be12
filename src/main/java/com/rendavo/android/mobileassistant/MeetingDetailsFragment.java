/*
 * Shows one calendar meeting, chosen by the instance ID in the fragment arguments, in one of two
 * modes. In scheduled mode it offers a start or join button and edit or delete actions. When the
 * arguments carry the active-meeting code, it instead describes the running conference: its title
 * can be renamed, and recording and lock state are shown. onCreateView inflates and binds the
 * views; onResume then fills them through setupValues, and in active-meeting mode registers a
 * local broadcast receiver that onPause unregisters. Edit and delete either open the event in the
 * system calendar on Ice Cream Sandwich and later, or launch AddMeetingActivity with the instance
 * ID, conference code and delete/modify-all flags. setupValues stores the meeting's start and end
 * in fields that prepareTimeDateString later formats.
 */
package com.rendavo.android.mobileassistant;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rendavo.android.mobileassistant.AccountVerificationActivity.VerificationSource;
import com.rendavo.android.mobileassistant.models.AccountManager;
import com.rendavo.android.mobileassistant.models.CalendarEvent;
import com.rendavo.android.mobileassistant.models.CalendarInstance;
import com.rendavo.android.mobileassistant.models.CalendarManager;
import com.rendavo.android.mobileassistant.models.Contact;
import com.rendavo.android.mobileassistant.models.Meeting;
import com.rendavo.android.mobileassistant.models.MeetingControl;
import com.rendavo.android.mobileassistant.models.UtilityManager;
import com.rendavo.android.mobileassistant.models.validation.BrandManager;
import com.rendavo.android.mobileassistant.util.LoggerUtils;
import com.rendavo.android.mobilemeet.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class MeetingDetailsFragment extends TabsFragment {
	/**
	 * When this value is found under FROM_ACTIVE_MEETING_INTENT_EXTRA in the arguments, the screen
	 * switches to active-meeting mode; any other value, including the -1 default for a missing
	 * extra, gives the scheduled-meeting layout.
	 */
	public static final int FROM_ACTIVE_MEETING_CODE = 1112;
	public static final String FROM_ACTIVE_MEETING_INTENT_EXTRA = "com.rendavo.android.mobileassistant.fromactivemeeting";
	public static final String INSTANCE_ID_INTENT_EXTRA = "com.rendavo.android.mobileassistant.instanceid";
	public static final String ACTIVE_CONFERENCE_CODE_INTENT_EXTRA = "com.rendavo.android.mobileassistant.conference_code";
	/**
	 * The context menu produces four DELETE/MODIFY_ALL pairs: edit whole (false, true), edit this
	 * (false, false), delete whole (true, true) and delete this (true, false).
	 */
	public static final String DELETE_INTENT_EXTRA = "com.rendavo.android.mobileassistant.delete";
	public static final String MODIFY_ALL_INTENT_EXTRA = "com.rendavo.android.mobileassistant.modify_all";
    /**
     * An EDIT_MEETING result triggers a full calendar update and returns to the calendar tab; a
     * REQUEST_MEETING_TITLE result carries a new conference topic.
     */
    protected static final int EDIT_MEETING = 1006;
    protected static final int REQUEST_MEETING_TITLE = 1005;
	
	/**
	 * Kept so that switchBackground can look up the root layout; it is null until onCreateView
	 * inflates it.
	 */
	private View view;
	private TextView m_tvTitle;
	private TextView m_tvDate;
	private TextView m_tvTime;
	private TextView m_tvRepeat;
	private TextView m_tvInvitees;
	private TextView m_tvConferenceCode;
	private LinearLayout m_containerAll;
	private RelativeLayout m_containerInvitees;
	private TextView m_tvHeadline;
	private ImageButton m_ibEdit;
	private TextView m_tvConfCodeLabel;
	private TextView m_tvNotes;
	private ImageView m_ivArrow;
	private TextView m_tvHeaderTitle;
	private Button m_btStartMeeting;
	private RelativeLayout m_rlMeetingItems;
	private RelativeLayout m_rlTitleContainer;
	private TextView m_tvMeetingState;
	private TextView m_tvRecording;
	
	@Override
	public View onCreateView(LayoutInflater inflator, ViewGroup container, Bundle savedInstanceState) {
		// Must come before switchBackground, which reads this field.
		view = inflator.inflate(R.layout.meeting_details, container, false);
		
		m_tvHeaderTitle = (TextView) view.findViewById(R.id.header_title);
		switchBackground();
		m_tvHeaderTitle.setText(R.string.MeetingDetails);
		m_ibEdit = (ImageButton) view.findViewById(R.id.button_edit);
		m_ibEdit.setOnClickListener(m_onEditListener);
		
		m_tvTitle = (TextView)view.findViewById(R.id.label_title);
		m_tvDate = (TextView)view.findViewById(R.id.label_left_date);
		m_tvTime = (TextView)view.findViewById(R.id.label_left_time);
		m_tvRepeat = (TextView)view.findViewById(R.id.label_left_repeat);
		m_tvInvitees = (TextView)view.findViewById(R.id.label_left_down_invitees);
		m_tvConferenceCode = (TextView)view.findViewById(R.id.label_right_conference_code);
		m_tvConfCodeLabel = (TextView)view.findViewById(R.id.label_left_conference_code);
		m_tvNotes = (TextView)view.findViewById(R.id.label_left_down_notes);
		m_containerAll = (LinearLayout)view.findViewById(R.id.inner_container_all);

		m_btStartMeeting = (Button) view.findViewById(R.id.button_start_meeting_now);
		// Chooses one of three routes: prompt about an already active meeting, launch through
		// account verification when a conference code exists, or open the event URL; if none
		// applies, the click does nothing.
		m_btStartMeeting.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// A fresh Meeting is built from m_instanceID on every click, so it uses the
				// current calendar data.
				Meeting meeting = new Meeting(m_instanceID);
				if(meeting != null && meeting.getEvent() != null)
					meeting.getEvent().getEventType();
				
				// The prompt appears only when a meeting is active and its conference passes
				// checkValidConference; "disconnect" leaves it and navigates on, while "yes"
				// returns to the meeting control screen.
				if (MeetingControl.getInstance().hasActiveMeeting() && MeetingControl.getInstance().checkValidConference()) {
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						
					builder.setMessage(R.string.returnCurrentMeeting);
					builder.setPositiveButton(R.string.disconnect, new DialogInterface.OnClickListener() {
					           public void onClick(DialogInterface dialog, int id) {
					        	   MeetingControl.getInstance().disconnectSelf();
					        	   MeetingFragment.navigateAfterStartMeeting(getActivity(), false, null);
					           }
					});
					builder.setNegativeButton(R.string.yes, new DialogInterface.OnClickListener() {
					           public void onClick(DialogInterface dialog, int id) {
					        	   dialog.dismiss();
					        	   getTabsActivity().goToMeetingControl(false);
					           }
					});
	
					builder.show();
				}
				else if(meeting.getConferenceCode() != null && meeting.getConferenceCode().length() > 0)
				{
					// first check to see what uri to use for launch
					String uri = meeting.getConferenceCode();
					VerificationSource verifySource = null;
					String uniqueCode = UtilityManager.getInstance().getMatchingUniqueCode(uri);
					// A start-type meeting whose code matches a unique code uses UniqueCode. Other
					// start-type meetings use StartMeeting and first make the meeting's start
					// account active. Any other type uses URLLaunch.
					if (meeting.getMeetingType() == CalendarEvent.EventType.TYPE_START && uniqueCode != null)
					{
						verifySource = VerificationSource.UniqueCode;
						LoggerUtils.logEntryMethod(uri, "join unique from calendar");
					}
					else if (meeting.getMeetingType() == CalendarEvent.EventType.TYPE_START)
					{
						verifySource = VerificationSource.StartMeeting;
						AccountManager.getInstance().setActiveAccount(meeting.getStartAccount().getID());
						LoggerUtils.logEntryMethod(uri, "start from calendar");
					}
					else
					{
						verifySource = VerificationSource.URLLaunch;
						LoggerUtils.logEntryMethod(uri, "join from calendar");
					}
					
					Intent i = new Intent(getActivity(), AccountVerificationActivity.class);
					// The source travels as its ordinal, so the receiving side must map it back by
					// position; reordering VerificationSource values would change what is sent.
					i.putExtra("com.rendavo.android.mobileassistant.verificationsource", verifySource.ordinal());
					// These keys are the literal strings behind INSTANCE_ID_INTENT_EXTRA and
					// ACTIVE_CONFERENCE_CODE_INTENT_EXTRA.
					i.putExtra("com.rendavo.android.mobileassistant.instanceid", m_instanceID);
					i.putExtra("com.rendavo.android.mobileassistant.conference_code", uri);			
					i.putExtra("fromCalendar", true);
	
					startActivity(i);
				}
				else if (meeting.getEvent().getEventUrl() != null)
				{
					String uri = meeting.getEvent().getEventUrl();
					if (uri.equalsIgnoreCase(""))
					{
						String invite = meeting.getEvent().getDescription();
						uri = meeting.getEvent().getInviteData(invite).get("um_url");
					}
					LoggerUtils.logEntryMethod(uri, "join from calendar");
					
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(uri));
					startActivity(i);
				}
				
			}
		});
		
		m_containerInvitees = (RelativeLayout) view.findViewById(R.id.outer_container_invitees);
		// Bound to the same header_title ID as m_tvHeaderTitle, so both fields point to one
		// TextView; setupValues overwrites the text set in onCreateView.
		m_tvHeadline = (TextView) view.findViewById(R.id.header_title);
		m_ivArrow = (ImageView) view.findViewById(R.id.arrow_small);
		
		// This container holds the room-state and recording rows and is shown only in
		// active-meeting mode.
		m_rlMeetingItems = (RelativeLayout) view.findViewById(R.id.outer_container_meeting_items);
		
		m_rlTitleContainer = (RelativeLayout) view.findViewById(R.id.text_and_arrow_title);
		
		m_tvMeetingState = (TextView) view.findViewById(R.id.label_right_meeting_room);
		m_tvRecording = (TextView) view.findViewById(R.id.label_right_recording);
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		switchBackground();
		// After onActivityResult sets m_fromResult, one resume skips rebuilding the views;
		// clearing the flag makes the next resume refresh them again.
		if (!m_fromResult) {
			setupValues();
		}
		else
		{
			m_fromResult = false;
		}
		// The running meeting's topic, recording and lock changes reach the view while it shows.
		if (m_fromActiveMeetingCode == FROM_ACTIVE_MEETING_CODE)
		{
			// The mode test uses the value setupValues last stored, which stays from the previous
			// setup when this resume skipped it.
			IntentFilter meetingStateFilter = new IntentFilter();
			meetingStateFilter.addAction("com.rendavo.android.mobileassistant.meeting_topic_changed");
			meetingStateFilter.addAction("com.rendavo.android.mobileassistant.recording_state_change_succeeded");
			meetingStateFilter.addAction("com.rendavo.android.mobileassistant.lock_state_change_succeeded");
			LocalBroadcastManager.getInstance(getActivity()).registerReceiver(m_onMeetingStateChanged, meetingStateFilter);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pairs with the registration in onResume, so broadcasts stop reaching the views while the
		// fragment is paused.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(m_onMeetingStateChanged);
	}
 
	/**
	 * Tints the homescreen tile with the brand background colour using DST_ATOP and uses it as the
	 * background of the meeting_details layout; it needs view to be inflated.
	 */
	public void switchBackground() {
		Resources res = getResources();
		int mainColor = BrandManager.getInstance().getBackgroundColor();
		Drawable tileDrawable = res.getDrawable(R.drawable.homescreen_tile);
		LinearLayout layoutMeetingDetails = (LinearLayout) view.findViewById(R.id.meeting_details);
		tileDrawable.setColorFilter(mainColor, PorterDuff.Mode.DST_ATOP);
		layoutMeetingDetails.setBackground(tileDrawable);
	}

	/**
	 * Reads recording state from MeetingControl's conference; setupValues calls it in
	 * active-meeting mode and the receiver calls it on each recording change.
	 */
	public void updateMeetingRecordingView()
	{
		if(MeetingControl.getInstance().getConference().isRecording())
		{
			m_tvRecording.setText(R.string.txtOn);
		}
		else
			m_tvRecording.setText(R.string.txtOff);
	}
	
	public void updateMeetingLockView()
	{
		if(MeetingControl.getInstance().getConference().isLocked())
		{
			m_tvMeetingState.setText(R.string.txtLocked);
		}
		else
			m_tvMeetingState.setText(R.string.BTNunlocked);
	}
	
	/**
	 * Expects the fragment arguments to be set. It first applies the mode-specific visibility and
	 * listeners, then fills the title, times, repeat, invitees, conference code and notes from the
	 * meeting.
	 */
	private void setupValues()
	{
		Bundle extras = getArguments();
        // A missing instance ID reads as -1, and every later Meeting lookup in this class uses
        // this field.
        m_instanceID = extras.getInt(INSTANCE_ID_INTENT_EXTRA, -1);
        Log.i("meeting details debug", "the m_instanceID is: " + m_instanceID);
		
		// In active-meeting mode this Meeting is replaced by the one MeetingControl holds.
		Meeting meeting =  new Meeting(m_instanceID);
			
		m_fromActiveMeetingCode = extras.getInt(FROM_ACTIVE_MEETING_INTENT_EXTRA, -1);
		Log.i("meeting details debug", "the m_fromActiveMeetingCode is: " + m_fromActiveMeetingCode);
		Log.i("meeting details debug", "the eventID is: " + meeting.getEventID());
		
		if(m_fromActiveMeetingCode == FROM_ACTIVE_MEETING_CODE)
		{
			// hide the edit button and start meeting button
			// unregister for context menu
			// adjust title text, and adjust right-facing arrow
			// set up a listener on the title text to navigate to title text entry page
			m_ibEdit.setVisibility(View.GONE);
			m_btStartMeeting.setVisibility(View.GONE);
			m_containerInvitees.setVisibility(View.GONE);
			
			m_tvHeadline.setText(R.string.meetingInfo);
			m_ivArrow.setVisibility(View.VISIBLE);
			m_rlTitleContainer.setOnClickListener(m_onTiltleClickListener);
			m_rlTitleContainer.setBackgroundResource(R.drawable.layout_text_arrow_top_states);
			m_rlMeetingItems.setVisibility(View.VISIBLE);
			
			// Without this, a long press in active-meeting mode would still offer the edit and
			// delete menu.
			unregisterForContextMenu(m_containerAll);
			
			meeting = MeetingControl.getInstance().getMeeting();
			updateMeetingRecordingView();
			updateMeetingLockView();
			
		}
		else
		{
			// The edit button starts hidden in scheduled mode and is shown below only for
			// start-type meetings.
			m_ibEdit.setVisibility(View.GONE);
			m_btStartMeeting.setVisibility(View.VISIBLE);
			m_containerInvitees.setVisibility(View.VISIBLE);
		
			m_tvHeadline.setText(R.string.MeetingDetails);
			m_ivArrow.setVisibility(View.GONE);
			m_rlTitleContainer.setOnClickListener(null);
			m_rlTitleContainer.setBackgroundResource(R.drawable.input_center);
			m_rlMeetingItems.setVisibility(View.GONE);
			
			registerForContextMenu(m_containerAll);
		}
		
        
		if(meeting != null)
		{
			// In active-meeting mode a non-empty conference topic takes precedence over the calendar title.
			String title = null;
			if (m_fromActiveMeetingCode == FROM_ACTIVE_MEETING_CODE)
				title = MeetingControl.getInstance().getConference().getTopic();
			if (title == null || title.equals(""))
			{
				title = meeting.getTitle();
			}
			m_tvTitle.setText(title);
			
			// A calendar instance gives the times of this particular occurrence; without one, the
			// meeting's own start and end are used.
			CalendarInstance instance = meeting.getInstance();
			if (instance != null)
			{
				m_start = instance.getStart();
				m_end = instance.getEnd();
				Log.i("meeting details debug", "the instance start is: " + m_start.toString());
				Log.i("meeting details debug", "the instance end is: " + m_end.toString());
			}
			else
			{
				m_start = meeting.getStart();
				m_end = meeting.getEnd();
				Log.i("meeting details debug", "the meeting start is: " + m_start.toString());
				Log.i("meeting details debug", "the meeting end is: " + m_end.toString());
			}
			
			//if this meeting is a started meeting then we can edit
        	if(meeting.getMeetingType() == CalendarEvent.EventType.TYPE_START && m_fromActiveMeetingCode != FROM_ACTIVE_MEETING_CODE)
        	{
        		m_ibEdit.setVisibility(View.VISIBLE);
        		registerForContextMenu(m_containerAll);
        		m_btStartMeeting.setText(R.string.BTNstartMeetingNow);
        	}
        	else if(meeting.getMeetingType() == CalendarEvent.EventType.TYPE_JOIN || meeting.getMeetingType() == CalendarEvent.EventType.TYPE_URL)
        	{
        		m_ibEdit.setVisibility(View.GONE);
        		m_btStartMeeting.setText(R.string.BTNjoinMeetingNow);
        		unregisterForContextMenu(m_containerAll);
        	}
			
			// Also sets m_tvDate as a side effect, so m_start and m_end must already be assigned.
			String dateTimeString = prepareTimeDateString(meeting);
			m_tvTime.setText(dateTimeString);
			
			String repeat = meeting.getRepeat().toUIString();
			Log.i("meeting details debug", "the meeting repeat is: " + meeting.getRepeat());
			Log.i("meeting details debug", "the meeting repeat string is: " + repeat);
			m_tvRepeat.setText(repeat);
			String invitees = getInviteesString(meeting);
			m_tvInvitees.setText(invitees);
			//check if this is a unique code number
			if(UtilityManager.getInstance().getMatchingUniqueCode(meeting.getConferenceCode()) != null)
			{
				String confCode = meeting.getConferenceCode() + "<font color='#B22222'> (" + getString(R.string.uniqueConferenceCode) + ")</font>";
				m_tvConferenceCode.setText(Html.fromHtml(confCode));
			}
			else
				m_tvConferenceCode.setText(meeting.getConferenceCode());
			m_tvConfCodeLabel.setText(getActivity().getString(R.string.ConferenceCode));
			
			// Notes fall back to an empty string when the meeting has no event.
			String notes = meeting.getEvent() != null ? meeting.getEvent().getDescription() : "";
			m_tvNotes.setText(notes);
		}
	}
	
	/**
	 * Formats in the meeting's own time zone rather than the device's. An unknown zone ID gives
	 * GMT, and getDisplayName() returns the long standard-time name in the default locale.
	 * Example: a 9:00 to 10:30 meeting gives "From 09:00 AM to 10:30 AM " followed by the zone
	 * name.
	 */
	private String prepareTimeDateString(Meeting meeting) 
	{
		String dateTimeString = new String("");
		
		if(meeting!= null)
		{
			TimeZone timeZone = TimeZone.getTimeZone(meeting.getTimeZoneID());  
			String zone_name = timeZone.getDisplayName();
			SimpleDateFormat dateFormat = new SimpleDateFormat(m_dateFormatString);
			dateFormat.setTimeZone(timeZone);
			String dateString = dateFormat.format(m_start);
			m_tvDate.setText(dateString);
			SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a");
			timeFormat.setTimeZone(timeZone);
			dateTimeString = "From " +  timeFormat.format(m_start) + " to " + timeFormat.format(m_end) + " " +zone_name;
		}
		
		return dateTimeString;
	}
	
	/**
	 * Appends each non-empty display name followed by ", ", then trims and drops the trailing
	 * comma. Invitees "A", "" and "B" give "A, B, ", then "A, B,", then "A, B". No invitees give
	 * an empty string.
	 */
	private String getInviteesString(Meeting meeting)
	{
		String invitiesString = new String("");
		
		if(meeting != null)
		{                	
			for(Contact attendee : meeting.getInvitees())
			{
				String displayName = attendee.getDisplayName();
				if(displayName != null && displayName.length() > 0)
				{
					invitiesString += displayName + ", ";
				}
			}
			invitiesString = invitiesString.trim();
			//check for trailing comma
			
			if(invitiesString.length() > 0 && invitiesString.charAt(invitiesString.length()-1) == ',')
			{
				invitiesString = invitiesString.substring(0, invitiesString.length()-1);
			}
		}
		Log.i("meeting debug", "meeting attendees are: " + invitiesString);
		return invitiesString;
	}
	
	/**
	 * Builds a calendar-provider content URI from the event ID and adds the meeting's start and
	 * end in milliseconds as begin and end extras; these are the meeting's times, not a particular
	 * instance's.
	 */
	private Intent buildIntent()
	{ 
		//intent that opens this meeting's event in the native calendar
		Meeting meeting = new Meeting(m_instanceID);
		Uri calUri = Uri.parse("content://com.android.calendar/events/" + Integer.toString(meeting.getEventID()));

        Intent calIntent = new Intent(Intent.ACTION_VIEW);
        calIntent.setData(calUri);
        calIntent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, meeting.getStart().getTime());
        calIntent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, meeting.getEnd().getTime());
        return calIntent;
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		MenuInflater inflater = getActivity().getMenuInflater();
		
		//check to see if the meeting/instance has associated repeat information
		Meeting meeting = new Meeting(m_instanceID);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			if (meeting.getStartAccount().getIsUniqueCode() == true)
			{
				showUniqueEditAlert();
			}
			else
			{
				Intent calIntent = buildIntent();
				startActivity(calIntent);
			}
		}		
		else 
		{	
			if (m_fromDelete)
			{
				// Cleared as soon as it is read, so the next menu opened reverts to the edit
				// variants.
				m_fromDelete = false;
				if(meeting.getRepeat().isRepeating())
				{
					inflater.inflate(R.menu.delete_meeting_menu_full, menu);
					menu.setHeaderTitle(R.string.repeatingMeeting);
				}
				else
				{
					inflater.inflate(R.menu.delete_meeting_menu, menu);
					menu.setHeaderTitle(R.string.BTNdeleteMeeting);
				}
			}
			else
			{
				if(meeting.getRepeat().isRepeating())
				{
					inflater.inflate(R.menu.edit_meeting_menu_full, menu);
					menu.setHeaderTitle(R.string.repeatingMeeting);
				}
				else
				{
					inflater.inflate(R.menu.edit_meeting_menu, menu);
					menu.setHeaderTitle(R.string.editMeeting);
				}
			}
			menu.setHeaderIcon(R.drawable.menu_icon_more);
		}
		
		
	}
	
	
	@Override
	@SuppressLint("NewApi")
	public boolean onContextItemSelected(MenuItem item) {
		
		// Context item selections are offered to each fragment until one returns true, so a
		// fragment that is not currently visible returns false and leaves the item to others.
		if (this.getUserVisibleHint() == false)
			return false;
		
		Meeting meeting = new Meeting(m_instanceID);
		
		switch(item.getItemId())
		{
			// Editing the whole series and editing a non-repeating meeting both pass modify-all
			// true; on newer versions all four cases just open the calendar event.
			case R.id.edit_whole_meeting_menu_item:
			case R.id.edit_meeting_menu_item:
			{
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
				{
					Intent calIntent = buildIntent();
					startActivity(calIntent);
				}
				else
				{
					//now start a new activity based on this meeting's data
					Intent intent = new Intent(getActivity(), AddMeetingActivity.class);
		        	intent.putExtra(INSTANCE_ID_INTENT_EXTRA, m_instanceID);
		        	intent.putExtra(ACTIVE_CONFERENCE_CODE_INTENT_EXTRA, meeting.getConferenceCode());
		        	intent.putExtra(DELETE_INTENT_EXTRA, false);
		        	intent.putExtra(MODIFY_ALL_INTENT_EXTRA, true);	        	
		        	startActivity(intent);
				}
				return true;
			}
			
			// Limits the edit to this occurrence by passing modify-all false.
			case R.id.edit_this_meeting_menu_item: 
			{
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
				{
					Intent calIntent = buildIntent();
					startActivity(calIntent);
				}
				else
				{
					//now start a new activity based on this meeting's data
					Intent intent = new Intent(getActivity(), AddMeetingActivity.class);
		        	intent.putExtra(INSTANCE_ID_INTENT_EXTRA, m_instanceID);
		        	intent.putExtra(ACTIVE_CONFERENCE_CODE_INTENT_EXTRA, meeting.getConferenceCode());
		        	intent.putExtra(DELETE_INTENT_EXTRA, false);
		        	intent.putExtra(MODIFY_ALL_INTENT_EXTRA, false);	        	
		        	startActivity(intent);
				}
				return true;
			}
			
			// The delete cases reuse AddMeetingActivity with the delete flag set; modify-all again
			// separates the whole series from a single occurrence.
			case R.id.delete_whole_meeting_menu_item:
			case R.id.delete_meeting_menu_item:
			{
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
				{
					Intent calIntent = buildIntent();
					startActivity(calIntent);
				}
				else
				{	
					//now start a new activity based on this meeting's data
					Intent intent = new Intent(getActivity(), AddMeetingActivity.class);
		        	intent.putExtra(INSTANCE_ID_INTENT_EXTRA, m_instanceID);
		        	intent.putExtra(ACTIVE_CONFERENCE_CODE_INTENT_EXTRA, meeting.getConferenceCode());
		        	intent.putExtra(DELETE_INTENT_EXTRA, true);
		        	intent.putExtra(MODIFY_ALL_INTENT_EXTRA, true);	        	
		        	startActivity(intent);
				}
				return true;
			}
			
			case R.id.delete_this_meeting_menu_item:
			{
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
				{
					Intent calIntent = buildIntent();
					startActivity(calIntent);
				}
				else
				{
					//now start a new activity based on this meeting's data
					Intent intent = new Intent(getActivity(), AddMeetingActivity.class);
		        	intent.putExtra(INSTANCE_ID_INTENT_EXTRA, m_instanceID);
		        	intent.putExtra(ACTIVE_CONFERENCE_CODE_INTENT_EXTRA, meeting.getConferenceCode());
		        	intent.putExtra(DELETE_INTENT_EXTRA, true);
		        	intent.putExtra(MODIFY_ALL_INTENT_EXTRA, false);	        	
		        	startActivity(intent);
				}
				return true;
			}
			
		   	default: return super.onContextItemSelected(item);
		}
	}
	
	/**
	 * On newer versions, a conference code that matches a unique code only shows an alert.
	 * Otherwise the calendar opens for a result, so onActivityResult can refresh the calendar
	 * afterwards. On older versions, a repeating meeting opens the context menu so the user can
	 * choose whole or this occurrence; any other meeting goes straight to editing all.
	 */
	private OnClickListener m_onEditListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			Meeting meeting = new Meeting(m_instanceID);
			Log.i("EditAccountActivity", "The meeting Conf Code is" + meeting.getConferenceCode());
			
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			{
				if(UtilityManager.getInstance().getMatchingUniqueCode(meeting.getConferenceCode()) != null)
				{
					showUniqueEditAlert();				
				}
				else
				{
					startActivityForResult(buildIntent(), EDIT_MEETING);
				}
			}
			else
			{
				if (meeting != null && meeting.getRepeat().isRepeating())
				{
					//show the context menu and let user navigate from there
					getActivity().openContextMenu(m_containerAll);				
				}
				else
				{
					//now start a new activity based on this meeting's data
					Intent intent = new Intent(getActivity(), AddMeetingActivity.class);
		        	intent.putExtra(INSTANCE_ID_INTENT_EXTRA, m_instanceID);
		        	intent.putExtra(ACTIVE_CONFERENCE_CODE_INTENT_EXTRA, meeting.getConferenceCode());
		        	intent.putExtra(DELETE_INTENT_EXTRA, false);
		        	intent.putExtra(MODIFY_ALL_INTENT_EXTRA, true);	        	
		        	startActivity(intent);
				}
			}
		}
	};
	
	/**
	 * The dialog cannot be cancelled by back or outside taps, so only the OK button dismisses it.
	 */
	private void showUniqueEditAlert() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
				alertDialogBuilder.setMessage(getActivity().getString(R.string.uniqueNotEditable));
				alertDialogBuilder.setCancelable(false);
		        alertDialogBuilder.setNegativeButton(getActivity().getString(R.string.BTNok), new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int id) {
		                dialog.dismiss();
		            }
		        });
		        alertDialogBuilder.show();
	}
	
	/**
	 * Pattern for the date line: full month name, unpadded day and year.
	 */
	private String m_dateFormatString = "MMMM d, y";
	
	/**
	 * Active-meeting mode only: opens TextEntryActivity pre-filled with the active meeting's
	 * title, and onActivityResult handles the answer under REQUEST_MEETING_TITLE.
	 */
	private OnClickListener m_onTiltleClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Intent i = new Intent(getActivity(), TextEntryActivity.class);
			
			Meeting meeting = UtilityManager.getInstance().getActiveMeeting();
			if (meeting != null)
			{
				i.putExtra("com.rendavo.android.mobileassistant.textentry", meeting.getTitle());
			}
			startActivityForResult(i, REQUEST_MEETING_TITLE);
		}
	};
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Set for every request code, so the following onResume keeps the current views instead of
		// calling setupValues.
		m_fromResult = true;
		// A rename is requested only on RESULT_OK with non-null text.
		if (requestCode == REQUEST_MEETING_TITLE && resultCode == Activity.RESULT_OK && data != null)
		{
			String title = null;
			if ((title = data.getStringExtra("com.rendavo.android.mobileassistant.textentry")) != null)
				MeetingControl.getInstance().requestRenameMeeting(title);
		}
		// Runs whatever the result code: the calendar is flagged for a full update and the
		// calendar fragment is pushed onto the current tab.
		if (requestCode == EDIT_MEETING)
		{
			CalendarManager.getInstance().flagFullUpdate();
			
			
    		((TabsActivity) getActivity()).getCurrentTabListener().pushFragment(new TabsCalendarFragment());
		}
	}
	
	private OnClickListener m_onDialInClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			//pick the conference code whose dial-in numbers are listed
			String conferenceCode = null; 
			if (m_fromActiveMeetingCode == FROM_ACTIVE_MEETING_CODE)
			{
				Meeting meeting = MeetingControl.getInstance().getMeeting();
				if (meeting.getEventID() > 0)
				{
					conferenceCode = meeting.getConferenceCode();
				}
				else
				{
					conferenceCode = MeetingControl.getInstance().getConferenceProfile().getConferenceCode();
				}
			}
			else
			{
				conferenceCode = MeetingControl.getInstance().getConferenceProfile().getConferenceCode();
			}
			
			Intent i = new Intent(getActivity(), DialInNumbersSelectionActivity.class);
			i.putExtra("com.rendavo.android.mobileassistant.dialinnumberheadline", getString(R.string.DialInNumber));
			i.putExtra("com.rendavo.android.mobileassistant.confcode", conferenceCode);
			startActivity(i);
		}
	};
	
	/**
	 * -1 until setupValues reads the arguments; the click listeners, the menu code and buildIntent
	 * all build their Meeting from it.
	 */
	private int m_instanceID = -1;
	/**
	 * Assigned in setupValues and read by prepareTimeDateString.
	 */
	private Date m_start;
	private Date m_end;
	private boolean m_dualPasscode = false;
	
	/**
	 * Holds -1 until setupValues stores the argument; both setupValues and onResume compare it
	 * with FROM_ACTIVE_MEETING_CODE to choose the mode.
	 */
	private int m_fromActiveMeetingCode = -1;
	
	/**
	 * Handles the three actions that onResume registers: a topic change reloads the title from
	 * MeetingControl's meeting, and recording or lock changes refresh their rows.
	 */
	private BroadcastReceiver m_onMeetingStateChanged = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null)
			{
				String action = intent.getAction();
				if (action.equals("com.rendavo.android.mobileassistant.meeting_topic_changed"))
				{
					m_tvTitle.setText(MeetingControl.getInstance().getMeeting().getTitle());
				}
				else if (action.equals("com.rendavo.android.mobileassistant.recording_state_change_succeeded"))
				{
					updateMeetingRecordingView();
				}
				else if (action.equals("com.rendavo.android.mobileassistant.lock_state_change_succeeded"))
				{
					updateMeetingLockView();
				}
			}
			
		}
		
	};
	
	/**
	 * Set by onActivityResult and cleared by the next onResume.
	 */
	private boolean m_fromResult = false;
	
	/**
	 * Read and cleared by onCreateContextMenu to pick the delete menus instead of the edit menus
	 * on older versions.
	 */
	private boolean m_fromDelete = false;

}
