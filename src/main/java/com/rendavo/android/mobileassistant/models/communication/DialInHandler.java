package com.rendavo.android.mobileassistant.models.communication;

import com.rendavo.android.mobileassistant.models.ValidationManagerResponse;
import com.rendavo.android.mobileassistant.models.validation.ValidationManager;

import daldario.log.Logger;
import daldario.atlas3ccl.Atlas;
import daldario.atlas3ccl.Property;
import daldario.atlas3ccl.PropertyBag;
import daldario.atlas3ccl.PropertyBagListener;
import daldario.atlas3ccl.protocol.ApplicationMessage;
import daldario.atlas3ccl.protocol.EvtCxt;
import daldario.atlas3ccl.protocol.Result;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * This class is primarily responsible for building the dial-in string used to
 * join the meeting's audio conference, and subsequently listen for property events
 * that indicate the client has connected to the session.
 */
public class DialInHandler implements PropertyBagListener {

    /**
     * Control status for moderator and participant dial-in.  "None" indicates the
     * dial-in process hasn't started yet, and "Done" indicates it has been successfully completed.
     */
    public static enum DialInStatus {
        Failed,
        None,
        Connecting,
        Synced,
        Done
    }

    private final static int SECS_TO_WAIT = 60; //used to determine if we should assume we are connected assuming there is no callback stating otherwise
    private final static int THREADS_IN_POOL = 1; //only single thread will be used.

    /**
     * The fallback task runs on this single pool thread rather than the caller's, and m_status is
     * volatile so that thread sees the latest value.
     */
    volatile ScheduledThreadPoolExecutor m_scheduledExecutor = new ScheduledThreadPoolExecutor(THREADS_IN_POOL);

    private volatile Atlas m_atlas = null;
    private MessageControl.IDialInNotifications m_listener = null;           //moderator (or participant) event listener
    private volatile DialInStatus m_status = DialInStatus.None;    //tracks the dial-in state
    private boolean m_isOfflineDialIn = false;                //when set, dial-in requests do not wait for connection events
    private String m_userPhoneNumber = null;
    private String m_webSyncId = null;
    private String m_PACCode = ""; // primary PAC code
    private String m_PACCode2 = ""; // secondary PAC code

    private final static String className = DialInHandler.class.getSimpleName();
    private final static String[] DEBUG_TAGS = { className, "mm.start.debug", "mm.debug" };
    private final static String[] INFO_TAGS = { className, "mm.start.info", "mm.info" };
    private final static String[] WARNING_TAGS = { className, "mm.start.warn", "mm.warning" };

    public DialInHandler(Atlas atlas) {
        this.m_atlas = atlas;
    }

    /**
     * Clean up the handler
     */
    public synchronized void clean() {
        m_status = DialInStatus.None;
        // shutdownNow cancels a pending fallback task. The executor takes no new tasks afterwards
        // and m_atlas becomes null, so a cleaned handler cannot serve another dial-in request.
        m_scheduledExecutor.shutdownNow();
        if(m_atlas != null) {
            if(m_atlas.getClientSession() != null  && m_atlas.getClientSession().getProperyBag() != null) {
                m_atlas.getClientSession().getProperyBag().removeListener(this);
            }
            m_atlas = null;
        }
    }

