/*
 * Builds the line in a fixed order: date and time, zone, keywords, thread, package, class, method,
 * file and line number, each followed by the separator, then the formatted message. After that
 * comes the throwable chain or, when none is shown, the record's call stack, and finally the line
 * separator. In beautify mode, newlines and tabs take the place of the separator before those
 * trailing entries.
 */
package daldario.log;

import daldario.config.ConfigReader;
import daldario.config.ConfigSource;
import daldario.util.StringUtil;

import java.io.IOException;
import java.util.Calendar;

/**
 * Formats a record as one human-readable line: the visible fields joined by the separator, then
 * the exception chain or the call stack when a stack trace is asked for.
 */
public class BasicFormatter extends LogFormatter {

  public BasicFormatter() {
    super();
  }

  public BasicFormatter(ConfigSource source, String strSection) throws IOException {
    super(source, strSection);
    // If the multiline key is missing, the beautify setting the base constructor already chose is
    // kept.
    setBeautify(ConfigReader.getBoolean(source, strSection, "format.basic.multiline", getBeautify()));
  }

  @Override
  public String format(LogRecord rec, boolean blnPrintStackTrace) {
    StringBuilder sb = new StringBuilder();
    String strSeparator = getSeparator();

    final boolean bDate = containsField(LogField.DATE);
    final boolean bTime = containsField(LogField.TIME);
    final boolean bZone = containsField(LogField.TIMEZONE);
    if (bDate || bTime || bZone) {
      Calendar cal = Calendar.getInstance(getTimeZone());
      cal.setTimeInMillis(rec.getTimestamp());
      if (bDate || bTime) {
        appendDateTime(cal, bDate, bTime, sb, strSeparator);
        sb.append(strSeparator);
      }
      if (bZone) {
        appendTimeZone(cal, sb);
        sb.append(strSeparator);
      }
    }
    if (containsField(LogField.KEYWORDS)) {
      sb.append(StringUtil.join(rec.getKeywords(), ", ")).append(strSeparator);
    }
    if (containsField(LogField.THREAD_ID)) {
      sb.append(rec.getThreadId()).append(strSeparator);
    }
    if (containsField(LogField.PACKAGE_NAME)) {
      sb.append(rec.getSourcePackage()).append(strSeparator);
    }
    if (containsField(LogField.CLASS_NAME)) {
      sb.append(rec.getSourceClass()).append(strSeparator);
    }
    if (containsField(LogField.METHOD_NAME)) {
      sb.append(rec.getSourceMethod()).append(strSeparator);
    }
    if (containsField(LogField.FILE_NAME)) {
      sb.append(rec.getSourceFileName()).append(strSeparator);
    }
    if (containsField(LogField.LINE_NUMBER)) {
      sb.append("line:").append(rec.getSourceLineNumber()).append(strSeparator);
    }
    if (containsField(LogField.MESSAGE)) {
      // The message gets no trailing separator, so each exception or stack entry below adds its
      // own leading one.
      StringUtil.format(sb, rec.getMessage(), rec.getParams());
    }

    String strNewline = getLineSeparator();
    boolean bBeautify = getBeautify();
    // When beautifying, newlines and tabs separate the exception entries instead.
    if (bBeautify) {
      strSeparator = "";
    }
    Throwable thrown = rec.getThrown();
    // If the record has a throwable but the exception field is hidden, the else branch can still
    // print the call stack.
    if (thrown != null && containsField(LogField.EXCEPTION)) {
      // The top exception is indented one tab, each cause one tab deeper and prefixed "CAUSE: ".
      int iIndentLevel = 1;
      for (Throwable t = thrown; t != null; t = t.getCause()) {
        sb.append(strSeparator);
        if (bBeautify) {
          sb.append(strNewline).append(tabs(iIndentLevel));
        }
        if (iIndentLevel > 1) {
          sb.append("CAUSE: ");
        }
        sb.append(t.toString());
        if (blnPrintStackTrace) {
          if (!bBeautify) {
            sb.append(" - ");
          }
          // Frames are indented to the entry's level. For example, the first cause is level 2, so
          // each of its frames goes on a new line after two tabs.
          appendStackTrace(sb, t.getStackTrace(), iIndentLevel);
        }
        iIndentLevel++;
      }
    } else if (blnPrintStackTrace && containsField(LogField.STACK_TRACE)) {
      sb.append(strSeparator);
      // The record returns its untrimmed stack unless a source field above has already trimmed it
      // to the calling frame.
      appendStackTrace(sb, rec.getCallStack(), 1);
    }

    sb.append(strNewline);
    return sb.toString();
  }

  /** On one line each frame is followed by "; "; when beautifying each frame gets its own line. */
  private void appendStackTrace(StringBuilder sb, StackTraceElement[] arrStack, int iIndentLevel) {
    if (arrStack != null) {
      String strNewlinePlusTab = getBeautify() ? getLineSeparator() + tabs(iIndentLevel) : "";
      // On one line the delimiter follows every frame, so the last frame also ends in "; ".
      String strDelimiter = getBeautify() ? "" : "; ";
      for (StackTraceElement e : arrStack) {
        sb.append(strNewlinePlusTab).append(e.toString()).append(strDelimiter);
      }
    }
  }

  /**
   * Zero or a negative n gives an empty string.
   */
  static String tabs(int n) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < n; i++) {
      sb.append('\t');
    }
    return sb.toString();
  }
}
