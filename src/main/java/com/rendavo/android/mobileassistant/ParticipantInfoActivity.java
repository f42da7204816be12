/*
 * Shows one conference participant's details (avatar, name, phone, connection and mute indicators)
 * and builds a set of action buttons for them based on the local user's role and on which room the
 * screen was opened from. onCreate binds the views once. onResume registers two local broadcast
 * receivers, then calls fillValues, which reads the participant ID from the launching intent,
 * works out an enabled flag for each action, and places the enabled actions into icon and text
 * button slots. The click listeners send requests through the MeetingControl singleton and most of
 * them close the screen. Participant-change broadcasts about the shown participant refresh parts
 * of the view until onPause unregisters the receivers.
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
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rendavo.android.mobileassistant.models.ChatManager;
import com.rendavo.android.mobileassistant.models.ConferenceParticipant;
import com.rendavo.android.mobileassistant.models.ConferenceRoom;
import com.rendavo.android.mobileassistant.models.MeetingControl;
import com.rendavo.android.mobileassistant.models.ParticipantManager;
import com.rendavo.android.mobileassistant.models.UtilityManager;
import com.rendavo.android.mobileassistant.models.ValidationManagerResponse;
import com.rendavo.android.mobileassistant.models.communication.ChatRoomCreationHandler;
import com.rendavo.android.mobileassistant.models.communication.MessageControl;
import com.rendavo.android.mobileassistant.models.validation.BrandManager;
import com.rendavo.android.mobileassistant.models.validation.ValidationManager;
import com.rendavo.android.mobileassistant.util.LoggerUtils;
import com.rendavo.android.mobilemeet.R;

import java.util.ArrayList;
import java.util.List;

public class ParticipantInfoActivity extends PassProtectedActivity {

    /**
     * Receives "participants_changed" broadcasts. It is registered in registerForNotifications
     * during onResume and removed in onPause, so updates arrive only while this screen is in
     * front.
     */
    private BroadcastReceiver m_onParticipantStateChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String identifier = intent
                    .getStringExtra("com.rendavo.android.mobileassistant.participant_id_extra");
            // Only events about the participant on this screen get past this check. m_partID is
            // set from the intent in fillValues, so every other participant's changes are dropped
            // here.
            if (identifier == null || !identifier.equals(m_partID)) {
                return;
            }
            // The property name decides which extra refresh runs: mute rebuilds the indicator row,
            // display name resets the label, and raise hand redraws the raise-hand button. The
            // avatar and the mute icon below are refreshed for every matching event, including one
            // with no property name.
            String propertyName = intent.getStringExtra("com.rendavo.android.mobileassistant.property_name");
            if(propertyName != null && propertyName.equals("client.audio.mute")) {
                arrangeIndicatorsAndValues();
            }
            if (propertyName != null && propertyName.equals("client.displayname")) {
                updateParticipantName();
            }
            if (propertyName != null && propertyName.equals("client.raise_hand")) {
                updateRaisedHandState();
            }
            updateParticipantImage();
            changeMuteButtonState();
        }
    };

    /**
     * Default avatar view; its initial drawable is kept as m_defaultAvatar in onCreate and is
     * replaced by updateParticipantImage.
     */
    private ImageView m_ivAvatarImg;
    /**
     * Codec indicator whose visibility fillValues decides from the participant's audio codec and
     * web-only state.
     */
    private ImageView m_ivDolby;
    private TextView m_tvName;
    private TextView m_tvPhoneNumber;
    /**
     * Four alternative icon-button rows. fillValues hides all four and shows only the one whose
     * number equals the count of enabled icon actions (1 to 4).
     */
    private LinearLayout m_horizontalContainer1;
    private LinearLayout m_horizontalContainer2;
    private LinearLayout m_horizontalContainer3;
    private LinearLayout m_horizontalContainer4;
    /**
     * Row of small connection and mute icons that arrangeIndicatorsAndValues clears and rebuilds
     * on each call.
     */
    private LinearLayout m_llIconHolder;

    /**
     * Fixed buttons bound in onCreate; fillValues only toggles their visibility.
     */
    private Button m_btDisconnect;
    private Button m_btAddParticipant;

    /**
     * Target of every request the listeners send. It is replaced with the intent's participant ID
     * in fillValues whenever that extra is present.
     */
    private String m_partID = new String();
    /**
     * Participant object found in fillValues. It is set to null when the lookup fails, and the
     * refresh helpers check it before use.
     */
    ConferenceParticipant m_confParticipant = null;

    /**
     * Icon slot given to the mute action. fillValues resets it to null on each pass, and
     * setMuteButtonState does nothing while it is null.
     */
    private ImageWithTextButton m_btMute;
    /**
     * Icon slot given to the raise-hand action. updateRaisedHandState skips its work while this is
     * null.
     */
    private ImageWithTextButton mBtnRaiseHand;
    private Drawable m_defaultAvatar;
    /**
     * These four flags come from the intent extras and from the local user's role, and are read
     * again on every fillValues pass.
     */
    private boolean m_fromWaitingRoom = false;
    private boolean m_inModeratorMode = false;
    private boolean m_inCoModeratorMode = false;
    private boolean m_fromMusicOnHoldRoom = false;
    private boolean m_fromCoModeratorRoom = false;
    /**
     * Per-action enable flags. fillValues recomputes them each time it runs and uses them in the
     * same call to decide which slots are filled and which buttons are visible.
     */
    private boolean m_muteButtonEnabled = false;
    private boolean m_renameButtonEnabled = false;
    private boolean m_replayButtonEnabled = false;
    private boolean m_chatButtonEnabled = false;
    private boolean m_syncButtonEnabled = false;
    private boolean m_promoteButtonEnabled = false;
    private boolean m_demoteButtonEnabled = false;
    private boolean m_addButtonEnabled = false;
    private boolean m_disconnectButtonEnabled = false;
    private boolean m_nameRecordEnabled = false;
    private boolean m_allowSharingButtonEnabled = false;
    private boolean m_declineSharingButtonEnabled = false;
    private boolean m_raiseHandButtonEnabled = false;
    /**
     * Conference code read in onCreate. The logging calls pass "none" in its place when it is
     * null.
     */
    String m_code;

    /**
     * Intent extra keys that a caller sets to choose the participant and the room the screen was
     * opened from; fillValues reads them with a default of false.
     */
    public static final String PARTICIPANT_ID_EXTRA = "com.rendavo.android.mobileassistant.participantid";
    public static final String FROM_WAITING_ROOM_INTENT_EXTRA = "com.rendavo.android.mobileassistant.fromwaitingroom";
    /**
     * Boolean values a caller can pass for the waiting-room and moderator-room extras.
     */
    public static final boolean IS_FROM_WAITING_ROOM = true;
    public static final String FROM_MUSIC_ROOM_INTENT_EXTRA = "com.rendavo.android.mobileassistant.frommusicroom";
    public static final String FROM_MODERATOR_ROOM_INTENT_EXTRA = "com.rendavo.android.mobileassistant.frommoderatorroom";
    public static final boolean IS_FROM_MODERATOR_ROOM = true;

    /**
     * Toggles mute based on the participant's current state. The icon switches before the request
     * is sent, so the user sees the change at once; later participant broadcasts reset it from the
     * stored state through changeMuteButtonState.
     */
    private View.OnClickListener m_muteOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            if (m_confParticipant != null) {
                if (m_confParticipant.getIsMuted() == false) {
                    LoggerUtils.logFeatureUsage(m_code != null?m_code:"none", "participant mute : on", m_partID);
                    setMuteButtonState(true);
                        MeetingControl.getInstance().muteParticipant(
                                m_confParticipant.getPID());
                } else {
                    LoggerUtils.logFeatureUsage(m_code != null?m_code:"none","participant mute : off", m_partID);
                    setMuteButtonState(false);
                        MeetingControl.getInstance().unmuteParticipant(
                                m_confParticipant.getPID());
                }

            }

        }
    };

    /**
     * Opens the rename screen for this participant with source code 1002. The waiting-room extra
     * is passed on only when this screen was itself opened from the waiting room.
     */
    private View.OnClickListener m_renameOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            LoggerUtils.logFeatureUsage(m_code != null?m_code:"none","participant renamed", m_partID);
            Intent renameActivityIntent = new Intent(ParticipantInfoActivity.this,
                    RenameParticipantActivity.class);
            renameActivityIntent.putExtra("com.rendavo.android.mobileassistant.participantid", m_partID);
            renameActivityIntent.putExtra("com.rendavo.android.mobileassistant.renamesource", 1002);
            if (m_fromWaitingRoom) {
                renameActivityIntent.putExtra(FROM_WAITING_ROOM_INTENT_EXTRA, true);
            }
            startActivity(renameActivityIntent);

        }
    };

    /**
     * Logs the action and sends a raise-hand request for the shown participant. The button's look
     * changes only when a later raise_hand broadcast calls updateRaisedHandState.
     */
    private View.OnClickListener m_raiseHandOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            String state = "raised";
            if (!m_confParticipant.hasRaisedHand()) {
                state = "lowered";
            }
            LoggerUtils.logFeatureUsage(m_code != null?m_code:"none", "participant " + state + " hand", m_partID);
            MeetingControl.getInstance().raiseHandForParticipant(m_partID);
        }

    };

    /**
     * Asks the meeting to replay the participant's recorded name. The button exists only when
     * fillValues enabled name replay.
     */
    private View.OnClickListener m_replayOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            LoggerUtils.logFeatureUsage(m_code != null?m_code:"none","replay name", m_partID);
                MeetingControl.getInstance().requestReplayParticipantName(m_partID);
        }
    };

    /**
     * Three outcomes. An already synced participant is unsynced and the screen closes. A moderator
     * who picks an unsynced participant gets SyncParticipantSelectionActivity to choose the
     * partner. Anyone else pairs the shown participant with their own participant ID.
     */
    private View.OnClickListener m_syncOnClickListener = new View.OnClickListener() {

        public void onClick(View view) {
            if (m_confParticipant != null) {
                if (!m_confParticipant.isSynced()) {
                    if (m_inModeratorMode) {
                        LoggerUtils.logFeatureUsage(m_code != null?m_code:"none","participant synced", m_partID);
                        Intent synNumberdialogIntent = new Intent(ParticipantInfoActivity.this,
                                SyncParticipantSelectionActivity.class);
                        synNumberdialogIntent.putExtra(
                                "com.rendavo.android.mobileassistant.participantid", m_partID);
                        startActivity(synNumberdialogIntent);
                    } else {
                        // The shown participant is the source and the local user is the target.
                        // The target ID is stored on the participant through setUnsyncInfo before
                        // the sync request is sent.
                        String syncFromPID = m_partID;
                        String syncToPID = MeetingControl.getInstance().getUserParticipantId();
                        MeetingControl.getInstance().getParticipantManager()
                                .getParticipant(m_partID).setUnsyncInfo(syncToPID);
                        MeetingControl.getInstance().requestSyncParticipants(syncToPID,syncFromPID);
                        finish();
                    }
                } else {
                    MeetingControl.getInstance().requestUnsyncParticipant(m_partID);
                    finish();
                }
            }
        }
    };

    /**
     * Callbacks for a private chat-room request. Both paths switch to the UI thread before
     * touching views or starting activities, and clear the pending handler and member list once
     * they are done.
     */
    private final ChatRoomCreationHandler.IChatRoomCreationListener m_roomlistener = new ChatRoomCreationHandler.IChatRoomCreationListener() {

        @Override
        public void onRoomCreatedSuccess(final String roomID) {
            ParticipantInfoActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(ParticipantInfoActivity.this, ChatActivity.class);
                    intent.putExtra("com.rendavo.android.mobilemeet.chat_roomid_extra", roomID);
                    startActivity(intent);
                    // Clearing these means the next chat click starts a fresh request, and the
                    // failure path cannot reuse a finished member list.
                    m_roomhandler = null;
                    m_partIDList = null;
                }
            });
        }

        @Override
        public void onRoomCreatedFailed() {
            Log.d("ParticipantInfoActivity", "IChatRoomCreationListener-onRoomCreatedFailed");
            ParticipantInfoActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Before showing the error, looks for a room the participant manager already
                    // holds with the same members as the failed request. If one is found it is
                    // opened as if creation had succeeded.
                    ConferenceRoom rm = MeetingControl.getInstance().getParticipantManager().getChatRoomMatching(m_partIDList);
                    if (rm != null) {
                        m_roomlistener.onRoomCreatedSuccess(rm.getRoomID());
                    }else {
                        // No matching room was found, so a dismissable error dialog with a single
                        // OK button is shown.
                        AlertDialog.Builder builder = new AlertDialog.Builder(ParticipantInfoActivity.this);
                        builder.setMessage(R.string.ErrorCreateChat)
                                .setCancelable(true)
                                .setNegativeButton(getString(R.string.BTNok),
                                        new android.content.DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.dismiss();
                                            }
                                        }
                                );
                        AlertDialog alert = builder.create();
                        alert.show();
                        m_roomhandler = null;
                        m_partIDList = null;
                    }
                }
            });
        }
    };
    /**
     * Pending chat-room request. A new chat click cancels it before starting another one, and
     * onPause cancels it too.
     */
    private ChatRoomCreationHandler m_roomhandler = null;
    /**
     * Member IDs of the pending request, kept so the failure path can search for an existing
     * matching room.
     */
    private List<String> m_partIDList = null;
    /**
     * Builds a two-member list of the shown participant and the local participant. If a room with
     * exactly those members is already known, it opens directly; otherwise a "private chat room"
     * creation request is sent with the new handler.
     */
    private View.OnClickListener m_chatOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            if (m_roomhandler != null)
                m_roomhandler.cancel();
            m_roomhandler = new ChatRoomCreationHandler(m_roomlistener);
            List<String> ids = new ArrayList<String>();
            ids.add(m_partID);
            ids.add(MeetingControl.getInstance().getParticipantManager().getLocalParticipant().getPID());
            m_partIDList = ids;
            ConferenceRoom rm = MeetingControl.getInstance().getParticipantManager().getChatRoomMatching(ids);
            if (rm != null) {
                m_roomlistener.onRoomCreatedSuccess(rm.getRoomID());
            } else {
                MeetingControl.getInstance().requestCreateChatRoom("private chat room", ids, m_roomhandler);
            }
        }
    };

    /**
     * Moves the participant from the waiting room into the main room and closes. The button is
     * shown only for waiting-room entries viewed by a moderator or co-moderator.
     */
    private View.OnClickListener m_addParticipantOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            MeetingControl.getInstance().requestMoveParticipantFromWaitingToMainRoom(
                    m_partID);
            finish();
        }
    };

    /**
     * Tells self-disconnect apart from removing someone else by comparing the user's own
     * participant ID with the shown one.
     */
    private View.OnClickListener m_disconnectOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            String pID = MeetingControl.getInstance().getUserParticipantId();
            if (pID != null && pID.equals(m_partID)) {
                // disconnecting user- navigate to main menu
                LoggerUtils.logFeatureUsage(m_code != null?m_code:"none","self disconnect clicked", m_partID);
                // Self-disconnect clears the return-to-meeting-control flag, leaves the meeting,
                // and goes back to TabsActivity with CLEAR_TOP. Activities above it in the stack
                // are removed, so back navigation does not lead into the ended meeting.
                TabsMeetingControlActivity.setReturnToMeetingControlFlag(false);
                MeetingControl.getInstance().disconnectSelf();
                Intent intent = new Intent(ParticipantInfoActivity.this, TabsActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            } else {
                // disconnecting any other participant
                LoggerUtils.logFeatureUsage(m_code != null?m_code:"none", "participant disconnect clicked", m_partID);
                MeetingControl.getInstance().disconnectParticipant(m_partID);
                // finish self
                finish();
            }
        }
    };

    /**
     * Moves the participant into the co-moderator room, logs the promotion and closes. The button
     * appears only in moderator mode for a participant who is not local and not already a
     * moderator or co-moderator.
     */
    private View.OnClickListener m_promoteOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            MeetingControl.getInstance().requestMoveParticipantToCoModeratorRoom(
                    m_partID);
            LoggerUtils.logPromotionUsage(m_code, "PromoteToCoMod", m_partID);
            finish();
        }
    };

    /**
     * Moves the participant out of the co-moderator room and closes. The button appears only in
     * moderator mode for a co-moderator.
     */
    private View.OnClickListener m_demoteOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            MeetingControl.getInstance().requestMoveParticipantFromCoModeratorRoom(
                    m_partID);
            LoggerUtils.logPromotionUsage(m_code, "DemoteFromCoMod", m_partID);
            finish();
        }
    };

    /**
     * Reads the conference's share settings first. If on-demand is above 1 and acceptance is below
     * 1, a confirmation dialog runs before the request. For example, on-demand 2 with acceptance 0
     * shows the dialog, while on-demand 1 sends the request at once and closes.
     */
    private View.OnClickListener m_allowsharingOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            MeetingControl meeting = MeetingControl.getInstance();
            int onDemand = meeting.getConference().getAppshareOnDemand();
            int acceptance = meeting.getConference().getAppshareAcceptance();

            if ((onDemand > 1) && (acceptance < 1)) {
                showOnDemandAlert();
            }
            else {
                 meeting.requestAllowSharing(m_partID);
                 LoggerUtils.logPromotionUsage(m_code, "AllowSharing", m_partID);
                 finish();
            }
        }
    };

    /**
     * Withdraws the participant's sharing permission, logs it and closes the screen.
     */
    private View.OnClickListener m_declineSharingOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            MeetingControl.getInstance().requestDeclineSharing(m_partID);
            LoggerUtils.logPromotionUsage(m_code,"DeclineSharing", m_partID);
            finish();
        }
    };

    /**
     * Confirmation for sharing that may be charged. The dialog cannot be cancelled by tapping
     * outside, so the user must pick a button. Both buttons close the screen, but only OK sends
     * the allow-sharing request and logs it.
     */
    private void showOnDemandAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(this.getString(R.string.ApplicationShareChargesAlert))
                .setTitle(this.getString(R.string.DLGApplicationSharing))
                .setCancelable(false)
                .setNegativeButton(this.getString(R.string.BTNCancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                ParticipantInfoActivity.this.finish();
                            }
                        })
                .setPositiveButton(this.getString(R.string.BTNok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                MeetingControl meeting = MeetingControl.getInstance();
                                meeting.requestAllowSharing(m_partID);
                                LoggerUtils.logPromotionUsage(m_code, "AllowSharing", m_partID);
                                dialog.dismiss();
                                ParticipantInfoActivity.this.finish();
                            }
                        });
        AlertDialog alert = builder.create();
        alert.show();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title feature is requested before setContentView, as the framework requires. The
        // support action bar is then hidden as well.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.participant_info_meeting_control);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().hide();
        // Keeps the display awake while this screen is showing.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        switchBackground();

        m_ivAvatarImg = (ImageView) findViewById(R.id.avatar_img);
        m_ivDolby = (ImageView) findViewById(R.id.dolby_indicator);
        // Kept before any participant avatar is set, so it still holds the layout's placeholder
        // when passed to getGenericAvatar as the fallback.
        m_defaultAvatar = m_ivAvatarImg.getDrawable();
        m_tvName = (TextView) findViewById(R.id.label_name);
        m_tvName.setMaxLines(3);
        m_tvName.setEllipsize(TextUtils.TruncateAt.END);
        m_tvPhoneNumber = (TextView) findViewById(R.id.label_phone);

        m_horizontalContainer4 = (LinearLayout)findViewById(R.id.horizontal_button_container_4);
        m_horizontalContainer3 = (LinearLayout)findViewById(R.id.horizontal_button_container_3);
        m_horizontalContainer2 = (LinearLayout)findViewById(R.id.horizontal_button_container_2);
        m_horizontalContainer1 = (LinearLayout)findViewById(R.id.horizontal_button_container_1);

        m_llIconHolder = (LinearLayout)findViewById(R.id.indicator_holder);

        m_btDisconnect = (Button) findViewById(R.id.disconnect_participant);
        m_btDisconnect.setOnClickListener(m_disconnectOnClickListener);

        m_btAddParticipant = (Button) findViewById(R.id.add_participant);
        m_btAddParticipant.setOnClickListener(m_addParticipantOnClickListener);
        // Read once here, and used by every feature-usage and promotion log call.
        m_code = MeetingControl.getInstance().getConferenceProfile().getConferenceCode();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Receivers are registered before fillValues and the ended check. Both register methods
        // unregister first, so repeated resumes keep a single registration each.
        this.registerForConferenceEndNotification();
        registerForNotifications();
        fillValues();
        switchBackground();
        // Runs last. It can finish the screen if the meeting went away while the screen was
        // paused, when no end broadcast could be received.
        checkIfConferenceEnded();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Marks the meeting as the origin of the next navigation whenever this screen leaves the
        // foreground.
        MeetingControl.getInstance().setFromMeeting(true);
        unregisterForConferenceEndNotification();
        unregisterForNotifications();
        // Cancels any pending chat-room request when the screen leaves the foreground.
        if (m_roomhandler != null)
            m_roomhandler.cancel();
    }

    /**
     * Tints the tile background with the brand colour of the conference from the last validation
     * response, using a DST_ATOP colour filter. Without a validation response, the layout's own
     * background stays as it is.
     */
    public void switchBackground() {
        ValidationManagerResponse validationResponse = ValidationManager.getInstance()
                .getLastValidationResponse();

        if (validationResponse != null) {
            String conferenceCode = validationResponse.getConfCode();
            Resources resources = getResources();
            int backgroundColor = BrandManager.getInstance().getBackgroundColorForConference(
                    conferenceCode);
            Drawable drawable = resources.getDrawable(R.drawable.homescreen_tile);

            LinearLayout container = (LinearLayout) findViewById(R.id.participant_info_meeting_control);

            drawable.setColorFilter(backgroundColor, PorterDuff.Mode.DST_ATOP);
            container.setBackground(drawable);
        }
    }
    /**
     * Unregisters first, then listens for "conference_ended" through the app-local broadcast
     * manager. m_conferenceEndListener closes the screen when that broadcast arrives.
     */
    private void registerForConferenceEndNotification() {

        unregisterForConferenceEndNotification();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.rendavo.android.mobileassistant.conference_ended");
        LocalBroadcastManager.getInstance(this).registerReceiver(m_conferenceEndListener, filter);
    }

    private void unregisterForConferenceEndNotification() {

        LocalBroadcastManager.getInstance(this).unregisterReceiver(m_conferenceEndListener);
    }

    /**
     * Closes the screen when there is no active meeting or communication is no longer active. One
     * false check is enough, and the end receiver is dropped before finishing.
     */
    private void checkIfConferenceEnded() {
        boolean hasActiveMeeting = MeetingControl.getInstance().hasActiveMeeting();
        boolean isCommunicationActive = MeetingControl.getInstance().isCommunicationActive(null);

        if (!hasActiveMeeting || !isCommunicationActive) {
            unregisterForConferenceEndNotification();
            finish();
        }
    }

    /**
     * Same unregister-then-register pattern as the conference-end receiver, applied to
     * participant-change broadcasts.
     */
    private void registerForNotifications() {
        unregisterForNotifications();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.rendavo.android.mobileassistant.participants_changed");
        LocalBroadcastManager.getInstance(this).registerReceiver(m_onParticipantStateChanged, filter);
    }
    private void unregisterForNotifications() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(m_onParticipantStateChanged);
    }

    /**
     * Gives a column of buttons segmented backgrounds by position. One button gets the single
     * style. Two get top and bottom. Three or more get top, centre for every middle one, and
     * bottom; for example, four buttons get top, centre, centre, bottom. An empty list changes
     * nothing.
     */
    private void setButtonBackgrounds(ArrayList<View> buttons) {
        int buttonCount = buttons.size();

        for (int i = 0; i < buttonCount; ++i) {
            View curButton = buttons.get(i);

            if (buttonCount == 1) {
                curButton.setBackgroundResource(R.drawable.transparent_button_single_states);
                break;
            } else if (buttonCount == 2) {
                if (i == 0) {
                    curButton.setBackgroundResource(R.drawable.transparent_button_top_states);
                } else {
                    curButton.setBackgroundResource(R.drawable.transparent_button_bottom_states);
                }
            } else {
                if (i == 0) {
                    curButton.setBackgroundResource(R.drawable.transparent_button_top_states);
                } else if (i == buttonCount - 1) {
                    curButton.setBackgroundResource(R.drawable.transparent_button_bottom_states);
                } else {
                    curButton.setBackgroundResource(R.drawable.transparent_button_center_states);
                }
            }
        }
    }

    /**
     * Counts which of the four icon actions (mute, rename, raise hand, chat) are enabled. The
     * result, 0 to 4, picks the icon-button container in fillValues.
     */
    private int getHorizontalButtonCount()
    {
        int result = 0;

        if (this.m_muteButtonEnabled == true)
        {
            result++;
        }
        if (this.m_renameButtonEnabled == true)
        {
            result++;
        }
        if (this.m_raiseHandButtonEnabled == true)
        {
            result++;
        }
        if (this.m_chatButtonEnabled == true)
        {
            result++;
        }
        return result;
    }

    /**
     * Central refresh. It reads the local role and the intent extras, finds the participant, fills
     * the header fields, computes every action flag, and then places the enabled actions into
     * slots. If no participant ID extra is present, nothing on screen is changed.
     */
    private void fillValues() {
        Intent intent = this.getIntent();
        m_inModeratorMode = MeetingControl.getInstance().isModeratorMode();
        ParticipantManager mgr = MeetingControl.getInstance().getParticipantManager();
        m_inCoModeratorMode = mgr.getLocalParticipant().getIsCoModerator();
        m_fromWaitingRoom = intent.getBooleanExtra(FROM_WAITING_ROOM_INTENT_EXTRA, false);
        m_fromMusicOnHoldRoom = intent.getBooleanExtra(FROM_MUSIC_ROOM_INTENT_EXTRA, false);
        m_fromCoModeratorRoom = intent.getBooleanExtra(FROM_MODERATOR_ROOM_INTENT_EXTRA, false);
        String partID = intent.getStringExtra(PARTICIPANT_ID_EXTRA);
        if (partID != null) {
            m_partID = partID;
            // A participant who has left the conference ends the screen here. finish does not
            // interrupt onResume, so checkIfConferenceEnded still runs afterwards.
            ConferenceParticipant confParticipant = mgr.getParticipant(m_partID);
            if (confParticipant == null) {
                // if there is no such participant in conference - finish current activity
                m_confParticipant = null;
                finish();
            } else {
                m_confParticipant = confParticipant;
                updateParticipantName();
                updateParticipantImage();

                // The phone line is shown only for connection types other than None and Web,
                // cropped to 20 characters, and hidden again while VoIP is active.
                m_tvPhoneNumber.setVisibility(View.VISIBLE);
                if (confParticipant.getConnectionType() == ConferenceParticipant.ConnectionType.None || confParticipant.getConnectionType() == ConferenceParticipant.ConnectionType.Web) {
                    m_tvPhoneNumber.setVisibility(View.GONE);
                } else {
                    m_tvPhoneNumber.setText(UtilityManager.getInstance().cropRightUIString(confParticipant
                                                                                               .getPhone().toUIString(), 20));
                    if(confParticipant.isVoipActive()) {
                        m_tvPhoneNumber.setVisibility(View.GONE);
                    }
                }

                arrangeIndicatorsAndValues();

                String userParticipantId = MeetingControl.getInstance().getUserParticipantId();
                ConferenceParticipant localParticipant = MeetingControl.getInstance()
                        .getParticipantManager().getLocalParticipant();

                ConferenceRoom mainRoom = MeetingControl.getInstance().getParticipantManager()
                        .getMainRoom();

                // Name replay needs name recording enabled for the conference and a local
                // participant who can play audio names.
                m_nameRecordEnabled = MeetingControl.getInstance().getConference()
                        .isNameRecordEnabled()
                        && (localParticipant != null)
                        && localParticipant.canPlayAudioName();

                // dolby logo
                if (!confParticipant.getIsWebOnly()
                        && confParticipant.getCurrentAudioCodec() != null
                        && confParticipant.getCurrentAudioCodec().toLowerCase().contains("dvc")) {
                    m_ivDolby.setVisibility(View.VISIBLE);
                } else {
                    m_ivDolby.setVisibility(View.GONE);
                }

                // Mute rules. Waiting-room and music-on-hold entries and web-only participants
                // never get mute. Otherwise a moderator can mute anyone, and anyone else can mute
                // only themselves. For example, a non-moderator viewing another audio participant
                // in the main room gets no mute button.
                if (m_fromWaitingRoom || m_fromMusicOnHoldRoom) {
                    // no mute button for participants in the waiting or music-on-hold room
                    m_muteButtonEnabled = false;
                }
                else {
                    // if participant is web only
                    if (confParticipant.getIsWebOnly()) {
                        m_muteButtonEnabled = false;
                    }
                    else {
                        // moderator can manage any audio participant at main conference room, else
                        // only manage its own
                        if (m_inModeratorMode) {
                            m_muteButtonEnabled = true;

                        } else {
                            if (m_partID != null && m_partID.equals(userParticipantId)) {
                                m_muteButtonEnabled = true;
                            } else {
                                m_muteButtonEnabled = false;
                            }
                        }
                    }
                }

                // A moderator or co-moderator can rename anyone; any other user can rename only
                // themselves.
                if (m_inModeratorMode || m_inCoModeratorMode) {
                    m_renameButtonEnabled = true;
                }
                else {
                    if (m_partID != null && m_partID.equals(userParticipantId)) {
                        m_renameButtonEnabled = true;
                    } else {
                        m_renameButtonEnabled = false;
                    }
                }

                // Sync is never offered from the waiting or music room. Moderators always get it.
                // Other users get it only for a local participant connected both ways, or when a
                // web-only local user views an audio-only participant.
                if (m_fromWaitingRoom || m_fromMusicOnHoldRoom) {
                    m_syncButtonEnabled = false;
                }
                else {
                    // enable in moderator mode
                    if (m_inModeratorMode) {
                        m_syncButtonEnabled = true;
                    } else {
                        // or in participant mode only for synced audio/web only
                        if (confParticipant != null && confParticipant.isLocal() &&
                                    confParticipant.getConnectionType().equals(ConferenceParticipant.ConnectionType.Both)) {
                            m_syncButtonEnabled = true;
                        }
                        else {
                            if (localParticipant != null && confParticipant != null &&
                                    localParticipant.getIsWebOnly() && confParticipant.getIsAudioOnly()) {
                                m_syncButtonEnabled = true;
                            }
                            else {
                                m_syncButtonEnabled = false;
                            }
                        }
                    }
                }
                // Override: an audio-only participant cannot be synced when the main room has no
                // web-only participant.
                if (confParticipant != null && mainRoom != null) {
                    if (confParticipant.getIsAudioOnly() && mainRoom.getAllWebOnlyParticipants().size() < 1) {
                        m_syncButtonEnabled = false;
                    }
                }

                // A web-only participant never gets sync and never shows the codec indicator,
                // whatever was set above.
                if (confParticipant.getIsWebOnly()) {
                    m_syncButtonEnabled = false;
                    m_ivDolby.setVisibility(View.GONE);
                }

                // Replay is also turned off when either the shown participant or the local
                // participant is web-only.
                if (m_nameRecordEnabled == true &&
                        (confParticipant == null || confParticipant.getIsWebOnly() == false) &&
                        (localParticipant == null || localParticipant.getIsWebOnly() == false))
                {
                    m_replayButtonEnabled = true;
                }
                else
                {
                    m_replayButtonEnabled = false;
                }

                String pDBID = confParticipant.getPID();
                String localDBID = MeetingControl.getInstance().getParticipantManager()
                                       .getLocalParticipant().getPID();
                // Moderators and co-moderators can use raise hand for anyone; other users only for
                // themselves. TextUtils.equals also treats two null IDs as equal.
                if(m_inModeratorMode || m_inCoModeratorMode) {
                    m_raiseHandButtonEnabled = true;
                } else if (TextUtils.equals(pDBID, localDBID)) {
                    m_raiseHandButtonEnabled = true;
                } else {
                    m_raiseHandButtonEnabled = false;
                }

                // Looked up again from the intent extra, which at this point is the same non-null
                // ID stored in m_partID.
                ConferenceParticipant part = MeetingControl.getInstance()
                        .getParticipantManager().getParticipant(
                                intent.getStringExtra(PARTICIPANT_ID_EXTRA));
                ConferenceRoom presenterRoom = MeetingControl.getInstance()
                        .getParticipantManager().getPresenterRoom();
                final int isShareAllowed = MeetingControl.getInstance().getConference().getAppshareOnDemand();
                final int isAcceptanceRequired = MeetingControl.getInstance().getConference().getAppshareAcceptance();
                // True when the participant is a moderator or a co-moderator; promotion, demotion
                // and the sharing rules below depend on this.
                final boolean isModerator =  part.getIsModerator() || part.getIsCoModerator();

                // Promote is offered only in moderator mode, and only for a participant who is not
                // already a moderator or co-moderator and is not the local user.
                if(m_inModeratorMode && isModerator)
                {
                    m_promoteButtonEnabled = false;
                }
                else if(m_inModeratorMode && !isModerator && !part.isLocal())
                {
                    m_promoteButtonEnabled = true;
                }
                else
                {
                    m_promoteButtonEnabled = false;
                }

                if(m_inModeratorMode && part.getIsCoModerator())
                {
                    m_demoteButtonEnabled = true;
                }
                else
                {
                    m_demoteButtonEnabled = false;
                }

                // Both sharing flags start off. Allow sharing needs a target who is not a
                // moderator or co-moderator and, for a moderating viewer, is not already in the
                // presenter room. It also needs on-demand above 0 and acceptance below 3. For
                // example, a co-moderator viewing a main-room participant with on-demand 1 and
                // acceptance 2 gets allow sharing.
                m_allowSharingButtonEnabled = false;
                m_declineSharingButtonEnabled = false;
                if( (!(m_inModeratorMode || m_inCoModeratorMode) || !presenterRoom.hasMember(part)) &&
                        !part.getIsModerator() && !part.getIsCoModerator() )
                {
                    if ( (m_inModeratorMode || m_inCoModeratorMode) && (isShareAllowed > 0) &&
                            (isAcceptanceRequired < 3) ) {
                        m_allowSharingButtonEnabled = true;
                    }
                } else {
                    // Participant is already presenter, or is a moderator
                    m_allowSharingButtonEnabled = false;
                    // In this branch, decline stays off for a viewer who is not moderating and not
                    // demoting. It is turned on only for a presenter who is not a moderator or
                    // co-moderator, with the same on-demand and acceptance limits.
                    if( (!(m_inModeratorMode || m_inCoModeratorMode)) && !m_demoteButtonEnabled &&
                         (isShareAllowed > 0) && (isAcceptanceRequired < 3) )  {
                        m_declineSharingButtonEnabled = false;
                    }
                    else if( part.getIsPresenter() && (isShareAllowed > 0) && (isAcceptanceRequired < 3)
                             && !(part.getIsModerator() || part.getIsCoModerator()) ) {
                        m_declineSharingButtonEnabled = true;
                    }
                }

                // Add is offered only for waiting-room entries viewed by a moderator or
                // co-moderator, and never from the music-on-hold room, even if the waiting-room
                // flag is also set.
                if(m_fromMusicOnHoldRoom)
                {
                    m_addButtonEnabled = false;
                }
                else if(m_fromWaitingRoom && (m_inModeratorMode || m_inCoModeratorMode))
                {
                    m_addButtonEnabled = true;
                }
                else
                {
                    m_addButtonEnabled = false;
                }

                // Only moderators and co-moderators see the disconnect button, and they see it for
                // any participant, including themselves.
                if(!(m_inModeratorMode || m_inCoModeratorMode))
                {
                    m_disconnectButtonEnabled = false;
                }
                else
                {
                    // moderator can disconnect any one it wants
                    m_disconnectButtonEnabled = true;
                }

                // Chat needs a known local participant and a target who is not audio-only and not
                // the local user. The session's chat permission level must also be something other
                // than None.
                if(localParticipant != null
                    && confParticipant != null
                    && !confParticipant.getIsAudioOnly()
                    && !confParticipant.getPID().equals(localParticipant.getPID())
                    && MeetingControl.getInstance().getChatManager().getSessionChatPermissionLevel().equals(ChatManager.ESessionChatPermissionLevel.None) == false) {
                    m_chatButtonEnabled = true;
                }else {
                    m_chatButtonEnabled = false;
                }
                int horizontalContainerCount = getHorizontalButtonCount();

                LinearLayout currentHorizontalButtonContainer = null;
                ArrayList<ImageWithTextButton> imageTextButtons = new ArrayList<ImageWithTextButton>();

                // All four rows are hidden and the mute reference dropped first, so a row or mute
                // button from an earlier resume does not stay active.
                m_horizontalContainer4.setVisibility(View.GONE);
                m_horizontalContainer3.setVisibility(View.GONE);
                m_horizontalContainer2.setVisibility(View.GONE);
                m_horizontalContainer1.setVisibility(View.GONE);
                m_btMute = null;

                // Picks the row whose slot count matches the number of enabled icon actions and
                // collects its slots in order. A count of 0 leaves no row shown and skips the icon
                // setup.
                switch (horizontalContainerCount)
                {
                    case 1:
                        currentHorizontalButtonContainer = m_horizontalContainer1;
                        imageTextButtons.add((ImageWithTextButton)currentHorizontalButtonContainer.findViewById(R.id.participant_info_button_1));
                        break;

                    case 2:
                        currentHorizontalButtonContainer = m_horizontalContainer2;
                        imageTextButtons.add((ImageWithTextButton)currentHorizontalButtonContainer.findViewById(R.id.participant_info_button_1));
                        imageTextButtons.add((ImageWithTextButton)currentHorizontalButtonContainer.findViewById(R.id.participant_info_button_2));
                        break;

                    case 3:
                        currentHorizontalButtonContainer = m_horizontalContainer3;
                        imageTextButtons.add((ImageWithTextButton)currentHorizontalButtonContainer.findViewById(R.id.participant_info_button_1));
                        imageTextButtons.add((ImageWithTextButton)currentHorizontalButtonContainer.findViewById(R.id.participant_info_button_2));
                        imageTextButtons.add((ImageWithTextButton)currentHorizontalButtonContainer.findViewById(R.id.participant_info_button_3));
                        break;

                    case 4:
                        currentHorizontalButtonContainer = m_horizontalContainer4;
                        imageTextButtons.add((ImageWithTextButton)currentHorizontalButtonContainer.findViewById(R.id.participant_info_button_1));
                        imageTextButtons.add((ImageWithTextButton)currentHorizontalButtonContainer.findViewById(R.id.participant_info_button_2));
                        imageTextButtons.add((ImageWithTextButton)currentHorizontalButtonContainer.findViewById(R.id.participant_info_button_3));
                        imageTextButtons.add((ImageWithTextButton)currentHorizontalButtonContainer.findViewById(R.id.participant_info_button_4));
                        break;

                    default:
                        break;
                }

                // Icon actions take slots in the fixed order mute, rename, raise hand, chat, and
                // each one removes the slot it used. For example, with only rename and chat
                // enabled, row 2 is used: rename gets button_1 and chat gets button_2.
                if (currentHorizontalButtonContainer != null)
                {
                    currentHorizontalButtonContainer.setVisibility(View.VISIBLE);

                    //mute
                    m_btnMute:
                    if ((this.m_muteButtonEnabled == true) && (imageTextButtons.isEmpty() == false)) {
                        ImageWithTextButton muteButton = imageTextButtons.get(0);
                        m_btMute = muteButton;
                        if (muteButton == null) {
                            break m_btnMute;
                        }
                        muteButton.setOnClickListener(m_muteOnClickListener);
                        Drawable imageMuteDrawable = getResources().getDrawable(R.drawable.action_bar_icon_mute);
                        muteButton.setImageSource(imageMuteDrawable);
                        // The initial mute icon comes from the participant's current mute state.
                        setMuteButtonState(confParticipant.getIsMuted());
                        imageTextButtons.remove(0);
                    }

                    m_btnRename:
                    if ((this.m_renameButtonEnabled == true) && (imageTextButtons.isEmpty() == false))
                    {
                        ImageWithTextButton renameButton = imageTextButtons.get(0);
                        if (renameButton == null)
                        {
                            break m_btnRename;
                        }
                        renameButton.setOnClickListener(m_renameOnClickListener);
                        Drawable imageRenameDrawable = getResources()
                                                           .getDrawable(R.drawable.user_info_edit);
                        renameButton.setImageSource(imageRenameDrawable);
                        imageTextButtons.remove(0);
                    }

                    m_btnRaiseHand:
                    if ((this.m_raiseHandButtonEnabled == true) && (imageTextButtons.isEmpty() == false))
                    {
                        ImageWithTextButton raiseHandButton = imageTextButtons.get(0);
                        mBtnRaiseHand = raiseHandButton;
                        if (raiseHandButton == null)
                        {
                            break m_btnRaiseHand;
                        }
                        mBtnRaiseHand.setOnClickListener(m_raiseHandOnClickListener);
                        Drawable imageRaiseDrawable = getResources().getDrawable(R.drawable.participant_info_icon_raisehand);
                        raiseHandButton.setImageSource(imageRaiseDrawable);
                        // The button shows the participant's current raised-hand state as soon as
                        // it is assigned.
                        updateRaisedHandState();
                        imageTextButtons.remove(0);
                    }

                    m_btnChat:
                    if ((this.m_chatButtonEnabled == true) && (imageTextButtons.isEmpty() == false)) {
                        ImageWithTextButton chatBtn = imageTextButtons.get(0);
                        if (chatBtn == null) {
                            break m_btnChat;
                        }
                        chatBtn.setOnClickListener(m_chatOnClickListener);
                        Drawable chatImageDrawable = getResources().getDrawable(R.drawable.action_bar_icon_chat);
                        chatBtn.setImageSource(chatImageDrawable);
                        imageTextButtons.remove(0);
                    }
                }

                //buttons with text
                ArrayList<Button> verticalButtons = new ArrayList<Button>();

                Button btnChangePIN = (Button) findViewById(R.id.participant_info_vertical_button_1);
                verticalButtons.add(btnChangePIN);

                Button btnSync = (Button) findViewById(R.id.participant_info_vertical_button_2);
                verticalButtons.add(btnSync);

                Button btnPromote = (Button) findViewById(R.id.participant_info_vertical_button_3);
                verticalButtons.add(btnPromote);

                Button btnDemote = (Button) findViewById(R.id.participant_info_vertical_button_4);
                verticalButtons.add(btnDemote);

                // Hide all vertical buttons
                for (Button currentButton : verticalButtons) {
                    currentButton.setVisibility(View.GONE);
                }

                ArrayList<View> usedVerticalButtons = new ArrayList<View>();

                if ((this.m_syncButtonEnabled == true) && (verticalButtons.isEmpty() == false)) {
                    Button syncButton = verticalButtons.get(0);
                    syncButton.setVisibility(View.VISIBLE);
                    syncButton.setOnClickListener(m_syncOnClickListener);
                    // The same button serves both ways: its label and its click behaviour follow
                    // whether the participant is currently synced.
                    if (!confParticipant.isSynced()) {
                        syncButton.setText(R.string.BTNsyncParticipant);
                    } else {
                        syncButton.setText(R.string.BTNunsyncParticipant);
                    }
                    usedVerticalButtons.add(syncButton);
                    verticalButtons.remove(0);
                }
                if ((this.m_promoteButtonEnabled == true) && (verticalButtons.isEmpty() == false)) {
                    Button promoteButton = verticalButtons.get(0);
                    promoteButton.setVisibility(View.VISIBLE);
                    promoteButton.setOnClickListener(m_promoteOnClickListener);
                    promoteButton.setText(R.string.BTNpromoteToLeader);
                    usedVerticalButtons.add(promoteButton);
                    verticalButtons.remove(0);
                }
                if ((this.m_demoteButtonEnabled == true) && (verticalButtons.isEmpty() == false)) {
                    Button demoteButton = verticalButtons.get(0);
                    demoteButton.setVisibility(View.VISIBLE);
                    demoteButton.setOnClickListener(m_demoteOnClickListener);
                    demoteButton.setText(R.string.BTNdemoteFromLeader);
                    usedVerticalButtons.add(demoteButton);
                    verticalButtons.remove(0);
                }
                if ((this.m_allowSharingButtonEnabled == true) && (verticalButtons.isEmpty() == false)) {
                    Button shareButton = verticalButtons.get(0);
                    shareButton.setVisibility(View.VISIBLE);
                    shareButton.setOnClickListener(m_allowsharingOnClickListener);
                    shareButton.setText(R.string.BTNallowSharing);
                    usedVerticalButtons.add(shareButton);
                    verticalButtons.remove(0);
                }
                if ((this.m_declineSharingButtonEnabled == true) && (verticalButtons.isEmpty() == false)) {
                    Button decineSharingBtn = verticalButtons.get(0);
                    decineSharingBtn.setVisibility(View.VISIBLE);
                    decineSharingBtn.setOnClickListener(m_declineSharingOnClickListener);
                    decineSharingBtn.setText(R.string.BTNdeclineSharing);
                    usedVerticalButtons.add(decineSharingBtn);
                    verticalButtons.remove(0);
                }
                if (this.m_addButtonEnabled == true)
                {
                    m_btAddParticipant.setVisibility(View.VISIBLE);
                }
                else
                {
                    m_btAddParticipant.setVisibility(View.GONE);
                }
                if (this.m_disconnectButtonEnabled == true) {

                    m_btDisconnect.setVisibility(View.VISIBLE);
                }
                else
                {
                    m_btDisconnect.setVisibility(View.GONE);
                }
                // Brings the mute icon in line with the stored mute state after the slots are set
                // up.
                changeMuteButtonState();
            }
        }
    }

    /**
     * A raised hand tints the icon blue and sets the text to the queue position, or "..." above 9.
     * For example, position 3 shows "3" and position 12 shows "...". Only moderators and
     * co-moderators see the text. A lowered hand turns the icon white and clears the text.
     */
    private void updateRaisedHandState() {

        MeetingControl.getInstance().isModeratorMode();
        MeetingControl.getInstance()
                .getParticipantManager().getLocalParticipant().getIsCoModerator();
        if (mBtnRaiseHand != null) {
            if (m_confParticipant.hasRaisedHand()) {
                String textOfMute = (m_confParticipant.getRaisedHandOrder() > 9) ? "..." : m_confParticipant.getRaisedHandOrder().toString();
                mBtnRaiseHand.setText(textOfMute);
                mBtnRaiseHand.setImageTint(Color.BLUE);
                if (m_inCoModeratorMode || m_inModeratorMode) {
                    mBtnRaiseHand.showText();
                } else {
                    mBtnRaiseHand.hideText();
                }
            } else {
                mBtnRaiseHand.setImageTint(Color.WHITE);
                mBtnRaiseHand.hideText();
                mBtnRaiseHand.setText("");
            }
        }

    }
    /**
     * Sets the mute icon from the stored participant state. It is called after fillValues and on
     * every matching participant broadcast.
     */
    private void changeMuteButtonState() {
        if (m_confParticipant != null) {
            setMuteButtonState(m_confParticipant.getIsMuted());
        }
    }

    /**
     * Switches the mute slot between the active and normal icons. It does nothing when no mute
     * slot was assigned.
     */
    private void setMuteButtonState(boolean isMuted) {
        if (m_btMute != null) {
            if (isMuted) {
                m_btMute.setImageSource(getResources().getDrawable(R.drawable.action_bar_icon_mute_active));
            } else {
                m_btMute.setImageSource(getResources().getDrawable(R.drawable.action_bar_icon_mute));
            }
        }
    }

    /**
     * Rebuilds the indicator row from scratch. A web icon comes first for a web connection, then
     * an audio or VoIP icon if audio is joined. An audio-only participant with joined audio gets
     * an audio or VoIP icon, and a muted participant gets a mute icon last. For example, a muted
     * web participant joined over VoIP shows web, VoIP, mute.
     */
    private void arrangeIndicatorsAndValues() {
        if (m_confParticipant != null) {
            m_llIconHolder.removeAllViews();
            ImageView indicatorsImage;
            // Both sides of each indicator use the same dimension resource, so the icons are
            // square.
            int holderWidth = (int) getResources().getDimension(R.dimen.indicator_participant);
            int holderHeight = (int) getResources().getDimension(R.dimen.indicator_participant);
            if (m_confParticipant.hasWebConnection()) {
                indicatorsImage = new ImageView(this);
                indicatorsImage.setLayoutParams(new ViewGroup.LayoutParams(holderWidth, holderHeight));
                indicatorsImage.setBackgroundResource(R.drawable.indicator_web_only);
                m_llIconHolder.addView(indicatorsImage);

                if ( MessageControl.client_audio_connection_status_new.JOINED.equals( m_confParticipant.getAudioConnectionStatus() ) ) {
                    if (!m_confParticipant.isVoipActive()) {
                        indicatorsImage = new ImageView(this);
                        indicatorsImage.setLayoutParams(new ViewGroup.LayoutParams(holderWidth, holderHeight));
                        indicatorsImage.setBackgroundResource(R.drawable.indicator_audio_only);
                        m_llIconHolder.addView(indicatorsImage);
                    }
                    else if(m_confParticipant.isVoipActive()) {
                        indicatorsImage = new ImageView(this);
                        indicatorsImage.setLayoutParams(new ViewGroup.LayoutParams(holderWidth, holderHeight));
                        indicatorsImage.setBackgroundResource(R.drawable.indicator_voip);
                        m_llIconHolder.addView(indicatorsImage);
                    }
                }
            }
            if (m_confParticipant.getIsAudioOnly() && MessageControl.client_audio_connection_status_new.JOINED.equals( m_confParticipant.getAudioConnectionStatus() )) {
                if (!m_confParticipant.isVoipActive()) {
                    indicatorsImage = new ImageView(this);
                    indicatorsImage.setLayoutParams(new ViewGroup.LayoutParams(holderWidth, holderHeight));
                    indicatorsImage.setBackgroundResource(R.drawable.indicator_audio_only);
                    m_llIconHolder.addView(indicatorsImage);
                } else if (m_confParticipant.isVoipActive()) {
                    indicatorsImage = new ImageView(this);
                    indicatorsImage.setLayoutParams(new ViewGroup.LayoutParams(holderWidth, holderHeight));
                    indicatorsImage.setBackgroundResource(R.drawable.indicator_voip);
                    m_llIconHolder.addView(indicatorsImage);
                }
            }
            if (m_confParticipant.getIsMuted()) {
                indicatorsImage = new ImageView(this);
                indicatorsImage.setLayoutParams(new ViewGroup.LayoutParams(holderWidth, holderHeight));
                indicatorsImage.setBackgroundResource(R.drawable.indicator_mute);
                m_llIconHolder.addView(indicatorsImage);
            }
        }
    }

    /**
     * Copies the participant's current name into the label. It is called from fillValues and on
     * display-name broadcasts.
     */
    protected void updateParticipantName() {
        if (m_confParticipant != null) {
            String nameText = m_confParticipant.getName().toString();
            m_tvName.setText(nameText);
        }
    }

    /**
     * Shows the participant's avatar, with the layout's original placeholder passed as the
     * fallback.
     */
    protected void updateParticipantImage() {
        if (m_confParticipant != null)
        {
            m_ivAvatarImg.setImageDrawable(m_confParticipant.getGenericAvatar( this, m_defaultAvatar));
        }
    }

    /**
     * Closes this screen when a "conference_ended" broadcast arrives while it is registered
     * between onResume and onPause.
     */
    private final BroadcastReceiver m_conferenceEndListener = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals("com.rendavo.android.mobileassistant.conference_ended")) {
                finish();
            }
        }
    };
}
