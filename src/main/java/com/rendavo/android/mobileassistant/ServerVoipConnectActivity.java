/*
 * Runs the screen shown while a VoIP call into a meeting is being set up, then hands off to the
 * meeting-control screen once the call connects. On the first resume it registers two local
 * broadcast receivers, builds a conference profile from the launching intent's extras (start,
 * reconnect, or join by saved profile, meeting record or history entry), and asks VoipManager to
 * connect. The receivers turn connection and call events into status text, failure dialogs, or the
 * hand-off. m_oneShotFlag, m_registered and m_reregisterOnResume let onStop and onResume drop and
 * restore the receivers without dialing a second time. Speaker and keypad controls appear only
 * while VoipManager reports VoIP active, and keypad presses are sent as DTMF.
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
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rendavo.android.mobileassistant.models.AccountManager;
import com.rendavo.android.mobileassistant.models.AppClass;
import com.rendavo.android.mobileassistant.models.ConferenceHistory;
import com.rendavo.android.mobileassistant.models.ConferenceProfile;
import com.rendavo.android.mobileassistant.models.ConferenceProfileManager;
import com.rendavo.android.mobileassistant.models.RendavoAccount;
import com.rendavo.android.mobileassistant.models.Meeting;
import com.rendavo.android.mobileassistant.models.MeetingControl;
import com.rendavo.android.mobileassistant.models.ValidationManagerResponse;
import com.rendavo.android.mobileassistant.models.VoipManager;
import com.rendavo.android.mobileassistant.models.communication.CommunicationManager;
import com.rendavo.android.mobileassistant.models.validation.BrandManager;
import com.rendavo.android.mobileassistant.models.validation.ValidationManager;
import com.rendavo.android.mobileassistant.models.validation.ValidationManagerListener;
import com.rendavo.android.mobileassistant.voipclient.SoftphoneManager;
import com.rendavo.android.mobilemeet.R;

import daldario.log.Logger;

import it.sephiroth.demo.slider.widget.MultiDirectionSlidingDrawer;

/**
 * The order of calls is onCreate (views), onResume (background, audio route, startVoipConnect),
 * then broadcasts that drive the rest; every exit path goes through finish, usually via
 * cancelVoipConnect.
 */
public class ServerVoipConnectActivity extends PassProtectedActivity implements ValidationManagerListener {

    /**
     * Boolean extra key put on the intent sent to TabsMeetingControlActivity when this screen was
     * opened with the Reconnect verification source.
     */
    public static final String RECONNECT = "com.rendavo.android.mobileassistant.reconnect";

    private static final String className = ServerVoipConnectActivity.class.getSimpleName();
    /**
     * Tag sets passed to Logger; INFO_TAGS covers progress and failure logging, while WARNING_TAGS
     * is used only for the not-online case in startActualVoipConnect.
     */
    private static final String[] INFO_TAGS = { className, "mm.start.info", "mm.info" };
    private static final String[] WARNING_TAGS = { className, "mm.start.warning", "mm.warning" };

    /**
     * Digits 0 to 9 sit at their own index in m_padButtons, so star and pound take the two slots
     * after them in the 12-element array.
     */
    public static final int STAR_INDEX = 10;
    public static final int POUND_INDEX = 11;

    private ImageButton m_speakerButton;
    private ImageButton m_phonePadButton;
    private TextView m_keypadLabel;
    private TextView m_speakerLabel;
    private MultiDirectionSlidingDrawer m_keypadContainer;
    private ImageButton m_btHangUp;
    private ProgressBar m_progressBar;
    private ImageView m_joinType;
    private TextView m_tvUpdates;
    private TextView m_tvWait;
    /**
     * Filled from the instanceid extra in startActualVoipConnect; it stays -1 when the extra is
     * missing, and only a value above 0 selects the meeting-record join path.
     */
    private int m_instanceID = -1;
    private boolean m_fromDialog = false;

    private boolean m_firstGoodRegStatusReceived = false;

    /**
     * Unregisters both receivers first, so later call events cannot stack more dialogs over this
     * one. The dialog cannot be cancelled: OK ends the call and finishes through
     * cancelVoipConnect, while Try again goes through abortVoipConnect, which does the same and
     * then reopens the join screen.
     */
    private void voipFailedDialog(String message){
        unregisterForNotifications();

        AlertDialog.Builder builder = new AlertDialog.Builder(ServerVoipConnectActivity.this);
        builder.setMessage(message)
                .setCancelable(false)
                .setNegativeButton(getString(R.string.BTNok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        cancelVoipConnect();
                    }
                })
                .setPositiveButton(getString(R.string.txtTryAgain), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        abortVoipConnect();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    };


