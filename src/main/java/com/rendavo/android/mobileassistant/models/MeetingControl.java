/*
 * Keeps the app-wide state of one conference call and turns session-library events into model
 * updates and local broadcasts for the UI. A single instance from getInstance registers five
 * listener objects with CommunicationManager in its constructor. Two more, for dial-out and
 * dial-in, are passed with each request. The listeners fill the Conference, ParticipantManager,
 * ChatManager, VoipSettings and ConferenceProfile the instance owns, and announce changes through
 * LocalBroadcastManager intents. Public request methods go the other way: they check that the
 * needed rooms or IDs exist and forward commands to CommunicationManager. At conference end,
 * stopMeeting and properlyEndWithHistory build a history record and setInitialState replaces every
 * model.
 */
package com.rendavo.android.mobileassistant.models;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.rendavo.android.mobileassistant.TabsMeetingControlActivity;
import com.rendavo.android.mobileassistant.models.communication.ChatHandler;
import com.rendavo.android.mobileassistant.models.communication.ChatRoomCreationHandler;
import com.rendavo.android.mobileassistant.models.communication.CommunicationManager;
import com.rendavo.android.mobileassistant.models.communication.MessageControl;
import com.rendavo.android.mobileassistant.models.validation.ValidationManager;
import com.rendavo.android.mobileassistant.util.LoggerUtils;
import com.rendavo.android.mobilemeet.R;

import daldario.log.Logger;
import daldario.atlas3ccl.AtlasIterator;
import daldario.atlas3ccl.ClientSession;
import daldario.atlas3ccl.Property;
import daldario.atlas3ccl.PropertyBag;
import daldario.atlas3ccl.PropertyMap;
import daldario.atlas3ccl.Session;
import daldario.atlas3ccl.UserGroup;
import daldario.atlas3ccl.protocol.Reason;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Singleton holding the meeting model. Its fields are written both by UI calls and by session
 * callbacks, which is why the model references are volatile: a replaced object becomes visible to
 * other threads.
 */
public class MeetingControl
{
    private static final String className = MeetingControl.class.getSimpleName();
    /**
     * Each Logger call gets the class name plus one channel tag, so the same message can be
     * filtered by class or by the debug, info or error channel.
     */
    private static final String[] DEBUG_TAGS = new String[]{className, "mm.start.debug", "mm.debug"};
    private static final String[] INFO_TAGS = new String[]{className, "mm.start.info", "mm.info"};
    private static final String[] ERROR_TAGS = new String[]{className, "mm.start.error", "mm.error"};
    
    //Global Variables
    private static MeetingControl instance = null;
    /**
     * How long a meeting may run, with the phone idle, before checkValidConference treats it as
     * stale. In that check, 3 hours becomes 3 * 60 * 60 * 1000 = 10,800,000 ms.
     */
    public static final int IDLE_MEETING_THRESHOLD_HOURS = 3;
    
    //Basic Meeting Info
    protected volatile Meeting m_meeting;
    /**
     * Profile of the conference being joined. initCommunicationInfo sets it. Moderator account
     * properties rewrite its name and code. generateHistoryObject builds the history record's
     * profile from it.
     */
    protected volatile ConferenceProfile m_confProfile;
    /**
     * VoIP parameters gathered one conference property at a time. Each change is pushed to
     * VoipManager. setInitialState clears the old object before replacing it.
     */
    protected volatile VoipSettings m_voipSettings;

    //Meeting Timing
    protected volatile Date m_start;
    /**
     * Null while a meeting runs; stopMeeting stamps it. The stale check in checkValidConference
     * only acts while it is still null.
     */
    protected volatile Date m_end;
    /**
     * Set by startMeeting. Cleared by stopMeeting, endConference, disconnectSelf,
     * properlyEndWithHistory and setInitialState.
     */
    protected volatile boolean m_hasActiveMeeting = false;
    /**
     * True once launchMeetingControlScreen has opened the meeting screen. onDialOutFailed
     * relaunches the screen only while it is true. setIsConfReady(false) in the end paths and
     * setInitialState reset it.
     */
    private boolean m_confReady = false;
    /**
     * Checked by stopMeeting. When true, stopMeeting does not call onConferenceEnd.
     * properlyEndWithHistory raises it around its own stopMeeting call and lowers it in a finally
     * block.
     */
    private boolean m_skipConferenceEndCallback = false;
    /**
     * Boxed flag that callers set and read through setFromMeeting and getFromMeeting. Nothing else
     * in this class reads it.
     */
    private Boolean fromMeeting = false;

    /**
     * Conference-level state (lock, mute, recording, audio status, music on hold, share and video
     * permissions) written by the listeners below and read by the UI.
     */
    protected volatile Conference m_conference;
    protected volatile ChatManager m_chatManager;
    /**
     * Rooms and participants. Replaced with a new ParticipantManager on every reset, so references
     * held elsewhere go stale after a conference ends.
     */
    protected volatile ParticipantManager m_participantManager;
    /**
     * Activity to open once dial-in or dial-out succeeds. The request*Self methods store it. Both
     * launchMeetingControlScreen helpers, and onDialOutSucceded and onDialInSucceeded, do nothing
     * while it is null.
     */
    protected volatile Class<? extends Activity> m_targetActivityClass;
    protected volatile boolean m_isInGridModeView = true;
    /**
     * Its extras are copied into the intent that launchMeetingControlScreen builds. The UI must
     * set it before a successful dial completes.
     */
    protected volatile Intent m_lastIntentForMeeting = null;

    /**
     * Handler bound to the main thread's looper.
     */
    private final Handler m_handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager m_localBroadcastManager = LocalBroadcastManager.getInstance(AppClass.getInstance());

    /**
     * CommunicationManager singleton captured once in the constructor. Every outgoing request in
     * this class goes through it, apart from the dial requests, which fetch the instance again.
     */
    protected final CommunicationManager m_communicationManager;

    /**
     * Stores the flag and returns the value just stored.
     */
    public Boolean setFromMeeting(final Boolean fmt){
        fromMeeting = fmt;
        return fromMeeting;
    }

    public Boolean getFromMeeting(){
        return fromMeeting;
    }

    public boolean getIsInGridModeView()
    {
        return m_isInGridModeView;
    }

    /**
     * Flips the layout flag. setInitialState puts it back to true after every conference.
     */
    public void toggleIsInGridModeView()
    {
        m_isInGridModeView = !m_isInGridModeView;
    }

    /**
     * Creates the one instance lazily. The static synchronized lock keeps two threads from both
     * constructing it, and so from registering the listeners twice.
     */
    public static synchronized MeetingControl getInstance()
    {
        if(instance == null)
        {
            instance = new MeetingControl();
        }

        return instance;
    }

    /**
     * Field initializers, including the anonymous listener objects, run before this body, so the
     * objects passed to the register calls already exist. Registration comes after
     * setInitialState, so the models a callback writes to are in place before any listener is
     * known to CommunicationManager.
     */
    protected MeetingControl()
    {
        this.m_communicationManager = CommunicationManager.getInstance();
        setInitialState();
        m_communicationManager.registerControlListener(m_conferenceControlListener);
        m_communicationManager.registerConferenceListener(m_conferenceListener);
        m_communicationManager.registerParticipantListener(m_confPartListener);
        m_communicationManager.registerRoomListener(m_confRoomListener);
        m_communicationManager.registerChatListener(m_chatListener);
    }

    /**
     * Resets every per-meeting model to a fresh object. Called by the constructor and, after each
     * conference end, by properlyEndWithHistory. m_start is set to now rather than null, so
     * generateHistoryObject has a start time even if startMeeting never ran.
     */
    protected void setInitialState()
    {
        this.setChatManager(new ChatManager());
        this.setParticipantManager(new ParticipantManager());
        this.setConference(new Conference());
        // The old VoIP settings are cleared before the reference is replaced, so anything still
        // holding the old object sees it emptied.
        if(this.m_voipSettings != null)
        {
            m_voipSettings.clear();
        }
        this.m_voipSettings = new VoipSettings();
        this.m_meeting = new Meeting();
        this.m_confProfile = new ConferenceProfile();
        this.m_hasActiveMeeting = false;
        this.m_start = new Date();
        this.m_end = null;
        this.m_isInGridModeView = true;
        this.m_confReady = false;
        // Must follow setConference, because it acts on the new Conference object.
        this.m_conference.setAudioStatus(false);
    }

    //Initialization Methods
    public boolean isCommunicationActive(ValidationManagerResponse validationManagerResponse)
    {
        // Pass-through. renameUserInMeeting calls the manager directly with a null validation
        // response.
        return this.m_communicationManager.isCommunicationActive(validationManagerResponse);
    }

    /**
     * Stores the profile first, so history records built later describe this conference. Then it
     * starts communication and returns CommunicationManager's result as is.
     */
    public boolean initCommunicationInfo(ValidationManagerResponse validationManagerResponse, ConferenceProfile profile)
    {
        setConferenceProfile(profile);
        // the home screen's waiting-room check of this conference leaves before the user's own session joins
        AccountManager.getInstance().cancelWaitingRoomCheckForAccount(validationManagerResponse);
        return this.m_communicationManager.initCommunication(validationManagerResponse);
    }

    public boolean isModeratorMode()
    {
        return this.m_communicationManager.isModeratorMode();
    }

    public ValidationManagerResponse getActiveValidation()
    {
        return this.m_communicationManager.getValidationResponse();
    }

    /**
     * These two fields decide which activity launchMeetingControlScreen opens and which extras it
     * carries.
     */
    public Intent getLastIntentForMeeting() { return m_lastIntentForMeeting; }
    public void setTargetActivityClass(Class<? extends Activity> targetActivityClass) { m_targetActivityClass = targetActivityClass; }
    public Class<? extends Activity> getTargetActivityClass() { return m_targetActivityClass; }
    public void setLastIntentForMeeting(Intent lastIntent) { m_lastIntentForMeeting = lastIntent; }

    public boolean hasActiveMeeting()
    {
        return this.m_hasActiveMeeting;
    }
    
    /**
     * Returns true only for a meeting that is active, has session audio started, and is not stale.
     * A meeting is stale when no call is in progress, m_end is null, and it started more than
     * IDLE_MEETING_THRESHOLD_HOURS ago; such a meeting is stopped, its record stored, and false
     * returned. Example: a start 4 hours ago gives 14,400,000 ms, more than 10,800,000 ms, so it
     * is stopped. The same meeting during a phone call returns true.
     */
    public boolean checkValidConference()
    {
        boolean result = false;
        if(this.m_hasActiveMeeting && m_conference.audioStatus())
        {
            // Starting from idle means only a detected ringing or off-hook state can keep an old
            // meeting alive.
            int phoneState = TelephonyManager.CALL_STATE_IDLE;
            try
            {
                TelephonyManager tManager = (TelephonyManager) AppClass.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
                phoneState = tManager.getCallState();
            }
            catch(Exception e)
            {
                //this does nothing, a failure will assume "not-in-call"
            }

            if(phoneState == TelephonyManager.CALL_STATE_IDLE && m_start != null && m_end == null && m_start.getTime() < System.currentTimeMillis() - (IDLE_MEETING_THRESHOLD_HOURS * 60 * 60 * 1000))
            {
                // m_skipConferenceEndCallback is false outside properlyEndWithHistory, so this
                // stopMeeting also calls onConferenceEnd, which posts the regular end sequence.
                ConferenceHistory ch = stopMeeting();
                if(ch != null)
                {
                    // Passes true as the second argument, like the other addHistory calls in this
                    // class.
                    ConferenceProfileManager.getInstance().addHistory(ch, true);
                }
            }
            else
            {
                result = true;
            }
        }
        return result;
    }

    /**
     * Marks the meeting active and restarts the clock used by the stale check and by history start
     * dates. onConferenceStart calls it.
     */
    public void startMeeting()
    {
        this.m_hasActiveMeeting = true;
        this.m_start = new Date();
    }

    /**
     * Ends the meeting locally and returns its history record. m_end must be stamped before
     * generateHistoryObject, which copies both dates. It also purges URL-launch and calendar
     * history entries, removes stored validation data for the conference code, and empties the
     * participant lists. Unless m_skipConferenceEndCallback is set, it calls onConferenceEnd.
     * Storing the returned record is left to the caller.
     */
    private ConferenceHistory stopMeeting()
    {
        this.m_end = new Date();
        clearUrlLaunchHistory();
        ConferenceHistory meeting = generateHistoryObject();
        // Uses the conference code on the record's profile, which generateHistoryObject set from
        // m_confProfile just before.
        ValidationManager.getInstance().removeStoredAccountData(meeting.getProfile().getConferenceCode());
        m_hasActiveMeeting = false;
        setIsConfReady(false);
        m_participantManager.clearAllParticipants();
        if(!m_skipConferenceEndCallback)
        {
            m_conferenceListener.onConferenceEnd();
        }
        return meeting;
    }

    /**
     * Removes history records whose profile first name is "URL Launch" or "Calendar Event". IDs
     * are gathered in a first pass and removed in a second, so removeHistory is never called while
     * the set from getHistory is being iterated. A failed removal is only logged.
     */
    public static void clearUrlLaunchHistory()
    {
        ConferenceProfileManager profileManager = ConferenceProfileManager.getInstance();
        TreeSet<ConferenceHistory> history = profileManager.getHistory();
        ConferenceHistory prevRecord;
        ArrayList<Long> historyIDs = new ArrayList<Long>();
        Iterator<ConferenceHistory> iterator = history.iterator();
        while (iterator.hasNext()){
            prevRecord = iterator.next();
            // Matching is exact and case-sensitive on the first name only.
            if (prevRecord.getProfile().getName().getFirstName().equals("URL Launch") || prevRecord.getProfile().getName().getFirstName().equals("Calendar Event")) {
                historyIDs.add(prevRecord.getID());
            }
        }
        for (Long historyID:historyIDs) {
            boolean historyWasIDedForRemoval = profileManager.removeHistory(historyID.longValue());
            if (historyWasIDedForRemoval) {
                Logger.defaultLogger.log(DEBUG_TAGS, "history was removed {0}", historyID.toString());
            } else {
                Logger.defaultLogger.log(DEBUG_TAGS, "history was not removed {0}", historyID.toString());
            }
        }
    }

    /**
     * Renames history records that are still named "Calendar Event" and share the current
     * conference code. Matches are collected first. Each is then renamed, removed by ID and added
     * back through addHistory, so the profile manager stores it again under the new name. The
     * moderator display-name update calls this method.
     */
    private void renameHistoryRecord(Name newName)
    {
        ConferenceProfileManager profileManager = ConferenceProfileManager.getInstance();
        TreeSet<ConferenceHistory> history = profileManager.getHistory();
        ConferenceHistory prevRecord;
        ArrayList<ConferenceHistory> updatedRecords = new ArrayList<ConferenceHistory>();
        Iterator<ConferenceHistory> iterator = history.iterator();
        while (iterator.hasNext()){
            prevRecord = iterator.next();
            // Both the placeholder name and the current profile's conference code must match.
            if ( prevRecord.getProfile().getName().getFirstName().equals("Calendar Event") && prevRecord.getProfile().getConferenceCode().equals(m_confProfile.getConferenceCode())) {
                updatedRecords.add(prevRecord);
            }
        }
        for (ConferenceHistory confHistoryRecord:updatedRecords) {
            confHistoryRecord.getProfile().setName(newName);
            profileManager.removeHistory(confHistoryRecord.getID());
            profileManager.addHistory(confHistoryRecord, true);
        }
    }
    
    /**
     * Builds a ConferenceHistory from new Date objects copied from m_start and m_end and a new
     * profile made from m_confProfile. It adds a dial-in number when one can be found for the
     * conference code. m_end must be non-null, which stopMeeting ensures.
     */
    private ConferenceHistory generateHistoryObject()
    {
        ConferenceHistory meeting = new ConferenceHistory();
        meeting.setStartDate(new Date(m_start.getTime()));
        meeting.setEndDate(new Date(m_end.getTime()));
        String confCode = this.m_confProfile.getConferenceCode();
        Name name = this.m_confProfile.getName();
        Logger.defaultLogger.log(DEBUG_TAGS, "the name from the confProfile is {0}", name);
        // Numbers are tried in order, local first, then primary toll-free, then primary toll; the
        // first non-null one wins.
        String confNum = UtilityManager.getInstance().getLocalNumber(this.m_confProfile.getConferenceCode());
        if (confNum == null) {
            confNum = UtilityManager.getInstance().getPrimaryTollFreeNumber(this.m_confProfile.getConferenceCode());
            if (confNum == null) {
                confNum = UtilityManager.getInstance().getPrimaryTollNumber(this.m_confProfile.getConferenceCode());
            }
        }
        Logger.defaultLogger.log(DEBUG_TAGS, "the dialin fetched with the temp conf profile is {0}", confNum);
        // Built from m_confProfile; code and name are then set again from the values read above.
        ConferenceProfile newProf = new ConferenceProfile(m_confProfile);
        newProf.setConferenceCode(confCode);
        newProf.setName(name);

        // Text before the first space is kept as the country name, and the rest is stripped of
        // spaces, parentheses and dashes. Example: "XX (12) 34-56" gives country "XX" and number
        // "123456". A value with no space is used whole, with a single-space country name. With no
        // number found, the profile keeps whatever dial-in it was built with.
        if(confNum != null)
        {
            String formattedNum = new String();
            String countryname = " ";
            if(confNum.contains(" "))
            {
                int indexOfCountryName = confNum.indexOf(" ", 0);
                formattedNum = confNum.substring(indexOfCountryName).replace(" ","").replace("(","").replace(")","").replace("-","");
                countryname = confNum.substring(0, confNum.indexOf(" ", 0));
            }
            else
            {
                formattedNum = confNum;
            }
            Logger.defaultLogger.log(DEBUG_TAGS, "the dialin formatted for the temp conf profile is {0}", formattedNum);
            // The label is always the primary toll-free string, whichever lookup supplied the
            // number.
            String label = AppClass.getInstance().getString(R.string.PHONESprimaryTollFree);
            newProf.setDialInNumber(new Phone(label, countryname, formattedNum));
        }

        meeting.setProfile(newProf);
        Logger.defaultLogger.log(DEBUG_TAGS, "the dialin saved with the temp conf profile is {0}", newProf.getDialInNumber());

        return meeting;
    }

