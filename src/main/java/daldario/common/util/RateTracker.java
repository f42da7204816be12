package daldario.common.util;

import java.util.Iterator;
import java.util.LinkedList;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * Maintains a "sliding window" of data points and provides statistics and derivative values for it.
 * <p>
 * The sliding window is determined by data insertions and limited first by a possible minimum time (can return -1) and a
 * maximum time (removes older data points on insert). Actual value filtering for stats occurs via a passed-in max age for
 * the values, so the value ages can be variable even though the window max has a fixed start.
 **/
@ThreadSafe
public class RateTracker {
   /**
    * Returned by getRate only while the minimum time has not yet been reached; after that a window
    * with no points gives 0.
    */
   public static final double RATEVALUE_NONE  = -1.0;    // returned if no data
   public static final double AVGVALUE_NONE   = -1.0;    // returned if no numbers

   static final int           DEFAULT_MIN_SPAN = 10000;   // 10 seconds minimum
   static final int           DEFAULT_MAX_SPAN = 60000;   // 60 seconds maximum

   @GuardedBy("this")
   private boolean         m_bGotMinimum = false;    // false until minimum time elapsed
   @GuardedBy("this")
   private long            m_nTimeFirst = 0;         // time the first value was added (required to check minimum time)
   @GuardedBy("this")
   private int             m_nMinTime;               // minimum unique time span that must be present before rate is calculated
   @GuardedBy("this")
   private int             m_nMaxTime;               // maximum unique time span stored before old data is removed
   private final LinkedList<TrackerValue>
                           m_listValues;             // value list, sorted according to time, oldest to youngest
   @GuardedBy("this")
   private long            m_nTimeLatest;            // last time a value was received

   public RateTracker() {
      m_nMinTime = DEFAULT_MIN_SPAN;
      m_nMaxTime = DEFAULT_MAX_SPAN;
      m_listValues = new LinkedList<TrackerValue> ();
   }


   public RateTracker(int nMinTime, int nMaxTime) {
      m_nTimeLatest = System.currentTimeMillis();
      m_nMinTime = nMinTime;
      m_nMaxTime = nMaxTime;
      m_listValues = new LinkedList<TrackerValue> ();
   }


   /**
    * Reset the tracker to initial values.
    */
   public synchronized void reset() {
      // Clearing m_nTimeFirst and the flag together makes the minimum wait start again with the
      // next add.
      m_listValues.clear();
      m_bGotMinimum = false;
      m_nTimeFirst = 0;
   }

   /**
    * Changes the minimum time allowed before derived rate values are available.
    * <p>
    * If the time is changed during object use, the decision to use the current data points is based on whether the first
    * data point's time has exceeded the minimum time (sometime in the past). Because reducing the minimum time cannot be
    * done on the fly, this class is not fully-dynamic with regard to properties.
    * 
    * @param nMinTime Min time in milliseconds between oldest and youngest points until the rate is made available.
    */
   public synchronized void setMinTime(int nMinTime) {
      // Minimum time cannot be changed on the fly.
      if (nMinTime > (m_nMinTime))
         if ((System.currentTimeMillis() - m_nTimeFirst) < nMinTime)
            m_bGotMinimum = false;
      m_nMinTime = nMinTime;
   }

   /**
    * Changes the maximum time to store values for. Old values will be removed as necessary.
    * <p>
    * This time difference between the oldest point and the youngest
    * point kept in the time tracker. Points older than this time are purged as they are considered intransient for the
    * purposes of this utility (their usefulness is gone, for rate information anyway).
    * 
    * @param nMaxTime A positive number representing the max milliseconds before points are discarded.
    */
   public synchronized void setMaxTime(int nMaxTime) {
      int nOldMaxTime = m_nMaxTime;
      m_nMaxTime = nMaxTime;
      // Growing the span cannot bring back points already purged, so only shrinking needs a purge.
      if (nMaxTime < nOldMaxTime)
         clean();          // purge using the reduced span
   }

