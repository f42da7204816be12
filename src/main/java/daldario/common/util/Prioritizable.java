package daldario.common.util;

/**
 * Implemented by requests that carry a priority for ordering.
 */
public interface Prioritizable
{

  /**
   * @return a value that can be compared to other classes on
   * this Java VM.
   */
  public abstract int getPriority();
}