    //Chat Methods
    public ChatManager getChatManager()
    {
        return this.m_chatManager;
    }
    /**
     * Replaced on each reset. The listeners read the field at call time, so they reach the new
     * manager.
     */
    public void setChatManager(ChatManager newManager)
    {
        this.m_chatManager = newManager;
    }

    //Participant-Related Methods
    public void setParticipantManager(ParticipantManager partManager)
    {
        this.m_participantManager = partManager;
    }

    public ParticipantManager getParticipantManager()
    {
        return this.m_participantManager;
    }

    public Conference getConference()
    {
        return this.m_conference;
    }

    /**
     * Replaced on each reset. Listeners read m_conference at call time rather than keeping a
     * reference.
     */
    public void setConference(Conference conf)
    {
        m_conference = conf;
    }

    //Audio Mute/Unmute Methods
    public void muteParticipant(String pID)
    {
        // Null IDs are ignored. A failure comes back through onMuteParticipantCommandFailed, which
        // asks the UI to redraw that participant.
        if(pID != null)
        {
            this.m_communicationManager.requestChangeParticipantMute(pID, true);
        }
    }

    public void unmuteParticipant(String pID)
    {
        if(pID != null)
        {
            this.m_communicationManager.requestChangeParticipantMute(pID, false);
        }
    }

    /**
     * Same as muteParticipant, but for the music-on-hold mute. setParticipantProperties uses the
     * MOH mute value instead of the normal one only while music on hold is enabled.
     */
    public void muteMohParticipant(String pID)
    {
        if(pID != null)
        {
            this.m_communicationManager.requestChangeParticipantMohMute(pID, true);
        }
    }

    public void unmuteMohParticipant(String pID)
    {
        if(pID != null)
        {
            this.m_communicationManager.requestChangeParticipantMohMute(pID, false);
        }
    }

    //Profile/Meeting Methods
    public Meeting getMeeting() { return this.m_meeting; }
    public void setMeeting(Meeting newM) { this.m_meeting = newM; }
    public ConferenceProfile getConferenceProfile() { return this.m_confProfile; }
    public void setConferenceProfile(ConferenceProfile newP) { this.m_confProfile = newP; }

    //Conference Lock Methods
    public void lockConference()
    {
        // Marks a lock change as pending before sending. onLockCommandFailed clears the mark. The
        // outcome arrives as a session.door update.
        m_conference.setLockStateChanging(true);
        this.m_communicationManager.requestConferenceLock();
    }

    public void unlockConference()
    {
        m_conference.setLockStateChanging(true);
        this.m_communicationManager.requestConferenceUnlock();
    }

    /**
     * Needs the main room, because the request names that room's ID. With no main room known,
     * nothing is sent and no pending flag is set. The result arrives as a room.audio.state update.
     */
    public void muteConference()
    {
        ConferenceRoom mainRoom = m_participantManager.getMainRoom();
        if(mainRoom != null)
        {
            m_conference.setMuteStateChanging(true);
            m_communicationManager.requestConferenceMute(mainRoom.getRoomID(), true);
        }
    }

    public void unmuteConference()
    {
        ConferenceRoom mainRoom = m_participantManager.getMainRoom();
        if(mainRoom != null)
        {
            m_conference.setMuteStateChanging(true);
            m_communicationManager.requestConferenceMute(mainRoom.getRoomID(), false);
        }
    }

    //Call Recording Methods
    public void startRecording()
    {
        // The pending flag is cleared on the failure paths: onRecordCommandFailed, an archive
        // event carrying an error code, event -1 or 5, or the ten-second check after event 0.
        m_conference.setRecordingStateChanging(true);
        this.m_communicationManager.requestConferenceRecording();
    }

    public void stopRecording()
    {
        m_conference.setRecordingStateChanging(true);
        this.m_communicationManager.requestConferenceStopRecording();
    }

    /**
     * Toggles the hand. If the participant already has a raised hand, a lower-hand request is
     * sent; otherwise a raise-hand request. The participant must already be known to
     * ParticipantManager. The new state comes back as a client.raise_hand update.
     */
    public void raiseHandForParticipant(String participantID){

        if(m_participantManager.getParticipant(participantID).hasRaisedHand()){

            this.m_communicationManager.requestLowerHandForParticipant(this.m_communicationManager.getSession(),
                    participantID);

        }else{
            this.m_communicationManager.requestRaiseHandForParticipant(this.m_communicationManager.getSession(),
                    participantID);
        }


    }

    //Conference Control Methods
    public void requestDialoutSelf(String number, String fName, String lName, String extension, Class<? extends Activity> targetActivityClass)
    {
        // Stores the activity to open on success, stops any running softphone before the phone leg
        // is requested, then asks for the dial-out. Progress comes back through
        // m_dialOutStateListener.
        m_targetActivityClass = targetActivityClass;

        if(VoipManager.getInstance().isVoIPActive())
        {
            VoipManager.getInstance().destroySoftphone();
        }

        CommunicationManager.getInstance().requestDialout(number, fName, lName, extension, m_dialOutStateListener);
    }


    /**
     * Same sequence for dial-in. m_dialInStateListener receives the connection string and places
     * the phone call itself.
     */
    public void requestDialinSelf(String number, String fName, String lName, Class<? extends Activity> targetActivityClass, String autoAuthCode, String confCode, String hostName)
    {
        m_targetActivityClass = targetActivityClass;

        if(VoipManager.getInstance().isVoIPActive())
        {
            VoipManager.getInstance().destroySoftphone();
        }

        CommunicationManager.getInstance().requestDialin(number, fName, lName, m_dialInStateListener, autoAuthCode, confCode, hostName);
    }
    /**
     * Same as requestDialinSelf but goes through requestOfflineDialin, using the same dial-in
     * listener and the same success and failure handling.
     */
    public void requestOfflineDialinSelf(String number, String fName, String lName, Class<? extends Activity> targetActivityClass, String autoAuthCode, String confCode, String hostName)
    {
        m_targetActivityClass = targetActivityClass;

        if(VoipManager.getInstance().isVoIPActive())
        {
            VoipManager.getInstance().destroySoftphone();
        }

        CommunicationManager.getInstance().requestOfflineDialin(number, fName, lName, m_dialInStateListener, autoAuthCode, confCode, hostName);
    }

    /**
     * Moderator exit. It disconnects self, with an empty ID meaning the local client, closes the
     * session, stops communication and drops the stored client session ID, then runs
     * onConferenceEnd for history and UI. The ready and active flags are cleared first, so checks
     * made during teardown already see no meeting.
     */
    public void endConference() //for moderators
    {
        setIsConfReady(false);
        m_hasActiveMeeting = false;
        this.m_communicationManager.requestDisconnectClient(new String()); //disconnects self
        this.m_communicationManager.requestCloseSession();
        this.m_communicationManager.shutdownOperation();
        this.m_communicationManager.releaseStoredClientSessionId();
        m_participantManager.clearAllParticipants();
        m_conferenceListener.onConferenceEnd();
    }

    /**
     * Leaves without sending a disconnect or close request; only shutdownOperation stops
     * communication. It ends through onConferenceEnded with the same fixed Reason that
     * onConferenceEnd uses, so the UI still gets a disconnect reason string.
     */
    public void disconnectSelf()
    {
        setIsConfReady(false);
        m_hasActiveMeeting = false;
        this.m_communicationManager.shutdownOperation();
        m_participantManager.clearAllParticipants();
        this.m_communicationManager.releaseStoredClientSessionId();
        m_conferenceListener.onConferenceEnded(new Reason(1, "none"));
    }

    /**
     * Drops only the local audio leg and keeps the web session. onParticipantLeave uses it when a
     * synced local leg leaves while its VoIP or phone audio is still connected.
     */
    public void disconnectSelfAudioLine()
    {
        this.m_communicationManager.requestDisconnectSelf(2);
    }

    public void disconnectParticipant(String pID)
    {
        this.m_communicationManager.requestDisconnectClient(pID);
    }

    /**
     * The local client session ID, against which participant IDs are compared.
     */
    public String getUserParticipantId()
    {
        return m_communicationManager.getLocalClientSessionId();
    }

    /**
     * Both arguments are required. The rename goes out on the current session object.
     */
    public void requestParticipantRename(String pID, String newName)
    {
        if(pID != null && newName != null)
        {
            Session s = m_communicationManager.getSession();
            m_communicationManager.requestParticipantRename(s, pID, newName);
        }
    }
    
    /**
     * Asks for the participant's recorded name to be replayed; null IDs are ignored.
     */
    public void requestReplayParticipantName(String pID)
    {
        if(pID != null)
        {
            m_communicationManager.requestReplayParticipantName(pID);
        }
    }

    public void requestRenameMeeting(String newName)
    {
        if(newName != null)
        {
            m_communicationManager.requestRenameMeeting(newName);
        }
    }
    
    /**
     * Needs both rooms known, because the move names a source and a destination room ID.
     */
    public void requestMoveParticipantFromWaitingToMainRoom(String pID)
    {
        ConferenceRoom mainRoom = m_participantManager.getMainRoom();
        ConferenceRoom waitingRoom = m_participantManager.getWaitingRoom();
        if(pID != null && mainRoom != null && waitingRoom != null)
        {
            this.m_communicationManager.requestParticipantMove(pID, waitingRoom.getRoomID(), mainRoom.getRoomID());
        }
    }

    /**
     * Moves everyone from the waiting room to the main room in one request. Both room IDs must be
     * known.
     */
    public void requestMoveAllParticipantFromWaitingToMainRoom()
    {
        ConferenceRoom mainRoom = m_participantManager.getMainRoom();
        ConferenceRoom waitingRoom = m_participantManager.getWaitingRoom();
        if(mainRoom != null && waitingRoom != null)
        {
            this.m_communicationManager.requestParticipantMoveAll(waitingRoom.getRoomID(), mainRoom.getRoomID());
        }
    }

    /**
     * Both the moderator room and the waiting room must be known, although the promotion request
     * itself carries only the participant ID.
     */
    public void requestMoveParticipantToCoModeratorRoom(String pID)
    {
        ConferenceRoom cModRoom = m_participantManager.getModeratorRoom();
        ConferenceRoom waitingRoom = m_participantManager.getWaitingRoom();
        if(pID != null && cModRoom != null && waitingRoom != null)
        {
            this.m_communicationManager.requestPromoteClientToCoModeratorWithSessionID(pID);
        }
    }

    /**
     * Only the moderator room has to exist for the demotion to be sent.
     */
    public void requestMoveParticipantFromCoModeratorRoom(String pID)
    {
        ConferenceRoom moderatorRoom = m_participantManager.getModeratorRoom();

        if(pID != null && moderatorRoom != null)
        {
            this.m_communicationManager.requestDemoteClientFromCoModeratorWithSessionID(pID);
        }
    }

    //Presenter methods that move a client in or out of presenter room
    public void requestMoveParticipantToPresenterRoom(String pID)
    {
        // The local participant's PID is sent as the one doing the promotion; the waiting room
        // must also be known.
        ConferenceParticipant moderator = m_participantManager.getLocalParticipant();
        ConferenceRoom presenterRoom = m_participantManager.getPresenterRoom();
        ConferenceRoom waitingRoom = m_participantManager.getWaitingRoom();
        if(pID != null && presenterRoom != null && waitingRoom != null)
        {
            this.m_communicationManager.requestPromoteClientToPresenterWithSessionID(pID, moderator.getPID());
        }
    }

    /**
     * Answers a participant's video request. yesNoCode is passed through unchanged, with the local
     * participant's PID as the responder.
     */
    public void respondToClientVideoRequest(String pID, int yesNoCode)
    {
        ConferenceParticipant moderator = m_participantManager.getLocalParticipant();
        if(pID != null && moderator != null)
        {
            this.m_communicationManager.respondToClientVideoRequest(pID, moderator.getPID(), yesNoCode);
        }
    }

    /**
     * Needs the presenter room ID and a local participant before the answer is sent.
     */
    public void respondToClientAppShareRequest(String pID, int yesNoCode)
    {
        ConferenceParticipant moderator = m_participantManager.getLocalParticipant();
        ConferenceRoom presenterRoom = m_participantManager.getPresenterRoom();
        // Yields null when no presenter room is known, which the check below turns into doing
        // nothing.
        String presenterRoomID = presenterRoom != null ? presenterRoom.getRoomID() : null;
        if(pID != null && presenterRoomID != null && moderator != null)
        {
            this.m_communicationManager.respondToClientAppShareRequest(pID, presenterRoomID, moderator.getPID(), yesNoCode);
        }
    }

    /**
     * Both the main and presenter rooms must exist, although only the participant ID is sent.
     */
    public void requestMoveParticipantFromPresenterRoom(String pID)
    {
        ConferenceRoom presenterRoom = m_participantManager.getPresenterRoom();
        ConferenceRoom mainRoom = m_participantManager.getMainRoom();
        if(pID != null && mainRoom != null && presenterRoom != null)
        {
            this.m_communicationManager.requestDemoteClientFromPresenterWithSessionID(pID);
        }
    }

    public void requestAllowSharing(String pID)
    {
        this.m_communicationManager.requestAllowSharing(pID);
    }

    public void requestDeclineSharing(String pID)
    {
        this.m_communicationManager.requestDeclineSharing(pID);
    }

    public void requestLocalToPresenter(String pID)
    {
        this.m_communicationManager.requestLocalToPresenter(pID);
    }

    /**
     * Pass-through for outgoing app-share parameters. The incoming side of app sharing is
     * assembled in onParticipantUpdate from client.presenter.appshare.info.
     */
    public void requestStartAppShare(String pID, int on, int type, String dns, String sid, String dispName, String ck, String confID)
    {
        this.m_communicationManager.requestStartAppShare(pID, on, type, dns, sid, dispName, ck, confID);
    }

    //Create Chat Room (MUST SPECIFY MEMBERS and ROOM NAME)
    public void requestCreateChatRoom(String roomName, List<String> memberIDs, ChatRoomCreationHandler handler)
    {
        // Does nothing when the name or member list is null. The outcome is reported to the
        // supplied handler, not through this class.
        if(roomName != null && memberIDs != null)
        {
            this.m_communicationManager.requestCreateChatRoom(roomName, memberIDs, handler);
        }
    }

    public void requestSendChatMessage(String roomID, String message)
    {
        if(roomID != null && message != null)
        {
            this.m_communicationManager.requestSendChatMessage(roomID, message);
        }
    }

    /**
     * Music-on-hold chat is addressed to the waiting room, so it needs that room's ID.
     */
    public void requestSendMOHChatMessage(String message)
    {
        ConferenceRoom waitingRoom = m_participantManager.getWaitingRoom();
        if(waitingRoom != null && message != null)
        {
            String ChatRoomID = waitingRoom.getRoomID();
            this.m_communicationManager.requestSendMOHChatMessage(ChatRoomID, message);
        }
    }

    public void requestUserJoinRoom(String roomID)
    {
        // Null or empty room IDs are ignored here and in the two methods below.
        if(roomID != null && roomID.length() > 0)
        {
            this.m_communicationManager.requestUserJoinRoom(roomID);
        }
    }

    public void requestUserLeaveRoom(String roomID)
    {
        if(roomID != null && roomID.length() > 0)
        {
            this.m_communicationManager.requestUserLeaveRoom(roomID);
        }
    }

    public void requestAddClientToRoom(String roomID, ClientSession client)
    {
        if(roomID != null && roomID.length() > 0)
        {
            this.m_communicationManager.requestAddUserToRoom(roomID, client);
        }
    }

    /**
     * Disconnects everyone in the waiting room in one request. Without a known waiting room it
     * does nothing.
     */
    public void requestDisconnectAllWaitingParticipants()
    {
        ConferenceRoom waitingRoom = m_participantManager.getWaitingRoom();
        if(waitingRoom != null)
        {
            this.m_communicationManager.requestDisconnectRoomParticipants(waitingRoom.getRoomID());
        }
    }

    /**
     * Sent only in moderator mode. The "private" argument is passed as is.
     */
    public void requestCallSupport()
    {
        if(isModeratorMode())
        {
            this.m_communicationManager.requestCallSupport("private");
        }
    }
    
    /**
     * Builds one row per contact: column 0 holds the name text and column 1 the dial string, in
     * the set's iteration order. Two contacts give a 2×2 array. A null or empty set sends nothing.
     */
    public void callContacts(TreeSet<Contact> contactsToCall)
    {
        if(contactsToCall != null && !contactsToCall.isEmpty())
        {
            String[][] dialStrings = new String[contactsToCall.size()][2];

            int i = 0;
            for(Contact currContact : contactsToCall)
            {
                dialStrings[i][0] = currContact.getName().toString();
                dialStrings[i][1] = currContact.getPhone().toDialString();
                i++;
            }
            this.m_communicationManager.requestDialoutParticipants(dialStrings);
        }
    }

    /**
     * Merges a local leg with a web leg. Both IDs are required. When the web leg sits in the
     * moderator room and the app is not in moderator mode, the request is refused with a toast;
     * otherwise it is sent.
     */
    public void requestSyncParticipants(String localParticipantID, String webParticipantID)
    {
        if(localParticipantID != null && webParticipantID != null)
        {
            ConferenceParticipant webOnlyParticipant = m_participantManager.getParticipant(webParticipantID);
            ConferenceRoom mainRoom = m_participantManager.getModeratorRoom();
            Logger.defaultLogger.log(DEBUG_TAGS, "audio leg is moderator --> {0}", mainRoom != null && mainRoom.hasMember(webOnlyParticipant));
            Logger.defaultLogger.log(DEBUG_TAGS, "app in moderator mode --> {0}", isModeratorMode());
            if (mainRoom != null && mainRoom.hasMember(webOnlyParticipant) && !isModeratorMode()) {
                Logger.defaultLogger.log(DEBUG_TAGS, "cannot sync a non leader leg with the leader!");
                Toast.makeText(AppClass.getInstance(), "Syncing a participant with the call leader is not permitted", Toast.LENGTH_LONG).show();
            } else {
                this.m_communicationManager.requestSyncParticipants(localParticipantID, webParticipantID);
            }
        }
    }

