/*
 * Shows the progress screen for a call-me join, in which MeetingControl is asked to dial out to
 * the user's phone, and then hands the user to the meeting-control tabs. onCreate builds the
 * views. The first focus gain while the phone is idle runs startDialOut, which reads the passed
 * phone. startActualDialOut then picks a path from the verification-source extra, sets up
 * communication where needed and requests the dial-out. A local broadcast receiver, registered in
 * onResume and removed in onPause, turns dial-out and connection events into status text and
 * dialogs. The flags m_fromDialog and m_placedCall are shared by focus changes, dialogs and
 * onResume, and keep the dial-out from being requested twice.
 */
package com.rendavo.android.mobileassistant;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rendavo.android.mobileassistant.models.AccountManager;
import com.rendavo.android.mobileassistant.models.ConferenceHistory;
import com.rendavo.android.mobileassistant.models.ConferenceProfile;
import com.rendavo.android.mobileassistant.models.ConferenceProfileManager;
import com.rendavo.android.mobileassistant.models.RendavoAccount;
import com.rendavo.android.mobileassistant.models.Meeting;
import com.rendavo.android.mobileassistant.models.MeetingControl;
import com.rendavo.android.mobileassistant.models.Phone;
import com.rendavo.android.mobileassistant.models.UtilityManager;
import com.rendavo.android.mobileassistant.models.ValidationManagerResponse;
import com.rendavo.android.mobileassistant.models.VoipManager;
import com.rendavo.android.mobileassistant.models.communication.CommunicationManager;
import com.rendavo.android.mobileassistant.models.validation.BrandManager;
import com.rendavo.android.mobileassistant.models.validation.ValidationManager;
import com.rendavo.android.mobileassistant.models.validation.ValidationManagerListener;
import com.rendavo.android.mobileassistant.util.LoggerUtils;
import com.rendavo.android.mobilemeet.R;

import daldario.log.Logger;

