package com.rendavo.android.mobileassistant.models.communication;

import com.rendavo.android.mobileassistant.models.ConferenceParticipant;
import com.rendavo.android.mobileassistant.models.validation.URLRequest;

import daldario.atlas3ccl.ClientSession;
import daldario.atlas3ccl.Property;
import daldario.atlas3ccl.PropertyBag;
import daldario.atlas3ccl.Session;
import daldario.atlas3ccl.UserGroup;
import daldario.atlas3ccl.protocol.Reason;

import java.util.ArrayList;
import java.util.HashMap;

/**
 *         This class contains all messages constants that its using to communicate with the UI or other classes inside the
 *         service object.
 *         All Callbacks that have any messages should be kept here.
 */
public class MessageControl
{
    /*****************************************************************************************************************************************
     * interfaces
     ******************************************************************************************************************************************/
    // Permission state interface
    public interface ICommunicationNotifications
    {
        /**
         * Neither permission callback carries data; the implementer learns only which state was
         * entered.
         */
        public void onPermissionUnReadyState();

        public void onPermissionReadyState();
    }

    // Control commands interface
    public interface IConferenceControlNotifications
    {
        /**
         * These conference-wide failures carry no detail; the participant failures below identify
         * the participant by an id string.
         */
        public void onMuteCommandFailed();

        public void onRecordCommandFailed();

        public void onLockCommandFailed();

        public void onMuteParticipantCommandFailed(String participnatId);

        public void onMohMuteParticipantCommandFailed(String participantId);

        public void onClientTimeoutOnPromotePresenterCommand(String participantId);

    }

    // Notifications before conference start interface
    public interface IDialInNotifications
    {
        /**
         * The request carries the dial string, success a status message and timeout the conference
         * id; failure carries only a Reason.
         */
        public void onDialInRequested(String dialString);

        public void onDialInFailed(Reason r);

        /**
         * Success also reports whether it was reached as moderator.
         */
        public void onDialInSucceeded(String status, boolean isModerator);

        public void onDialInTimedOut(String conferenceId);
    }

    // Notifications before conference start interface
    public interface IDialOutNotifications
    {
        /**
         * Dial-out status changes arrive as raw strings; failure carries a Reason.
         */
        public void onDialOutRequested();

        public void onDialOutStatusChanged(String status);

        public void onDialOutFailed(Reason r);

        /**
         * A success call still reports whether the call counts as connected, so success and a
         * connected call are separate facts.
         */
        public void onDialOutSucceded(String decription, boolean connected);
    }

    // Notifications from Atlas conference
    public interface IConferenceNotifications
    {
        public void onConferenceStart(Session s);

        /**
         * Two end callbacks exist: this one without a Reason and onConferenceEnded with one.
         */
        public void onConferenceEnd();

        public void onConferenceEnded(Reason r);

        public void onConferencePrematureEnd();

        public void onConferenceConnectionFailed(int errorCode);

        public void onConferenceConnectionStalled();

        /**
         * The raised-hand queue arrives as a complete list together with the ID of the participant
         * whose hand changed.
         */
        public void onConferenceRaisedHandQueueUpdated(ArrayList<ConferenceParticipant> participants, String participantId);

        public void onConferenceUpdate(String updatePropName, PropertyBag updatePropBag);

        public void onConferencePropertyRemoved(String propName);

        /**
         * The bag and name come in the reverse order of onConferenceUpdate's (name, bag), so an
         * implementation copied from that method must swap its parameters.
         */
        public void onConferenceUpdateFailure(PropertyBag propBag, String propName);

        public void onOnlineConnectionEstablished();

        public void onOnlineConnectionLost();
    }

    /**
     * Rooms are identified by UserGroup when added or removed, but by room ID and property name
     * strings when updated or when a property is removed.
     */
    public interface IConferenceRoomNotifications
    {
        public void onRoomAdded(UserGroup userGroup);

        public void onRoomRemoved(UserGroup userGroup);

        public void onRoomUpdate(String roomId, String propertyName, PropertyBag roomPropBag);

        /**
         * Passes the whole room property bag rather than the removed property's name, unlike
         * onConferencePropertyRemoved.
         */
        public void onRoomPropertyRemoved(String roomId, String propertyName, PropertyBag roomPropBag);

        /**
         * Membership changes pass the member's ClientSession and the UserGroup involved.
         */
        public void onMemberAdded(ClientSession session, UserGroup userGroup);

        public void onMemberRemoved(ClientSession session, UserGroup userGroup);
    }

    /**
     * Participant events are keyed by ClientSession, except those that pass a
     * ConferenceParticipant.
     */
    public interface IConferenceParticipantNotifications
    {
        /**
         * The only method in these interfaces with a return value: the implementer returns the
         * ConferenceParticipant for the given session and property bag.
         */
        public ConferenceParticipant setParticipantProperties(ClientSession session, PropertyBag participantPropBag);

        public void onParticipantUpdate(ClientSession session, PropertyBag participantPropBag, Property participantProp);

        public void onParticipantJoin(ClientSession session);

        public void onParticipantLeave(ClientSession session);
        
        /**
         * Takes a ConferenceParticipant rather than a ClientSession, unlike onParticipantLeave.
         */
        public void onErrorParticipantLeave(ConferenceParticipant participant);

        public void onParticipantNameReady(ConferenceParticipant participant);

        public void onParticipantPropertyRemoved(ClientSession session, Property participantProp);

        public void onParticipantAudioDropped(ConferenceParticipant participant);
        
    }

    /**
     * Message and notification types are nested in ChatHandler.
     */
    public interface IChatNotifications
    {
        /**
         * Carries no data.
         */
        public void onInitialization();

        public void onChatMessageReceived(ChatHandler.ChatMessage m);

        public void onChatNotificationReceived(ChatHandler.ChatNotification n);
    }

    /*****************************************************************************************************************************************
     * Enum with client audio connection staus
     ******************************************************************************************************************************************/
    public enum client_audio_connection_status_new
    {
        ONHOLD,
        DIALING,
        RINGING,
        ANSWERED,
        JOINING,
        JOINED,
        COMPLETE,
        ERROR,
        FAILED,
        CANCELLED,
        DISCONNECTED,
        /**
         * No status token maps here directly; clientAudioConnectionStatusNew returns it for any
         * string it does not recognise.
         */
        NONE,
        /**
         * Declared after NONE, so values() and ordinal order put it last rather than beside
         * DISCONNECTED; add new values at the end if ordinals are stored or compared.
         */
        DISCONNECTING
    }

