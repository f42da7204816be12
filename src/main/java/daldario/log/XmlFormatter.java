/*
 * Writes log records as XML. getHeader emits the declaration and the opening LOG element stamped
 * with the creation time, format emits one LOG_RECORD per record, and getFooter closes the root,
 * so a complete document needs header, records and footer in that order. format writes the scalar
 * fields as attributes, then child THREAD, SOURCE and EXCEPTION elements, each only when its
 * LogField is configured. Beautify mode adds tabs and line breaks, and appendStackTrace and
 * appendCause take a nesting level so each nested cause and its trace indent one tab deeper. Text
 * values pass through escape before being written.
 */
package daldario.log;

import daldario.config.ConfigReader;
import daldario.config.ConfigSource;
import daldario.util.StringUtil;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Formats each record as one LOG_RECORD element; getHeader opens the LOG root and getFooter
 * closes it.
 */
public class XmlFormatter extends LogFormatter {

  public XmlFormatter(ConfigSource source, String strSection) throws IOException {
    super(source, strSection);
    // The current beautify setting serves as the default, so a missing format.xml.beautify key
    // keeps what the base constructor set up.
    setBeautify(ConfigReader.getBoolean(source, strSection, "format.xml.beautify", getBeautify()));
  }

  @Override
  public String getHeader() {
    // The creation time is formatted in the configured time zone and escaped before it goes into
    // the created attribute.
    SimpleDateFormat sdf = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss Z");
    sdf.setTimeZone(getTimeZone());
    return "<?xml version=\"1.0\" encoding=\"ISO-8859-1\" ?>" + getLineSeparator() + "<LOG created=\""
        + escape(sdf.format(new Date())) + "\" >" + getLineSeparator();
  }

  @Override
  public String getFooter() {
    // No line separator follows, unlike each record, so the document ends right after the closing
    // tag.
    return "</LOG>";
  }

  @Override
  public String format(LogRecord rec, boolean blnPrintStackTrace) {
    StringBuilder sb = new StringBuilder();
    String strNewline = getLineSeparator();
    boolean bBeautify = getBeautify();
    Calendar cal = Calendar.getInstance(getTimeZone());
    cal.setTimeInMillis(rec.getTimestamp());

    // Every attribute except keyword is followed by a space before the next one; keyword is
    // written last without one.
    sb.append("<LOG_RECORD ");
    if (containsField(LogField.DATE)) {
      // appendDateTime returns a builder, which the closing quote and trailing space are chained
      // onto.
      appendDateTime(cal, true, false, sb.append("date=\""), null).append("\" ");
    }
    if (containsField(LogField.TIME)) {
      appendDateTime(cal, false, true, sb.append("time=\""), null).append("\" ");
    }
    if (containsField(LogField.TIMEZONE)) {
      // The zone ID comes from the calendar, which was built with the configured time zone.
      sb.append("timezone=\"").append(cal.getTimeZone().getID()).append("\" ");
    }
    if (containsField(LogField.SEQUENCE_ID)) {
      sb.append("seq=\"").append(rec.getSequenceId()).append("\" ");
    }
    if (containsField(LogField.MESSAGE)) {
      sb.append("msg=\"").append(escape(StringUtil.format(rec.getMessage(), (Object[]) rec.getParams()))).append("\" ");
    }
    if (containsField(LogField.KEYWORDS)) {
      sb.append("keyword=\"").append(escape(StringUtil.join(rec.getKeywords(), ", "))).append("\"");
    }
    sb.append(">");
    // Without beautify, the whole record up to its final separator stays on one line.
    if (bBeautify) {
      sb.append(strNewline);
    }

    if (containsField(LogField.THREAD_ID)) {
      sb.append(bBeautify ? "\t" : "").append("<THREAD thread_id=\"").append(escape(rec.getThreadId())).append("\" />");
      sb.append(bBeautify ? strNewline : "");
    }

    // SOURCE is written when any one of these six fields is configured, and only the chosen
    // attributes appear inside it.
    if (containsField(LogField.PACKAGE_NAME) || containsField(LogField.CLASS_NAME) || containsField(LogField.FILE_NAME)
        || containsField(LogField.LINE_NUMBER) || containsField(LogField.METHOD_NAME) || containsField(LogField.STACK_TRACE)) {
      sb.append(bBeautify ? "\t" : "").append("<SOURCE ");
      if (containsField(LogField.PACKAGE_NAME)) {
        sb.append("package_name=\"").append(escape(rec.getSourcePackage())).append("\" ");
      }
      if (containsField(LogField.CLASS_NAME)) {
        sb.append("class_name=\"").append(escape(rec.getSourceClass())).append("\" ");
      }
      if (containsField(LogField.METHOD_NAME)) {
        sb.append("method=\"").append(escape(rec.getSourceMethod())).append("\" ");
      }
      if (containsField(LogField.FILE_NAME)) {
        sb.append("file_name=\"").append(escape(rec.getSourceFileName())).append("\" ");
      }
      if (containsField(LogField.LINE_NUMBER)) {
        sb.append("line_num=\"").append(rec.getSourceLineNumber()).append("\"");
      }
      sb.append(">");
      // The call stack goes here only when the EXCEPTION element will not carry one.
      if (blnPrintStackTrace && !rec.hasThrowable() && containsField(LogField.STACK_TRACE)) {
        // Level 2 puts STACK_TRACE two tabs in when beautified, one deeper than SOURCE. The trace
        // ends with a newline, so a tab is added before the closing tag.
        appendStackTrace(sb, bBeautify, rec.getCallStack(), 2);
        sb.append(bBeautify ? "\t" : "");
      }
      sb.append("</SOURCE>").append(bBeautify ? strNewline : "");
    }

    Throwable thrown = rec.getThrown();
    if (containsField(LogField.EXCEPTION) && thrown != null) {
      sb.append(bBeautify ? "\t" : "").append("<EXCEPTION class_name=\"").append(escape(thrown.getClass().getName()));
      sb.append("\" msg=\"").append(escape(thrown.getMessage())).append("\">");
      if (blnPrintStackTrace) {
        // The exception's own trace goes inside EXCEPTION, followed by its cause chain as nested
        // CAUSE elements starting at level 2.
        appendStackTrace(sb, bBeautify, thrown.getStackTrace(), 2);
      }
      appendCause(sb, thrown.getCause(), bBeautify, blnPrintStackTrace, 2);
      sb.append(bBeautify ? "\t" : "").append("</EXCEPTION>").append(bBeautify ? strNewline : "");
    }

    // The separator ends every record even with beautify off, so compact output has one record per
    // line.
    sb.append("</LOG_RECORD>").append(strNewline);
    return sb.toString();
  }