   /**
    * Cleanup operation - removes values that are older than the maximum time.
    * <p>
    * This is nominally called internally, but can be made available to external helpers to force values to be deleted.
    */
   public synchronized void clean() {
      // Example: now 100000 with max 60000 keeps stamps of 40000 or more. This runs only on add
      // and on a shrinking setMaxTime, so reads may still see older points.
      Long nExpiryTime = (System.currentTimeMillis() - m_nMaxTime);
      for (Iterator<TrackerValue> it = m_listValues.iterator(); it.hasNext();) {
         TrackerValue val = it.next();
         // Break on the first "valid" value, cant clean any more
         if (val.getTimeStamp() >= nExpiryTime)
            break;
         it.remove();
      }
   }

   /**
    * Add a new value to the tracker list.
    * <p>
    * Calls <code>clean ()</code> first to keep the values in check as time goes on (that is, value count is based on
    * maximum unique time, and it is assumed that only the most recent points are requested).
    * 
    * @param nValue The value to add.
    */
   public synchronized void addValue(int nValue) {
      // Do time enforcement here too, on add - costly, but helps keep the timer front-aligned.
      if (m_bGotMinimum == false) {
         if (m_nTimeFirst == 0)
            m_nTimeFirst = System.currentTimeMillis();
         // The minimum is measured from the first add, not from the span of points still stored.
         if ((System.currentTimeMillis() - m_nTimeFirst) >= m_nMinTime)
            m_bGotMinimum = true;
      }
      // Purge before appending so the new point is never checked against the window it sets.
      clean();

      m_nTimeLatest = System.currentTimeMillis();
      m_listValues.add(new TrackerValue(Long.valueOf(m_nTimeLatest), Integer.valueOf (nValue)));
   }

   /**
    * Gets the total of all values that are no older than a given age with no delay period (latest time is now).
    * 
    * @param nAge Count all values of this age or younger. In milliseconds. Value cannot be negative.
    * @param nNumValues Outputs number of values considered in the total.
    * @return The summation of all data points in the given range. Returns 0 if no points are found.
    */
   public int getTotal(int nAge, int[] nNumValues) {
      return getTotal(nAge, 0, nNumValues);
   }

   /**
    * Gets the total of all values that are no older than a given age with a delay period.
    * 
    * @param nAge Count all values of this age or younger. In milliseconds. Value cannot be negative.
    * @param nOffset Delay, in milliseconds, between latest point and age starting point. Value cannot be negative.
    * @param nNumValues Outputs number of values considered in the total.
    * @return The summation of all data points in the given range. Returns 0 if no points are found.
    */
   public synchronized int getTotal(int nAge, int nOffset, int[] nNumValues) {
      int nTotal = 0;
      // nNumValues needs at least one slot; it is reset even when the minimum has not been
      // reached.
      nNumValues[0] = 0;
      if (m_bGotMinimum == true) {
         final long nCurrent = System.currentTimeMillis();

         final long nMaxTime = (nCurrent - nOffset);
         // The range is inclusive at both ends. Example: now 50000, offset 5000, age 10000 sums
         // stamps 35000 through 45000.
         final long nMinTime = (nMaxTime - nAge);

         // Oldest values are at front of list; stop once values are newer than the range
         for (Iterator<TrackerValue> it = m_listValues.iterator(); it.hasNext();) {
            TrackerValue val = it.next();
            // Points newer than the range end it, because everything after them is newer still.
            if (val.getTimeStamp() > nMaxTime)
               break;
            if (val.getTimeStamp() >= nMinTime) {
               nTotal += val.getValue ();
               ++(nNumValues[0]);
            }
         }
      }
      return nTotal;
   }

