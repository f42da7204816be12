package daldario.common.util.properties;

/**
 * 
 * Used to abort a change to the Property Manager
 * 
 */

public class VetoChangeException extends Exception {

  private static final long serialVersionUID = 1L;

  /**
   * Thrown when a veto listener rejects an add or a remove. These call sites set no message.
   */
  public VetoChangeException() {
   }

  public VetoChangeException(String message) {
    super(message);
   }

  public VetoChangeException(Throwable cause) {
    super(cause);
   }

  public VetoChangeException(String message, Throwable cause) {
    super(message, cause);
   }
}
