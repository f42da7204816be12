/*
 * Turns local broadcasts about a conference into a single line of status text and hands it to a
 * listener. start registers a receiver for meeting events and starts checking whether this
 * client's audio line is synced; stop undoes both. Each event fills one of two reusable message
 * objects, a regular one or an active-talker one, and passes it to updateStatusBar, which decides
 * whether the text reaches the listener. Regular texts go through at once, while talker texts are
 * held back until the last regular text is more than 2000 ms old. All of this state lives in the
 * adapter's fields, shared by the receiver and the handler's polling runnable.
 */
package com.rendavo.android.mobileassistant;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import com.rendavo.android.mobileassistant.models.AppClass;
import com.rendavo.android.mobileassistant.models.ConferenceParticipant;
import com.rendavo.android.mobileassistant.models.MeetingControl;
import com.rendavo.android.mobileassistant.models.communication.MessageControl;
import com.rendavo.android.mobilemeet.R;

/**
 * Holds one listener and the message state. It must be created on a thread that has a Looper,
 * because its Handler is built with the no-argument constructor, which binds to the creating
 * thread's Looper.
 */
public class StatusBarAdapter
{
    //********************************************************
    ///
    /// Localized status texts, read when the adapter is created
    ///
    //********************************************************
    public final String STATUS_ANONYMOUS_PARTICIPANT = AppClass.getInstance().getString(R.string.anonymousParticipant);
    /**
     * Used as the prefix in lock and unlock texts when the moderator name is null or empty.
     */
    public final String STATUS_ANONYMOUS_LEADER = AppClass.getInstance().getString(R.string.AnonymousLeader);
    /**
     * Appended after the name, with one space, for callers of connection type Audio who leave.
     */
    public final String STATUS_PARTICIPANT_HUNG_UP = AppClass.getInstance().getString(R.string.STATUS_PARTICIPANT_HUNG_UP);
    /**
     * Appended after the name for leaving participants whose connection type is Both.
     */
    public final String STATUS_PARTICIPANT_HAS_LEFT = AppClass.getInstance().getString(R.string.STATUS_PARTICIPANT_HAS_LEFT);
    public final String STATUS_PARTICIPANT_SYNCED = AppClass.getInstance().getString(R.string.STATUS_PARTICIPANT_SYNCED);
    public final String STATUS_PARTICIPANT_UNSYNCED = AppClass.getInstance().getString(R.string.STATUS_PARTICIPANT_UNSYNCED);
    /**
     * Announced only while the adapter reports moderator mode.
     */
    public final String STATUS_PARTICIPANT_JOINED_WAITING_ROOM = AppClass.getInstance().getString(R.string.STATUS_PARTICIPANT_JOINED_WAITING_ROOM);
    public final String STATUS_PARTICIPANT_JOINED_MAIN_ROOM = AppClass.getInstance().getString(R.string.STATUS_PARTICIPANT_JOINED_MAIN_ROOM);
    public final String STATUS_RECORDING_STOPPED = AppClass.getInstance().getString(R.string.MeetingStopRecording);
    public final String STATUS_RECORDING_STARTED = AppClass.getInstance().getString(R.string.participantRecordingAlert);
    public final String STATUS_MEETING_DOOR_LOCKED = AppClass.getInstance().getString(R.string.STATUS_MEETING_DOOR_LOCKED);
    public final String STATUS_MEETING_DOOR_UNLOCKED = AppClass.getInstance().getString(R.string.STATUS_MEETING_DOOR_UNLOCKED);
    public final String STATUS_ONLINE_CONNECTION_LOST = AppClass.getInstance().getString(R.string.OnlineConnectionLost);
    public final String STATUS_ONLINE_CONNECTION_REESTABLISHED = AppClass.getInstance().getString(R.string.OnlineConnectionReestablished);
    /**
     * Chosen when the conference_ended intent carries no moderator name or an empty one; otherwise
     * the next text is appended to that name.
     */
    public final String STATUS_MODERATOR_ENDED_MEETINIG_GENERIC = AppClass.getInstance().getString(R.string.STATUS_MODERATOR_ENDED_MEETINIG_GENERIC);
    public final String STATUS_MODERATOR_ENDED_MEETINIG = AppClass.getInstance().getString(R.string.STATUS_MODERATOR_ENDED_MEETINIG);
    /**
     * Compared case-insensitively in checkSyncAndSetStatusUpdate to tell whether the bar still
     * shows the sync request.
     */
    public final String STATUS_SYNC_YOUR_AUDIO_LINE = AppClass.getInstance().getString(R.string.StatusSyncAudio);
    /**
     * Shown when this client's own audio line dropped, while the next-but-one text is appended
     * directly to another participant's display name.
     */
    public final String STATUS_PARTICIPANT_DROPPED_AUDIO = AppClass.getInstance().getString(R.string.AudioLineWasDisconnected);
    public final String STATUS_PARTICIPANT_IS_TALKING = AppClass.getInstance().getString(R.string.STATUS_PARTICIPANT_IS_TALKING);
    public final String STATUS_PARTICIPANT_AUDIO_DROPPED = AppClass.getInstance().getString(R.string.STATUS_PARTICIPANT_AUDIO_DROPPED);
    /**
     * Used instead of the talking text when the talker's name equals the localized 'me' text.
     */
    public final String STATUS_YOU_ARE_TALKING = AppClass.getInstance().getString(R.string.STATUS_YOU_ARE_TALKING);

