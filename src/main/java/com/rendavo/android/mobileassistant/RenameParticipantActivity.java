/*
 * Screen for renaming a conference participant. The participant id, rename source and waiting-room
 * flag come from the launching intent on each resume, and the field is pre-filled with the
 * participant's name. Done sends a rename request through MeetingControl and closes the screen.
 * While resumed it listens for a local conference-ended broadcast and also checks on resume
 * whether the meeting is already over; in either case it closes itself. The brand-tinted
 * background is applied in both onCreate and onResume.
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
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rendavo.android.mobileassistant.models.ConferenceParticipant;
import com.rendavo.android.mobileassistant.models.MeetingControl;
import com.rendavo.android.mobileassistant.models.validation.BrandManager;
import com.rendavo.android.mobilemeet.R;

public class RenameParticipantActivity extends PassProtectedActivity {

	public static final int RENAME_CODE = 1111;
	public static final int FROM_MEETING_CODE = 1001;
	public static final int FROM_MEETING_CONTROL_CODE = 1002;
	/**
	 * Of these keys, only RENAME_SOURCE_EXTRA is read in this class; the participant id and
	 * waiting-room flag use literal keys in handleIntent.
	 */
	public static final String RENAME_EXTRA = "com.rendavo.android.mobileassistant.rename";
	public static final String FIRST_NAME_EXTRA = "com.rendavo.android.mobileassistant.firstname";
	public static final String LAST_NAME_EXTRA = "com.rendavo.android.mobileassistant.lastname";
	public static final String RENAME_SOURCE_EXTRA = "com.rendavo.android.mobileassistant.renamesource";
	private EditText m_edName;

	
	private View.OnClickListener m_onDoneListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String name = m_edName.getText().toString();
			// Needs both a participant id from the intent (empty by default) and a non-empty name.
			// Otherwise the same error alert is shown for either case. Both source branches make
			// the same request.
			if (m_partID.length() > 0 && !"".equals(name)) {
				if (m_renameSource == FROM_MEETING_CONTROL_CODE) {
					MeetingControl.getInstance().requestParticipantRename(m_partID, name);
				}
				else {
					MeetingControl.getInstance().requestParticipantRename(m_partID, name);
				}
				
				// No result is set, so a caller started for a result sees RESULT_CANCELED even
				// after a rename.
				finish();
			} else {
				String title = getString(R.string.Error);
				String message = getString(R.string.firstAndLastNameRequired);
				String buttontype = getString(R.string.BTNok);
				AlertMessage msg = new AlertMessage(RenameParticipantActivity.this, title, message, buttontype);
				msg.showAlert();
			}
		}
	};
	
	private View.OnClickListener m_onCancelListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};

	/**
	 * Stays empty until handleIntent finds an id extra, which keeps Done from sending a request.
	 */
	private String m_partID = new String();
	/**
	 * -1 marks that no source was supplied; it is also the default when the extra is absent.
	 */
	private int m_renameSource = -1;
	private boolean m_fromWaitingRoom = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.rename_participant);
		switchBackground();
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		m_edName = (EditText) findViewById(R.id.edit_name);
		TextView headlineText = (TextView) findViewById(R.id.secondary_header_bar_title);
		headlineText.setText(R.string.renameParticipant);

		ImageButton imgbtn = (ImageButton) findViewById(R.id.btn_done);
		imgbtn.setOnClickListener(m_onDoneListener);
		
		imgbtn = (ImageButton) findViewById(R.id.btn_cancel);
		imgbtn.setOnClickListener(m_onCancelListener);
		
	}
	
	@Override
	public void onResume() {
		super.onResume();

		// Registering before the check means an end broadcast arriving after the check is still
		// caught, and the check covers an end that happened while paused.
		registerForConferenceEndNotification();
		handleIntent();
		checkIfConferenceEnded();
		
		switchBackground();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// Paired with the registration in onResume, so the receiver is active only between resume
		// and pause.
		unregisterForConferenceEndNotification();
	}

	public void switchBackground() {
		Resources res = getResources();
		int colorRole = BrandManager.getInstance().getBackgroundColor();
		Drawable wallpaper = res.getDrawable(R.drawable.homescreen_tile);
		RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.rename_participant);
		// With an opaque brand color as the source, DST_ATOP keeps the tile's pixels where the
		// tile is opaque and fills its transparent areas with the color.
		wallpaper.setColorFilter(colorRole, PorterDuff.Mode.DST_ATOP);
		mainLayout.setBackground(wallpaper);
	}
	
	private void handleIntent() {
		Intent data = getIntent();
		
		String partID = data.getStringExtra("com.rendavo.android.mobileassistant.participantid");
		
		// Without an id the field and m_partID keep their earlier values, though the waiting-room
		// flag below is still read.
		if (partID != null) {
			m_partID = partID;
			m_renameSource = data.getIntExtra(RENAME_SOURCE_EXTRA, -1);
			
			ConferenceParticipant participant = null;
			if (m_renameSource == FROM_MEETING_CONTROL_CODE) {
				participant = MeetingControl.getInstance().getParticipantManager().getParticipant(m_partID);
			}
			else {
				participant = MeetingControl.getInstance().getParticipantManager().getParticipant(m_partID);
			}
			
			if (participant != null) {
				// A local participant is shown by name and others by display name. If the
				// participant is not found, the field is left unchanged.
				if (participant.isLocal()) {
					m_edName.setText(participant.getName().toString());
				}
				else {
					m_edName.setText(participant.getDisplayName().toString());
				}
			}
			
		}
		
		m_fromWaitingRoom = data.getBooleanExtra("com.rendavo.android.mobileassistant.fromwaitingroom", false);
		
	}
	
	
	private final BroadcastReceiver m_conferenceEndListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The filter registers only this action, so this check matches every delivered intent.
            if (action.equals("com.rendavo.android.mobileassistant.conference_ended")) {
            	RenameParticipantActivity.this.finish();
            	return;
            }
        }		
	};
	
	private void registerForConferenceEndNotification() {
        // clear any currently registered actions
        unregisterForConferenceEndNotification();

        // create a new filter with actions to listen for
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.rendavo.android.mobileassistant.conference_ended");

        // register the filter with brodcast manager
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        localBroadcastManager.registerReceiver(m_conferenceEndListener, filter);

	}
	
	private void unregisterForConferenceEndNotification() {
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        localBroadcastManager.unregisterReceiver(m_conferenceEndListener);		
	}
	
	private void checkIfConferenceEnded() {
		boolean bHaveMeeting = MeetingControl.getInstance().hasActiveMeeting();
		boolean bAreInCommunication = MeetingControl.getInstance().isCommunicationActive(null);
		
		// Either a missing meeting or inactive communication closes the screen. The receiver is
		// dropped first, although onPause will also unregister it.
		if (bHaveMeeting == false || bAreInCommunication == false) {
			// We had a meeting.  It ended without us knowing about it.
			unregisterForConferenceEndNotification();
			finish();
		}
	}	
	
	
}
