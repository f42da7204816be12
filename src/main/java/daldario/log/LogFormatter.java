package daldario.log;

import daldario.config.ConfigReader;
import daldario.config.ConfigSource;
import daldario.util.StringUtil;

import java.io.IOException;
import java.util.Calendar;
import java.util.EnumSet;
import java.util.Set;
import java.util.TimeZone;

/**
 * Provides methods for formatting log records in various formats.
 * Configuration properties (fields, separators, etc.) are guarded by
 * this instance's lock.
 */
public abstract class LogFormatter {
  /**
   * Possible fields in a log record.
   */
  public static enum LogField {
    /** The date. */
    DATE,
    /** The time. */
    TIME,
    /** The timezone. */
    TIMEZONE,
    /** The numeric sequence ID of the record. */
    SEQUENCE_ID,
    /** The keywords associated with the record. */
    KEYWORDS,
    /** The thread ID. */
    THREAD_ID,
    /** The package. */
    PACKAGE_NAME,
    /** The class. */
    CLASS_NAME,
    /** The method. */
    METHOD_NAME,
    /** The source file. */
    FILE_NAME,
    /** The line number in the source file. */
    LINE_NUMBER,
    /** The log message. */
    MESSAGE,
    /** The exception. */
    EXCEPTION,
    /** The stack trace. */
    STACK_TRACE
  }

  /** The fields to be included in the formatted log records. */
  private final Set<LogField> fields;
  /** Whether the formatted log records should be human-friendly. */
  private boolean beautify;
  /** Timezone to use when logging dates and times. */
  private TimeZone timeZone;
  /** Field separator. */
  private String strSeparator;
  /** Line separator. */
  private String strLineSeparator;

  /**
   * Constructs a log handler formatter.
   */
  public LogFormatter() {
    // The field set is guarded by this instance's lock through the synchronized accessors.
    fields = EnumSet.noneOf(LogField.class);
    strSeparator = " | ";
    strLineSeparator = System.getProperty("line.separator");
    beautify = false;
    // UTC is the default until the configuration or setTimeZone replaces it.
    timeZone = TimeZone.getTimeZone("UTC");
    // by default, all fields except sequenceID, timeZone, fileName, lineNumber
    setAllFields(true);
    setField(LogField.SEQUENCE_ID, false);
    setField(LogField.TIMEZONE, false);
    setField(LogField.FILE_NAME, false);
    setField(LogField.LINE_NUMBER, false);
  }

  /**
   * Constructs a log handler formatter configured from a configuration source.
   * @param source the source of the configuration properties
   * @param strSection the section to read the properties from
   */
  public LogFormatter(ConfigSource source, String strSection)
    throws IOException {
    this();

    // An unrecognised boolean value here makes the constructor throw IOException.
    beautify = ConfigReader.getBoolean(source, strSection, "format.beautify", false);

    // A missing or empty timezone keeps the UTC default.
    String strTimeZone = ConfigReader.getString(source, strSection, "format.timezone", null);
    if (StringUtil.isNotEmpty(strTimeZone)) {
      TimeZone tz;

      tz = TimeZone.getTimeZone(strTimeZone);
      // getTimeZone falls back to "GMT" for IDs it does not recognise.
      if (!tz.getID().equals("GMT") || strTimeZone.equals("GMT")) {
        timeZone = tz;
      } else {
        throw new IOException("Invalid timezone: " + strTimeZone);
      }
    }

    // After trimming and ignoring case, "<ALL>" enables every field and "<default>" keeps the
    // constructor's set.
    String strFields = ConfigReader.getString(source, strSection, "format.fields", "<default>");
    strFields = strFields.trim();
    if (strFields.equalsIgnoreCase("<ALL>")) {
      setAllFields(true);
    } else if (strFields.equalsIgnoreCase("<default>")) {
      // leave fields as initialized in the constructor
    } else {
      String[] arrWords;

      // Words are split on single spaces; empty words from repeated spaces are skipped.
      arrWords = strFields.split(" ");
      if (arrWords != null && arrWords.length > 0) {
        // An explicit list starts from an empty set, so only named fields are included. A "!" word
        // removes a field added earlier in the same list; "message time !time" leaves only
        // MESSAGE.
        setAllFields(false);
        for (int i = 0; i < arrWords.length; i++) {
          String strWord;

          strWord = arrWords[i];
          if (StringUtil.isNotEmpty(strWord)) {
            LogField logField;
            boolean blnInclude;

            if (strWord.startsWith("!")) {
              strWord = strWord.substring(1);
              blnInclude = false;
            } else {
              blnInclude = true;
            }
            try {
              // Names are matched to enum constants after upper-casing, so "thread_id" selects
              // THREAD_ID. An unknown name becomes IOException with the original cause.
              logField = LogField.valueOf(strWord.toUpperCase());
            } catch (Throwable e) {
              throw new IOException("Invalid log record field: " + strWord, e);
            }
            setField(logField, blnInclude);
          }
        }
      }
    }
  }

  /**
   * Returns true if the specified field is included in the formatted record.
   * @param field the field to get the status of
   */
  public synchronized boolean containsField(LogField field) {
    return fields.contains(field);
  }

  /**
   * Sets whether a field should be included in the formatted record.
   * @param field the field to be set
   * @param blnEnabled Whether the field should be included
   */
  public synchronized void setField(LogField field, boolean blnEnabled) {
    if (blnEnabled) {
      fields.add(field);
    } else {
      fields.remove(field);
    }
  }

