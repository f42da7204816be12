/*
 * Waiting-room screen for a meeting participant. It shows the waiting-room chat message if there
 * is one, and otherwise a text chosen by the reason argument. It tints its background for the
 * brand of the last validated conference and picks a join-type icon from the phone's call state,
 * VoIP state and the local participant's audio status. While resumed it listens through
 * LocalBroadcastManager for waiting-room chat changes and updates the text. It also moves and
 * closes parts of TabsMeetingControlActivity through its static members.
 */
package com.rendavo.android.mobileassistant;

import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rendavo.android.mobileassistant.models.AppClass;
import com.rendavo.android.mobileassistant.models.ChatManager;
import com.rendavo.android.mobileassistant.models.MeetingControl;
import com.rendavo.android.mobileassistant.models.Phone;
import com.rendavo.android.mobileassistant.models.UtilityManager;
import com.rendavo.android.mobileassistant.models.ValidationManagerResponse;
import com.rendavo.android.mobileassistant.models.VoipManager;
import com.rendavo.android.mobileassistant.models.communication.ChatHandler;
import com.rendavo.android.mobileassistant.models.communication.MessageControl;
import com.rendavo.android.mobileassistant.models.validation.BrandManager;
import com.rendavo.android.mobileassistant.models.validation.ValidationManager;
import com.rendavo.android.mobilemeet.R;

import daldario.log.Logger;

/**
 * Waiting Participant Room fragment for activity
 *
 */
public class WaitingParticipantRoomFragment extends OptionsMenuFragment {

    /**
     * Argument key for the waiting reason; it holds one of the int codes below.
     */
    public static final String PARTICIPANT_WAITING_REASON="com.rendavo.android.mobileassistant.waiting_reason";

    /**
     * WAITING_LOCKED_DOOR, like any unmatched or missing value, falls to the switch default and
     * shows the door-lock text.
     */
    public static final int WAITING_LOCKED_DOOR = 1;
    public static final int WAITING_FOR_LEADER = 2;
    public static final int NO_CONNECTION = 3;
    public static final int SUB_CONFERENCE = 4;

    /**
     * Root view, kept so that switchBackground can find the layout again on resume.
     */
    private View view;
    private TextView m_tvVerification;
    private ProgressBar m_progressBar;
    private RelativeLayout m_background;
    private TextView m_callMeWait;
    private ImageView m_joinType;

