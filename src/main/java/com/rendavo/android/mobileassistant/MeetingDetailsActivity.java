/*
 * Shows the details of a meeting in one of two modes, picked by an intent extra. In the plain mode
 * it shows a stored calendar meeting with invitees and a start or join button. That button hands
 * off to AccountVerificationActivity. In active-meeting mode it describes the current meeting from
 * MeetingControl, shows live recording and lock state, and lets the title be renamed via
 * TextEntryActivity. In that mode, local broadcasts keep the labels current, and the screen closes
 * when the conference ends. setupValues fills every label on resume, except the first resume after
 * a returned activity result.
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
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rendavo.android.mobileassistant.models.CalendarEvent;
import com.rendavo.android.mobileassistant.models.CalendarInstance;
import com.rendavo.android.mobileassistant.models.Contact;
import com.rendavo.android.mobileassistant.models.Meeting;
import com.rendavo.android.mobileassistant.models.MeetingControl;
import com.rendavo.android.mobileassistant.models.UtilityManager;
import com.rendavo.android.mobileassistant.models.validation.BrandManager;
import com.rendavo.android.mobilemeet.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class MeetingDetailsActivity extends PassProtectedActivity {
	
	private Button m_btStartMeeting;
	private LinearLayout m_containerAll;
	private RelativeLayout m_containerInvitees;

	private TextView m_tvTitle;
	private TextView m_tvDate;
	private TextView m_tvTime;
	private TextView m_tvRepeat;
	private TextView m_tvInvitees;
	private TextView m_tvConferenceCode;
	private TextView m_tvConfCodeLabel;
	private TextView m_tvNotes;
	private TextView m_tvHeaderTitle;
	private TextView m_tvHeadline;
	private TextView m_tvMeetingState;
	private TextView m_tvRecording;
	
	private ImageView m_ivArrow;
	
	/**
	 * Request code for the title editor; onActivityResult matches on it.
	 */
	protected static final int REQUEST_MEETING_TITLE = 1005;
	
	private RelativeLayout m_rlMeetingItems;
	private RelativeLayout m_rlTitleContainer;
	
	/**
	 * Registered only in active-meeting mode, and each action refreshes only its own label. A
	 * topic change reloads the title from MeetingControl's meeting title, not from the conference
	 * topic that setupValues prefers.
	 */
	private BroadcastReceiver m_onMeetingStateChanged = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
						
			if(intent != null){
				
				String action = intent.getAction();
				
				if(action.equals("com.rendavo.android.mobileassistant.meeting_topic_changed")){
					m_tvTitle.setText(MeetingControl.getInstance().getMeeting().getTitle());
				}
				else if(action.equals("com.rendavo.android.mobileassistant.recording_state_change_succeeded")) {
					updateMeetingRecordingView();
				}	
				else if(action.equals("com.rendavo.android.mobileassistant.lock_state_change_succeeded")){
					updateMeetingLockView();
				}
			}
		}
	};
	
	/**
	 * Opens the text editor prefilled with the shown title; the edited value returns through
	 * onActivityResult under REQUEST_MEETING_TITLE. setupValues attaches this only in
	 * active-meeting mode.
	 */
	private View.OnClickListener m_onTiltleClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(MeetingDetailsActivity.this, TextEntryActivity.class);
			intent.putExtra("com.rendavo.android.mobileassistant.textentry", m_tvTitle.getText());
			startActivityForResult(intent, REQUEST_MEETING_TITLE);
		}
	};
	
	private View.OnClickListener m_onDialInClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{				
			String confCode;
			
			if (m_fromActiveMeetingCode == MeetingDetailsFragment.FROM_ACTIVE_MEETING_CODE)
			{
				if (MeetingControl.getInstance().getMeeting().getEventID() > 0)
				{
					// set the conf code from the meeting
					confCode = MeetingControl.getInstance().getMeeting().getConferenceCode();
				}
				else
				{
					// set the conf code from the calling profile
					confCode = MeetingControl.getInstance().getConferenceProfile().getConferenceCode();
				}
			}
			else
			{
				confCode = MeetingControl.getInstance().getConferenceProfile().getConferenceCode();
			} 

			Intent intent = new Intent(MeetingDetailsActivity.this, DialInNumbersSelectionActivity.class);							
			intent.putExtra("com.rendavo.android.mobileassistant.dialinnumberheadline", getString(R.string.DialInNumber));
			intent.putExtra("com.rendavo.android.mobileassistant.confcode", confCode);
			startActivity(intent);
		}
	};
	
	private String m_dateFormatString = "MMMM d, y";// Show the month spelled out
	
	/**
	 * Both stay -1 until setupValues reads them from the intent; the mode checks in onResume and
	 * onPause rely on that having run first.
	 */
	private int m_instanceID = -1;
	private int m_fromActiveMeetingCode = -1;
	/**
	 * Set by onActivityResult so that the next onResume leaves the current labels alone instead of
	 * rebuilding them.
	 */
	private boolean m_fromResult = false;
	
	/**
	 * Start and end of the shown occurrence; setupValues sets them before prepareTimeDateString
	 * formats them.
	 */
	private Date m_start = null;
	private Date m_end = null;
	
	// Listener to enable the this activity to finish if conference ends
	private final BroadcastReceiver m_conferenceEndListener = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
		    String action = intent.getAction();

		    if (action.equals("com.rendavo.android.mobileassistant.conference_ended")){
		    	MeetingDetailsActivity.this.finish();
		    }
	    }
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.meeting_details);

		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		getSupportActionBar().hide();
		
		// Also applied in onResume, so the brand color is refreshed each time the screen returns.
		switchBackground();
		
		m_tvHeaderTitle = (TextView)findViewById(R.id.header_title);
		m_tvHeaderTitle.setText(R.string.MeetingDetails);
		
		m_tvTitle = (TextView)findViewById(R.id.label_title);
		m_tvDate = (TextView)findViewById(R.id.label_left_date);
		m_tvTime = (TextView)findViewById(R.id.label_left_time);
		m_tvRepeat = (TextView)findViewById(R.id.label_left_repeat);
		m_tvInvitees = (TextView)findViewById(R.id.label_left_down_invitees);
		m_tvConferenceCode = (TextView)findViewById(R.id.label_right_conference_code);
		m_tvConfCodeLabel = (TextView)findViewById(R.id.label_left_conference_code);
		m_tvNotes = (TextView)findViewById(R.id.label_left_down_notes);		
		m_containerAll = (LinearLayout)findViewById(R.id.inner_container_all);
		m_btStartMeeting = (Button)findViewById(R.id.button_start_meeting_now);
		m_btStartMeeting.setOnClickListener(new View.OnClickListener()
		{		
			@Override
			public void onClick(View v)
			{
				// Uses a fresh Meeting built from the instance ID and does nothing if its
				// conference code is null or empty. Otherwise the type picks the verification
				// source. TYPE_START gives StartMeeting, TYPE_JOIN gives JoinMeeting, and any
				// other type, TYPE_URL included, gives URLLaunch. The source travels as its
				// ordinal, together with the instance ID and code.
				Meeting meeting = new Meeting(m_instanceID);
				if(meeting != null && meeting.getEvent() != null) {
					meeting.getEvent().getEventType();
				}
				
				if (meeting.getConferenceCode() != null && meeting.getConferenceCode().length() > 0) {
					AccountVerificationActivity.VerificationSource source;
					String confCode = meeting.getConferenceCode();
					source = AccountVerificationActivity.VerificationSource.StartMeeting;
					if (meeting.getMeetingType() == CalendarEvent.EventType.TYPE_START) {
						source = AccountVerificationActivity.VerificationSource.StartMeeting;
					} else if (meeting.getMeetingType() == CalendarEvent.EventType.TYPE_JOIN) {
						source = AccountVerificationActivity.VerificationSource.JoinMeeting;
					} else {
						source = AccountVerificationActivity.VerificationSource.URLLaunch;
					}
					Intent intent = new Intent(MeetingDetailsActivity.this, AccountVerificationActivity.class);
					intent.putExtra("com.rendavo.android.mobileassistant.verificationsource", source.ordinal());
					intent.putExtra("com.rendavo.android.mobileassistant.instanceid", m_instanceID);
					intent.putExtra("com.rendavo.android.mobileassistant.conference_code", confCode);
					startActivity(intent);	
				}
			}
		});
		
		m_containerInvitees = (RelativeLayout)findViewById(R.id.outer_container_invitees);
		// Same view as m_tvHeaderTitle, so setupValues replaces the text set above with the
		// headline for the current mode.
		m_tvHeadline = (TextView)findViewById(R.id.header_title);
		m_ivArrow = (ImageView)findViewById(R.id.arrow_small);
		m_rlMeetingItems = (RelativeLayout)findViewById(R.id.outer_container_meeting_items);
		m_rlTitleContainer = (RelativeLayout)findViewById(R.id.text_and_arrow_title);
		m_tvMeetingState = (TextView)findViewById(R.id.label_right_meeting_room);
		m_tvRecording = (TextView)findViewById(R.id.label_right_recording);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		switchBackground();
		// After a result, this pass skips setupValues once, then
		// clears the flag.
		if(!m_fromResult) {
			setupValues();
		}
		else
			m_fromResult = false;
		// In active-meeting mode, the screen closes when there is no active
		// meeting or communication is inactive.
		if(m_fromActiveMeetingCode == MeetingDetailsFragment.FROM_ACTIVE_MEETING_CODE) {
			// This check must follow setupValues, which is what reads the mode from the intent.
			// Receivers are added on each resume and dropped in onPause. The end check catches a
			// conference that ended while the screen was paused and no receiver was listening.
			registerForNotifications();
			registerForConferenceEndNotification();
			checkIfConferenceEnded();
		}
	} 
	
	@Override
	protected void onPause() {
		super.onPause();
		// Mirrors onResume: receivers exist only in active-meeting mode.
		if(m_fromActiveMeetingCode == MeetingDetailsFragment.FROM_ACTIVE_MEETING_CODE) {
			unregisterForConferenceEndNotification();
			unregisterForNotifications();
		}
	}
	
	/**
	 * Tints the tile with the brand color under DST_ATOP. With an opaque brand color, the tile's
	 * opaque pixels keep their own color and the brand color fills the transparent areas. The
	 * result becomes the background of the root layout.
	 */
	public void switchBackground() {
		Resources res = getResources();
		int color = BrandManager.getInstance().getBackgroundColor();		
		Drawable d = res.getDrawable(R.drawable.homescreen_tile);
		LinearLayout meetingDetailLayout= (LinearLayout)findViewById(R.id.meeting_details);
		d.setColorFilter(color, PorterDuff.Mode.DST_ATOP);
        meetingDetailLayout.setBackground(d);
	}
	
	private void registerForConferenceEndNotification() {
		// Unregistering first prevents a double registration across repeated resumes.
		unregisterForConferenceEndNotification();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.rendavo.android.mobileassistant.conference_ended");
		LocalBroadcastManager.getInstance(this).registerReceiver(m_conferenceEndListener, filter);
	}

	private void unregisterForConferenceEndNotification() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(m_conferenceEndListener);
	}
	
    // Check if conference ended (user is inactive)
	private void checkIfConferenceEnded() {
		
		boolean hasActiveMeeting = MeetingControl.getInstance().hasActiveMeeting();
		boolean isCommunicationActive = MeetingControl.getInstance().isCommunicationActive(null);
		// Either condition failing on its own is enough to close the screen.
		if (!hasActiveMeeting || !isCommunicationActive) {
			unregisterForConferenceEndNotification();
			finish();
		}       
	}

	private void registerForNotifications() {
		unregisterForNotifications();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.rendavo.android.mobileassistant.meeting_topic_changed");
		filter.addAction("com.rendavo.android.mobileassistant.recording_state_change_succeeded");
		filter.addAction("com.rendavo.android.mobileassistant.lock_state_change_succeeded");
    	LocalBroadcastManager.getInstance(this).registerReceiver((m_onMeetingStateChanged), filter);
	}
	
	private void unregisterForNotifications() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(m_onMeetingStateChanged);
	}
	
	/**
	 * Reads the live conference state, so it serves both the initial active-mode setup and the
	 * recording broadcast.
	 */
	public void updateMeetingRecordingView(){
		
		if (MeetingControl.getInstance().getConference().isRecording()){
			m_tvRecording.setText(R.string.txtOn);
		}else {
			m_tvRecording.setText(R.string.txtOff);
		}
	}
	
	public void updateMeetingLockView(){
		
		if (MeetingControl.getInstance().getConference().isLocked()){
			m_tvMeetingState.setText(R.string.txtLocked);
		}else {
			m_tvMeetingState.setText(R.string.BTNunlocked);
		}
	}
	
	/**
	 * Rebuilds the labels from the intent extras. The instance ID selects a stored meeting, and in
	 * active-meeting mode that meeting is swapped for MeetingControl's current one. Missing extras
	 * leave both values at -1, which selects the plain details mode.
	 */
	private void setupValues(){
		
		Intent intent = getIntent();
		m_instanceID = intent.getIntExtra("com.rendavo.android.mobileassistant.instanceid", -1);
		
		Meeting meeting = new Meeting(m_instanceID);
		
		m_fromActiveMeetingCode = intent.getIntExtra(MeetingDetailsFragment.FROM_ACTIVE_MEETING_INTENT_EXTRA, -1);
		
		// 1112: opened from the active meeting
		if(m_fromActiveMeetingCode == MeetingDetailsFragment.FROM_ACTIVE_MEETING_CODE)
		{
			// Active mode hides the start button and invitees, makes the title row tappable for
			// renaming, and shows the recording and lock rows.
			m_btStartMeeting.setVisibility(View.GONE);
			m_containerInvitees.setVisibility(View.GONE);
			m_tvHeadline.setText(R.string.meetingInfo);
			m_ivArrow.setVisibility(View.VISIBLE);
			m_rlTitleContainer.setOnClickListener(m_onTiltleClickListener);
			m_rlTitleContainer.setBackgroundResource(R.drawable.layout_text_arrow_top_states);
			m_rlMeetingItems.setVisibility(View.VISIBLE);
			
			meeting = MeetingControl.getInstance().getMeeting();
			updateMeetingRecordingView();
			updateMeetingLockView();
		}
		else
		{
			// Plain mode undoes each active-mode setting, leaving the title row with no click
			// listener.
			m_btStartMeeting.setVisibility(View.VISIBLE);
			m_containerInvitees.setVisibility(View.VISIBLE);
			m_tvHeadline.setText(R.string.MeetingDetails);
			m_ivArrow.setVisibility(View.GONE);
			m_rlTitleContainer.setOnClickListener(null);
			m_rlTitleContainer.setBackgroundResource(R.drawable.input_top);
			m_rlMeetingItems.setVisibility(View.GONE);
		}
		
		if(meeting != null){
			
			// In active-meeting mode, a non-empty conference topic takes precedence over the meeting's stored title.
			String topic = m_fromActiveMeetingCode == MeetingDetailsFragment.FROM_ACTIVE_MEETING_CODE ? MeetingControl.getInstance().getConference().getTopic() : null;
			
			if(topic != null && topic.length() > 0){
				m_tvTitle.setText(topic);
			} else {
				m_tvTitle.setText(meeting.getTitle());
			}
			
			// A calendar instance carries the times of this one occurrence; without one, the
			// meeting's own start and end are used.
			CalendarInstance instance = meeting.getInstance();
			if(instance != null) {
				m_start = instance.getStart();
				m_end = instance.getEnd();
			}
			else {
				m_start = meeting.getStart();
				m_end = meeting.getEnd();
			}
			
			// Types other than these three leave the button text as the layout defines it.
			if (meeting.getMeetingType() == CalendarEvent.EventType.TYPE_START){
				m_btStartMeeting.setText(R.string.BTNstartMeetingNow);
			} else if (meeting.getMeetingType() == CalendarEvent.EventType.TYPE_JOIN || meeting.getMeetingType()==CalendarEvent.EventType.TYPE_URL){
				m_btStartMeeting.setText(R.string.BTNjoinMeetingNow);
			}
			
			String dateTimeStr = prepareTimeDateString(meeting);		
			m_tvTime.setText(dateTimeStr);
			
			String repeatStr = meeting.getRepeat().toUIString();
			m_tvRepeat.setText(repeatStr);
			
			String invitees = getInviteesString(meeting);
			m_tvInvitees.setText(invitees);
			
			UtilityManager.getInstance();
			// When the code matches a known unique code, the uniqueConferenceCode string is
			// appended in red parentheses, rendered through Html.fromHtml; otherwise the code is
			// shown as plain text.
			if(UtilityManager.getMatchingUniqueCode(meeting.getConferenceCode()) != null) {
				String conferenceString = meeting.getConferenceCode()+"<font color='#B22222'> ("
						+ getString(R.string.uniqueConferenceCode) + ")</font>";
				m_tvConferenceCode.setText(Html.fromHtml(conferenceString));
			} else {
				m_tvConferenceCode.setText(meeting.getConferenceCode());
			}
			m_tvConfCodeLabel.setText(getString(R.string.ConferenceCode));
			
			// Description and notes are joined by a blank line; with no calendar event the notes
			// label is empty.
			String notesStr = meeting.getEvent() != null ? meeting.getEvent().getDescription()+"\n\n"+meeting.getEvent().getNotes() : "";
			m_tvNotes.setText(notesStr);

		}
	}
	
	/**
	 * Also fills the date label as a side effect, and needs m_start and m_end set first. Both
	 * formatters use the meeting's zone, so the device zone does not matter. An occurrence from
	 * 09:00 to 10:30 in that zone yields the from string followed directly by "09:00 AM", then the
	 * to string, "10:30 AM" and the zone's display name, joined by spaces. An unknown zone ID
	 * falls back to GMT, as TimeZone.getTimeZone does. A null meeting gives an empty string.
	 */
	private String prepareTimeDateString(Meeting meeting) {
		String ret = new String();
	
		if(meeting != null) {
			TimeZone tz = TimeZone.getTimeZone(meeting.getTimeZoneID());
			String tzName = tz.getDisplayName();
			SimpleDateFormat dateFormatter = new SimpleDateFormat(m_dateFormatString);
			dateFormatter.setTimeZone(tz); 
		
			String dateString = dateFormatter.format(m_start);
			m_tvDate.setText(dateString);
			
			dateFormatter = new SimpleDateFormat("hh:mm a");
			dateFormatter.setTimeZone(tz); 
			
			String strStartTime = dateFormatter.format(m_start);
			String strEndTime = dateFormatter.format(m_end);
			
			ret = getString(R.string.from)+strStartTime+" "+getString(R.string.to)+" "+strEndTime+" "+tzName;
		}
		
		return ret;
	}
	
	/**
	 * Joins non-empty display names with ", ", trims, then drops one trailing comma. Names X,
	 * empty and Y build "X, Y, ", trimming gives "X, Y," and the final result is "X, Y". No usable
	 * names give an empty string.
	 */
	private String getInviteesString(Meeting meeting) {
		String retVal = new String();
		
		if(meeting != null) {
			for (Contact c : meeting.getInvitees()) {
				String displayName = c.getDisplayName();
				if (displayName != null && displayName.length() > 0)
					retVal += displayName+", ";
			}
			retVal = retVal.trim();
			if(retVal.length() > 0 && retVal.charAt(retVal.length()-1) == ',')
				retVal = retVal.substring(0, retVal.length()-1);
		}

		return retVal;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Set for every returned result, not only title edits, so the following onResume skips
        // setupValues once.
        m_fromResult = true;
        if(requestCode == REQUEST_MEETING_TITLE) {
        	if(resultCode == RESULT_OK && data != null){
        		
        		String new_title = data.getStringExtra("com.rendavo.android.mobileassistant.textentry");
        		// Only a non-null title is sent, and the label is not changed here; the
        		// meeting_topic_changed receiver updates it.
        		if(new_title != null)
					MeetingControl.getInstance().requestRenameMeeting(new_title);
        	}          	
        }
	}
	
}