    // reasons of a failed client audio connection
    public enum client_audio_connection_failed_reason
    {
        /**
         * These values are reached only through exact token matches in
         * clientAudioFailedStringToEnum, where casing differs between tokens.
         */
        BUSY,
        SIT_TONE,
        NO_ANSWER,
        REJECTED,
        /**
         * Reached both from the token "unknown" and from any unrecognised token.
         */
        UNKNOWN,
        /**
         * The only reason whose token is a digit string; it is compared as text, so a numeric code
         * must be turned into exactly that string before conversion.
         */
        ECC_ERROR,
        ACCOUNT_ERROR,
        AUTH_ERROR,
        BLACK_LIST,
        BLOCKED_NUMBER,
        BRIDGE_ERROR,
        BRIDGE_NUMBER,
        INVALID_ALPHA,
        INVALID_NUMBER,
        /**
         * Listed among failure reasons, and reasonContainsError treats its token as an error.
         */
        JOINED_CONFERENCE
    }

    /********************************************************************************************************************************************
     * Property Names
     ********************************************************************************************************************************************/

    public static final String PROP_VIDEO_PERMISSION = "permission.video.enabled";
    public static final String PROP_VIDEO_ACCEPTANCE = "session.video.acceptance";
    public static final String PROP_APPSHARE_PERMISSION = "permission.appshare.enabled";
    public static final String PROP_APPSHARE_ACCEPTANCE = "session.appshare.acceptance";

    // client audio name
    public static final String PROP_CLIENT_AUDIO_NAME = "client.audio.name";

    // permission to play the audio name, and dial out phone number
    public static final String PROP_PERMISSION_CLIENT_AUDIO_PLAYNAME = "permission.client.audio.playaudioname";
    public static final String PROP_CLIENT_AUDIO_PHONENUMBER = "client.audio.phonenumber";

    // description of whats going on in the conference room
    public static final String PROP_SESSION_TOPIC = "session.topic";

    // participant Ready state
    public static final String PROP_PARTICIPANT_READY = "participant.ready";

    // audio state for all rooms
    public static final String PROP_ROOM_AUDIO_STATE = "room.audio.state";

    // chat state for all rooms
    public static final String PROP_ROOM_CHAT = "room.chat";

    // session MOH state
    public static final String PROP_SESSION_MOH = "session.audio.moh";

    // session audio status
    public static final String PROP_SESSION_AUDIO_STATUS = "session.audio.status";

    // session audio service
    public static final String PROP_SESSION_AUDIO_SERVICE = "session.audio.service";

    // Moderator properties
    public static final String PROP_ACCOUNT_FIRSTNAME = "account.moderator.firstname";
    public static final String PROP_ACCOUNT_LASTNAME = "account.moderator.lastname";
    public static final String PROP_ACCOUNT_DISPLAYNAME = "account.moderator.displayname";

    // properties about participant
    public static final String PROP_CLIENT_DISPLAY_NAME = "client.displayname";
    /**
     * Same string as PROP_CLIENT_AUDIO_PHONENUMBER; the two names are interchangeable wherever
     * property names are compared.
     */
    public static final String PROP_CLIENT_PHONENUMBER = "client.audio.phonenumber";
    public static final String PROP_CLIENT_TYPE = "client.type";
    public static final String PROP_CLIENT_PARTICIPANT_ID = "participant.id";
    public static final String PROP_CLIENT_CONNECTION = "client.connection";
    public static final String PROP_CLIENT_AUDIO_READY = "client.audio.ready";
    public static final String PROP_CLIENT_AUDIO_SPEAKING = "client.audio.speaking";
    public static final String PROP_CLIENT_AUDIO_MUTE = "client.audio.mute";
    public static final String PROP_CLIENT_CONNECTION_TYPE = "client.audio.connection.type";
    public static final String PROP_CLIENT_AVATAR_INFO = "client.avatarinfo";
    public static final String PROP_CLIENT_OS = "client.os";

    // conference code, pin code and roll call
    public static final String PROP_SESSION_AUDIOCONFERENCECODE = "account.moderator.audioconferencecode";
    /**
     * Same string as PROP_SESSION_AUDIOCONFERENCECODE; despite the SESSION prefix on that name,
     * both name an account.moderator property.
     */
    public static final String PROP_ACCOUNT_CONFCODE = "account.moderator.audioconferencecode";
    /**
     * Likewise names an account.moderator property, not a session one.
     */
    public static final String PROP_SESSION_AUDIOPINCODE = "account.moderator.audiopincode";
    public static final String PROP_SESSION_AUDIO_ROLLCALL = "session.audio.rollcall";

    // audio leader of the conference
    public static final String PROP_SESSION_AUDIO_LEADER = "session.audio.leader";

    // Waiting room message
    public static final String WAITING_ROOM_MESSAGE = "waiting.room.message";

    // recording permission and archive events
    public static final String PROP_ARCHIVE_ENABLED = "permission.archive.audio.enabled";
    public static final String SESSION_ARCHIVE_EVENT = "session.archive.event";
    public static final String SESSION_WEB_ARCHIVE_EVENT = "session.archive.event.web";
    public static final String SESSION_AUDIO_ARCHIVE_EVENT = "session.archive.event.audio";

    // session door properties
    public static final String PROP_SESSION_DOOR = "session.door";

    // PROP_DIALOUT Enabled
    public static final String PROP_DIALOUT_ENABLED = "permission.audio.dialout.enabled";

    // Sip Properties
    public static final String PROP_SESSION_AUDIO_VOIP_CODEC = "session.audio.voip.codec";
    public static final String PROP_SESSION_AUDIO_VOIP_REGISTRAR = "session.audio.voip.registrar";

    public static final String PROP_SESSION_AUDIO_VOIP_SIP_USER = "session.audio.voip.sip_user";
    public static final String PROP_SESSION_AUDIO_VOIP_SIP_PASSWORD = "session.audio.voip.sip_password";
    public static final String PROP_SESSION_AUDIO_VOIP_SIP_DOMAIN = "session.audio.voip.sip_domain";

    public static final String PROP_SESSION_AUDIO_VOIP_TRANSPORT_MODE = "session.audio.voip.transport_mode";
    public static final String PROP_SESSION_AUDIO_VOIP_SRTP = "session.audio.voip.srtp";
    public static final String PROP_SESSION_AUDIO_VOIP_SIP_URI = "session.audio.voip.sip_uri";
    public static final String PROP_SESSION_AUDIO_VOIP_TUNNEL_SERVER = "session.audio.voip.access_tunnel";
    public static final String PROP_SESSION_AUDIO_VOIP_TUNNEL_TARGET = "session.audio.voip.access_tunnel_target";
    public static final String PROP_SESSION_AUDIO_VOIP_MM_SIP_URI = "session.audio.voip.sip_mm_uri";
    public static final String PROP_SESSION_AUDIO_VOIP_GZIP_TUNNEL = "session.audio.voip.gzip_tunnel";
    public static final String PROP_SESSION_AUDIO_VOIP_BUFF_GZIP_TUNNEL = "session.audio.voip.rtp_rtpbuff_sz_tunnel";
    public static final String PROP_SESSION_AUDIO_VOIP_ECC_URI = "session.audio.voip.eccuri";

