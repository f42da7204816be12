/*
 * Rebuilds a LogRecord from one JSON object. getLogRecord parses the stored string into a map with
 * Jackson and reads each known key into a LogRecord.LogRecordStruct, falling back to -1, empty
 * strings or empty arrays when a key is absent. The date, time and timezone strings are merged
 * into one millisecond timestamp. The stack_trace strings become StackTraceElement frames, and the
 * nested exception object becomes a chain of JSONException instances. Nothing is cached, so each
 * call parses the JSON again.
 */
package daldario.common.util.logger;

import daldario.common.util.StringUtil;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

public class LogRecordJson {
	private final String m_strJson;

	public LogRecordJson(String strJson) {
		m_strJson = strJson;
	}

	public LogRecord getLogRecord() throws IOException, JsonParseException {
		ObjectMapper mapper = new ObjectMapper();
		Map<String, Object> mapLogRecord = mapper.readValue(m_strJson, new TypeReference<Map<String, Object>>() {});

		LogRecord.LogRecordStruct lrs = new LogRecord.LogRecordStruct();
		Object obj = mapLogRecord.get("sequence_id");
		// A missing sequence_id gives -1; a present one is converted through Integer, so it must
		// fit an int.
		lrs.lSequenceId = (obj == null) ? -1 : mapper.convertValue(obj, Integer.class);

		obj = mapLogRecord.get("date");
		String strDate = (obj != null) ? mapper.convertValue(obj, String.class) : "";

		obj = mapLogRecord.get("time");
		String strTime = (obj != null) ? mapper.convertValue(obj, String.class) : "";

		obj = mapLogRecord.get("timezone");
		String strTimeZone = (obj != null) ? mapper.convertValue(obj, String.class) : "";

		// Missing parts are empty strings, so the joined text cannot parse and the timestamp falls
		// back to the current time.
		lrs.lTimestamp = convertToTimestamp(strDate, strTime, strTimeZone);

		obj = mapLogRecord.get("keywords");
		lrs.arrKeywords = (obj != null) ? convertValueToStringArray(mapper, obj) : new String[0];

		obj = mapLogRecord.get("thread_id");
		lrs.strThreadId = (obj != null) ? mapper.convertValue(obj, String.class) : "";

		obj = mapLogRecord.get("message");
		lrs.strMessage = (obj != null) ? mapper.convertValue(obj, String.class) : "";

		obj = mapLogRecord.get("stack_trace");
		if (obj != null) {
			// stack_trace is parsed before exception so that the exception built below can reuse
			// these frames.
			ArrayList<String> alStackTrace = mapper.convertValue(obj, new TypeReference<ArrayList<String>>() {});
			lrs.arrStackTrace = convertToStackTrace(alStackTrace);
		}

		obj = mapLogRecord.get("exception");
		if (obj != null) {
			Map<String, Object> mapExp = mapper.convertValue(obj, new TypeReference<Map<String, Object>>() {});
			// If stack_trace was absent, whatever arrStackTrace already holds is passed on, and
			// JSONException turns null into an empty array.
			lrs.exp = convertToException(mapper, mapExp, lrs.arrStackTrace);
		}

		return new LogRecord(lrs);
	}

	private String[] convertValueToStringArray(ObjectMapper mapper, Object fromValue) throws IllegalArgumentException {
		ArrayList<String> al = mapper.convertValue(fromValue, new TypeReference<ArrayList<String>>(){});
		return (al != null) ? al.toArray(new String[al.size()]) : new String[0];
	}

	/** Convert the separate parts of a date to a single timestamp that can be consumed by this class. */
	private long convertToTimestamp(String strDate, String strTime, String strTimeZone) {
		String strDateCombined = strDate + " " + strTime + " " + strTimeZone;
		// Expects date, time and zone joined by single spaces, with milliseconds after the
		// seconds; any parse failure is logged and replaced by the current time.
		SimpleDateFormat sdf = new SimpleDateFormat("y-M-d H:m:s.S z");
		Date date;
		try {
			date = sdf.parse(strDateCombined);
		} catch (ParseException e) {
			Object[] params = {strDateCombined};
			Logger.s_def.log("logger.exception", e, "Exception while parsing date: {0}", params);
			date = new Date();
		}
		return date.getTime();
	}

	private JSONException convertToException(ObjectMapper mapper, Map<String, Object> mapExp, StackTraceElement[] arrStackTrace) {
		JSONException exp = null;
		if (mapExp != null) {
			String strName = mapper.convertValue(mapExp.get("name"), String.class);
			String strMsg = mapper.convertValue(mapExp.get("msg"), String.class);
			Map<String, Object> mapCause = mapper.convertValue(mapExp.get("cause"), new TypeReference<Map<String, Object>>() {});
			// Only the top-level exception carries the stack trace; each cause gets null and
			// therefore an empty array, and the recursion stops at a level with no cause map.
			JSONException cause = convertToException(mapper, mapCause, null);
			StringBuilder sb = new StringBuilder();
			// Builds "name: msg", for example name IOException and msg disk full give
			// "IOException: disk full"; without a name only the message remains.
			if (StringUtil.hasChars(strName)) {
				sb.append(strName);
				sb.append(": ");
			}
			if (StringUtil.hasChars(strMsg)) {
				sb.append(strMsg);
			}
			exp = new JSONException(sb.toString(), cause, arrStackTrace);
		}
		return exp;
	}

	private StackTraceElement[] convertToStackTrace(List<String> listStackTrace) {
		StackTraceElement[] elements;
		if (listStackTrace == null) {
			elements = new StackTraceElement[0];
		} else {
			int iLen = listStackTrace.size();
			ArrayList<StackTraceElement> al = new ArrayList<StackTraceElement>(iLen);
			for (String strElement : listStackTrace) {
				// Each string becomes one frame with class "(n/a)", the whole string as method
				// name, no file name and line number 0.
				StackTraceElement ste = new StackTraceElement(getClass(strElement), getMethod(strElement), getFileName(strElement), getLineNumber(strElement));
				al.add(ste);
			}
			elements = al.toArray(new StackTraceElement[iLen]);
		}
		return elements;
	}

	// TODO - this needs to parse the string according to LogFormatter methods
	private String getClass(String strElement) {
		return "(n/a)";
	}

	private String getMethod(String strElement) {
		return strElement;
	}

	private String getFileName(String strElement) {
		return null;
	}

	private int getLineNumber(String strElement) {
		return 0;
	}

	public static class JSONException extends Exception {
		private static final long serialVersionUID = 1L;
		private final StackTraceElement[] m_stackTrace;

		public JSONException(String strNameAndMessage, JSONException cause, StackTraceElement[] stackTrace) {
			super(strNameAndMessage, cause);
			// Guarantees getStackTrace never returns null.
			m_stackTrace = (stackTrace == null) ? new StackTraceElement[0] : stackTrace;
		}

		/**
		 * Returns only the message, without the class-name prefix Throwable.toString adds.
		 */
		public String toString() {
			return super.getMessage();
		}

		public StackTraceElement[] getStackTrace() {
			return m_stackTrace;
		}
	}
}
