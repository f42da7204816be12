/*
 * Asks the conference server, through an Atlas client session, to dial out by phone, either to
 * this client or to other participants. It turns the session property changes that follow into
 * callbacks on a MessageControl.IDialOutNotifications listener. Each request is an application
 * message whose content maps "session.audio.callparticipant" to a map of call fields. Only
 * requestDialoutSelf registers this object on the client session and its property bag and stores
 * the listener, so progress reaches onPropertyDefined and onPropertyUpdated only after that call.
 * A final success or failure reports to the listener and then calls clean, which unregisters and
 * drops the Atlas reference.
 */
package com.rendavo.android.mobileassistant.models.communication;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.rendavo.android.mobileassistant.models.AppClass;
import com.rendavo.android.mobilemeet.R;

import daldario.log.Logger;
import daldario.atlas3ccl.Atlas;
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

import java.util.HashMap;
import java.util.Map;

public class DialOutHandler implements ClientSessionListener, PropertyBagListener
{
  private static final String className = DialOutHandler.class.getSimpleName();

  /**
   * Each tag set lists the class name first, then a start-phase tag and a general tag for its
   * level.
   */
  private static final String[] DEBUG_TAGS = { className , "mm.start.debug", "mm.debug" };

  private static final String[] INFO_TAGS = { className , "mm.start.info" , "mm.info" };

  private static final String[] WARNING_TAGS = { className , "mm.start.warn", "mm.warning" };

  private static final String[] ERROR_TAGS = { className , "mm.start.error", "mm.error" };

  /**
   * Written by requestDialoutSelf and read by the property callbacks; volatile makes the stored
   * listener visible to whichever thread delivers them.
   */
  private volatile MessageControl.IDialOutNotifications m_listener;
  /**
   * Source of the client session used for sending and for listener registration; clean sets it to
   * null.
   */
  private volatile Atlas m_atlas;
  /**
   * Sent as "clientsyncid" and "displayname" in the self dial-out; both go out as null unless the
   * setters run before requestDialoutSelf.
   */
  private String m_clientSyncCode = null;
  private String m_clientName = null;

  public DialOutHandler(Atlas altas)
  {
    m_atlas = altas;
  }

  /**
   * Registration comes before the send, so status changes that follow the send can reach this
   * object. If registration throws, the listener gets "Could not contact server!" and nothing is
   * sent. Otherwise the listener hears onDialOutRequested, and then a dialme 1 message carrying
   * the caller's passcode and PACs goes out.
   */
  public void requestDialoutSelf(String phoneNumber, String secPasscode, String pac, String secPac, final MessageControl.IDialOutNotifications listener)
  {
    // Stored before the registration attempt because onFailure reports through m_listener,
    // including from the catch below.
    m_listener = listener;
    try {
      m_atlas.getClientSession().addListener(this);
      m_atlas.getClientSession().getProperyBag().addListener(this);
      listener.onDialOutRequested();
    } catch(Exception e) {
      onFailure("Could not contact server!");
      Logger.defaultLogger.logThrown(e, "{0} requestDialoutSelf() m_altas was null", WARNING_TAGS[1]);
      return;
    }

    Map<String, Object> properties = new HashMap<String, Object>();
    properties.put("phonenumber", phoneNumber);
    properties.put("dialme", 1);
    properties.put("clientsyncid", getClientSyncCode());
    properties.put("displayname", getClientName());
    properties.put("pac",pac);
    properties.put("secondary_pac", secPac);
    properties.put("sec_passcode", secPasscode);

    Map<String, Object> content = new HashMap<String, Object>();
    content.put("session.audio.callparticipant", properties);
    try {
      ApplicationMessage appMessage = m_atlas.createApplicationMessage(content, null, null);
      Logger.defaultLogger.log(DEBUG_TAGS, "sending moderator dial-out request message with phonenumber: {0}", phoneNumber);
      Tid message_result = m_atlas.getClientSession().sendMessage(appMessage).getTid();
      // A null transaction id is treated as the message never reaching the server, and it fails
      // the request with the same text as a registration error.
      if(message_result == null) {
        onFailure("Could not contact server!");
        Logger.defaultLogger.log(WARNING_TAGS, "could not contact server");
        return;
      }
    } catch (Exception e) {
      Logger.defaultLogger.logThrown(e, "Application message is null");
      onFailure(AppClass.getContext().getString(R.string.Failed));
    }

  }

