package daldario.log;

import daldario.config.ConfigSource;
import daldario.util.StringUtil;

import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializationConfig;

/**
 * Formats a record as a JSON object of its visible fields. toMap gives the same fields as a Map,
 * which LogTargetAtlas sends as the payload of a client log message.
 */
public class JsonFormatter extends LogFormatter {

  public JsonFormatter() {
    super();
  }

  public JsonFormatter(ConfigSource source, String strSection) throws IOException {
    super(source, strSection);
  }

  /** A serialization failure gives placeholder text; a newline is added only when beautifying. */
  @Override
  public String format(LogRecord rec, boolean blnPrintStackTrace) {
    ObjectMapper mapper = new ObjectMapper();
    if (getBeautify()) {
      mapper.configure(SerializationConfig.Feature.INDENT_OUTPUT, true);
    }
    try {
      String strJSON = mapper.writeValueAsString(toMap(rec));
      return getBeautify() ? strJSON + getLineSeparator() : strJSON;
    } catch (IOException e) {
      return "<<logger error serializing to JSON>>";
    }
  }

  /** Only visible fields get keys; the date, time and zone use the formatter's time zone. */
  public Map<String, Object> toMap(LogRecord rec) {
    HashMap<String, Object> map = new HashMap<String, Object>();
    Calendar cal = Calendar.getInstance(getTimeZone());
    cal.setTimeInMillis(rec.getTimestamp());

    if (containsField(LogField.SEQUENCE_ID)) {
      map.put("sequence_id", rec.getSequenceId());
    }
    if (containsField(LogField.DATE)) {
      map.put("date", appendDateTime(cal, true, false, null, null).toString());
    }
    if (containsField(LogField.TIME)) {
      map.put("time", appendDateTime(cal, false, true, null, null).toString());
    }
    if (containsField(LogField.TIMEZONE)) {
      map.put("timezone", appendDateTime(cal, false, false, true, null, null).toString());
    }
    if (containsField(LogField.KEYWORDS)) {
      map.put("keywords", rec.getKeywords());
    }
    if (containsField(LogField.THREAD_ID)) {
      map.put("thread_id", rec.getThreadId());
    }
    if (containsField(LogField.MESSAGE)) {
      map.put("message", StringUtil.format(rec.getMessage(), (Object[]) rec.getParams()));
    }
    if (containsField(LogField.EXCEPTION)) {
      map.put("exception", toExceptionMap(rec.getThrown()));
    }
    // Method, file and line have no keys of their own: any of them brings in the call stack.
    if (containsField(LogField.STACK_TRACE) || containsField(LogField.METHOD_NAME) || containsField(LogField.FILE_NAME)
        || containsField(LogField.LINE_NUMBER)) {
      StackTraceElement[] arrStack = rec.getCallStack();
      String[] arrStrStack = null;
      if (arrStack != null) {
        arrStrStack = new String[arrStack.length];
        for (int i = 0; i < arrStack.length; i++) {
          arrStrStack[i] = arrStack[i].toString();
        }
      }
      map.put("stack_trace", arrStrStack);
    }
    return map;
  }

  private Map<String, Object> toExceptionMap(Throwable t) {
    if (t == null) {
      return null;
    }
    Map<String, Object> map = new HashMap<String, Object>();
    map.put("name", t.getClass().getName());
    map.put("msg", t.getMessage());
    map.put("cause", toExceptionMap(t.getCause()));
    return map;
  }
}
