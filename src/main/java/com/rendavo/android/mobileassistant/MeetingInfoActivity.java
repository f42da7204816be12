/*
 * Shows details for the current meeting: title, primary dial-in number, conference code, recording
 * and lock state, and up to two billing reference codes chosen by ids in the launching intent. On
 * each resume it registers a local broadcast receiver and, unless the resume follows a title edit,
 * reloads the views from the MeetingControl singleton through setupValues. Title, number, code,
 * recording and lock are filled only when the intent marks the meeting as active. The receiver
 * refreshes the title, recording and lock views as change broadcasts arrive, and onPause
 * unregisters it. In moderator mode a tap on the title opens TextEntryActivity, whose result
 * becomes a rename request; in either mode a tap on the dial-in block opens
 * DialInNumbersSelectionActivity with a conference code.
 */
package com.rendavo.android.mobileassistant;

import android.app.Activity;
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
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rendavo.android.mobileassistant.models.AccountManager;
import com.rendavo.android.mobileassistant.models.BillingReference;
import com.rendavo.android.mobileassistant.models.BillingReferenceManager;
import com.rendavo.android.mobileassistant.models.ConferenceProfile;
import com.rendavo.android.mobileassistant.models.RendavoAccount;
import com.rendavo.android.mobileassistant.models.Meeting;
import com.rendavo.android.mobileassistant.models.MeetingControl;
import com.rendavo.android.mobileassistant.models.Phone;
import com.rendavo.android.mobileassistant.models.UtilityManager;
import com.rendavo.android.mobileassistant.models.ValidationManagerResponse;
import com.rendavo.android.mobileassistant.models.validation.BrandManager;
import com.rendavo.android.mobileassistant.models.validation.ValidationManager;
import com.rendavo.android.mobilemeet.R;

/**
 * Calls getSupportActionBar in onCreate, so it depends on the support action bar that comes down
 * through PassProtectedActivity.
 */
public class MeetingInfoActivity extends PassProtectedActivity{
	