  /**
   * @param phoneNumber - the participants phone number
   * @param listener - interface into message control
   */
  public void requestDialoutToParticipant(String phoneNumber, final MessageControl.IDialOutNotifications listener)
  {
    // Sends dialme 0 with only the phone number. Nothing is registered, so the listener is used
    // only if building or sending throws, and the returned Tid is not checked.
    Map<String, Object> properties = new HashMap<String, Object>();
    properties.put("phonenumber", phoneNumber);
    properties.put("dialme", 0);

    Map<String, Object> content = new HashMap<String, Object>();
    content.put("session.audio.callparticipant", properties);
    try
    {
      Logger.defaultLogger.log(DEBUG_TAGS, "sending participant dial-out request message with phonenumber: {0}", phoneNumber);
      ApplicationMessage appMessage = m_atlas.createApplicationMessage(content, null, null);
      Tid message_result = m_atlas.getClientSession().sendMessage(appMessage).getTid();
    } catch (Exception e) {
      Logger.defaultLogger.logThrown(e, "Application message is null");
      if(listener != null) {
        listener.onDialOutFailed(new Reason(-1, AppClass.getContext().getString(R.string.Failed)));
      }
    }
  }
  
  /**
   * Sends one dialme 0 request per row laid out as {name, number}. Rows that are too short or have
   * a null number are skipped, and a send that throws is only logged, so the loop goes on and no
   * listener is told. A null array returns after the info log.
   */
  public void requestDialoutParticipants(String[][] participants) {

    Logger.defaultLogger.log(INFO_TAGS, "requesting multiple participant dial-outs");
    
    if(participants == null)
      return;
    
    Tid message_result = null;
    
    // In each array, the first element is the name and the second element is the number.

    for(int i = 0; i < participants.length; i++)
    {

      if(participants[i].length < 2)
      {
        continue; // skip this array,  has bad content
      }

      String pName = participants[i][0]; // name
      String phoneNumber = participants[i][1]; // phone number

      if(phoneNumber == null)
      {
        continue; //can't call if there is no phone number
      }

      Map<String, Object> properties = new HashMap<String, Object>();
      properties.put("phonenumber", phoneNumber);
      properties.put("dialme", 0);
      // Worked cases for the fallback: "1-234" gives "234" and "1-23-45" gives "23-45". A number
      // with no hyphen is used whole, because indexOf returns -1 and the start becomes 0.
      if(pName == null || pName.length() <= 0)
      {
        // no name given, so use the part of phoneNumber after the first hyphen through the end
        pName = phoneNumber.subSequence(phoneNumber.indexOf("-")+1, phoneNumber.length()).toString();
        properties.put("displayname", pName);
      } else {
        properties.put("displayname", pName);
      }

      Map<String, Object> content = new HashMap<String, Object>();
      content.put("session.audio.callparticipant", properties);
      try
      {
        // i is zero-based, so the first row logs as "0 of n".
        if(Logger.defaultLogger.isLoggable(DEBUG_TAGS))
          Logger.defaultLogger.log(DEBUG_TAGS, "requested group participant dial-out {0} of {1} to number {2}", i, participants.length, phoneNumber);

        ApplicationMessage appMessage = m_atlas.createApplicationMessage(content, null, null);
        message_result = m_atlas.getClientSession().sendMessage(appMessage).getTid();
      } catch (Exception e)
      {
        Logger.defaultLogger.logThrown(e, "Application message is null");
      }
    }
  }

  //clean listenters etc.
  void clean() {
    // Unregisters only from a session and bag that still exist, then drops Atlas; a second call
    // finds m_atlas null and does nothing.
    if (m_atlas != null) {
      if (m_atlas.getClientSession() != null) {
        m_atlas.getClientSession().removeListener(this);
        if (m_atlas.getClientSession().getProperyBag() != null) {
          m_atlas.getClientSession().getProperyBag().removeListener(this);
        }
      }
      m_atlas = null;
    }
  }

  /**
   * After reporting, it unregisters, so later property events from this session no longer reach
   * the handler. connected is true on the client.connection and client.audio.ready paths, and on
   * the status path it comes from the phone's call state.
   */
  private void onSuccess(String success_message, boolean connected) {
    if(m_listener != null) {
      m_listener.onDialOutSucceded(success_message, connected);
    }
    clean();
  }

