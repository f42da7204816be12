package daldario.common.util.logger;

import daldario.common.util.StringUtil;
import daldario.common.util.config.ConfigSource;
import daldario.common.util.config.ConfigUtil;

import java.io.IOException;
import java.util.Calendar;
import java.util.EnumSet;
import java.util.Set;
import java.util.TimeZone;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * Converts a log record to a textual (String) form of recognizable fields and an optional description
 * (message). The internal mechanism in which this conversion (formatting) occurs is unspecified.
 * Subclass implementers must make this class thread-safe by synchronizing their format() methods.
 * 
 *
 */
@ThreadSafe
public abstract class LogFormatter
{
    /** Used for printing the date in canonical format. */
    public static final String    s_strDateFormat            = "E, dd MMM yyyy HH:mm:ss Z";

    /**
     * Ordered list of fields that are visible (printed).
     *
     */
    public static enum Field
    {
        /**
         * EnumSet iterates in declaration order, so this order is the order of the visible-field
         * set. Config parsing maps names onto these constants with valueOf, so renaming one breaks
         * existing "format.fields" values.
         */
        DATE,
        TIME,
        TIMEZONE,
        SEQUENCE_ID,
        KEYWORDS,
        THREAD_ID,
        PACKAGE_NAME,
        CLASS_NAME,
        METHOD_NAME,
        FILE_NAME,
        LINE_NUMBER,
        MESSAGE,
        EXCEPTION,
        STACK_TRACE,
    }

    /**
     * Compared case-insensitively after trimming the configured "format.fields" value.
     */
    public static final String    S_ALL_FIELDS               = "<ALL>";      //$NON-NLS-1$
    public static final String    S_DEFAULT_FIELDS           = "<default>";  //$NON-NLS-1$

    static final String           S_KEY_FORMAT_BEAUTIFY      = "format.beautify";      //$NON-NLS-1$
    static final String           S_KEY_FORMAT_FIELDS        = "format.fields";        //$NON-NLS-1$
    static final String           S_KEY_FORMAT_TIMEZONE      = "format.timezone";      //$NON-NLS-1$


    @GuardedBy("this")
    private String m_strDelimiter = " | "; //$NON-NLS-1$
    /**
     * Platform line separator by default. setNewline stores "" for null, so this is never null
     * after a set.
     */
    @GuardedBy("this")
    private String m_strNewline = System.getProperty("line.separator");

    /** Thread-safe: guarded by this.synchronized() */
    @GuardedBy("this")
    private final Set<Field> m_fieldSet = EnumSet.noneOf(Field.class);

    @GuardedBy("this")
    private boolean m_bBeautify = false;

    /** Thread-safe: guarded by this.synchronized() */
    @GuardedBy("this")
    private TimeZone m_timezone = TimeZone.getTimeZone("UTC");


    /**
     * Creates a default log formatter.
     */
    public LogFormatter()
    {
        // By default, every field is made visible except SEQUENCE_ID and TIMEZONE.
        setAllFieldsVisibility(true);
        // The default set is DATE, TIME, KEYWORDS, THREAD_ID, PACKAGE_NAME, CLASS_NAME,
        // METHOD_NAME, MESSAGE, EXCEPTION and STACK_TRACE.
        setFieldVisibility(Field.SEQUENCE_ID, false);
        setFieldVisibility(Field.TIMEZONE, false);
        // Debug symbols are by default not visible.
        setFieldVisibility(Field.FILE_NAME, false);
        setFieldVisibility(Field.LINE_NUMBER, false);
    }

    public LogFormatter(ConfigSource cs, String strSection)  throws IOException
    {
        this();
        m_bBeautify = ConfigUtil.getValueBool(cs, strSection, S_KEY_FORMAT_BEAUTIFY, false);
        String strTimeZone = ConfigUtil.getValueString(cs, strSection, S_KEY_FORMAT_TIMEZONE, null);
        if (StringUtil.hasChars(strTimeZone) == true)
        {
            TimeZone tz = TimeZone.getTimeZone(strTimeZone);
            if (tz == null || ("GMT".equals(tz.getID()) == true && strTimeZone.equals("GMT") == false))
            {
                throw new IOException("Invalid timezone: " + strTimeZone);
            }
            m_timezone = tz;
        }

        // Fields.
        String strFields = ConfigUtil.getValueString(cs, strSection, S_KEY_FORMAT_FIELDS, S_DEFAULT_FIELDS);
        // The value is a space-separated list of field names, each optionally prefixed with '!' to
        // hide it.
        strFields = strFields.trim();
        if (strFields.equalsIgnoreCase(S_ALL_FIELDS) == true)
        {
            setAllFieldsVisibility(true);
        }
        else if (strFields.equalsIgnoreCase(S_DEFAULT_FIELDS) == true)
        {
            // User wants the default fields.
            // It is done in the un-parameterized constructor.
        }
        else
        {
            // User-specified fields. See if the user passed the empty string. If so, it means
            // nothing should be logged.
            String[] arrFields = strFields.split(" ");
            // split never returns null. An empty value gives a single empty token, so all fields
            // end up hidden.
            if (arrFields != null && arrFields.length > 0)
            {
                setAllFieldsVisibility(false);

                for (int i = 0; i < arrFields.length; i++)
                {
                    String strField = arrFields[i];
                    if (StringUtil.hasChars(strField) == true)
                    {
                        boolean bVisible = true;
                        // Tokens apply left to right on an empty set, so later ones win. "DATE
                        // TIME !TIME MESSAGE" shows DATE and MESSAGE. A leading "!X" hides nothing
                        // that was not listed before it.
                        if (strField.startsWith("!") == true)
                        {
                            bVisible = false;
                            strField = strField.substring(1);
                        }

                        Field fld;
                        try
                        {
                            // Names are case-insensitive. An unknown name becomes an IOException
                            // carrying the original cause.
                            fld = Field.valueOf(strField.toUpperCase());
                        }
                        catch (Throwable t)
                        {
                            throw new IOException("Invalid log record field: "  + strField, t);
                        }
                        setFieldVisibility(fld, bVisible);
                    }
                }
            }
        }

    }