    /**
     * Builds the dial string from fixed patterns, where each comma is a dial pause and each code
     * ends with "#". A null participantCode counts as empty. A non-empty moderatorCode needs
     * non-null paccode1 and paccode2.
     */
    private static String createDialInString(String uanumber, String conferencePin, String moderatorCode, String participantCode, String paccode1, String paccode2){
        if(participantCode==null) {
            participantCode ="";
        }
        boolean isRemovePauseEnabled = true;
        // With no token data for this pin, pause removal stays on.
        ValidationManagerResponse response = ValidationManager.getInstance().getTokenData(conferencePin);
        if(response !=null) {
            isRemovePauseEnabled = response.getRemovePauseEnabled();
        }

        String dialString = null;
        // With pause removal, the moderator code follows the pin's "#" directly as "#*". Without
        // it, two pauses go in between. For example, number 100, pin 22 and moderator 33 give
        // "100,,,22#*33#,,,1" or "100,,,22#,,*33#,,,1".
        if (isRemovePauseEnabled == true){
                if(moderatorCode !=null && moderatorCode.length() > 0 && participantCode.equals("") && paccode1.equals("")){
                 dialString = String.format("%s,,,%s#*%s#,,,1", uanumber,conferencePin,moderatorCode);
                }
                else if(moderatorCode !=null && moderatorCode.length() > 0 && participantCode.length() > 0 && paccode1.equals("")){
                 dialString = String.format("%s,,,%s#*%s#,,,%s#,,,1", uanumber,conferencePin,moderatorCode,participantCode);
                }
                else if(moderatorCode !=null && moderatorCode.length() > 0 && participantCode.equals("") && paccode1.length() > 0
                        && paccode2.equals("")) {
                 // PAC codes are preceded by four pauses rather than three, and every moderator
                 // pattern ends with ",,,1".
                 dialString = String.format("%s,,,%s#*%s#,,,,%s#,,,1", uanumber,conferencePin,moderatorCode,paccode1);
                }
                else if(moderatorCode !=null && moderatorCode.length() > 0 && participantCode.equals("") && paccode1.length() > 0
                        && paccode2.length() > 0) {
                 dialString = String.format("%s,,,%s#*%s#,,,,%s#,,,,%s#,,,1", uanumber,conferencePin,moderatorCode,paccode1,paccode2);
                }
                else if(moderatorCode !=null && moderatorCode.length() > 0 && participantCode.length() > 0 && paccode1.length() > 0
                        && paccode2.equals("")) {
                 // With both participant and PAC codes, the participant block ends in ",,,1"
                 // before the PAC block starts.
                 dialString = String.format("%s,,,%s#*%s#,,,%s#,,,1,,,,%s#,,,1", uanumber,conferencePin,moderatorCode,participantCode,paccode1);
                }
                else if(moderatorCode !=null && moderatorCode.length() > 0 && participantCode.length() > 0 && paccode1.length() > 0
                        && paccode2.length() > 0) {
                 dialString = String.format("%s,,,%s#*%s#,,,%s#,,,1,,,,%s#,,,,%s#,,,1", uanumber,conferencePin,moderatorCode,participantCode,paccode1,paccode2);
                }
                else if(moderatorCode !=null && (moderatorCode.length() > 0 || participantCode.equals(""))) {
                 dialString = String.format("%s,,%s#", uanumber,conferencePin);
                }
                else {
                 // Also reached whenever moderatorCode is null. The participant code follows six
                 // pauses.
                 dialString = String.format("%s,,,%s#,,,,,,%s#", uanumber,conferencePin,participantCode);
                }
            }

            else{
                    // Same patterns as above, with ",," inserted between the pin's "#" and the
                    // "*".
                    if(moderatorCode !=null && moderatorCode.length() > 0 && participantCode.equals("") && paccode1.equals("")){
                     dialString = String.format("%s,,,%s#,,*%s#,,,1", uanumber,conferencePin,moderatorCode);
                    }
                    else if(moderatorCode !=null && moderatorCode.length() > 0 && participantCode.length() > 0 && paccode1.equals("")){
                     dialString = String.format("%s,,,%s#,,*%s#,,,%s#,,,1", uanumber,conferencePin,moderatorCode,participantCode);
                    }
                    else if(moderatorCode !=null && moderatorCode.length() > 0 && participantCode.equals("") && paccode1.length() > 0
                            && paccode2.equals("")) {
                     dialString = String.format("%s,,,%s#,,*%s#,,,,%s#,,,1", uanumber,conferencePin,moderatorCode,paccode1);
                    }
                    else if(moderatorCode !=null && moderatorCode.length() > 0 && participantCode.equals("") && paccode1.length() > 0
                            && paccode2.length() > 0) {
                     dialString = String.format("%s,,,%s#,,*%s#,,,,%s#,,,,%s#,,,1", uanumber,conferencePin,moderatorCode,paccode1,paccode2);
                    }
                    else if(moderatorCode !=null && moderatorCode.length() > 0 && participantCode.length() > 0 && paccode1.length() > 0
                            && paccode2.equals("")) {
                     dialString = String.format("%s,,,%s#,,*%s#,,,%s#,,,1,,,,%s#,,,1", uanumber,conferencePin,moderatorCode,participantCode,paccode1);
                    }
                    else if(moderatorCode !=null && moderatorCode.length() > 0 && participantCode.length() > 0 && paccode1.length() > 0
                            && paccode2.length() > 0) {
                     dialString = String.format("%s,,,%s#,,*%s#,,,%s#,,,1,,,,%s#,,,,%s#,,,1", uanumber,conferencePin,moderatorCode,participantCode,paccode1,paccode2);
                    }
                    else if(moderatorCode !=null && (moderatorCode.length() > 0 || participantCode.equals(""))) {
                     dialString = String.format("%s,,%s#", uanumber,conferencePin);
                    }
                    else {
                     dialString = String.format("%s,,,%s#,,,,,,%s#", uanumber,conferencePin,participantCode);
                    }
        }

        return dialString;
    }
    /**
     * Constructs and formats the proper dial-in string, dependent on whether pause removal is enabled
     * for the conference, and hands it to the listener.
     * It is not mandatory to implement the listener, however the moderator manager will not know
     * when the phone dial-in was completed.
     *
     * @param listener Dial-in event listener
     * @param uanumber Full formatted dial-in number with extension codes included
     * @param conferencePin  Conference pin
     * @param moderatorCode  Moderator authentication code
     */
    public void requestModeratorDialIn(MessageControl.IDialInNotifications listener, String uanumber, String conferencePin, String moderatorCode, String participantCode,String paccode1, String paccode2) {
        m_status = DialInStatus.None;
        m_listener = listener;
        // Kept for onSuccess, which sends them to the session. Both must be non-null when
        // moderatorCode is non-empty, because createDialInString calls equals on them.
        this.m_PACCode = paccode1;
        this.m_PACCode2 = paccode2;

        String dialString = createDialInString(uanumber,conferencePin, moderatorCode, participantCode,m_PACCode,m_PACCode2);

        //hand the dial string to the listener to trigger the dial-out
        if(m_listener != null) {
            m_listener.onDialInRequested(dialString);
        }

        // In offline mode the status stays None, no property listener is added and no timer is
        // started. Handing over the dial string is the only effect.
        if(!m_isOfflineDialIn) {
            m_status = DialInStatus.Connecting;
            if(m_atlas.getSession() != null) {
                m_atlas.getClientSession().getProperyBag().addListener(this);
            }
            // Fallback: if no connection event arrives within SECS_TO_WAIT (60 s) and the status
            // is still Connecting, success is assumed and reported as moderator with the message
            // "success". An earlier success or a cancel changes the status, so the task then does
            // nothing.
            m_scheduledExecutor.schedule(new Runnable() {
                @Override
                public void run() {
                    synchronized (DialInHandler.this) {
                        if(m_status == DialInStatus.Connecting) {
                            onSuccess("success",true);
                        }
                    }
                }
            }, SECS_TO_WAIT, TimeUnit.SECONDS);
        }
    }