   /**
    * Gets the rate-per-second for a given time span with no delay period.
    * 
    * @param nAge Time span of values to consider (secondary span). In milliseconds. Value cannot be negative.
    * @return The generated rate. If 0 data points are found in the span, 0 is returned, or <code>RATEVALUE_NONE</code>
    *         if minimum time has not elapsed since rate tracking began.
    */
   public double getRate(int nAge) {
      return getRate(nAge, 0);
   }

   /**
    * Gets the rate-per-second for a given time span with a delay period.
    * 
    * @param nAge Time span of values to consider (main). In milliseconds. Value cannot be negative.
    * @param nOffset Delay, in milliseconds, between latest point and age starting point. Value cannot be negative.
    * @return The generated rate. If 0 data points are found in the span, 0 is returned, or <code>RATEVALUE_NONE</code>
    *         if minimum time has not elapsed since rate tracking began.
    */
   public synchronized double getRate(int nAge, int nOffset) {
      double dRate = 0.0;
      // getTotal reports no points before the minimum, so this -1 is what comes back in that case.
      dRate = (m_bGotMinimum) ? 0.0 : RATEVALUE_NONE;
      int[] nNumV = new int[1];
      double dTotal = getTotal(nAge, nOffset, nNumV);
      if (nNumV [0] > 0)
         dRate = (1000.0 * dTotal) / nAge;    // * 1000 for per-second value
      return dRate;
   }

   /**
    * Gets the average of all the points in the given span with no delay period.
    * 
    * @param nAge Time span of values to consider. In milliseconds. Value cannot be negative.
    * @return The generated average. If 0 data points are found in the span, 0 is returned, or
    *         <code>AVGVALUE_NONE</code> if minimum time has not elapsed since tracking began.
    */
   public double getAverage(int nAge) {
      return getAverage(nAge, 0);
   }

   /**
    * Gets the average of all the points in the given inner span with a delay period.
    * 
    * @param nAge Time span of values to consider (secondary span). In milliseconds. Value cannot be negative.
    * @param nOffset Delay, in milliseconds, between latest point and age starting point. Value cannot be negative.
    * @return The generated average. If 0 data points are found in the span, 0 is returned, or
    *         <code>AVGVALUE_NONE</code> if minimum time has not elapsed since tracking began.
    */
   public synchronized double getAverage(int nAge, int nOffset) {
      double dAvg = 0.0;
      dAvg = (m_bGotMinimum) ? 0.0 : AVGVALUE_NONE;
      int[] nNumV = new int[1];
      double dTotal = getTotal(nAge, nOffset, nNumV);
      if (nNumV [0] > 0)
         dAvg = dTotal / nNumV [0];
      return dAvg;
   }

   /**
    * Returns class information as a string.
    */
   @Override
   public String toString() {
      int iMinTime;
      int iMaxTime;
      synchronized (this) {
         iMinTime = m_nMinTime;
         iMaxTime = m_nMaxTime;
      }
      StringBuilder sb = new StringBuilder(this.getClass().getName() + ":{\n");
      sb.append("[");
      sb.append(iMinTime);
      sb.append(",");
      sb.append(iMaxTime);
      sb.append("]\n");

      synchronized (this) {
         for (Iterator<TrackerValue> it = m_listValues.iterator(); it.hasNext();) {
            TrackerValue val = it.next();
            sb.append("[");
            sb.append(val.getTimeStamp());
            sb.append(":");
            sb.append(val.getValue());
            sb.append("]\n");
         }
      }
      sb.append('}');
      return sb.toString();
   }

   /**
    * Class used to store an integer value (data point) with a timestamp (time value). Used to keep track of the data point's
    * age.
    */
   static class TrackerValue {
      private Long    m_lTimeStamp;
      private Integer m_nValue;

      protected TrackerValue(Long lTS, Integer nValue) {
         m_lTimeStamp = lTS;
         m_nValue = nValue;
      }

      protected Long getTimeStamp() {
         return m_lTimeStamp;
      }

      protected Integer getValue() {
         return m_nValue;
      }
   }
}
