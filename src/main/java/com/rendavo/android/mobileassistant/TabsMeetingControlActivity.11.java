package com.rendavo.android.mobileassistant;

import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.SensorEventListener;
import android.media.AudioManager;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.rendavo.android.mobileassistant.models.AppClass;
import com.rendavo.android.mobileassistant.models.ChatManager;
import com.rendavo.android.mobileassistant.models.ConferenceParticipant;
import com.rendavo.android.mobileassistant.models.ConferenceRoom;
import com.rendavo.android.mobileassistant.models.MeetingControl;
import com.rendavo.android.mobileassistant.models.VoipManager;
import com.rendavo.android.mobileassistant.models.communication.NetworkStateReceiver;
import com.rendavo.android.mobilemeet.R;

import daldario.log.Logger;

import it.sephiroth.demo.slider.widget.MultiDirectionSlidingDrawer;
import java.util.List;

/**
 * Views, menu items and the handler are static so the static determineChatState and its delayed
 * runnables can reach them. Their values outlive any single activity instance.
 */
public class TabsMeetingControlActivity extends PassProtectedActivity implements SensorEventListener, NetworkStateReceiver.NetworkStateReceiverListener {
    /**
     * Debug output is logged under both tags.
     */
    public static final String[] debugTag = new String[]{"mm.meeting.debug", "mm.debug"};
    private static final Handler m_handler = new Handler();
    private static ImageButton m_btHangUp2;
    private static ImageButton m_btHangUpNew;
    private static TextView m_muteLabel2;
    private static TextView m_speakerLabel2;
    private static TextView m_keypadLabel2;
    private static TextView m_shareLabel2;
    private static TextView m_recordLabel2;
    private static TextView m_raiseHandLabel2;
    private static TextView m_chatLabel2;
    private static TextView m_muteAllLabel2;
    private static TextView m_lockLabel2;
    private static TextView m_tvChatBadge2;
    private static TextView m_statusText;
    private static TextView m_statusText2;
    private static ChatConversationListAdapter m_chatAdapter;
    private static float height;
    public static RelativeLayout m_toolbar;
    private static RelativeLayout m_waitingTab;
    private static RelativeLayout m_waitingTab2;
    private static RelativeLayout m_rlChatBadgeContainer2;
    private static ImageButton m_ibBluetooth2;
    private static ImageButton m_ibShare2;
    private static ImageButton m_ibChat2;
    private static ImageButton m_ibSpeaker2;
    private static ImageButton m_ibKeypad2;
    private static ImageButton m_ibRecord2;
    private static ImageButton m_ibMute2;
    private static ImageButton m_ibRaiseHand2;
    private static ImageButton m_ibLock2;
    private static ImageButton m_ibMuteAll2;
    public static volatile Animation bounce;
    public static MultiDirectionSlidingDrawer m_chatContainer;
    private static boolean m_showChat = true;
    private static ActionBar m_actionBar;
    private static MenuItem m_speakerMenuItem;
    private static MenuItem m_keypadMenuItem;
    private static MenuItem m_chatMenuItem;
    private static MenuItem m_bluetoothdMenuItem;
    private static MenuItem m_muteMenuItem;
    private static MenuItem m_lockMenuItem;
    private static MenuItem m_recordMenuItem;
    private static MenuItem m_muteAllMenuItem;
    private ProgressBar m_progMute2;
    private ProgressBar m_progRecord2;
    private AudioManager m_audioManager;