    /**
     * Receives the final text. It is called with an empty string when the bar should be cleared,
     * for example when a talker stops or the sync request is withdrawn.
     */
    public static interface StatusBarListener
    {
    	public abstract void updateStatusBar(String text);
    }

    /**
     * Compared with a strict greater-than, so a talker message that arrives exactly 2000 ms after
     * the last regular one is still dropped.
     */
    public static final long REGULAR_MSG_PERSIST_INTRV = 2000L; // ms

    //********************************************************
	///
	/// Non-static and non-public variables/resources.
	///
	//********************************************************
    private StatusBarListener m_statusBarListener = null; 
	/**
	 * Runs m_askSyncParticipant on the Looper of the thread that created the adapter, so polling
	 * happens there.
	 */
	private Handler m_handler = new Handler();

    /**
     * Interval between synced state polling, in ms.
     */
    private long m_askSyncInterval = 5000L;

    /**
     * Most recently displayed text status message
     */
    private String m_lastStatusMessageString = null;

    /**
     * Last regular message; talking messages are held back for REGULAR_MSG_PERSIST_INTRV after it.
     */
    private StatusBarMessage m_lastRegularMsg = new StatusBarMessage();
    
    /**
     * Last active talker message and the message currently shown in the status bar.
     */
    private StatusBarMessage m_lastTalkingMsg = new StatusBarMessage();
    /**
     * Starts as an empty Regular message, so a stop-talking message that arrives before any talker
     * text has been shown never clears the bar. Its m_partID is the id a stop-talking message must
     * match.
     */
    private StatusBarMessage m_lastStatusMsg = new StatusBarMessage();
    
    //********************************************************
	///
	/// CONSTRUCTORS
	//********************************************************    

    public StatusBarAdapter(StatusBarListener listener) 
    {
    	// The listener may be null; texts are then only remembered in m_lastStatusMessageString.
    	m_statusBarListener = listener;
    }
    

    //********************************************************
	///
	/// PUBLIC INTERFACE FUNCTIONS
	//********************************************************
    
    public void start(Context context)
    {   
        // Registering first means events that arrive after the first sync check are caught. The
        // check then either shows the sync request and schedules polling, or clears a sync request
        // left over in the bar.
        registerForStatusNotifications(context);
    	checkSyncAndSetStatusUpdate();
    }
    
    public void stop(Context context)
    {
        unregisterForStatusNotifications(context);
        // Removes any pending poll. Without this, the runnable would keep posting itself every
        // 5000 ms while the client stays web-only, even after stop.
        m_handler.removeCallbacks( m_askSyncParticipant );        
    }
    
    
    //********************************************************
	///
	/// PRIVATE handlers
	//********************************************************
    
