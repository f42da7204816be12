/*
 * Tracks one client session of a conference and turns its protocol callbacks into application
 * events. The constructor registers the object as listener on the session and on its property bag.
 * Property define, update and remove events clear pending timeouts in the communication manager
 * and are passed to the conference-participant listener, and an audio connection status of
 * disconnected marks the participant as gone. Incoming application messages with client-answer
 * requests or results become local broadcasts and conference acceptance settings. clean removes
 * the registrations and drops the listener and manager references.
 */
package com.rendavo.android.mobileassistant.models.communication;

import android.content.Intent;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.rendavo.android.mobileassistant.models.AppClass;
import com.rendavo.android.mobileassistant.models.ConferenceParticipant;
import com.rendavo.android.mobileassistant.models.MeetingControl;
import com.rendavo.android.mobileassistant.models.ParticipantManager;
import com.rendavo.android.mobileassistant.models.VoipManager;

import daldario.log.Logger;
import daldario.atlas3ccl.ClientSession;
import daldario.atlas3ccl.ClientSessionListener;
import daldario.atlas3ccl.Property;
import daldario.atlas3ccl.PropertyBag;
import daldario.atlas3ccl.PropertyBagListener;
import daldario.atlas3ccl.PropertyMap;
import daldario.atlas3ccl.Session;
import daldario.atlas3ccl.protocol.ApplicationMessage;
import daldario.atlas3ccl.protocol.EvtCxt;
import daldario.atlas3ccl.protocol.Reason;
import daldario.atlas3ccl.protocol.Result;
import daldario.atlas3ccl.protocol.Tid;

import java.util.List;
import java.util.Map;

/**
 * Implements both the session listener and the property-bag listener, so one instance receives the
 * message, leave and property callbacks for the session it was built with.
 */
