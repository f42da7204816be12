/*
 * Defines string constants used as log keywords, each value being the constant's name in lower
 * case prefixed with "ccl."; for example, WARNING is "ccl.warning", the keyword ClientType passes
 * to Logger.log.
 */
package daldario.atlas3ccl;

/**
 * Log Key Word List used by Atlas 3 CCL. <br>
 * To use it import it statically
 * 
 * <pre>
 * import static daldario.atlas3ccl.LKW.*;
 * </pre>
 */
public class LKW {
  
  /**
   * The values are plain strings, so they can be passed wherever a log keyword is expected and
   * compared with equals.
   */
  public static final String ACK = "ccl.ack";
  public static final String ALERT = "ccl.alert";
  public static final String CONFIG = "ccl.config";
  public static final String CRITICAL = "ccl.critical";
  public static final String DEBUG = "ccl.debug";
  public static final String EMERGENCY = "ccl.emergency";
  public static final String ERROR = "ccl.error";
  public static final String EXCEPTION = "ccl.exception";
  public static final String FRAMEORDER_ERROR = "ccl.frameorder_error";
  public static final String INFO = "ccl.info";
  public static final String METHOD_ENTER = "ccl.method_enter";
  public static final String METHOD_EXIT = "ccl.method_exit";
  public static final String NOTICE = "ccl.notice";
  public static final String PING = "ccl.ping";
  public static final String RECV_THREAD = "ccl.recv_thread";
  public static final String SEND_THREAD = "ccl.send_thread";
  public static final String TIMEMONITOR_THREAD = "ccl.timemonitor_thread";
  public static final String WARNING = "ccl.warning";

}