    /**
     * Registers for
     * <ul>
     * <li> Meeting door locked and unlocked 
     * <li> Mute state changes 
     * <li> Recording state changes 
     * <li> Participant changes, including joining and talking 
     * <li> Participant has left the conference 
     * <li> Online connection lost and re-established 
     * <li> Conference ended 
     * <li> Recording enabled state changes 
     * </ul>
     * @param context Application or Activity context to associate onReceive handler with
     */    
    private void registerForStatusNotifications(Context context) 
    {
    	// Dropping any earlier registration first keeps repeated start calls from leaving the same
    	// receiver registered twice.
    	unregisterForStatusNotifications(context);
    	IntentFilter filter = new IntentFilter();
		filter.addAction("com.rendavo.android.mobileassistant.lock_state_change_succeeded");
		filter.addAction("com.rendavo.android.mobileassistant.lock_state_change_failed");
		filter.addAction("com.rendavo.android.mobileassistant.mute_state_change_succeeded");
		filter.addAction("com.rendavo.android.mobileassistant.mute_state_change_failed");
		filter.addAction("com.rendavo.android.mobileassistant.recording_state_change_succeeded");
		filter.addAction("com.rendavo.android.mobileassistant.recording_state_change_failed");
		
		filter.addAction("com.rendavo.android.mobileassistant.participants_changed");		
		filter.addAction("com.rendavo.android.mobileassistant.participant_has_left");
		filter.addAction("com.rendavo.android.mobileassistant.online_connection_changed");
        filter.addAction("com.rendavo.android.mobileassistant.conference_ended");
        filter.addAction("com.rendavo.android.mobileassistant.recording_enabled_state_changed");
		// LocalBroadcastManager delivers only broadcasts sent inside this process, so these
		// actions come from within the app.
		LocalBroadcastManager.getInstance(context).registerReceiver(m_onConferenceStateChanged, filter);
    }
    
    /**
     * Unsubscribes from the notifications registered in registerForStatusNotifications.
     * @param context Application or Activity context to associate onReceive handler with
     */
    private void unregisterForStatusNotifications(Context context)
    {
    	// One call removes every action added above, because all of them share this receiver
    	// object.
    	LocalBroadcastManager.getInstance(context).unregisterReceiver(m_onConferenceStateChanged);
    }
    