    public void requestUnsyncParticipant(String pID)
    {
        if(pID != null)
        {
            this.m_communicationManager.requestUnsyncParticipant(pID);
        }
    }

	/**
	 * Renames the local participant, but only while communication is active and a local
	 * participant exists. The Name is sent in its toString form.
	 */
	public void renameUserInMeeting(Name name)
	{
		if(m_communicationManager.isCommunicationActive(null))
		{
            //Get local participant's PID, then rename
            ConferenceParticipant local = m_participantManager.getLocalParticipant();
            if(local != null && name != null)
            {
                Session s = m_communicationManager.getSession();
                m_communicationManager.requestParticipantRename(s, local.getPID(), name.toString());
            }
		}
    }

    /**
     * Runs when the local participant enters the main room. It looks for a leg whose phone number
     * matches one of the user's saved numbers. If the local participant is an unsynced, web-only
     * leg, it asks to sync the two.
     */
    public void checkANIandSyncLocalLines(ConferenceParticipant theParticipant)
    {
        Logger.defaultLogger.log(DEBUG_TAGS, "A local web participant is joining: checking our number list...");
        List<Phone> savedNumbers = UserManager.getInstance().getUserPhones();
        List<String> numbersToCheck = new ArrayList<String>();
        for (Phone prevPhones : savedNumbers) {
            String prevNumber = prevPhones.getNumber();
            Logger.defaultLogger.log(DEBUG_TAGS, "this number is saved {0}", prevNumber);
            // Empty saved numbers are left out of the comparison list.
            if (prevNumber.length() > 0) {
                numbersToCheck.add(prevNumber);
            }
        }
        ConferenceParticipant localParticipant = m_participantManager.getLocalParticipant();
        Logger.defaultLogger.log(DEBUG_TAGS, "the saved numbers are {0}", numbersToCheck);
        String participantNumber = theParticipant.getPhone().getNumber();
        Logger.defaultLogger.log(DEBUG_TAGS, "the participant number is {0}", participantNumber);
        Logger.defaultLogger.log(DEBUG_TAGS, "local participant is synced {0}", localParticipant.isSynced());
        Logger.defaultLogger.log(DEBUG_TAGS, "local participant is web only {0}", localParticipant.getIsWebOnly());
        // Returns when the number has fewer than 10 characters, its last 10 characters are not
        // exactly one saved number, the local leg is already synced, or it is not web-only.
        // Example: "11234567890" is compared as "1234567890", so a saved entry must equal exactly
        // those ten characters.
        if (!(participantNumber.length() >= 10) || !numbersToCheck.contains(participantNumber.substring(participantNumber.length() - 10, participantNumber.length()))|| participantNumber == "" || localParticipant.isSynced() || !localParticipant.getIsWebOnly()) {
            return;
        }
        String pID = theParticipant.getPID();
        String localID = localParticipant.getPID();
        // Skips when the local ID is unknown or the checked participant is the local leg itself.
        if (localID==null|| pID.equals(localID)) {
            return;
        }
        Logger.defaultLogger.log(DEBUG_TAGS, "Found unsynced part with our phone number, sending request to sync local line...");
        requestSyncParticipants(localID, pID);
    }

