package com.rendavo.android.mobileassistant;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.SensorEventListener;
import android.media.AudioManager;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import com.rendavo.android.mobileassistant.models.ConferenceParticipant;
import com.rendavo.android.mobileassistant.models.ConferenceRoom;
import com.rendavo.android.mobileassistant.models.MeetingControl;
import com.rendavo.android.mobileassistant.models.VoipManager;
import com.rendavo.android.mobileassistant.models.communication.CommunicationManager;
import com.rendavo.android.mobileassistant.models.communication.NetworkStateReceiver;
import com.rendavo.android.mobilemeet.R;

import daldario.log.Logger;

import java.util.ArrayList;

public class TabsMeetingControlActivity extends PassProtectedActivity implements SensorEventListener, NetworkStateReceiver.NetworkStateReceiverListener {

    public static final String[] debugTag = new String[] { "mm.meeting.debug", "mm.debug" };

    private AudioManager m_audioManager;
    /**
     * This is static and made with the no-argument constructor. It posts to the looper of the
     * thread that first loaded the class and is shared by every instance.
     */
    private static final Handler m_handler = new Handler();
    public static boolean m_reconnecting;
    public static boolean m_allSharesAccepted;
    AlertDialog alert;
    public static boolean m_showing;

    private Intent m_intent;

    static ArrayList<NavItem> mNavItems = new ArrayList<NavItem>();
    private NavItem m_bluetoothItem;
    private NavItem m_muteAllItem;

    private static ImageButton m_ibBluetooth2;
    private static TextView m_bluetoothLabel2;

    private static ChatConversationListAdapter m_chatAdapter;

    private static MenuItem m_recordMenuItem;
    private static MenuItem m_muteAllMenuItem;
    private static MenuItem m_lockMenuItem;
    private boolean hasAtlas = false;

    // Runnable with intent parameter
    private abstract class RunnableWithIntent implements Runnable {
        /**
         * This shadows the activity's m_intent. run(Intent) stores into this field, not the outer
         * one.
         */
        Intent m_intent;

        /**
         * This stores the intent and then runs synchronously on the caller's thread. The shown
         * run() bodies do not read it.
         */
        public void run(Intent intent) {
            m_intent = intent;
            run();
        }
    }

    //
    // Various listeners and in-conference receivers
    //