    /**
     * Handle notifications on the conference state changes
     * <ul>
     * <li> Meeting door locked and unlocked 
     * <li> Recording started and stopped 
     * <li> Participant has entered the conference 
     * <li> Participant audio connection changes 
     * <li> Participant is talking 
     * <li> Participant has left the conference 
     * <li> Online connection lost and re-established 
     * <li> Conference ended 
     * </ul>
     */
    private final BroadcastReceiver m_onConferenceStateChanged = new BroadcastReceiver() 
    {
        // Matches the action against each group in turn. Each branch builds a text, fills
        // m_lastRegularMsg or m_lastTalkingMsg and passes it to updateStatusBar, overwriting
        // whatever that object held before.
        @Override
        public void onReceive(Context contxt, Intent intent) 
        {
	    	// Extract action name
	    	// Use it to delegate to appropriate handler
	        String action = intent.getAction();
	        
	        // Singleton queried for the moderator name, lock state, moderator mode, the user's own
	        // id and participant lookups.
	        final MeetingControl meetControl = MeetingControl.getInstance();

            /*
			 * Lock/unlock state has been received
	         */
	    	if (	action.equals("com.rendavo.android.mobileassistant.lock_state_change_succeeded") ||
	    			action.equals("com.rendavo.android.mobileassistant.lock_state_change_failed") )
	    	{
	    		// The lock state is announced only when this extra is true, and the succeeded and
	    		// failed actions both take this path. The text then follows the conference's
	    		// current isLocked value, not anything carried in the intent.
	    		if (intent.getBooleanExtra("com.rendavo.android.mobileassistant.lock_state_change_extra", false))
	    		{
                    // Fall back to the anonymous leader name
                    String moderName = meetControl.getParticipantManager().getModeratorName();
                    if(moderName == null || "".equals(moderName))
                        moderName = STATUS_ANONYMOUS_LEADER;
                    if(meetControl.getConference().isLocked())
                        StatusBarMessage.fillRegularMsg(m_lastRegularMsg, moderName + " " + STATUS_MEETING_DOOR_LOCKED);
                    else
                        StatusBarMessage.fillRegularMsg(m_lastRegularMsg, moderName + " " + STATUS_MEETING_DOOR_UNLOCKED);
                    // Example: moderator 'Ann' with the door locked gives 'Ann ' followed by the
                    // locked text.
                    updateStatusBar(m_lastRegularMsg);
	    		}
	    	}
	    	/*
			 * Recording controls have been changed 
			 */ 
	    	else if (	action.equals("com.rendavo.android.mobileassistant.recording_state_change_succeeded") ||
	    			action.equals("com.rendavo.android.mobileassistant.recording_state_change_failed") )
	    	{	
                if(intent != null)
                {
                    // A missing extra reads as false, so any recording intent without it announces
                    // that recording started.
                    if(intent.getBooleanExtra( "com.rendavo.android.mobileassistant.recording_stopped_extra", false ))
                        StatusBarMessage.fillRegularMsg(m_lastRegularMsg, STATUS_RECORDING_STOPPED);
                    else
                        StatusBarMessage.fillRegularMsg(m_lastRegularMsg, STATUS_RECORDING_STARTED);

                    updateStatusBar(m_lastRegularMsg);
                }
	    	}
	    	/*
			 * Any participant has entered the conference or changed a property
			 */
	    	else if (action.equals("com.rendavo.android.mobileassistant.participants_changed"))
	    	{
                // When the waiting-room flag is set but the user is not a moderator, this
                // condition fails and the main-room check below still runs on the same intent.
                if(intent.getBooleanExtra("com.rendavo.android.mobileassistant.participant_joined_waiting_room", false) && meetControl.isModeratorMode()) //show join message to moderator only
                {
                    String participantName = intent.getStringExtra("com.rendavo.android.mobileassistant.participant_name_extra");
                    String msg = participantName != null && participantName.length() != 0 ? participantName : STATUS_ANONYMOUS_PARTICIPANT;
                    msg = msg + " " + STATUS_PARTICIPANT_JOINED_WAITING_ROOM;
                    StatusBarMessage.fillRegularMsg(m_lastRegularMsg, msg);
                    updateStatusBar(m_lastRegularMsg);
                } else
                if(intent.getBooleanExtra("com.rendavo.android.mobileassistant.participant_joined_main_room", false))
                {
                    String participantName = intent.getStringExtra("com.rendavo.android.mobileassistant.participant_name_extra");
                    int connectStatus = intent.getIntExtra("com.rendavo.android.mobileassistant.participant_connection_status", -1 );
                    if(participantName == null || participantName.length() == 0)
                    	participantName = STATUS_ANONYMOUS_PARTICIPANT;
                    if(participantName != null && participantName.length() != 0)
                    {
                	    // The default of -1 can never equal an enum ordinal, so an intent without
                	    // a status still produces the join text; only a status equal to JOINED
                	    // suppresses it.
                	    if(connectStatus != MessageControl.client_audio_connection_status_new.JOINED.ordinal())//don't show join message if client is already joined
                	    {
                		    String msg = participantName + " " + STATUS_PARTICIPANT_JOINED_MAIN_ROOM;
                            StatusBarMessage.fillRegularMsg(m_lastRegularMsg, msg);
                            updateStatusBar(m_lastRegularMsg);
                	    }
                    }
                    else
                    	participantName = STATUS_ANONYMOUS_PARTICIPANT;
                }

	    	    /*
			     * Participant connection changes
			     */
                String property = intent.getStringExtra("com.rendavo.android.mobileassistant.property_name");
                // This runs after the join handling for every participants_changed intent, so one
                // intent can produce a join text followed by a connection or talking text.
                if("client.connection".equals(property))
                {
                	final boolean audioDropped = intent.getBooleanExtra("com.rendavo.android.mobileassistant.participant_dropped_audio", false);
	                String partId = intent.getStringExtra("com.rendavo.android.mobileassistant.participant_id_extra");
                    // For this client's own id the sync check runs again, which may show or clear
                    // the sync request and schedule the next poll. When audio dropped, the
                    // own-line text is shown; the drop text below can replace it at once if the
                    // participant is found.
                    if(meetControl.getUserParticipantId() != null && meetControl.getUserParticipantId().equals(partId))
	                {
	                    checkSyncAndSetStatusUpdate();
                        if(audioDropped)
                        {
                            StatusBarMessage.fillRegularMsg(m_lastRegularMsg, STATUS_PARTICIPANT_DROPPED_AUDIO);
                            updateStatusBar(m_lastRegularMsg);
                        }
	                }
	              
                	if(audioDropped && partId != null)
                	{
                		// Looked up by id; an unknown id produces no drop text.
                		final ConferenceParticipant participant = meetControl.getParticipantManager().getParticipant(partId);
                		if(participant != null)
                		{
                			// Clears the talking flag on the participant model alongside the drop
                			// text.
                			participant.setTalking(false);
                			String msgText = participant.getDisplayName().toString();
                    		if(msgText != null)
                            {
                                StatusBarMessage.fillRegularMsg( m_lastRegularMsg, msgText + STATUS_PARTICIPANT_AUDIO_DROPPED );
                                updateStatusBar(m_lastRegularMsg);
                            }
                		}
                	}
                }else 
                /*
                 * Someone or you is Talking 
                 */
                 if("client.audio.speaking".equals(property))
                 {
                    boolean haveTalker;
                    String msg = "";
                    String participantName = intent.getStringExtra("com.rendavo.android.mobileassistant.participant_name_extra");
                    boolean startTalk = intent.getBooleanExtra( "com.rendavo.android.mobileassistant.participant_started_talking", false );
                    if ( startTalk )
                    {
                        if( participantName != null )
                        {
                        	// Own speaking is recognised by comparing the name extra with the
                        	// localized 'me' text, not by participant id.
                        	if(participantName.equals(AppClass.getContext().getString(R.string.txtMe)))
                                msg = STATUS_YOU_ARE_TALKING; 
                            else
                                msg = participantName + " " + STATUS_PARTICIPANT_IS_TALKING;
                            haveTalker = true;
                        } else
                            haveTalker = false;
                    } else
                    {
                        // The same variable is reused for the stopped flag. A stop keeps msg
                        // empty, which later clears the bar only if the bar still shows this
                        // participant as the talker.
                        startTalk = intent.getBooleanExtra( "com.rendavo.android.mobileassistant.participant_stopped_talking", false );
                        if ( startTalk ) 
                        {
                            // Empty text clears the last active talker
                            haveTalker = true;
                        }else
                            haveTalker = false;
                    }
                    // Without a participant id nothing is sent, because updateStatusBar matches
                    // stop messages to the shown talker by id.
                    if(haveTalker)
                    {
                        String partId = intent.getStringExtra("com.rendavo.android.mobileassistant.participant_id_extra");
                        if(partId != null)
                        {
                            StatusBarMessage.fillTalkingMsg(m_lastTalkingMsg, msg, partId);
                            // The talking message is dropped if a regular message was filled
                            // within the last 2000 ms. It is not queued or retried.
                            updateStatusBar(m_lastTalkingMsg);
                        }
                    }
                }
	    	}
	    	/*
			 * Participant has left the conference 
             */
	    	else if (action.equals("com.rendavo.android.mobileassistant.participant_has_left"))
	    	{
                String name = intent.getStringExtra("com.rendavo.android.mobileassistant.participant_name_extra");
                if(name != null)
                {
                	int connectionType = intent.getIntExtra("com.rendavo.android.mobileassistant.participant_connection_type", -1);
                	String unsyncInfo = intent.getStringExtra("com.rendavo.android.mobileassistant.participant_unsync_info");
                	boolean isSynced = intent.getBooleanExtra("com.rendavo.android.mobileassistant.participant_synced", false);
                    int connectStatus = intent.getIntExtra("com.rendavo.android.mobileassistant.participant_connection_status", -1 );
                	String toDisplay = null;
                	// A missing connection type defaults to -1 and matches neither branch, so no
                	// text is shown; only Audio and Both produce one.
                	if(connectionType == ConferenceParticipant.ConnectionType.Audio.ordinal())
                	{
                        // Audio callers are shown as 'hung up' unless they left unsynced with unsync info;
                        // a disconnected audio line always counts as hung up
                        if(unsyncInfo == null || isSynced || connectStatus == MessageControl.client_audio_connection_status_new.DISCONNECTED.ordinal()){
                            // Example: an audio caller who leaves with unsync info, is not synced
                            // and has a status other than DISCONNECTED leaves toDisplay null, so
                            // no text is shown.
                            toDisplay = name + " " + STATUS_PARTICIPANT_HUNG_UP;
                        }
                	}
                    else if (connectionType == ConferenceParticipant.ConnectionType.Both.ordinal()) //browser participant
                    {
                    	toDisplay = name + " " + STATUS_PARTICIPANT_HAS_LEFT;
                    }
                    
                    if(toDisplay != null){
	                    StatusBarMessage.fillRegularMsg(m_lastRegularMsg, toDisplay);
	                    updateStatusBar(m_lastRegularMsg);
                    }
                }
	    	}
	    	/*
			 * Connection to server and other clients has broken up 
    		 */
	    	else if (action.equals("com.rendavo.android.mobileassistant.online_connection_changed"))
	    	{
                // If both extras were true, only the lost text is shown, because the lost flag is
                // checked first.
                if(intent.getBooleanExtra( "com.rendavo.android.mobileassistant.online_connection_lost", false ))
                {
                    StatusBarMessage.fillRegularMsg(m_lastRegularMsg, STATUS_ONLINE_CONNECTION_LOST);
                    updateStatusBar(m_lastRegularMsg);
                }
                else
                    if(intent.getBooleanExtra( "com.rendavo.android.mobileassistant.online_connection_established", false ))
                    {
                        StatusBarMessage.fillRegularMsg(m_lastRegularMsg, STATUS_ONLINE_CONNECTION_REESTABLISHED);
                        updateStatusBar(m_lastRegularMsg);
                    }
	    	}
                /*
                 * Conference has ended - inform if we know who
                 */
            else if (action.equals("com.rendavo.android.mobileassistant.conference_ended"))
	    	{
                    // Starts empty, so a missing or empty moderator name leaves it empty and
                    // selects the generic text below.
                    String strMsg = "";
                    if(intent != null)
                    {
                        String modName = intent.getStringExtra("com.rendavo.android.mobileassistant.moderator_name");
                        if(modName != null && modName.length() > 0)
                            strMsg = modName + " " + STATUS_MODERATOR_ENDED_MEETINIG;
                    }
                    if(strMsg.length() == 0)
                        strMsg = STATUS_MODERATOR_ENDED_MEETINIG_GENERIC;

                    StatusBarMessage.fillRegularMsg(m_lastRegularMsg, strMsg);
                    updateStatusBar(m_lastRegularMsg);
                }
                else
                    if(action.equals( "com.rendavo.android.mobileassistant.recording_enabled_state_changed" ))
                    {
                        // No status text for this event
                    }
        }
    };

