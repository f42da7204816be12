/*
 * Runs one dial-in attempt into a conference. On the first window focus with no phone call in
 * progress, it picks a number to call and works out the conference and PIN from the launching
 * intent's extras. It then asks the MeetingControl singleton to dial in, by the online or the
 * offline request. Progress comes back as local broadcasts, which the receiver turns into status
 * text and dialogs; the receiver is registered in onResume and removed in onStop. The m_placedCall
 * and m_fromDialog flags are shared by focus handling, the dialogs and onResume: once a call is
 * placed, the next resume hands off to the meeting control screen.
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
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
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
import com.rendavo.android.mobileassistant.models.Phone;
import com.rendavo.android.mobileassistant.models.UtilityManager;
import com.rendavo.android.mobileassistant.models.ValidationManagerResponse;
import com.rendavo.android.mobileassistant.models.VoipManager;
import com.rendavo.android.mobileassistant.models.communication.CommunicationManager;
import com.rendavo.android.mobileassistant.models.validation.BrandManager;
import com.rendavo.android.mobileassistant.models.validation.ValidationManager;
import com.rendavo.android.mobileassistant.models.validation.ValidationManagerListener;
import com.rendavo.android.mobilemeet.R;

import daldario.log.Logger;

public class ServerDialInActivity extends PassProtectedActivity implements ValidationManagerListener {
    private static final String className = "ServerDialInActivity";
    /**
     * Passed to the logger by every warning this screen logs.
     */
    private static final String[] WARNING_TAGS = new String[] {className, "mm.warn", "mm.warning"};

    private TextView m_tvUpdates;
    private TextView m_tvTitle;
    private TextView m_tvWait;
    private TextView m_callMeWait;
    private ImageView m_joinType;
    private ImageButton m_disconnect;
    private ProgressBar m_progressBar;

    /**
     * Read from the instanceid extra, -1 when absent; a positive value lets the profile branch of
     * startActualDialIn build a profile from that meeting instance.
     */
    private int m_instanceID = -1;
    /**
     * Dial string chosen by startDialIn; startActualDialIn does nothing while it is null.
     */
    private String m_phoneNumber = null;
    /**
     * Set whenever a dialog is shown or one of its buttons is pressed. It stops the next focus
     * gain from dialing and pushes startActualDialIn off its online path. A focus gain while it is
     * true clears it again.
     */
    private boolean m_fromDialog = false;
    /**
     * Set by startActualDialIn and cleared by a dial_in_failed broadcast or the phone-failed
     * dialog. While true, onResume hands off to meeting control and focus gains do not redial.
     */
    private boolean m_placedCall = false;
    /**
     * Set only by disconnectSelf, so a conference_ended broadcast after the user hangs up shows no
     * disconnected dialog.
     */
    private boolean disconnectClicked = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Keeps the display awake while the user waits for the dial-in to progress.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Window features must be requested before content is set, so this comes before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.account_verification);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().hide();

        // Must follow setContentView, because switchBackground looks up the verification layout by
        // id.
        switchBackground();

        m_tvTitle = (TextView) this.findViewById(R.id.label_add_account);
        m_tvTitle.setText(R.string.Meeting);

        m_tvUpdates = (TextView) this.findViewById(R.id.label_verfication_status);
        m_tvUpdates.setText(R.string.statusUpdateHolder);

        m_tvWait = (TextView)this.findViewById(R.id.label_add_account_wait);
        m_progressBar = (ProgressBar)this.findViewById(R.id.progress_verify_account);

        m_callMeWait = (TextView) this.findViewById(R.id.label_call_me_warning);
        m_callMeWait.setVisibility(View.VISIBLE);
        // The bubble text resource is a format string; the app name is filled into it.
        String meetingText = String.format(getString(R.string.meetingRedBubbleText), getString(R.string.app_name));
        m_callMeWait.setText(meetingText);


        m_joinType = (ImageView) this.findViewById(R.id.join_type_icon);
        m_joinType.setBackground(getResources().getDrawable(R.drawable.connecting_handset));

        m_disconnect = (ImageButton) this.findViewById(R.id.button_hang_up);
        m_disconnect.setVisibility(View.VISIBLE);
        m_disconnect.setOnClickListener(m_onHangUpClick);

        // Same view as m_tvTitle, looked up again to give it a dark background.
        TextView title = (TextView)this.findViewById(R.id.label_add_account);
        title.setBackground(new ColorDrawable(Color.parseColor("#222222")));

        // With no data connection the placeholder status is replaced at once and the spinner
        // hidden; the dial-in still starts on focus and then goes down the non-online branches.
        if(!CommunicationManager.getInstance().isOnline(AppClass.getInstance())) {
            m_tvUpdates.setText(R.string.noDataConnection);
            m_progressBar.setVisibility(View.GONE);
        }

    }

    // ~~~~~~~~~~~~~ States ~~~~~~~~~~~~~~ //
    @Override
    public void onResume() {

        super.onResume();

        // Registration happens on every resume; registerForNotifications unregisters first, so
        // repeated resumes leave a single registration.
        registerForNotifications();
        // Re-reads the last validation response on each resume, so the tint follows its current
        // conference code.
        switchBackground();

        // Once a dial-in request has been made, coming back to this screen moves on to meeting
        // control instead of staying here.
        if(m_placedCall) {
            goToMeetingControl();
        }

        return;
    }

    @Override
    protected void onPause() {

        super.onPause();

        return;
    }


    @Override
    protected void onStop() {

        Logger.defaultLogger.log(WARNING_TAGS, "Stopping Dial-In Activity");

        // Pairs with the registration in onResume; broadcasts sent while this screen is stopped
        // are not received here.
        unregisterForNotifications();

        super.onStop();

        return;
    }

    /**
     * Tints the homescreen tile drawable and sets it as the verification layout's background. The
     * colour is the brand colour for the last validated conference code when one exists, otherwise
     * the default brand colour. The two branches differ only in where the colour comes from.
     */
    public void switchBackground() {

        ValidationManagerResponse response = ValidationManager.getInstance().getLastValidationResponse();
        if (response != null && response.getConfCode() != null) {
            // set custom background color
            final String confCode = response.getConfCode();
            Resources res = getResources();
            final int backgroundColor = BrandManager.getInstance().getBackgroundColorForConference(confCode);
            Drawable gradientDrawable = res.getDrawable(R.drawable.homescreen_tile);
            RelativeLayout rl = (RelativeLayout)findViewById(R.id.verification);
            // DST_ATOP draws the tile's pixels over the filter colour, so transparent areas of the
            // tile show the brand colour.
            gradientDrawable.setColorFilter(backgroundColor, PorterDuff.Mode.DST_ATOP);
            rl.setBackground(gradientDrawable);
        }
        else {
            Resources res = getResources();
            final int backgroundColor = BrandManager.getInstance().getBackgroundColor();
            Drawable gradientDrawable = res.getDrawable(R.drawable.homescreen_tile);
            RelativeLayout rl = (RelativeLayout)findViewById(R.id.verification);
            gradientDrawable.setColorFilter(backgroundColor, PorterDuff.Mode.DST_ATOP);
            rl.setBackground(gradientDrawable);
        }
    }

    // ~~~~~~~~~~~~~~ Main Block of the Code ~~~~~~~~~~~~~~~~~~~~~~//

    @Override
    public void onBackPressed() {
        // Back acts like the hang-up button: it ends the session and any VoIP call, then closes
        // the screen.
        disconnectSelf();
        finish();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        // Starts as true so that a failure to read the call state counts as being on a call and
        // blocks automatic dialing.
        boolean onCall = true;

        super.onWindowFocusChanged(hasFocus);

        // Only gaining focus matters; losing it, for example to a dialog, changes nothing.
        if(hasFocus) {

            try {
                TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                // OFFHOOK or RINGING means a phone call is active or incoming; only IDLE lets the
                // dial-in start.
                if (TelephonyManager.CALL_STATE_OFFHOOK == telephonyManager.getCallState() || TelephonyManager.CALL_STATE_RINGING == telephonyManager.getCallState())
                    onCall = true;
                else
                    onCall = false;
            }
            catch (Exception exception) {
                // Any failure reading the telephony state is treated as being on a call, so no
                // dial-in is started.
                onCall = true;
            }

            // Dials only when no call is active, nothing has been placed from here yet and focus
            // is not returning from a dialog. On the first focus after onCreate all three hold, so
            // startDialIn runs while m_fromDialog is still false and the online path is possible;
            // the flag is set only afterwards.
            if(!m_fromDialog && !onCall && !m_placedCall) {

                startDialIn();

                m_fromDialog = true;
            }
            else {
                // Any other focus gain clears the flag. A later focus gain with no call active and
                // m_placedCall false can therefore dial again.
                m_fromDialog = false;
            }
        }

        return;
    }

    // ~~~~~~~~~~~~~~ UI ~~~~~~~~~~~~~~~//

    private void updateStatusText(String string, boolean isFinalStateMessage) {
        // Null or empty text is ignored. Otherwise the statusUpdates prefix, the text and a full
        // stop are joined: "Dialing" becomes prefix + "Dialing" + ".". A final message also hides
        // the wait label and spinner; INVISIBLE keeps their layout space.
        if (string != null && string.length() > 0) {
            String statusUpdates = getString(R.string.statusUpdates);
            string = statusUpdates + string + ".";
            m_tvUpdates.setText(string);
            if (isFinalStateMessage) {
                m_tvWait.setVisibility(View.INVISIBLE);
                m_progressBar.setVisibility(View.INVISIBLE);
            }
        }
    }

    // ~~~~~~~~~~~~~ UI Callbacks ~~~~~~~~~~~//

    private final BroadcastReceiver m_onDialInStateChanged = new BroadcastReceiver() {

        // Maps each registered action to a status update, a flag change or a dialog; actions not
        // listed fall through with no effect.
        @Override
        public void onReceive(Context context, Intent intent) {
            String errorString;
            CommunicationManager comm = CommunicationManager.getInstance();
            // Read up front but used only by the conference_ended branch.
            CommunicationManager.AtlasState mode = comm.getAtlasState();
            String action = intent.getAction();

            // Intermediate progress: the sender's status text is shown and the spinner keeps
            // running.
            if (action.equals("com.rendavo.android.mobileassistant.dial_in_requested")) {
                errorString = intent.getStringExtra("com.rendavo.android.mobileassistant.dial_in_status_extra");
                updateStatusText(errorString, false);
            } else if (action.equals("com.rendavo.android.mobileassistant.dial_in_succeded")) {
                // Success text from the sender is shown as final, so the spinner and wait label go
                // away.
                errorString = intent.getStringExtra("com.rendavo.android.mobileassistant.dial_in_status_extra");
                updateStatusText(errorString, true);
            } else if (action.equals("com.rendavo.android.mobileassistant.dial_in_failed")) {
                errorString = intent.getStringExtra("com.rendavo.android.mobileassistant.dial_in_status_extra");
                updateStatusText(errorString, true);
                // Clearing the flag keeps onResume from handing off to meeting control and lets a
                // later focus gain dial again.
                m_placedCall = false;
            } else if (action.equals("com.rendavo.android.mobileassistant.connection_established")) {
                errorString = getString(R.string.connectionEstablished);
                updateStatusText(errorString, false);
            } else if (action.equals("com.rendavo.android.mobileassistant.connection_failed")) {
                errorString = getString(R.string.connectionFailed);
                // Codes at or below zero and a null message both count as absent. Code 500 with
                // message "timeout" gives connectionFailed + " : 500 timeout"; code 500 alone
                // gives connectionFailed + " : 500".
                int code = comm.getErrorCode();
                String message = comm.getErrorMessage();
                if (code > 0 && message != null) {
                    message = errorString + " : " + String.valueOf(code) + " " + message;
                    Logger.defaultLogger.log(WARNING_TAGS, "Error Connecting to Atlas : {0}", message);
                    updateStatusText(message, true);
                } else if (code > 0) {
                    message = errorString + " : " + String.valueOf(code);
                    Logger.defaultLogger.log(WARNING_TAGS, "Error Connecting to Atlas : {0}", message);
                    updateStatusText(message, true);
                } else if (message != null) {
                    message = errorString + " : " + message;
                    Logger.defaultLogger.log(WARNING_TAGS, "Error Connecting to Atlas : {0}", message);
                    updateStatusText(message, true);
                } else {
                    updateStatusText(errorString, true);
                }

                // The conference_full extra defaults to 0, and only negative values are handled.
                // showFullDialog opens a dialog only for -121, but any negative value replaces the
                // failure text just shown with the meeting-full text.
                int errorCode = intent.getIntExtra("com.rendavo.android.mobileassistant.conference_full", 0);
                if (errorCode < 0) {
                    showFullDialog(errorCode);
                    errorString = getString(R.string.meetingFull);
                    updateStatusText(errorString, true);
                }
            } else if (action.equals("com.rendavo.android.mobileassistant.conference_ended")) {
                // No dialog while the state is still Connecting or after the user hung up. The
                // dialog cannot be cancelled, and OK closes this screen and returns to
                // TabsActivity.
                if (mode != CommunicationManager.AtlasState.Connecting && !disconnectClicked) {
                    String title = getString(R.string.DisconnectedFromMeeting);
                    AlertDialog.Builder builder = new AlertDialog.Builder(ServerDialInActivity.this);
                    builder.setMessage(title)
                            .setCancelable(false)
                            .setNegativeButton(getString(R.string.BTNok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    finish();

                                    Intent intent = new Intent(ServerDialInActivity.this, TabsActivity.class);
                                    // CLEAR_TOP removes any activities above an existing
                                    // TabsActivity in the task instead of stacking a new copy on
                                    // top.
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(intent);
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            } else if(action.equals("com.rendavo.android.mobileassistant.connection_process_stalled")) {
                // A stalled connection offers the same dial-in and retry choices as other
                // connection failures.
                showFailedDialog();
            }

            return;
        }
    };

    /**
     * Reuses the last intent MeetingControl stored for the meeting, so its extras carry over, and
     * points it at TabsMeetingControlActivity. This screen finishes whether or not MeetingControl
     * exists.
     */
    protected void goToMeetingControl() {
        if (MeetingControl.getInstance() != null) {
            Intent intent = MeetingControl.getInstance().getLastIntentForMeeting();

            Intent currentIntent = getIntent();

            int verificationSource = currentIntent.getIntExtra("com.rendavo.android.mobileassistant.verificationsource", -1);

            // Send along the intent to the meeting control screen so we can know the verification source

            intent.setClass(this, TabsMeetingControlActivity.class);
            // setFlags replaces any flags the reused intent already had.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // The default of -1 matches no ordinal, so the reconnect extra is added only when this
            // screen was started with the Reconnect source.
            if(verificationSource == AccountVerificationActivity.VerificationSource.Reconnect.ordinal()) {
                intent.putExtra("com.rendavo.android.mobileassistant.reconnect", true);
            }

            startActivity(intent);

            finish();
        } else {
            finish();
        }
    }

    // ~~~~~~~~~~~~~ Internal Helper Functions ~~~~~~~~~~~~~~~~//

    private void registerForNotifications() {

        // LocalBroadcastManager ignores a receiver that is not registered, so unregistering first
        // is harmless and leaves exactly one registration.
        unregisterForNotifications();

        IntentFilter filter = new IntentFilter();
        // The seven actions match the branches in m_onDialInStateChanged and must match the
        // senders' strings exactly, spelling included.
        filter.addAction("com.rendavo.android.mobileassistant.dial_in_requested");
        filter.addAction("com.rendavo.android.mobileassistant.connection_established");
        filter.addAction("com.rendavo.android.mobileassistant.connection_failed");
        filter.addAction("com.rendavo.android.mobileassistant.dial_in_succeded");
        filter.addAction("com.rendavo.android.mobileassistant.dial_in_failed");
        filter.addAction("com.rendavo.android.mobileassistant.conference_ended");
        filter.addAction("com.rendavo.android.mobileassistant.connection_process_stalled");

        // Local broadcasts reach only receivers in this app's process.
        LocalBroadcastManager.getInstance(this).registerReceiver(m_onDialInStateChanged, filter);

        return;
    }

    private void unregisterForNotifications() {

        LocalBroadcastManager.getInstance(this).unregisterReceiver(m_onDialInStateChanged);

        return;
    }

    /**
     * Picks the number to call: the phone passed through UtilityManager when the has_phone_to_pass
     * extra is true, otherwise the active account's dial-in number. If the chosen phone is null
     * nothing is dialed and m_placedCall stays false.
     */
    private void startDialIn() {
        Intent intent = getIntent();
        final boolean passPhone = intent.getBooleanExtra("com.rendavo.android.mobileassistant.has_phone_to_pass", false);
        // startActualDialIn reads this extra again, so the two always agree.
        m_instanceID = intent.getIntExtra("com.rendavo.android.mobileassistant.instanceid", -1);

        if(passPhone) {
            final Phone phone = UtilityManager.getInstance().getPassedPhone();

            if(phone != null) {
                m_phoneNumber = phone.toDialString();
                startActualDialIn();
            }
        }
        else {
            final Phone phone = AccountManager.getInstance().getActiveAccount().getDialInNumber();

            if (phone != null) {
                m_phoneNumber = phone.toDialString();
                startActualDialIn();
            }
        }

        return;
    }

    /**
     * Sets m_placedCall before any branch runs, so even a branch that ends in a failure dialog
     * counts as placed until a failure clears it. The verificationsource extra then chooses among
     * starting the account's own meeting, reconnecting to the last conference, or starting by
     * profile, meeting instance or history entry.
     */
    private void startActualDialIn() {

        if(m_phoneNumber != null) {

            m_placedCall = true;

            // Network and cellular availability are sampled once per attempt and steer the online
            // or offline request below.
            boolean onLine = CommunicationManager.getInstance().isOnline(this);
            boolean cellIsAvailable = CommunicationManager.getInstance().isCellularAvailable(this);

            Intent intent = getIntent();

            m_instanceID = intent.getIntExtra("com.rendavo.android.mobileassistant.instanceid", -1);

            String securityCode = intent.getStringExtra("com.rendavo.android.mobileassistant.securitycode");

            // Built from the instance id; supplies the start account in the StartMeeting branch
            // and the conference code when starting by instance.
            Meeting meeting = new Meeting(m_instanceID);
            long billingReferenceId = intent.getLongExtra("com.rendavo.android.mobileassistant.billrefid", -1);
            long billingReferenceId2 = intent.getLongExtra("com.rendavo.android.mobileassistant.billrefid2", -1);
            // Billing references default to "". Ids at or below zero, including the -1 default,
            // skip the lookup, and any exception along the lookup chain leaves the value as "".
            String billingReference = "";
            if(billingReferenceId > 0) {
                try {
                    billingReference = AccountManager.getInstance().getActiveAccount().getBillingReferenceManager().getBillingReferenceById(billingReferenceId).getReferenceCode();
                }
                catch (Exception ignore) {

                }
            }
            String billingReference2 = "";
            if(billingReferenceId2 > 0) {
                try {
                    billingReference2 = AccountManager.getInstance().getActiveAccount().getBillingReferenceManager().getBillingReferenceById(billingReferenceId2).getReferenceCode();
                }
                catch (Exception ignore) {

                }
            }

            // Compared against VerificationSource ordinals; -1 when the extra is missing, which
            // falls through to the start-by-profile branch.
            int verificationSource = intent.getIntExtra("com.rendavo.android.mobileassistant.verificationsource", -1);

            // Start Meeting
            if(verificationSource == AccountVerificationActivity.VerificationSource.StartMeeting.ordinal()) {
                // Without a start account nothing can be dialed, so the failed dialog is shown
                // instead.
                RendavoAccount account = meeting.getStartAccount();
                if(account != null) {
                    // The online path needs data, cellular and a first attempt that did not come
                    // from a dialog. It reuses active communication when there is some, otherwise
                    // initialises it first. If initialisation fails it shows the error detail, or
                    // the failed dialog when there is none.
                    if (onLine && cellIsAvailable && !m_fromDialog) {
                        if(MeetingControl.getInstance().isCommunicationActive(ValidationManager.getInstance().getLastValidationResponse())) {
                            MeetingControl.getInstance().requestDialinSelf(m_phoneNumber, account.getConferenceID(), account.getPin(), TabsMeetingControlActivity.class, securityCode, billingReference, billingReference2);
                        }
                        else {
                            if(MeetingControl.getInstance().initCommunicationInfo(ValidationManager.getInstance().getLastValidationResponse(), new ConferenceProfile(account))) {
                                MeetingControl.getInstance().requestDialinSelf(m_phoneNumber, account.getConferenceID(), account.getPin(), TabsMeetingControlActivity.class, securityCode, billingReference, billingReference2);
                            } else {
                                // Failed to get all of the communication info
                                // Show Connection Failed for data failures

                                String errDetails = CommunicationManager.getInstance().getErrorMessage();
                                if (errDetails != null) {
                                    String logMsg = "Error Connecting to Atlas : {0}";
                                    Logger.defaultLogger.log(WARNING_TAGS, logMsg, errDetails);
                                    // The error detail follows the connectionFailed text directly,
                                    // and the message is final, so the spinner stops.
                                    String statusUpdate = getString(R.string.connectionFailed) + errDetails;
                                    updateStatusText(statusUpdate, true);
                                } else {
                                    showFailedDialog();
                                }
                            }
                        }
                    }
                    else if(cellIsAvailable) {
                        // Reached when cellular works but data is missing or the attempt came from
                        // a dialog; the call goes out through the offline request.
                        MeetingControl.getInstance().requestOfflineDialinSelf(m_phoneNumber, account.getConferenceID(), account.getPin(), TabsMeetingControlActivity.class, securityCode, billingReference, billingReference2);
                    }
                    else {
                        // With no cellular service neither request can be made; this dialog also
                        // clears m_placedCall.
                        showPhoneFailedDialog();
                    }
                }
                else {
                    showFailedDialog();
                }
            }
            // Reconnect
            else if(verificationSource == AccountVerificationActivity.VerificationSource.Reconnect.ordinal()) {
                // Rejoins the conference code of the profile MeetingControl already holds. The
                // active account's PIN goes along only when that account's conference ID equals
                // this code, otherwise the PIN is empty. No network check is made here.
                ConferenceProfile lastMeetingProfile = MeetingControl.getInstance().getConferenceProfile();
                String pin = "";
                RendavoAccount account = AccountManager.getInstance().getActiveAccount();
                if(account != null && account.getConferenceID().equals(lastMeetingProfile.getConferenceCode())) pin = account.getPin();
                MeetingControl.getInstance().requestDialinSelf(m_phoneNumber, lastMeetingProfile.getConferenceCode(), pin, TabsMeetingControlActivity.class, securityCode, billingReference, billingReference2);
            }
            // Start by profile
            else {

                // Precedence is a profile id above zero, then a meeting instance above zero, then
                // a history id above zero. With profileid 7 and instanceid 3 the cached profile 7
                // is used and the instance is ignored.
                ConferenceProfile profile = null;
                final long profileId = intent.getLongExtra("com.rendavo.android.mobileassistant.profileid", -1);
                if(profileId > 0) {
                    profile = ConferenceProfileManager.getInstance().getProfileByIdFromCache(profileId);
                }
                else {
                    // Start by meeting instance
                    if (m_instanceID > 0) {
                        final String conferenceCode = meeting.getConferenceCode();

                        profile = new ConferenceProfile();
                        profile.setConferenceCode(conferenceCode);
                    }
                    else {
                        // Start by history
                        final long historyId = intent.getLongExtra("com.rendavo.android.mobileassistant.historyid", -1);
                        if (historyId > 0) {
                            final ConferenceHistory history = ConferenceProfileManager.getInstance().getHistoryById(historyId);
                            if (history != null) {
                                profile = history.getProfile();
                            }
                        }
                    }
                }

                if(profile != null) {
                    // Unlike StartMeeting, this branch does not check cellular. Online first
                    // attempts go through the online path; everything else uses the offline
                    // request. The PIN is always empty.
                    if (onLine && !m_fromDialog) {
                        if(MeetingControl.getInstance().isCommunicationActive(ValidationManager.getInstance().getLastValidationResponse())) {
                            MeetingControl.getInstance().requestDialinSelf(m_phoneNumber, profile.getConferenceCode(), "", TabsMeetingControlActivity.class, securityCode, billingReference, billingReference2);
                        }
                        else {
                            if(MeetingControl.getInstance().initCommunicationInfo(ValidationManager.getInstance().getLastValidationResponse(), new ConferenceProfile(profile))) {
                                MeetingControl.getInstance().requestDialinSelf(m_phoneNumber, profile.getConferenceCode(), "", TabsMeetingControlActivity.class, securityCode, billingReference, billingReference2);
                            } else {
                                // Failed to get all of the communication info
                                // Show Connection Failed for data failures

                                String errDetails = CommunicationManager.getInstance().getErrorMessage();
                                if (errDetails != null) {
                                    String logMsg = "Error Connecting to Atlas : {0}";
                                    Logger.defaultLogger.log(WARNING_TAGS, logMsg, errDetails);
                                    String statusUpdate = getString(R.string.connectionFailed) + errDetails;
                                    updateStatusText(statusUpdate, true);
                                } else {
                                    showFailedDialog();
                                }
                            }
                        }
                    } else {
                        MeetingControl.getInstance().requestOfflineDialinSelf(m_phoneNumber, profile.getConferenceCode(), "", TabsMeetingControlActivity.class, securityCode, billingReference, billingReference2);
                    }
                }
                else {
                    // None of profile id, meeting instance or history entry gave a profile, so the
                    // user is offered a retry through the failed dialog.
                    Logger.defaultLogger.log(WARNING_TAGS, "Profile is NULL");
                    showFailedDialog();
                }
            }
        }

        return;
    }

    /**
     * Both buttons retry startActualDialIn with m_fromDialog set, which sends StartMeeting and
     * profile attempts down their offline branches. The DialIn button first disconnects the
     * current session.
     */
    private void showFailedDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.ErrorConnectionProblem));
        builder.setMessage(getString(R.string.callMeError));
        builder.setPositiveButton(getString(R.string.DialIn), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                MeetingControl.getInstance().disconnectSelf();

                m_fromDialog = true;
                startActualDialIn();
                dialog.dismiss();

                return;
            }

        });

        builder.setNegativeButton(getString(R.string.BTNretry), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                m_fromDialog = true;
                startActualDialIn();
                dialog.dismiss();

                return;
            }

        });

        // Set before showing, so the focus gain after the dialog closes clears the flag instead of
        // starting another dial-in.
        m_fromDialog = true;
        // Not cancellable, so the user must pick one of the two buttons.
        builder.setCancelable(false);
        builder.show();

        return;
    }

    /**
     * Acts only on -121; any other value returns without showing anything. OK closes this screen.
     */
    private void showFullDialog(int errorCode) {
        if (errorCode == -121 ) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.meetingFull));
            builder.setMessage(getString(R.string.meetingFullMessage));

            builder.setNegativeButton(getString(R.string.BTNok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    m_fromDialog = true;
                    finish();
                    dialog.dismiss();
                    return;
                }

            });
            m_fromDialog = true;
            builder.setCancelable(false);
            builder.show();
        }

        return;
    }

    /**
     * Cancel disconnects the session and closes the screen; Retry runs startActualDialIn again as
     * a dialog-driven attempt.
     */
    private void showPhoneFailedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.ErrorConnectionProblem));
        builder.setMessage(getString(R.string.couldNotPlaceCall));
        builder.setPositiveButton(getString(R.string.BTNCancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                MeetingControl.getInstance().disconnectSelf();
                m_fromDialog = true;
                finish();
                dialog.dismiss();

                return;
            }

        });

        builder.setNegativeButton(getString(R.string.BTNretry), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                m_fromDialog = true;
                startActualDialIn();
                dialog.dismiss();

                return;
            }

        });

        m_fromDialog = true;
        // Clearing the flag stops onResume from handing off to meeting control when no call could
        // be placed.
        m_placedCall = false;
        builder.setCancelable(false);
        builder.show();

        return;
    }

    /**
     * Marks the disconnect as user-initiated before ending the MeetingControl session, so the
     * conference_ended broadcast that may follow shows no dialog. It also ends a VoIP call when
     * one is active.
     */
    void disconnectSelf() {
        disconnectClicked = true;
        MeetingControl.getInstance().disconnectSelf();
        if (VoipManager.getInstance().isVoIPActive()) {
            VoipManager.getInstance().endCall();
        }
    }

    @Override
    public void onErrorReceived(ValidationManager validationManager) {

    }

    /**
     * The hang-up button behaves exactly like Back: it disconnects, then finishes.
     */
    private View.OnClickListener m_onHangUpClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            disconnectSelf();
            finish();
        }
    };
}
