/*
 * Shows a waiting screen whose message is chosen by the int extra PARTICIPANT_WAITING_REASON;
 * NO_CONNECTION also hides the progress bar. Back presses go to the parent activity when this one
 * is embedded in another activity. When it stands alone, back finishes it only for NO_CONNECTION.
 */
package com.rendavo.android.mobileassistant;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.rendavo.android.mobilemeet.R;

public class WaitingParticipantRoomActivity extends PinProtectedActivity
{
	public static final String PARTICIPANT_WAITING_REASON = "com.rendavo.android.mobileassistant.waiting_reason";
	public static final int WAITING_LOCKED_DOOR = 1;
	public static final int WAITING_FOR_LEADER = 2;
	public static final int NO_CONNECTION = 3;
	public static final int SUB_CONFERENCE = 4;
	
	private WaitingParticipantRoomActivity m_me;

	private ProgressBar m_progressBar;
    private TextView m_tvVerification;
	private TextView m_tvWait;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	
		this.m_me = this;
		
		this.setContentView(R.layout.meeting_control_participant_waiting_room);
		
		m_progressBar = (ProgressBar)findViewById(R.id.progress_verify_account);
		m_tvVerification = (TextView)findViewById(R.id.label_add_account_verify);
		
		// A missing extra yields -1, which falls to the default door-lock message, the same text
		// WAITING_LOCKED_DOOR shows.
		int reason = getIntent().getIntExtra(PARTICIPANT_WAITING_REASON, -1);
		
		switch (reason)
		{
			case WAITING_LOCKED_DOOR:
				m_tvVerification.setText(R.string.waitingForDoorLock);
			break;
			
			case WAITING_FOR_LEADER:
				m_tvVerification.setText(R.string.waitingForModerator);
			
			break;
			
			case SUB_CONFERENCE:
				m_tvVerification.setText(R.string.subConferenceMessage);
			break;
			
			case NO_CONNECTION:
				// No progress is shown here, since nothing is pending without a connection.
				m_progressBar.setVisibility(View.GONE);
				m_tvVerification.setText("No data connection. Please check your cellular data connection or connect to a Wi-Fi network.");
			break;
			
			default:
				m_tvVerification.setText(R.string.waitingForDoorLock);
			break;
		}
	}
	
	@Override
	public void onBackPressed()
	{
		// When this activity is embedded inside another one, the parent decides what back does.
		Activity parent = getParent();
		
		if (parent != null)
		{
			parent.onBackPressed();
		}
		else
		{
			int reason = getIntent().getIntExtra(PARTICIPANT_WAITING_REASON, -1);
			
			// Any other reason ignores back when standalone, so the screen stays open until
			// something else closes it.
			if (reason == NO_CONNECTION)
				this.finish();
		}
	}
}