  /**
   * Sets whether all fields should be included in the formatted record, or
   * none at all.
   * @param blnEnabled Whether all fields should be included by default
   */
  public synchronized void setAllFields(boolean blnEnabled) {
    if (blnEnabled) {
      fields.addAll(EnumSet.allOf(LogField.class));
    } else {
      fields.clear();
    }
  }

  /**
   * Gets whether the formatted log records should be human-friendly.
   */
  public synchronized boolean getBeautify() {
    return beautify;
  }

  /**
   * Sets whether the formatted log records should be human-friendly.
   * @param beautify Whether the formatted log records should be human-friendly
   */
  public synchronized void setBeautify(boolean beautify) {
    this.beautify = beautify;
  }

  /**
   * Returns <b>true</b> if the handler requires the log record to contain
   * caller information such as the package, class, method, source file name,
   * and line number.
   */
  public synchronized boolean needsCallerInfo() {
    // STACK_TRACE needs caller information as well, but EXCEPTION does not.
    return fields.contains(LogField.STACK_TRACE) ||
            fields.contains(LogField.PACKAGE_NAME) ||
            fields.contains(LogField.CLASS_NAME) ||
            fields.contains(LogField.METHOD_NAME) ||
            fields.contains(LogField.FILE_NAME) ||
            fields.contains(LogField.LINE_NUMBER);
  }

  /**
   * Gets the timezone used to format log record timestamps.
   */
  public synchronized TimeZone getTimeZone() {
    return timeZone;
  }

  /**
   * Sets the timezone used to format log record timestamps.
   * @param timeZone The timezone to use when processing dates and times
   */
  public synchronized void setTimeZone(TimeZone timeZone) {
    this.timeZone = timeZone;
  }

  /**
   * Gets the field separator used when formatting log records.
   */
  public synchronized String getSeparator() {
    return strSeparator;
  }

  /**
   * Sets the field separator used when formatting log records.
   * @param strSeparator The field separator used when formatting log records
   */
  public synchronized void setSeparator(String strSeparator) {
    this.strSeparator = strSeparator;
  }

  /**
   * Gets the line separator used when formatting log records.
   */
  public synchronized String getLineSeparator() {
    return strLineSeparator;
  }

  /**
   * Returns a formatted representation of the log record.
   */
  public abstract String format(LogRecord record, boolean blnNewline);

  /**
   * Returns header information to be written once per log before any entries.
   */
  public String getHeader() {
    return "";
  }

  /**
   * Returns footer information to be written once per log after all entries.
   */
  public String getFooter() {
    return "";
  }

  public static StringBuilder appendDateTime(Calendar cal, boolean blnIncludeDate, boolean blnIncludeTime, StringBuilder strbSB, String strSeparator) {
    // Same as the full overload, with no timezone appended.
    return appendDateTime(cal, blnIncludeDate, blnIncludeTime, false, strbSB, strSeparator);
  }

  public static StringBuilder appendDateTime(Calendar cal, boolean blnIncludeDate, boolean blnIncludeTime, boolean blnIncludeTimeZone, StringBuilder strbSB, String strSeparator) {
    if (cal == null) {
      throw new IllegalArgumentException("cal cannot be null");
    }

    // A null builder is replaced by a new one, so callers must use the returned builder.
    if (strbSB == null) {
      strbSB = new StringBuilder();
    }
    if (blnIncludeDate) {
      strbSB.append(cal.get(Calendar.YEAR));
      strbSB.append("-");
      // Calendar.MONTH counts from zero, so January (0) is written as 1 before padding to two
      // characters.
      strbSB.append(StringUtil.padLeft("00" + (cal.get(Calendar.MONTH) + 1), 2));
      strbSB.append("-");
      strbSB.append(StringUtil.padLeft("00" + cal.get(Calendar.DATE), 2));
    }
    // The separator goes between date and time only when both are written and the separator is not
    // null.
    if (blnIncludeDate && blnIncludeTime && strSeparator != null) {
      strbSB.append(strSeparator);
    }
    if (blnIncludeTime) {
      strbSB.append(StringUtil.padLeft("00" + cal.get(Calendar.HOUR_OF_DAY), 2));
      strbSB.append(":");
      strbSB.append(StringUtil.padLeft("00" + cal.get(Calendar.MINUTE), 2));
      strbSB.append(":");
      strbSB.append(StringUtil.padLeft("00" + cal.get(Calendar.SECOND), 2));
      strbSB.append(".");
      strbSB.append(StringUtil.padLeft("00" + cal.get(Calendar.MILLISECOND), 3));
    }
    if (blnIncludeTime && blnIncludeTimeZone && strSeparator != null) {
      strbSB.append(strSeparator);
    }
    if (blnIncludeTimeZone) {
      // The offset, including daylight saving, is divided into whole hours, and integer division
      // drops any minutes. An offset of 19800000 ms (5.5 h) gives "GMT+5", and -12600000 ms (-3.5
      // h) gives "GMT-3".
      long lTimezones = (cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET)) / 3600000L;
      strbSB.append("GMT");
      // negative offsets already carry their own sign
      if (lTimezones >= 0) {
        strbSB.append("+");
      }
      strbSB.append(lTimezones);
    }
    return strbSB;
  }

  public static StringBuilder appendTimeZone(Calendar cal, StringBuilder strbSB) {
    // This appends the zone ID, such as "UTC", not a numeric offset.
    strbSB.append(cal.getTimeZone().getID());
    return strbSB;
  }
}