    // Conference state change receiver
    private final BroadcastReceiver m_onConferenceStateChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals("com.rendavo.android.voipclient.callback_on_bt_change")) {

                Logger.defaultLogger.log(debugTag, "ConfigureAudioRouting BT Changed");
                determineBluetoothAvailable();

                // After 2000 ms the route is forced to Bluetooth (connected, Bluetooth on, speaker
                // off) and availability is checked again. The first check above runs before that
                // settles.
                m_handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                       Logger.defaultLogger.log(debugTag, "ConfigureAudioRouting BT Changed -- Checking State");
                       VoipManager.getInstance().setIsBluetoothDeviceConnected(true);
                       VoipManager.getInstance().setBluetoothState(true);
                       VoipManager.getInstance().setSpeakerPhoneState(false);
                       determineBluetoothAvailable();
                    }
                }, 2000);

            } else if (action.equals("com.rendavo.android.mobileassistant.participants_changed")) {

                // The conference state is checked first, and then the reconnect, user group, mute
                // and raise-hand state are derived in this order.
                Logger.defaultLogger.log(debugTag, "paricipants changed: {0}", intent.getAction());
                checkConferenceState();

                determineReconnectState();

                determineActiveUserGroup();

                determineMuteAvailable();
                determineMuteState();
                determineRaiseHandState();

            } else if (action.equals("session.request_client_answer")) {
                String participantId = intent.getStringExtra("com.rendavo.android.mobileassistant.participant_id_extra");
                // If the request id extra is missing it is -1, which matches neither branch, so
                // the broadcast is dropped.
                int request_id = intent.getIntExtra("com.rendavo.android.mobileassistant.request_id_extra", -1);
                if (participantId != null) {
                    ConferenceParticipant p = MeetingControl.getInstance().getParticipantManager().getParticipant(participantId);
                    if (p != null) {
                        // 3: video request, 4: application sharing request
                        if (request_id == 3) {
                            // If a dialog is already up, the video request is queued with
                            // CommunicationManager instead of opening a second dialog.
                            if (alert != null && alert.isShowing()) {
                                CommunicationManager.getInstance().addPendingParticipant(p);
                            } else {
                                ShowVideoRequested(p.getName().toString(), participantId);
                            }
                        } else if (request_id == 4) {
                            // Share requests are not prompted for once m_allSharesAccepted is set.
                            if (!m_allSharesAccepted)
                                ShowAppShareRequested(p.getName().toString(), participantId);
                        }
                    }
                }

            } else if (action.equals("session.request_client_answer.result")) {
                String participantId = intent.getStringExtra("com.rendavo.android.mobileassistant.participant_id_extra");
                String moderId = intent.getStringExtra("com.rendavo.android.mobileassistant.moderator_id_extra");

                if (participantId != null) {
                    // A participant id of "all" is a blanket share answer. It is only shown when a
                    // moderator id came with it.
                    if (!participantId.equals("all")) {
                        ConferenceParticipant p = MeetingControl.getInstance().getParticipantManager().getParticipant(participantId);
                        boolean videoAllowed = intent.getBooleanExtra("com.rendavo.android.mobileassistant.user_video_approved", false);
                        boolean appAllowed = intent.getBooleanExtra("com.rendavo.android.mobileassistant.user_added_to_appshare_room", false);
                        // If the extra is absent the result is -1. Only 1 (approved) and 0
                        // (declined) show a dialog; any other value is ignored.
                        int approvalResult = intent.getIntExtra("com.rendavo.android.mobileassistant.user_feature_request_result", -1);

                        boolean appSharingTimeout = intent.getBooleanExtra("com.rendavo.android.mobileassistant.user_added_to_appshare_timeout", false);
                        boolean videoTimeout = intent.getBooleanExtra("com.rendavo.android.mobileassistant.user_video_request_timeout", false);

                        boolean appSharingCancel = intent.getBooleanExtra("com.rendavo.android.mobileassistant.user_added_to_appshare_cancel", false);
                        boolean videoCancel = intent.getBooleanExtra("com.rendavo.android.mobileassistant.user_added_to_video_cancel", false);

                        // Only the first true flag is handled, in this order: app share allowed,
                        // video allowed, video timeout, share timeout, share cancel, video cancel.
                        if (appAllowed) {
                            if (moderId != null) {
                                ConferenceParticipant mp = MeetingControl.getInstance().getParticipantManager().getParticipant(moderId);
                                ConferenceParticipant myp = MeetingControl.getInstance().getParticipantManager().getLocalParticipant();
                                boolean isModerator = MeetingControl.getInstance().getParticipantManager().getCoModeratorRoom().getMembers().contains(mp);
                                // Other-moderator notices appear only when someone other than the
                                // local participant gave the answer. The local user's own
                                // decisions show nothing here.
                                if (!mp.getPID().equals(myp.getPID())) {
                                    if (approvalResult == 1) {
                                        // Once every share has been accepted, single-share
                                        // approvals no longer pop up.
                                        if (!m_allSharesAccepted)
                                            ShowOtherModApprovedShare((mp.getDisplayName()).toString(), p.getName().toString(), isModerator);
                                    } else if (approvalResult == 0 && !m_showing) {
                                        ShowOtherModDeclineShare((mp.getDisplayName()).toString(), p.getName().toString(), isModerator);
                                    }
                                }
                            }
                        } else if (videoAllowed) {

                            if (moderId != null) {
                                ConferenceParticipant mp = MeetingControl.getInstance().getParticipantManager().getParticipant(moderId);
                                ConferenceParticipant myp = MeetingControl.getInstance().getParticipantManager().getLocalParticipant();
                                boolean isModerator = MeetingControl.getInstance().getParticipantManager().getCoModeratorRoom().getMembers().contains(mp);
                                if (!mp.getPID().equals(myp.getPID())) {

                                    // Unlike app share results, video results are shown only to a
                                    // local moderator or co-moderator.
                                    if (myp.getIsCoModerator() || myp.getIsModerator()) {

                                        if (approvalResult == 1) {
                                            ShowOtherModAcceptVideo((mp.getDisplayName()).toString(), (p.getDisplayName()).toString(), isModerator);
                                        } else if (approvalResult == 0) {
                                            ShowOtherModDeclineVideo((mp.getDisplayName()).toString(), (p.getDisplayName()).toString(), isModerator);
                                        }
                                    }
                                }

                            }

                        } else if (videoTimeout) {
                            ShowVideoAlertTimeout((p.getDisplayName()).toString(), participantId);

                        } else if (appSharingTimeout && p.getDisplayName() != null) {
                            ShowSharingAlertTimeout((p.getDisplayName()).toString(), participantId);

                        } else if (appSharingCancel && p.getDisplayName() != null) {
                            ShowSharingAlertCancel((p.getDisplayName()).toString(), participantId);

                        } else if (videoCancel) {
                            ShowVideoAlertCancel((p.getDisplayName()).toString(), participantId);

                        }
                    } else if (moderId != null) {
                        ConferenceParticipant mp = MeetingControl.getInstance().getParticipantManager().getParticipant(moderId);
                        ConferenceParticipant myp = MeetingControl.getInstance().getParticipantManager().getLocalParticipant();

                        boolean isModerator = MeetingControl.getInstance().getParticipantManager().getCoModeratorRoom().getMembers().contains(mp);
                        if (!mp.getPID().equals(myp.getPID())) {
                            ShowOtherModApprovedAllShares((mp.getDisplayName()).toString(), isModerator);
                        }
                    }
                }

            } else if (action.equals("com.rendavo.android.mobileassistant.user_audio_dropped")) {
                Logger.defaultLogger.log(debugTag, "audio dropped setting intent: {0}", intent.getAction());
                // The dropped-audio intent is kept until a rejoin broadcast clears it. The
                // reconnect and mute checks that follow run with it set.
                m_intent = intent;
                determineReconnectState();
                determineMuteAvailable();
            } else if (action.equals("com.rendavo.android.mobileassistant.user_audio_rejoined")) {
                Logger.defaultLogger.log(debugTag, "audio rejoined: {0}", intent.getAction());
                m_intent = null;
                checkConferenceState();
                determineReconnectState();
                determineMuteAvailable();
            } else if (action.equals("permission.audio.moh.mute.disabled")) {
                showOrHideMuteButton();
            } else if (action.equals("com.rendavo.android.mobileassistant.recording_state_change_succeeded") || action.equals("com.rendavo.android.mobileassistant.recording_state_change_failed")) {
                m_updateModeratorRecordItem.run(intent);
            } else if (action.equals("com.rendavo.android.mobileassistant.mute_state_change_succeeded") || action.equals("com.rendavo.android.mobileassistant.mute_state_change_failed")) {
                Logger.defaultLogger.log(debugTag, "audio mute change: {0}", intent.getAction());
                m_updateModeratorMuteItem.run(intent);
            } else if (action.equals("com.rendavo.android.mobileassistant.lock_state_change_succeeded")) {
                m_updateModeratorLockItem.run(intent);
            } else if (action.equals("com.rendavo.android.mobileassistant.lock_state_change_failed")) {
                m_updateModeratorLockItem.run(intent);
            } else if (action.equals("com.rendavo.android.mobileassistant.atlas_restart")) {
                // The waiting-for-reconnect flag is cleared before the reconnect starts.
                hasAtlas = true;
                VoipManager.getInstance().setIsWaitingForReconnect(false);
                startVoipReconnect();
            } else if (action.equals("com.rendavo.android.mobileassistant.user_joined_comod_room")) {
                String participantId = intent.getStringExtra("com.rendavo.android.mobileassistant.participant_id_extra");

                ConferenceParticipant myp = MeetingControl.getInstance().getParticipantManager().getLocalParticipant();

                if (myp != null && participantId != null) {
                    // The promotion message is shown only when the event is about the local
                    // participant and that participant is now a co-moderator.
                    if (myp.getIsCoModerator() && myp.getPID().equals(participantId)) {
                        ShowPromoteToCoModMsg();
                    }
                }
            } else if (action.equals("com.rendavo.android.mobileassistant.user_removed_from_comod_room")) {
                String participantId = intent.getStringExtra("com.rendavo.android.mobileassistant.participant_id_extra");

                ConferenceParticipant myp = MeetingControl.getInstance().getParticipantManager().getLocalParticipant();

                if (myp != null && participantId != null) {
                    // The demotion message likewise needs the event to name the local participant,
                    // who has lost co-moderator status.
                    if (!myp.getIsCoModerator() && myp.getPID().equals(participantId)) {
                        ShowDemoteFromCoModMsg();
                    }
                }
            }
            // This runs after the action chain for every broadcast this receiver gets, including
            // unmatched ones. Any intent with the local participant's id and a mute or
            // music-on-hold property name makes the mute state be recomputed.
            String participantId = intent.getStringExtra("com.rendavo.android.mobileassistant.participant_id_extra");
            ConferenceParticipant myp = MeetingControl.getInstance().getParticipantManager().getLocalParticipant();
            if (myp != null && participantId != null) {
                if (participantId.equals(myp.getPID())) {
                    String propertyName = intent.getStringExtra("com.rendavo.android.mobileassistant.property_name");
                    if (propertyName != null) {
                        if (propertyName.equals("client.audio.mute") || propertyName.equals("client.mute.moh")) {
                            determineMuteState();
                        }
                    }
                }

            }
        }
    };

    // Update the moderator record item
    private RunnableWithIntent m_updateModeratorRecordItem = new RunnableWithIntent() {
        public void run() {
            if (m_recordMenuItem != null) {
                setUIRecordingState(m_recordMenuItem);
            }
        }
    };

    // Update the moderator mute item
    private RunnableWithIntent m_updateModeratorMuteItem = new RunnableWithIntent() {
        public void run() {
            // The action bar item is used while it is visible. Otherwise the drawer item is
            // updated, but only if it is currently in the list.
            if (m_muteAllMenuItem != null && m_muteAllMenuItem.isVisible()) {
                setUIMuteAllState(m_muteAllMenuItem);
            } else if (mNavItems.contains(m_muteAllItem)) {
                setUIMuteAllState(m_muteAllItem);
            }
        }
    };

    // Update the moderator lock item
    private RunnableWithIntent m_updateModeratorLockItem = new RunnableWithIntent() {
        public void run() {
            // m_lockMenuItem is passed on even when null, unlike the record and mute-all items.
            setUILockState(m_lockMenuItem);
        }
    };

    // Main listener for end of conference
    private final BroadcastReceiver m_conferenceEndListener = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.rendavo.android.mobileassistant.conference_ended")) {
                // The notification is unregistered before the popup is built.
                unregisterForConferenceEndNotification();

                // A missing disconnect reason is passed on as "none", never as null.
                String trcReason = intent.getStringExtra("com.rendavo.android.mobileassistant.disconnect_reason");

                if (trcReason != null) {
                    showConferenceEndPopup(trcReason);

                } else {
                    showConferenceEndPopup("none");
                }

            }
        }
    };

    int scoState = 0;

    // Bluetooth SCO audio state receiver, updates the bluetooth button
    private final BroadcastReceiver ScoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // This is -1 when the broadcast carries no SCO state extra. The value is kept in
            // scoState after the method returns.
            scoState = intent.getIntExtra("android.media.extra.SCO_AUDIO_STATE", -1);
            Logger.defaultLogger.log(debugTag, "ConfigureAudioRouting Audio SCO state: {0}", getScoAudioStateString(scoState));
            // The drawer is rebuilt first, so the Bluetooth item checked below reflects the
            // current item list.
            addDrawerItems();

            // The inactive icon is used only when neither VoipManager nor AudioManager reports
            // Bluetooth. If either one is on, the icon is active.
            if (!VoipManager.getInstance().getBluetoothState() && !m_audioManager.isBluetoothScoOn()) {
                // The drawer item takes priority. The secondary button and label are used only
                // when the drawer lacks the item and both views exist.
                if (mNavItems.contains(m_bluetoothItem)) {
                    View view = m_bluetoothItem.getView();
                    if (view != null) {
                        view.setBackground(getResources().getDrawable(R.drawable.action_bar_icon_bluetooth));
                    }
                } else if (m_ibBluetooth2 != null && m_bluetoothLabel2 != null) {
                    m_ibBluetooth2.setImageResource(R.drawable.action_bar_icon_bluetooth);
                    m_bluetoothLabel2.setTextColor(getResources().getColor(R.color.white));
                }
            } else if (mNavItems.contains(m_bluetoothItem)) {
                View view = m_bluetoothItem.getView();
                if (view != null) {
                    view.setBackground(getResources().getDrawable(R.drawable.action_bar_icon_bluetooth_active));
                }
            } else if (m_ibBluetooth2 != null && m_bluetoothLabel2 != null) {
                m_ibBluetooth2.setImageResource(R.drawable.action_bar_icon_bluetooth_active);
                m_bluetoothLabel2.setTextColor(Color.parseColor("#227DCD"));
            }
        }
    };

    // Chat change receiver
    private final BroadcastReceiver m_chatListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // All three chat actions refresh the list, but only a chat change also recomputes the
            // chat state.
            if (action.equals("com.rendavo.android.mobileassistant.room_chat_changed")) {
                m_chatAdapter.notifyDataSetChanged();
            } else if (action.equals("com.rendavo.android.mobileassistant.chat_notification_changed")) {
                m_chatAdapter.notifyDataSetChanged();
            } else if (action.equals("com.rendavo.android.mobileassistant.chat_changed")) {
                m_chatAdapter.notifyDataSetChanged();
                determineChatState();
            }
        }
    };

    // Room membership change receiver
    private final BroadcastReceiver m_userRoomListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String newParticipantId = intent.getStringExtra("newParticipant");

            // While m_reconnecting is set, the first room broadcast of any action clears the flag
            // and goes to the main room tab. Its own action is then not handled.
            if (m_reconnecting) {
                m_reconnecting = false;
                enterMainRoomTab();
            } else if (action.equals("com.rendavo.android.mobileassistant.user_joined_main_room")) {
                ConferenceParticipant leader = MeetingControl.getInstance().getParticipantManager().getLeaderParticipant();
                // The waiting tab is left only when the joiner is the leader and the leader is
                // already synced.
                if (leader != null && leader.isSynced() && leader.getPID().equals(newParticipantId)) {
                    leaveParticipantWaitingRoomTab();
                }
            } else if (action.equals("com.rendavo.android.mobileassistant.user_joined_waiting_room")) {
                ConferenceParticipant myp = MeetingControl.getInstance().getParticipantManager().getLocalParticipant();
                ConferenceRoom waitingRoom = MeetingControl.getInstance().getParticipantManager().getWaitingRoom();
                boolean musicOnHoldEnabled = MeetingControl.getInstance().getConference().isMusicOnHoldEnabled();
                // The waiting tab opens only if the local participant really is in the waiting
                // room.
                if (waitingRoom != null && waitingRoom.hasMember(myp)) {
                    // 2: music on hold tab, 1: waiting tab
                    enterParticipantWaitingRoomTab(musicOnHoldEnabled ? 2 : 1);
                }
            } else if (action.equals("com.rendavo.android.mobileassistant.user_joined_sub_room")) {
                enterSubConferenceRoomTab();
            }
        }
    };

    // Hang up button opens the context menu
    private View.OnClickListener m_onHangUpClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Hang-up options are in the context menu, so the button is registered on each click
            // before the menu is opened.
            registerForContextMenu(view);
            openContextMenu(view);
        }
    };
}