  /**
   * When MessageControl.reasonContainsError recognises the text as a server reason code, it is
   * mapped to a localized message; otherwise the text is passed through unchanged. Every branch
   * uses code -1 and then unregisters.
   */
  private void onFailure(String failure_message) {
    if(MessageControl.reasonContainsError(failure_message)) {
      Context c = AppClass.getContext();

      MessageControl.client_audio_connection_failed_reason reason = MessageControl.clientAudioFailedStringToEnum(failure_message);

      // BUSY has its own string. NO_ANSWER, REJECTED, BLACK_LIST and BLOCKED_NUMBER share the
      // could-not-be-reached text, and INVALID_ALPHA and INVALID_NUMBER share the
      // number-not-supported text. Every other value, including default, gets connectionFailed.
      switch(reason) {
        case BUSY:
          m_listener.onDialOutFailed(new Reason(-1, c.getString(R.string.Busy)));
          break;
        case SIT_TONE:
          m_listener.onDialOutFailed(new Reason(-1, c.getString(R.string.connectionFailed)));
          break;
        case NO_ANSWER:
          m_listener.onDialOutFailed(new Reason(-1, c.getString(R.string.CASCouldNotBeReached)));
          break;
        case REJECTED:
          m_listener.onDialOutFailed(new Reason(-1, c.getString(R.string.CASCouldNotBeReached)));
          break;
        case UNKNOWN:
          m_listener.onDialOutFailed(new Reason(-1, c.getString(R.string.connectionFailed)));
          break;
        case ECC_ERROR:
          m_listener.onDialOutFailed(new Reason(-1, c.getString(R.string.connectionFailed)));
          break;
        case ACCOUNT_ERROR:
          m_listener.onDialOutFailed(new Reason(-1, c.getString(R.string.connectionFailed)));
          break;
        case AUTH_ERROR:
          m_listener.onDialOutFailed(new Reason(-1, c.getString(R.string.connectionFailed)));
          break;
        case BLACK_LIST:
          m_listener.onDialOutFailed(new Reason(-1, c.getString(R.string.CASCouldNotBeReached)));
          break;
        case BLOCKED_NUMBER:
          m_listener.onDialOutFailed(new Reason(-1, c.getString(R.string.CASCouldNotBeReached)));
          break;
        case BRIDGE_ERROR:
          m_listener.onDialOutFailed(new Reason(-1, c.getString(R.string.connectionFailed)));
          break;
        case BRIDGE_NUMBER:
          m_listener.onDialOutFailed(new Reason(-1, c.getString(R.string.connectionFailed)));
          break;
        case INVALID_ALPHA:
          m_listener.onDialOutFailed(new Reason(-1, c.getString(R.string.StatusNumberNotSupported)));
          break;
        case INVALID_NUMBER:
          m_listener.onDialOutFailed(new Reason(-1, c.getString(R.string.StatusNumberNotSupported)));
          break;
        default:
          m_listener.onDialOutFailed(new Reason(-1, c.getString(R.string.connectionFailed)));
          break;
      }
    } else {
      m_listener.onDialOutFailed(new Reason(-1, failure_message));
    }
    clean();
  }


  /******************************************
   *
   * from 3cc to Message Control
   *
   ******************************************/


  public void onStatusChanged(String status) {
    // Intermediate progress only: unlike onSuccess and onFailure it leaves the registrations in
    // place, so later states still arrive.
    m_listener.onDialOutStatusChanged(status);
  }

  public String getClientSyncCode() {
    return m_clientSyncCode;
  }

  public void setClientSyncCode(String m_clientSyncCode) {
    this.m_clientSyncCode = m_clientSyncCode;
  }

  public String getClientName() {
    return m_clientName;
  }

  public void setClientName(String n) {
    m_clientName = n;
  }


  /******************************************
   *
   * PropertyBagListener
   *
   ******************************************/


  @Override
  public void onPropertyDefined(EvtCxt msgContext, Result result, Property property, PropertyBag propertyBag)
  {
    // A defined property counts as success when client.connection is 2 or 3 or client.audio.ready
    // is 1, with connected passed as true. client.audio.connection.status is examined only in
    // onPropertyUpdated.
    String propName = property.getName();
    Logger.defaultLogger.log(DEBUG_TAGS, "defined: {0}: {1}", propName, property.getValue());
    if(propName.equals("client.connection")) {
      // The value is cast straight to Integer, so both of these properties must carry integer
      // values.
      int state = ((Integer)property.getValue()).intValue();
      if(state == 3 || state ==2) {
        Logger.defaultLogger.log(INFO_TAGS, "defined: {0}: {1}", propName, property.getValue());
        onSuccess(AppClass.getContext().getString(R.string.Connected), true);
      }
    }
    if(propName.equals("client.audio.ready")) {
      int state = ((Integer)property.getValue()).intValue();
      if(state == 1) {
        Logger.defaultLogger.log(INFO_TAGS, "defined: {0}: {1}", propName, property.getValue());
        onSuccess(AppClass.getContext().getString(R.string.Connected), true);
      }
    }
  }

