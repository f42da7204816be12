package daldario.common.util;

/**
 * Represents a predefined number of milliseconds elapsed from a given reference point.
 */

public enum Interval
{
    NEVER      (0),// 0
    MINUTELY   (60000),// 1000 * 60
    HOURLY     (3600000),// 1000 * 60 * 60
    DAILY      (86400000),// 1000 * 60 * 60 * 24
    WEEKLY     (604800000),// 1000 * 60 * 60 * 24 * 7
    /**
     * MONTHLY and YEARLY exceed the int range and need long literals. A month is a twelfth of a
     * 365.25 day year: 31557600000 / 12 = 2629800000.
     */
    MONTHLY    (2629800000L),// 1000 * 60 * 60 * 24 * 365.25 / 12 
    YEARLY     (31557600000L);// 1000 * 60 * 60 * 24 * 365.25

    private final long m_lInterval;
    
    /**
     * @param lInterval - the length in milliseconds of the interval
     */
    Interval(final long lInterval)
    {
        m_lInterval = lInterval;
    }
    
    /**
     * @return The interval represented as the number of milliseconds
     */
    
    public long getMilliseconds()
    {
        return m_lInterval;
    } 
   
    
}