    /**
     * True when the leaving participant is not on VoIP and some participant in the main-room list
     * has the same phone number. onParticipantLeave uses it to keep the leaver marked JOINED. A
     * null number returns false at once.
     */
    public boolean checkLeavingLine(ConferenceParticipant leavingParticipant) {
        List<ConferenceParticipant> activeParticipants = m_participantManager.getParticipantListForSubConference(ParticipantManager.MAIN_ROOM_IDX);

        if (leavingParticipant.getPhone().getNumber() == null) {
            return false;
        }

        Logger.defaultLogger.log(DEBUG_TAGS, "A participant is leaving: the participant mobile number is {0}", leavingParticipant.getPhone().getNumber());

        for (ConferenceParticipant prevParticipants : activeParticipants) {
            String prevNumber = prevParticipants.getPhone().getNumber();
            Logger.defaultLogger.log(DEBUG_TAGS, "the participant list has a number {0}", prevNumber);
            if (leavingParticipant.getPhone().getNumber().equals(prevNumber) && !leavingParticipant.isVoipActive()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The only setter for m_confReady. Each change is logged.
     */
    public void setIsConfReady(boolean isReady) {
        m_confReady = isReady;
        Logger.defaultLogger.log(DEBUG_TAGS, "setting m_confReady to {0}", m_confReady);
    }

    /**
     * True when a local participant exists and is not a member of the main room. False while no
     * local participant is known.
     */
    public boolean isUserParticipantWaiting(){
        ConferenceParticipant local = m_participantManager.getLocalParticipant();
        if(local != null) {
            return !(m_participantManager.getMainRoom().hasMember(local));
        }

        return false;
    }

    /**
     * Receives command failures. Each handler clears the matching pending flag on the conference,
     * then notifies the UI.
     */
    private final MessageControl.IConferenceControlNotifications m_conferenceControlListener = new MessageControl.IConferenceControlNotifications()
    {
        private LocalBroadcastManager m_localBroadcastManager = LocalBroadcastManager.getInstance(AppClass.getInstance());

        //Handles locking error
        @Override
        public void onLockCommandFailed()
        {
            //Send notification that lock was not completed
            Intent notification = new Intent("com.rendavo.android.mobileassistant.lock_state_change_failed");
            //Let state know we are no longer trying to change the lock
            m_conference.setLockStateChanging(false);
            m_localBroadcastManager.sendBroadcast(notification);
        }
        //Handles muting error
        @Override
        public void onMuteCommandFailed()
        {
            //Send notification that mute status could not be changed to front end
            Intent notification = new Intent("com.rendavo.android.mobileassistant.mute_state_change_failed");
            //Let state know we are no longer trying to change the mute state of the conference
            m_conference.setMuteStateChanging(false);
            m_localBroadcastManager.sendBroadcast(notification);
        }

        @Override
        public void onRecordCommandFailed()
        {
            //Send notification that recording status could not be changed to front end
            Intent notification = new Intent("com.rendavo.android.mobileassistant.recording_state_change_failed");
            //Let state know we are no longer trying to change the recording state
            m_conference.setRecordingStateChanging(false);
            m_localBroadcastManager.sendBroadcast(notification);
        }

        // Sends a participants_changed broadcast naming the mute property, so the UI can redraw
        // that participant from its model state.
        @Override
        public void onMuteParticipantCommandFailed(String pID)
        {
            Logger.defaultLogger.log(ERROR_TAGS, "participant mute request failed for: {0}", pID);
            Intent notification = new Intent("com.rendavo.android.mobileassistant.participants_changed");
            notification.putExtra("com.rendavo.android.mobileassistant.participant_id_extra", pID);
            notification.putExtra("com.rendavo.android.mobileassistant.property_name", "client.audio.mute");
            m_localBroadcastManager.sendBroadcast(notification);
        }

        // Music-on-hold mute failures are only logged; no broadcast is sent.
        @Override
        public void onMohMuteParticipantCommandFailed(String pID)
        {
            Logger.defaultLogger.log(ERROR_TAGS, "participant moh mute request failed for: {0}", pID);
        }

        // Reported as a participant change of the request_client_answer.result property, with
        // added set to false.
        @Override
        public void onClientTimeoutOnPromotePresenterCommand(String pID)
        {
            Logger.defaultLogger.log(ERROR_TAGS, "participant timeout on promote to presenter: {0}", pID);
            Intent notification = new Intent("com.rendavo.android.mobileassistant.participants_changed");
            notification.putExtra("com.rendavo.android.mobileassistant.participant_id_extra", pID);
            notification.putExtra("added", false);
            notification.putExtra("com.rendavo.android.mobileassistant.property_name", "session.request_client_answer.result");
            m_localBroadcastManager.sendBroadcast(notification);
        }

    };

    /**
     * Dial-out progress. The success and failure steps run on a main-looper handler, because
     * CountDownTimer needs a looper thread and the activity start follows from them.
     */
    private final MessageControl.IDialOutNotifications m_dialOutStateListener = new MessageControl.IDialOutNotifications()
    {
        private LocalBroadcastManager m_localBroadcastManager = LocalBroadcastManager.getInstance(AppClass.getInstance());
        private Handler m_handler = new Handler(Looper.getMainLooper());

        @Override
        public void onDialOutSucceded(final String status, final boolean waitForDTMF) 
        {        
            // Without a target activity, success is ignored completely, including the broadcast.
            if(m_targetActivityClass != null)
            {
                m_handler.post(new Runnable() 
                {
                    @Override
                    public void run() 
                    {
                        try
                        {
                            Intent dialOutNotification = new Intent("com.rendavo.android.mobileassistant.dial_out_succeded");
                            dialOutNotification.putExtra("com.rendavo.android.mobileassistant.dial_out_status_extra", status);
                            // sendBroadcastSync runs the registered receivers before the code
                            // below opens the screen.
                            m_localBroadcastManager.sendBroadcastSync(dialOutNotification);
                            Logger.defaultLogger.log(INFO_TAGS, "Dial-out request suceeded");
                            // When DTMF entry is expected, the screen opens after an 18-second
                            // countdown that logs the seconds left once per second. Otherwise it
                            // opens at once.
                            if(waitForDTMF)
                            {
                                new CountDownTimer(18000, 1000)
                                {
                                    @Override
                                    public void onTick(long millisUntilFinished)
                                    {
                                        Logger.defaultLogger.log(DEBUG_TAGS, "waiting for DTMF tones to be entered...: " + (millisUntilFinished / 1000));
                                    }

                                    @Override
                                    public void onFinish()
                                    {
                                        launchMeetingControlScreen();
                                    }
                                }.start();
                            }
                            else
                            {
                                launchMeetingControlScreen();
                            }
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }

        @Override
        public void onDialOutStatusChanged(String status) 
        {
            Intent dialOutNotification = new Intent("com.rendavo.android.mobileassistant.dial_out_state_changed");
            dialOutNotification.putExtra("com.rendavo.android.mobileassistant.dial_out_status_extra", status);
            Logger.defaultLogger.log(INFO_TAGS, "Dial-out request status updated: {0}", status);
            m_localBroadcastManager.sendBroadcast(dialOutNotification);
        }

        // The first status shown is the localized call-me text.
        @Override
        public void onDialOutRequested() 
        {
            Intent dialOutNotification = new Intent("com.rendavo.android.mobileassistant.dial_out_state_changed");
            dialOutNotification.putExtra("com.rendavo.android.mobileassistant.dial_out_status_extra", AppClass.getContext().getString(R.string.StatusUpdatesCallMe));
            Logger.defaultLogger.log(INFO_TAGS, "Dial-out requested...");
            m_localBroadcastManager.sendBroadcast(dialOutNotification);
        }

        // Always broadcasts dial_out_failed with the reason text. Both branches below post the
        // same launch, so the screen is relaunched whenever m_confReady is true, whatever the
        // reconnecting flag or reason.
        @Override
        public void onDialOutFailed(Reason reason)
        {
            final String statusReason = reason.getString();

            Intent dialOutNotification = new Intent("com.rendavo.android.mobileassistant.dial_out_failed");
            dialOutNotification.putExtra("com.rendavo.android.mobileassistant.dial_out_status_extra", statusReason);
            Logger.defaultLogger.log(INFO_TAGS, "Dial-out request failed: {0}", statusReason);
            m_localBroadcastManager.sendBroadcast(dialOutNotification);
            Logger.defaultLogger.log(INFO_TAGS, "Dial-out request failed: conf is ready {0}", m_confReady);

            boolean reconnecting = false;

            try
            {
                // Static flag on the meeting activity. If reading it throws, reconnecting stays
                // false.
                reconnecting = TabsMeetingControlActivity.m_reconnecting;
            }
            catch (Exception e) { }

            if(reconnecting && m_confReady && statusReason.equals("Disconnected")) {
                m_handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try {
                            launchMeetingControlScreen();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } else if (m_confReady) {
                m_handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            launchMeetingControlScreen();
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }

        // Marks the conference screen ready, then starts the target activity with the extras of
        // m_lastIntentForMeeting. FLAG_ACTIVITY_NEW_TASK is required because the start comes from
        // the application context, not from an activity.
        private void launchMeetingControlScreen() {
            if(m_targetActivityClass != null)
            {
                setIsConfReady(true);

                Intent startActivityIntent = new Intent();
                startActivityIntent.replaceExtras(m_lastIntentForMeeting);
                startActivityIntent.setClass(AppClass.getInstance(), m_targetActivityClass);
                startActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                AppClass.getInstance().startActivity(startActivityIntent);
            }
        }
    };

    private final MessageControl.IDialInNotifications m_dialInStateListener = new MessageControl.IDialInNotifications()
    {
        private LocalBroadcastManager m_localBroadcastManager = LocalBroadcastManager.getInstance(AppClass.getInstance());
        private Handler m_handler = new Handler(Looper.getMainLooper());

        @Override
        public void onDialInRequested(final String connectionString)
        {
            // Broadcasts the connection string, then places the call with ACTION_CALL. The
            // characters #, *, comma and semicolon are percent-encoded so that tel: URI parsing
            // keeps them. For example "12,34#" becomes "tel:12%2C34%23". The call is placed only
            // when CALL_PHONE is granted; otherwise only the broadcast happens.
            m_handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        Intent dialInNotification = new Intent("com.rendavo.android.mobileassistant.dial_in_requested");
                        dialInNotification.putExtra("com.rendavo.android.mobileassistant.dial_in_status_extra", connectionString);
                        Logger.defaultLogger.log(INFO_TAGS, "Dial-in requested...");
                        m_localBroadcastManager.sendBroadcastSync(dialInNotification);
                        Logger.defaultLogger.log(INFO_TAGS, "the connection string sent to Message Control is: " + connectionString);

                        //launch dialer after dial-in
                        final Intent i = new Intent(Intent.ACTION_CALL);
                        i.setData(Uri.parse("tel:".concat(connectionString.replace("#", "%23").replace("*", "%2A").replace(",", "%2C").replace(";", "%3B"))));
                        Logger.defaultLogger.log(INFO_TAGS, "the connection string sent to the dialer is: " + Uri.parse("tel:".concat(connectionString.replace("#", "%23").replace("*", "%2A").replace(",", "%2C").replace(";", "%3B"))));
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        if (AppClass.getContext().checkSelfPermission(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                            AppClass.getInstance().startActivity(i);
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            });
        }

        @Override
        public void onDialInSucceeded(final String status, final boolean dialInPauseAfterDTMF)
        {
            if(m_targetActivityClass != null)
            {
                m_handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            //the dial-out success notification is reused for dial-in
                            Intent dialInSuccessNotification = new Intent("com.rendavo.android.mobileassistant.dial_out_succeded");
                            dialInSuccessNotification.putExtra("com.rendavo.android.mobileassistant.dial_out_status_extra", status);
                            Logger.defaultLogger.log(INFO_TAGS, "Dial-in request suceeded");
                            m_localBroadcastManager.sendBroadcastSync(dialInSuccessNotification);
                            // The 18-second DTMF wait applies only when the flag is set and the
                            // app is in moderator mode; every other case opens the screen at once.
                            if(dialInPauseAfterDTMF && isModeratorMode())
                            {
                                new CountDownTimer(18000, 1000)
                                {
                                    @Override
                                    public void onTick(long millisUntilFinished)
                                    {
                                        Logger.defaultLogger.log(DEBUG_TAGS, "waiting for DTMF tones to be entered...: " + (millisUntilFinished / 1000));
                                    }

                                    @Override
                                    public void onFinish()
                                    {
                                        launchMeetingControlScreen();
                                    }
                                }.start();
                            }
                            else
                            {
                                launchMeetingControlScreen();
                            }
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }

        // Reports through dial_in_failed, with the reason under the dial-out status key that the
        // UI also reads for dial-out, then shuts communication down.
        @Override
        public void onDialInFailed(Reason reason)
        {
            String dialInFailureReason = reason.getString();

            Intent dialInFailedNotification = new Intent("com.rendavo.android.mobileassistant.dial_in_failed");
            dialInFailedNotification.putExtra("com.rendavo.android.mobileassistant.dial_out_status_extra", dialInFailureReason);
            Logger.defaultLogger.log(INFO_TAGS, "Dial-in request failed: {0}", dialInFailureReason);
            m_localBroadcastManager.sendBroadcast(dialInFailedNotification);

            m_communicationManager.shutdown();
        }

        // Same as a failure, with the status text as the reason, including the communication
        // shutdown.
        @Override
        public void onDialInTimedOut(String status)
        {
            Intent dialInFailedNotification = new Intent("com.rendavo.android.mobileassistant.dial_in_failed");
            dialInFailedNotification.putExtra("com.rendavo.android.mobileassistant.dial_out_status_extra", status);
            Logger.defaultLogger.log(INFO_TAGS, "Dial-in timed out");
            m_localBroadcastManager.sendBroadcast(dialInFailedNotification);

            m_communicationManager.shutdown();
        }

        // Same launch as the dial-out helper: sets m_confReady, copies the last meeting intent's
        // extras and starts the target activity in a new task.
        private void launchMeetingControlScreen()
        {
            if(m_targetActivityClass != null)
            {
                setIsConfReady(true);

                Intent startActivityIntent = new Intent();
                startActivityIntent.replaceExtras(m_lastIntentForMeeting);
                startActivityIntent.setClass(AppClass.getInstance(), m_targetActivityClass);
                startActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                AppClass.getInstance().startActivity(startActivityIntent);
            }
        }
    };

    private final MessageControl.IChatNotifications m_chatListener = new MessageControl.IChatNotifications()
    {
        private final LocalBroadcastManager m_localBroadcastMgr = LocalBroadcastManager.getInstance(AppClass.getInstance());

        // Prepares the chat manager when the chat channel starts.
        @Override
        public void onInitialization()
        {
            MeetingControl.this.m_chatManager.initialize();
        }

        // The message is stored before chat_changed goes out, so receivers find it in the manager.
        @Override
        public void onChatMessageReceived(ChatHandler.ChatMessage message)
        {
            MeetingControl.this.m_chatManager.addChatMessage(message);
            Intent notification = new Intent("com.rendavo.android.mobileassistant.chat_changed");
            m_localBroadcastMgr.sendBroadcast(notification);
        }

        // Chat notifications are accepted and ignored.
        @Override
        public void onChatNotificationReceived(ChatHandler.ChatNotification notification)
        {
        }
    };

    
    //Listeners
    public final MessageControl.IConferenceParticipantNotifications m_confPartListener = new MessageControl.IConferenceParticipantNotifications()
    {
        // Participant events. Besides being registered, this object is handed to
        // ConferenceParticipant methods (name broadcast, audio-drop and error-mode listeners) as
        // their callback target.
        private final LocalBroadcastManager m_localBroadcastMgr = LocalBroadcastManager.getInstance(AppClass.getInstance());

        //Handles when another participant joins the conference
        @Override
        public void onParticipantJoin(ClientSession session)
        {
            // setParticipantProperties creates the participant when its ID is new, so joins and
            // updates go through one path.
            PropertyBag b = session.getProperyBag();
            //Create or update the participant object from the session properties
            ConferenceParticipant u = setParticipantProperties(session, b);
            //Update conference database
            if(u != null)
            {
                MeetingControl.this.m_participantManager.addParticipantToTheFullList(u);
            }
        }

        // The extras depend on the room. A waiting-room participant adds the joined-waiting flag
        // and name. A main-room participant adds the joined-main flag, name and connection-status
        // ordinal. Anyone else gets only the ID. The participant is added to the full list again
        // and, when it has no image, its contact icon is requested.
        @Override
        public void onParticipantNameReady(ConferenceParticipant participant)
        {
            Intent newNotification = new Intent("com.rendavo.android.mobileassistant.participants_changed");
            newNotification.putExtra("com.rendavo.android.mobileassistant.participant_id_extra", participant.getPID());

            if (MeetingControl.this.m_participantManager.isParticipantInWaitingRoom(participant)) {
                newNotification.putExtra("com.rendavo.android.mobileassistant.participant_joined_waiting_room", true);
                newNotification.putExtra("com.rendavo.android.mobileassistant.participant_name_extra", participant.getDisplayName().toString());
                Logger.defaultLogger.log(DEBUG_TAGS, "name is ready waiting room: connection status " + participant.getAudioConnectionStatus());
                Logger.defaultLogger.log(DEBUG_TAGS, "name is ready waiting room: name is " + participant.getName().toString());
            } else if (MeetingControl.this.m_participantManager.isParticipantInMainRoom(participant)) {
                newNotification.putExtra("com.rendavo.android.mobileassistant.participant_joined_main_room", true);
                String name = participant.getDisplayName().toString();
                Logger.defaultLogger.log(DEBUG_TAGS, "name is ready main room: connection status " + participant.getAudioConnectionStatus());
                Logger.defaultLogger.log(DEBUG_TAGS, "name is ready main room: name is " + name);
                Logger.defaultLogger.log(DEBUG_TAGS, "name is ready main room: phone is " + participant.getPhone().toString());
                newNotification.putExtra("com.rendavo.android.mobileassistant.participant_name_extra", participant.getDisplayName().toString());
                newNotification.putExtra("com.rendavo.android.mobileassistant.participant_connection_status", participant.getAudioConnectionStatus().ordinal());
            }
            MeetingControl.this.m_participantManager.addParticipantToTheFullList(participant);
            //Load Avatar for the user (if their avatar is found, do nothing)
            if(participant.getImage() == null)
            {
                participant.getContactIcon();
            }

            m_localBroadcastMgr.sendBroadcast(newNotification);
        }

        //Handles when another participant's audio is dropped
        @Override
        public void onParticipantAudioDropped(ConferenceParticipant participant)
        {
            // The local leg gets its own user_audio_dropped broadcast. Others are reported as a
            // client.connection change with the dropped flag and display name.
            if(participant.isLocal())
            {
                Intent droppedLocalAudioNotification = new Intent("com.rendavo.android.mobileassistant.user_audio_dropped");
                m_localBroadcastMgr.sendBroadcast(droppedLocalAudioNotification);
            }
            else //participant dropped audio
            {
                Intent droppedAudioNotification = new Intent("com.rendavo.android.mobileassistant.participants_changed");
                droppedAudioNotification.putExtra("com.rendavo.android.mobileassistant.participant_id_extra", participant.getPID());
                droppedAudioNotification.putExtra("com.rendavo.android.mobileassistant.property_name", "client.connection");
                String name = participant.getDisplayName().toString();
                droppedAudioNotification.putExtra("com.rendavo.android.mobileassistant.participant_name_extra", name);
                droppedAudioNotification.putExtra("com.rendavo.android.mobileassistant.participant_dropped_audio", true);
                m_localBroadcastMgr.sendBroadcast(droppedAudioNotification);
            }
        }

        //Handles when another participant leaves
        @Override
        public void onParticipantLeave(ClientSession session)
        {
            // Nothing here runs while VoipManager waits for a reconnect. The local leg is handled
            // first, then bookkeeping for remote legs.
            ConferenceParticipant participant = m_participantManager.getParticipant(session.getId());
            boolean isWaitingForReconnect = VoipManager.getInstance().getIsWaitingForReconnect();
            // A synced local leg that still has VoIP or phone audio drops only its audio line.
            // Otherwise, a local leave outside moderator mode disconnects the whole client.
            if (participant != null && !isWaitingForReconnect && participant.isSynced() && session.isLocal() && (participant.isVoipActive() || participant.hasAudioConnection())) {
                MeetingControl.this.disconnectSelfAudioLine();
            } else if (!isWaitingForReconnect && session.isLocal() && !MeetingControl.this.isModeratorMode()) {
                Logger.defaultLogger.log(INFO_TAGS, "A local participant is synced: " + (participant != null && participant.isSynced()));
                Logger.defaultLogger.log(INFO_TAGS, "A local participant is leaving: disconnecting from Atlas!");
                MeetingControl.this.disconnectSelf();
            }

            // Only remote, unsynced, non-VoIP participants are removed from rooms and the list and
            // announced; other legs stay as they are.
            if (participant != null && !isWaitingForReconnect && !participant.isVoipActive() && !participant.isLocal() && !participant.isSynced()) {
                //Participants who have left are removed from every room
                m_participantManager.removeParticipantFromAllRooms(participant);
                m_participantManager.removeParticipantFromTheFullList(participant);
                //Web Only clients can come directly from connected to disconnected, not going through waiting
                if (participant.getConnectionType() == ConferenceParticipant.ConnectionType.Web ||participant.getAudioConnectionStatus() == MessageControl.client_audio_connection_status_new.JOINED) {
                    // String.valueOf turns a null unsync info into "null", so only an empty string
                    // counts here.
                    if(String.valueOf(participant.getUnsyncInfo()).equals("")) {
                        participant.setAudioConnectionStatus(MessageControl.client_audio_connection_status_new.DISCONNECTED);
                    }
                    // A leg that is not web-only and whose number equals the user's saved mobile
                    // number is kept JOINED.
                    Phone localPhone = UserManager.getInstance().getUserPhone(Phone.MOBILE_LABEL);
                    if (!participant.getIsWebOnly() && participant.getPhone().getNumber().equals(localPhone.getNumber())) {
                        participant.setAudioConnectionStatus(MessageControl.client_audio_connection_status_new.JOINED);
                    }
                }
                // This assignment runs after those above, so it decides the status sent below:
                // JOINED when another main-room leg shares the number, otherwise DISCONNECTED.
                if(!checkLeavingLine(participant) && !participant.isVoipActive()) {
                    participant.setAudioConnectionStatus(MessageControl.client_audio_connection_status_new.DISCONNECTED);
                } else {
                    participant.setAudioConnectionStatus(MessageControl.client_audio_connection_status_new.JOINED);
                }
                Logger.defaultLogger.log(INFO_TAGS, "A participant is leaving: connection status {0}", participant.getAudioConnectionStatus());
                // Qualifying participants go into the error list and get this listener, through
                // which onErrorParticipantLeave can later remove them.
                if (participant.isErrorModeQualified())
                {
                    m_participantManager.addErrorParticipant(participant);
                    participant.enableErrorParticipantMode(m_confPartListener);
                } 
                // Carries name, connection-type ordinal, unsync info, synced flag and status
                // ordinal, so the UI can describe the departure after the participant has left the
                // lists.
                Intent notification = new Intent("com.rendavo.android.mobileassistant.participant_has_left");
                notification.putExtra("com.rendavo.android.mobileassistant.participant_name_extra", participant.getDisplayName().toString());
                notification.putExtra("com.rendavo.android.mobileassistant.participant_connection_type", participant.getConnectionType().ordinal());
                notification.putExtra("com.rendavo.android.mobileassistant.participant_unsync_info", participant.getUnsyncInfo());
                notification.putExtra("com.rendavo.android.mobileassistant.participant_synced", participant.isSynced());
                notification.putExtra("com.rendavo.android.mobileassistant.participant_connection_status", participant.getAudioConnectionStatus().ordinal());
                Logger.defaultLogger.log(INFO_TAGS, "A participant left --> {0}", participant.getDisplayName().toString());
                m_localBroadcastMgr.sendBroadcast(notification);
            }
        }

        //Handles when an error participant is removed from the error queue
        @Override
        public void onErrorParticipantLeave(ConferenceParticipant participant)
        {
            // Drops the participant from the error queue, then sends a participants_changed
            // broadcast without extras so the UI reloads the list.
            MeetingControl.this.m_participantManager.removeErrorParticipant(participant);
            Intent notification = new Intent("com.rendavo.android.mobileassistant.participants_changed");
            m_localBroadcastMgr.sendBroadcast(notification);
        }

        //Handles when a participant updates their information
        @Override
        public void onParticipantUpdate(ClientSession session, PropertyBag b, Property p)
        {
            // Properties missing from s_propertyFilter are dropped before any model work.
            if(MessageControl.s_propertyFilter.get(p.getName()) == null)
                return;

            //Handles properties we need to pay attention to in more detail
            String pr = p.getName();
            // Rebuilds the participant from the whole bag, not only the changed property. The
            // branches below then add property-specific extras and actions.
            ConferenceParticipant u = setParticipantProperties(session, b);

            if(u != null)
            {
                MeetingControl.this.m_participantManager.addParticipantToTheFullList(u);
                Intent notification = new Intent("com.rendavo.android.mobileassistant.participants_changed");
                notification.putExtra("com.rendavo.android.mobileassistant.participant_id_extra", session.getId());
                notification.putExtra("com.rendavo.android.mobileassistant.property_name", pr);

                // Display-name changes of remote legs trigger the participant's name broadcast;
                // local changes do not.
                if("client.displayname".equals(pr))
                {
                    if (!u.isLocal()) {
                        u.fireNameBroadcast(m_confPartListener);
                    }
                }
                else if("client.audio.phonenumber".equals(pr))
                {
                    //Load Avatar for the user (if their avatar is found, do nothing)
                    if(u.getImage() == null)
                    {
                        u.getContactIcon();
                    }
                    // Audio-only remote legs also get a name broadcast when their number arrives.
                    // setParticipantProperties may have taken their name from contacts.
                    if (!u.isLocal() && u.getIsAudioOnly()) {
                        u.fireNameBroadcast(m_confPartListener);
                    }
                }
                else if("client.audio.speaking".equals(pr))
                {
                    //Either STARTED_TALKING or STOPPED_TALKING IS CAPTURED HERE
                    ConferenceParticipant.TalkingChange tc = u.getLastSetTalkingChange();
                    // The change recorded by the last setTalking call decides which talking extra,
                    // if any, is attached.
                    if(tc.ordinal() == ConferenceParticipant.TalkingChange.StartedTalking.ordinal())
                    {
                        notification.putExtra("com.rendavo.android.mobileassistant.participant_started_talking", true);
                        notification.putExtra("com.rendavo.android.mobileassistant.participant_name_extra", u.getDisplayName().toString());
                    }
                    else if(tc.ordinal() == ConferenceParticipant.TalkingChange.StoppedTalking.ordinal())
                    {
                        notification.putExtra("com.rendavo.android.mobileassistant.participant_stopped_talking", true);
                        notification.putExtra("com.rendavo.android.mobileassistant.participant_name_extra", u.getDisplayName().toString());
                    }
                }
                else if("client.connection".equals(pr))
                {
                    //Either DROPPED_AUDIO or REJOINED_AUDIO IS CAPTURED HERE
                    ConferenceParticipant.ConnectionTypeChange ctc = u.getLastSetConnTypeChange();
                    // Losing phone audio starts the participant's drop listener. Regaining it
                    // cancels the listener, clears the dropped flag and, for the local leg,
                    // broadcasts user_audio_rejoined.
                    if(ctc == ConferenceParticipant.ConnectionTypeChange.FromBothToWeb)
                    {
                        u.startAudioDroppedListener(m_confPartListener);
                    }
                    else if(ctc == ConferenceParticipant.ConnectionTypeChange.FromWebToBoth)
                    {
                        u.cancelAudioDroppedListener();
                        u.setHasAudioDropped(false);
                        if(u.isLocal())
                        {
                            Intent rejoinLocalAudioNotification = new Intent("com.rendavo.android.mobileassistant.user_audio_rejoined");
                            m_localBroadcastMgr.sendBroadcast(rejoinLocalAudioNotification);
                        }
                    }
                    else if(u.getLastSetConnTypeChange() == ConferenceParticipant.ConnectionTypeChange.Other)
                    {
                        //other connection changes need no handling
                    }
                }
                else if("client.unsync.info".equals(pr)) //we are in an audio-only sync call/pop-out web client
                {
                    // A non-empty unsync info cancels the drop listener and hands the codec string
                    // to ParticipantManager.moveCodecInfo under this participant's PID.
                    String audioCodec = u.getUnsyncInfo();
                    if(audioCodec != null && audioCodec.length() > 0)
                    {
                        u.cancelAudioDroppedListener();
                        MeetingControl.this.m_participantManager.moveCodecInfo(u.getPID(), audioCodec);
                    }
                }
                else if("participant.ready".equals(pr))
                {
                    // Only calls the getter. The ready flag was already set from the bag by
                    // setParticipantProperties.
                    u.getIsParticipantReady();
                }
                else if("client.type".equals(pr))
                {
                    // The client type comes from this property's own value;
                    // setParticipantProperties has already read the same key from the bag.
                    String phoneType = (String)p.getValue();
                    if(phoneType != null)
                    {
                        u.setClientType(phoneType);
                    }
                }
                else if ("client.presenter.appshare.info".equals(pr))
                {
                    if(p != null)
                    {
                        Object eventValue = p.getValue();
                        if(eventValue != null && eventValue instanceof PropertyMap){
                            PropertyMap propMap = (PropertyMap)p.getValue();

                            // Logs every key and value of the share map at debug level.
                            for (Iterator<AtlasIterator.Item<String, PropertyMap.PropertyMapItem>> it = propMap.getPropertyIterator() ; it.hasNext();)
                            {
                                AtlasIterator.Item i = it.next();

                                final Object name = i.key;
								final Object value = i.value;

								Logger.defaultLogger.log(DEBUG_TAGS, "app share prop map --> {0} {1} ", name, value);
                            }

                            // The map must carry type, csid, appshare_dns, appshare_sid,
                            // display_name and auth_token; each is read directly without a
                            // presence check.
                            Integer memberType = (Integer)((Property)propMap.getProperty("type")).getValue();
                            Logger.defaultLogger.log(DEBUG_TAGS, "app share type received --> " + memberType);
                            String confAthenaID = (String)((Property)propMap.getProperty("csid")).getValue();
                            Logger.defaultLogger.log(DEBUG_TAGS, "app share csid received --> " + confAthenaID);
                            String atcDNS = (String)((Property)propMap.getProperty("appshare_dns")).getValue();
                            Logger.defaultLogger.log(DEBUG_TAGS, "app share dns received --> " + atcDNS);
                            String athenaID = (String)((Property)propMap.getProperty("appshare_sid")).getValue();
                            Logger.defaultLogger.log(DEBUG_TAGS, "app share sid received --> " + athenaID);
                            String appShareName = (String)((Property)propMap.getProperty("display_name")).getValue();
                            Logger.defaultLogger.log(DEBUG_TAGS, "app share name received --> " + appShareName);
                            String ck = (String)((Property)propMap.getProperty("auth_token")).getValue();
                            Logger.defaultLogger.log(DEBUG_TAGS, "app share token received --> " + (ck != null ? "***" : null));

                            // The scheme and path segment switch to their secure forms when the
                            // SSL flag in MessageControl is on.
                            String serverType = "http";
                            String gcp = "gcp";
                            if(MessageControl.ENABLE_ATLAS_SSL){
                                serverType = "https";
                                gcp = "gcps";
                            }

                            // Active only when type is non-zero and the sid is not "0". Type 1
                            // with sid "7" is active; any type with sid "0" is inactive.
                            String state = "";
                            if(memberType != 0 && !athenaID.equals("0")){
                                state = "active";
                            }else{
                                state = "inactive";
                            }

                            // Only the display name is URL-encoded; DNS, IDs and token go into the
                            // query as received.
                            String uri = serverType + "://" + atcDNS + "/atlas/athena/" + gcp + "?asvrdns=" + atcDNS + "&acsvrdns=" + atcDNS + "&assid=" + athenaID + "&dispname=" + Uri.encode(appShareName) + "&confid=" + confAthenaID + "&lang=en&ck=" + ck + "&zoom=100&pinchZoom=false";

                            //the auth token is masked in the logged uri
                            String loggedUri = (ck != null && !ck.isEmpty()) ? uri.replace(ck, "***") : uri;
							Logger.defaultLogger.log(DEBUG_TAGS, "app share uri --> " + loggedUri);
							Logger.defaultLogger.log(DEBUG_TAGS, "app share state --> " + state);

                            // Nothing is stored or broadcast without a DNS name. The cid and sid
                            // setters run only when the sid is not "0".
                            if(atcDNS != null) {
                                u.setAppshareURI(uri);
                                u.setAppshareStatus(state);
                                if(!"0".equals(athenaID)){
                                    u.setAthenaCid(atcDNS);
                                    u.setAthenaSid(athenaID);
                                }
                                Intent appShareIntent = new Intent("notification.appshare");
                                m_localBroadcastMgr.sendBroadcast(appShareIntent);
                            }
                        }
                    }
                }

                else if ("permission.appshare.enabled".equals(pr)) {
                    // Expects an Integer value. The conference-level handler for the same property
                    // writes the same field.
                    int enabled = ((Integer)p.getValue()).intValue();
                    getConference().setAppshareOnDemand(enabled);
                }
                else if ("permission.video.enabled".equals(pr)) {
                    int enabled = ((Integer)p.getValue()).intValue();
                    getConference().setVideoOnDemand(enabled);
                }


                else if("video.broadcast".equals(pr))
                {
                    //video broadcast changes are not handled
                }


                else if("session.request_client_answer".equals(pr)) {
                    Logger.defaultLogger.log(INFO_TAGS, "promote to presenter response received.");
                }
                else if("client.audio.current_codec".equals(pr))
                {
                    String codec = (String)p.getValue();
                    if(codec != null)
                    {
                        u.setCurrentAudioCodec(codec);
                    }
                }

                else if("client.raise_hand".equals(pr)) {
                    // The value is a string of seconds. "0" or "" means the hand is down and a
                    // null date is passed. Otherwise seconds become milliseconds, so "12" gives
                    // new Date(12000).
                    Logger.defaultLogger.log(DEBUG_TAGS, "+++ RAISE HAND "+p.getValue());
                    Date date=null;
                    Long lngRaiseHand=null;
                    String strRaiseHand = (String) p.getValue();
                    if(strRaiseHand.equals("0") || strRaiseHand.equals("")){
                        lngRaiseHand = null;
                    }else{
                        lngRaiseHand = Long.parseLong(strRaiseHand);
                    }

                    if (lngRaiseHand != null) {

                        date = new Date(lngRaiseHand*1000);


                    }

                    // Handed to Conference together with the date, which is null for a lowered
                    // hand.
                    MeetingControl.this.m_conference.participantRaiseHandChange(u, date);


                }

                // Sent for every filtered property, whether or not a branch above added extras.
                m_localBroadcastMgr.sendBroadcast(notification);
            }
            else
            {
                Logger.defaultLogger.log(INFO_TAGS, "the participant is null");
            }
        }

        //Sets the client properties for remote participant
        @Override
        public ConferenceParticipant setParticipantProperties(ClientSession session, PropertyBag b)
        {
            // Returns null for a missing session or bag. Otherwise it finds or creates the
            // participant by session ID and overwrites fields from the bag. An absent property
            // resets most fields to a default (connection type 0, false flags, empty unsync info,
            // name or phone, not talking). An absent mute, connection status, connection type,
            // avatar, codec or client type leaves the current value.
            if(session == null || b == null)
                return null;

            String pID = session.getId();
            ConferenceParticipant u = MeetingControl.this.m_participantManager.getParticipant(pID);
            if(u == null)
            {
                u = new ConferenceParticipant();
                u.setPID(pID);
            }

            // The local flag is re-read from the session each time, and a local participant is
            // registered with ParticipantManager.
            u.setIsLocal(session.isLocal());
            if(u.isLocal())
            {
                MeetingControl.this.m_participantManager.setLocalParticipantID(u);
            }

            Property p = b.getProperty("client.connection");
            if(p != null)
            {
                u.setConnectionType((Integer)p.getValue());
            }
            else
            {
                u.setConnectionType(0);
            }

            p = b.getProperty("participant.ready");
            if(p != null)
            {
                // Readiness, one-to-one chat and play-name permission are true only for an Integer
                // 1.
                u.setIsParticipantReady((Integer)p.getValue() == 1);
            }
            else
            {
                u.setIsParticipantReady(false);
            }

            p = b.getProperty("client.chat.toone.enabled");
            if(p != null)
            {
                u.setCanChatToOne((Integer)p.getValue() == 1);
            }
            else
            {
                u.setCanChatToOne(false);
            }

            p = b.getProperty("client.unsync.info");
            if(p != null)
            {
                u.setUnsyncInfo((String)p.getValue());
            }
            else
            {
                u.setUnsyncInfo(new String());
            }

            p = b.getProperty("client.displayname");
            if(p != null)
            {
                String name = (String)p.getValue();
                // An empty name leaves the current one. A non-empty one is trimmed and passed
                // through Name.byFilteringNumeric.
                if(name.length() > 0)
                {
                    u.setName(Name.byFilteringNumeric(name.trim()));
                }
            }
            else
            {
                u.setName(new Name());
            }

            p = b.getProperty("client.audio.phonenumber");
            if(p != null)
            {
                String phoneInfo = (String)p.getValue();
                if(phoneInfo.length() > 0)
                {
                    // When the participant still has no name, the device contacts are searched by
                    // the trimmed number.
                    if(u.getName().toString().length() ==0)
                    {
                        String addressBookName = UtilityManager.getInstance().getContactNameByNumber(phoneInfo.trim());
                        if (addressBookName != null) {
                            u.setName(new Name(addressBookName.trim()));
                        }
                    }
                }
                // A phone is set only for values longer than one character that isPhoneNumeric
                // accepts. A present but rejected value keeps the old phone.
                if(phoneInfo.length() > 1)
                {
                    if(u.isPhoneNumeric(phoneInfo))
                    {
                        u.setPhone(new Phone("phone", new String(), phoneInfo.trim()));
                    }
                }
            }
            else
            {
                u.setPhone(new Phone());
            }

            p = b.getProperty("client.avatarinfo");
            if(p != null)
            {
                Object propertyValue = p.getValue();
                if(propertyValue != null && propertyValue instanceof PropertyMap){
                    PropertyMap propMap = (PropertyMap)p.getValue();
                    try {
                        Property avPropURL = (Property) propMap.getProperty("sAvatarURL");
                        Property avPropImg = (Property) propMap.getProperty("sAvatarImg");
                        Property avPropImgType = (Property) propMap.getProperty("sAvatarImgType");


                        // A data image wins over a URL, and each needs a non-empty value. Missing
                        // keys or values throw inside the try and are only logged.
                        if (("data".equals(avPropImgType.getValue())) && !avPropImg.getValue().toString().isEmpty()) {
                            u.handleProteusAvatarDataProperty(avPropImg);
                        } else if ("url".equals(avPropImgType.getValue()) && !avPropURL.getValue().toString().isEmpty()) {
                            u.handleProteusAvatarProperty(avPropURL);
                        }
                    }
                    catch (Exception e){
                        Logger.defaultLogger.log(ERROR_TAGS, "Avatar Setting the URL Property Get Value Exception: " + e.toString());
                    }
                }
            }

            p = b.getProperty("client.audio.connection.status");
            if(p != null)
            {
                Object propertyValue = p.getValue();
                if(propertyValue != null && propertyValue instanceof PropertyMap){
                    PropertyMap propMap = (PropertyMap)p.getValue();
                    MessageControl.client_audio_connection_failed_reason reason = null;
                    MessageControl.client_audio_connection_status_new status = null;

                    if(propMap.getProperty("reason") != null) {
                        String reasonDetails = (String) ((Property) propMap.getProperty("reason")).getValue();
                        reason = MessageControl.clientAudioFailedStringToEnum(reasonDetails);
                        u.setAudioConnectionStatusReason(reason);
                    }
                    if(propMap.getProperty("status") != null) {
                        String ccs = (String) ((Property) propMap.getProperty("status")).getValue();
                        status = MessageControl.clientAudioConnectionStatusNew(ccs);
                        Logger.defaultLogger.log(DEBUG_TAGS, "client connection status received --> " + status);
                    }
                    // A JOINED status with a reason other than JOINED_CONFERENCE is stored as
                    // JOINING. A map without a status key stores null.
                    if (status !=null && status.equals(MessageControl.client_audio_connection_status_new.JOINED) && !(reason==null)&&!reason.equals(MessageControl.client_audio_connection_failed_reason.JOINED_CONFERENCE) ){
                        u.setAudioConnectionStatus(MessageControl.client_audio_connection_status_new.JOINING);
                    }
                    else {
                        u.setAudioConnectionStatus(status);

                    }

                }
            }

            p = b.getProperty("client.audio.connection.type");
            if(p != null)
            {
                // Any non-zero connection type counts as VoIP.
                u.setIsVoipActive(((Integer)p.getValue()).intValue() != 0);
            }

            p = b.getProperty("client.audio.speaking");
            if(p != null)
            {
                Object propertyValue = p.getValue();
                if(propertyValue != null && propertyValue instanceof PropertyMap){
                    PropertyMap propMap = (PropertyMap)p.getValue();
                    p = propMap.getProperty("state");
                    if(p != null)
                    {
                        Integer state = (Integer)p.getValue();
                        // State 0 stops talking and 1 starts it. Other values leave the flag; an
                        // absent property means not talking.
                        if(state == 0)
                        {
                            u.setTalking(false);
                        }
                        else if(state == 1)
                        {
                            u.setTalking(true);
                        }

                    }
                }
            }
            else
                u.setTalking(false);

            // Normal mute values 0 and 1 apply only while music on hold is off; value 2 mutes in
            // every case. The MOH block below applies only while MOH is on and runs second. So
            // with MOH on, mute 2 followed by MOH mute 0 leaves the participant unmuted.
            p = b.getProperty("client.audio.mute");
            if(p != null)
            {
                Integer state = (Integer)p.getValue();
                if(state == 0)
                {
                    if (!m_conference.isMusicOnHoldEnabled()) {
                        //if MOH is not in use, then Audio Mute is used to mute the participant.
                        u.setIsMuted(false);
                    }
                    // if MOH in use, then audio mute won't be used to mute participant.
                }
                else if(state == 1)
                {
                    if (!m_conference.isMusicOnHoldEnabled()) {
                        u.setIsMuted(true);
                    }
                    // if MOH in use, then audio mute won't be used to mute participant.
                }
                else if(state == 2)
                {
                    u.setIsMuted(true);
                }
            }

            p = b.getProperty("client.audio.mute.moh");
            if(p != null)
            {
                Integer state = (Integer)p.getValue();
                if(state == 0)
                {
                    if (m_conference.isMusicOnHoldEnabled()) {
                        //if MOH is in use, then Audio Mute MOH is used to mute the participant.
                        u.setIsMuted(false);
                    }
                    // if MOH is not in use, then audio mute won't be used to mute participant.
                }
                else if(state == 1)
                {
                    if (m_conference.isMusicOnHoldEnabled()) {
                        u.setIsMuted(true);
                    }
                    // if MOH is not in use, then audio mute won't be used to mute participant.

                }
            }

            // Whether the participant's recorded name may be played; only an Integer 1 allows it,
            // and an absent property forbids it.
            p = b.getProperty("permission.client.audio.playaudioname");
            if(p != null)
            {
                u.setCanPlayAudioName((Integer)p.getValue() == 1);
            }
            else
            {
                u.setCanPlayAudioName(false);
            }

            p = b.getProperty("client.audio.current_codec");
            if(p != null)
            {
                String codec = (String)p.getValue();
                if(codec != null)
                {
                    u.setCurrentAudioCodec(codec);
                }
            }

            p = b.getProperty("client.type");
            if(p != null)
            {
                String phoneType = (String)p.getValue();
                if(phoneType != null)
                {
                    u.setClientType(phoneType);
                }
            }

            // The same object stays registered in ParticipantManager when it already existed;
            // callers add new ones to the full list.
            return u;
        }

        // Reads the session's current bag, which no longer holds the removed property. So
        // setParticipantProperties resets fields tied to it; a removed speaking property, for
        // example, sets talking to false.
        @Override
        public void onParticipantPropertyRemoved(ClientSession session, Property p)
        {
            if(MessageControl.s_propertyFilter.get(p.getName()) == null)
                return;

            //Handles properties we need to pay attention to in more detail
            String pr = p.getName();
            ConferenceParticipant u = setParticipantProperties(session, session.getProperyBag());

            if(u != null)
            {
                MeetingControl.this.m_participantManager.addParticipantToTheFullList(u);

                Intent notification = new Intent("com.rendavo.android.mobileassistant.participants_changed");
                notification.putExtra("com.rendavo.android.mobileassistant.participant_id_extra", session.getId());
                notification.putExtra("com.rendavo.android.mobileassistant.property_name", pr);

                // Talking extras here use the verbal name, where onParticipantUpdate uses the
                // display name.
                if("client.audio.speaking".equals(pr))
                {
                    //Either STARTED_TALKING or STOPPED_TALKING IS CAPTURED HERE
                    ConferenceParticipant.TalkingChange tc = u.getLastSetTalkingChange();
                    if(tc.ordinal() == ConferenceParticipant.TalkingChange.StartedTalking.ordinal())
                    {
                        notification.putExtra("com.rendavo.android.mobileassistant.participant_started_talking", true);
                        notification.putExtra("com.rendavo.android.mobileassistant.participant_name_extra", u.getVerbalName().toString());
                    }
                    else if(tc.ordinal() == ConferenceParticipant.TalkingChange.StoppedTalking.ordinal())
                    {
                        notification.putExtra("com.rendavo.android.mobileassistant.participant_stopped_talking", true);
                        notification.putExtra("com.rendavo.android.mobileassistant.participant_name_extra", u.getVerbalName().toString());
                    }
                }
                else if("client.connection".equals(pr))
                {
                    //DROPPED_AUDIO IS CAPTURED HERE
                    ConferenceParticipant.ConnectionTypeChange ctc = u.getLastSetConnTypeChange();
                    // Only the drop direction is reported for a removed connection property; no
                    // drop listener is started.
                    if(ctc == ConferenceParticipant.ConnectionTypeChange.FromBothToWeb)
                    {
                        notification.putExtra("com.rendavo.android.mobileassistant.participant_dropped_audio", true);
                    }
                }
                else if("client.audio.phonenumber".equals(pr))
                {
                    if(u.getImage() == null)
                    {
                       u.getContactIcon();
                    }
                }
                else if("client.presenter.appshare.info".equals(pr)) {
                    if(p != null)
                    {
                        Object eventValue = p.getValue();
                        if(eventValue != null && eventValue instanceof PropertyMap){
                            PropertyMap propMap = (PropertyMap) p.getValue();

                            // Values are read and logged, but the participant's share URI and
                            // status are cleared regardless of them.
                            Integer memberType = (Integer)((Property)propMap.getProperty("type")).getValue();
                            Logger.defaultLogger.log(DEBUG_TAGS, "app share type removed --> " + memberType);
                            String confAthenaID = (String)((Property)propMap.getProperty("csid")).getValue();
                            Logger.defaultLogger.log(DEBUG_TAGS, "app share csid removed --> " + confAthenaID);
                            String atcDNS = (String)((Property)propMap.getProperty("appshare_dns")).getValue();
                            Logger.defaultLogger.log(DEBUG_TAGS, "app share dns removed --> " + atcDNS);
                            String athenaID = (String)((Property)propMap.getProperty("appshare_sid")).getValue();
                            Logger.defaultLogger.log(DEBUG_TAGS, "app share sid removed --> " + athenaID);
                            String appShareName = (String)((Property)propMap.getProperty("display_name")).getValue();
                            Logger.defaultLogger.log(DEBUG_TAGS, "app share name removed --> " + appShareName);
                            String ck = (String)((Property)propMap.getProperty("auth_token")).getValue();
                            Logger.defaultLogger.log(DEBUG_TAGS, "app share token removed --> " + (ck != null ? "***" : null));

                            String prefix = "http";
                            String gcp = "gcp";
                            if(MessageControl.ENABLE_ATLAS_SSL){
                                prefix = "https";
                                gcp = "gcps";
                            }

                            String state = "";
                            if(memberType != 0 && !athenaID.equals("0")){
                                state = "active";
                            }else{
                                state = "inactive";
                            }

                            String uri =  prefix + "://" + atcDNS + "/atlas/athena/" + gcp + "?asvrdns=" + atcDNS + "&acsvrdns=" + atcDNS + "&assid=" + athenaID + "&dispname=" + appShareName + "&confid=" + confAthenaID + "&lang=en&ck=" + ck + "&zoom=100";

                            //the auth token is masked in the logged uri
                            String loggedUri = (ck != null && !ck.isEmpty()) ? uri.replace(ck, "***") : uri;
                            Logger.defaultLogger.log(DEBUG_TAGS, "app share uri --> " + loggedUri);
                            Logger.defaultLogger.log(DEBUG_TAGS, "app share state --> " + state);

                            u.setAppshareURI(null);
                            u.setAppshareStatus(null);
                            Intent appShareIntent = new Intent("notification.appshare");
                            m_localBroadcastMgr.sendBroadcast(appShareIntent);
                        }
                    }
                }

                m_localBroadcastMgr.sendBroadcast(notification);
            }
        }
    };


    //Listeners

    private final MessageControl.IConferenceRoomNotifications m_confRoomListener = new MessageControl.IConferenceRoomNotifications()
    {
        // Room membership and room properties. The room must be registered through onRoomAdded
        // before member events can resolve it by ID.
        private final LocalBroadcastManager m_localBroadcastMgr = LocalBroadcastManager.getInstance(AppClass.getInstance());

        @Override
        public void onMemberAdded(ClientSession session, UserGroup ug)
        {
            // Members unknown to ParticipantManager are ignored. Known members are added to the
            // room, role flags are set, one room-type broadcast goes out, and the local leg gets
            // further checks.
            ConferenceRoom cr = m_participantManager.getRoomById(ug.getId());
            ConferenceParticipant p = m_participantManager.getParticipant(session.getId());
            if(p != null) {
                Logger.defaultLogger.log(INFO_TAGS, "A member was added: connection status " + p.getAudioConnectionStatus());
                Logger.defaultLogger.log(DEBUG_TAGS, "A member was added: name is " + p.getName());
                Logger.defaultLogger.log(INFO_TAGS, "A member was added: sub conf is " + p.getSubConfID());
                Logger.defaultLogger.log(INFO_TAGS, "A member was added: type is " + p.getConnectionType());
                Logger.defaultLogger.log(INFO_TAGS, "A member was added: PID is " + p.getPID());
                Logger.defaultLogger.log(INFO_TAGS, "A member was added: local is " + p.isLocal());
                Logger.defaultLogger.log(INFO_TAGS, "A member was added: room is " + ug.getName());
                Logger.defaultLogger.log(INFO_TAGS, "A member was added: voip active " + p.isVoipActive());
                Logger.defaultLogger.log(INFO_TAGS, "A member was added: client type " + p.getClientType());
                boolean moderatorWasAdded = m_participantManager.addParticipantToRoom(ug.getId(), p);
                Logger.defaultLogger.log(INFO_TAGS, "A member was added: " + moderatorWasAdded);

                //Chat Room Listeners
                if(cr.isChatRoom())
                {
                    // Chat-room membership only refreshes chat; no role flags or join broadcasts
                    // follow.
                    Intent notification = new Intent("com.rendavo.android.mobileassistant.room_chat_changed");
                    m_localBroadcastMgr.sendBroadcast(notification);
                    return;
                }

                // Flags are set from every matching room type before the broadcasts below, which
                // stop at the first matching type.
                if(cr.isWaitingRoom())
                {
                    p.setIsWaiting(true);
                }

                if(cr.isModeratorRoom())
                {
                    p.setIsModerator(true);
                }

                if(cr.isPresenterRoom())
                {
                    p.setIsPresenter(true);
                }
                
                if(cr.isCoModeratorRoom())
                {
                    p.setIsCoModerator(true);
                }

                //Conference Room Listeners
                if(cr.isWaitingRoom())
                {
                    // The type chain below checks waiting, main, sub, co-moderator and presenter
                    // rooms in that order, so only the first matching type is broadcast.
                    Intent notification = new Intent("com.rendavo.android.mobileassistant.user_joined_waiting_room");
                    Logger.defaultLogger.log(INFO_TAGS, "A participant has joined the waiting room");
                    m_localBroadcastMgr.sendBroadcast(notification);
                }
                else if(cr.isMainRoom())
                {
                    Intent notification = new Intent("com.rendavo.android.mobileassistant.user_joined_main_room");
                    notification.putExtra("newParticipant", p.getPID());
                    Logger.defaultLogger.log(INFO_TAGS, "A participant has joined the main room");
                    m_localBroadcastMgr.sendBroadcast(notification);
                }
                else if(cr.isSubRoom())
                {
                    Intent notification = new Intent("com.rendavo.android.mobileassistant.user_joined_sub_room");
                    Logger.defaultLogger.log(INFO_TAGS, "A participant has joined the sub room");
                    m_localBroadcastMgr.sendBroadcast(notification);
                }
                else if(cr.isCoModeratorRoom())
                {
                    Intent notification = new Intent("com.rendavo.android.mobileassistant.user_joined_comod_room");
                    notification.putExtra("com.rendavo.android.mobileassistant.participant_id_extra", p.getPID());
                    Logger.defaultLogger.log(INFO_TAGS, "A participant has joined the co_mod room");
                    // A remote join is broadcast once, further below.
                    if(p.isLocal())
                    {
                        m_localBroadcastMgr.sendBroadcast(notification);
                    }
                }
                else if(cr.isPresenterRoom())
                {
                    Intent notification = new Intent("com.rendavo.android.mobileassistant.user_added_to_presenter_room");
                    notification.putExtra("com.rendavo.android.mobileassistant.participant_id_extra", p.getPID());

                    Logger.defaultLogger.log(INFO_TAGS, "A participant has joined the presenter room");
                    m_localBroadcastMgr.sendBroadcast(notification);
                }

                // A local main-room join first checks for a phone leg to sync, then announces the
                // local change. A local waiting-room join only announces.
                if(p.isLocal()) //Indicates that it was the local participant who was added
                {
                    if(cr.isMainRoom())
                    {
                    	//Check to see if local phone number is same as ANI
                    	checkANIandSyncLocalLines(p);
                        Intent notification = new Intent("com.rendavo.android.mobileassistant.participants_changed");
                        notification.putExtra("com.rendavo.android.mobileassistant.participant_id_extra", session.getId());
                        Logger.defaultLogger.log(INFO_TAGS, "A local participant has joined the main room");
                        m_localBroadcastMgr.sendBroadcast(notification);
                    }
                    else if(cr.isWaitingRoom())
                    {
                        Intent notification = new Intent("com.rendavo.android.mobileassistant.participants_changed");
                        notification.putExtra("com.rendavo.android.mobileassistant.participant_id_extra", session.getId());
                        Logger.defaultLogger.log(INFO_TAGS, "A local participant has joined the waiting room");
                        m_localBroadcastMgr.sendBroadcast(notification);
                    }
                }
                else if(cr.isCoModeratorRoom())
                {

                    // Remote co-moderator joins are broadcast here; the local one is sent above.
                    Intent notification = new Intent("com.rendavo.android.mobileassistant.user_joined_comod_room");
                    notification.putExtra("com.rendavo.android.mobileassistant.participant_id_extra", p.getPID());
                    Logger.defaultLogger.log(INFO_TAGS, "A participant has joined the co_mod room");
                    m_localBroadcastMgr.sendBroadcast(notification);
                }

                else if(cr.isMainRoom() || cr.isWaitingRoom() || cr.isSubRoom())
                {
                    // Remote legs in main, waiting or sub rooms start listening for their name,
                    // with this class's participant listener as the callback.
                    p.startNameBroadcastListener(MeetingControl.this.m_confPartListener);
                }
            }
        }

        // Acts only when the participant is known and the room really held them. Chat rooms return
        // after room_chat_changed. Other rooms clear the matching role flag, send a room-specific
        // broadcast, then participants_changed.
        @Override
        public void onMemberRemoved(ClientSession session, UserGroup ug)
        {
            ConferenceRoom cr = m_participantManager.getRoomById(ug.getId());
            ConferenceParticipant p = m_participantManager.getParticipant(session.getId());
            if(p != null)
            {
                boolean removed = cr.removeParticipantById(session.getId());
                if(removed)
                {
                    //Chat Room Listeners
                    if(cr.isChatRoom())
                    {
                        Intent notification = new Intent("com.rendavo.android.mobileassistant.room_chat_changed");
                        m_localBroadcastMgr.sendBroadcast(notification);
                        return;
                    }

                    // Cleared before the type chain below; a waiting room then falls through to
                    // the final branch.
                    if(cr.isWaitingRoom())
                    {
                        p.setIsWaiting(false);
                    }

                    if(cr.isCoModeratorRoom())
                    {
                        p.setIsCoModerator(false);
                        Intent notification = new Intent("com.rendavo.android.mobileassistant.user_removed_from_comod_room");
                        notification.putExtra("com.rendavo.android.mobileassistant.participant_id_extra", session.getId());
                        m_localBroadcastMgr.sendBroadcast(notification);
                    }
                    else if(cr.isPresenterRoom())
                    {
                        p.setIsPresenter(false);
                        // Leaving the presenter room triggers the app-share refresh so the UI
                        // drops the shared view.
                        Intent appShareIntent = new Intent("notification.appshare");
                        m_localBroadcastMgr.sendBroadcast(appShareIntent);
                    }
                    else if(cr.isModeratorRoom())
                    {
                        p.setIsModerator(false);
                    }
                    else
                    {
                        // Every other room type, including main, waiting and sub rooms, sends
                        // room_chat_changed.
                        Intent notification = new Intent("com.rendavo.android.mobileassistant.room_chat_changed");
                        m_localBroadcastMgr.sendBroadcast(notification);
                    }

                    Intent notification = new Intent("com.rendavo.android.mobileassistant.participants_changed");
                    notification.putExtra("com.rendavo.android.mobileassistant.participant_id_extra", session.getId());
                    m_localBroadcastMgr.sendBroadcast(notification);

                }
            }
        }

        @Override
        public void onRoomAdded(UserGroup ug)
        {
            // 1. create new room object
            // 2. add room object to participant manager
            // 3. create notification as needed

            ConferenceRoom cr = new ConferenceRoom(ug);
            // Registered under the group ID, so later member and property events can find it
            // through getRoomById.
            MeetingControl.this.m_participantManager.addConferenceRoom(ug.getId(), cr);
            
            if(cr.isMainRoom())
            {
                Intent notification = new Intent("com.rendavo.android.mobileassistant.main_room_added");
                m_localBroadcastMgr.sendBroadcast(notification);
            }
            else if(cr.isWaitingRoom())
            {
                Intent notification = new Intent("com.rendavo.android.mobileassistant.waiting_room_added");
                m_localBroadcastMgr.sendBroadcast(notification);
            }
            else if(cr.isChatRoom())
            {
                Intent notification = new Intent("com.rendavo.android.mobileassistant.room_chat_changed");
                m_localBroadcastMgr.sendBroadcast(notification);
            }
        }

        // The chat check must come before removeConferenceRoom, because it needs the room still
        // registered to learn its type.
        @Override
        public void onRoomRemoved(UserGroup ug)
        {
            // 1. remove room object from participant manager
            // 2. create notification as needed

            //Chat Room Listeners
            if(MeetingControl.this.m_participantManager.getRoomById(ug.getId()) != null && MeetingControl.this.m_participantManager.getRoomById(ug.getId()).isChatRoom())
            {
                Intent notification = new Intent("com.rendavo.android.mobileassistant.room_chat_changed");
                m_localBroadcastMgr.sendBroadcast(notification);
            }

            //Conference Room Listeners
            MeetingControl.this.m_participantManager.removeConferenceRoom(ug.getId());
        }

        // Only the main room's audio state is tracked. Its removal means unmuted, for both the
        // room and the conference, followed by a success broadcast.
        @Override
        public void onRoomPropertyRemoved(String id, String pName, PropertyBag b)
        {
            if(MessageControl.s_propertyFilter.get(pName) == null)
                return;

            if("room.audio.state".equals(pName))
            {
                ConferenceRoom affectedRoom = MeetingControl.this.m_participantManager.getRoomById(id);
                if(affectedRoom != null && affectedRoom.isMainRoom())
                {
                    affectedRoom.setMuted(false);
                    MeetingControl.this.m_conference.setMuted(false);

                    //Notify front end that the mute state changed
                    Intent notification = new Intent("com.rendavo.android.mobileassistant.mute_state_change_succeeded");
                    m_localBroadcastMgr.sendBroadcast(notification);
                }
            }
            else if("waiting.room.message".equals(pName))
            {
                // A removed waiting-room message clears the stored message, and the UI is told to
                // refresh it.
                m_chatManager.setWaitingRoomMessage(null);

                Intent notification = new Intent("com.rendavo.android.mobileassistant.waiting_chat_message_changed");
                m_localBroadcastMgr.sendBroadcast(notification);
            }
        }

        @Override
        public void onRoomUpdate(String id, String pName, PropertyBag b)
        {
            if(MessageControl.s_propertyFilter.get(pName) == null)
                return;

            if("room.audio.state".equals(pName)) //identify audio state changes from main room
            {
                ConferenceRoom affectedRoom = MeetingControl.this.m_participantManager.getRoomById(id);
                if(affectedRoom != null && affectedRoom.isMainRoom())
                {
                    Property p = b.getProperty("room.audio.state");
                    if(p != null)
                    {
                        // Values 1, 2 and 3 all mark the main room muted; any other value unmutes
                        // it. The conference mute flag then mirrors the room.
                        Integer propValue = (Integer) p.getValue();
                        if (propValue == 1) {
                            affectedRoom.setMuted(true);
                        }
                        else if (propValue == 2) {
                            affectedRoom.setMuted(true);
                        }
                        else if (propValue == 3) {
                            affectedRoom.setMuted(true);
                        }
                        else {
                            affectedRoom.setMuted(false);
                        }

                        MeetingControl.this.m_conference.setMuted(affectedRoom.isMuted());

                        //Notify front end that the mute state changed
                        Intent notification = new Intent("com.rendavo.android.mobileassistant.mute_state_change_succeeded");
                        m_localBroadcastMgr.sendBroadcast(notification);
                    }
                }
            }

            else if("room.chat".equals(pName))
            {
                // Room chat text is only logged.
                Property p = b.getProperty("room.chat");
                if(p != null)
                {
                    Object o = p.getValue();
                    if(o instanceof String)
                    {
                        String msg = (String)o;
                        Logger.defaultLogger.log(DEBUG_TAGS, "PROP_ROOM_CHAT="+msg);
                    }
                }
            }
            else if("waiting.room.message".equals(pName))
            {
                Property p = b.getProperty("waiting.room.message");
                if(p != null)
                {
                    Object o = p.getValue();
                    if(o instanceof String)
                    {
                        
                        //fabricate a chat message for this - i.e. assign an id, use the timestamp now, and set the message text
                        ConferenceParticipant leader = m_participantManager.getLeaderParticipant();
                        // The waiting-room text becomes a chat message stamped now, attributed to
                        // the leader's PID, or "invalid_id" when no leader is known, and addressed
                        // to this room.
                        long currTime = new Date().getTime();
                        String leaderID = "invalid_id";
                        if(leader != null) {
                            leaderID = leader.getPID();
                        }
                        String messageText = (String)o;
                        Logger.defaultLogger.log(INFO_TAGS, "WAITING_ROOM_MESSAGE = " + messageText);
                        ChatHandler.ChatMessage newWaitingMessage = new ChatHandler.ChatMessage(currTime, leaderID, id, messageText);

                        // compare new message with the previous, only throw notification to update waiting room message.  should be debounce.
                        ChatHandler.ChatMessage oldWaitingMessage = m_chatManager.getWaitingRoomMessage();

                        // check timestamps so duplicate notifications don't occur for properties being fired twice in a row
                        if(oldWaitingMessage != null && oldWaitingMessage.getMessage().equals(newWaitingMessage.getMessage()) && newWaitingMessage.getTimeStamp() - oldWaitingMessage.getTimeStamp() < 3000) {
                            // The same text arriving within 3000 ms of the stored message is
                            // dropped. A repeat 1,200 ms later is ignored; one 3,500 ms later
                            // replaces the stored message and is broadcast.
                            return;
                        }

                        m_chatManager.setWaitingRoomMessage(newWaitingMessage);

                        Intent notification = new Intent("com.rendavo.android.mobileassistant.waiting_chat_message_changed");
                        m_localBroadcastMgr.sendBroadcast(notification);
                    }
                    else
                    {
                        Logger.defaultLogger.log(INFO_TAGS, "WAITING_ROOM_MESSAGE = *NOT A STRING*");
                    }
                }
                else
                {
                    Logger.defaultLogger.log(INFO_TAGS, "WAITING_ROOM_MESSAGE = *NULL*");
                }
            }
        }
    };

    
    private final MessageControl.IConferenceNotifications m_conferenceListener = new MessageControl.IConferenceNotifications()
    {
        // Created without a looper argument, so it uses the looper of the thread that constructs
        // MeetingControl. The end-of-conference work and the recording timeout run there.
        private final Handler m_handler = new Handler();
        private LocalBroadcastManager m_localBroadcastManager = LocalBroadcastManager.getInstance(AppClass.getInstance());

        @Override
        public void onConferencePropertyRemoved(String propertyName)
        {
            Intent notification;
            // Removals of session.door and session.audio.moh are ignored. Removals of topic,
            // archive permission and archive events reset their state and notify the UI.
            if(!propertyName.equals("session.door")) {

                if (propertyName.equals("session.topic")) {
                    //Clear conference topic
                    m_conference.setTopic("");

                    //notify front end that meeting topic changed
                    notification = new Intent("com.rendavo.android.mobileassistant.meeting_topic_changed");
                    m_localBroadcastManager.sendBroadcast(notification);
                }

                else if (!propertyName.equals("session.audio.moh")) {
                    if (propertyName.equals("permission.archive.audio.enabled")) {
                        //Clear conference recording enabled flag
                        m_conference.setIsRecordingEnabled(false);
                        notification = new Intent("com.rendavo.android.mobileassistant.recording_enabled_state_changed");
                        m_localBroadcastManager.sendBroadcast(notification);
                    }

                    else if(propertyName.equals("session.archive.event.web") || propertyName.equals("session.archive.event.audio")){
                        m_conference.setRecording(false);
                        notification = new Intent("com.rendavo.android.mobileassistant.recording_state_change_succeeded");
                        notification.putExtra("com.rendavo.android.mobileassistant.recording_stopped_extra", true);
                        m_localBroadcastManager.sendBroadcast(notification);
                    }
                }
            }
        }

        //Anything that is in the filter (s_propertyFilter) will trigger a change for the data model, otherwise ignore the transaction
        @Override
        public void onConferenceUpdate(String propertyName, PropertyBag bag)
        {
            // Properties outside s_propertyFilter are ignored. Each branch reads its value from
            // the bag, accepting only the value types listed there.
            if(MessageControl.s_propertyFilter.get(propertyName) == null)
                return;
            
            //Capture Lock State Change
            if(propertyName.equals("session.door"))
            {
                Property p = bag.getProperty("session.door");
                if(p != null)
                {
                    Object propertyValue = p.getValue();
                    if(propertyValue instanceof Integer)
                    {
                        //Read property value to determine lock state
                        Integer propValue = (Integer) propertyValue;
                        Intent notification = new Intent("com.rendavo.android.mobileassistant.lock_state_change_succeeded");

                        //Set conference's lock state property
                        boolean isLocked = !(propValue.equals(1));
                        if(m_conference.isLocked() != isLocked)
                        {
                            notification.putExtra("com.rendavo.android.mobileassistant.lock_state_change_extra", true);
                        }
                        m_conference.setLocked(isLocked);

                        //Send notification that lock has been completed!
                        m_localBroadcastManager.sendBroadcast(notification);
                    }
                }
            }
            //Capture Session Topic
            else if(propertyName.equals("session.topic"))
            {
                Property p = bag.getProperty("session.topic");
                if(p != null)
                {
                    Object propertyValue = p.getValue();
                    if(propertyValue instanceof String)
                    {
                        String topic = (String)propertyValue;

                        //Set Conference topic
                        m_conference.setTopic(topic);

                        //notify front end that meeting topic changed
                        Intent notification = new Intent("com.rendavo.android.mobileassistant.meeting_topic_changed");
                        m_localBroadcastManager.sendBroadcast(notification);
                    }
                }
            }
            else if(propertyName.equals("session.audio.moh"))
            {
                Property p = bag.getProperty("session.audio.moh");
                if(p != null) {
                    Object propertyValue = p.getValue();
                    if (propertyValue instanceof Integer) {
                        // Integer 1 or String "1" enables music on hold; other types leave it
                        // unchanged. This flag decides which mute property
                        // setParticipantProperties uses.
                        boolean mohIsEnabled = propertyValue.equals(1);
                        MeetingControl.this.m_conference.setIsMusicOnHoldEnabled(mohIsEnabled);

                    } else if (propertyValue instanceof String) {
                        boolean mohIsEnabled = propertyValue.equals("1");
                        MeetingControl.this.m_conference.setIsMusicOnHoldEnabled(mohIsEnabled);
                    }
                }
            }
            //Capture boolean value of whether or not conference recording is enabled
            else if(propertyName.equals("permission.archive.audio.enabled"))
            {
                Property p = bag.getProperty("permission.archive.audio.enabled");
                if(p != null)
                {
                    Object propertyValue = p.getValue();
                    if(propertyValue instanceof Integer)
                    {
                        //Read property value to determine whether or not it is enabled
                        boolean recordingIsEnabled = propertyValue.equals(1);
                        Logger.defaultLogger.log(INFO_TAGS, "recording is enabled: {0}", recordingIsEnabled);

                        //Set conference's recording enabled property, alert UI to check Recording Status
                        MeetingControl.this.m_conference.setIsRecordingEnabled(recordingIsEnabled);
                        Intent notification = new Intent("com.rendavo.android.mobileassistant.recording_enabled_state_changed");
                        m_localBroadcastManager.sendBroadcast(notification);
                    }
                    else if(propertyValue instanceof String)
                    {
                        //Read property value to determine whether or not it is enabled
                        boolean recordingIsEnabled = propertyValue.equals("1");

                        //Set conference's recording enabled property, alert UI to check Recording Status
                        MeetingControl.this.m_conference.setIsRecordingEnabled(recordingIsEnabled);
                        Intent notification = new Intent("com.rendavo.android.mobileassistant.recording_enabled_state_changed");
                        m_localBroadcastManager.sendBroadcast(notification);
                    }
                }
            }
            
            else if(propertyName.equals("permission.audio.dialout.enabled"))
            {
                Property p = bag.getProperty("permission.audio.dialout.enabled");
                if(p != null)
                {
                    Object propertyValue = p.getValue();
                    if(propertyValue instanceof Integer)
                    {
                        //Read property value to determine whether or not it is enabled
                        boolean dialoutIsEnabled = propertyValue.equals(1);
                        Logger.defaultLogger.log(INFO_TAGS, "dialout is enabled: {0}", dialoutIsEnabled);
                        MeetingControl.this.m_conference.setIsDialOutEnabled(dialoutIsEnabled);

                    }
                    else if(propertyValue instanceof String)
                    {
                        //Read property value to determine whether or not it is enabled
                        boolean dialoutIsEnabled = propertyValue.equals("1");
                        MeetingControl.this.m_conference.setIsDialOutEnabled(dialoutIsEnabled);
                    }
                }
            }

            else if(propertyName.equals("permission.audio.moh.mute.disabled"))
            {
                Property p = bag.getProperty("permission.audio.moh.mute.disabled");
                if(p != null)
                {
                    Object propertyValue = p.getValue();
                    if(propertyValue instanceof Integer)
                    {
                        //Read property value to determine whether or not it is disabled
                        boolean moh_disabled = propertyValue.equals(1);
                        Logger.defaultLogger.log(INFO_TAGS, "moh mute is disabled: {0}", moh_disabled);
                        MeetingControl.this.m_conference.setisMohMuteDisabled(moh_disabled);
                        Intent notification = new Intent("permission.audio.moh.mute.disabled");
                        m_localBroadcastManager.sendBroadcast(notification);
                    }
                    else if(propertyValue instanceof String)
                    {
                        //Read property value to determine whether or not it is disabled
                        boolean moh_disabled = propertyValue.equals("1");
                        Logger.defaultLogger.log(INFO_TAGS, "moh mute is disabled: {0}", moh_disabled);
                        MeetingControl.this.m_conference.setisMohMuteDisabled(moh_disabled);
                        Intent notification = new Intent("permission.audio.moh.mute.disabled");
                        m_localBroadcastManager.sendBroadcast(notification);
                    }
                }
            }

            else if(propertyName.equals("session.audio.rollcall"))
            {
                Property p = bag.getProperty("session.audio.rollcall");
                if(p != null)
                {
                    Object propertyValue = p.getValue();
                    if(propertyValue instanceof Integer)
                    {
                        //Read property value to determine whether or not it is enabled
                        boolean recordIsEnabled = propertyValue.equals(1);
                        Logger.defaultLogger.log(INFO_TAGS, "name record is enabled: {0}", recordIsEnabled);
                        MeetingControl.this.m_conference.setIsNameRecordEnabled(recordIsEnabled);

                    }
                    else if(propertyValue instanceof String)
                    {
                        //Read property value to determine whether or not it is enabled
                        boolean recordIsEnabled = propertyValue.equals("1");
                        Logger.defaultLogger.log(INFO_TAGS, "name record is enabled: {0}", recordIsEnabled);
                        MeetingControl.this.m_conference.setIsNameRecordEnabled(recordIsEnabled);

                    }
                }
                // The rollcall broadcast goes out even when the property is missing or has another
                // type.
                Intent notification = new Intent("session.audio.rollcall");
                m_localBroadcastManager.sendBroadcast(notification);
            }
            //Capture Session Recording Property Change to reflect if recording is on or off
            else if(propertyName.equals("session.archive.event.audio") || propertyName.equals("session.archive.event.web"))
            {
                Property p = null;
                Intent notification;

                if(propertyName.equals("session.archive.event.audio"))
                {
                    p = bag.getProperty("session.archive.event.audio");
                }
                else if(propertyName.equals("session.archive.event.web"))
                {
                    p = bag.getProperty("session.archive.event.web");
                }

                if(p != null)
                {
                    Object eventValue = p.getValue();
                    if(eventValue != null && eventValue instanceof PropertyMap){
                        PropertyMap propMap = (PropertyMap) p.getValue();

                        // Both event_id and error_code must be present. A positive error code is
                        // treated as a failure, whatever the event.
                        Integer eventCode = (Integer) ((Property) propMap.getProperty("event_id")).getValue();
                        Integer errorCode = (Integer)((Property)propMap.getProperty("error_code")).getValue();
                        if(errorCode >0) { //Whenever there's an error code returned by the atlas server, there is no need to process rest of the error code and treat it as a failure.
                                m_conference.setRecordingStateChanging(false);
                                notification = new Intent("com.rendavo.android.mobileassistant.recording_state_change_failed");
                                m_localBroadcastManager.sendBroadcast(notification);
                                return;
                        }
                        // Events -1 and 5 report failure. Events 1 and 3 mark recording off, and 1
                        // also sets the stopped extra. Events 2 and 4 mark it on. Event 0 starts a
                        // ten-second check. Other codes do nothing.
                        switch (eventCode){
                            case -1:
                                m_conference.setRecordingStateChanging(false);
                                notification = new Intent("com.rendavo.android.mobileassistant.recording_state_change_failed");
                                m_localBroadcastManager.sendBroadcast(notification);
                                break;
                            case 0:
                                //report a failure if recording has not started after the delay
                                m_handler.postDelayed(new Runnable() {
                                    // Fails the request if recording is still off when the delay
                                    // ends. An event 2 or 4 arriving in the meantime prevents the
                                    // failure.
                                    public void run() {
                                        if (!m_conference.isRecording()) {
                                            m_conference.setRecordingStateChanging(false);
                                            m_conference.setRecording(false);
                                            Intent notification = new Intent("com.rendavo.android.mobileassistant.recording_state_change_failed");
                                            m_localBroadcastManager.sendBroadcast(notification);
                                        }
                                    }
                                }, 10000);
                                break;
                            case 1:
                                MeetingControl.this.m_conference.setRecording(false);
                                notification = new Intent("com.rendavo.android.mobileassistant.recording_state_change_succeeded");
                                notification.putExtra("com.rendavo.android.mobileassistant.recording_stopped_extra", true);
                                m_localBroadcastManager.sendBroadcast(notification);
                                break;
                            case 2:
                                MeetingControl.this.m_conference.setRecording(true);
                                notification = new Intent("com.rendavo.android.mobileassistant.recording_state_change_succeeded");
                                m_localBroadcastManager.sendBroadcast(notification);
                                break;
                            case 3:
                                MeetingControl.this.m_conference.setRecording(false);
                                notification = new Intent("com.rendavo.android.mobileassistant.recording_state_change_succeeded");
                                m_localBroadcastManager.sendBroadcast(notification);
                                break;
                            case 4:
                                MeetingControl.this.m_conference.setRecording(true);
                                notification = new Intent("com.rendavo.android.mobileassistant.recording_state_change_succeeded");
                                m_localBroadcastManager.sendBroadcast(notification);
                                break;
                            case 5:
                                m_conference.setRecordingStateChanging(false);
                                m_conference.setRecording(false);
                                notification = new Intent("com.rendavo.android.mobileassistant.recording_state_change_failed");
                                m_localBroadcastManager.sendBroadcast(notification);
                                break;
                            default:
                                break;
                        }
                    }
                }
            }

            

            else if(propertyName.equals("session.audio.status"))
            {
                Property p = bag.getProperty("session.audio.status");
                if(p != null)
                {
                    Object propertyValue = p.getValue();
                    if(propertyValue instanceof String)
                    {
                        String audioStatus = (String) propertyValue;
                        Logger.defaultLogger.log(INFO_TAGS, "session audio status is: {0}", audioStatus);
                        // "started" sets the audio flag that checkValidConference requires. Both
                        // "started" and "paused" reload the VoIP settings. Both paused branches
                        // set the flag false; the condition only adds a log line.
                        if (audioStatus.equals("started"))
                        {
                            m_conference.setAudioStatus(true);
                            VoipManager.getInstance().initVoipSettings(m_voipSettings);
                        }
                        else if (audioStatus.equals("paused"))
                        {
                            VoipManager.getInstance().initVoipSettings(m_voipSettings);
                            Logger.defaultLogger.log(DEBUG_TAGS, "Conference has started =  " + m_conference.audioStatus());
                            Logger.defaultLogger.log(DEBUG_TAGS, "Conf Screen is ready =  " + m_confReady);
                            if (m_conference.audioStatus() && m_confReady) {
                                Logger.defaultLogger.log(INFO_TAGS, "The conference is ending");
                                m_conference.setAudioStatus(false);
                            }
                            else {
                                m_conference.setAudioStatus(false);
                            }
                        }
                    }
                }
            }

            else if(propertyName.equals("account.moderator.firstname"))
            {
                Property p = bag.getProperty("account.moderator.firstname");
                if(p != null)
                {
                    Object propertyValue = p.getValue();
                    if(propertyValue instanceof String)
                    {
                        String moderatorName = (String) propertyValue;
                        Logger.defaultLogger.log(DEBUG_TAGS, "the Moderator name is: {0}", moderatorName);
                        // Edits the profile's Name in place and sets it back, so
                        // generateHistoryObject later takes the moderator's name from the profile.
                        Name name = m_confProfile.getName();
                        name.setFirstName(moderatorName);
                        m_confProfile.setName(name);
                        Logger.defaultLogger.log(DEBUG_TAGS, "the name from the confProfile is {0}", m_confProfile.getName());

                    }
                }
            }

            else if(propertyName.equals("account.moderator.lastname"))
            {
                Property p = bag.getProperty("account.moderator.lastname");
                if(p != null)
                {
                    Object propertyValue = p.getValue();
                    if(propertyValue instanceof String)
                    {
                        String moderatorName = (String) propertyValue;
                        Logger.defaultLogger.log(DEBUG_TAGS, "the Moderator name is: {0}", moderatorName);
                        Name name = m_confProfile.getName();
                        name.setLastName(moderatorName);
                        m_confProfile.setName(name);
                        Logger.defaultLogger.log(DEBUG_TAGS, "the name from the confProfile is {0}", m_confProfile.getName());

                    }
                }
            }

            else if(propertyName.equals("account.moderator.displayname"))
            {
                Property p = bag.getProperty("account.moderator.displayname");
                if(p != null)
                {
                    Object propertyValue = p.getValue();
                    if(propertyValue instanceof String)
                    {
                        String moderatorName = (String) propertyValue;
                        Logger.defaultLogger.log(DEBUG_TAGS, "the Moderator Display name is: {0}", moderatorName);
                        // The display name becomes the first name of a fresh Name used to rename
                        // pending calendar-event history records.
                        Name name = new Name();
                        name.setFirstName(moderatorName);
                        renameHistoryRecord(name);
                    }
                }
            }

            else if(propertyName.equals("account.moderator.audioconferencecode"))
            {
                Property p = bag.getProperty("account.moderator.audioconferencecode");
                if(p != null)
                {
                    Object propertyValue = p.getValue();
                    if(propertyValue instanceof String)
                    {
                        String moderatorConfCode = (String) propertyValue;
                        Logger.defaultLogger.log(DEBUG_TAGS, "the Moderator confcode is: {0}", moderatorConfCode);
                        // Overwrites the profile code, which stopMeeting and the history lookups
                        // then use.
                        m_confProfile.setConferenceCode(moderatorConfCode);
                    }
                }
            }

            else if(propertyName.equals("session.audio.leader"))
            {
                Property p = bag.getProperty("session.audio.leader");
                if(p != null)
                {
                    Object propertyValue = p.getValue();
                    if(propertyValue instanceof String)
                    {
                        String moderatorPid = (String) propertyValue;
                        Logger.defaultLogger.log(DEBUG_TAGS, "the Moderator pid is: {0}", moderatorPid);
                        // This ID decides which branch properlyEndWithHistory takes.
                        getParticipantManager().setModeratorID(moderatorPid);
                    }
                }
            }
            else if(propertyName.equals("permission.chat.togroups")) //Full chat in conf = sess, no chat = ''
            {
                Property p = bag.getProperty("permission.chat.togroups");
                if(p != null)
                {
                    Object propertyValue = p.getValue();
                    if(propertyValue instanceof String)
                    {
                        String sessionChatPermissionValue = (String) propertyValue;

                        // A value equal to this session's ID allows everyone to chat, a value
                        // equal to the moderator room ID allows moderators only, and any other or
                        // empty value allows none.
                        if(sessionChatPermissionValue != null && !sessionChatPermissionValue.equals("")){
                            String sessionID = m_communicationManager.getSessionId();
                            if(sessionID != null && sessionID.equals(sessionChatPermissionValue))
                            {
                                //full conference level chat
                                MeetingControl.this.m_chatManager.setSessionChatPermissionLevel(ChatManager.ESessionChatPermissionLevel.All);
                            }
                            else
                            {
                                //only communicate if you're a moderator

                                //1. get moderator room
                                //2. get id of moderator room
                                //3. compare id of moderator room with permission Value
                                //4. set session chat permission level to moderator if yes

                                ConferenceRoom modRoom = m_participantManager.getModeratorRoom();
                                if(modRoom != null && sessionChatPermissionValue.equals(modRoom.getRoomID())){
                                    MeetingControl.this.m_chatManager.setSessionChatPermissionLevel(ChatManager.ESessionChatPermissionLevel.Moderator);
                                }
                                else
                                {
                                    //final option is no chat
                                    MeetingControl.this.m_chatManager.setSessionChatPermissionLevel(ChatManager.ESessionChatPermissionLevel.None);
                                }
                            }
                        }
                        else
                        {
                            //if the permission string is empty, then just block it
                            MeetingControl.this.m_chatManager.setSessionChatPermissionLevel(ChatManager.ESessionChatPermissionLevel.None);
                        }

                        //Fire notification for ui
                        Intent notification = new Intent("com.rendavo.android.mobileassistant.chat_changed");
                        m_localBroadcastManager.sendBroadcast(notification);
                        Logger.defaultLogger.log(DEBUG_TAGS, "the SESSION_CHAT_PERMISSION is: {0}", sessionChatPermissionValue);
                    }
                }
            }

            else if(propertyName.equals("session.audio.voip.codec"))
            {
                Property p = bag.getProperty("session.audio.voip.codec");
                if(p != null)
                {
                    Object propertyValue = p.getValue();
                    if(propertyValue instanceof String)
                    {
                        String codec = (String) propertyValue;
                        // Each VoIP property fills one field and re-runs initVoipSettings with the
                        // whole object, so the settings build up as properties arrive, in any
                        // order.
                        m_voipSettings.setAudioCodec(codec);
                        VoipManager.getInstance().initVoipSettings(m_voipSettings);
                    }
                }
            }
            //Capture addresses for softphone
            else if(propertyName.equals("session.audio.voip.registrar"))
            {
                Property p = bag.getProperty("session.audio.voip.registrar");
                if(p != null)
                {
                    Object propertyValue = p.getValue();
                    if(propertyValue instanceof String)
                    {
                        String sipRegistrar = (String) propertyValue;
                        m_voipSettings.setSipRegistrar(sipRegistrar);
                        VoipManager.getInstance().initVoipSettings(m_voipSettings);
                    }
                }
            }
            else if(propertyName.equals("session.audio.voip.sip_user"))
            {
                Property p = bag.getProperty("session.audio.voip.sip_user");
                if(p != null)
                {
                    Object propertyValue = p.getValue();
                    if(propertyValue instanceof String)
                    {
                        String sipUser = (String) propertyValue;
                        m_voipSettings.setSipUser(sipUser);
                        VoipManager.getInstance().initVoipSettings(m_voipSettings);
                    }
                }
            }
            else if(propertyName.equals("session.audio.voip.sip_password"))
            {
                Property p = bag.getProperty("session.audio.voip.sip_password");
                if(p != null)
                {
                    Object propertyValue = p.getValue();
                    if(propertyValue instanceof String)
                    {
                        String sipPassword = (String) propertyValue;
                        // Stored as received and not logged, unlike most other values here.
                        m_voipSettings.setSipPassword(sipPassword);
                        VoipManager.getInstance().initVoipSettings(m_voipSettings);
                    }
                }
            }
            else if(propertyName.equals("session.audio.voip.sip_domain"))
            {
                Property p = bag.getProperty("session.audio.voip.sip_domain");
                if(p != null)
                {
                    Object propertyValue = p.getValue();
                    if(propertyValue instanceof String)
                    {
                        String sipDomain = (String) propertyValue;
                        m_voipSettings.setSipDomain(sipDomain);
                        VoipManager.getInstance().initVoipSettings(m_voipSettings);
                    }
                }
            }
            else if(propertyName.equals("session.audio.voip.transport_mode"))
            {
                Property p = bag.getProperty("session.audio.voip.transport_mode");
                if(p != null)
                {
                    Object propertyValue = p.getValue();
                    if(propertyValue instanceof String)
                    {
                        String sipTransMode = (String) propertyValue;
                        m_voipSettings.setSipTransportMode(sipTransMode);
                        VoipManager.getInstance().initVoipSettings(m_voipSettings);
                    }
                }
            }
            else if(propertyName.equals("session.audio.voip.srtp"))
            {
                Property p = bag.getProperty("session.audio.voip.srtp");
                if(p != null)
                {
                    Object propertyValue = p.getValue();
                    if(propertyValue instanceof String)
                    {
                        String srtp = (String) propertyValue;
                        m_voipSettings.setSrtp(srtp);
                        VoipManager.getInstance().initVoipSettings(m_voipSettings);
                    }
                }
            }
            else if(propertyName.equals("session.audio.voip.sip_uri"))
            {
                Property p = bag.getProperty("session.audio.voip.sip_uri");
                if(p != null)
                {
                    Object propertyValue = p.getValue();
                    if(propertyValue instanceof String)
                    {
                        String sipUri = (String) propertyValue;
                        m_voipSettings.setSipUri(sipUri);
                        VoipManager.getInstance().initVoipSettings(m_voipSettings);
                    }
                }
            }
            else if(propertyName.equals("session.audio.voip.sip_mm_uri"))
            {
                Property p = bag.getProperty("session.audio.voip.sip_mm_uri");
                if(p != null)
                {
                    Object propertyValue = p.getValue();
                    if(propertyValue instanceof String)
                    {
                        String ms = (String) propertyValue;
                        m_voipSettings.setMMSipUri(ms);
                        VoipManager.getInstance().initVoipSettings(m_voipSettings);
                    }
                }
            }
            else if(propertyName.equals("session.audio.voip.access_tunnel"))
            {
                Property p = bag.getProperty("session.audio.voip.access_tunnel");
                if(p != null)
                {
                    Object propertyValue = p.getValue();
                    if(propertyValue instanceof String)
                    {
                        String tunnel = (String) propertyValue;
                        m_voipSettings.setTunnelServer(tunnel);
                        VoipManager.getInstance().initVoipSettings(m_voipSettings);
                    }
                }
            }
            else if(propertyName.equals("session.audio.voip.access_tunnel_target"))
            {
                Property p = bag.getProperty("session.audio.voip.access_tunnel_target");
                if(p != null)
                {
                    Object propertyValue = p.getValue();
                    if(propertyValue instanceof String)
                    {
                        String tunnelTarg = (String) propertyValue;
                        m_voipSettings.setTunnelTarget(tunnelTarg);
                        VoipManager.getInstance().initVoipSettings(m_voipSettings);
                    }
                }
            }
            else if(propertyName.equals("session.audio.voip.eccuri"))
            {
                Property p = bag.getProperty("session.audio.voip.eccuri");
                if(p != null)
                {
                    Object propertyValue = p.getValue();
                    if(propertyValue instanceof String)
                    {
                        String ecuri = (String) propertyValue;
                        m_voipSettings.setEccUri(ecuri);
                        // The ECC URI is also pushed to VoipManager on its own before the full
                        // re-initialisation.
                        VoipManager.getInstance().updateECCURI(ecuri);
                        VoipManager.getInstance().initVoipSettings(m_voipSettings);
                    }
                }
            }
            else if(propertyName.equals("session.audio.voip.gzip_tunnel"))
            {
                Property p = bag.getProperty("session.audio.voip.gzip_tunnel");
                if(p != null)
                {
                    Object propertyValue = p.getValue();
                    if(propertyValue instanceof String)
                    {
                        // String "1" enables the gzip tunnel; the second block accepts Integer 1
                        // for the same setting.
                        boolean gzipTunnel = ((String) propertyValue).equals("1");
                        Logger.defaultLogger.log(DEBUG_TAGS, "gzip tunnel defined --> " + gzipTunnel);
                        m_voipSettings.setGzipTunnel(gzipTunnel);
                        VoipManager.getInstance().initVoipSettings(m_voipSettings);
                    }
                }
                if(p != null)
                {
                    Object propertyValue = p.getValue();
                    if(propertyValue instanceof Integer)
                    {
                        boolean gzipTunnel = ((Integer) propertyValue).equals(1);
                        Logger.defaultLogger.log(DEBUG_TAGS, "gzip tunnel defined --> " + gzipTunnel);
                        m_voipSettings.setGzipTunnel(gzipTunnel);
                        VoipManager.getInstance().initVoipSettings(m_voipSettings);
                    }
                }
            }
            else if(propertyName.equals("session.audio.voip.rtp_rtpbuff_sz_tunnel"))
            {
                Property p = bag.getProperty("session.audio.voip.rtp_rtpbuff_sz_tunnel");
                if(p != null)
                {
                    Object propertyValue = p.getValue();
                    // Only Integer values are taken for the tunnel RTP buffer size.
                    if(propertyValue instanceof Integer)
                    {
                        Integer rtp_buff_val = (Integer) propertyValue;
                        Logger.defaultLogger.log(DEBUG_TAGS, "rtp buffer defined --> " + rtp_buff_val);
                        m_voipSettings.setRtpBuffTunnel(rtp_buff_val);
                        VoipManager.getInstance().initVoipSettings(m_voipSettings);
                    }
                }
            }
            else if(propertyName.equals("client.presenter.appshare.info"))
            {
                Property p = bag.getProperty("client.presenter.appshare.info");
                if(p != null)
                {
                    Object propertyValue = p.getValue();
                    // The conference-level share property is only logged; per-participant share
                    // details are handled in onParticipantUpdate.
                    Logger.defaultLogger.log(DEBUG_TAGS, "app share property received --> {0}", propertyValue);
                }
            }
            else if(propertyName.equals("appshare.ondemand.acceptance"))
            {
                // This property and permission.appshare.enabled write the same on-demand field, so
                // the later update wins.
                Property p = bag.getProperty("appshare.ondemand.acceptance");
                if(p != null)
                {
                    int enabled = ((Integer)p.getValue()).intValue();
                    Logger.defaultLogger.log(DEBUG_TAGS, "app share ondemand property received --> {0}", enabled);
                    getConference().setAppshareOnDemand(enabled);
                }
            }
            else if(propertyName.equals("permission.appshare.enabled"))
            {
                Property p = bag.getProperty("permission.appshare.enabled");
                if(p != null)
                {
                    int enabled = ((Integer)p.getValue()).intValue();
                    Logger.defaultLogger.log(DEBUG_TAGS, "app share ondemand property received --> {0}", enabled);
                    getConference().setAppshareOnDemand(enabled);
                }
            }
            else if(propertyName.equals("permission.video.enabled"))
            {
                Property p = bag.getProperty("permission.video.enabled");
                if(p != null)
                {
                    Object propertyValue = p.getValue();
                    if(propertyValue instanceof Integer)
                    {
                        int enabled = (Integer)propertyValue;
                        Logger.defaultLogger.log(DEBUG_TAGS, "setting initial video ondemand --> {0}", enabled);
                        getConference().setVideoOnDemand(enabled);
                    }

                }
            }
            else if(propertyName.equals("session.appshare.acceptance"))
            {
                Property p = bag.getProperty("session.appshare.acceptance");
                if(p != null)
                {
                    int enabled = ((Integer)p.getValue()).intValue();
                    Logger.defaultLogger.log(DEBUG_TAGS, "setting initial appshare ondemand acceptance --> {0}", enabled);
                    getConference().setAppshareAccaptance(enabled);
                }
            }
            else if(propertyName.equals("session.video.acceptance"))
            {
                Property p = bag.getProperty("session.video.acceptance");
                if(p != null)
                {
                    Object propertyValue = p.getValue();
                    if(propertyValue instanceof Integer)
                    {
                        int enabled = (Integer)propertyValue;
                        Logger.defaultLogger.log(DEBUG_TAGS, "setting initial video ondemand acceptance --> {0}", enabled);
                        getConference().setVideoAccaptance(enabled);
                    }
                }
            }
        }

        // Only a failed session.door update is handled, by reusing the lock-failure path to clear
        // the pending flag.
        @Override
        public void onConferenceUpdateFailure(PropertyBag bag, String propertyName)
        {
            if(propertyName.equals("session.door"))
            {
                m_conferenceControlListener.onLockCommandFailed();
            }

        }
        
        @Override
        public void onConferenceEnd()
        {
            // Error participants are disconnected before the lists are cleared, then the shared
            // end sequence runs with the fixed Reason that disconnectSelf also uses.
            m_participantManager.disconnectAllErrorParticipants();
            m_participantManager.clearAllParticipants();
            Logger.defaultLogger.log(INFO_TAGS, "onConferenceEnd creating history record");
            properlyEndWithHistory(new Reason(1, "none"));
        }


        @Override
        public void onConferenceEnded(Reason reason)
        {
            m_participantManager.disconnectAllErrorParticipants();
            m_participantManager.clearAllParticipants();
            Logger.defaultLogger.log(INFO_TAGS, "onConferenceEnded creating history record");
            properlyEndWithHistory(reason);
        }

        // Posts the end work to m_handler. With a known moderator ID it stops the meeting, may
        // store the profile as a favourite, records history, and broadcasts conference_ended with
        // the moderator name. Without an ID it only broadcasts. Both paths clear the active flag
        // and reset all models through setInitialState.
        public void properlyEndWithHistory(final Reason reason)
        {
            m_handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    String moderatorName;
                    moderatorName = m_participantManager.getModeratorID();
                    ConferenceHistory ch;
                    if(moderatorName != null && !"".equals(moderatorName)) { //If you're just a participant
                        ConferenceProfileManager profileManager = ConferenceProfileManager.getInstance();
                        AccountManager accountManager = AccountManager.getInstance();
                        moderatorName = m_participantManager.getModeratorName(); // now get the full moderator name
                        // stopMeeting is kept from firing onConferenceEnd here, so this method
                        // runs only once per conference end.
                        m_skipConferenceEndCallback = true;
                        try {
                            ch = MeetingControl.getInstance().stopMeeting();
                        } finally {
                            m_skipConferenceEndCallback = false;
                        }

                        if(ch != null)
                        {
                            // The profile counts as stored if any profile set in
                            // getCurrentProfiles contains it.
                            TreeMap<String, TreeSet<ConferenceProfile>> currProfiles = profileManager.getCurrentProfiles();
                            boolean profileAlreadyStored = false;
                            for (TreeSet<ConferenceProfile> storedProfiles : currProfiles.values()) {
                                if (storedProfiles.contains(ch.getProfile())) {
                                    profileAlreadyStored = true;
                                }
                            }
                            RendavoAccount storedRendavoAccount = accountManager.findAccountByConferenceCode(ch.getProfile().getConferenceCode());
                            Logger.defaultLogger.log(DEBUG_TAGS, "the number stored in the history record is {0}", ch.getProfile().getDialInNumber());
                            if(!profileAlreadyStored){
                                // A favourite is added only when the profile is new, an account
                                // with a conference ID matches the code, its token is not an
                                // auto-login unique ID, and addProfile returns a positive value.
                                // Feature usage is then logged.
                                if (storedRendavoAccount == null || storedRendavoAccount.getConferenceID() == null) {
                                    Logger.defaultLogger.log(DEBUG_TAGS, "this profile was not stored to favorites");
                                } else {

                                    boolean isAutoLoginCode = ValidationManager.getInstance().getTokenData(storedRendavoAccount.getConferenceID()).getIsUniqueID();

                                    Logger.defaultLogger.log(DEBUG_TAGS, "this record is not stored to favorites");
                                    if (!isAutoLoginCode && profileManager.addProfile(ch.getProfile()) > 0) {
                                        Logger.defaultLogger.log(DEBUG_TAGS, "this profile was stored to favorites");
                                        // The dial-in usage entry is logged only for a non-empty
                                        // formatted number.
                                        String tempDialIn = ch.getProfile().getDialInNumber().formattedDialInNumber();
                                        LoggerUtils.logFeatureUsage(ch.getProfile().getConferenceCode(), "favorite added", "favorite account added");
                                        if (tempDialIn != null && !tempDialIn.isEmpty()) {
                                            LoggerUtils.logFeatureUsage(ch.getProfile().getConferenceCode(), "dial-in number added", ch.getProfile().getDialInNumber().formattedDialInNumber());
                                        }
                                    }
                                }
                            }
                            else
                            {
                                Logger.defaultLogger.log(DEBUG_TAGS, "this record is already stored to favorites or as a start profile");
                            }
                            Logger.defaultLogger.log(DEBUG_TAGS, "history was saved");
                            //Add the conference to History
                            profileManager.addHistory(ch, true);
                        }
                        Logger.defaultLogger.log(DEBUG_TAGS, "history was null!");
                        MeetingControl.this.m_hasActiveMeeting = false;

                        //Alert UI to End Conference (Disconnect Side)
                        Intent notification = new Intent("com.rendavo.android.mobileassistant.conference_ended");
                        // Carries the moderator's full name, taken from getModeratorName above.
                        notification.putExtra("com.rendavo.android.mobileassistant.moderator_name", moderatorName);
                        notification.putExtra("com.rendavo.android.mobileassistant.disconnect_reason", reason.getString());
                        m_localBroadcastManager.sendBroadcast(notification);

                        setInitialState();
                    }
                    else { //If you're the moderator
                        MeetingControl.this.m_hasActiveMeeting = false;

                        //Alert UI to End Conference (Disconnect Side)
                        Intent notification = new Intent("com.rendavo.android.mobileassistant.conference_ended");
                        notification.putExtra("com.rendavo.android.mobileassistant.disconnect_reason", reason.getString());
                        m_localBroadcastManager.sendBroadcast(notification);

                        setInitialState();
                    }
                }
            });

        }
        
        // If still active, stops the meeting on m_handler's thread. stopMeeting runs here with the
        // callback enabled, so it also calls onConferenceEnd, which runs the regular end sequence;
        // the record returned here is not stored.
        @Override
        public void onConferencePrematureEnd()
        {
            m_participantManager.disconnectAllErrorParticipants();
            m_handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    if(MeetingControl.this.m_hasActiveMeeting)
                    {
                        ConferenceHistory ch = MeetingControl.getInstance().stopMeeting();
                    }
                }
            });
        }

        //Called when the user successfully connects to the conference
        @Override
        public void onConferenceStart(Session sess)
        {
            // Starts the meeting clock before announcing the connection.
            MeetingControl.this.startMeeting();
            Intent notification = new Intent("com.rendavo.android.mobileassistant.connection_established");
            m_localBroadcastManager.sendBroadcast(notification);
        }

        @Override
        public void onConferenceConnectionFailed(int JoinError)
        {
            Intent notification = new Intent("com.rendavo.android.mobileassistant.connection_failed");
            // Only negative join errors are attached, under the conference_full key; other values
            // send the broadcast without it.
            if(JoinError < 0)
            {
                notification.putExtra("com.rendavo.android.mobileassistant.conference_full", JoinError);
            }

            m_localBroadcastManager.sendBroadcast(notification);
        }

        @Override
        public void onOnlineConnectionLost()
        {
            Intent notification = new Intent("com.rendavo.android.mobileassistant.online_connection_changed");
            notification.putExtra("com.rendavo.android.mobileassistant.online_connection_lost", true);
            m_localBroadcastManager.sendBroadcast(notification);
        }
        
        @Override
        public void onOnlineConnectionEstablished()
        {
            Intent notification = new Intent("com.rendavo.android.mobileassistant.online_connection_changed");
            notification.putExtra("com.rendavo.android.mobileassistant.online_connection_established", true);
            m_localBroadcastManager.sendBroadcast(notification);
        }

        @Override
        public void onConferenceConnectionStalled()
        {
            Intent notification = new Intent("com.rendavo.android.mobileassistant.connection_process_stalled");
            m_localBroadcastManager.sendBroadcast(notification);
        }

        @Override
        public void onConferenceRaisedHandQueueUpdated(ArrayList<ConferenceParticipant> participants, String pID)
        {
            Logger.defaultLogger.log(DEBUG_TAGS, "+++ onConferenceRaisedHandQueueUpdated ");

            Intent notification = new Intent("notification.participant.raised.hand.change");
            notification.putExtra("com.rendavo.android.mobileassistant.participant_id_extra", pID);
            notification.putExtra("com.rendavo.android.mobileassistant.property_name", "client.raise_hand");

            // The whole updated queue goes into the intent with the changed participant's ID.
            notification.putExtra("raised.hand.participant.update.queue", participants);
            m_localBroadcastManager.sendBroadcast(notification);
        }

    };

    
}