  @Override
  public void onPropertyUpdated(EvtCxt msgContext, Result result, Property property, PropertyBag propertyBag)
  {
    // Same success checks as onPropertyDefined. client.connection is tested on its own, while
    // client.audio.ready and the connection-status map form an if/else-if pair.
    String propName = property.getName();
    if(propName.equals("client.connection")) {
      int state = ((Integer)property.getValue()).intValue();
      if(state == 3 || state ==2) {
        Logger.defaultLogger.log(INFO_TAGS, "defined: {0}: {1}", propName, property.getValue());
        onSuccess(AppClass.getContext().getString(R.string.Connected), true);
      }
    }
    if(propName.equals("client.audio.ready")) {
      int state = ((Integer)property.getValue()).intValue();
      if(state == 1) {
        Logger.defaultLogger.log(INFO_TAGS, "defined: {0}: {1}", propName, property.getValue());
        onSuccess(AppClass.getContext().getString(R.string.Connected), true);
      }
    } else if(propName.equals("client.audio.connection.status")) {
      if(property != null) {
        // stays true when the call state cannot be read
        boolean connected = true;
        Context context = AppClass.getContext();
        Object prop = property.getValue();
        // The status value must be a PropertyMap; its "reason" and "status" entries are optional
        // strings read independently.
        if(prop != null && prop instanceof PropertyMap) {
          PropertyMap map = (PropertyMap) prop;
          PropertyMap.PropertyMapItem reason_item = map.getProperty("reason");
          String reason = null;
          if(reason_item != null) {
            reason = (String) map.getProperty("reason").getValue();
            Logger.defaultLogger.log(DEBUG_TAGS, "client connection reason received --> " + reason);
          }
          String status = null;
          MessageControl.client_audio_connection_status_new newStatus = null;
          PropertyMap.PropertyMapItem status_item = map.getProperty("status");
          if(status_item != null) {
            status = (String) map.getProperty("status").getValue();
            newStatus = MessageControl.clientAudioConnectionStatusNew(status);
            Logger.defaultLogger.log(DEBUG_TAGS, "client connection status received --> " + newStatus);
          }


          // connected turns false when the cellular call state is neither off-hook nor ringing.
          // Only the JOINED and COMPLETE branches use it.
          try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (TelephonyManager.CALL_STATE_OFFHOOK != tm.getCallState() &&
                TelephonyManager.CALL_STATE_RINGING != tm.getCallState()) {
              connected = false;
            }
          } catch (Exception e) {
          }

          // Progress states go to onStatusChanged and keep listening, while JOINED and COMPLETE
          // succeed. ERROR and FAILED forward the server reason, which onFailure may map to a
          // localized string. CANCELLED and DISCONNECTED fail with fixed text, and any unlisted
          // value fails with the raw status.
          if (newStatus != null) {
            switch(newStatus) {
              case ONHOLD:
                onStatusChanged(context.getString(R.string.OnHold));
                break;
              case DIALING:
                onStatusChanged(context.getString(R.string.Dialing));
                break;
              case RINGING:
                onStatusChanged(context.getString(R.string.Ringing));
                break;
              case ANSWERED:
                onStatusChanged(context.getString(R.string.Answered));
                break;
              case JOINING:
                onStatusChanged(context.getString(R.string.Joining));
                break;
              case JOINED:
                onSuccess(context.getString(R.string.Joined), connected);
                break;
              case COMPLETE:
                onSuccess(context.getString(R.string.Complete), connected);
                break;
              case ERROR:
                Logger.defaultLogger.log(DEBUG_TAGS,"sending failure reason to handler {0}", reason);
                onFailure(reason);
                break;
              case FAILED:
                Logger.defaultLogger.log(DEBUG_TAGS,"sending failure reason to handler {0}", reason);
                onFailure(reason);
                break;
              case CANCELLED:
                onFailure(context.getString(R.string.Cancelled));
                break;
              case DISCONNECTED:
                onFailure(context.getString(R.string.Disconnected));
                break;
              case DISCONNECTING:
                onStatusChanged(context.getString(R.string.Disconnecting));
                break;
              default:
                Logger.defaultLogger.log(ERROR_TAGS, "Dialout Failed with undefined error {0}.", status);
                onFailure(status);
                break;
            }
          } else if (status != null){
            Logger.defaultLogger.log(ERROR_TAGS, "Dialout Failed with undefined error {0}.", status);
            onFailure(status);
          }
        }
      }
    }

  }

  /**
   * Removals and permission changes do not affect a dial-out and are ignored.
   */
  @Override
  public void onPropertyRemoved(EvtCxt msgContext, Result result, Property property, PropertyBag propertyBag)
  {
  }

  @Override
  public void onPropertyPermissionUpdated(EvtCxt msgContext, Result result, Property property, PropertyBag propertyBag)
  {
  }

  /******************************************
   *
   * ClientSessionListener
   *
   ******************************************/

  @Override
  public void onLeaveSession(EvtCxt msgContext, Session leftSession, ClientSession session, Result result, Reason reason) {
  }

  /**
   * Session messages, like leave events, are ignored; outcomes are learned only from property
   * changes.
   */
  @Override
  public void onRecvMessage(EvtCxt msgContext, ClientSession toClientSession, ApplicationMessage message)
  {
  }

  @Override
  public void onMessageSent(EvtCxt msgContext, ClientSession fromClientSession, ApplicationMessage message, Result result)
  {
  }
}