    /**
     * Refreshes chat visibility and the unread badge. When there are unread messages it briefly
     * hides the call controls so the badge can bounce, then restores them on delayed runnables.
     */
    private static void determineChatState() {
        Logger.defaultLogger.log(debugTag, "determineChatState");

        DisplayMetrics metrics = AppClass.getInstance().getResources().getDisplayMetrics();
        // Captured as a final local so the delayed runnables below can use it. It is read before
        // the early return, so it is computed even when nothing else runs.
        final float heightPixels = metrics.heightPixels;
        // Until the chat menu item, button and label all exist, the method does nothing, not even
        // refresh the adapter.
        if (m_chatMenuItem == null || m_ibChat2 == null || m_chatLabel2 == null) {
            return;
        }

        //update chat adapter
        m_chatAdapter.notifyDataSetChanged();


        ChatManager chatManager = MeetingControl.getInstance().getChatManager();

        // With no chat permission an open chat popover is closed and both the chat container and
        // the chat button are removed from the layout. Any other level shows the button again.
        if (chatManager.getSessionChatPermissionLevel() == ChatManager.ESessionChatPermissionLevel.None) {

            if (chatManager.getSessionChatPermissionLevel() == ChatManager.ESessionChatPermissionLevel.None && m_showChat) {
                hideChatPopover();
                m_chatContainer.setVisibility(View.GONE);
            }
            if (m_ibChat2 != null) {
                m_ibChat2.setVisibility(View.GONE);
            }
        } else {
            if (m_ibChat2 != null) {

                m_ibChat2.setVisibility(View.VISIBLE);
            }
        }

        int unreadCount = 0;

        // Only rooms that contain the local participant and have messages are counted. A null or
        // empty list leaves unreadCount at 0, which takes the hide-badge branch.
        List<ConferenceRoom> rooms = MeetingControl.getInstance().getChatManager().filterOnlyRoomsWithMessages(MeetingControl.getInstance().getParticipantManager().getAllRoomsContainingMe());
        if (rooms != null && !rooms.isEmpty()) {
            unreadCount = chatManager.countUnreadMessages(rooms);
        }

        if (unreadCount > 0) {

            // Only portrait and landscape are handled. Any other orientation value updates nothing
            // here.
            int currentorientation = AppClass.getInstance().getResources().getConfiguration().orientation;

            if (currentorientation == Configuration.ORIENTATION_PORTRAIT) {

                // The hide, animate and restore sequence runs only while m_actionBar.j() is false.
                // Otherwise the badge is just updated in place (see the else branch below).
                if (!m_actionBar.j()) {
                    m_actionBar.a(new ColorDrawable(AppClass.getContext().getResources().getColor(android.R.color.transparent)));
                    m_actionBar.b(new ColorDrawable(AppClass.getContext().getResources().getColor(android.R.color.transparent)));


                    if (m_ibChat2 != null && m_rlChatBadgeContainer2 != null && m_tvChatBadge2 != null) {

                        m_ibChat2.setVisibility(View.VISIBLE);
                        m_rlChatBadgeContainer2.setVisibility(View.VISIBLE);
                        m_tvChatBadge2.setText(Integer.toString(unreadCount));

                        // A new bounce animation is loaded and started only when the field is
                        // already non-null. While it is null the badge text updates without
                        // animating.
                        if (bounce != null) {
                            bounce = AnimationUtils.loadAnimation(AppClass.getContext(), R.anim.bounce);
                            m_rlChatBadgeContainer2.setAnimation(bounce);
                            m_rlChatBadgeContainer2.startAnimation(bounce);
                        }
                    }

                    // All four action views must exist before any of them is hidden, so the
                    // portrait controls are hidden together or not at all. Bluetooth is hidden
                    // only when a device is connected. Otherwise its visibility is left as it was.
                    if (m_speakerMenuItem.getActionView() != null && m_keypadMenuItem.getActionView() != null && m_muteMenuItem.getActionView() != null && m_bluetoothdMenuItem.getActionView() != null) {
                        m_muteMenuItem.getActionView().setVisibility(View.INVISIBLE);
                        m_speakerMenuItem.getActionView().setVisibility(View.INVISIBLE);
                        m_keypadMenuItem.getActionView().setVisibility(View.INVISIBLE);

                        if (VoipManager.getInstance().isBluetoothDeviceConnected()) {
                            m_bluetoothdMenuItem.getActionView().setVisibility(View.INVISIBLE);
                        }
                        m_btHangUpNew.setVisibility(View.INVISIBLE);
                        m_waitingTab.setVisibility(View.INVISIBLE);
                        m_statusText.setVisibility(View.INVISIBLE);

                        if (MeetingControl.getInstance().isModeratorMode()) {
                            if (m_muteAllMenuItem.getActionView() != null && m_recordMenuItem.getActionView() != null && m_lockMenuItem.getActionView() != null) {

                                m_muteAllMenuItem.getActionView().setVisibility(View.INVISIBLE);
                                m_recordMenuItem.getActionView().setVisibility(View.INVISIBLE);
                                m_lockMenuItem.getActionView().setVisibility(View.INVISIBLE);
                            }
                        }
                    }


                    // Portrait sequence: h() runs at 500 ms, but only if the device is still in
                    // portrait then. i() runs at 1000 ms. The hidden action views and the
                    // default_button_dark colours come back 400 ms after that, about 1400 ms in
                    // total.
                    m_handler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            // Orientation is read again here because it can change during the 500
                            // ms delay.
                            int currentorientation = AppClass.getInstance().getResources().getConfiguration().orientation;

                            if (currentorientation == Configuration.ORIENTATION_PORTRAIT) {
                                m_actionBar.h();
                            }


                        }
                    }, 500);

                    m_handler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            m_actionBar.i();
                            m_handler.postDelayed(new Runnable() {

                                @Override
                                public void run() {

                                    // The action views are checked again when the runnable runs
                                    // rather than relying on the check made before posting.
                                    if (m_speakerMenuItem.getActionView() != null && m_keypadMenuItem.getActionView() != null && m_muteMenuItem.getActionView() != null && m_bluetoothdMenuItem.getActionView() != null) {
                                        m_muteMenuItem.getActionView().setVisibility(View.VISIBLE);
                                        m_speakerMenuItem.getActionView().setVisibility(View.VISIBLE);
                                        m_keypadMenuItem.getActionView().setVisibility(View.VISIBLE);

                                        if (VoipManager.getInstance().isBluetoothDeviceConnected()) {
                                            m_bluetoothdMenuItem.getActionView().setVisibility(View.VISIBLE);
                                        }

                                        m_btHangUpNew.setVisibility(View.VISIBLE);
                                        m_waitingTab.setVisibility(View.VISIBLE);
                                        m_statusText.setVisibility(View.VISIBLE);


                                        if (MeetingControl.getInstance().isModeratorMode()) {
                                            if (m_muteAllMenuItem.getActionView() != null && m_recordMenuItem.getActionView() != null && m_lockMenuItem.getActionView() != null) {

                                                m_muteAllMenuItem.getActionView().setVisibility(View.VISIBLE);
                                                m_recordMenuItem.getActionView().setVisibility(View.VISIBLE);
                                                m_lockMenuItem.getActionView().setVisibility(View.VISIBLE);
                                            }
                                        }
                                    }

                                    m_actionBar.a(new ColorDrawable(AppClass.getContext().getResources().getColor(R.color.default_button_dark)));
                                    m_actionBar.b(new ColorDrawable(AppClass.getContext().getResources().getColor(R.color.default_button_dark)));
                                    setChatBadge();

                                }
                            }, 400);

                            setChatBadge();
                        }
                    }, 1000);
                } else if (m_ibChat2 != null && m_rlChatBadgeContainer2 != null && m_tvChatBadge2 != null) {

                    m_ibChat2.setVisibility(View.VISIBLE);
                    m_rlChatBadgeContainer2.setVisibility(View.VISIBLE);
                    m_tvChatBadge2.setText(Integer.toString(unreadCount));

                    if (bounce != null) {
                        bounce = AnimationUtils.loadAnimation(AppClass.getContext(), R.anim.bounce);
                        m_rlChatBadgeContainer2.setAnimation(bounce);
                        m_rlChatBadgeContainer2.startAnimation(bounce);
                    }

                }
            } else if (currentorientation == Configuration.ORIENTATION_LANDSCAPE) {
                if (m_rlChatBadgeContainer2 != null && m_tvChatBadge2 != null) {
                    m_rlChatBadgeContainer2.setVisibility(View.VISIBLE);
                    m_tvChatBadge2.setText(Integer.toString(unreadCount));

                    if (bounce != null) {
                        bounce = AnimationUtils.loadAnimation(AppClass.getContext(), R.anim.bounce);
                        m_rlChatBadgeContainer2.setAnimation(bounce);
                        m_rlChatBadgeContainer2.startAnimation(bounce);
                    }
                }

                // The landscape controls are hidden for the length of the slide and restored by
                // the nested runnable below. The labels are hidden alongside their buttons.
                if (m_ibBluetooth2 != null && m_ibKeypad2 != null && m_ibMute2 != null && m_ibSpeaker2 != null) {

                    m_ibMute2.setVisibility(View.INVISIBLE);
                    m_muteLabel2.setVisibility(View.INVISIBLE);
                    m_ibSpeaker2.setVisibility(View.INVISIBLE);
                    m_speakerLabel2.setVisibility(View.INVISIBLE);
                    m_ibKeypad2.setVisibility(View.INVISIBLE);
                    m_keypadLabel2.setVisibility(View.INVISIBLE);
                    m_ibShare2.setVisibility(View.INVISIBLE);
                    m_shareLabel2.setVisibility(View.INVISIBLE);

                    if (VoipManager.getInstance().isBluetoothDeviceConnected()) {
                        m_ibBluetooth2.setVisibility(View.INVISIBLE);
                    }

                    m_btHangUp2.setVisibility(View.INVISIBLE);
                    m_waitingTab2.setVisibility(View.INVISIBLE);
                    m_statusText2.setVisibility(View.INVISIBLE);

                    if (MeetingControl.getInstance().isModeratorMode()) {
                        if (m_ibMuteAll2 != null && m_ibRecord2 != null && m_ibLock2 != null) {

                            m_ibMuteAll2.setVisibility(View.INVISIBLE);
                            m_muteAllLabel2.setVisibility(View.INVISIBLE);
                            m_ibRecord2.setVisibility(View.INVISIBLE);
                            m_recordLabel2.setVisibility(View.INVISIBLE);
                            m_ibLock2.setVisibility(View.INVISIBLE);
                            m_lockLabel2.setVisibility(View.INVISIBLE);
                        }
                    }
                }
                m_toolbar.setBackgroundColor(AppClass.getContext().getResources().getColor(android.R.color.transparent));

                int Y = m_toolbar.getHeight();
                // Slides the toolbar so its top sits one and a half toolbar heights above the
                // bottom of the screen, which leaves room for the bouncing badge. Example: with
                // heightPixels 1920 and a toolbar 160 tall, y = 1920 - 240 = 1680.
                ObjectAnimator.ofFloat(m_toolbar, "y", (heightPixels - Y * (float) 1.5)).start();

                m_handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // After 1000 ms the toolbar is moved to y = heightPixels, its top edge at
                        // the bottom of the screen. The controls are restored 300 ms later, about
                        // 1300 ms after the sequence starts.
                        ObjectAnimator.ofFloat(m_toolbar, "y", (heightPixels)).start();

                        m_handler.postDelayed(new Runnable() {

                            @Override
                            public void run() {

                                // The restore step needs the record button as well, and it shows
                                // record only in moderator mode.
                                if (m_ibRecord2 != null && m_ibBluetooth2 != null && m_ibKeypad2 != null && m_ibMute2 != null && m_ibSpeaker2 != null) {

                                    m_ibMute2.setVisibility(View.VISIBLE);
                                    m_muteLabel2.setVisibility(View.VISIBLE);
                                    m_ibSpeaker2.setVisibility(View.VISIBLE);
                                    m_speakerLabel2.setVisibility(View.VISIBLE);
                                    m_ibKeypad2.setVisibility(View.VISIBLE);
                                    m_keypadLabel2.setVisibility(View.VISIBLE);

                                    if (VoipManager.getInstance().isBluetoothDeviceConnected()) {
                                        m_ibBluetooth2.setVisibility(View.VISIBLE);
                                    }

                                    m_btHangUp2.setVisibility(View.VISIBLE);
                                    m_waitingTab2.setVisibility(View.VISIBLE);
                                    m_statusText2.setVisibility(View.VISIBLE);
                                    m_ibShare2.setVisibility(View.VISIBLE);
                                    m_shareLabel2.setVisibility(View.VISIBLE);

                                    if (MeetingControl.getInstance().isModeratorMode()) {
                                        m_ibRecord2.setVisibility(View.VISIBLE);
                                        m_recordLabel2.setVisibility(View.VISIBLE);
                                    }
                                }
                                // In #AARRGGBB form, D9 is an alpha of 217/255, so this is black
                                // at about 85% opacity. It replaces the transparent background set
                                // before the slide.
                                m_toolbar.setBackgroundColor(Color.parseColor("#D9000000"));
                            }
                        }, 300);

                        // setChatBadge runs both immediately and again after the 1000 ms
                        // slide-down.
                        setChatBadge();
                    }

                }, 1000);

                setChatBadge();
            }


        } else {
            m_rlChatBadgeContainer2.setVisibility(View.GONE);

            if (AppClass.getInstance().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                m_actionBar.h();
            }
        }

        // Chat button and label turn blue (#227DCD) in the branch logged as open, and go back to
        // untinted white in the branch logged as closed.
        if (m_chatContainer.f()) {
            Logger.defaultLogger.log(debugTag, "determineChatState --> open");
            if (m_ibChat2 != null && m_chatLabel2 != null) {
                m_ibChat2.setColorFilter(Color.parseColor("#227DCD"));
                m_chatLabel2.setTextColor(Color.parseColor("#227DCD"));
            }

        } else {
            Logger.defaultLogger.log(debugTag, "determineChatState --> closed");
            if (m_ibChat2 != null && m_chatLabel2 != null) {
                m_ibChat2.setColorFilter(null);
                m_chatLabel2.setTextColor(AppClass.getContext().getResources().getColor(R.color.white));
            }
        }
    }

    /**
     * Tints the mute button from the local participant. Nothing changes while there is no local
     * participant or while the views are missing.
     */
    private void determineMuteState() {
        ConferenceParticipant partLocal = MeetingControl.getInstance().getParticipantManager().getLocalParticipant();
        if (partLocal != null) {

            boolean isMuted = partLocal.getIsMuted();
            ConferenceParticipant.ConnectionType connectionType = partLocal.getConnectionType();


            if (m_ibMute2 == null || m_muteLabel2 == null || m_progMute2 == null)
                return;

            // The progress spinner is swapped back for the button before the tint is chosen, so
            // every path below leaves the button visible.
            m_progMute2.setVisibility(View.INVISIBLE);
            m_ibMute2.setVisibility(View.VISIBLE);

            // A participant connected with None or Web has no phone audio to mute, so the control
            // is shown greyed out and the mute state is not applied.
            if (connectionType == ConferenceParticipant.ConnectionType.None ||
                    connectionType == ConferenceParticipant.ConnectionType.Web) {
                m_ibMute2.setColorFilter(getResources().getColor(R.color.default_background));
                m_muteLabel2.setTextColor(getResources().getColor(R.color.default_background));
                return;
            }

            if (isMuted) {
                m_ibMute2.setColorFilter(Color.parseColor("#227DCD"));
                m_muteLabel2.setTextColor(Color.parseColor("#227DCD"));
            } else {
                m_ibMute2.setColorFilter(null);
                m_muteLabel2.setTextColor(getResources().getColor(R.color.white));
            }
        }
    }

    /**
     * A null local participant is shown in the raise-hand state, the same as a participant whose
     * hand is down.
     */
    private void determineRaiseHandState() {
        ConferenceParticipant partLocal = MeetingControl.getInstance().getParticipantManager().getLocalParticipant();

        if (m_ibRaiseHand2 == null || m_raiseHandLabel2 == null)
            return;

        // A raised hand is shown in blue, with the label switched to the lower-hand text so the
        // button reads as the next action.
        if (partLocal != null && partLocal.hasRaisedHand()) {
            m_ibRaiseHand2.setColorFilter(Color.parseColor("#227DCD"));
            m_raiseHandLabel2.setTextColor(Color.parseColor("#227DCD"));
            m_raiseHandLabel2.setText(R.string.meeting_lower_hand);
        } else {
            m_ibRaiseHand2.setColorFilter(null);
            m_raiseHandLabel2.setTextColor(getResources().getColor(R.color.white));
            m_raiseHandLabel2.setText(R.string.meeting_raise_hand);
        }
    }

    /**
     * checkSelfPermission is an API 23 method on the activity, hence the target annotation.
     */
    @TargetApi(23)
    private void determineMuteAvailable() {

        // can't change mute state if no audio yet
        ConferenceParticipant partLocal = MeetingControl.getInstance().getParticipantManager().getLocalParticipant();
        Boolean MOHmuteDisabled = MeetingControl.getInstance().getConference().isMohMuteDisabled();

        // Without a local participant or any of these views there is nothing to update.
        if (partLocal == null || m_ibMute2 == null || m_muteLabel2 == null || m_ibRecord2 == null || m_recordLabel2 == null || m_progRecord2 == null)
            return;

        ConferenceParticipant.ConnectionType connectionType = partLocal.getConnectionType();

        // 0 when the phone state may be read and no phone call is in progress, 1 otherwise
        int phoneCallState = checkSelfPermission(android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
                && ((TelephonyManager) AppClass.getInstance().getSystemService(Context.TELEPHONY_SERVICE)).getCallState() == TelephonyManager.CALL_STATE_IDLE ? 0 : 1;

        boolean VoIPcallNotActive = VoipManager.getInstance().isVoIPActive();

        // Mute is unavailable when music-on-hold mute is disabled, or when the connection has no
        // audio leg (neither Audio nor Both). The speaker is greyed out and the record controls
        // and menu item are hidden in that case too.
        if (MOHmuteDisabled || (connectionType != ConferenceParticipant.ConnectionType.Audio && connectionType != ConferenceParticipant.ConnectionType.Both)) {

            m_ibMute2.setColorFilter(getResources().getColor(R.color.default_background));
            m_ibMute2.setClickable(false);

            m_ibSpeaker2.setColorFilter(getResources().getColor(R.color.default_background));
            m_ibSpeaker2.setClickable(false);

            m_muteLabel2.setTextColor(getResources().getColor(R.color.default_background));
            m_speakerLabel2.setTextColor(getResources().getColor(R.color.default_background));
            m_ibRecord2.setVisibility(View.GONE);
            m_recordLabel2.setVisibility(View.GONE);
            m_progRecord2.setVisibility(View.GONE);
            m_recordMenuItem.setVisible(false);

        } else {

            m_ibMute2.setColorFilter(null);
            m_muteLabel2.setTextColor(getResources().getColor(R.color.white));
            m_ibMute2.setClickable(true);

            m_ibRecord2.setColorFilter(null);
            m_recordLabel2.setTextColor(getResources().getColor(R.color.white));
            m_ibRecord2.setClickable(true);

            // Since the first operand requires !VoIPcallNotActive, the inner (VoIPcallNotActive ||
            // phoneCallState == 0) reduces to phoneCallState == 0. The whole test is therefore
            // true only when isVoIPActive() is false and the phone state was readable with no call
            // in progress. Example: VoIP inactive and an idle phone gives true, so speaker and
            // record are disabled; VoIP active always takes the else branch.
            if ((!VoIPcallNotActive && (VoIPcallNotActive || phoneCallState == 0))) {
                m_ibSpeaker2.setColorFilter(getResources().getColor(R.color.default_background));
                m_ibSpeaker2.setClickable(false);
                m_speakerLabel2.setTextColor(getResources().getColor(R.color.default_background));
                m_ibRecord2.setColorFilter(getResources().getColor(R.color.default_background));
                m_ibRecord2.setVisibility(View.GONE);
                m_recordLabel2.setVisibility(View.GONE);
                m_recordMenuItem.setVisible(false);
                m_progRecord2.setVisibility(View.GONE);
            } else {
                // The speaker tint follows the AudioManager's current speakerphone state rather
                // than a stored flag.
                if (m_audioManager.isSpeakerphoneOn()) {
                    m_ibSpeaker2.setColorFilter(Color.parseColor("#227DCD"));
                    m_speakerLabel2.setTextColor(Color.parseColor("#227DCD"));
                } else {
                    m_ibSpeaker2.setColorFilter(null);
                    m_speakerLabel2.setTextColor(getResources().getColor(R.color.white));
                }
                m_ibSpeaker2.setClickable(true);
            }
        }

    }

    // Check if the conference is still active
    private void checkIfConferenceEnded() {
        // The conference counts as ended when either the meeting or its communication is no longer
        // active.
        boolean activeMeeting = MeetingControl.getInstance().hasActiveMeeting();
        boolean activeCommunication = MeetingControl.getInstance().isCommunicationActive(null);

        Logger.defaultLogger.log(debugTag, "checking if conference is still alive {0} {1}", Boolean.toString(activeMeeting), Boolean.toString(activeCommunication));

        if (!activeMeeting || !activeCommunication) {
            // Unregister and show the conference end popup
            unregisterForConferenceEndNotification();
            showConferenceEndPopup("none");
        }
    }
}
