/*
 * Turns chat traffic that arrives on one client session into ChatMessage and ChatNotification
 * objects and passes them to a single registered listener. The constructor subscribes to the given
 * session and remembers its ID. onRecvMessage unpacks each incoming payload and calls the
 * listener. onLeaveSession, or a direct call to clean, detaches the handler only when the session
 * with that same ID goes away. The listener can be set or replaced at any time; events that arrive
 * while it is null are parsed and then dropped.
 */
package com.rendavo.android.mobileassistant.models.communication;

import daldario.atlas3ccl.ClientSession;
import daldario.atlas3ccl.ClientSessionListener;
import daldario.atlas3ccl.Session;
import daldario.atlas3ccl.protocol.ApplicationMessage;
import daldario.atlas3ccl.protocol.EvtCxt;
import daldario.atlas3ccl.protocol.Reason;
import daldario.atlas3ccl.protocol.Result;

import java.util.List;
import java.util.Map;

public class ChatHandler implements ClientSessionListener {
    /**
     * ID of the session this handler subscribed to. It is null when no session was given or after
     * clean has run, and clean only detaches a session whose ID matches it.
     */
    private String m_clientSessionID = null;
    /**
     * The single receiver of parsed chat events; a later registration replaces the earlier one,
     * and null stops delivery.
     */
    private MessageControl.IChatNotifications m_chatListener = null;
  
    
    /**
     * Static nested class, so it can be built without a ChatHandler; every field except the read
     * flag is fixed at construction.
     */
    public static class ChatMessage {
        private long m_timestamp = 0;
        /**
         * Starts unread and only markAsRead changes it; nothing here resets it to unread.
         */
        private boolean m_hasBeenRead = false;
        private String m_sourceID = null;
        private String m_groupID = null;
        private String m_message = null;
        
        public ChatMessage(long timestamp, String sourceID, String groupID, String message) {
            m_timestamp = timestamp;
            m_sourceID = sourceID;
            m_groupID = groupID;
            m_message = message;
        }
        public long getTimeStamp() {
            return m_timestamp;
        }
        public String getSourceID() {
            return m_sourceID;
        }
        public String getGroupID() {
            return m_groupID;
        } 
        public String getMessage() {
            return m_message;
        } 
        public boolean hasBeenRead () {
            return m_hasBeenRead;
        }
        public void markAsRead () {
            m_hasBeenRead = true;
        }
        public String toString() {
            return "{ChatMessage time="+m_timestamp+" src="+m_sourceID+" grp="+m_groupID+" message="+m_message+"}";
        }
    }
  
    /**
     * Non-static inner class, so each instance needs an enclosing ChatHandler, as onRecvMessage
     * provides. The type value is copied as-is from the payload's integer field.
     */
    public class ChatNotification {
        private long m_timestamp = 0;
        private String m_sourceID = null;
        private String m_groupID = null;
        private int m_type = 0;
        
        public ChatNotification (long timestamp, String sourceID, String groupID, int type) {
            m_timestamp = timestamp;
            m_sourceID = sourceID;
            m_groupID = groupID;
            m_type = type;
        }
        public long getTimeStamp() {
            return m_timestamp;
        }
        public String getSourceID() {
            return m_sourceID;
        }
        public String getGroupID() {
            return m_groupID;
        }
        public int getType() {
            return m_type;
        }
        public String toString() {
            return "{ChatNotification time="+m_timestamp+" src="+m_sourceID+" grp="+m_groupID+" type="+m_type+"}";
        }
    }
    
    /**
     * With a null session nothing is subscribed and the stored ID stays null, so clean will never
     * match any session.
     */
    public ChatHandler(ClientSession clientSession) {
    	if (clientSession != null) {
    		clientSession.addListener(this);
    		m_clientSessionID = clientSession.getId();
    	}
    }
    
    public void registerChatListener(MessageControl.IChatNotifications listener) {
        m_chatListener = listener;
    }
    
    public String getClientSessionID () {
    	return m_clientSessionID;
    }
    
    /**
     * Removes this listener only from the session whose ID was stored. A session with a different
     * ID is ignored, and so is every session once an earlier clean has set the ID to null.
     */
    public void clean(ClientSession clientSession) {
    	if (clientSession != null) {
    		if (clientSession.getId().equals(m_clientSessionID)) {
	    		clientSession.removeListener(this);
		    	m_clientSessionID = null;
    		}
    	}
    }
    

    @Override
    public void onLeaveSession(EvtCxt op, Session session, ClientSession clientSession, Result result, Reason reason) {
    	clean(clientSession);
    }

    @Override
    public void onRecvMessage(EvtCxt op, ClientSession clientSession, ApplicationMessage msg) {
        // The expected shape is a list whose first element is a map keyed by "room.chat.message"
        // and/or "room.chat.notification", each key holding a nested map of fields.
        Object msgPayload = msg.getMsg().getPayload();
        if (msgPayload instanceof List<?>) {
            // Only the first list element is read. This line runs before the try, so the
            // IndexOutOfBoundsException from an empty list is not caught by the handler below.
            msgPayload = ((List<?>) msgPayload).get(0);
            if (msgPayload instanceof Map<?, ?>) {
                try {
                    // Both the message and the notification take their timestamp from the event
                    // context, not from the payload.
                    long timestamp = op.getTimestamp();
                    
                    Map<String, Object> msgDet = (Map<String, Object>) 
                            ((Map<String, Object>) msgPayload).get("room.chat.message");
                    if (msgDet != null) {
                        String groupID = (String)msgDet.get("group");
                        String sender = (String)msgDet.get("sender");
                        String message = (String)msgDet.get("message");
                        ChatMessage chatMessage = new ChatMessage(timestamp, sender, groupID, message);
                        if (m_chatListener != null) m_chatListener.onChatMessageReceived(chatMessage);
                    }
                    
                    // This key is checked independently of the message key, so one payload can
                    // yield both a message and a notification, with the message delivered first.
                    msgDet = (Map<String, Object>) 
                            ((Map<String, Object>) msgPayload).get("room.chat.notification");
                    if (msgDet != null) {
                        String groupID = (String)msgDet.get("group");
                        String sender = (String)msgDet.get("sender");
                        // A missing "type" unboxes null and a non-Integer value fails the cast.
                        // Either exception lands in the catch below, as does a non-String field in
                        // the message branch, which also skips this notification check.
                        int type = (Integer)msgDet.get("type");
                        ChatNotification chatNotification = new ChatNotification(timestamp, sender, groupID, type);
                        if (m_chatListener != null) m_chatListener.onChatNotificationReceived(chatNotification);
                    } 
                } catch (Exception ex) {
                    // A malformed payload is only printed, and the listener hears nothing about
                    // it.
                    ex.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onMessageSent(EvtCxt arg0, ClientSession arg1, ApplicationMessage msg, Result arg3) {
    }
}
