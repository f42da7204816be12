package daldario.signal;

import daldario.log.Logger;
import daldario.util.DurationUtil;

/**
 * A thread signaling mechanism.
 */
public class Signal {
  /** Flag for the signaled condition. */
  private boolean signaled;
  /** Lock used to guard the signaled flag. */
  private final Object lock;

  /**
   * Constructs a new signal.
   * @param signaled the initial signaled state of this signal
   */
  public Signal(boolean signaled) {
    this.signaled = signaled;
    lock = new Object();
  }

  /**
   * Waits until this signal is raised.
   * @param timeout the maximum time to wait in milliseconds
   * @return <code>true</code> if the signal was raised before the
   *   timeout expired; <code>false</code> otherwise
   * @throws InterruptedException if <code>interrupt()</code> was called
   *   before or during the wait
   */
  public boolean await(long timeout)
    throws InterruptedException {
    boolean blnSignaled;
    Logger.defaultLogger.log("debug.signal", "Waiting on signal...");
    long lStart = System.currentTimeMillis();
    synchronized (lock) {
      if (signaled) {
        Logger.defaultLogger.log("debug.signal", "Received signal immediately.");
        return true;
      }
      long lEnd = lStart + timeout;
      // Loops because wait() can return without raise() having been called; the flag is re-checked
      // under the lock after every wakeup.
      while (!signaled) {
        // A timeout of 0 is passed to wait() as 0, which waits with no limit. Otherwise at least 1
        // ms is passed, because wait(0) would block with no limit once the deadline is reached.
        // For example, 2 ms left waits 2 ms, and -3 ms left waits 1 ms.
        long lWait = (timeout == 0 ? 0 : Math.max(lEnd - System.currentTimeMillis(), 1));
        lock.wait(lWait);
        if (timeout != 0 && System.currentTimeMillis() > lEnd) {
          break;
        }
      }
      // The flag is read while the lock is still held, so the result is the flag when the wait
      // ended and not after a later clear().
      blnSignaled = signaled;
    }
    Logger.defaultLogger.log("debug.signal", "Received signal. Duration was {0}", DurationUtil.formatDuration(System.currentTimeMillis() - lStart));
    return blnSignaled;
  }

  /** Raises this signal. */
  public void raise() {
    Logger.defaultLogger.log("debug.signal", "Raising signal.");
    synchronized (lock) {
      signaled = true;
      lock.notifyAll();
    }
  }

  /** Clears this signal. */
  public void clear() {
    Logger.defaultLogger.log("debug.signal", "Clearing signal.");
    synchronized (lock) {
      signaled = false;
    }
  }
}
