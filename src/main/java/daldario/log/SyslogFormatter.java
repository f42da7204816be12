/*
 * Turns a LogRecord into one RFC 3164 syslog line. The constructor reads and range-checks the
 * program name, facility and optional host name once. format then builds the priority, timestamp,
 * host, tag, optional exception text and formatted message in that order, and cuts the line to the
 * 1024-character limit. The host name is the only mutable state: when configuration leaves it
 * null, the synchronized getHostName fills it on first use, so concurrent format calls share one
 * lookup result.
 */
package daldario.log;

import daldario.config.ConfigReader;
import daldario.config.ConfigSource;
import daldario.util.StringUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Calendar;

/**
 * Formats a record as an RFC 3164 syslog line, e.g. "&lt;190&gt;Dec  9 16:49:34 host program: message",
 * cut to 1024 characters including the newline.
 */
public class SyslogFormatter extends LogFormatter {

  /**
   * Indexed directly by Calendar.MONTH, which counts January as 0, so the twelve entries must stay
   * in calendar order.
   */
  private static final String[] s_arrMonths = { "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec" };

  private final String strProgramName;
  private final int iFacility;
  private String strHostName;

  /**
   * Reads format.syslog.program_name (required, cut to 32 chars), format.syslog.facility (0..23,
   * default 16) and format.syslog.hostname (looked up when missing).
   */
  public SyslogFormatter(ConfigSource source, String strSection) throws IOException {
    super(source, strSection);
    String strName = ConfigReader.getString(source, strSection, "format.syslog.program_name", null);
    if (!StringUtil.hasText(strName)) {
      throw new IllegalArgumentException("strProgramName cannot be null or empty.");
    }
    // A 40-character name keeps its first 32 characters; a blank or missing name has already been
    // rejected above.
    strProgramName = strName.length() > 32 ? strName.substring(0, 32) : strName;
    iFacility = ConfigReader.getInt(source, strSection, "format.syslog.facility", 16);
    if (iFacility < 0 || iFacility > 23) {
      throw new IllegalArgumentException("iFacility must be between 0 and 23 (inclusive)");
    }
    String strHost = ConfigReader.getString(source, strSection, "format.syslog.hostname", null);
    // Left null when unset, so getHostName looks the name up on the first format call rather than
    // here.
    strHostName = (strHost != null && strHost.length() > 32) ? strHost.substring(0, 32) : strHost;
  }

  @Override
  public String format(LogRecord rec, boolean blnPrintStackTrace) {
    StringBuilder sb = new StringBuilder();
    String strNewline = getLineSeparator();
    // Priority is facility times 8 plus severity. With the default facility 16 and an "info"
    // keyword this gives 16*8+6 = 134, written as "<134>".
    sb.append("<").append(iFacility * 8 + getSeverity(rec.getKeywords())).append(">");

    Calendar cal = Calendar.getInstance(getTimeZone());
    cal.setTimeInMillis(rec.getTimestamp());
    sb.append(s_arrMonths[cal.get(Calendar.MONTH)]).append(" ");
    // The day is space-padded, so the 9th becomes " 9" and the line reads "Dec  9".
    sb.append(StringUtil.padLeft("" + cal.get(Calendar.DAY_OF_MONTH), 2)).append(" ");
    // Prefixing "0" and keeping the rightmost two characters zero-pads the value. Hour 7 gives
    // "07", and hour 16 gives "016", which becomes "16".
    sb.append(StringUtil.padLeft("0" + cal.get(Calendar.HOUR_OF_DAY), 2)).append(":");
    sb.append(StringUtil.padLeft("0" + cal.get(Calendar.MINUTE), 2)).append(":");
    sb.append(StringUtil.padLeft("0" + cal.get(Calendar.SECOND), 2)).append(" ");

    sb.append(getHostName()).append(" ").append(strProgramName).append(": ");
    Throwable thrown = rec.getThrown();
    if (thrown != null && containsField(LogField.EXCEPTION)) {
      sb.append("ex=").append(thrown.toString()).append(" ");
    }
    if (containsField(LogField.MESSAGE)) {
      StringUtil.format(sb, rec.getMessage(), rec.getParams());
    }
    // The cut leaves room for the separator, so the returned string stays within 1024 characters
    // including the newline; with "\n" the text is capped at 1023.
    int iMax = 1024 - strNewline.length();
    return (sb.length() > iMax ? sb.substring(0, iMax) : sb.toString()) + strNewline;
  }

  private synchronized String getHostName() {
    if (strHostName == null) {
      try {
        // The name is looked up once. The result, or "unknownhost" when the local name cannot be
        // resolved, is cached in the field for every later record.
        strHostName = InetAddress.getLocalHost().getHostName();
      } catch (UnknownHostException e) {
        strHostName = "unknownhost";
      }
    }
    return strHostName;
  }

  /** The first keyword naming a level decides; none gives notice (5). */
  private static int getSeverity(String[] arrKeywords) {
    // Keywords are checked in array order, so {"audit","warning","error"} yields 4 from "warning"
    // even though "error" is more severe.
    for (String s : arrKeywords) {
      if ("emergency".equals(s)) return 0;
      if ("alert".equals(s)) return 1;
      if ("critical".equals(s)) return 2;
      if ("error".equals(s) || "exception".equals(s)) return 3;
      if ("warning".equals(s)) return 4;
      if ("notice".equals(s)) return 5;
      if ("info".equals(s) || "config".equals(s)) return 6;
      if ("debug".equals(s) || "method_enter".equals(s) || "method_exit".equals(s)) return 7;
    }
    return 5;
  }
}