    /**
     * Each run calls the sync check, which posts this runnable again while the client is web-only.
     * The loop ends when the client is no longer web-only or stop removes the pending post.
     */
    private Runnable m_askSyncParticipant = new Runnable() 
    {
        public void run() 
        {
        	checkSyncAndSetStatusUpdate();
        }
    };
    
    /**
     * Asks the user to sync the audio line while this client is web only, and clears that message once it is not.
     */
    private void checkSyncAndSetStatusUpdate()
    {
        // Only a participant found under the user's own id and flagged web-only counts as
        // unsynced.
        String strCurPartId = MeetingControl.getInstance().getUserParticipantId();
        ConferenceParticipant confP = MeetingControl.getInstance().getParticipantManager().getParticipant(strCurPartId);
        
        if(confP != null && confP.getIsWebOnly())
        {
        	String msg = STATUS_SYNC_YOUR_AUDIO_LINE;
        	StatusBarMessage.fillRegularMsg(m_lastRegularMsg, msg);
            updateStatusBar(m_lastRegularMsg);
            
            // Removing before posting keeps a single pending poll, although this method is called
            // from start, from the runnable and from connection-change events.
            m_handler.removeCallbacks( m_askSyncParticipant );
            m_handler.postDelayed( m_askSyncParticipant, m_askSyncInterval );
        }
        else
        {
            // The bar is cleared only if the last text shown is still the sync request, so a newer
            // text such as a join notice is left alone.
            if(m_lastStatusMessageString != null && m_lastStatusMessageString.equalsIgnoreCase(STATUS_SYNC_YOUR_AUDIO_LINE))
            {
                // An empty regular message clears the bar. It also resets the regular timestamp,
                // so talker texts are held back for another 2000 ms.
                StatusBarMessage.fillRegularMsg(m_lastRegularMsg, new String());
                updateStatusBar(m_lastRegularMsg);
            }
        }
    }