    // Break Out rooms
    // property for groups sync code
    public static final String PROP_CLIENT_SYNC_CODE = "client.sync_code";

    // for showing information for un syncing from break out rooms
    public static final String PROP_CLIENT_UNSYNC_INFO = "client.unsync.info";

    // Chat property
    public static final String SESSION_CHAT_PERMISSION = "permission.chat.togroups";
    public static final String CLIENT_CHAT_PERMISSION = "client.chat.toone.enabled";

    /**
     * Unlike the other permission names, this one ends in "disabled".
     */
    public static final String PROP_PERMISSION_WAITING_ROOM_MUTE = "permission.audio.moh.mute.disabled";
    /**
     * The waiting-room mute command is written under this name, while the outcome uses
     * PROP_CLIENT_WAITING_ROOM_MUTE_RESULT; both are admitted by s_propertyFilter, the result
     * through a literal.
     */
    public static final String PROP_CLIENT_WAITING_ROOM_MUTE_COMMAND = "client.mute.moh";
    public static final String PROP_CLIENT_WAITING_ROOM_MUTE_RESULT = "client.audio.mute.moh";

    // client properties for participant
    public static final String PROP_CLIENT_CONNECTION_STATUS = "client.audio.connection.status";
    public static final String PROP_CLIENT_AUDIO_LEADER = "client.audio.leader";
    public static final String PROP_CLIENT_AUDIO_CODEC = "client.audio.current_codec";

    public static final String PROP_CLIENT_RAISE_HAND = "client.raise_hand";

    // client media properties
    public static final String PROP_CLIENT_VIDEO_BROADCAST = "video.broadcast";
    public static final String PROP_CLIENT_APP_SHARE_INFO = "client.presenter.appshare.info";
    /**
     * Same string as PROP_CLIENT_CONNECTION_STATUS.
     */
    public static final String PROP_CLIENT_AUDIO_CONNECTION_STATUS = "client.audio.connection.status";

    // Avatar
    public static final String PROP_AVATAR_URL = "sAvatarURL";
    public static final String PROP_AVATAR_ENCODED_IMAGE = "sAvatarImg";
    public static final String PROP_AVATAR_ENCODED_IMAGE_TYPE = "sAvatarImgType";

    // whether SSL is used for the Atlas connection
    public static final boolean ENABLE_ATLAS_SSL = URLRequest.getAtlasSSL();

    /********************************************************************************************************************************************
     * Broadcast actions for sending messages to the controller from the Communication Service
     ********************************************************************************************************************************************/

    // intent filter signaling that conference reached a maximum number of participants
    public static final String CONFERENCE_FULL = "com.rendavo.android.mobileassistant.conference_full";

    /**
     * Broadcast actions and extras share the package-name prefix; Android matches action strings
     * exactly, so renaming one stops delivery to receivers registered for the old string,
     * misspellings included.
     */
    public static final String CONFERENCE_ENDED = "com.rendavo.android.mobileassistant.conference_ended";

    // broadcast action for detecting failed dial-in attempts
    public static final String DIAL_IN_FAILED = "com.rendavo.android.mobileassistant.dial_in_failed";

    // intent filter signaling that dial-in request has been issued
    public static final String DIAL_IN_REQUESTED = "com.rendavo.android.mobileassistant.dial_in_requested";

    // broadcast action for detecting successful dial-in retries
    public static final String DIAL_IN_SUCCEDED = "com.rendavo.android.mobileassistant.dial_in_succeded";

    // broadcast action for detecting failed dial-out attempts
    public static final String DIAL_OUT_FAILED = "com.rendavo.android.mobileassistant.dial_out_failed";

    // broadcast action for detecting successful dial-out retries
    public static final String DIAL_OUT_SUCCEDED = "com.rendavo.android.mobileassistant.dial_out_succeded";

    // broadcast action for detecting successful line drop
    public static final String USER_AUDIO_DROPPED = "com.rendavo.android.mobileassistant.user_audio_dropped";

    // broadcast action for detecting that user audio rejoined
    public static final String USER_AUDIO_REJOINED = "com.rendavo.android.mobileassistant.user_audio_rejoined";

    // broadcast action for detecting acceptance of a video request
    public static final String USER_VIDEO_APPROVED = "com.rendavo.android.mobileassistant.user_video_approved";

    // broadcast action for detecting request timeout for multimedia stuff - appshare, video
    public static final String USER_VIDEO_REQUEST_TIMEOUT = "com.rendavo.android.mobileassistant.user_video_request_timeout";

    // broadcast action for detecting a conference meeting topic change
    public static final String MEETING_TOPIC_CHANGED = "com.rendavo.android.mobileassistant.meeting_topic_changed";

    // extra name for the moderator name
    public static final String MODERATOR_NAME_EXTRA = "com.rendavo.android.mobileassistant.moderator_name";

    // broadcast action for detecting canceled adding of the user to video
    public static final String USER_ADDED_TO_VIDEO_CANCEL = "com.rendavo.android.mobileassistant.user_added_to_video_cancel";

    // broadcast action for detecting canceled adding of the user to appshare
    public static final String USER_ADDED_TO_APPSHARE_CANCEL = "com.rendavo.android.mobileassistant.user_added_to_appshare_cancel";

    // broadcast action for detecting timeout of adding the user to appshare
    public static final String USER_ADDED_TO_APPSHARE_TIMEOUT = "com.rendavo.android.mobileassistant.user_added_to_appshare_timeout";

    // broadcast action for detecting that user was added to appshare
    public static final String USER_ADDED_TO_APPSHARE = "com.rendavo.android.mobileassistant.user_added_to_appshare_room";

    // broadcast action for detecting that user was moved to Presenter from a user mode
    public static final String USER_ADDED_TO_PRESENTER_ROOM = "com.rendavo.android.mobileassistant.user_added_to_presenter_room";

    // broadcast action for detecting timeout of moving the user to Presenter
    public static final String USER_ADDED_TO_PRESENTER_ROOM_TIMEOUT = "com.rendavo.android.mobileassistant.user_added_to_presenter_room_timeout";