  private void appendCause(StringBuilder sb, Throwable cause, boolean bBeautify, boolean blnPrintStackTrace, int iLevel) {
    // Recurses down getCause, nesting each CAUSE inside its parent one level deeper. For an
    // exception with causes A then B, this gives CAUSE A at level 2 with its trace at level 3,
    // containing CAUSE B at level 3 with its trace at level 4. Recursion stops at the first null
    // cause, so an exception without a cause gets no CAUSE element.
    if (cause != null) {
      sb.append(bBeautify ? BasicFormatter.tabs(iLevel) : "").append("<CAUSE class_name=\"").append(escape(cause.getClass().getName()));
      sb.append("\" msg=\"").append(escape(cause.getMessage())).append("\">");
      if (blnPrintStackTrace) {
        appendStackTrace(sb, bBeautify, cause.getStackTrace(), iLevel + 1);
      }
      appendCause(sb, cause.getCause(), bBeautify, blnPrintStackTrace, iLevel + 1);
      sb.append(bBeautify ? BasicFormatter.tabs(iLevel) : "").append("</CAUSE>").append(bBeautify ? getLineSeparator() : "");
    }
  }

  private void appendStackTrace(StringBuilder sb, boolean bBeautify, StackTraceElement[] arrStack, int iLevel) {
    if (arrStack != null) {
      // In compact mode no separators or tabs are written, so the trace sits inline. In beautify
      // mode it starts on a new line at iLevel tabs, with each LINE at iLevel+1.
      String strNewline = bBeautify ? getLineSeparator() : "";
      sb.append(strNewline).append(bBeautify ? BasicFormatter.tabs(iLevel) : "").append("<STACK_TRACE>").append(strNewline);
      for (StackTraceElement e : arrStack) {
        sb.append(bBeautify ? BasicFormatter.tabs(iLevel + 1) : "");
        sb.append("<LINE class_name=\"").append(escape(e.getClassName())).append("\" method=\"").append(escape(e.getMethodName()));
        sb.append("\" line=\"").append(e.getLineNumber()).append("\" file=\"").append(escape(e.getFileName())).append("\" />");
        sb.append(strNewline);
      }
      sb.append(bBeautify ? BasicFormatter.tabs(iLevel) : "").append("</STACK_TRACE>").append(strNewline);
    }
  }

  private static String escape(String str) {
    // Fully qualified because the imported StringUtil is the one in daldario.util, while this
    // helper belongs to a different class with the same simple name.
    return daldario.common.util.StringUtil.sanitizeForXML(str);
  }
}
