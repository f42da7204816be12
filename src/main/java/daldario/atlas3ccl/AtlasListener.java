package daldario.atlas3ccl;

import daldario.util.Listener;
import daldario.atlas3ccl.protocol.EvtCxt;
import daldario.atlas3ccl.protocol.Result;

/**
 * AtlasListener
 */
public interface AtlasListener extends Listener {
  
  /**
   * should be called when a session is correctly established
   */
  public void onSessionConnect(EvtCxt cxt, Result result, Session session, ClientSession clientSession);
  
  /**
   * should be called in case an error happens
   * @param cxt
   * @param result
   */
  public void onError(EvtCxt cxt, Result result);
  
} //--- AtlasListener