    // broadcast action for detecting that user was removed from the comod room
    public static final String USER_REMOVED_FROM_COMOD_ROOM = "com.rendavo.android.mobileassistant.user_removed_from_comod_room";

    // broadcast action for detecting that user was added to the comod room
    public static final String USER_JOINED_COMOD_ROOM = "com.rendavo.android.mobileassistant.user_joined_comod_room";

    // broadcast action for detecting that user was added to the main room
    public static final String USER_JOINED_MAIN_ROOM = "com.rendavo.android.mobileassistant.user_joined_main_room";

    // broadcast action for detecting that user was added to a sub room
    public static final String USER_JOINED_SUB_ROOM = "com.rendavo.android.mobileassistant.user_joined_sub_room";

    // broadcast action for detecting that Waiting room chat was changed
    public static final String WATING_CHAT_MESSAGE_CHANGED = "com.rendavo.android.mobileassistant.waiting_chat_message_changed";

    // broadcast action for detecting that user was added to the waiting room
    public static final String USER_JOINED_WAITING_ROOM = "com.rendavo.android.mobileassistant.user_joined_waiting_room";

    // broadcast action for detecting that recording state was successfully changed
    public static final String RECORDING_STATE_CHANGE_SUCCEEDED = "com.rendavo.android.mobileassistant.recording_state_change_succeeded";

    // broadcast action for detecting that recording state was failed to be changed
    public static final String RECORDING_STATE_CHANGE_FAILED = "com.rendavo.android.mobileassistant.recording_state_change_failed";

    // broadcast action for detecting that mute state was successfully changed
    public static final String MUTE_STATE_CHANGE_SUCCEEDED = "com.rendavo.android.mobileassistant.mute_state_change_succeeded";

    // broadcast action for detecting that mute state was failed to be changed
    public static final String MUTE_STATE_CHANGE_FAILED = "com.rendavo.android.mobileassistant.mute_state_change_failed";

    // broadcast action for detecting that lock state was successfully changed
    public static final String LOCK_STATE_CHANGE_SUCCEEDED = "com.rendavo.android.mobileassistant.lock_state_change_succeeded";

    // broadcast action for detecting that lock state was failed to be changed
    public static final String LOCK_STATE_CHANGE_FAILED = "com.rendavo.android.mobileassistant.lock_state_change_failed";

    // broadcast action for detecting that participant mute state was successfully changed
    public static final String PARTICIPANT_MUTE_CHANGE_SUCCESS = "com.rendavo.android.mobileassistant.participant_mute_change_success";

    // broadcast action for detecting that participant mute state was failed to be changed
    public static final String PARTICIPANT_MUTE_CHANGE_FAILED = "com.rendavo.android.mobileassistant.participant_mute_change_failed";

    // extra name for the request id
    public static final String REQUEST_ID_EXTRA = "com.rendavo.android.mobileassistant.request_id_extra";

    // extra name for whether recording was stopped
    public static final String RECORDING_STOPPED_EXTRA = "com.rendavo.android.mobileassistant.recording_stopped_extra";

    // extra name for the lock state
    public static final String LOCK_STATE_CHANGE_EXTRA = "com.rendavo.android.mobileassistant.lock_state_change_extra";

    // broadcast action for detecting that recording enabled state was changed
    public static final String RECORDING_ENABLED_STATE_CHANGED = "com.rendavo.android.mobileassistant.recording_enabled_state_changed";

    // broadcast action for detecting that dial-out state was changed
    public static final String DIAL_OUT_STATE_CHANGED = "com.rendavo.android.mobileassistant.dial_out_state_changed";

    // broadcast action for detecting that there is new chat message, a participant has been added or removed from room
    public static final String ROOM_CHAT_PARTICIPANTS_CHANGED = "com.rendavo.android.mobileassistant.room_chat_changed";

    // broadcast action for notifying that main room has been added
    public static final String MAIN_ROOM_ADDED = "com.rendavo.android.mobileassistant.main_room_added";

    // broadcast action for notifying that waiting room has been added
    public static final String WAITING_ROOM_ADDED = "com.rendavo.android.mobileassistant.waiting_room_added";

    // intent filter signaling that rollcall has been enabled or disabled
    public static final String SESSION_ROLLCALL_EXTRA = "com.rendavo.android.mobileassistant.rollcall_enabled_extra";

    // broadcast action to inform about online state change - passed with action name
    public static final String ONLINE_CONNECTION_ESTABLISHED_EXTRA = "com.rendavo.android.mobileassistant.online_connection_established";

    // broadcast action for detecting failed connection attempts
    public static final String CONNECTION_FAILED = "com.rendavo.android.mobileassistant.connection_failed";

    // broadcast action for detecting successful connection
    public static final String CONNECTION_ESTABLISHED = "com.rendavo.android.mobileassistant.connection_established";

    // broadcast action for detecting a stalled connection process
    public static final String CONNECTION_PROCESS_STALLED = "com.rendavo.android.mobileassistant.connection_process_stalled";

    public static final String ONLINE_CONNECTION_CHANGED = "com.rendavo.android.mobileassistant.online_connection_changed";

    // extra name for sending a dial-in status
    public static final String DIAL_IN_STATUS_EXTRA = "com.rendavo.android.mobileassistant.dial_in_status_extra";

    public static final String CODEC = "com.rendavo.android.mobileassistant.codec";

    /**
     * Also admitted by s_propertyFilter, unlike the other broadcast actions apart from
     * ATLAS_RESTART.
     */
    public static final String CODEC_UPDATE = "com.rendavo.android.mobileassistant.codec_changed";;

    // extra name for sending a dial-out status
    public static final String DIAL_OUT_STATUS_EXTRA = "com.rendavo.android.mobileassistant.dial_out_status_extra";

    // action for notifying through controller about online connection lost
    public static final String ONLINE_CONNECTION_LOST_EXTRA = "com.rendavo.android.mobileassistant.online_connection_lost";

    // action for notifying through controller about disabled/enabled dial-out function
    public static final String DIALOUT_ENABLED_STATE_CHANGED = "com.rendavo.android.mobileassistant.dialout_enabled_state_changed";

    // broadcast action for changing synced participants
    public static final String PARTICIPANTS_CHANGED = "com.rendavo.android.mobileassistant.participants_changed";

    // extra name for the name of a changed Atlas property
    public static final String PROPERTY_NAME_EXTRA = "com.rendavo.android.mobileassistant.property_name";

    // action for notifying about participant leaving the conference
    public static final String PARTICIPANT_HAS_LEFT = "com.rendavo.android.mobileassistant.participant_has_left";