    /**
     * {@inheritDoc}
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.meeting_control_participant_waiting_room, container, false);

        view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                Logger.defaultLogger.log("mm.*.debug","layout change bottom height old --> {0} {1}",bottom,oldBottom);
                RelativeLayout toolbar = TabsMeetingControlActivity.getToolBar();
                // On each layout change, animates the toolbar's y to 125 pixels above the new
                // bottom; for example, a bottom of 1800 puts it at 1675.
                ObjectAnimator yAnimator = ObjectAnimator.ofFloat(toolbar, "y", bottom-125);
                yAnimator.start();
                Logger.defaultLogger.log("mm.*.debug","layout change toolbar height --> {0}",toolbar.getHeight());
                Logger.defaultLogger.log("mm.*.debug","layout change toolbar height y --> {0}",toolbar.getY());
            }
        });

        m_progressBar = (ProgressBar) view.findViewById(R.id.progress_verify_account);
        m_background = (RelativeLayout) view.findViewById(R.id.meeting_control_participant_waiting_room);

        m_background.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only ACTION_DOWN is handled, and returning false lets the touch carry on to
                // other handlers.
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    // A touch first closes any open chat or keypad popover; only when neither is
                    // open does a landscape screen reset the toolbar height.
                    if (TabsMeetingControlActivity.m_chatContainer.isOpened() ||
                            TabsMeetingControlActivity.m_keypadContainer.isOpened()) {
                        if (TabsMeetingControlActivity.m_chatContainer.isOpened()) {
                            TabsMeetingControlActivity.hideChatPopover();
                        }

                        if (TabsMeetingControlActivity.m_keypadContainer.isOpened()) {
                            TabsMeetingControlActivity.closePhonePad();
                        }
                    }
                    else{
                        Configuration config = AppClass.getInstance().getResources().getConfiguration();
                        if(config.orientation == Configuration.ORIENTATION_LANDSCAPE){
                            ScreenSlidePageFragment.setToolbarHeight();
                        }
                    }
                }
                return false;
            }
        });


        m_tvVerification = (TextView) view.findViewById(R.id.m_tvVerification);

        switchBackground();

        MeetingControl.getInstance().getChatManager();
        // A waiting-room chat message takes priority over the reason-based text.
        ChatHandler.ChatMessage msg = ChatManager.getWaitingRoomMessage();
        if(msg!=null){
            String waitingMessage = msg.getMessage();
            m_tvVerification.setText(waitingMessage);
        }
        else {

            Bundle b = getArguments();
            // With no arguments the reason is WAITING_FOR_LEADER. With arguments but no key it
            // stays -1 and falls to the door-lock default.
            int reason = -1;
            if (b != null) {
                reason = b.getInt(PARTICIPANT_WAITING_REASON, -1);
            } else {
                reason = WAITING_FOR_LEADER;
            }
            switch (reason) {
                case WAITING_FOR_LEADER:
                    m_tvVerification.setText(R.string.waitingForModerator);
                break;
                case NO_CONNECTION:
                    // Only the no-connection case hides the progress bar.
                    m_progressBar.setVisibility(View.GONE);
                    m_tvVerification.setText(R.string.noDataConnection);
                break;
                case SUB_CONFERENCE:
                    m_tvVerification.setText(R.string.BreakoutNotSupported);
                    break;
                default:
                    m_tvVerification.setText(R.string.waitingForDoorLock);
                break;
            }
        }

        TelephonyManager tMgr = (TelephonyManager) AppClass.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        // True while a phone call is off-hook or ringing.
        boolean isGSM = ((TelephonyManager.CALL_STATE_OFFHOOK==tMgr.getCallState()) || (TelephonyManager.CALL_STATE_RINGING==tMgr.getCallState())) ;
        boolean isVoip = VoipManager.getInstance().isVoipStarting() || VoipManager.getInstance().isVoIPActive();
        m_joinType = (ImageView) view.findViewById(R.id.join_type_icon);
        // First pick of icon, which the block below may replace. In the end a phone call without
        // VoIP keeps the handset icon, and every other case ends with the waiting icon.
        if(isGSM){
            m_joinType.setBackground(getResources().getDrawable(R.drawable.connecting_handset));
        }else if(isVoip){
            m_joinType.setBackground(getResources().getDrawable(R.drawable.connecting_headset));
        }else{
            m_joinType.setBackground(null);
        }

        MeetingControl.getInstance().getLastIntentForMeeting();
        MessageControl.client_audio_connection_status_new clientStatus=null;

        // Any exception along this chain, such as a missing local participant, is treated as an
        // unknown audio status.
        try{
            clientStatus = MeetingControl.getInstance().getParticipantManager().getLocalParticipant().getAudioConnectionStatus();
        } catch (Exception e){
            clientStatus=null;
        }

        // True when the participant is on hold after a JoinMeeting verification without a phone
        // call, or when VoIP is starting or active.
        if((clientStatus!=null && clientStatus == MessageControl.client_audio_connection_status_new.ONHOLD
                && MeetingControl.getInstance().getLastIntentForMeeting().getIntExtra(AccountVerificationActivity.VERIFICATION_SOURCE, -1)
                        == AccountVerificationActivity.VerificationSource.JoinMeeting.ordinal() && !isGSM) ||
                (isVoip)){
            m_joinType.setBackground(getResources().getDrawable(R.drawable.connecting_waiting));
            // Reached only on the on-hold branch without a call or VoIP; the passed phone is
            // formatted into the delay tip, and the label is hidden when there is no phone.
            if (!isGSM && !isVoip) {
                m_callMeWait = (TextView) view.findViewById(R.id.label_call_me_warning);
                m_callMeWait.setVisibility(View.VISIBLE);
                Phone passedPhone = UtilityManager.getInstance().getPassedPhone();
                if (passedPhone != null) {
                    String phoneData = passedPhone.toUIString();
                    String warning = String.format(getString(R.string.callMeDelayTip), phoneData);
                    m_callMeWait.setText(warning);
                } else {
                    m_callMeWait.setVisibility(View.GONE);
                }
            }
        }
        else if (!isGSM) {
            m_joinType.setBackground(getResources().getDrawable(R.drawable.connecting_waiting));

        }

        return view;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onResume() {
        super.onResume();
        // Re-applies the brand tint and starts listening each time the fragment comes back to the
        // foreground.
        switchBackground();
        registerForChatNotifications();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroyView() {
        // Stops listening before the view is torn down, since the receiver writes into
        // m_tvVerification.
        unregisterForChatNotifications();
        super.onDestroyView();
    }


    private final BroadcastReceiver m_chatListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only the waiting-room message action is registered; a null message leaves the
            // current text in place.
            if (action.equals("com.rendavo.android.mobileassistant.waiting_chat_message_changed")) {

                ChatHandler.ChatMessage msg = ChatManager.getWaitingRoomMessage();
                if (msg != null) {
                    String waitingMessage = msg.getMessage();
                    m_tvVerification.setText(waitingMessage);
                }
            }
        }
    };

    /**
     * Switch background color according to brand
     */
    public void switchBackground() {

        // Without a validation response the background is left unchanged.
        ValidationManagerResponse response = ValidationManager.getInstance().getLastValidationResponse();
        if (response != null) {
            String conferenceCode = response.getConfCode();
            Resources res = getResources();

            int backgroundColor = BrandManager.getInstance().getBackgroundColorForConference(conferenceCode);
            Drawable drawableBackground = res.getDrawable(R.drawable.homescreen_tile);
            RelativeLayout mainLayout = (RelativeLayout) view.findViewById(R.id.meeting_control_participant_waiting_room);

            // DST_ATOP keeps the tile's pixels where the tile is opaque and shows the brand color
            // where it is transparent.
            drawableBackground.setColorFilter(backgroundColor, PorterDuff.Mode.DST_ATOP);
            mainLayout.setBackground(drawableBackground);
        }
    }


    /**
     * Register for chat message notifications
     */
    private void registerForChatNotifications() {
        // Unregistering first means repeated onResume calls leave a single registration instead of
        // stacking duplicates.
        unregisterForChatNotifications();

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.rendavo.android.mobileassistant.waiting_chat_message_changed");

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(m_chatListener, filter);
    }

    /**
     * Unregister for chat message notifications
     */
    private void unregisterForChatNotifications() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(m_chatListener);
    }
}