public class ParticipantHandler
    implements ClientSessionListener, PropertyBagListener
{
	/**
	 * Receives participant updates, removals and leaves. It is null until
	 * setConferenceParticipantListener is called and again after clean, and every forward checks
	 * it for null first.
	 */
	private MessageControl.IConferenceParticipantNotifications m_listener;
	/**
	 * Captured at construction; clean compares against it to decide whether the session it is
	 * given is the one this handler registered with.
	 */
	private String m_clientSessionID = null;
	private ClientSession m_clientSession = null;
	/**
	 * Taken from the singleton when the handler is created and used to clear pending operation
	 * timeouts when matching property events or answers arrive; clean sets it to null.
	 */
	private CommunicationManager m_commManager = CommunicationManager.getInstance();
	private MeetingControl m_meetingControl = MeetingControl.getInstance();
	/**
	 * Public and never assigned in this class; cancelCallback cancels whatever timer has been
	 * stored here.
	 */
	public CountDownTimer timer;
	/**
	 * Bound to the main looper, so runnables posted through getHandler run on the UI thread.
	 */
	private final Handler m_handler = new Handler(Looper.getMainLooper());
	private Runnable m_runnable;
	private boolean run = true;
	private LocalBroadcastManager m_localBroadcastManager;

    /**
     * Registers on both the session and its property bag right away, so callbacks can arrive
     * before a listener is set. Those callbacks still clear timeouts and log, but forward nothing
     * because the listener is null.
     */
    public ParticipantHandler(ClientSession clientSession){
        m_clientSession = clientSession;
        m_clientSessionID = m_clientSession.getId();
        m_clientSession.addListener(this);
        m_clientSession.getProperyBag().addListener(this);
        // Broadcasts go through the app-wide LocalBroadcastManager, so they reach only receivers
        // registered in this process.
        m_localBroadcastManager = LocalBroadcastManager.getInstance(AppClass.getInstance());
    }

    public String getClientSessionID(){
        return m_clientSessionID;
    }
    public CountDownTimer getTimer () {
    	return timer;
    }

    public Handler getHandler() {
    	return m_handler;
    }
    public Runnable getRunnable() {
    	return m_runnable;
    }
    public void setRunnable(Runnable runnable) {
    	m_runnable = runnable;
    }
    /**
     * Clears the run flag and stops the stored timer; when no timer has been set, that step is
     * skipped.
     */
    public void cancelCallback(){
    	run = false;
    	if (timer != null) {
    		timer.cancel();
    	}
    }
    /**
     * Listeners are removed only when the given session has the same id as the one registered in
     * the constructor. A null or different session leaves both registrations in place, but the
     * listener and communication manager references are cleared in every case.
     */
    public void clean(ClientSession clientSession){
        if ((clientSession != null)&&(clientSession.getId().equals(m_clientSessionID))) {
            clientSession.removeListener(this);
            clientSession.getProperyBag().removeListener(this);
        }
        m_listener = null;
        m_commManager = null;
    }
	public void setConferenceParticipantListener(MessageControl.IConferenceParticipantNotifications listener)
	{
        m_listener = listener;
	}
    private final static String className = "ParticipantHandler";
    /**
     * Tag lists passed to the logger. DEBUG_TAGS is checked with isLoggable before parameter
     * arrays are built, so disabled debug logging allocates nothing; INFO_TAGS carries the audio
     * reason and disconnect messages.
     */
    private final static String DEBUG_TAGS[] = { className, "mm.start.debug", "mm.debug" };
    private final static String INFO_TAGS[] = { className, "mm.start.info", "mm.info" };

    /**
     * Clears the property's pending timeout. It sends a restart broadcast if a property of the
     * local participant arrives while VoIP waits to reconnect, and on success it forwards the new
     * property to the listener.
     */
    public void onPropertyDefined(EvtCxt evtCxt,
                                  Result result,
                                  Property Prop,
                                  PropertyBag propBag)
    {
        // The timeout is removed before the result is checked, so a failed definition still clears
        // its pending entry. The transaction id, property name and audio-mute name are passed for
        // the manager to match.
        Tid tid = evtCxt.getTransactionId();

        //remove the property from timeout
        m_commManager.checkAndRemoveTimeout(tid,
                                            Prop.getName(),
                                            "client.audio.mute");

        // Any exception from the VoIP manager is swallowed and treated as not waiting, so the
        // restart broadcast below is skipped.
        boolean isWaitingForReconnect = false;
        try {
            isWaitingForReconnect = VoipManager.getInstance().getIsWaitingForReconnect();
        } catch (Exception e) {
        }

        // Fires only when the bag owner's id equals the local participant's PID. For example,
        // during a pending reconnect, a property defined on a remote participant's bag sends
        // nothing.
        if (isWaitingForReconnect && MeetingControl.getInstance().getParticipantManager().getLocalParticipant().getPID().equals(propBag.getOwner().getId())) {

            Intent intent = new Intent("com.rendavo.android.mobileassistant.atlas_restart");
            m_localBroadcastManager.sendBroadcast(intent);
        }

        if (result.isSuccess()) {
            if (Logger.defaultLogger.isLoggable(DEBUG_TAGS)) {
                Object params[] = { propBag.getOwner().getId(),
                                    result,
                                    Prop,
                                    propBag };
                Logger.defaultLogger.log(DEBUG_TAGS, "{0} onPropertyDefined result={1} prop={2} propBag={3}", params);
            }
            if(m_listener != null)
            {
                // Compares the exact runtime class instead of using instanceof, so owners of any
                // other type, including subclasses of ClientSession, are not forwarded.
                Class<?> ownerType = propBag.getOwner().getClass();
                if (ownerType.equals(ClientSession.class)) {
                    ClientSession clientSession = (ClientSession) propBag.getOwner();
                    m_listener.onParticipantUpdate(clientSession, propBag, Prop);
                }
            }
        }
    }
    /**
     * Matches the success path of onPropertyDefined with no timeout or reconnect handling, and
     * reports the removed property to the listener.
     */
    public void onPropertyRemoved(EvtCxt evtCxt,
                                  Result result,
                                  Property Prop,
                                  PropertyBag propBag)
    {
        if (result.isSuccess()) {
            if (Logger.defaultLogger.isLoggable(DEBUG_TAGS)) {
                Object params[] = { propBag.getOwner().getId(),
                                    result,
                                    Prop,
                                    propBag };
                Logger.defaultLogger.log(DEBUG_TAGS, "{0} onPropertyRemoved result={1} prop={2} propBag={3}", params);
            }
            if(m_listener != null)
            {
                Class<?> ownerType = propBag.getOwner().getClass();
                if (ownerType.equals(ClientSession.class)) {
                    ClientSession clientSession = (ClientSession) propBag.getOwner();
                    m_listener.onParticipantPropertyRemoved(clientSession, Prop);
                }
            }
        }
    }
    /**
     * Clears the timeout and forwards successful updates like onPropertyDefined, then checks the
     * audio connection status property separately. That second step runs even when the result is
     * not a success.
     */
    public void onPropertyUpdated(EvtCxt evtCxt,
                                  Result result,
                                  Property Prop,
                                  PropertyBag propBag)
    {
		Tid tid = evtCxt.getTransactionId();
        m_commManager.checkAndRemoveTimeout(tid,
                                            Prop.getName(),
                                            "client.audio.mute");

        if (result.isSuccess()) {
            if (Logger.defaultLogger.isLoggable(DEBUG_TAGS)) {
                Object params[] = { propBag.getOwner().getId(),
                                    result,
                                    Prop,
                                    propBag };
                Logger.defaultLogger.log(DEBUG_TAGS, "{0} onPropertyUpdated result={1} prop={2} propBag={3}", params);
            }
            if(m_listener != null)
            {
                Class<?> ownerType = propBag.getOwner().getClass();
                if (ownerType.equals(ClientSession.class)) {
                    ClientSession clientSession = (ClientSession) propBag.getOwner();
                    m_listener.onParticipantUpdate(clientSession, propBag, Prop);
                }
            }
		}

        // Only a map value of the audio connection status is examined; a null or non-map value is
        // ignored. Inside the map, both the reason and status entries are optional.
        if (Prop.getName().equals("client.audio.connection.status")) {

            Object oValue = Prop.getValue();
            if ((oValue != null) && (oValue instanceof PropertyMap)) {

                PropertyMap pm =(PropertyMap)oValue;
                String propertyBagOwnerID = propBag.getOwner().getId();
                String reason = null;
                MessageControl.client_audio_connection_status_new audioConnectionStatus = null;

                if (pm.getProperty("reason")!= null) {
                    reason = (String) pm.getProperty("reason").getValue();
                    Logger.defaultLogger.log(DEBUG_TAGS,"client connection reason received --> "+reason);
                }
                if (pm.getProperty("status")!= null) {
                    // The status string is converted to the enum. Without a status entry the value
                    // stays null, and no disconnect handling takes place.
                    audioConnectionStatus = MessageControl.clientAudioConnectionStatusNew(((String)pm.getProperty("status").getValue()));
                    Logger.defaultLogger.log(DEBUG_TAGS,"client connection status received --> "+audioConnectionStatus);
                }
                Logger.defaultLogger.log(DEBUG_TAGS,"the participant {0}",propertyBagOwnerID);
                Logger.defaultLogger.log(DEBUG_TAGS,"the audio connection status is {0}",audioConnectionStatus);
                if (reason != null) Logger.defaultLogger.log(INFO_TAGS, "the audio reason is {0}", reason);
                //check if the connection status is disconnected
                if (audioConnectionStatus != null) {
                    // A disconnect is acted on only when VoIP is not waiting to reconnect. During
                    // a pending reconnect, the participant keeps its stored status and no leave is
                    // reported.
                    if (audioConnectionStatus.equals(MessageControl.client_audio_connection_status_new.DISCONNECTED)) {
                        boolean isWaitingForReconnect = VoipManager.getInstance().getIsWaitingForReconnect();
                        // Looked up by the bag owner's id before the reconnect check, but used
                        // only on the non-reconnect path.
                        ConferenceParticipant disconnectedParticipant = MeetingControl.getInstance().getParticipantManager().getParticipant(propertyBagOwnerID);
                        if (!isWaitingForReconnect) {
                            Logger.defaultLogger.log(INFO_TAGS,"disconnecting {0}",propertyBagOwnerID);
                            // The stored status is set before the listener is told, so the
                            // participant already reads as disconnected when onParticipantLeave
                            // runs.
                            disconnectedParticipant.setAudioConnectionStatus(MessageControl.client_audio_connection_status_new.DISCONNECTED);

                            // Resolved through the shared session by the bag owner's id, so the
                            // leave names the participant whose bag changed, not necessarily this
                            // handler's own session.
                            ClientSession cs = m_clientSession.getAtlas().getSession().getClientSession(propertyBagOwnerID);
                            if(m_listener != null) {
                                m_listener.onParticipantLeave(cs);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Nothing is done for a leave, successful or not; in this class, onParticipantLeave is reached
     * only from the audio disconnect path in onPropertyUpdated.
     */
    public void onLeaveSession(EvtCxt evtCxt, Session session, ClientSession clientSession, Result result, Reason reason) {
        if (result.isSuccess()) {
        }
    }
    public void onMessageSent(EvtCxt evtCxt, ClientSession clientSession, ApplicationMessage applicationMessage, Result result) {
        // Sent messages are only logged; no timeout or listener work follows.
        Logger.defaultLogger.log(DEBUG_TAGS, "{0}: onMessageSent:={1}", clientSession.getId(), applicationMessage);

    }
    public void onPropertyPermissionUpdated(EvtCxt evtCxt, Result result, Property property, PropertyBag bag) {

    }
    /**
     * Reads the first element of a list payload as a key map and handles two independent entries.
     * An answer result clears its timeout and broadcasts the outcome; an incoming request is
     * broadcast only when the conference settings allow it. Both are processed when one message
     * holds both, and a payload that is not a list of maps is ignored.
     */
    public void onRecvMessage(EvtCxt evtCxt, ClientSession clientSession, ApplicationMessage applicationMessage) {
        Logger.defaultLogger.log(DEBUG_TAGS, "{0}: onRecvMessage:={1}", clientSession.getId(), applicationMessage);

        Object body = applicationMessage.getMsg().getPayload();
        if (body instanceof List<?>) {
            List<?> payload = (List<?>)body;
            Object obj = payload.get(0);
            if (obj instanceof Map<?,?>) {
                Map<String, Object> bodyMap = (Map<String, Object>) obj;
                Map<String, Object> answeredMap = (Map<String, Object>) bodyMap.get("session.request_client_answer.result");

                if (null != answeredMap) {
                    String destID = (String)answeredMap.get("destid");
                    String ownerID = (String)answeredMap.get("srcid");
                    // Read as Integer and unboxed. The branches below choose a broadcast from
                    // these two numbers; any combination not listed only logs and clears the
                    // timeout.
                    int requestID = (Integer)answeredMap.get("reqid");
                    int answerID = (Integer)answeredMap.get("answerid");
                    Logger.defaultLogger.log(DEBUG_TAGS, "Participant Approved {0} received {1} approved by {2}", destID, answerID, ownerID);
                    // The pending request's timeout is cleared with this event's transaction id
                    // before any broadcast is sent.
                    Tid tid = evtCxt.getTransactionId();
                    m_commManager.checkAndRemoveTimeout(tid,
                                                        "session.request_client_answer",
                                                        "session.request_client_answer");

                    // request 3 is video, request 4 is app share
                    if (requestID == 3) {
                        // An answer of 1 broadcasts a result of 1 and stores video acceptance 1.
                        // An answer of 0 broadcasts a result of 0 and stores acceptance 2, so the
                        // stored value is not the answer itself.
                        if (answerID == 1) {
                            Intent intent = new Intent("session.request_client_answer.result");
                            Logger.defaultLogger.log(DEBUG_TAGS, "participant video approved: {0} {1}", ownerID, answerID);
                            intent.putExtra("com.rendavo.android.mobileassistant.participant_id_extra", destID);
                            intent.putExtra("com.rendavo.android.mobileassistant.moderator_id_extra", ownerID);
                            intent.putExtra("com.rendavo.android.mobileassistant.user_feature_request_result", 1);
                            intent.putExtra("com.rendavo.android.mobileassistant.user_video_approved", true);
                            m_localBroadcastManager.sendBroadcast(intent);
                            MeetingControl.getInstance().getConference().setVideoAccaptance(1);
                        } else if (answerID == 0) {
                            Intent intent = new Intent("session.request_client_answer.result");
                            intent.putExtra("com.rendavo.android.mobileassistant.participant_id_extra", destID);
                            intent.putExtra("com.rendavo.android.mobileassistant.moderator_id_extra", ownerID);
                            intent.putExtra("com.rendavo.android.mobileassistant.user_feature_request_result", 0);
                            intent.putExtra("com.rendavo.android.mobileassistant.user_video_approved", true);
                            m_localBroadcastManager.sendBroadcast(intent);
                            MeetingControl.getInstance().getConference().setVideoAccaptance(2);
                        } else if (answerID == 2) {
                            Logger.defaultLogger.log(DEBUG_TAGS, "participant  added to video installing Shell: {0} {1}", destID, answerID);
                        } else if (answerID == 4) {
                            Intent intent = new Intent("session.request_client_answer.result");
                            intent.putExtra("com.rendavo.android.mobileassistant.participant_id_extra", destID);
                            intent.putExtra("com.rendavo.android.mobileassistant.user_video_approved", false);
                            intent.putExtra("com.rendavo.android.mobileassistant.user_video_request_timeout", true);
                            m_localBroadcastManager.sendBroadcast(intent);
                        } else if (answerID == 8) {
                            Intent intent = new Intent("session.request_client_answer.result");
                            Logger.defaultLogger.log(DEBUG_TAGS, "participant video cancelled: {0} {1}", ownerID, answerID);
                            intent.putExtra("com.rendavo.android.mobileassistant.participant_id_extra", ownerID);
                            intent.putExtra("com.rendavo.android.mobileassistant.user_video_approved", false);
                            intent.putExtra("com.rendavo.android.mobileassistant.user_added_to_video_cancel", true);
                            m_localBroadcastManager.sendBroadcast(intent);
                        }
                    } else if (requestID == 4){
                        // Follows the video pattern, but instead of storing an acceptance value it
                        // sets the local participant's share approval: true for answer 1, false
                        // for answer 0. The flag is set before the broadcast, so receivers see the
                        // updated participant.
                        if (answerID == 1) {
                            Logger.defaultLogger.log(DEBUG_TAGS, "participant  added to app share: {0} {1}", destID, answerID);
                            Intent intent = new Intent("session.request_client_answer.result");
                            intent.putExtra("com.rendavo.android.mobileassistant.participant_id_extra", destID);
                            intent.putExtra("com.rendavo.android.mobileassistant.moderator_id_extra", ownerID);
                            intent.putExtra("com.rendavo.android.mobileassistant.user_feature_request_result", 1);
                            intent.putExtra("com.rendavo.android.mobileassistant.user_added_to_appshare_room", true);

                            ParticipantManager m = MeetingControl.getInstance().getParticipantManager();
                            // If there is no participant manager, the approval flag is left
                            // untouched but the broadcast is still sent.
                            if (null != m) {
                                ConferenceParticipant p = m.getLocalParticipant();
                                p.setIsApprovedForShare(true);
                            }
                            m_localBroadcastManager.sendBroadcast(intent);

                        } else if (answerID == 0) {
                            Intent intent = new Intent("session.request_client_answer.result");
                            intent.putExtra("com.rendavo.android.mobileassistant.participant_id_extra", destID);
                            intent.putExtra("com.rendavo.android.mobileassistant.moderator_id_extra", ownerID);
                            intent.putExtra("com.rendavo.android.mobileassistant.user_feature_request_result", 0);
                            intent.putExtra("com.rendavo.android.mobileassistant.user_added_to_appshare_room", true);

                            ParticipantManager m = MeetingControl.getInstance().getParticipantManager();
                            if (null != m) {
                                ConferenceParticipant p = m.getLocalParticipant();
                                p.setIsApprovedForShare(false);
                            }
                            m_localBroadcastManager.sendBroadcast(intent);

                        } else if (answerID == 2) {
                            Logger.defaultLogger.log(DEBUG_TAGS, "participant  added to app share installing Shell: {0} {1}", destID, answerID);
                        } else if (answerID == 4) {
                            Logger.defaultLogger.log(DEBUG_TAGS, "participant app share timeout: {0} {1}", destID, answerID);
                            Intent intent = new Intent("session.request_client_answer.result");
                            intent.putExtra("com.rendavo.android.mobileassistant.participant_id_extra", destID);
                            intent.putExtra("com.rendavo.android.mobileassistant.user_added_to_appshare_room", false);
                            intent.putExtra("com.rendavo.android.mobileassistant.user_added_to_appshare_timeout", true);
                            m_localBroadcastManager.sendBroadcast(intent);
                        } else if (answerID == 8) {
                            Logger.defaultLogger.log(DEBUG_TAGS, "participant app share cancelled: {0} {1}", ownerID, answerID);
                            Intent intent = new Intent("session.request_client_answer.result");
                            intent.putExtra("com.rendavo.android.mobileassistant.participant_id_extra", ownerID);
                            intent.putExtra("com.rendavo.android.mobileassistant.user_added_to_appshare_room", false);
                            intent.putExtra("com.rendavo.android.mobileassistant.user_added_to_appshare_cancel", true);
                            m_localBroadcastManager.sendBroadcast(intent);
                        }
                    }
                }
                // Handled after the answer entry of the same map and independently of it.
                Map<String, Object> requestMap = (Map<String, Object>) bodyMap.get("session.request_client_answer");
                if (requestMap != null) {
                    String destID = (String)requestMap.get("destid");
                    String ownerID = (String)requestMap.get("srcid");
                    String requestorID = (String)requestMap.get("requestor");

                    int requestID = (Integer) requestMap.get("reqid");

                    if (requestID == 4) {
                        int onDemand = MeetingControl.getInstance().getConference().getAppshareOnDemand();
                        int acceptance = MeetingControl.getInstance().getConference().getAppshareAcceptance();
                        // App-share requests are broadcast when on-demand is above 1 or acceptance
                        // is below 3. For example, on-demand 1 with acceptance 3 sends nothing,
                        // while on-demand 1 with acceptance 2 broadcasts.
                        if (onDemand > 1 || acceptance < 3) {
                            Logger.defaultLogger.log(DEBUG_TAGS, "participant  requests app share: {0} {1} {2}", ownerID, destID, requestID);
                            Intent intent = new Intent("session.request_client_answer");
                            intent.putExtra("com.rendavo.android.mobileassistant.participant_id_extra", destID);
                            intent.putExtra("com.rendavo.android.mobileassistant.request_id_extra", requestID);
                            m_localBroadcastManager.sendBroadcast(intent);
                        }
                    } else if (requestID == 2) {
                        Logger.defaultLogger.log(DEBUG_TAGS, "participant requests promote: {0}", ownerID);
                        Intent intent = new Intent("session.request_client_answer");
                        intent.putExtra("com.rendavo.android.mobileassistant.participant_id_extra", destID);
                        intent.putExtra("com.rendavo.android.mobileassistant.request_id_extra", 4);

                        m_localBroadcastManager.sendBroadcast(intent);
                    } else if (requestID == 3) {
                        int onDemand = MeetingControl.getInstance().getConference().getVideoOnDemand();
                        int acceptance = MeetingControl.getInstance().getConference().getVideoAcceptance();
                        Logger.defaultLogger.log(DEBUG_TAGS, "participant  requests video: {0} {1} {2}", ownerID, destID, requestID);
                        Logger.defaultLogger.log(DEBUG_TAGS, "participant  requests video: on demand {0}", onDemand);
                        Logger.defaultLogger.log(DEBUG_TAGS, "participant  requests video: acceptance {0}", acceptance);
                        // Video requests need both conditions: on-demand above 1 and acceptance
                        // below 1. On-demand 2 with acceptance 0 broadcasts; on-demand 2 with
                        // acceptance 1, or on-demand 1, sends nothing.
                        if (onDemand > 1) {
                            if (acceptance < 1) {
                                Intent intent = new Intent("session.request_client_answer");
                                intent.putExtra("com.rendavo.android.mobileassistant.participant_id_extra", destID);
                                intent.putExtra("com.rendavo.android.mobileassistant.request_id_extra", requestID);
                                m_localBroadcastManager.sendBroadcast(intent);
                            }
                        }
                    }
                }
            }
        }
    }
}