    // action for notifying about participant being synced
    public static final String PARTICIPANT_SYNCED = "com.rendavo.android.mobileassistant.participant_synced";

    // action for notifying about participant starting talking
    public static final String PARTICIPANT_STARTED_TALKING = "com.rendavo.android.mobileassistant.participant_started_talking";

    // action for notifying about participant stopping talking
    public static final String PARTICIPANT_STOPPED_TALKING = "com.rendavo.android.mobileassistant.participant_stopped_talking";

    // action for notifying about leaving from waiting room to main room
    public static final String PARTICIPANT_JOINED_MAIN_ROOM = "com.rendavo.android.mobileassistant.participant_joined_main_room";

    // action for notifying about joining to waiting room from main room
    public static final String PARTICIPANT_JOINED_WAITING_ROOM = "com.rendavo.android.mobileassistant.participant_joined_waiting_room";

    // room chat message
    public static final String ROOM_CHAT_MESSAGE = "room.chat.message";

    // room chat notification
    public static final String ROOM_CHAT_NOTIFICATION = "room.chat.notification";

    // action for notifying about change in unsync info
    public static final String PARTICIPANT_UNSYNC_INFO = "com.rendavo.android.mobileassistant.participant_unsync_info";

    // action for notifying about participant dropping audio
    public static final String PARTICIPANT_DROPPED_AUDIO = "com.rendavo.android.mobileassistant.participant_dropped_audio";

    // action for notifying about participants connection status
    public static final String PARTICIPANT_CONNECTION_STATUS = "com.rendavo.android.mobileassistant.participant_connection_status";

    // action for notifying about participants connection type
    public static final String PARTICIPANT_CONNECTION_TYPE = "com.rendavo.android.mobileassistant.participant_connection_type";

    // extra name for the moderator id
    public static final String MODERATOR_ID_EXTRA = "com.rendavo.android.mobileassistant.moderator_id_extra";

    // extra name for the participant id
    public static final String PARTICIPANT_ID_EXTRA = "com.rendavo.android.mobileassistant.participant_id_extra";

    // extra name for the participant name
    public static final String PARTICIPANT_NAME_EXTRA = "com.rendavo.android.mobileassistant.participant_name_extra";

    public static final String PARTICIPANT_ISLOCAL_EXTRA = "com.rendavo.android.mobileassistant.participant_islocal_extra";

    // action for restarting Atlas
    public static final String ATLAS_RESTART = "com.rendavo.android.mobileassistant.atlas_restart";

    // extra name for the disconnect reason
    public static final String DISCONNECT_REASON = "com.rendavo.android.mobileassistant.disconnect_reason";

    // boolean extra for detecting whether ongoing call is hd or sd
    public static final String IS_HD = "com.rendavo.android.mobileassistant.is_hd";

    /********************************************************************************************************************************************
     * Atlas notifications and events
     ********************************************************************************************************************************************/
    public static final String CLIENT_ANSWER_RESULT = "session.request_client_answer.result";
    public static final String CLIENT_MOVE_ROOM_COMMAND = "client.move.room";
    /**
     * Same string as PROP_CLIENT_AUDIO_MUTE, so the mute command and the participant mute state
     * use one property name.
     */
    public static final String CLIENT_MUTE_COMMAND = "client.audio.mute";
    /**
     * Same string as CLIENT_MOVE_ROOM_COMMAND, so the two cannot be told apart by name.
     */
    public static final String CLIENT_FROM_PRESENTER_COMMAND = "client.move.room";
    public static final String CMD_ADD_TO_USERGROUP = "cmd.addto_usergroup";
    public static final String CLIENT_TO_MODERATOR_COMMAND = "client.to.comoderator";
    public static final String CLIENT_TO_PRESENTER_COMMAND = "session.request_client_answer";
    public static final String SESSION_MUTE_COMMAND = "session.audio.mute";
    public static final String SESSION_START_RECORD_COMMAND = "session.archive.start";
    public static final String SESSION_STOP_RECORD_COMMAND = "session.archive.stop";
    public static final String SESSION_REQUEST_DIALOUT_COMMAND = "session.audio.callparticipant";
    public static final String SESSION_SYNCPARTICIPANT_COMMAND = "session.syncparticipant";
    public static final String SESSION_DISCONNECT_COMMAND = "session.disconnect_clientsession";
    public static final String SESSION_UNSYNCPARTICIPANT_COMMAND = "session.unsyncparticipant";
    public static final String SESSION_CALLSUPPORT_COMMAND = "session.audio.callsupport";
    public static final String SESSION_AUDIO_REPLAY_COMMAND = "session.audio.play_participant_name";

    // Notifications
    public static final String NOTIFICATION_PARTICIPANT_RAISED_HAND = "notification.participant.raised.hand";
    public static final String NOTIFICATION_PARTICIPANT_RAISED_HAND_CHANGE = "notification.participant.raised.hand.change";
    public static final String NOTIFICATION_APPSHARE = "notification.appshare";
    public static final String NOTIFICATION_VIDEO = "notification.video";
    public static final String NOTIFICATION_RAISED_HAND_QUEUE_CHANGE = "notification.participant.raised.hand.queue.change";
    public static final String RAISED_HAND_PARTICIPANT_UPDATE_QUEUE = "raised.hand.participant.update.queue";

    // property names
    public static final String PROP_CLIENT_MOBILENUMBER = "client.audio.autosync";

    // key names
    public static final String APPSHARE_PROP_SID = "appshare_sid";
    public static final String APPSHARE_PROP_DNS = "appshare_dns";
    public static final String APPSHARE_PROP_CSID = "csid";
    public static final String APPSHARE_PROP_TYPE = "type";
    public static final String APPSHARE_PROP_RECODER_STATUS = "recorder_status";

    // notification key names
    public static final String NOTIFICATION_KEY_VIDEOBROADCAST_MEDIA = "media";
    public static final String NOTIFICATION_KEY_VIDEOBROADCAST_STATE = "state";
    public static final String NOTIFICATION_KEY_APPSHARE_URL = "appShareURL";
    public static final String NOTIFICATION_KEY_APPSHARE_STATE = "appShareState";

    /**
     * A different key from NOTIFICATION_KEY_VIDEOBROADCAST_STATE ("state"); the two are not
     * interchangeable.
     */
    public static final String VIDEOBROADCAST_PROP_STATE = "nState";

    // broadcast actions for chat message and chat notification updates
    public static final String CHAT_MESSAGE_UPDATE = "com.rendavo.android.mobileassistant.chat_changed";
    public static final String CHAT_NOTIFICATION_UPDATE = "com.rendavo.android.mobileassistant.chat_notification_changed";