    /**
     * Shows regular messages at once; talking messages only once the last regular message is older than
     * REGULAR_MSG_PERSIST_INTRV.
     */
    protected void updateStatusBar(StatusBarMessage msg)
    {
    	if( msg == null )
    		return;

        // Regular messages replace whatever is shown, including a talker text, and are copied into
        // m_lastStatusMsg so later stop messages can be matched against it.
        if(msg.m_type == StatusBarMessage.StatusMsgType.Regular)
        {
    		StatusBarMessage.cloneMsgProps(msg, m_lastStatusMsg);
			updateStatusText(msg.m_msgText);
        }else
        {
            // This is the same clock the fill methods use for m_timestamp, so the difference is
            // the age of the last regular message. Example: a regular message at 10000 and a
            // talker at 11500 gives 1500, so the talker is dropped; at 12100 it gives 2100 and is
            // shown.
            long msgFrameTime = SystemClock.uptimeMillis();
            if(msgFrameTime - m_lastRegularMsg.m_timestamp > REGULAR_MSG_PERSIST_INTRV){
                // A non-empty talker text replaces anything shown, even another participant's
                // talker text.
                if(msg.m_msgText.length() > 0){
                    StatusBarMessage.cloneMsgProps(msg, m_lastStatusMsg);
                    updateStatusText(msg.m_msgText);
                }else
                    if(m_lastStatusMsg.m_type == StatusBarMessage.StatusMsgType.ActiveTalker && m_lastStatusMsg.m_partID.equals(msg.m_partID)){
                        StatusBarMessage.cloneMsgProps(msg, m_lastStatusMsg);
                        updateStatusText(msg.m_msgText);
                    }
            }
        }
    }

