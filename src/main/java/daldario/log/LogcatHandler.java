package daldario.log;

import android.util.Log;

import daldario.util.StringUtil;

import java.io.IOException;

/**
 * Sends log records to the device log (Logcat).
 */
public class LogcatHandler
  extends LogTarget {

  /**
   * Creates a new LogcatHandler.
   * @param filter a filter for log records.
   * @param formatter the formatter to use when writing messages to the target.
   */
  public LogcatHandler(LogFilter filter, LogFormatter formatter) {
    super(filter, formatter);
  }

  @Override
  /**
   * Sends a log record to the device log.
   * @param strMessage the formatted and filtered log message.
   * @param record the log record to write.
   */
  protected void write(String strMessage, LogRecord record)
    throws IOException {
    String[] arrKeywords;
    String strTag;
    boolean blnHandled;

    // The tag is every record keyword joined by ", ", so Logcat shows the full keyword list.
    arrKeywords = record.getKeywords();
    strTag = StringUtil.join(arrKeywords, ", ");
    blnHandled = false;
    // The first keyword that ends in a level name, ignoring case, picks the priority and later
    // keywords are not checked; "net.debug" logs with Log.d.
    for (String strKeyword : arrKeywords) {
      if (strKeyword.matches("(?i).*debug")) {
        Log.d(strTag, strMessage);
        blnHandled = true;
        break;
      } else if (strKeyword.matches("(?i).*info")) {
        Log.i(strTag, strMessage);
        blnHandled = true;
        break;
      } else if (strKeyword.matches("(?i).*warn") || strKeyword.matches("(?i).*warning")) {
        Log.w(strTag, strMessage);
        blnHandled = true;
        break;
      } else if (strKeyword.matches("(?i).*verbose")) {
        Log.v(strTag, strMessage);
        blnHandled = true;
        break;
      } else if (strKeyword.matches("(?i).*error")) {
        Log.e(strTag, strMessage);
        blnHandled = true;
        break;
      } else if (strKeyword.matches("(?i).*assert") || strKeyword.matches("(?i).*exception")) {
        // Keywords ending in "assert" or "exception" go to Log.wtf together with the record's
        // throwable.
        Log.wtf(strTag, strMessage, record.getThrown());
        blnHandled = true;
        break;
      }
    }
    // Records with no level keyword, including an empty keyword list, are logged at info.
    if (!blnHandled) {
      Log.i(strTag, strMessage);
    }
  }

  @Override
  protected void closeTarget() {
  }
}