    // room names and types
    public static final String MAIN_ROOM_NAME = "Main Room";
    public static final String PRESENTER_ROOM_NAME = "Presenter Room";
    public static final String COMODERATOR_ROOM_NAME = "CoModerator Room";
    public static final String MODERATOR_ROOM_NAME = "Moderator Room";
    public static final String WAITING_ROOM_NAME = "Waiting Room";
    /**
     * MAIN_NAME, MAIN_ROOM_TYPE and MAIN_TYPE are all "Main", while MAIN_ROOM_NAME is "Main Room";
     * compare a room name against the *_NAME constants and a type against the *_TYPE ones.
     */
    public static final String MAIN_NAME = "Main";
    public static final String MODERATOR_ROOM_TYPE = "Moderator";
    public static final String COMODERATOR_ROOM_TYPE = "CoModerator";
    public static final String PRESENTER_ROOM_TYPE = "Presenter";
    public static final String WAITING_ROOM_TYPE = "Waiting";
    public static final String MAIN_ROOM_TYPE = "Main";
    /**
     * The only room type in lowercase; equals is case-sensitive, so "Breakout" would not match.
     */
    public static final String BREAKOUT_ROOM_TYPE = "breakout";
    public static final String CHAT_ROOM_TYPE = "Chat";
    public static final String MAIN_TYPE = "Main";
    /**
     * Same string as PROP_ROOM_CHAT.
     */
    public static final String ROOM_CHAT_STATUS = "room.chat";
    public static final String ROOM_CHAT_NOTIFY_COMMAND = "room.chat.notify";
    public static final String ROOM_CHAT_MESSAGE_COMMAND = "room.chat.send";

    // map of Atlas properties
    public static final HashMap<String, String> s_propertyFilter;

    // PAC codes
    public static final String SESSION_AUDIO_PACCODE = "session.audio.paccode";
    public static final String SESSION_AUDIO_PACCODE_SECONDARY = "session.audio.paccode.secondary";
    /**
     * The value does not begin with "session." despite the constant name; s_propertyFilter admits
     * it under this exact string.
     */
    public static final String PROP_SESSION_APPSHARE_ON_DEMAND = "appshare.ondemand.acceptance";

    public static final String USER_FEATURE_REQUEST_RESULT = "com.rendavo.android.mobileassistant.user_feature_request_result";

    /********************************************************************************************************************************************
     * Debug Control and Atlas Property Map
     ********************************************************************************************************************************************/

    // enable debug logging
    public static final boolean ENABLE_LOGGING = true;

    // enable logging to the Atlas target
    public static final boolean ENABLE_LOG_TARGET_ATLAS = true;