    /**
     * Receives the VoIP actions that VoipManager.registerForVoipNotifications puts into the
     * filter. Each branch sets the status line; a second argument of true marks a final state and
     * hides the wait label and spinner. After any action, the call controls are shown or hidden to
     * match isVoIPActive.
     */
    private final BroadcastReceiver m_onVoipStateChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            String callbackMsg = intent.getStringExtra("com.rendavo.android.voipclient.callback_msg");
            // Defaults to -1 when the broadcast carries no SIP status, and that -1 is what gets
            // appended to the error messages below.
            int callbackSipStatus = intent.getIntExtra("com.rendavo.android.voipclient.callback_sip_status", -1);

            // A connected call leaves this screen at once, because goToMeetingControl finishes the
            // activity.
            if (action.equals("rendavoVoipCallConnectedNotification")) {
                String statusText = getString(R.string.connectedVoipSession);
                updateStatusText(statusText, true);
                goToMeetingControl();
            }
            else if (action.equals("rendavoVoipCallDisconnectedNotification")) {
                String statusText = getString(R.string.Disconnected);
                updateStatusText(statusText, true);
                voipFailedDialog(getString(R.string.voipDisconnected));
            }
            else if (action.equals("rendavoVoipCallEndedNotification")) {
                String statusText = getString(R.string.callEnded);
                updateStatusText(statusText, true);
                voipFailedDialog(getString(R.string.callEnded));
            }
            else if (action.equals("rendavoVoipCredentialsNeededNotification")) {
                String statusText = getString(R.string.credentialsNeeded);
                updateStatusText(statusText, false);
            }
            else if (action.equals("rendavoVoipCallConnectingNotification")) {
                String statusText = getString(R.string.connectingVoipSession);
                updateStatusText(statusText, false);

            }
            else if(action.equals("rendavoVoipCallRegStateChangedNotification")) {
                // 200 is the SIP success code, so only that value counts as a good registration;
                // any other value, including the -1 default, shows an error. For example, 403
                // gives a dialog message ending in "403.".
                if(callbackSipStatus == 200) {
                    String statusText = getString(R.string.registeringVoipConnection);
                    updateStatusText(statusText, false);
                } else {
                    String statusText = getString(R.string.voipRegistrationError) + callbackSipStatus;
                    updateStatusText(statusText, true);
                    voipFailedDialog(getString(R.string.voipErrorOccured) + callbackSipStatus + ".");
                }
            }
            else if(action.equals("rendavoVoipCallErrorDidOccureNotification")){
                // Status 799 gets its own dialog and leaves the status line unchanged. Unlike
                // voipFailedDialog, that path does not unregister the receivers.
                if(callbackSipStatus == 799){
                    showRegisterFailedDialog();
                }
                else {
                    String statusText = getString(R.string.voipErrorHasOccured);
                    updateStatusText(statusText, true);
                    voipFailedDialog(getString(R.string.voipErrorOccured) + callbackSipStatus + ".");
                }
            }
            else if(action.equals("rendaVoVoipCallMediaTimeout")){
                String statusText = getString(R.string.voipErrorHasOccured);
                updateStatusText(statusText, true);
                voipFailedDialog(getString(R.string.voipErrorOccured) + callbackSipStatus + ".");
            }

