/*
 * Represents a client session member of an Atlas instance. It holds the listeners for session
 * events, sends application messages and a leave command through the owning Atlas queue, and hands
 * each received message to every registered listener. hasMember compares ids alone.
 */
package daldario.atlas3ccl;

import daldario.util.ArgumentChecks;
import daldario.log.Logger;
import daldario.util.ListenerRegistry;
import daldario.atlas3ccl.protocol.ApplicationMessage;
import daldario.atlas3ccl.protocol.AtlasMessage;
import daldario.atlas3ccl.protocol.CCLResult;
import daldario.atlas3ccl.protocol.EvtCxt;

import java.util.Iterator;

public class ClientSession extends Member {

  private final ListenerRegistry<ClientSessionListener> m_listeners;
  private final boolean m_bLocal;

  ClientSession(Atlas atlas, String strId, boolean bLocal) {
    super(atlas, strId);
    m_listeners = new ListenerRegistry<ClientSessionListener>();
    m_bLocal    = bLocal;
  }

  public void addListener(ClientSessionListener listener) {
    m_listeners.addListener(listener);
  }

  public void removeListener(ClientSessionListener listener) {
    m_listeners.removeListener(listener);
  }

  void fireEvent(String strMethod, Object[] aArgs) {
    m_listeners.notifyListeners(ClientSessionListener.class, strMethod, aArgs);
  }

  public boolean isLocal() {
    return m_bLocal;
  }

  @Override
  public boolean hasMember(ClientSession clientSession) {
    if (clientSession != null) {
      return getId().equals(clientSession.getId());
    }
    return false;
  }

  public CCLResult leaveSession() {
    // The leave command carries no properties, and casting null to Object[][] selects that
    // overload of createAtlasMessage.
    AtlasMessage msg = getAtlas().createAtlasMessage("cmd.leave_session",
        (Object[][]) null);
    return getAtlas().enqueueMessage(msg);
  }

  public CCLResult sendMessage(ApplicationMessage msg) {
    ArgumentChecks.checkNotNull(msg, "msg");
    return getAtlas().enqueueMessage(msg);
  }

  void fireOnRecvMessage(ApplicationMessage msg) {
    EvtCxt evtCxt = new EvtCxt(msg.getMsg());
    Iterator<ClientSessionListener> it = m_listeners.iterator();
    while (it.hasNext()) {
      ClientSessionListener listener = it.next();
      // Each listener runs inside its own try block, so a listener that throws is logged and the
      // remaining listeners still receive the message.
      try {
        listener.onRecvMessage(evtCxt, this, msg);
      }
      catch (Throwable e) {
        Logger.defaultLogger.logThrown(e);
      }

    }
  }

}