    /**
     * Runs once at class initialisation, after the field initialisers above in textual order, so
     * ENABLE_ATLAS_SSL has already been read from URLRequest by now and keeps that value for the
     * life of the class. Reading only the String constants does not trigger this, because
     * compile-time constants are inlined at the use site; touching s_propertyFilter,
     * ENABLE_ATLAS_SSL or a method does.
     */
    static
    {
        // Keys and values are the same string, so the map acts as a set of admitted names; get
        // returns the name itself or null. Several constants share one string, so admitting one
        // admits the others: PROP_CLIENT_AUDIO_PHONENUMBER and PROP_CLIENT_PHONENUMBER,
        // PROP_CLIENT_CONNECTION_STATUS and PROP_CLIENT_AUDIO_CONNECTION_STATUS, the two
        // conference code names, PROP_CLIENT_AUDIO_MUTE and CLIENT_MUTE_COMMAND. A repeated put of
        // the same key replaces an equal value and leaves the size unchanged.
        s_propertyFilter = new HashMap<String, String>();
        s_propertyFilter.put(PROP_PARTICIPANT_READY, PROP_PARTICIPANT_READY);
        s_propertyFilter.put(PROP_PERMISSION_CLIENT_AUDIO_PLAYNAME, PROP_PERMISSION_CLIENT_AUDIO_PLAYNAME);
        s_propertyFilter.put(PROP_CLIENT_CONNECTION, PROP_CLIENT_CONNECTION);
        s_propertyFilter.put(PROP_CLIENT_DISPLAY_NAME, PROP_CLIENT_DISPLAY_NAME);
        s_propertyFilter.put(PROP_CLIENT_AUDIO_NAME, PROP_CLIENT_AUDIO_NAME);
        s_propertyFilter.put(PROP_CLIENT_AUDIO_PHONENUMBER, PROP_CLIENT_AUDIO_PHONENUMBER);
        s_propertyFilter.put(PROP_CLIENT_AUDIO_SPEAKING, PROP_CLIENT_AUDIO_SPEAKING);
        s_propertyFilter.put(PROP_CLIENT_AUDIO_MUTE, PROP_CLIENT_AUDIO_MUTE);
        s_propertyFilter.put(PROP_CLIENT_SYNC_CODE, PROP_CLIENT_SYNC_CODE);
        s_propertyFilter.put(PROP_CLIENT_AUDIO_LEADER, PROP_CLIENT_AUDIO_LEADER);
        s_propertyFilter.put(PROP_CLIENT_CONNECTION_STATUS, PROP_CLIENT_CONNECTION_STATUS);
        s_propertyFilter.put(PROP_CLIENT_UNSYNC_INFO, PROP_CLIENT_UNSYNC_INFO);
        s_propertyFilter.put(PROP_CLIENT_AUDIO_READY, PROP_CLIENT_AUDIO_READY);
        s_propertyFilter.put(PROP_CLIENT_CONNECTION_TYPE, PROP_CLIENT_CONNECTION_TYPE);
        s_propertyFilter.put(PROP_CLIENT_TYPE, PROP_CLIENT_TYPE);
        s_propertyFilter.put(PROP_CLIENT_OS, PROP_CLIENT_OS);
        s_propertyFilter.put(PROP_CLIENT_AVATAR_INFO, PROP_CLIENT_AVATAR_INFO);
        s_propertyFilter.put(PROP_DIALOUT_ENABLED, PROP_DIALOUT_ENABLED);
        s_propertyFilter.put(PROP_ARCHIVE_ENABLED, PROP_ARCHIVE_ENABLED);
        s_propertyFilter.put(PROP_SESSION_MOH, PROP_SESSION_MOH);
        s_propertyFilter.put(PROP_SESSION_DOOR, PROP_SESSION_DOOR);
        s_propertyFilter.put(PROP_SESSION_TOPIC, PROP_SESSION_TOPIC);
        s_propertyFilter.put(PROP_ROOM_AUDIO_STATE, PROP_ROOM_AUDIO_STATE);
        s_propertyFilter.put(PROP_ROOM_CHAT, PROP_ROOM_CHAT);
        s_propertyFilter.put(PROP_SESSION_AUDIO_ROLLCALL, PROP_SESSION_AUDIO_ROLLCALL);
        s_propertyFilter.put(PROP_SESSION_AUDIO_LEADER, PROP_SESSION_AUDIO_LEADER);
        s_propertyFilter.put(WAITING_ROOM_MESSAGE, WAITING_ROOM_MESSAGE);
        s_propertyFilter.put(SESSION_ARCHIVE_EVENT, SESSION_ARCHIVE_EVENT);
        s_propertyFilter.put(SESSION_WEB_ARCHIVE_EVENT, SESSION_WEB_ARCHIVE_EVENT);
        s_propertyFilter.put(SESSION_AUDIO_ARCHIVE_EVENT, SESSION_AUDIO_ARCHIVE_EVENT);
        s_propertyFilter.put(PROP_SESSION_AUDIO_STATUS, PROP_SESSION_AUDIO_STATUS);
        s_propertyFilter.put(PROP_ACCOUNT_FIRSTNAME, PROP_ACCOUNT_FIRSTNAME);
        s_propertyFilter.put(PROP_ACCOUNT_LASTNAME, PROP_ACCOUNT_LASTNAME);
        s_propertyFilter.put(PROP_ACCOUNT_DISPLAYNAME, PROP_ACCOUNT_DISPLAYNAME);
        s_propertyFilter.put(PROP_ACCOUNT_CONFCODE, PROP_ACCOUNT_CONFCODE);
        s_propertyFilter.put(SESSION_CHAT_PERMISSION, SESSION_CHAT_PERMISSION);
        s_propertyFilter.put(CLIENT_CHAT_PERMISSION, CLIENT_CHAT_PERMISSION);
        s_propertyFilter.put(PROP_SESSION_AUDIOPINCODE, PROP_SESSION_AUDIOPINCODE);
        s_propertyFilter.put(PROP_SESSION_AUDIOCONFERENCECODE, PROP_SESSION_AUDIOCONFERENCECODE);
        s_propertyFilter.put(PROP_SESSION_AUDIO_VOIP_CODEC, PROP_SESSION_AUDIO_VOIP_CODEC);
        s_propertyFilter.put(PROP_SESSION_AUDIO_VOIP_REGISTRAR, PROP_SESSION_AUDIO_VOIP_REGISTRAR);
        s_propertyFilter.put(PROP_SESSION_AUDIO_VOIP_CODEC, PROP_SESSION_AUDIO_VOIP_CODEC);
        s_propertyFilter.put(PROP_SESSION_AUDIO_VOIP_REGISTRAR, PROP_SESSION_AUDIO_VOIP_REGISTRAR);
        s_propertyFilter.put(PROP_SESSION_AUDIO_VOIP_SIP_USER, PROP_SESSION_AUDIO_VOIP_SIP_USER);
        s_propertyFilter.put(PROP_SESSION_AUDIO_VOIP_SIP_PASSWORD, PROP_SESSION_AUDIO_VOIP_SIP_PASSWORD);
        s_propertyFilter.put(PROP_SESSION_AUDIO_VOIP_SIP_PASSWORD, PROP_SESSION_AUDIO_VOIP_SIP_PASSWORD);
        s_propertyFilter.put(PROP_SESSION_AUDIO_VOIP_SIP_DOMAIN, PROP_SESSION_AUDIO_VOIP_SIP_DOMAIN);
        s_propertyFilter.put(PROP_SESSION_AUDIO_VOIP_TRANSPORT_MODE, PROP_SESSION_AUDIO_VOIP_TRANSPORT_MODE);
        s_propertyFilter.put(PROP_SESSION_AUDIO_VOIP_SRTP, PROP_SESSION_AUDIO_VOIP_SRTP);
        s_propertyFilter.put(PROP_SESSION_AUDIO_VOIP_SIP_URI, PROP_SESSION_AUDIO_VOIP_SIP_URI);
        s_propertyFilter.put(PROP_SESSION_AUDIO_VOIP_TUNNEL_SERVER, PROP_SESSION_AUDIO_VOIP_TUNNEL_SERVER);
        s_propertyFilter.put(PROP_SESSION_AUDIO_VOIP_TUNNEL_TARGET, PROP_SESSION_AUDIO_VOIP_TUNNEL_TARGET);
        s_propertyFilter.put(PROP_SESSION_AUDIO_VOIP_MM_SIP_URI, PROP_SESSION_AUDIO_VOIP_MM_SIP_URI);
        s_propertyFilter.put(PROP_SESSION_AUDIO_VOIP_ECC_URI, PROP_SESSION_AUDIO_VOIP_ECC_URI);
        s_propertyFilter.put(PROP_SESSION_AUDIO_VOIP_GZIP_TUNNEL, PROP_SESSION_AUDIO_VOIP_GZIP_TUNNEL);
        s_propertyFilter.put(PROP_SESSION_AUDIO_VOIP_BUFF_GZIP_TUNNEL, PROP_SESSION_AUDIO_VOIP_BUFF_GZIP_TUNNEL);
        s_propertyFilter.put(PROP_SESSION_AUDIO_VOIP_TUNNEL_TARGET, PROP_SESSION_AUDIO_VOIP_TUNNEL_TARGET);
        s_propertyFilter.put(PROP_SESSION_AUDIO_VOIP_ECC_URI, PROP_SESSION_AUDIO_VOIP_ECC_URI);
        s_propertyFilter.put(PROP_PERMISSION_WAITING_ROOM_MUTE, PROP_PERMISSION_WAITING_ROOM_MUTE);
        s_propertyFilter.put(PROP_CLIENT_WAITING_ROOM_MUTE_COMMAND, PROP_CLIENT_WAITING_ROOM_MUTE_COMMAND);
        s_propertyFilter.put(PROP_CLIENT_APP_SHARE_INFO, PROP_CLIENT_APP_SHARE_INFO);
        s_propertyFilter.put(PROP_CLIENT_VIDEO_BROADCAST, PROP_CLIENT_VIDEO_BROADCAST);
        s_propertyFilter.put(PROP_VIDEO_PERMISSION, PROP_VIDEO_PERMISSION);
        s_propertyFilter.put(PROP_VIDEO_ACCEPTANCE, PROP_VIDEO_ACCEPTANCE);
        s_propertyFilter.put(PROP_APPSHARE_PERMISSION, PROP_APPSHARE_PERMISSION);
        s_propertyFilter.put(PROP_APPSHARE_ACCEPTANCE, PROP_APPSHARE_ACCEPTANCE);
        // Entries need not be dotted Atlas property names: ATLAS_RESTART here and CODEC_UPDATE
        // below are package-prefixed broadcast action strings and are admitted the same way.
        s_propertyFilter.put(ATLAS_RESTART, ATLAS_RESTART);
        // Its reply name, CLIENT_ANSWER_RESULT, is this string with ".result" appended and is a
        // separate key; only the command string is added here.
        s_propertyFilter.put(CLIENT_TO_PRESENTER_COMMAND, CLIENT_TO_PRESENTER_COMMAND);
        s_propertyFilter.put(PROP_SESSION_APPSHARE_ON_DEMAND, PROP_SESSION_APPSHARE_ON_DEMAND);
        s_propertyFilter.put(CODEC_UPDATE, CODEC_UPDATE);
        s_propertyFilter.put(PROP_CLIENT_AUDIO_CODEC, PROP_CLIENT_AUDIO_CODEC);
        // This literal equals PROP_CLIENT_WAITING_ROOM_MUTE_RESULT; changing that constant does
        // not change this entry.
        s_propertyFilter.put("client.audio.mute.moh", "client.audio.mute.moh");
        s_propertyFilter.put(PROP_CLIENT_RAISE_HAND, PROP_CLIENT_RAISE_HAND);

    }

