/*
 * Shows the meeting details inside a tabs host, inflating the same meeting_info layout as the
 * standalone screen. Views are looked up once in onCreateView. Each onResume re-registers a local
 * broadcast receiver for topic, recording and lock changes, reloads the views from the
 * MeetingControl singleton when the fragment arguments mark the meeting active, and reapplies the
 * brand background; onPause removes the receiver. It offers no title editing or dial-in selection:
 * setupValues hides both arrows, attaches no click listeners and does not touch the billing
 * reference views.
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rendavo.android.mobileassistant.models.RendavoAccount;
import com.rendavo.android.mobileassistant.models.Meeting;
import com.rendavo.android.mobileassistant.models.MeetingControl;
import com.rendavo.android.mobileassistant.models.Phone;
import com.rendavo.android.mobileassistant.models.UtilityManager;
import com.rendavo.android.mobileassistant.models.ValidationManagerResponse;
import com.rendavo.android.mobileassistant.models.validation.BrandManager;
import com.rendavo.android.mobileassistant.models.validation.ValidationManager;
import com.rendavo.android.mobilemeet.R;

public class MeetingInfoFragment extends TabsFragment{
	
	private TextView m_tvTitle;
	private TextView m_tvPrimaryLabel;
	private TextView m_tvPrimaryNumber;
	private TextView m_tvConferenceCode;
	private TextView m_tvConfCodeLabel;
	private TextView m_tvMeetingState;
	private TextView m_tvRecording;
	private RelativeLayout m_rlDialInContainer;
	private ImageView m_ivArrow;
	/**
	 * The inflated root is kept so switchBackground and setupValues can find views after
	 * onCreateView returns.
	 */
	private View view;
	private RelativeLayout m_rlTitleContainer;
	
	/**
	 * Stays -1 until setupValues reads it from the fragment arguments.
	 */
	private int m_fromActiveMeetingCode = -1;
	private boolean m_fromResult = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.meeting_info, container, false);
		
	    m_tvTitle= (TextView) view.findViewById(R.id.label_title);
	    // setting background according to the brand tag.
	    switchBackground();
	    m_tvPrimaryLabel = (TextView) view.findViewById(R.id.label_left_down_primary_label);
	    m_tvPrimaryNumber = (TextView) view.findViewById(R.id.label_left_down_primary_number);
	    m_tvConferenceCode = (TextView) view.findViewById(R.id.label_right_conference_code);
	    m_tvConfCodeLabel = (TextView) view.findViewById(R.id.label_left_conference_code);
	    m_rlDialInContainer = (RelativeLayout) view.findViewById(R.id.outer_container_numbers);
	    m_rlTitleContainer = (RelativeLayout) view.findViewById(R.id.text_and_arrow_title);
	    m_tvMeetingState = (TextView) view.findViewById(R.id.label_right_meeting_room);
	    m_tvRecording = (TextView) view.findViewById(R.id.label_right_recording);
	    m_ivArrow = (ImageView)	view.findViewById(R.id.arrow_small);
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Here the flag is set on every resume, while the standalone activity sets it on pause.
		MeetingControl.getInstance().setFromMeeting(true);
		this.registerForNotifications();
		// When the flag is true it is cleared, so at most one resume skips the reload.
		if (!m_fromResult) {
			this.setupValues();
		} else {
			m_fromResult = false;
		}
		// setting background according to brand tag.
		this.switchBackground();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// we must unregister for any notifications before pausing
		this.unregisterForNotifications();
	}
	
	/**
	 * Switches the Background according to the Brand tag.
	 */
	public void switchBackground() {
		ValidationManagerResponse lastValidationResponse = ValidationManager.getInstance().getLastValidationResponse();
		if (lastValidationResponse != null) {
			String confCode = lastValidationResponse.getConfCode();
			Resources res = this.getResources();
			int color = BrandManager.getInstance().getBackgroundColorForConference(confCode);
			Drawable drawable = res.getDrawable(R.drawable.homescreen_tile).mutate();
			// Uses the stored root, so this is only valid once onCreateView has run.
			LinearLayout container = (LinearLayout) view.findViewById(R.id.meeting_info);
			drawable.setColorFilter(color, PorterDuff.Mode.DST_ATOP);
			container.setBackground(drawable);
		}

	}
	
	private void registerForNotifications()
	{
		// make sure we're not registered twice
		this.unregisterForNotifications();
		// subscribe to meeting state updates
		IntentFilter meetingStateFilter = new IntentFilter();
		meetingStateFilter.addAction("com.rendavo.android.mobileassistant.meeting_topic_changed");
		meetingStateFilter.addAction("com.rendavo.android.mobileassistant.recording_state_change_succeeded");
		meetingStateFilter.addAction("com.rendavo.android.mobileassistant.lock_state_change_succeeded");
		// Registration and unregistration both get their LocalBroadcastManager from the
		// getTabsActivity() context.
		LocalBroadcastManager.getInstance(getTabsActivity()).registerReceiver(m_onMeetingStateChanged, meetingStateFilter);
	}
	
	private void unregisterForNotifications()
	{
		LocalBroadcastManager.getInstance(getTabsActivity()).unregisterReceiver(m_onMeetingStateChanged);
	}

	/**
	 * Runs on the main thread and handles only the three filtered actions, updating the same views
	 * that setupValues fills.
	 */
	private BroadcastReceiver m_onMeetingStateChanged = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent != null) {
				String action = intent.getAction();
				if (action.equals("com.rendavo.android.mobileassistant.meeting_topic_changed")) {
					m_tvTitle.setText(MeetingControl.getInstance().getConference().getTopic());
				} else if (action.equals("com.rendavo.android.mobileassistant.recording_state_change_succeeded")) {
					updateMeetingRecordingView();
				} else if (action.equals("com.rendavo.android.mobileassistant.lock_state_change_succeeded")) {
					updateMeetingLockView();
				}
			}
		}
	};
	
	
	private void setupValues(){

		// getArguments() must be non-null here. A missing key gives -1, which skips the
		// active-meeting section.
		m_fromActiveMeetingCode = getArguments().getInt(MeetingDetailsFragment.FROM_ACTIVE_MEETING_INTENT_EXTRA, -1);

	    if (m_fromActiveMeetingCode == MeetingDetailsFragment.FROM_ACTIVE_MEETING_CODE) {
	    	Meeting meeting = MeetingControl.getInstance().getMeeting();
	    	String conferenceTitle = MeetingControl.getInstance().getConference().getTopic();
	    	// Same title order as the standalone screen: a non-empty topic, then the event title
	    	// when the event id is positive, then the Meeting string.
	    	if ((conferenceTitle != null) && (conferenceTitle.length() > 0)) {
	    		m_tvTitle.setText(conferenceTitle);
	    	} else {
		    	if ((meeting != null) && (meeting.getEventID() > 0)) {
		    		m_tvTitle.setText(meeting.getTitle());
		    	} else {
		    		//if its not event meeting or we didn't get title from conference, set it to "Meeting"
		    		m_tvTitle.setText(R.string.Meeting);
		    	}
	    	}
		    // The conference profile's dial-in number is shown when valid. Otherwise the toll-free
		    // lookup for the profile's code is tried, and both views are hidden if it returns
		    // null.
		    Phone primaryPhone = MeetingControl.getInstance().getConferenceProfile().getDialInNumber();
		    Log.i("meeting debug", "the number for the meeting profile is:  " + primaryPhone.toString());
		    if (primaryPhone.isValidNumber()) {
		    	m_tvPrimaryLabel.setVisibility(View.VISIBLE);
		    	m_tvPrimaryLabel.setText(primaryPhone.getLabel() + ":");
		    	m_tvPrimaryNumber.setVisibility(View.VISIBLE);
		    	m_tvPrimaryNumber.setText(primaryPhone.toUIString());
		    } else {
		    	//determine whether to enable or disable the toll free access#
			    	String primaryTollFreeNumber = UtilityManager.getInstance().getPrimaryTollFreeNumber(MeetingControl.getInstance().getConferenceProfile().getConferenceCode());
			    	if (primaryTollFreeNumber != null) {
				    	m_tvPrimaryLabel.setVisibility(View.VISIBLE);
				    	m_tvPrimaryLabel.setText("Primary Toll Free:");
				    	m_tvPrimaryNumber.setVisibility(View.VISIBLE);
				    	m_tvPrimaryNumber.setText(primaryTollFreeNumber);
			    	} else {
				    	m_tvPrimaryLabel.setVisibility(View.GONE);
				    	m_tvPrimaryNumber.setVisibility(View.GONE);
			    	}
		    }
		    // show the start account name next to the conference code when it uses a unique code
		    RendavoAccount account = (meeting != null) ? meeting.getStartAccount() : null;
		    if ((account != null) && (account.getIsUniqueCode()))
		    {
		    	String title = meeting.getConferenceCode() +  "<font color='#B22222'>" + " (" + account.getName().toString() + ")" +"</font>";
				m_tvConferenceCode.setText(Html.fromHtml(title));
		    } else if (meeting != null) {
		    	m_tvConferenceCode.setText(meeting.getConferenceCode());
		    	}
			m_tvConfCodeLabel.setText(getActivity().getString(R.string.ConferenceCode));
		    // set recording status
		    updateMeetingRecordingView();
		    // set lock status
		    updateMeetingLockView();
    	}
		// the title and dial-in options are not editable here
    	m_ivArrow.setVisibility(View.GONE);
    	m_rlDialInContainer.findViewById(R.id.arrow_small2).setVisibility(View.GONE);
	}
	
	/**
	 * sets the proper recording text to either On or Off based on the recording status of the conference
	 */
	public void updateMeetingRecordingView() {
		// Shared by setupValues and the receiver; it reads the conference state at call time.
		if (MeetingControl.getInstance().getConference().isRecording()) {
			m_tvRecording.setText(R.string.txtOn);
		} else {
			m_tvRecording.setText(R.string.txtOff);
		}
	}

	/**
	 * sets the proper status val, either locked or unlocked, depending on the state
	 * of the conference
	 */
	public void updateMeetingLockView() {
		if (MeetingControl.getInstance().getConference().isLocked()) {
			m_tvMeetingState.setText(R.string.txtLocked);
		} else {
			m_tvMeetingState.setText(R.string.BTNunlocked);
		}
	}


}
