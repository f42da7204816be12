/*
 * Turns a LogRecord into one human-readable text entry. Each visible field is appended in a fixed
 * order with the configured delimiter after it, then the message, then either the exception chain
 * or the record's call stack, and finally the newline. The beautify flag can come from the legacy
 * multiline config key or from setMultiline. It switches exception and stack output from inline
 * text to indented lines.
 */
package daldario.common.util.logger;

import daldario.common.util.StringUtil;
import daldario.common.util.config.ConfigSource;
import daldario.common.util.config.ConfigUtil;

import java.io.IOException;
import java.util.Calendar;

import net.jcip.annotations.ThreadSafe;

@ThreadSafe
public class LogFormatterBasic extends LogFormatter {

	/** key for the multiline boolean value. */
	@Deprecated
	public static final String S_KEY_FORMAT_MULTILINE = "format.basic.multiline";

	public LogFormatterBasic() {}

	public LogFormatterBasic(ConfigSource cs, String strSection) throws IOException {
		super(cs, strSection);
		// When the key is absent, the value already set by the superclass constructor is kept, so
		// the legacy key only overrides when present.
		boolean bBeautify = ConfigUtil.getValueBool(cs, strSection, S_KEY_FORMAT_MULTILINE, shouldBeautify());
		setBeautify(bBeautify);
	}

	@Deprecated
	public void setMultiline(boolean multiline) {
		setBeautify(multiline);
	}

	/**
	 * Format the given <var>rec</var> LogRecord as a string suitable for viewing by humans.
	 * 
	 * @param rec
	 *            LogRecord to format.
	 * @return Log entry string.
	 */
	@Override
	public String format(LogRecord rec, boolean bPrintStackTrace) {
		StringBuilder sb = new StringBuilder();
		String strDelimiter = getDelimiter();

		final boolean bDate = isFieldVisible(Field.DATE);
		final boolean bTime = isFieldVisible(Field.TIME);
		final boolean bZone = isFieldVisible(Field.TIMEZONE);
		// The Calendar is built only when some time field is shown, and it uses the formatter's
		// timezone so date, time and zone agree.
		if (bDate || bTime || bZone) {
			Calendar cal = Calendar.getInstance(getTimezone());
			cal.setTimeInMillis(rec.getTimestamp());

			// Date and time share one appended stamp and one delimiter.
			if (bDate || bTime) {
				appendTimeStamp(cal, bDate, bTime, sb, strDelimiter);
				sb.append(strDelimiter);
			}

			if (bZone) {
				appendTimeZone(cal, sb);
				sb.append(strDelimiter);
			}
		}

		if (isFieldVisible(Field.KEYWORDS)) {
			sb.append(StringUtil.flattenStringArray(rec.getKeywords(), ", "));
			sb.append(strDelimiter);
		}

		if (isFieldVisible(Field.THREAD_ID)) {
			sb.append(rec.getThreadId());
			sb.append(strDelimiter);
		}

		if (isFieldVisible(Field.PACKAGE_NAME)) {
			sb.append(rec.getSourcePackage());
			sb.append(strDelimiter);
		}

		if (isFieldVisible(Field.CLASS_NAME)) {
			sb.append(rec.getSourceClass());
			sb.append(strDelimiter);
		}

		if (isFieldVisible(Field.METHOD_NAME)) {
			sb.append(rec.getSourceMethod());
			sb.append(strDelimiter);
		}

		if (isFieldVisible(Field.FILE_NAME)) {
			sb.append(rec.getSourceFileName());
			sb.append(strDelimiter);
		}

		if (isFieldVisible(Field.LINE_NUMBER)) {
			sb.append("line:");
			sb.append(rec.getSourceLineNumber());
			sb.append(strDelimiter);
		}

		// No delimiter follows the message; any delimiter before the exception text is added
		// inside the loop below.
		if (isFieldVisible(Field.MESSAGE)) {
			StringUtil.formatMessage(sb, rec.getMessage(), rec.getParams());
		}

		String strNewline = getNewline();
		boolean bBeautify = shouldBeautify();
		// In beautify mode the delimiter is cleared because each exception instead starts on its
		// own indented line.
		if (bBeautify) {
			strDelimiter = "";
		}
		Throwable thrown = rec.getThrown();
		if (thrown != null && isFieldVisible(Field.EXCEPTION)) {
			// Format exception objects
			int iIndentLevel = 1;
			// Walks the cause chain, one indent level deeper per cause: an exception with one
			// cause prints at tab level 1, then its cause at level 2 prefixed with "CAUSE: ".
			for (Throwable t = thrown; t != null; t = t.getCause()) {
				sb.append(strDelimiter);

				if (bBeautify) {
					sb.append(strNewline);
					sb.append(StringUtil.getTabs(iIndentLevel));
				}

				if (iIndentLevel > 1) {
					sb.append("CAUSE: ");
				}
				sb.append(t.toString());

				if (bPrintStackTrace) {
					if (!bBeautify) {
						sb.append(" - ");
					}
					appendStackTrace(sb, t.getStackTrace(), iIndentLevel);
				}

				iIndentLevel++;
			}
		} else if (bPrintStackTrace && isFieldVisible(Field.STACK_TRACE)) {
			// Format non-exception stack trace
			sb.append(strDelimiter);
			// The record's call stack is printed only when no exception was shown and stack traces
			// were requested.
			appendStackTrace(sb, rec.getCallStack(), 1);
		}

		sb.append(strNewline);
		return sb.toString();
	}

	/**
	 * Inline mode puts "; " after every frame, including the last; beautify mode starts each frame
	 * on a new line with iIndentLevel tabs. A null array appends nothing.
	 */
	private StringBuilder appendStackTrace(StringBuilder sb, StackTraceElement[] arrStack, int iIndentLevel) {
		if (arrStack != null) {
			String strNewlinePlusTab = "";
			String strDelimiter = "; ";
			if (shouldBeautify()) {
				strNewlinePlusTab = getNewline() + StringUtil.getTabs(iIndentLevel);
				strDelimiter = "";
			}
			final int iLen = arrStack.length;
			for (int i = 0; i < iLen; i++) {
				sb.append(strNewlinePlusTab);
				sb.append(arrStack[i].toString());
				sb.append(strDelimiter);
			}
		}
		return sb;
	}
}
