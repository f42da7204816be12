package com.rendavo.android.mobileassistant;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rendavo.android.mobileassistant.models.AppClass;
import com.rendavo.android.mobileassistant.models.ConferenceProfile;
import com.rendavo.android.mobileassistant.models.LocationUtil;
import com.rendavo.android.mobileassistant.models.Name;
import com.rendavo.android.mobileassistant.models.ValidationManagerResponse;
import com.rendavo.android.mobileassistant.models.VoipManager;
import com.rendavo.android.mobileassistant.models.VoipSettings;
import com.rendavo.android.mobileassistant.models.validation.BrandManager;
import com.rendavo.android.mobileassistant.models.validation.ValidationManager;
import com.rendavo.android.mobilemeet.R;

public class CrossLaunchVoipConnectActivity extends PassProtectedActivity
{
    private String m_codec = "";
    /**
     * Positions in m_padButtons for the pound and star keys; setupView must fill those slots with
     * the matching buttons for the keypad listener to send the right tone.
     */
    public final static int POUND_INDEX = 11;
    public final static int STAR_INDEX = 10;
    private boolean m_isHD = false;


    private Button m_btHangUp;
    private Button m_webExButton;
    private ImageButton m_muteButton;
    private ImageButton m_speakerButton;
    private TextView m_wifiHint;
    private TextView m_speakerLabel;
    private TextView m_muteLabel;
    private TextView m_tvUpdates;
    private TextView m_tvWait;
    private TextView m_codecType;

    private AlertDialog m_alert = null;

