package daldario.common.util;

/**
 * Collection of useful threading utilities.
 **/
public class ThreadUtil {

   private ThreadUtil() {

   }


   /**
    * Equivalent to Thread.sleep(), but handles the Exception for the caller.
    * @param lMillis Number of milliseconds to sleep.
    * @return True if operation was successful, or false if InterruptedException was thrown.
    */
   public static final boolean sleep(long lMillis) {
      // Stays false when interrupted, in which case the sleep may have been shorter than asked.
      boolean bRet = false;
      try {
         Thread.sleep(lMillis);
         bRet = true;
      } catch (InterruptedException e) {
         //nothing to do
      }
      return bRet;
   }
}
