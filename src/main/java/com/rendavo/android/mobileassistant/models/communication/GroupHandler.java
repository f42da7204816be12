/*
 * Relays events from one conference-room user group to a
 * MessageControl.IConferenceRoomNotifications listener. The constructor registers this object on
 * the group and on its property bag. Property defines and updates first pass their transaction to
 * CommunicationManager's timeout check, then, when the result succeeds, report the owner id,
 * property name and bag. clean undoes the registration and clears the listener, after which the
 * null checks drop late events.
 */
package com.rendavo.android.mobileassistant.models.communication;

import daldario.log.Logger;
import daldario.atlas3ccl.ClientSession;
import daldario.atlas3ccl.Property;
import daldario.atlas3ccl.PropertyBag;
import daldario.atlas3ccl.PropertyBagListener;
import daldario.atlas3ccl.UserGroup;
import daldario.atlas3ccl.UserGroupListener;
import daldario.atlas3ccl.protocol.EvtCxt;
import daldario.atlas3ccl.protocol.Result;
import daldario.atlas3ccl.protocol.Tid;

public class GroupHandler implements PropertyBagListener, UserGroupListener
{
  private static final String className = GroupHandler.class.getSimpleName();
  private static final String[] DEBUG_TAGS = { className , "mm.start.debug", "mm.debug" };

  /**
   * Lets clean tell whether it was given the group this object registered with.
   */
  private String m_groupID = null;
  private final CommunicationManager m_commManager = CommunicationManager.getInstance();
  private MessageControl.IConferenceRoomNotifications m_listener;

  /**
   * The group must be non-null, since its id and property bag are read here.
   */
  public GroupHandler(MessageControl.IConferenceRoomNotifications l, UserGroup group) {
    m_listener = l;
    m_groupID = group.getId();

    group.addListener(this);
    group.getProperyBag().addListener(this);
  }

  public String getGroupID() {
    return m_groupID;
  }

  /**
   * Unregisters only from a group with the stored id, but clears the listener in every case.
   */
  public void clean(UserGroup group) {
    if (group != null && group.getId().equals(m_groupID)) {
      group.removeListener(this);
      group.getProperyBag().removeListener(this);
    }
    m_listener = null;
  }

  @Override
  public void onPropertyDefined(EvtCxt msgContext, Result result, Property property, PropertyBag propertyBag)
  {
      // Runs before the result check, so even a failed define reaches checkAndRemoveTimeout with
      // its transaction id, the property name and "room.audio.state".
      Tid transId = msgContext.getTransactionId();
      m_commManager.checkAndRemoveTimeout(transId, property.getName(), "room.audio.state");

  	  if(result.isSuccess()) {
        // The log casts the bag's owner to UserGroup, so the bag must belong to a group.
        if(Logger.defaultLogger.isLoggable(DEBUG_TAGS))
          Logger.defaultLogger.log(DEBUG_TAGS, "{0} onPropertyDefined result={1} prop={2} propBag={3}", ((UserGroup)propertyBag.getOwner()).getName(), result, property, propertyBag);

        if(m_listener != null)
          m_listener.onRoomUpdate(propertyBag.getOwner().getId(), property.getName(), propertyBag);
  	  }
  }

  @Override
  public void onPropertyRemoved(EvtCxt msgContext, Result result, Property property, PropertyBag propertyBag) {
    if(result.isSuccess()) {
      if(Logger.defaultLogger.isLoggable(DEBUG_TAGS))
        Logger.defaultLogger.log(DEBUG_TAGS, "{0} onPropertyRemoved result={1} prop={2} propBag={3}", ((UserGroup)propertyBag.getOwner()).getName(), result, property, propertyBag);

      // A removal reports only the owner id and property name, with no bag.
      if(m_listener != null)
        m_listener.onRoomPropertyRemoved(propertyBag.getOwner().getId(), property.getName(), null);
    }
  }
  @Override
  public void onPropertyPermissionUpdated(EvtCxt msgContext, Result result, Property property, PropertyBag propertyBag) {
    return;
  }
  @Override
  public void onPropertyUpdated(EvtCxt msgContext, Result result, Property property, PropertyBag propertyBag)
  {
      // Same timeout handling as onPropertyDefined, also run before the result check.
      Tid transId = msgContext.getTransactionId();
      m_commManager.checkAndRemoveTimeout(transId, property.getName(),"room.audio.state");

  	  if(result.isSuccess()) {
        if(Logger.defaultLogger.isLoggable(DEBUG_TAGS))
          Logger.defaultLogger.log(DEBUG_TAGS, "{0} onPropertyUpdated result={1} prop={2} propBag={3}", ((UserGroup)propertyBag.getOwner()).getName(), result, property, propertyBag);

        if(m_listener != null)
          m_listener.onRoomUpdate(propertyBag.getOwner().getId(), property.getName(), propertyBag);
  	  }
  }


  @Override
  public void onUserGroupPermissionUpdated(EvtCxt msgContext, Result result, UserGroup userGroup) {
    return;
  }

  @Override
  public void onMemberAdded(EvtCxt msgContext, Result result, UserGroup userGroup, ClientSession session) {
    // Logged whatever the result; only a successful addition is passed on.
    if(Logger.defaultLogger.isLoggable(DEBUG_TAGS))
      Logger.defaultLogger.log(DEBUG_TAGS, "{0} onMemberAdded clientSession {1} {2}", userGroup.getName(), session.getId(), session.getProperyBag());

    if(result.isSuccess() && m_listener != null) {
      m_listener.onMemberAdded(session, userGroup);
    }
  }

  @Override
  public void onMemberRemoved(EvtCxt msgContext, Result result, UserGroup userGroup, ClientSession session) {
    // Logged for every result; only a successful removal reaches the listener.
    Logger.defaultLogger.log(DEBUG_TAGS, "onMemberRemoved {0} from {1}", session, userGroup.getName());

    if(result.isSuccess() && m_listener != null) {
      m_listener.onMemberRemoved(session, userGroup);
    }
  }
}