    /**
     * Converts a connection status by exact, case-sensitive comparison. A null status throws
     * NullPointerException, because equals is invoked on it. Every unmatched string, such as
     * "Joined" or "hold", returns NONE, so NONE covers both an absent status and an unrecognised
     * one.
     */
    public static client_audio_connection_status_new clientAudioConnectionStatusNew(String status)
    {
        // Each branch tests a distinct literal with equals, never a prefix, so reordering the
        // checks does not change any result; "disconnecting" and "disconnected" do not interfere.
        if (status.equals("onhold"))
            return client_audio_connection_status_new.ONHOLD;
        else if (status.equals("dialing"))
            return client_audio_connection_status_new.DIALING;
        else if (status.equals("ringing"))
            return client_audio_connection_status_new.RINGING;
        else if (status.equals("answered"))
            return client_audio_connection_status_new.ANSWERED;
        else if (status.equals("joining"))
            return client_audio_connection_status_new.JOINING;
        else if (status.equals("joined"))
            return client_audio_connection_status_new.JOINED;
        else if (status.equals("complete"))
            return client_audio_connection_status_new.COMPLETE;
        else if (status.equals("error"))
            return client_audio_connection_status_new.ERROR;
        else if (status.equals("failed"))
            return client_audio_connection_status_new.FAILED;
        else if (status.equals("cancelled"))
            return client_audio_connection_status_new.CANCELLED;
        else if (status.equals("disconnecting"))
            return client_audio_connection_status_new.DISCONNECTING;
        else if (status.equals("disconnected"))
            return client_audio_connection_status_new.DISCONNECTED;
        else
            return client_audio_connection_status_new.NONE;
    }

    /**
     * Converts a failure token by exact, case-sensitive comparison, so "Busy" or "busy " falls
     * through to UNKNOWN. A null status throws NullPointerException, since equals is called on it.
     * The literal "unknown" and any unrecognised token both give UNKNOWN, so the result alone
     * cannot tell them apart; reasonContainsError returns true only for the listed tokens.
     */
    public static client_audio_connection_failed_reason clientAudioFailedStringToEnum(String status)
    {
        // Adding a reason takes three matching edits: a new constant in
        // client_audio_connection_failed_reason, a branch here, and the same token in the array in
        // reasonContainsError. If the last is left out, the token still converts to its reason but
        // is not reported as an error.
        if (status.equals("busy"))
            return client_audio_connection_failed_reason.BUSY;
        else if (status.equals("sittone"))
            return client_audio_connection_failed_reason.SIT_TONE;
        else if (status.equals("noanswer"))
            return client_audio_connection_failed_reason.NO_ANSWER;
        else if (status.equals("rejected"))
            return client_audio_connection_failed_reason.REJECTED;
        else if (status.equals("unknown"))
            return client_audio_connection_failed_reason.UNKNOWN;
        else if (status.equals("10011"))
            return client_audio_connection_failed_reason.ECC_ERROR;
        else if (status.equals("Account_Error"))
            return client_audio_connection_failed_reason.ACCOUNT_ERROR;
        else if (status.equals("Auth_Error"))
            return client_audio_connection_failed_reason.AUTH_ERROR;
        else if (status.equals("Black_List"))
            return client_audio_connection_failed_reason.BLACK_LIST;
        else if (status.equals("Blocked_Number"))
            return client_audio_connection_failed_reason.BLOCKED_NUMBER;
        else if (status.equals("Bridge_Error"))
            return client_audio_connection_failed_reason.BRIDGE_ERROR;
        else if (status.equals("Bridge_Number"))
            return client_audio_connection_failed_reason.BRIDGE_NUMBER;
        else if (status.equals("Invalid_Alpha"))
            return client_audio_connection_failed_reason.INVALID_ALPHA;
        else if (status.equals("Invalid_Number"))
            return client_audio_connection_failed_reason.INVALID_NUMBER;
        else if (status.equals("joinedconference"))
            return client_audio_connection_failed_reason.JOINED_CONFERENCE;
        else
            // unrecognized reasons map to UNKNOWN
            return client_audio_connection_failed_reason.UNKNOWN;
    }

    /**
     * Despite the name, this tests exact, case-sensitive equality with one of the listed tokens,
     * not a substring match, so "BUSY" or "busy signal" returns false. A null argument returns
     * false, because each literal's equals(null) is false. The array is rebuilt on every call.
     */
    public static boolean reasonContainsError(String possibleError)
    {
        // The tokens are the same strings, in the same order, that clientAudioFailedStringToEnum
        // compares: lowercase words, one digit string and capitalised words joined by underscores.
        // "unknown" counts as an error here even though UNKNOWN is also the fallback there.
        String[] failureArray = { "busy", "sittone", "noanswer", "rejected", "unknown", "10011", "Account_Error", "Auth_Error",
                "Black_List", "Blocked_Number", "Bridge_Error", "Bridge_Number", "Invalid_Alpha", "Invalid_Number",
                "joinedconference" };

        for (String failure : failureArray)
            if (failure.equals(possibleError))
                return true;

        // A string not listed is not an error here, while clientAudioFailedStringToEnum would
        // still map it to UNKNOWN.
        return false;
    }
}
