package daldario.atlas3ccl;

import daldario.util.Listener;
import daldario.atlas3ccl.protocol.ApplicationMessage;
import daldario.atlas3ccl.protocol.EvtCxt;
import daldario.atlas3ccl.protocol.Reason;
import daldario.atlas3ccl.protocol.Result;

/**
 * ClientSessionListener
 */
public interface ClientSessionListener extends Listener {
  
  /**
   * should be called when a message is received
   * @param cxt event context of the received message
   * @param you client session that receives and processes the message
   * @param appMessage message received
   */
  public void onRecvMessage(EvtCxt cxt, ClientSession you, ApplicationMessage appMessage);
  
  /**
   * should be called when a client receives acknowledge of a message that has been sent
   * @param cxt
   * @param you
   * @param msgSent message sent
   * @param result acknowledgement results
   */
  public void onMessageSent(EvtCxt cxt, ClientSession you, ApplicationMessage msgSent, Result result);
  
  /**
   * should be called when a client leaves session
   * @param cxt
   * @param session session left
   * @param you
   */
  public void onLeaveSession(EvtCxt cxt, Session session, ClientSession you, Result result, Reason reason);
  
} //--- ClientSessionListener