    /**
     * Receives every action that VoipManager.registerForVoipNotifications adds to the filter, plus
     * the codec-change action, which no branch below handles. Only live between
     * registerForNotifications and unregisterForNotifications.
     */
    private final BroadcastReceiver m_onVoipStateChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String statusText = "";
            // Defaults to -1 when the broadcast carries no SIP status, so error messages can end
            // in "-1".
            int sipStatus = intent.getIntExtra("com.rendavo.android.voipclient.callback_sip_status", -1);
            if (action.equals("rendavoVoipCallConnectedNotification")) {
                statusText = getString(R.string.connectedVoipSession);
                updateStatusText(statusText,true);
                // Connected: goToMeetingControl hands control back to the caller only below
                // Android 8.1; on newer systems the screen stays up.
                goToMeetingControl();
            } else if (action.equals("rendavoVoipCallDisconnectedNotification"))
            {
                statusText = getString(R.string.Disconnected);
                updateStatusText(statusText,true);
                // Stops listening without closing the screen; the status label keeps showing the
                // disconnected text.
                unregisterForNotifications();
            }
            else if (action.equals("rendavoVoipCallEndedNotification")) {
                statusText = getString(R.string.callEnded);
                updateStatusText(statusText,true);
                voipFailedDialog(getString(R.string.callEnded));
            } else if (action.equals("rendavoVoipCredentialsNeededNotification")) {
                statusText = getString(R.string.credentialsNeeded);
                updateStatusText(statusText,false);
            } else if (action.equals("rendavoVoipCallConnectingNotification")) {
                statusText = getString(R.string.connectingVoipSession);
                updateStatusText(statusText,false);
            } else if(action.equals("rendavoVoipCallRegStateChangedNotification")){
                // A registration state of 200 counts as progress and keeps the wait indicator
                // running; any other code, e.g. 403, shows the registration error text with "403"
                // appended and opens the failure dialog.
                if(sipStatus == 200){
                    statusText = getString(R.string.registeringVoipConnection);
                    updateStatusText(statusText,false);
                }else{
                    statusText = getString(R.string.voipRegistrationError)+sipStatus;
                    updateStatusText(statusText,true);
                    voipFailedDialog(getString(R.string.voipErrorOccured)+sipStatus+".");
                }
            }else if (action.equals("rendavoVoipCallErrorDidOccureNotification")) {
                statusText = getString(R.string.voipErrorHasOccured);
                updateStatusText(statusText,true);
                voipFailedDialog(getString(R.string.voipErrorOccured)+sipStatus+".");
            }
            else if(action.equals("rendaVoVoipCallMediaTimeout")){
                // A media timeout only updates the label and stops the wait indicator; it opens no
                // dialog and leaves the receiver registered.
                statusText = getString(R.string.voipErrorHasOccured);
                updateStatusText(statusText, true);
                Log.i("WebExManager","OnMediaTimeout");
            }
        }
    };

    private View.OnClickListener m_onHangUpClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            cancelVoipConnect();
        }
    };

    private View.OnClickListener m_onWebExClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Result 1 returns to the caller without ending the call.
            returnToWebex(1);
        }
    };

    private View.OnClickListener m_onSpeakerToggle = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Reads the current speaker state from VoipManager rather than keeping a local flag,
            // so the button always flips whatever the manager reports; the tint marks the on state
            // and is cleared when switching off.
            if (VoipManager.getInstance().getSpeakerPhoneState())
            {
                m_speakerButton.setColorFilter(null);
                m_speakerLabel.setTextColor(getResources().getColor(R.color.white));
                VoipManager.getInstance().setSpeakerPhoneState(false);
            }
            else
            {
                m_speakerButton.setColorFilter(Color.parseColor("#227DCD"));
                m_speakerLabel.setTextColor(Color.parseColor("#227DCD"));
                VoipManager.getInstance().setSpeakerPhoneState(true);
            }
        }
    };

    private View.OnClickListener m_onMuteToggle = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Same pattern as the speaker toggle: the manager's mute state is the source of truth,
            // and the button tint and label colour mirror the new state.
            if (VoipManager.getInstance().getMuteState())
            {
                m_muteButton.setColorFilter(null);
                m_muteLabel.setTextColor(getResources().getColor(R.color.white));
                VoipManager.getInstance().setMuteState(false);
            }
            else
            {
                m_muteButton.setColorFilter(Color.parseColor("#227DCD"));
                m_muteLabel.setTextColor(Color.parseColor("#227DCD"));
                VoipManager.getInstance().setMuteState(true);
            }
        }
    };

    /**
     * Twelve keypad buttons, indexed 0 to 9 for digits, then STAR_INDEX and POUND_INDEX; filled in
     * setupView.
     */
    private Button[] m_padButtons = new Button[12];

    private View.OnClickListener m_phonePadClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int padSelection = -1;
            String dtmf = "";
            // Finds the tapped view by identity in m_padButtons. Tapping the 7 key gives index 7
            // and the tone "7"; index 10 gives "*", 11 gives "#". A view not in the array leaves
            // -1, the tone stays empty and nothing is sent.
            for (int index = 0; index < m_padButtons.length; index++) {
                if (m_padButtons[index] == view) {
                    padSelection = index;
                    break;
                }
            }
            if (padSelection == POUND_INDEX)
            {
                dtmf = "#";
            }
            else if (padSelection == STAR_INDEX)
            {
                dtmf = "*";
            }
            else if (padSelection <= 9 && padSelection >= 0)
            {
                dtmf = Integer.toString(padSelection);
            }

            if (dtmf.length() > 0) {
                VoipManager.getInstance().sendDtmf(dtmf);
            }
        }
    };

    /**
     * Taken once at construction; other methods in this class call VoipManager.getInstance() again
     * instead of using this field.
     */
    private VoipManager m_voipManager = VoipManager.getInstance();
    /**
     * Replaced in startVoipConnect by the settings VoipManager builds from the stored conference
     * data.
     */
    VoipSettings m_settings = new VoipSettings();

    private void voipFailedDialog(String message)
    {
        // Stops further broadcasts so later events cannot stack more dialogs over this one.
        unregisterForNotifications();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Not cancelable, so the user must pick a button; the OK and Cancel buttons both end in
        // cancelVoipConnect.
        builder.setMessage(message)
                .setCancelable(false)
                .setNegativeButton(getString(R.string.BTNok), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        abortVoipConnect();
                    }
                })
                .setPositiveButton(getString(R.string.BTNCancel), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        cancelVoipConnect();
                    }
                });

        AlertDialog dlg= builder.create();
        dlg.show();
    }

    /**
     * Only delegates to cancelVoipConnect.
     */
    public void abortVoipConnect()
    {
        cancelVoipConnect();
    }

    public void cancelVoipConnect()
    {
        // A call counts as busy while it is active or still starting; only then is endCall needed.
        boolean busy = VoipManager.getInstance().isVoIPActive() || VoipManager.getInstance().isVoipStarting();
        if(!busy)
        {
            returnToWebex(2);
            finish();
        }
        else
        {
            // Whether endCall throws or returns, the same three steps follow: report result 2,
            // stop listening and close the screen.
            try
            {
                VoipManager.getInstance().endCall();
            }
            catch (Exception e)
            {
                returnToWebex(2);
                unregisterForNotifications();
                finish();
                return;
            }
            returnToWebex(2);
            unregisterForNotifications();
            finish();
        }

    }

    public void returnToWebex(int result)
    {
        // Any exception from parsing or starting the view intent, for example when no activity
        // handles the wbx scheme, is ignored, so callers go on to finish regardless.
        try {
            String resultString = "result="+result;
            Uri uri = Uri.parse("wbx://voipcb?"+resultString);

            Log.i("WebExManager","URI is --> " + uri.toString());
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }
        catch (Exception e) {

        }
    }



    private void setupView() {
        WindowManager wm = (WindowManager) AppClass.getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        final float densityMultiplier = AppClass.getInstance().getResources().getDisplayMetrics().density;
        int currentapiVersion = android.os.Build.VERSION.SDK_INT;
        RelativeLayout keypadWrapperInner = (RelativeLayout) findViewById(R.id.keypad_wrapper_inner);

        // Keypad padding in raw pixels; on Android 8.1 and later the side padding grows from 20 to
        // 95, narrowing the keypad.
        int left = 20;
        int top = 0;
        int right = 20;
        int bottom = 5;

        if(currentapiVersion >= Build.VERSION_CODES.O_MR1){
            right = 95;
            left = 95;
        }

        keypadWrapperInner.setPadding(left, top, right, bottom);

        m_padButtons[0] = (Button) findViewById(R.id.keypad_button_0);
        m_padButtons[1] = (Button) findViewById(R.id.keypad_button_1);
        m_padButtons[2] = (Button) findViewById(R.id.keypad_button_2);
        m_padButtons[3] = (Button) findViewById(R.id.keypad_button_3);
        m_padButtons[4] = (Button) findViewById(R.id.keypad_button_4);
        m_padButtons[5] = (Button) findViewById(R.id.keypad_button_5);
        m_padButtons[6] = (Button) findViewById(R.id.keypad_button_6);
        m_padButtons[7] = (Button) findViewById(R.id.keypad_button_7);
        m_padButtons[8] = (Button) findViewById(R.id.keypad_button_8);
        m_padButtons[9] = (Button) findViewById(R.id.keypad_button_9);
        m_padButtons[10] = (Button) findViewById(R.id.keypad_button_star);
        m_padButtons[11] = (Button) findViewById(R.id.keypad_button_pound);

        // Every slot must hold a button by now; a missing keypad view in the layout would make
        // this loop throw.
        for (int buttonIndex = 0; buttonIndex < m_padButtons.length; buttonIndex++) {
            m_padButtons[buttonIndex].setOnClickListener(m_phonePadClickListener);
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on while the call screen is showing.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // requestWindowFeature has to come before setContentView or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.voip_connect);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().hide();
        switchBackground();
        m_tvUpdates = (TextView) findViewById(R.id.label_app_name);
        m_tvUpdates.setText(R.string.statusUpdateHolder);
        m_tvWait = (TextView) findViewById(R.id.label_add_account_wait);
        m_webExButton = (Button) findViewById(R.id.webex_button);
        m_webExButton.setOnClickListener(m_onWebExClick);

        m_wifiHint = (TextView) findViewById(R.id.label_wifi_info);
        m_speakerButton = (ImageButton) findViewById(R.id.button_speaker);
        m_speakerButton.setOnClickListener(m_onSpeakerToggle);
        m_speakerLabel = (TextView) findViewById(R.id.button_speaker_label);

        m_muteButton = (ImageButton) findViewById(R.id.button_mute);
        m_muteButton.setOnClickListener(m_onMuteToggle);
        m_muteLabel = (TextView) findViewById(R.id.button_mute_label);

        m_btHangUp = (Button) findViewById(R.id.disconnect_button);
        m_btHangUp.setOnClickListener(m_onHangUpClick);

        m_codecType = (TextView) findViewById(R.id.codec_type);
        // The codec label stays hidden; nothing else in this class shows it.
        m_codecType.setVisibility(View.GONE);

        // Run after setContentView because it looks up the keypad views.
        setupView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Recolouring on each resume picks up a brand colour that changed while the screen was
        // away.
        switchBackground();
        // Runs on every resume, so intent handling must stay repeatable; removing the launch extra
        // once the connect starts is what stops a second start.
        handleIntent();
    }

    @Override
    protected void onPause() {
        Log.i("CrossLaunch", "pausing activity");
        super.onPause();
    }

    protected void handleIntent() {
        Intent intent = getIntent();
        // Only a launch that carries this flag starts a connect; without it the screen is just
        // being shown again.
        boolean fromLaunch = intent.getBooleanExtra("com.rendavo.android.mobileassistant.from_launch", false);
        Log.i("CrossLaunch", "handle intent: from launch --> " + fromLaunch);
        if (fromLaunch) {
            // checkSelfPermission and requestPermissions are the runtime permission calls from
            // Android 6.0; request code 4 is matched in onRequestPermissionsResult.
            if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                if (shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(String.format(getString(R.string.microphonePermission), getString(R.string.app_name)))
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.BTNallow), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    String permission = Manifest.permission.RECORD_AUDIO;
                                    String[] permissions = {permission};
                                    requestPermissions(permissions, 4);

                                    dialog.dismiss();
                                }
                            })
                            .setNegativeButton(getString(R.string.BTNdeny), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Denying the microphone cancels the connect and closes the
                                    // screen with result 2.
                                    cancelVoipConnect();
                                    dialog.dismiss();
                                }
                            });
                    m_alert = builder.create();
                    m_alert.show();
                } else {
                    String permission = Manifest.permission.RECORD_AUDIO;
                    String[] permissions = {permission};
                    requestPermissions(permissions, 4);
                }
            } else {
                // Cleared before connecting so the next onResume does not start a second connect.
                intent.removeExtra("com.rendavo.android.mobileassistant.from_launch");
                startVoipConnect();
            }
        } else if(!m_voipManager.isVoIPActive()&&!m_voipManager.isVoipStarting()){
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Matches the request code used in handleIntent.
            case 4: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Cleared for the same reason as in handleIntent, so the onResume that follows
                    // the permission dialog does not connect again.
                    getIntent().removeExtra("com.rendavo.android.mobileassistant.from_launch");
                    startVoipConnect();
                } else {
                    // Covers both a denied and a cancelled request.
                    cancelVoipConnect();
                }
                return;
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Makes sure the local receiver does not outlive the activity.
        unregisterForNotifications();
        super.onDestroy();
    }

    public void switchBackground() {

        Resources res = getResources();
        // Tints the tile drawable with the brand colour using DST_ATOP, so the colour shows
        // through the tile, and sets it as the background of the verification layout.
        int color = BrandManager.getInstance().getBackgroundColor();

        Drawable draw = res.getDrawable(R.drawable.homescreen_tile);

        RelativeLayout layout = (RelativeLayout) findViewById(R.id.verification);

        draw.setColorFilter(color, PorterDuff.Mode.DST_ATOP);
        layout.setBackground(draw);

    }

    @Override
    public void onBackPressed() {
        // Back keeps an active call going and returns to the caller with result 1; before the call
        // is active it cancels the connect.
        if(VoipManager.getInstance().isVoIPActive()){
            returnToWebex(1);
        }else {
            cancelVoipConnect();
        }
    }

    /******************************private************************************************************************/

    private void updateStatusText(String message, boolean stopAnimation) {
        // Null or empty messages are ignored. The text is shown behind a fixed prefix string.
        if (message != null && message.length() > 0) {
            String statusText = getString(R.string.voipStatusUpdates) + message;
            m_tvUpdates.setText(statusText);
            if (stopAnimation) {
                // INVISIBLE hides the wait label but keeps its space, so the layout does not
                // shift.
                m_tvWait.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void registerForNotifications() {
        // Unregistering first means a repeated start does not register the same receiver twice.
        unregisterForNotifications();
        IntentFilter filter = new IntentFilter();
        // VoipManager supplies the call-state actions, so the receiver's branches must match the
        // actions it adds.
        VoipManager.registerForVoipNotifications(filter);
        filter.addAction("com.rendavo.android.mobileassistant.codec_changed");
        // Local broadcasts only reach receivers in this process.
        LocalBroadcastManager.getInstance(this).registerReceiver(m_onVoipStateChanged, filter);
    }

    private void unregisterForNotifications() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(m_onVoipStateChanged);
    }

    private void startVoipConnect() {
        // Registered before anything else so no state change from the connect is missed.
        registerForNotifications();

        if (ValidationManager.getInstance().isWifiOn()) {
            m_wifiHint.setVisibility(View.GONE);
        }
        String conferenceCode = "";
        String leaderPin = "";
        String synccode = "";
        String securityPasscode = "";
        String m_firstPac = "";
        String m_secondPac = "";
        int m_role;

        ConferenceProfile m_conferenceProfile = null;
        ValidationManagerResponse m_startResponse = null;

        Intent intent = getIntent();

        // The launcher passes a location check result as an int; it is compared with the ordinal
        // of LU_goodLocation. A missing extra gives -1, which is no ordinal, so the failure dialog
        // is shown.
        int resultCheckToken = intent.getIntExtra("com.rendavo.android.mobileassistant.vertificationvoipallowed", -1);

        if(LocationUtil.EVerificationResult.LU_goodLocation.ordinal() == resultCheckToken) {

            securityPasscode = intent.getStringExtra("m_securityPasscode");
            m_firstPac = intent.getStringExtra("m_firstPac");
            m_secondPac = intent.getStringExtra("m_secondPac");
            synccode = intent.getStringExtra("m_id");
            m_role = intent.getIntExtra("m_role", 0);
            conferenceCode = intent.getStringExtra("m_code");
            leaderPin = intent.getStringExtra("m_pin");

            m_conferenceProfile = new ConferenceProfile();
            m_conferenceProfile.setConferenceCode(conferenceCode);
            // Only role 1 carries the leader pin into the profile; any other role, including the
            // default 0, gets null.
            if (m_role == 1) {
                m_conferenceProfile.setLeaderPin(leaderPin);
            } else {
                m_conferenceProfile.setLeaderPin(null);
            }

            m_conferenceProfile.setName(new Name("Web Ex"));
            m_startResponse = new ValidationManagerResponse();
            m_startResponse.setParticipantSynccode(synccode);
            // The conference data must be stored before getVoipSettings, which reads it back as
            // settings.
            m_voipManager.storeConfData(m_conferenceProfile, m_startResponse, securityPasscode, m_firstPac, m_secondPac);
            m_settings = m_voipManager.getVoipSettings();

            // A null result leaves the connect unstarted and shows the error text while the wait
            // indicator keeps running.
            if (m_settings != null) {
                // The status is set before initVoipSettings starts the connect, so the manager
                // already counts as starting.
                m_voipManager.setVoipStatus(VoipManager.EVoipStatus.kVoipStatusCollectingInformation);
                Log.i("fetched connect data", m_settings.toString());
                m_voipManager.initVoipSettings(m_settings);

            } else {


                updateStatusText(getString(R.string.voipErrorHasOccured), false);
            }
        }else {
            // Listening has already begun, but nothing is stored or started on this path.
            showFailedDialog();
        }
    }

    protected void goToMeetingControl() {
        Log.i("VOIP Debug", "return to webex here");
        // Below Android 8.1 a connected call hands control straight back to the caller with result
        // 1; on newer versions the screen stays.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1) {
            returnToWebex(1);
        }
    }

    private void showFailedDialog()
    {
        AlertDialog.Builder mAlertDialogBuilder = new AlertDialog.Builder(this);

        // set dialog message
        mAlertDialogBuilder
                .setMessage("Voice Over IP is not allowed from this location")
                .setPositiveButton("Return to WebEx", new DialogInterface.OnClickListener() {
                    // Result 3 reports that the location check blocked the call; the screen itself
                    // is not finished here.
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();

                        returnToWebex(3);
                    }
                });


        // create alert dialog
        mAlertDialogBuilder.setCancelable(false);
        AlertDialog alertDialog = mAlertDialogBuilder.create();

        // show it
        alertDialog.show();
    }


}
