package daldario.common.util.logger;

import daldario.common.util.StringUtil;
import daldario.common.util.config.ConfigSource;

import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializationConfig;

/**
 * Formatter that outputs a Map<String,Object> object to a JSON string. This way the logged object can more easily be
 * consumed by other log handlers which might prefer a parsable object format rather than a string format.
 */
public class LogFormatterJSON extends LogFormatter {

	public LogFormatterJSON() {
		super();
	}

	public LogFormatterJSON(ConfigSource cs, String strSection) throws IOException {
		super(cs, strSection);
	}

	/**
	 * bOutputStackTrace is not consulted here. A serialization failure returns placeholder text
	 * instead of throwing, and a trailing newline is added only when beautifying.
	 */
	@Override
	public String format(LogRecord rec, boolean bOutputStackTrace) {
		// Create the JSON
		Map<String, Object> map = getJSONObject(rec);
		ObjectMapper mapper = new ObjectMapper();

		String strJSON;
		if (shouldBeautify()) {
			mapper.configure(SerializationConfig.Feature.INDENT_OUTPUT, true);
		}
		try {
			strJSON = mapper.writeValueAsString(map);
			if (shouldBeautify()) {
				strJSON += StringUtil.s_SYS_NEWLINE;
			}
		} catch (IOException e) {
			strJSON = "<<logger error serializing to JSON>>";
		}
		return strJSON;
	}

	/**
	 * Only visible fields get keys. Values such as the message or keywords may still be null.
	 */
	public Map<String, Object> getJSONObject(LogRecord rec) {
		HashMap<String, Object> mapLog = new HashMap<String, Object>();

		Calendar cal = Calendar.getInstance(getTimezone());
		cal.setTimeInMillis(rec.getTimestamp());

		if (isFieldVisible(Field.SEQUENCE_ID)) {
			mapLog.put("sequence_id", rec.getSequenceId());
		}

		if (isFieldVisible(Field.DATE)) {
			mapLog.put("date", appendTimeStamp(cal, true, false, null, null).toString());
		}

		if (isFieldVisible(Field.TIME)) {
			mapLog.put("time", appendTimeStamp(cal, false, true, null, null).toString());
		}

		if (isFieldVisible(Field.TIMEZONE)) {
			mapLog.put("timezone", appendTimeStamp(cal, false, false, true, null, null).toString());
		}

		if (isFieldVisible(Field.KEYWORDS)) {
			mapLog.put("keywords", rec.getKeywords());
		}

		if (isFieldVisible(Field.THREAD_ID)) {
			mapLog.put("thread_id", rec.getThreadId());
		}

		if (isFieldVisible(Field.MESSAGE)) {
			mapLog.put("message", StringUtil.formatMessage(rec.getMessage(), rec.getParams()));
		}

		// The "exception" key is present whenever the field is visible, mapped to null if nothing
		// was thrown.
		if (isFieldVisible(Field.EXCEPTION)) {
			Throwable thrown = rec.getThrown();
			mapLog.put("exception", createExceptionObject(thrown));
		}

		// There are no separate keys for method, file or line. Any of them pulls in the whole call
		// stack as strings, which is null when the record has none.
		if (//
		isFieldVisible(Field.STACK_TRACE) ||//
				isFieldVisible(Field.METHOD_NAME) ||//
				isFieldVisible(Field.FILE_NAME) ||//
				isFieldVisible(Field.LINE_NUMBER)) //
		{
			StackTraceElement[] arrStackElements = rec.getCallStack();

			// Convert the stack trace elements to an array of String objects
			String[] arrStrStackElements = null;
			if (arrStackElements != null) {
				int iLen = arrStackElements.length;
				arrStrStackElements = new String[iLen];
				for (int i = 0; i < iLen; i++) {
					arrStrStackElements[i] = arrStackElements[i].toString();
				}
			}
			mapLog.put("stack_trace", arrStrStackElements);
		}
		return mapLog;
	}

	/**
	 * Recursively create a JSON exception object.
	 * 
	 * @param t
	 *            Throwable to encode.
	 * @return Map containing the JSON encoded exception.
	 */
	private Map<String, Object> createExceptionObject(Throwable t) {
		Map<String, Object> map;
		if (t == null) {
			map = null;
		} else {
			map = new HashMap<String, Object>();
			map.put("name", t.getClass().getName());
			map.put("msg", t.getMessage());
			map.put("cause", createExceptionObject(t.getCause()));
		}
		return map;
	}
}