    public synchronized boolean isFieldVisible(Field fld)
    {
        return m_fieldSet.contains(fld);
    }

    public synchronized void setFieldVisibility(Field fld, boolean bVisible)
    {
        if (bVisible == true)
            m_fieldSet.add(fld);
        else
            m_fieldSet.remove(fld);
    }

    public synchronized void setAllFieldsVisibility(boolean bVisible)
    {
        if (bVisible == true)
            m_fieldSet.addAll(EnumSet.allOf(Field.class));
        else
            m_fieldSet.clear();
    }

    public synchronized boolean shouldBeautify()
    {
        return m_bBeautify;
    }

    public synchronized void setBeautify(boolean bBeautify)
    {
        m_bBeautify = bBeautify;
    }

    /**
     * Stays true while any location field is visible, even if STACK_TRACE itself is hidden.
     */
    public synchronized boolean isStackTraceRequired()
    {
        return (m_fieldSet.contains(Field.STACK_TRACE) ||
                m_fieldSet.contains(Field.PACKAGE_NAME) ||
                m_fieldSet.contains(Field.CLASS_NAME) ||
                m_fieldSet.contains(Field.METHOD_NAME) ||
                m_fieldSet.contains(Field.FILE_NAME) ||
                m_fieldSet.contains(Field.LINE_NUMBER));
    }

    /**
     * Empty by default. Subclasses may override this and getFooter.
     */
    public String getHeader()
    {
        return "";
    }

    public String getFooter()
    {
        return "";
    }

    public synchronized TimeZone getTimezone()
    {
        return m_timezone;
    }

    public synchronized void setTimezone(TimeZone timezone)
    {
        m_timezone = timezone;
    }

    public synchronized String getDelimiter()
    {
        return m_strDelimiter;
    }

    public synchronized void setDelimiter(String strDelimiter)
    {
        m_strDelimiter = strDelimiter;
    }

    public synchronized String getNewline()
    {
        return m_strNewline;
    }

    public synchronized void setNewline(String strNewline)
    {
        m_strNewline = (strNewline == null ? "" : strNewline);
    }

    public static StringBuilder appendTimeStamp(Calendar cal, boolean bDate, boolean bTime, StringBuilder sb, String strDelimiter)
    {
        return appendTimeStamp(cal, bDate, bTime, false, sb, strDelimiter);
    }

    /**
     * When sb is null a new builder is created, so callers must use the returned builder. A null
     * delimiter joins the parts with nothing between them.
     */
    public static StringBuilder appendTimeStamp(Calendar cal, boolean bDate, boolean bTime, boolean bTimeZone, StringBuilder sb, String strDelimiter)
    {
        if (cal == null)
            throw new IllegalArgumentException("cal cannot be null");
        if (sb == null)
            sb = new StringBuilder();
        if (bDate == true)
        {
            sb.append(cal.get(Calendar.YEAR));
            sb.append("-");
            // Calendar.MONTH is zero-based, hence the +1. right("00"+n,2) zero-pads, so month
            // index 2 prints "03".
            sb.append(StringUtil.right("00" + (cal.get(Calendar.MONTH) + 1), 2));
            sb.append("-");
            sb.append(StringUtil.right("00" + cal.get(Calendar.DAY_OF_MONTH), 2));
        }
        if (bDate == true && bTime == true && strDelimiter != null)
            sb.append(strDelimiter);
        if (bTime == true)
        {
            sb.append(StringUtil.right("00" + cal.get(Calendar.HOUR_OF_DAY), 2));
            sb.append(":");
            sb.append(StringUtil.right("00" + cal.get(Calendar.MINUTE), 2));
            sb.append(":");
            sb.append(StringUtil.right("00" + cal.get(Calendar.SECOND), 2));
            sb.append(".");
            // Milliseconds are left-aligned and space-padded, not zero-padded: 7 prints "7  ", 45
            // prints "45 ", 123 prints "123".
            sb.append(StringUtil.left(cal.get(Calendar.MILLISECOND) + "  ", 3));
        }
        if (bTime == true && bTimeZone == true && strDelimiter != null)
            sb.append(strDelimiter);
        if (bTimeZone == true)
        {
            // Offset from GMT in whole hours.
            long lOffset = (cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET)) / 3600000L;
            // The offset is integer-divided into whole hours, truncating toward zero. +05:30
            // prints "GMT+5" and -03:30 prints "GMT-3". A negative value supplies its own minus
            // sign.
            sb.append("GMT");
            if (lOffset >= 0)
                sb.append("+");
            sb.append(lOffset);
        }
        return sb;
    }

    /**
     * Writes the calendar's zone ID, unlike the numeric "GMT+n" form of appendTimeStamp.
     */
    public static StringBuilder appendTimeZone(Calendar cal, StringBuilder sb)
    {
        TimeZone zone = cal.getTimeZone();
        String str = zone.getID();
        sb.append(str);
        return sb;
    }

    /**
     * Returns a textual (String) representation of the log record according to some format. The format is
     * subclass-specific and may be user-configurable (check constructors or methods specific to subclasses).
     * Subclass implementers must make this class thread-safe by synchronizing their format() methods.
     * 
     * @param record a log record to format.
     * @param bBeautify whether to beautify the output.
     * @return A string representing the log record.
     */
    public abstract String format(LogRecord record, boolean bBeautify);
}