    /**
     * Constructs and formats the proper dial-in string, dependent on whether pause removal is enabled
     * for the conference, and hands it to the listener.
     *
     * @param listener Dial-in event listener
     * @param uanumber Full formatted dial-in number with extension codes included
     * @param conferencePin  Conference pin
     * @param participantCode  Participant code
     */
    public void requestParticipantDialIn(MessageControl.IDialInNotifications listener, String uanumber, String conferencePin, String participantCode) {
        m_status = DialInStatus.None;
        m_listener = listener;
        // An empty moderator code leads to the last two branches of createDialInString. With an
        // empty participant code the result is "number,,pin#", otherwise
        // "number,,,pin#,,,,,,code#".
        String dialString = createDialInString(uanumber,conferencePin,"",participantCode,"","");

        //hand the dial string to the listener to trigger the dial-out
        if(m_listener != null) {
            m_listener.onDialInRequested(dialString);
        }

        if(!m_isOfflineDialIn) {
            m_status = DialInStatus.Connecting;
            if(m_atlas.getSession() != null) {
                m_atlas.getClientSession().getProperyBag().addListener(this);
            }
            // Same 60 s fallback as the moderator request; it also reports success as moderator.
            m_scheduledExecutor.schedule(new Runnable() {
                @Override
                public void run() {
                    synchronized (DialInHandler.this) {
                        if(m_status == DialInStatus.Connecting) {
                            onSuccess("success",true);
                        }
                    }
                }
            }, SECS_TO_WAIT, TimeUnit.SECONDS);
        }
    }