public class ServerDialOutActivity extends PassProtectedActivity implements
		ValidationManagerListener {

	/**
	 * Read from the instanceid extra in startActualDialOut, with -1 as the default; a positive
	 * value lets the conference code come from a Meeting when no profile id was passed.
	 */
	private int m_instanceID = -1;
	/**
	 * Set from the passed Phone's dial string in startDialOut; startActualDialOut returns at once
	 * while it is still null.
	 */
	private String m_phoneNumber = null;
	/**
	 * Static so the static getIsReconnect can read it; it holds the intent of the most recently
	 * created instance and stays null until onCreate has run.
	 */
	private static Intent m_intent;
	/**
	 * Marks that a dialog or a dial-out has just taken focus; the next focus gain sees it, skips
	 * dialing and resets it to false.
	 */
	private boolean m_fromDialog = false;
	/**
	 * Set once startActualDialOut gets past its null check; it blocks further dial-outs on focus
	 * gain and makes onResume hand off to meeting control. The dial_out_failed broadcast and
	 * showFailedDialog clear it.
	 */
	private boolean m_placedCall = false;
	/**
	 * Set by disconnectSelf so the conference_ended broadcast the user caused does not raise the
	 * "disconnected" dialog.
	 */
	private boolean disconnectClicked = false;

	/**
	 * Taken from the securitycode extra and passed with every requestDialoutSelf call.
	 */
	private String m_securityCode;

	private ProgressBar m_progressBar;

	private TextView m_tvTitle;
	private TextView m_tvUpdates;
	/**
	 * Wait label, hidden by updateStatusText when removeWait is true and by the on-hold status.
	 */
	private TextView m_tvWait;

	/**
	 * Looked up only when an on-hold status arrives, so it stays null until then and later uses
	 * check for null.
	 */
	private TextView m_callMeWait;
	private ImageView m_joinType;
	private ImageButton m_disconnect;

	private static final String className = "ServerDialOutActivity";
	/**
	 * Tag set handed to Logger with every connection warning logged here.
	 */
	private static final String[] WARNING_TAGS = new String[] {className, "mm.warn", "mm.warning" };
	
	/***************************************************************************
	 * Overrides the onCreate method of the underlying activity.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the screen on while the user waits for the call.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.account_verification);
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		getSupportActionBar().hide();
		// Runs after setContentView because it looks up the verification layout.
		switchBackground();

		m_tvTitle = (TextView) findViewById(R.id.tvTitle);
		m_tvTitle.setText(R.string.Meeting);
		m_tvUpdates = (TextView) findViewById(R.id.status_updates);
		m_tvUpdates.setText(R.string.statusUpdateHolder);

		m_tvWait = (TextView) findViewById(R.id.label_add_account_wait);

		m_progressBar = (ProgressBar) findViewById(R.id.progress_verify_account);

		m_joinType = (ImageView) findViewById(R.id.join_type_icon);
		m_joinType.setBackground(getResources().getDrawable(
				R.drawable.connecting_handset));

		m_disconnect = (ImageButton) findViewById(R.id.button_hang_up);
		m_disconnect.setVisibility(View.VISIBLE);
		// The hang-up button disconnects and closes the screen through m_onHangUpClick.
		m_disconnect.setOnClickListener(m_onHangUpClick);

		// Publishes this instance's intent for getIsReconnect.
		m_intent = getIntent();

		((TextView) findViewById(R.id.tvTitle)).setBackground(new ColorDrawable(
				Color.parseColor("#222222")));

	}

	/***************************************************************************
	 * Overrides the onResume method of the underlying activity.
	 */
	@Override
	public void onResume() {
		super.onResume();

		// Paired with the unregister in onPause, so broadcasts are handled only while this screen
		// is in the foreground.
		registerForNotifications();
		switchBackground();

		// Coming back after a call was placed, for example from the phone's call screen, goes
		// straight to meeting control, and this activity finishes.
		if (m_placedCall) {
			goToMeetingControl();
		}

	}

	/***************************************************************************
	 * Overrides the onPause method of the underlying activity.
	 */
	@Override
	protected void onPause() {
		unregisterForNotifications();
		super.onPause();
	}

	/***************************************************************************
	 * Overrides the onStop method of the underlying activity.
	 */
	@Override
	protected void onStop() {
		super.onStop();
	}

	/***************************************************************************
	 * Overrides the onWindowFocusChanged method of the underlying activity.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Acts only when focus is gained, not when it is lost.
		if (hasFocus) {
			// Defaults to in use, so failing to read the call state blocks the dial-out rather
			// than risking a call-me during a live call.
			boolean phoneInUse = true;
			try {
				TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
				// check if the phone is in call state, in this case
				// don't connect a call via callmeback!!
				phoneInUse = TelephonyManager.CALL_STATE_OFFHOOK == tm
						.getCallState()
						|| TelephonyManager.CALL_STATE_RINGING == tm
								.getCallState();
			} catch (Exception e) {
				phoneInUse = true;
			}

			// Dials only when no dialog just closed, the phone is idle and no call was placed. On
			// a first focus with an idle phone the values are false, false, false, so the dial-out
			// starts and m_fromDialog becomes true; the next focus gain then only resets the flag.
			// Later repeats are harmless because startDialOut clears its extra.
			if (!m_fromDialog && !phoneInUse && !m_placedCall) {
				startDialOut();
				m_fromDialog = true;
			} else {
				m_fromDialog = false;
			}
		}

	}

	/**
	 * Tints the homescreen_tile drawable with a brand color and sets it as the screen background.
	 * The color is tied to the conference when the last validation response carries a conference
	 * code, and is the default brand color otherwise.
	 */
	public void switchBackground() {
		ValidationManagerResponse response = ValidationManager.getInstance()
				.getLastValidationResponse();

		if (response != null && response.getConfCode() != null) {

			String confCode = response.getConfCode();
			Resources res = getResources();
			int color;

			color = BrandManager.getInstance().getBackgroundColorForConference(
					confCode);

			Drawable rect = res.getDrawable(R.drawable.homescreen_tile);
			RelativeLayout rl = (RelativeLayout) findViewById(R.id.verification);
			// The brand color is applied as a DST_ATOP color filter on the tile drawable.
			rect.setColorFilter(color, PorterDuff.Mode.DST_ATOP);
			rl.setBackground(rect);

		} else {

			Resources res = getResources();
			int color = BrandManager.getInstance().getBackgroundColor();

			Drawable rect = res.getDrawable(R.drawable.homescreen_tile);
			RelativeLayout rl = (RelativeLayout) findViewById(R.id.verification);
			rect.setColorFilter(color, PorterDuff.Mode.DST_ATOP);
			rl.setBackground(rect);

		}
	}

	/**
	 * True only when the verification-source extra equals the Reconnect ordinal; the -1 default
	 * never matches, since ordinals start at 0. Needs onCreate to have run, because m_intent is
	 * null before that.
	 */
	public static boolean getIsReconnect() {

		return m_intent.getIntExtra("com.rendavo.android.mobileassistant.verificationsource",
				-1) == (AccountVerificationActivity.VerificationSource.Reconnect
				.ordinal());

	}

	/***************************************************************************
	 * Overrides the onBackPressed method of the underlying Activity.
	 ***************************************************************************
	 */
	@Override
	public void onBackPressed() {
		// Back ends the meeting connection and any VoIP call before closing, rather than leaving
		// it running.
		disconnectSelf();
		finish();
	}

	/**
	 * Reuses the last meeting intent from MeetingControl, points it at TabsMeetingControlActivity
	 * and finishes this screen. With no MeetingControl instance it just finishes.
	 */
	protected void goToMeetingControl() {

		if (MeetingControl.getInstance() != null) {
			Intent i = MeetingControl.getInstance().getLastIntentForMeeting();

			Intent previousIntent = getIntent();
			int verificatinSource = previousIntent.getIntExtra(
					"com.rendavo.android.mobileassistant.verificationsource", -1);
			i.setClass(this, TabsMeetingControlActivity.class);

			// setFlags replaces any flags already on the reused intent.
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// Tells meeting control it is in reconnect mode when this screen was opened for a
			// reconnect.
			if (verificatinSource == AccountVerificationActivity.VerificationSource.Reconnect
					.ordinal()) {
				// to indicate to meeting control that we are in reconnect mode
				i.putExtra("com.rendavo.android.mobileassistant.reconnect",
						true);
			}
			startActivity(i);
			finish();
		} else {
			finish();
		}
	}

	/***************************************************************************
	 * Updates the status text.
	 * 
	 * @param text
	 *            The status message
	 * @param removeWait
	 *            Whether the wait message should be removed
	 ***************************************************************************
	 */
	private void updateStatusText(String text, boolean removeWait) {

		// Null or empty text leaves the previous status on screen.
		if (text == null || text.length() <= 0)
			return;

		// Each status is shown after the statusUpdates prefix string.
		text = getString(R.string.statusUpdates) + text;
		m_tvUpdates.setText(text);
		if (removeWait) {
			m_tvWait.setVisibility(View.INVISIBLE);
			m_progressBar.setVisibility(View.INVISIBLE);
		}

	}

	/***************************************************************************
	 * Registers for notifications like AtlasState.
	 ***************************************************************************
	 */
	private void registerForNotifications() {

		// Unregisters first, because LocalBroadcastManager would otherwise hold a second
		// registration of the same receiver if this ran twice.
		unregisterForNotifications();

		IntentFilter intentFilter = new IntentFilter();
		intentFilter
				.addAction("com.rendavo.android.mobileassistant.connection_established");
		intentFilter
				.addAction("com.rendavo.android.mobileassistant.connection_failed");
		intentFilter
				.addAction("com.rendavo.android.mobileassistant.dial_out_succeded");
		intentFilter.addAction("com.rendavo.android.mobileassistant.dial_out_failed");
		intentFilter
				.addAction("com.rendavo.android.mobileassistant.dial_out_state_changed");
		intentFilter.addAction("com.rendavo.android.mobileassistant.conference_ended");
		intentFilter.addAction("com.rendavo.android.mobileassistant.connection_process_stalled");

		intentFilter.addAction("session.audio.status");

		LocalBroadcastManager.getInstance(this).registerReceiver(m_onDialOutStateChanged, intentFilter);

	}

	/***************************************************************************
	 * Unregisters for notifications like AtlasState.
	 ***************************************************************************
	 */
	private void unregisterForNotifications() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(m_onDialOutStateChanged);
	}

	/***************************************************************************
	 * Receives Dial-Out and Atlas events.
	 */
	private final BroadcastReceiver m_onDialOutStateChanged = new BroadcastReceiver() {
		// Dispatches on the action. Dial-out events update the status and icon, failures choose a
		// dialog, and ended or stalled connections prompt the user where to go next.
		@Override
		public void onReceive(Context context, Intent intent) {

			String action;
			String status;
			String statusWithSubstitution;
			int errorCode;
			String errorMessage;
			CommunicationManager communication = CommunicationManager
					.getInstance();
			// Read once per broadcast; only the conference_ended branch uses it.
			CommunicationManager.AtlasState state = communication
					.getAtlasState();

			action = intent.getAction();

			if (action
					.equals("com.rendavo.android.mobileassistant.dial_out_state_changed")) {
				status = intent
						.getStringExtra("com.rendavo.android.mobileassistant.dial_out_status_extra");

				// The status extra is compared with the localized OnHold string, so it must carry
				// exactly that text to show the waiting icon and the call-me warning.
				if (status.equals(getString(R.string.OnHold))) {
					m_tvUpdates.setText(R.string.waitingForDoorLock);
					m_joinType.setBackground(getResources().getDrawable(
							R.drawable.connecting_waiting));
					m_callMeWait = (TextView) findViewById(R.id.label_call_me_warning);
					m_callMeWait.setVisibility(View.VISIBLE);
					m_tvWait.setVisibility(View.GONE);

					// The warning names the passed phone in its UI form, so a passed phone must
					// exist when an on-hold status arrives.
					String phoneNumber = UtilityManager.getInstance()
							.getPassedPhone().toUIString();
					String statusMessage = String.format(
							getString(R.string.callMeDelayTip), phoneNumber);
					m_callMeWait.setText(statusMessage);

				} else {
					// Any other status is shown as text with the wait label kept visible, and the
					// handset icon is restored.
					updateStatusText(status, false);
					m_joinType.setBackground(getResources().getDrawable(
							R.drawable.connecting_handset));
					if (m_callMeWait != null)
						m_callMeWait.setVisibility(View.GONE);
					m_tvWait.setVisibility(View.VISIBLE);
				}
			} else if (action
					.equals("com.rendavo.android.mobileassistant.dial_out_succeded")) {
				status = intent
						.getStringExtra("com.rendavo.android.mobileassistant.dial_out_status_extra");
				// On success the status is shown and the wait spinner hidden; the move to meeting
				// control happens in onResume through m_placedCall.
				updateStatusText(status, true);

			} else if (action
					.equals("com.rendavo.android.mobileassistant.dial_out_failed")) {
				status = intent
						.getStringExtra("com.rendavo.android.mobileassistant.dial_out_status_extra");
				updateStatusText(status, true);
				// Cleared so onResume does not hand off to meeting control after a failed call.
				m_placedCall = false;
				Log.i("debug", "failed with message " + status);
				// Only the exact status text "Rejected Phone Number" picks the rejected-number
				// dialog; any other failure shows the generic failed dialog.
				if ("Rejected Phone Number".equals(status)) { // ECC
				showEccDialog();
				} else {
				showFailedDialog();
				}

			} else if (action
					.equals("com.rendavo.android.mobileassistant.connection_established")) {
				status = getString(R.string.connectionEstablished);
				updateStatusText(status, false);

			} else if (action
					.equals("com.rendavo.android.mobileassistant.connection_failed")) {
				statusWithSubstitution = getString(R.string.connectionFailed);

				// A code of 0 or less counts as absent. With code 503 and message "Busy" the text
				// becomes connectionFailed + " : 503 Busy". The three cases with a code, a message
				// or both are logged as warnings; the plain case only updates the status.
				errorCode = communication.getErrorCode();
				errorMessage = communication.getErrorMessage();
				if (errorCode > 0 && errorMessage != null) {
					statusWithSubstitution += " : " + String.valueOf(errorCode)
							+ " " + errorMessage;
					Logger.defaultLogger.log(WARNING_TAGS, "Error Connecting to Atlas : {0}", statusWithSubstitution);
					updateStatusText(statusWithSubstitution, true);
				} else if (errorCode > 0) {
					statusWithSubstitution += " : " + String.valueOf(errorCode);
					Logger.defaultLogger.log(WARNING_TAGS, "Error Connecting to Atlas : {0}", statusWithSubstitution);
					updateStatusText(statusWithSubstitution, true);
				} else if (errorMessage != null) {
					statusWithSubstitution += " : " + errorMessage;
					Logger.defaultLogger.log(WARNING_TAGS, "Error Connecting to Atlas : {0}", statusWithSubstitution);
					updateStatusText(statusWithSubstitution, true);
				} else {
					updateStatusText(statusWithSubstitution, true);
				}

				// The conference_full extra defaults to 0. Any negative value sets the meetingFull
				// status, but only the code matched in showFullDialog also raises a dialog.
				errorCode = intent.getIntExtra(
						"com.rendavo.android.mobileassistant.conference_full", 0);
				if (errorCode < 0) {
					showFullDialog(errorCode);
					updateStatusText(getString(R.string.meetingFull), true);
				}

			} else if (action
					.equals("com.rendavo.android.mobileassistant.conference_ended")) {
				// Warns only when the connection was past Connecting and the user did not
				// disconnect from this screen.
				if ((state != CommunicationManager.AtlasState.Connecting)
						&& !disconnectClicked) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							ServerDialOutActivity.this);
					builder.setMessage(
							getString(R.string.DisconnectedFromMeeting))
							.setCancelable(false)
							.setNegativeButton(getString(R.string.BTNok),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog, int id) {
											// Otherwise launch main activity.
											finish();
											Intent tab = new Intent(
													ServerDialOutActivity.this,
													TabsActivity.class);
											// Clear-top returns to an existing TabsActivity rather
											// than stacking a new one.
											tab.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
											startActivity(tab);
										}

									});

					AlertDialog alert = builder.create();
					alert.show();
				}
			} else if (action
					.equals("com.rendavo.android.mobileassistant.connection_process_stalled")) {

				// Both buttons request a self-disconnect and reopen StartJoinMeetingActivity with
				// the last meeting intent. Dial In also sets verificationtokenresult to false and
				// from_dialog to true, while Retry passes the intent unchanged.
				AlertDialog.Builder builder = new AlertDialog.Builder(
						ServerDialOutActivity.this);
				builder.setTitle(getString(R.string.ErrorConnectionStalled));
				builder.setMessage(getString(R.string.connectionProcessStalledDescription));
				builder.setPositiveButton(getString(R.string.DialIn),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								m_fromDialog = true;

								CommunicationManager.getInstance()
										.requestDisconnectSelf();
								Intent i = MeetingControl.getInstance()
										.getLastIntentForMeeting();
								i.setClass(ServerDialOutActivity.this,
										StartJoinMeetingActivity.class);
								i.putExtra(
										"com.rendavo.android.mobileassistant.verificationtokenresult",
										false);
								i.putExtra("com.rendavo.android.mobileassistant.from_dialog", true);
								startActivity(i);
								finish();
								dialog.dismiss();
							}
						});
				builder.setNegativeButton(getString(R.string.BTNretry),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								m_fromDialog = true;
								CommunicationManager.getInstance()
										.requestDisconnectSelf();
								Intent i = MeetingControl.getInstance()
										.getLastIntentForMeeting();
								i.setClass(ServerDialOutActivity.this,
										StartJoinMeetingActivity.class);
								startActivity(i);
								finish();
								dialog.dismiss();
							}
						});
				// Set before showing, so the focus change the dialog causes does not trigger a
				// dial-out.
				m_fromDialog = true;
				builder.show();
			}
		}
	};

	/**
	 * Hang-up button: same teardown as the back key.
	 */
	private View.OnClickListener m_onHangUpClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			disconnectSelf();
			finish();
		}
	};

	/***************************************************************************
	 * Starts the dial-out sequence.
	 ***************************************************************************
	 */
	private void startDialOut() {
		Intent intent = getIntent();
		// Dials only when the caller marked a passed phone on the intent.
		boolean hasPhoneToPass = intent.getBooleanExtra(
				"com.rendavo.android.mobileassistant.has_phone_to_pass", false);

		if (hasPhoneToPass) {
			Phone phone = UtilityManager.getInstance().getPassedPhone();
			if (phone != null) {
				m_phoneNumber = phone.toDialString();
				startActualDialOut();
			}
			// Cleared on the activity's own intent even when no phone was found, so later focus
			// gains cannot start a second dial-out.
			intent.putExtra("com.rendavo.android.mobileassistant.has_phone_to_pass", false);
		}

	}

	/***************************************************************************
	 * Dials-out to the number.
	 ***************************************************************************
	 */
	private void startActualDialOut() {
		if (m_phoneNumber == null)
			return;
		// Set before the online check; showFailedDialog clears it again on the offline path when
		// it shows its dialog.
		m_placedCall = true;

		CommunicationManager comManager = CommunicationManager.getInstance();
		// With no network the failed dialog appears and nothing is requested.
		if (!comManager.isOnline(this)) {
			showFailedDialog();
			return;
		}
		Intent intent = getIntent();

		int verificationSource = intent.getIntExtra(
				"com.rendavo.android.mobileassistant.verificationsource", -1);
		m_instanceID = intent.getIntExtra(
				"com.rendavo.android.mobileassistant.instanceid", -1);

		m_securityCode = intent
				.getStringExtra("com.rendavo.android.mobileassistant.securitycode");

		MeetingControl meetingControl = MeetingControl.getInstance();
		Meeting meeting = new Meeting(m_instanceID);
		ConferenceProfile conferenceProfile = null;
		long billingRefId = -1;
		long billingRefId2 = -1;
		String billingCode1 = "";
		String billingCode2 = "";

		// Positive billing reference ids are resolved to codes through the active account. Any
		// exception along that chain, such as no active account or an unknown id, leaves the code
		// as an empty string.
		billingRefId = getIntent().getLongExtra(
				"com.rendavo.android.mobileassistant.billrefid", -1);
		billingRefId2 = getIntent().getLongExtra(
				"com.rendavo.android.mobileassistant.billrefid2", -1);
		if (billingRefId > 0) {
			try {
				billingCode1 = AccountManager.getInstance().getActiveAccount()
						.getBillingReferenceManager()
						.getBillingReferenceById(billingRefId)
						.getReferenceCode();

			} catch (Exception ignored) {
			}
		}

		if (billingRefId2 > 0) {
			try {
				billingCode2 = AccountManager.getInstance().getActiveAccount()
						.getBillingReferenceManager()
						.getBillingReferenceById(billingRefId2)
						.getReferenceCode();

			} catch (Exception ignored) {
			}
		}
		// Three paths follow: StartMeeting uses the meeting's start account, Reconnect dials at
		// once, and any other source resolves a conference profile first.
		if (verificationSource == AccountVerificationActivity.VerificationSource.StartMeeting
				.ordinal()) {
			RendavoAccount account;
			account = meeting.getStartAccount();
			if (account != null) {
				// If communication is already active for the last validation response, the
				// dial-out is requested without setting up communication again.
				if (meetingControl
						.isCommunicationActive(ValidationManager.getInstance()
								.getLastValidationResponse())) {
					meetingControl.requestDialoutSelf(m_phoneNumber,
							m_securityCode, billingCode1, billingCode2,
							TabsMeetingControlActivity.class);
					return;
				}

				boolean result = MeetingControl.getInstance()
						.initCommunicationInfo(
								ValidationManager.getInstance()
										.getLastValidationResponse(),
								new ConferenceProfile(account));
				// When setup succeeds the dial-out is requested. When it fails with an error
				// message, the status shows connectionFailed plus that message and no dialog
				// appears.
				if (result) {
					meetingControl.requestDialoutSelf(m_phoneNumber,
							m_securityCode, billingCode1, billingCode2,
							TabsMeetingControlActivity.class);
					return;
				} else {
					String errorMessage = comManager.getErrorMessage();
					if (errorMessage != null) {
						Logger.defaultLogger.log(WARNING_TAGS, "Error Connecting to Atlas : {0}", errorMessage);
						updateStatusText(
								getString(R.string.connectionFailed)
										+ errorMessage, true);
						return;
					}
				}
			}

			// Reached when there is no start account, or setup failed without an error message.
			showFailedDialog();
		} else if (verificationSource == AccountVerificationActivity.VerificationSource.Reconnect
				.ordinal()) {
			// Reconnect assumes communication is already set up and requests the dial-out
			// directly.
			meetingControl.requestDialoutSelf(m_phoneNumber, m_securityCode,
					billingCode1, billingCode2,
					TabsMeetingControlActivity.class);
			return;

		} else {

			long profileId;
			long historyId;
			boolean result;

			// The profile is looked for in order: the cached profile for a positive profileid,
			// then the Meeting's conference code for a positive instance id, then the profile of a
			// positive historyid.
			profileId = intent.getLongExtra(
					"com.rendavo.android.mobileassistant.profileid", -1);
			if (profileId > 0) {
				ConferenceProfileManager conferenceProfileManager = ConferenceProfileManager
						.getInstance();
				conferenceProfile = conferenceProfileManager
						.getProfileByIdFromCache(profileId);

			} else {
				if (m_instanceID > 0) {

					String conferenceCode;

					conferenceCode = meeting.getConferenceCode();
					conferenceProfile = new ConferenceProfile();
					conferenceProfile.setConferenceCode(conferenceCode);
				} else {

					historyId = intent.getLongExtra(
							"com.rendavo.android.mobileassistant.historyid", -1);
					if (historyId > 0) {

						ConferenceHistory history;
						// try to find profile or history with given id
						ConferenceProfileManager conferenceProfileManager = ConferenceProfileManager
								.getInstance();
						history = conferenceProfileManager
								.getHistoryById(historyId);
						if (history != null) {
							conferenceProfile = history.getProfile();
						}
					}
				}
			}

			if (conferenceProfile != null) {

				if (meetingControl
						.isCommunicationActive(ValidationManager
								.getInstance().getLastValidationResponse())) {
					meetingControl.requestDialoutSelf(m_phoneNumber,
							m_securityCode, billingCode1, billingCode2,
							TabsMeetingControlActivity.class);
					return;
				}

				// Setup receives a new ConferenceProfile built from the found one, then the same
				// success and failure handling as the StartMeeting path follows.
				result = MeetingControl
						.getInstance()
						.initCommunicationInfo(
								ValidationManager.getInstance()
										.getLastValidationResponse(),
								new ConferenceProfile(conferenceProfile));
				if (result) {
					meetingControl.requestDialoutSelf(m_phoneNumber,
							m_securityCode, billingCode1, billingCode2,
							TabsMeetingControlActivity.class);
					return;
				} else {
					String errorMessage = comManager.getErrorMessage();
					if (errorMessage != null) {
						Logger.defaultLogger.log(WARNING_TAGS, "Error Connecting to Atlas : {0}", errorMessage);
						updateStatusText(
								getString(R.string.connectionFailed)
										+ errorMessage, true);
						return;
					}
				}
			} else {
				// With no profile found the warning is logged and the failed dialog follows.
				Logger.defaultLogger.log(WARNING_TAGS, "Profile is NULL");
			}
			showFailedDialog();
		}
	}

	/***************************************************************************
	 * Shows an indication of a full meeting.
	 * 
	 * @param errorCode
	 *            The error code received
	 ***************************************************************************
	 */
	private void showFullDialog(int errorCode) {
		// Only this code gets a dialog; any other negative code shows just the meetingFull status
		// set by the caller.
		if (errorCode == -121) {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					ServerDialOutActivity.this);
			builder.setTitle(getString(R.string.meetingFull));
			builder.setMessage(getString(R.string.meetingFullMessage));
			builder.setNegativeButton(getString(R.string.BTNok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// OK closes this screen; the dialog cannot be cancelled, so this is
							// its only exit.
							m_fromDialog = true;
							finish();
							dialog.dismiss();
						}
					});

			m_fromDialog = true;
			builder.setCancelable(false);
			builder.show();
		}

	}

	/**
	 * Shows the dialog only when communication is not active for the last validation response;
	 * otherwise nothing happens and m_placedCall keeps its value. Dial In opens
	 * StartJoinMeetingActivity with verificationtokenresult false and from_dialog true, while
	 * Retry sets verificationtokenresult to true.
	 */
	private void showFailedDialog() {
		CommunicationManager communicationManager = CommunicationManager
				.getInstance();
		if (!communicationManager
				.isCommunicationActive(ValidationManager.getInstance()
						.getLastValidationResponse())) {

			AlertDialog.Builder builder = new AlertDialog.Builder(
					ServerDialOutActivity.this);
			builder.setTitle(R.string.callMeUnavailable);
			builder.setMessage(R.string.callMeError);
			builder.setPositiveButton(getString(R.string.DialIn),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							m_fromDialog = true;
							dialog.dismiss();

							Intent i = MeetingControl.getInstance()
									.getLastIntentForMeeting();
							i.setClass(ServerDialOutActivity.this,
									StartJoinMeetingActivity.class);
							i.putExtra(
									"com.rendavo.android.mobileassistant.verificationtokenresult",
									false);
							i.putExtra("com.rendavo.android.mobileassistant.from_dialog", true);
							startActivity(i);
							finish();
						}
					});
			builder.setNegativeButton(getString(R.string.BTNretry),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							m_fromDialog = true;
							dialog.dismiss();

							Intent i = MeetingControl.getInstance()
									.getLastIntentForMeeting();
							i.setClass(ServerDialOutActivity.this,
									StartJoinMeetingActivity.class);
							i.putExtra(
									"com.rendavo.android.mobileassistant.verificationtokenresult",
									true);
							startActivity(i);
							finish();
						}
					});
			m_fromDialog = true;
			// Cleared so a later onResume does not treat the failed attempt as a placed call.
			m_placedCall = false;
			builder.setCancelable(false);
			builder.show();

		}

	}

	// ECC RELATED CODE

	private void showEccDialog() {

		// The rejected-number dialog has only one exit: OK reopens StartJoinMeetingActivity from
		// the last meeting intent with the same extras as the Dial In choice.
		AlertDialog.Builder builder = new AlertDialog.Builder(
				ServerDialOutActivity.this);
		builder.setTitle(getString(R.string.rejectedNumber));
		builder.setMessage(getString(R.string.rejectedNumber));
		builder.setPositiveButton(getString(R.string.BTNok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						m_fromDialog = true;
						dialog.dismiss();

						Intent i = MeetingControl.getInstance()
								.getLastIntentForMeeting();
						i.setClass(ServerDialOutActivity.this,
								StartJoinMeetingActivity.class);
						i.putExtra("com.rendavo.android.mobileassistant.verificationtokenresult",
								false);
						i.putExtra("com.rendavo.android.mobileassistant.from_dialog", true);
						startActivity(i);
						finish();
					}
				});
		// Set before showing so the focus change does not start a dial-out.
		m_fromDialog = true;
		builder.setCancelable(false);
		builder.show();

	}

	/***************************************************************************
	 * Overrides the onContextItemSelected method of the underlying Activity.
	 ***************************************************************************
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent = new Intent(this, TabsActivity.class);
		// Looked up before the switch, so a conference profile must exist even for the cancel
		// item; a null code is logged as "none".
		String conferencecode = MeetingControl.getInstance()
				.getConferenceProfile().getConferenceCode();

		switch (item.getItemId()) {

		case R.id.hang_up_mnu_item:
			LoggerUtils.logFeatureUsage(
					conferencecode == null ? "none" : conferencecode,
					"disconnect self clicked", "true");

			// Hang up tears down both the meeting and VoIP, then closes.
			this.disconnectSelf();
			finish();
			return true;
		case R.id.disconnect_voip_mnu_item:
			LoggerUtils.logFeatureUsage(
					conferencecode == null ? "none" : conferencecode,
					"disconnect audio clicked", "true");

			// Disconnect audio ends the VoIP call if one is active and otherwise disconnects
			// through MeetingControl; the screen stays open either way.
			if (VoipManager.getInstance().isVoIPActive()) {
				VoipManager.getInstance().endCall();
			} else {
				MeetingControl.getInstance().disconnectSelf();
			}
			return true;
		case R.id.cancel_mnu_item:
			// Cancel only consumes the selection.
			return true;
		}

		return super.onContextItemSelected(item);
	}

	/***************************************************************************
	 * Overrides the onCreateContextMenu method of the underlying Activity.
	 ***************************************************************************
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		// Builds the menu only for the hang-up button and always shows the VoIP disconnect item.
		if (v == m_disconnect) {
			MenuInflater mi = getMenuInflater();
			mi.inflate(R.menu.disconnect_context_mnu, menu);
			MenuItem mnu = menu.findItem(R.id.disconnect_voip_mnu_item);
			if (mnu != null) {
				mnu.setVisible(true);
			}
			menu.setHeaderTitle(R.string.pleaseChoose);
			menu.setHeaderIcon(R.drawable.menu_icon_more);

		}
	}

	void disconnectSelf() {
		// Set first so the conference_ended broadcast caused by this disconnect does not show the
		// "disconnected" dialog.
		disconnectClicked = true;
		MeetingControl.getInstance().disconnectSelf();
		// VoIP is ended only when active, after the meeting disconnect has been requested.
		if (VoipManager.getInstance().isVoIPActive()) {
			VoipManager.getInstance().endCall();
		}
	}

	@Override
	public void onErrorReceived(ValidationManager manager) {

	}
}