            // Runs for every action, including ones none of the branches matched, so the speaker
            // and keypad controls always track VoipManager's current state.
            if(VoipManager.getInstance().isVoIPActive()){
                m_speakerButton.setVisibility(View.VISIBLE);
                m_speakerLabel.setVisibility(View.VISIBLE);
                m_phonePadButton.setVisibility(View.VISIBLE);
                m_keypadLabel.setVisibility(View.VISIBLE);
            }
            else {
                m_speakerButton.setVisibility(View.INVISIBLE);
                m_speakerLabel.setVisibility(View.INVISIBLE);
                m_phonePadButton.setVisibility(View.INVISIBLE);
                m_keypadLabel.setVisibility(View.INVISIBLE);
            }
        }
    };

    /**
     * Handles meeting-connection broadcasts registered in registerForNotifications: progress text,
     * failure details, the full-meeting case, meeting end and a stalled connection.
     */
    private final BroadcastReceiver m_onConnectionStateChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            CommunicationManager commMgr = CommunicationManager.getInstance();
            // Read before branching but used only by the conference_ended branch.
            CommunicationManager.AtlasState atlasState = commMgr.getAtlasState();

            final String action = intent.getAction();
            if (action.equals("com.rendavo.android.mobileassistant.connection_established")) {
                String connectionEstablishedText = getString(R.string.connectionEstablished);
                updateStatusText(connectionEstablishedText, false);
            }
            else if (action.equals("com.rendavo.android.mobileassistant.connection_failed")) {
                String connectionFailedText = getString(R.string.connectionFailed);
                final int errorCode = commMgr.getErrorCode();
                String errorMessage = commMgr.getErrorMessage();
                // Zero or a negative code counts as no code. For example, code 5 with message
                // "timeout" gives "...: 5 timeout", code 5 alone gives "...: 5", and neither one
                // leaves the bare failure text.
                if (errorCode > 0 && errorMessage != null) {
                    connectionFailedText += " : " + String.valueOf(errorCode) + " " + errorMessage;
                    Logger.defaultLogger.log(INFO_TAGS, "Error Connecting to Atlas : {0}",connectionFailedText);
                    updateStatusText(connectionFailedText, true);
                } else if (errorCode > 0) {
                    connectionFailedText += " : " + String.valueOf(errorCode);
                    Logger.defaultLogger.log(INFO_TAGS, "Error Connecting to Atlas : {0}",connectionFailedText);
                    updateStatusText(connectionFailedText, true);
                } else if (errorMessage != null){
                    connectionFailedText += " : " + errorMessage;
                    Logger.defaultLogger.log(INFO_TAGS, "Error Connecting to Atlas : {0}",connectionFailedText);
                    updateStatusText(connectionFailedText, true);
                } else {
                    updateStatusText(connectionFailedText, true);
                }

                // Defaults to 0, meaning not full. Any negative value sets the meeting-full status
                // text, but showFullDialog opens its dialog only for -121.
                int state = intent.getIntExtra("com.rendavo.android.mobileassistant.conference_full", 0);
                if(state < 0){
                    showFullDialog(state);
                    updateStatusText(getString(R.string.meetingFull), true);
                }
            }
            else if (action.equals("com.rendavo.android.mobileassistant.conference_ended")) {
                // A conference_ended broadcast that arrives while the state is still Connecting is
                // ignored entirely.
                if(atlasState != CommunicationManager.AtlasState.Connecting) {
                    if(VoipManager.getInstance() != null){
                        Logger.defaultLogger.log(INFO_TAGS, "Conferenece Ended: endCall() called");
                        VoipManager.getInstance().endCall();
                    }

                    // Receivers are dropped before the dialog so that no further events reach this
                    // screen while it waits for OK.
                    unregisterForNotifications();

                    final AlertDialog.Builder statusDialog = new AlertDialog.Builder(ServerVoipConnectActivity.this);
                    statusDialog.setMessage(getString(R.string.DisconnectedFromMeeting))
                    .setCancelable(false)
                    .setNegativeButton(getString(R.string.BTNok), new DialogInterface.OnClickListener() {
                        // cancelVoipConnect already calls finish. finish only marks the activity
                        // to close, so the rest of this handler still runs and TabsActivity is
                        // started.
                        public void onClick(DialogInterface dialog, int id) {
                            cancelVoipConnect();
                            finish();
                            Intent intent = new Intent(ServerVoipConnectActivity.this, TabsActivity.class);
                            startActivity(intent);
                        }
                     });
                    statusDialog.create().show();
                }
			}
            else if (action.equals("com.rendavo.android.mobileassistant.connection_process_stalled")) {
				AlertDialog.Builder dialog = new AlertDialog.Builder(ServerVoipConnectActivity.this);
				dialog.setTitle(getString(R.string.ErrorConnectionStalled));
				dialog.setMessage(getString(R.string.connectionProcessStalledDescription));
                dialog.setPositiveButton(getString(R.string.DialIn), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        m_fromDialog = true;
                        CommunicationManager.getInstance().requestDisconnectSelf();
                        // Reuses the intent MeetingControl kept from the last meeting request;
                        // setClass retargets it, so the join screen receives the same extras plus
                        // the two added here.
                        Intent intent = MeetingControl.getInstance().getLastIntentForMeeting();
                        intent.setClass(ServerVoipConnectActivity.this, StartJoinMeetingActivity.class);
                        intent.putExtra("com.rendavo.android.mobileassistant.verificationtokenresult", false);
                        intent.putExtra("com.rendavo.android.mobileassistant.from_dialog", true);
                        startActivity(intent);
                        finish();
                        dialog.dismiss();
                    }
                });
                dialog.setNegativeButton(getString(R.string.BTNretry), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        m_fromDialog = true;
                        dialog.dismiss();
                        abortVoipConnect();
                    }
                });

                m_fromDialog = true;
                dialog.show();
            }
        }
    };

    @Override
    public void onErrorReceived(ValidationManager validationManager) {

    }

    /**
     * cancelVoipConnect ends the call, unregisters and finishes this screen, and then the join
     * screen is started again with the last meeting intent, so a retry restarts the join flow from
     * its start.
     */
    public void abortVoipConnect() {
        cancelVoipConnect();
        Intent intent = MeetingControl.getInstance().getLastIntentForMeeting();
        intent.setClass(ServerVoipConnectActivity.this, StartJoinMeetingActivity.class);
        startActivity(intent);
    }

    /**
     * With the Reconnect source, the meeting connection is left in place and only the call is
     * ended; every other source, including a missing extra (-1), also disconnects from the
     * meeting.
     */
    public void cancelVoipConnect() {

        if(getIntent().getIntExtra("com.rendavo.android.mobileassistant.verificationsource", -1) != AccountVerificationActivity.VerificationSource.Reconnect.ordinal()){
            MeetingControl.getInstance().disconnectSelf();
        }

        VoipManager.getInstance().endCall();
        unregisterForNotifications();
        finish();
    }


    /**
     * Hanging up takes the same path as back and the dialog OK buttons.
     */
    private View.OnClickListener m_onHangUpClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            cancelVoipConnect();
        }
    };

    /**
     * Reads the current speaker state from VoipManager rather than a local field and flips it,
     * highlighting the icon and label while the speaker is on and restoring white when it is off.
     */
    private View.OnClickListener m_onSpeakerToggle = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(VoipManager.getInstance().getSpeakerPhoneState()) {
                m_speakerButton.setColorFilter(null);
                m_speakerLabel.setTextColor(getResources().getColor(R.color.white));
                VoipManager.getInstance().setSpeakerPhoneState(false);
            }
            else{
                m_speakerButton.setColorFilter(Color.parseColor("#227DCD"));
                m_speakerLabel.setTextColor(Color.parseColor("#227DCD"));
                VoipManager.getInstance().setSpeakerPhoneState(true);
            }
        }
    };

    /**
     * Binds all twelve keypad buttons to the one click listener. Each id must resolve to a Button,
     * because the loop calls setOnClickListener on every slot. It runs each time the keypad opens,
     * so the binding is repeated.
     */
    private void setupView() {
        m_padButtons[0] = (Button) findViewById(R.id.keypad_button_0);
        m_padButtons[1] = (Button)  findViewById(R.id.keypad_button_1);
        m_padButtons[2] = (Button)  findViewById(R.id.keypad_button_2);
        m_padButtons[3] = (Button)  findViewById(R.id.keypad_button_3);
        m_padButtons[4] = (Button)  findViewById(R.id.keypad_button_4);
        m_padButtons[5] = (Button)  findViewById(R.id.keypad_button_5);
        m_padButtons[6] = (Button)  findViewById(R.id.keypad_button_6);
        m_padButtons[7] = (Button)  findViewById(R.id.keypad_button_7);
        m_padButtons[8] = (Button)  findViewById(R.id.keypad_button_8);
        m_padButtons[9] = (Button)  findViewById(R.id.keypad_button_9);
        m_padButtons[STAR_INDEX] = (Button)  findViewById(R.id.keypad_button_star);
        m_padButtons[POUND_INDEX] = (Button)  findViewById(R.id.keypad_button_pound);

        for(int x = 0; x < m_padButtons.length; ++x) {
            m_padButtons[x].setOnClickListener(m_phonePadClickListener);
        }
   
    }
	
	/**
	 * Highlights the keypad control, binds the keys, slides the drawer open and attaches the touch
	 * listener, so a touch on the drawer closes it again. The null checks guard the highlight
	 * only; m_keypadContainer must already be set by onCreate.
	 */
	private void openPhonePad(){
		if(m_phonePadButton != null){
            m_phonePadButton.setColorFilter(Color.parseColor("#227DCD"));
        }
        if(m_keypadLabel != null){
            m_keypadLabel.setTextColor(Color.parseColor("#227DCD"));
        }

        setupView();
        // slide the keypad drawer open
        m_keypadContainer.animateOpen();
        m_keypadContainer.setOnTouchListener(m_onKeypadSwipe);
	}
	
	/**
	 * Reverses openPhonePad: it clears the highlight, slides the drawer closed and detaches the
	 * touch listener, so touches on the closed drawer no longer trigger a close.
	 */
	private void closePhonePad(){
		if(m_phonePadButton != null){
            m_phonePadButton.setColorFilter(null);

        }
        if(m_keypadLabel != null){
           m_keypadLabel.setTextColor(getResources().getColor(R.color.white));
        }
		
		// slide the keypad drawer closed
		m_keypadContainer.animateClose();
		m_keypadContainer.setOnTouchListener(null);
	}
	
	private View.OnClickListener m_onKeypadToggle = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// true while the keypad drawer is open
			if(m_keypadContainer.isOpened())
	             closePhonePad();
	        else
	             openPhonePad();
		 }
	};
	
	/**
	 * Any touch event that reaches this listener closes the keypad, and returning true consumes
	 * the event.
	 */
	private View.OnTouchListener m_onKeypadSwipe = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			closePhonePad();
			return true;
		}
	};
	
	 /**
	  * Declared after setupView and the click listener refer to it, but as a field initializer it
	  * is created before onCreate runs, so the array always exists when they use it.
	  */
	 private Button[] m_padButtons = new Button[12];
	 /**
	  * Finds the index of the clicked view and maps it to a DTMF string: index 11 gives "#", index
	  * 10 gives "*", and 0 to 9 give that digit, so the button at index 7 sends "7". A view not in
	  * the array leaves the string empty, and nothing is sent.
	  */
	 private View.OnClickListener m_phonePadClickListener = new View.OnClickListener() {
		 @Override
			public void onClick(View view) {
			    String digits = "";
			    for(int x = 0; x < m_padButtons.length; ++x) {
			        if(m_padButtons[x] == view) {
			            if(x == POUND_INDEX)
			            {
			                digits = "#";
			            }
			            else if(x == STAR_INDEX)
			            {
			                digits = "*";
			            }
			            else if(x <= 9 && x >= 0) {
			                digits = Integer.toString(x);
			            }
			            break;
			        }
			    }
			    if(digits.length() > 0) {
			        VoipManager.getInstance().sendDtmf(digits);
			    }				
		}
		 
	 };
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView, which the platform requires for
        // window features.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.server_voip_connect);

        // adjust the support action bar
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().hide();

        switchBackground();

        m_tvUpdates = (TextView) findViewById(R.id.textview_add_account_updates);
        m_tvUpdates.setText(R.string.statusUpdateHolder);

        m_tvWait = (TextView)findViewById(R.id.label_add_account_wait);
        m_progressBar = (ProgressBar)findViewById(R.id.progress_verify_account);



        m_phonePadButton = (ImageButton) findViewById(R.id.button_keypad);
        m_phonePadButton.setOnClickListener(m_onKeypadToggle);

        m_keypadLabel = (TextView) findViewById(R.id.button_keypad_label);

        m_keypadContainer = (MultiDirectionSlidingDrawer) findViewById(R.id.keypad_container);

        m_speakerButton = (ImageButton) findViewById(R.id.button_speaker);
        m_speakerButton.setOnClickListener(m_onSpeakerToggle);

        m_speakerLabel = (TextView) findViewById(R.id.button_speaker_label);


        m_btHangUp = (ImageButton) findViewById(R.id.button_hang_up);
        m_btHangUp.setOnClickListener(m_onHangUpClick);

        m_joinType = (ImageView) findViewById(R.id.join_type_icon);
        m_joinType.setBackground(getResources().getDrawable(R.drawable.connecting_headset));

        // The call controls start hidden; the VoIP receiver shows them once VoipManager reports
        // the call active.
        m_speakerButton.setVisibility(View.INVISIBLE);
        m_speakerLabel.setVisibility(View.INVISIBLE);
        m_phonePadButton.setVisibility(View.INVISIBLE);
        m_keypadLabel.setVisibility(View.INVISIBLE);

        RelativeLayout layout = (RelativeLayout) findViewById(R.id.header);
        layout.setBackground(new ColorDrawable(Color.parseColor("#222222")));
    }

    /**
     * Runs on every resume: re-tints the background from the latest validation response, turns
     * A2DP off through SoftphoneManager when Bluetooth A2DP is on, then calls startVoipConnect,
     * which dials only on the first resume.
     */
    @Override
    public void onResume(){
        super.onResume();
        switchBackground();

        AudioManager manager = (AudioManager)AppClass.getInstance().getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        if(manager.isBluetoothA2dpOn()){
            SoftphoneManager.getInstance().toggleA2dp(false);
        }

        startVoipConnect();
    };

    @Override
    protected void onPause() {
        super.onPause();

    }

    /**
     * The registration flag is saved before unregistering because unregisterForNotifications
     * clears it. For example, if voipFailedDialog already dropped the receivers, wasRegistered is
     * false and the next resume does not register them again.
     */
    @Override
    protected void onStop() {
        boolean wasRegistered = m_registered;
        unregisterForNotifications();
        m_reregisterOnResume = wasRegistered;
        super.onStop();
    }

    /**
     * Tints the home-screen tile with the brand color for the last validated conference code when
     * one exists, or with the default brand color otherwise, and sets it as the background of the
     * verification layout.
     */
    public void switchBackground(){
            ValidationManagerResponse resp = ValidationManager.getInstance().getLastValidationResponse();
            //if the last validation manager response isnt null and isnt from a conference with a null validatoin code
            if(resp != null && resp.getConfCode() != null) {
                int color;
                String confCode = resp.getConfCode();
                Resources res = getResources();
                color = BrandManager.getInstance().getBackgroundColorForConference(confCode);
                Drawable drawable = res.getDrawable(R.drawable.homescreen_tile);
                RelativeLayout layout = (RelativeLayout) findViewById(R.id.verification);
                drawable.setColorFilter(color, PorterDuff.Mode.DST_ATOP);
                layout.setBackground(drawable);
            }
            else {
                Resources res = getResources();
                int color = BrandManager.getInstance().getBackgroundColor();
                Drawable drawable = res.getDrawable(R.drawable.homescreen_tile);
                RelativeLayout layout = (RelativeLayout) findViewById(R.id.verification);
                drawable.setColorFilter(color, PorterDuff.Mode.DST_ATOP);
                layout.setBackground(drawable);
            }
    }

    /**
     * Back ends the attempt the same way as the hang-up button instead of just leaving the screen.
     */
    @Override
    public void onBackPressed() {
        cancelVoipConnect();
    }

    /**
     * Null or empty text is ignored. Otherwise the prefix, the text and a final period are shown,
     * for example prefix plus "Disconnected" plus ".". Once hidden, the wait label and spinner are
     * never shown again by this method.
     */
    private void updateStatusText(String statusText, boolean hideWait) {
        if (statusText != null && statusText.length() > 0) {
            String labelText = getString(R.string.statusUpdates);
            labelText += statusText + ".";
            m_tvUpdates.setText(labelText);
            if(hideWait){
                m_tvWait.setVisibility(View.INVISIBLE);
                m_progressBar.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Unregistering first means repeated calls leave each receiver registered once. m_registered
     * is set so that onStop can tell whether to restore the receivers.
     */
    private void registerForNotifications(){
        unregisterForNotifications();

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.rendavo.android.mobileassistant.connection_established");
        filter.addAction("com.rendavo.android.mobileassistant.connection_failed");
        filter.addAction("com.rendavo.android.mobileassistant.conference_ended");
        filter.addAction("com.rendavo.android.mobileassistant.connection_process_stalled");


        LocalBroadcastManager.getInstance(this).registerReceiver(m_onConnectionStateChanged, filter);


        IntentFilter voipFilter = new IntentFilter();
        // VoipManager adds its own action names to the filter, so the VoIP receiver's action
        // strings are defined there.
        VoipManager.registerForVoipNotifications(voipFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(m_onVoipStateChanged, voipFilter);
        m_registered = true;
    }

    /**
     * Clears m_registered, which onStop reads to decide whether the next resume re-registers.
     */
    private void unregisterForNotifications(){
        LocalBroadcastManager.getInstance(this).unregisterReceiver(m_onConnectionStateChanged);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(m_onVoipStateChanged);
        m_registered = false;
    }

    /**
     * Set false on the first resume and never reset, so registering receivers and connecting
     * happen once per activity instance. Receivers that onStop unregistered are registered again
     * on the next resume, without reconnecting.
     */
    private volatile boolean m_oneShotFlag = true;

    /**
     * True between registerForNotifications and the next unregisterForNotifications.
     */
    private boolean m_registered = false;
    /**
     * Set by onStop only when the receivers were live, and consumed by the next startVoipConnect.
     */
    private boolean m_reregisterOnResume = false;

    /**
     * Runs from every onResume, but the flag lets only the first call connect. Later calls only
     * restore receivers that onStop removed.
     */
    private void startVoipConnect() {
        if(m_oneShotFlag == true) {
            m_oneShotFlag = false;
            registerForNotifications();
            startActualVoipConnect();
        }
        else if(m_reregisterOnResume) {
            m_reregisterOnResume = false;
            registerForNotifications();
        }
    }

    /**
     * Resets m_firstGoodRegStatusReceived and retargets the last meeting intent to
     * TabsMeetingControlActivity, adding RECONNECT when this screen came from a reconnect. It then
     * finishes, so back does not return here.
     */
    protected void goToMeetingControl() {
        m_firstGoodRegStatusReceived = false;
        Intent intent = MeetingControl.getInstance().getLastIntentForMeeting();
        int verificationSource = getIntent().getIntExtra("com.rendavo.android.mobileassistant.verificationsource", -1);

        intent.setClass(this, TabsMeetingControlActivity.class);

        if(verificationSource == AccountVerificationActivity.VerificationSource.Reconnect.ordinal()){

            intent.putExtra(RECONNECT, true);
        }

        startActivity(intent);
        finish();
    }

    /**
     * Without a network connection it shows the failed dialog and stops. Otherwise it reads the
     * intent extras, resolves billing reference codes, and builds a profile according to the
     * verification source before calling VoipManager.startVoipConnect.
     */
    private void startActualVoipConnect() {
        //check web connection
        if(!CommunicationManager.getInstance().isOnline(this)){
            Logger.defaultLogger.log(WARNING_TAGS, "start or join meeting -- not online");
            showFailedDialog();
            return;
        }

        String securityCode = null;
        ConferenceProfile profile = null;
        String billRefCode1 = "";
        String billRefCode2 = "";

        Intent intent = getIntent();
        int verificationSource = intent.getIntExtra("com.rendavo.android.mobileassistant.verificationsource", -1);
        m_instanceID = intent.getIntExtra("com.rendavo.android.mobileassistant.instanceid", -1);
        securityCode = intent.getStringExtra("com.rendavo.android.mobileassistant.securitycode");
        long billRefRecID1 = intent.getLongExtra("com.rendavo.android.mobileassistant.billrefid", -1);
        long billRefRecID2 = intent.getLongExtra("com.rendavo.android.mobileassistant.billrefid2", -1);

        // Only positive record ids are looked up. The whole lookup chain sits inside the try, so a
        // failure at any step leaves the code as the empty string and the connect still goes
        // ahead.
        if(billRefRecID1 > 0){
            try {
                billRefCode1 = AccountManager.getInstance().getActiveAccount().getBillingReferenceManager().getBillingReferenceById(billRefRecID1).getReferenceCode();
            } catch (Exception ex){
                //billRef code will remain blank
            }
        }
        if(billRefRecID2 > 0){
            try {
                billRefCode2 = AccountManager.getInstance().getActiveAccount().getBillingReferenceManager().getBillingReferenceById(billRefRecID2).getReferenceCode();
            } catch (Exception ex){
                //billRef code will remain blank
            }
        }
        // Built even when the instance id is -1; it supplies the start account on the start path
        // and the conference code on the join paths.
        Meeting meeting = new Meeting(m_instanceID);
        // Starting needs the meeting's start account. If communication is already active for the
        // last validation response, the call goes straight to VoipManager; otherwise communication
        // info is initialized from a new profile built from the account first.
        if(verificationSource == AccountVerificationActivity.VerificationSource.StartMeeting.ordinal()){
            RendavoAccount account = meeting.getStartAccount();
            if(account != null){
                profile = new ConferenceProfile(account);

                if(MeetingControl.getInstance().isCommunicationActive(ValidationManager.getInstance().getLastValidationResponse())){
                    VoipManager.getInstance().startVoipConnect(profile, ValidationManager.getInstance().getLastValidationResponse(), securityCode, billRefCode1, billRefCode2);
                }
                else {
                    if(MeetingControl.getInstance().initCommunicationInfo(ValidationManager.getInstance().getLastValidationResponse(), new ConferenceProfile(account))){
                        VoipManager.getInstance().startVoipConnect(profile, ValidationManager.getInstance().getLastValidationResponse(), securityCode, billRefCode1, billRefCode2);
                    }
                    else {
                        // On an init failure with an error message, the status line shows the
                        // message and no dialog opens; only a failure without a message shows the
                        // failed dialog.
                        String error = CommunicationManager.getInstance().getErrorMessage();
                        if(error != null){
                            Logger.defaultLogger.log(INFO_TAGS, "Error Connecting to Atlas : {0}", error);
                            updateStatusText(getString(R.string.connectionFailed) + ": " + error, true);
                        } else{
                            Logger.defaultLogger.log(INFO_TAGS, "start meeting -- error connecting to atlas");
                            showFailedDialog();
                        }
                    }
                }
            }
            else{
                Logger.defaultLogger.log(INFO_TAGS, "start meeting -- rendavo account not found");
                showFailedDialog();
            }
        }
        else if (verificationSource == AccountVerificationActivity.VerificationSource.Reconnect.ordinal()){
            // Reconnect reuses the profile MeetingControl already holds and skips the
            // communication check and init.
            VoipManager.getInstance().startVoipConnect(MeetingControl.getInstance().getConferenceProfile(), ValidationManager.getInstance().getLastValidationResponse(), securityCode, billRefCode1, billRefCode2);
        }
        //otherwise we must be joining an existing meeting
        else{
            //check profile id first
            long profileId = intent.getLongExtra("com.rendavo.android.mobileassistant.profileid", -1);
            if(profileId > 0){
                Logger.defaultLogger.log(INFO_TAGS, "join meeting -- joining from a saved favorite");
                //get the full profile
                profile = ConferenceProfileManager.getInstance().getProfileByIdFromCache(profileId);
            }
            //no profile id, so maybe its from a meeting record
            else if(m_instanceID > 0) {
                Logger.defaultLogger.log(INFO_TAGS, "join meeting -- joining from a meeting record");
                String code = meeting.getConferenceCode();
                profile = new ConferenceProfile();
                profile.setConferenceCode(code);
            }
            else{
                long historyId = intent.getLongExtra("com.rendavo.android.mobileassistant.historyid", -1);
                if(historyId > 0){
                    ConferenceHistory hist = ConferenceProfileManager.getInstance().getHistoryById(historyId);
                    if(hist != null){
                        Logger.defaultLogger.log(INFO_TAGS, "join meeting -- joining from history");
                        profile = hist.getProfile();
                    }
                }
            }
            // Same connect-or-init-then-connect pattern as the start path, except that any init
            // failure here always shows the failed dialog.
            if(profile != null){
                if(MeetingControl.getInstance().isCommunicationActive(ValidationManager.getInstance().getLastValidationResponse())){
                    Logger.defaultLogger.log(INFO_TAGS, "join meeting -- comms active");
                    VoipManager.getInstance().startVoipConnect(profile, ValidationManager.getInstance().getLastValidationResponse(), securityCode, billRefCode1, billRefCode2);
                }
                else {
                    if(MeetingControl.getInstance().initCommunicationInfo(ValidationManager.getInstance().getLastValidationResponse(), new ConferenceProfile(profile))){
                        Logger.defaultLogger.log(INFO_TAGS, "join meeting -- init communication manager");
                        VoipManager.getInstance().startVoipConnect(profile, ValidationManager.getInstance().getLastValidationResponse(), securityCode, billRefCode1, billRefCode2);
                    }
                    else {
                        Logger.defaultLogger.log(INFO_TAGS, "join meeting -- init communication failed");
                        showFailedDialog();
                    }
                }
            }
            else{
                Logger.defaultLogger.log(INFO_TAGS, "join meeting -- profile is null");
                // The conference code is logged only when the meeting record has one, to help
                // trace why no profile was found.
                if(meeting.getConferenceCode() != null) {
                    Logger.defaultLogger.log(INFO_TAGS, "conference code --> " + meeting.getConferenceCode());
                }

                showFailedDialog();
            }
        }
    }

    /**
     * Opens a dialog only for state -121; the caller has already set the meeting-full status for
     * any negative state. OK finishes the activity directly, without calling cancelVoipConnect.
     */
    private void showFullDialog(int state) {
        if(state == -121){
            AlertDialog.Builder dialog = new AlertDialog.Builder(ServerVoipConnectActivity.this);
            dialog.setTitle(getString(R.string.meetingFull));
            dialog.setMessage(getString(R.string.meetingFullMessage));
            dialog.setNegativeButton(getString(R.string.BTNok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    m_fromDialog = true;
                    finish();
                    dialog.dismiss();
                }
            });
            m_fromDialog = true;
            dialog.setCancelable(false);
            dialog.show();
        }
    }

    /**
     * The dialog cannot be cancelled, so the user must pick one button. Both reopen the join
     * screen from the last meeting intent: Dial In sets the token result false and from_dialog
     * true, while Retry sets the token result true.
     */
    private void showFailedDialog(){
        AlertDialog.Builder dialog = new AlertDialog.Builder(ServerVoipConnectActivity.this);
        dialog.setTitle(getString(R.string.networkProblemMessage));
        dialog.setMessage(getString(R.string.callMeError));
        dialog.setPositiveButton(getString(R.string.DialIn), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                m_fromDialog = true;
                dialog.dismiss();
                Intent intent = MeetingControl.getInstance().getLastIntentForMeeting();
                intent.setClass(ServerVoipConnectActivity.this, StartJoinMeetingActivity.class);
                intent.putExtra("com.rendavo.android.mobileassistant.verificationtokenresult", false);
                intent.putExtra("com.rendavo.android.mobileassistant.from_dialog", true);
                startActivity(intent);
                finish();
            }
        });
        dialog.setNegativeButton(getString(R.string.BTNretry), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                m_fromDialog = true;
                dialog.dismiss();
                Intent intent = MeetingControl.getInstance().getLastIntentForMeeting();
                intent.setClass(ServerVoipConnectActivity.this, StartJoinMeetingActivity.class);
                intent.putExtra("com.rendavo.android.mobileassistant.verificationtokenresult", true);
                startActivity(intent);
                finish();
            }
        });
        m_fromDialog = true;
        dialog.setCancelable(false);
        dialog.show();

    }

    /**
     * OK disconnects from the meeting, runs cancelVoipConnect to end the call, unregister and
     * finish, and then opens TabsActivity. The dialog cannot be dismissed any other way.
     */
    private void showRegisterFailedDialog(){
        AlertDialog.Builder dialog = new AlertDialog.Builder(ServerVoipConnectActivity.this);
        dialog.setMessage(getString(R.string.voipRegistrationFailed));
        dialog.setPositiveButton(getString(R.string.BTNok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                m_fromDialog = true;
                dialog.dismiss();
                MeetingControl.getInstance().disconnectSelf();
                cancelVoipConnect();
                Intent intent = new Intent(ServerVoipConnectActivity.this, TabsActivity.class);
                startActivity(intent);
                finish();
            }
        });

        m_fromDialog = true;
        dialog.setCancelable(false);
        dialog.show();

    }

}