    /**
     * Sets the user's phone number
     *
     * @param userPhoneNumber The user's phone number
     */
    public void setUserPhoneNumber(String userPhoneNumber) {
        m_userPhoneNumber = userPhoneNumber;
    }

    /**
     *
     * @return The user's phone number
     */
    public String getUserPhoneNumber() {
        return m_userPhoneNumber;
    }


    /**
     * The client target sync id that is used to seed the Web Assistant
     *
     * @param SyncId The client sync id
     */
    public void setClientSyncId(String SyncId) {
        m_webSyncId = SyncId;
    }

    /**
     *
     * @return Web Client SyncID
     */
    public String getWebSyncId() {
        return m_webSyncId;
    }

    /**
     * Puts the handler into off-line mode: dial-in requests then only notify the listener
     * and do not wait for connection events.
     */
    public void setOfflineMode() {
        m_isOfflineDialIn = true;
    }


    /**
     * Finishes a dial-in. It sets Done, which makes a pending fallback task do nothing. It then
     * notifies the listener, stops listening to the property bag and passes both PAC codes to the
     * session. Does nothing when already Done or when m_atlas is null, as after clean(). Needs
     * the client session to be non-null.
     */
    private synchronized void onSuccess(String message,boolean isModerator) {
        if (m_status == DialInStatus.Done || m_atlas == null) {
            return;
        }
        m_status = DialInStatus.Done;
        if (m_listener != null) {
            m_listener.onDialInSucceeded(message,isModerator);
        }
        m_atlas.getClientSession().getProperyBag().removeListener(this);

        Map<String, Object> p1 = new HashMap<String, Object>();
        p1.put("value", m_PACCode);

        Map<String, Object> p2 = new HashMap<String, Object>();
        p2.put("value", m_PACCode2);

        // Each PAC code goes out as its own property whose value is a map with one "value" entry.
        // A code never set is sent as an empty string.
        Map<String, Object> props = new HashMap<String, Object>();
        props.put("session.audio.paccode",p1);
        props.put("session.audio.paccode.secondary",p2);
        try {

            Logger.defaultLogger.log(DEBUG_TAGS,"Passing PAC codes for session: {0}", m_atlas.getClientSession().getId()); //$NON-NLS-1$
            ApplicationMessage msg = m_atlas.createApplicationMessage(props, null, null);
            m_atlas.getClientSession().sendMessage(msg);
        }
        catch (Exception e)	{
            Logger.defaultLogger.logThrown(e, "{0} Failure to pass PAC codes", DEBUG_TAGS[1]); //$NON-NLS-1$
        }
    }

    //for client to manually stop the dial-in phase
    public void cancelDialIn() {
        m_status = DialInStatus.None;
        clean();
    }

    /*ATLAS CALLBACKS for dial-in*/
    @Override
    public synchronized void onPropertyDefined(EvtCxt context, Result result, Property property, PropertyBag bag) {
        String propertyName = property.getName();
        // A client.connection value of 3 reports success as moderator. The value must be an
        // Integer: the cast fails on any other type, and unboxing fails on null.
        if (propertyName.equals("client.connection") && ((Integer) property.getValue()) == 3 && m_status != DialInStatus.Done) {
            // Synced lasts only until onSuccess sets Done.
            m_status = DialInStatus.Synced;
            onSuccess("Connected",true);
        }
        // A client.audio.ready value of 1 reports success with isModerator false.
        if (propertyName.equals("client.audio.ready") && ((Integer) property.getValue()) == 1) {
            onSuccess("Connected",false);
        }
    }

    @Override
    public synchronized void onPropertyUpdated(EvtCxt context, Result result, Property property, PropertyBag bag) {
        String propertyName = property.getName();
        if (propertyName.equals("client.connection") && ((Integer) property.getValue()) == 3 && m_status != DialInStatus.Done) {
            m_status = DialInStatus.Synced;
            onSuccess("Connected",true);
        }
        if (propertyName.equals("client.audio.ready") && ((Integer) property.getValue()) == 1) {
            onSuccess("Connected",false);
        }
    }

    @Override
    public void onPropertyRemoved(EvtCxt context, Result result, Property property, PropertyBag bag) {
    }

    @Override
    public void onPropertyPermissionUpdated(EvtCxt context, Result result, Property property, PropertyBag bag) {
    }
}