    private void updateStatusText(String text)
    {
		// Null text is ignored entirely. m_lastStatusMessageString is updated even without a
		// listener, which is what the sync check compares against.
		if (text != null) {
			if (m_statusBarListener != null)
				m_statusBarListener.updateStatusBar(text);
			m_lastStatusMessageString = text;
		}
    }
    
    //********************************************************
	///
	/// Inner classes
	//********************************************************

    /**
     * All message to be displayed by status bar need to be over wrapped by this class.
     */
    public static class StatusBarMessage
    {
        /**
         * Regular texts show at once, while ActiveTalker texts are gated by age and matched by
         * participant id.
         */
        enum StatusMsgType{ Regular, ActiveTalker };

        /**
         * Text part, displayed
         */
        String m_msgText;

        /**
         * Type of message
         */
        StatusMsgType m_type;

        /**
         * Time of the message arriving, must be set when each message is posted
         */
        long m_timestamp;
        
        /**
         * Participant ID
         */
        String m_partID;

        public StatusBarMessage() 
        {
            // Starts as an empty Regular message with timestamp 0, so m_lastRegularMsg does not
            // hold back talker texts until a regular message has been filled.
            clearState( );
        }

        void clearState( )
        {
            m_msgText = "";
            m_type = StatusMsgType.Regular;
            m_timestamp = 0;
            m_partID = "";
        }

        /**
         * Copies all properties from srcMsg to destMsg.
         */
        static void cloneMsgProps(StatusBarMessage srcMsg, StatusBarMessage destMsg)
        {
            // A field-by-field copy keeps m_lastStatusMsg a separate object, so refilling the
            // source message later does not change what it records as shown.
            destMsg.m_msgText = srcMsg.m_msgText;
            destMsg.m_type = srcMsg.m_type;
            destMsg.m_timestamp = srcMsg.m_timestamp;
            destMsg.m_partID = srcMsg.m_partID;
        }

        static void fillRegularMsg(StatusBarMessage dstMsg, String msgText)
        {
            if(dstMsg != null){
                // m_partID is left unchanged. m_lastRegularMsg is filled only here, so its id
                // stays the empty string set by clearState.
                dstMsg.m_type = StatusMsgType.Regular;
                dstMsg.m_msgText = msgText == null ? "" : msgText;
                // Stamping the time here is what starts the 2000 ms hold on talker texts.
                dstMsg.m_timestamp = SystemClock.uptimeMillis();
            }
        }

        static void fillTalkingMsg(StatusBarMessage dstMsg, String msgText, String partID)
        {
            // A null participant id leaves the message unchanged, including its old text and
            // timestamp.
            if(dstMsg != null && partID != null){
                dstMsg.m_type = StatusMsgType.ActiveTalker;
                dstMsg.m_msgText = msgText == null ? "" : msgText;
                dstMsg.m_timestamp = SystemClock.uptimeMillis();
                dstMsg.m_partID = partID;
            }
        }
    
    }
    
}
