package daldario.common.util;

public class TimeUtil {


   // Convenience constants
   public static final long S_MILLIS_PER_SECOND = 1000;
   public static final long S_MILLIS_PER_MINUTE = 60 * S_MILLIS_PER_SECOND;
   public static final long S_MILLIS_PER_HOUR = 60 * S_MILLIS_PER_MINUTE;
   public static final long S_MILLIS_PER_DAY = 24 * S_MILLIS_PER_HOUR;
   public static final long S_MILLIS_PER_WEEK = 7 * S_MILLIS_PER_DAY;
   /**
    * A year is fixed at 365 days; millisToYears and durationToString both rely on that.
    */
   public static final long S_MILLIS_PER_YEAR = 365 * S_MILLIS_PER_DAY;   // no leap support here


   /**
    * Converts <i>lMillis</i> as a whole number of seconds.
    * <p>Does not round up or down.</p>
    * @param lMillis Time to convert.
    * @return The number of seconds in the input. May be 0 for lower times.
    */
   public static final long millisToSeconds(long lMillis) {
      // Integer division truncates toward zero. Example: 1999 gives 1 and -1999 gives -1.
      return (lMillis / S_MILLIS_PER_SECOND);
   }

   /**
    * Converts <i>lMillis</i> as a whole number of minutes.
    * <p>Does not round up or down.</p>
    * @param lMillis Time to convert.
    * @return The number of minutes in the input. May be 0 for lower times.
    */
   public static final long millisToMinutes(long lMillis) {
      return (lMillis / S_MILLIS_PER_MINUTE);
   }

   /**
    * Converts <i>lMillis</i> as a whole number of hours.
    * <p>Does not round up or down.</p>
    * @param lMillis Time to convert.
    * @return The number of hours in the input. May be 0 for lower times.
    */
   public static final long millisToHours(long lMillis) {
      return (lMillis / S_MILLIS_PER_HOUR);
   }

   /**
    * Converts <i>lMillis</i> as a whole number of days.
    * <p>Does not round up or down.</p>
    * @param lMillis Time to convert.
    * @return The number of days in the input. May be 0 for lower times.
    */
   public static final long millisToDays(long lMillis) {
      return (lMillis / S_MILLIS_PER_DAY);
   }

   /**
    * Converts <i>lMillis</i> as a whole number of years.
    * <p>Does not round up or down and does not handle leap years.</p>
    * @param lMillis Time to convert.
    * @return The number of years in the input. May be 0 for lower times.
    */
   public static final long millisToYears(long lMillis) {
      return (lMillis / S_MILLIS_PER_YEAR);
   }


   /**
    * Returns a string broken down into corresponding magnitudes from a time span in milliseconds.
    * @param lMillis Number of milliseconds to convert to a string.
    * @return A string containing a year/day/hour etc. breakdown in millis of the input time.
    */
   public static final String durationToString(long lMillis) {
      String s;
      if (lMillis == 0) {
         s = "0ms";
      } else {
         StringBuilder sb = new StringBuilder();
         if (lMillis < 0)
            sb.append("NEGATIVE ");

         // Each magnitude is worked out on the absolute value, and the sign is shown only by the
         // prefix.
         long lResultMillis = Math.abs(lMillis);

         // Handle each magnitude, strip away already-counted stuff as we go
         long lYears = TimeUtil.millisToYears(lResultMillis);
         // Zero units are left out entirely, so 3600000 gives "1 hours, " with the separator still
         // at the end.
         if (lYears > 0) {
            sb.append(lYears);
            sb.append(" years, ");
            lResultMillis -= (TimeUtil.S_MILLIS_PER_YEAR * lYears);
         }
         long lDays = TimeUtil.millisToDays(lResultMillis);
         if (lDays > 0) {
            sb.append(lDays);
            sb.append(" days, ");
            lResultMillis -= (TimeUtil.S_MILLIS_PER_DAY * lDays);
         }
         long lHours = TimeUtil.millisToHours(lResultMillis);
         if (lHours > 0) {
            sb.append(lHours);
            sb.append(" hours, ");
            lResultMillis -= (TimeUtil.S_MILLIS_PER_HOUR * lHours);
         }
         long lMinutes = TimeUtil.millisToMinutes(lResultMillis);
         if (lMinutes > 0) {
            sb.append(lMinutes);
            sb.append(" minutes, ");
            lResultMillis -= (TimeUtil.S_MILLIS_PER_MINUTE * lMinutes);
         }
         long lSeconds = TimeUtil.millisToSeconds(lResultMillis);
         if (lSeconds > 0) {
            sb.append(lSeconds);
            sb.append(" seconds, ");
            lResultMillis -= (TimeUtil.S_MILLIS_PER_SECOND * lSeconds);
         }
         if (lResultMillis > 0) {
            sb.append(lResultMillis);
            sb.append(" milliseconds");
         }
         s = sb.toString();
      }
      return s;
   }


   /**
    * Checks if a start time and duration has elapsed, given the current time as the end point.
    * <p>
    * Queries <code>System.currentTimeMillis()</code> to get the current time.
    * </p>
    * @param lStartTime Start time of a time duration in milliseconds.
    * @param lDuration Number of milliseconds from <i>lStartTime</i> to check for elapsing.
    * @return True if (<i>lStartTime</i> + <i>lDuration</i> &lt;= now).
    */
   public static boolean hasDurationElapsed(long lStartTime, long lDuration) {
      long lCompareTime = lStartTime + lDuration;
      long lNow = System.currentTimeMillis();
      // Exactly reaching the end time counts as elapsed. A duration of 0 therefore is elapsed as
      // soon as the start time is not in the future.
      return (lCompareTime <= lNow);
   }

}