	private TextView m_tvTitle;
	private TextView m_tvPrimaryLabel;
	private TextView m_tvPrimaryNumber;
	private TextView m_tvConferenceCode;
	private TextView m_tvConfCodeLabel;
	private TextView m_tvBillingRefCode;
	private TextView m_tvBillingRefCode2;
	private TextView m_tvMeetingState;
	private TextView m_tvRecording;
	private RelativeLayout m_rlTitleContainer;
	private RelativeLayout m_rlDialInContainer;
	private ImageView m_ivArrow;
	
	
	/**
	 * Sent with the title edit launch; onActivityResult acts only on results that carry this code.
	 */
	protected static final int REQUEST_MEETING_TITLE = 1005;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView, so this call
		// must stay above the layout inflation.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.meeting_info);
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		getSupportActionBar().hide();
		// Must run after setContentView because switchBackground looks up the meeting_info
		// container in this layout; onResume applies it again.
		this.switchBackground();
		// The screen stays on only while this window is showing.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	    
	    m_tvTitle= (TextView) findViewById(R.id.label_title);
	    m_tvPrimaryLabel = (TextView) findViewById(R.id.label_left_down_primary_label);
	    m_tvPrimaryNumber = (TextView) findViewById(R.id.label_left_down_primary_number);
	    m_tvConferenceCode = (TextView) findViewById(R.id.label_right_conference_code);
	    m_tvConfCodeLabel = (TextView) findViewById(R.id.label_left_conference_code);
	    m_tvBillingRefCode = (TextView) findViewById(R.id.label_left_right_billing_reference);
	    m_tvBillingRefCode2 = (TextView) findViewById(R.id.label_left_right_billing_reference2);
	    m_rlDialInContainer = (RelativeLayout) findViewById(R.id.outer_container_numbers);
	    m_rlTitleContainer = (RelativeLayout) findViewById(R.id.text_and_arrow_title);
	    // Attached for every user here; setupValues later keeps or removes it depending on
	    // moderator mode.
	    m_rlTitleContainer.setOnClickListener(m_onTiltleClickListener);
	    m_tvMeetingState = (TextView) findViewById(R.id.label_right_meeting_room);
	    m_tvRecording = (TextView) findViewById(R.id.label_right_recording);
	    m_ivArrow = (ImageView) findViewById(R.id.arrow_small);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The receiver is registered before the views are loaded, so state changes that arrive
		// during the reload still update them.
		this.registerForNotifications();
		// skip reloading the values when returning from TextEntryActivity
		if (!m_fromResult) {
			this.setupValues();
		} else {
			m_fromResult = false;
		}
		this.switchBackground();

	}

	@Override
	protected void onPause()
	{
		super.onPause();
		MeetingControl.getInstance().setFromMeeting(true);
		// we must unregister for any notifications before pausing
		this.unregisterForNotifications();
	}
	
	/**
	 * switches the background according to the brand tag. 
	 */
	public void switchBackground() {
		// With no validation response yet, the background stays as the layout defines it.
		ValidationManagerResponse lastValidationResponse = ValidationManager.getInstance().getLastValidationResponse();
		if (lastValidationResponse != null) {
			String confCode = lastValidationResponse.getConfCode();
			Resources res = this.getResources();
			int color = BrandManager.getInstance().getBackgroundColorForConference(confCode);
			// mutate gives this drawable its own state, so the color filter does not tint other
			// users of the same tile resource.
			Drawable drawable = res.getDrawable(R.drawable.homescreen_tile).mutate();
			LinearLayout container = (LinearLayout) this.findViewById(R.id.meeting_info);
			drawable.setColorFilter(color, PorterDuff.Mode.DST_ATOP);
			container.setBackground(drawable);
		}

	}
	
	/**
	 * Unregisters first, so calling this twice without an onPause in between does not leave a
	 * second registration for the same receiver.
	 */
	private void registerForNotifications()
	{
		// make sure we're not registered twice
		this.unregisterForNotifications();
		// subscribe to meeting state updates
		IntentFilter meetingStateFilter = new IntentFilter();
		meetingStateFilter.addAction("com.rendavo.android.mobileassistant.meeting_topic_changed");
		meetingStateFilter.addAction("com.rendavo.android.mobileassistant.recording_state_change_succeeded");
		meetingStateFilter.addAction("com.rendavo.android.mobileassistant.lock_state_change_succeeded");
		LocalBroadcastManager.getInstance(this).registerReceiver(m_onMeetingStateChanged, meetingStateFilter);
	}
	
	private void unregisterForNotifications()
	{
		LocalBroadcastManager.getInstance(this).unregisterReceiver(m_onMeetingStateChanged);
	}

	/**
	 * LocalBroadcastManager delivers on the main thread, so the views can be updated directly.
	 * Only the three actions in the filter reach here, which is why the action can be compared
	 * without a null check.
	 */
	private BroadcastReceiver m_onMeetingStateChanged = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent != null) {
				String action = intent.getAction();
				if (action.equals("com.rendavo.android.mobileassistant.meeting_topic_changed")) {
					// The title follows the conference topic as MeetingControl reports it now; the
					// event-title and default-string fallbacks in setupValues do not apply here.
					m_tvTitle.setText(MeetingControl.getInstance().getConference().getTopic());
				} else if (action.equals("com.rendavo.android.mobileassistant.recording_state_change_succeeded")) {
					updateMeetingRecordingView();
				} else if (action.equals("com.rendavo.android.mobileassistant.lock_state_change_succeeded")) {
					updateMeetingLockView();
				}
			}
		}
	};
	
	/**
	 * Passes the title currently on screen as the initial text. The edited text comes back through
	 * onActivityResult under REQUEST_MEETING_TITLE.
	 */
	private View.OnClickListener m_onTiltleClickListener=  new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent textEntryLaunchIntent = new Intent(MeetingInfoActivity.this,
					TextEntryActivity.class);
			CharSequence title = m_tvTitle.getText();
			textEntryLaunchIntent.putExtra("com.rendavo.android.mobileassistant.textentry", title);
			MeetingInfoActivity.this.startActivityForResult(textEntryLaunchIntent, REQUEST_MEETING_TITLE);
		}
	};
	
	private View.OnClickListener m_onDialInClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// An active meeting with a positive event id uses the meeting's own code; every other
			// case uses the conference profile's code. For example, an active meeting with event
			// id 42 sends the meeting code, while event id 0 or a meeting that is not active sends
			// the profile code.
			final String confCode = (m_fromActiveMeetingCode == MeetingDetailsFragment.FROM_ACTIVE_MEETING_CODE) ? 
					((MeetingControl.getInstance().getMeeting().getEventID()  > 0) ? 
							MeetingControl.getInstance().getMeeting().getConferenceCode()
							: MeetingControl.getInstance().getConferenceProfile().getConferenceCode())
							: MeetingControl.getInstance().getConferenceProfile().getConferenceCode();
			Intent dialInStartIntent = new Intent(MeetingInfoActivity.this,
					DialInNumbersSelectionActivity.class);
			dialInStartIntent.putExtra("com.rendavo.android.mobileassistant.dialinnumberheadline",
					getString(R.string.DialInNumber));
			dialInStartIntent.putExtra("com.rendavo.android.mobileassistant.confcode",
					confCode);
			MeetingInfoActivity.this.startActivity(dialInStartIntent);
		}
	};
	
	/**
	 * Stays -1 until setupValues reads the intent extra; the dial-in listener reads it when
	 * picking which conference code to send.
	 */
	private int m_fromActiveMeetingCode = -1;
	/**
	 * Set by onActivityResult and cleared by the next onResume.
	 */
	private boolean m_fromResult = false;
	
	private void setupValues(){
		Intent i = getIntent();
		// A missing extra gives -1, which never matches the active-meeting code, so the meeting
		// section below is skipped.
		m_fromActiveMeetingCode = i.getIntExtra(MeetingDetailsFragment.FROM_ACTIVE_MEETING_INTENT_EXTRA, -1);
		BillingReferenceManager brManager = null;
		// get the billing reference
		long billingReferenceId = i.getLongExtra("com.rendavo.android.mobileassistant.billrefid", -1);
	    if (AccountManager.getInstance().getActiveAccount() != null) {
	    	brManager = AccountManager.getInstance().getActiveAccount().getBillingReferenceManager();
	    }
	    BillingReference ref = null;
	    if (brManager != null &&  billingReferenceId > -1) {
	    	// look up the billing reference by its id
	    	ref = brManager.getBillingReferenceById(billingReferenceId);
	    }
	    // The row is hidden when there is no active account, no id in the intent, or no reference
	    // with that id.
	    if (ref == null) {
			LinearLayout llRef= (LinearLayout) findViewById(R.id.inner_container_billing_reference);
			llRef.setVisibility(View.GONE);
		} else {
			String refCode = ref.getReferenceCode();
			m_tvBillingRefCode.setText(refCode);
		}
	    
	    // billing reference 2
	    billingReferenceId = i.getLongExtra("com.rendavo.android.mobileassistant.billrefid2", -1);
	    ref = null;
	    if (brManager != null &&  billingReferenceId > -1) {
	    	// look up the billing reference by its id
	    	ref = brManager.getBillingReferenceById(billingReferenceId);
	    }
	    if (ref == null) {
			LinearLayout llRef= (LinearLayout) findViewById(R.id.inner_container_billing_reference2);
			llRef.setVisibility(View.GONE);
		} else {
			String refCode = ref.getReferenceCode();
			m_tvBillingRefCode2.setText(refCode);
		}

	    // Without the active-meeting marker, the title, number, code, recording and lock views
	    // keep whatever the layout defines.
	    if (m_fromActiveMeetingCode == MeetingDetailsFragment.FROM_ACTIVE_MEETING_CODE) {
	    	Meeting meeting = MeetingControl.getInstance().getMeeting();
	    	String conferenceTitle = MeetingControl.getInstance().getConference().getTopic();
	    	// The title is chosen in this order: a non-empty conference topic, then the meeting
	    	// title when the event id is positive, then the Meeting string. For example, an empty
	    	// topic with event id 0 shows the Meeting string.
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
		    ConferenceProfile confProfile = MeetingControl.getInstance().getConferenceProfile();
		    Phone primaryPhone = confProfile.getDialInNumber();
		    Log.i("meeting debug", "the number for the meeting profile is:  " + primaryPhone.toString());
		    // If the profile number is not valid, the toll-free number for the profile's
		    // conference code is shown under a fixed label. If that lookup returns null, both the
		    // label and the number are hidden.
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
		    if ((account != null) && (account.getIsUniqueCode())) {
		    	String title = confProfile.getConferenceCode() +  "<font color='#B22222'>" + " (" + account.getName().toString() + ")" +"</font>";
				m_tvConferenceCode.setText(Html.fromHtml(title));
		    } else {
		    	m_tvConferenceCode.setText(confProfile.getConferenceCode());
		    }
			m_tvConfCodeLabel.setText(getString(R.string.ConferenceCode));
		    // set recording status
		    updateMeetingRecordingView();
		    // set lock status
		    updateMeetingLockView();
    	}
		// only a moderator can edit the title; the dial-in option is always available
	    if (MeetingControl.getInstance().isModeratorMode()) {
        	m_ivArrow.setVisibility(View.VISIBLE);
        	m_rlTitleContainer.setOnClickListener(m_onTiltleClickListener);
    		m_rlDialInContainer.findViewById(R.id.arrow_small2).setVisibility(View.VISIBLE);
    		m_rlDialInContainer.setOnClickListener(m_onDialInClickListener);
	    } else {
	    	m_ivArrow.setVisibility(View.GONE);
	    	// Clearing the listener set in onCreate stops non-moderators from opening the title
	    	// editor.
	    	m_rlTitleContainer.setOnClickListener(null);
	    	m_rlDialInContainer.findViewById(R.id.arrow_small2).setVisibility(View.VISIBLE);
    		m_rlDialInContainer.setOnClickListener(m_onDialInClickListener);
	    }
	}
	
	/**
	 * sets the proper recording text to either On or Off based on the recording status of the conference
	 */
	public void updateMeetingRecordingView() {
		// Reads the live conference state on each call, so both setupValues and the broadcast
		// receiver can use it.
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

	/**
	 * Handles the result returned from TextEntryActivity and requests the meeting rename.
	 * @param requestCode the request code that was being expected from the activity's result
	 * @param resultCode the result code that was being returned from the activity we launched. Should be Activity.RESULT_OK
	 * @param data contains the extra information from the returning activity, used for obtaining the text entry
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The flag is set for any returned result, including a cancel or null data, so the next
		// resume always skips setupValues. After that, only a topic-changed broadcast updates the
		// title view.
		m_fromResult = true;

		String topic;
		if (data != null) {
			// Handle the source activity
			switch (requestCode) {
			case REQUEST_MEETING_TITLE:
				if (resultCode== Activity.RESULT_OK) {
					topic = data.getStringExtra("com.rendavo.android.mobileassistant.textentry");
					if (topic != null) {
						// This only requests the rename. The view is left unchanged until the
						// topic-changed broadcast arrives.
						MeetingControl.getInstance().requestRenameMeeting(topic);
					}
				}
				break;
			}
		}
	}
}
