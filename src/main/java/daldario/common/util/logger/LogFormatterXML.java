/*
 * Renders log records as XML. getHeader opens a LOG root element stamped with its creation time,
 * format emits one LOG_RECORD element per record, and getFooter closes the root. format writes
 * scalar fields as attributes, then passes the same StringBuilder to private helpers for the
 * THREAD, SOURCE and EXCEPTION children. Stack traces and the recursive cause chain take a level
 * count that sets tab indentation when beautify is on.
 */
package daldario.common.util.logger;

import daldario.common.util.StringUtil;
import daldario.common.util.config.ConfigSource;
import daldario.common.util.config.ConfigUtil;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import net.jcip.annotations.ThreadSafe;

@ThreadSafe
public class LogFormatterXML extends LogFormatter
{
	@Deprecated
	public static final String S_KEY_FORMAT_XML_BEAUTIFY = "format.xml.beautify";

	public
	LogFormatterXML()
	{
		super();
	}

	/**
	 * Reads the beautify switch from the config section; when the key is missing, the value
	 * shouldBeautify() reports after the base constructor has run is kept.
	 */
	public
	LogFormatterXML(ConfigSource cs, String strSection) throws IOException
	{
		super(cs, strSection);
		boolean bBeautify;

		bBeautify = ConfigUtil.getValueBool(cs, strSection, S_KEY_FORMAT_XML_BEAUTIFY, shouldBeautify());
		this.setBeautify(bBeautify);
	}

	@Override
	public String
	getHeader()
	{
		String strSeparator, strCreateDate, strRet;
		long lCreateDate;
		SimpleDateFormat sdf;

		strSeparator = this.getNewline();
		lCreateDate = System.currentTimeMillis();
		// A new SimpleDateFormat per call avoids sharing that non-thread-safe class across
		// threads; it formats in the formatter's time zone, not the JVM default.
		sdf = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss Z");
		sdf.setTimeZone(this.getTimezone());
		strCreateDate = sdf.format(new Date(lCreateDate));
		// The root element stays open; output is well-formed only after getFooter's close tag
		// follows the last record.
		strRet = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\" ?>" + strSeparator +
				"<LOG created=\"" + StringUtil.sanitizeForXML(strCreateDate) + "\" >" + strSeparator;
		return strRet;
	}

	@Override
	public String
	getFooter()
	{
		String strRet;

		strRet = "</LOG>";
		return strRet;
	}

	@Override
	public String
	format(LogRecord rec, boolean bPrintStackTrace)
	{
		final boolean bDefault;
		String strNewline;
		StringBuilder sb;
		Calendar cal;
		boolean bBeautify;

		bDefault = true;

		strNewline = this.getNewline();
		sb = new StringBuilder();
		cal = Calendar.getInstance(this.getTimezone());
		cal.setTimeInMillis(rec.getTimestamp());
		bBeautify = this.shouldBeautify();

		// The element is closed by ">" even when no attribute is visible, e.g. "<LOG_RECORD >".
		sb.append("<LOG_RECORD ");
		if (this.isFieldVisible(Field.DATE))
		{
			sb.append("date=\"");
			this.appendTimeStamp(cal, true, false, sb, null);
			sb.append("\" ");
		}
		if (this.isFieldVisible(Field.TIME))
		{
			sb.append("time=\"");
			this.appendTimeStamp(cal, false, true, sb, null);
			sb.append("\" ");
		}
		if (this.isFieldVisible(Field.TIMEZONE))
		{
			sb.append("timezone=\"");
			sb.append(cal.getTimeZone().getID());
			sb.append("\" ");
		}
		if (this.isFieldVisible(Field.SEQUENCE_ID))
		{
			sb.append("seq=\"");
			sb.append(rec.getSequenceId());
			sb.append("\" ");
		}
		if (this.isFieldVisible(Field.MESSAGE))
		{
			sb.append("msg=\"");
			// Parameters are substituted before escaping, so text coming from parameter values is
			// sanitized too.
			sb.append(StringUtil.sanitizeForXML(StringUtil.formatMessage(rec.getMessage(), rec.getParams())));
			sb.append("\" ");
		}
		if (this.isFieldVisible(Field.KEYWORDS))
		{
			sb.append("keyword=\"");
			sb.append(StringUtil.sanitizeForXML(StringUtil.flattenStringArray(rec.getKeywords(), ", ")));
			sb.append("\"");
		}
		sb.append(">");

		if (bBeautify)
			sb.append(strNewline);

		if (this.isFieldVisible(Field.THREAD_ID))
			this.formatThreadElement(sb, rec, bBeautify);

		// SOURCE is written if any of its attributes or the stack trace is visible. The last
		// argument is true only when bPrintStackTrace is set and the record has no throwable; with
		// an exception it is false, so the trace appears once, under EXCEPTION.
		if (this.isFieldVisible(Field.PACKAGE_NAME) ||
				this.isFieldVisible(Field.CLASS_NAME) ||
				this.isFieldVisible(Field.FILE_NAME) ||
				this.isFieldVisible(Field.LINE_NUMBER) ||
				this.isFieldVisible(Field.METHOD_NAME) ||
				this.isFieldVisible(Field.STACK_TRACE))
		{
			// Don't print the stack trace within the SOURCE element if we're printing the stack
			// trace within the EXCEPTION element
			this.formatSourceElement(sb, rec, bBeautify,
					bPrintStackTrace ? (rec.hasThrowable() ? false : bDefault) : false);
		}

		if (this.isFieldVisible(Field.EXCEPTION) && rec.hasThrowable())
			this.formatExceptionElement(sb, rec, bBeautify, bPrintStackTrace);

		sb.append("</LOG_RECORD>");
		sb.append(strNewline);

		return sb.toString();
	}

	private void
	formatThreadElement(StringBuilder sb, LogRecord rec, boolean bBeautify)
	{
		if (bBeautify)
			sb.append("\t");

		sb.append("<THREAD thread_id=\"");
		sb.append(StringUtil.sanitizeForXML(rec.getThreadId()));
		sb.append("\" />");

		if (bBeautify)
			sb.append(this.getNewline());
	}

	/**
	 * If any location attribute is visible, its getSource* call trims the record's stack first, so
	 * getCallStack below returns the trimmed stack; with only STACK_TRACE visible, the stored
	 * stack is used.
	 */
	private void
	formatSourceElement(StringBuilder sb, LogRecord rec, boolean bBeautify, boolean bPrintStackTrace)
	{
		if (bBeautify)
			sb.append("\t");

		sb.append("<SOURCE ");

		if (this.isFieldVisible(Field.PACKAGE_NAME))
		{
			sb.append("package_name=\"");
			sb.append(StringUtil.sanitizeForXML(rec.getSourcePackage()));
			sb.append("\" ");
		}

		if (this.isFieldVisible(Field.CLASS_NAME))
		{
			sb.append("class_name=\"");
			sb.append(StringUtil.sanitizeForXML(rec.getSourceClass()));
			sb.append("\" ");
		}

		if (this.isFieldVisible(Field.METHOD_NAME))
		{
			sb.append("method=\"");
			sb.append(StringUtil.sanitizeForXML(rec.getSourceMethod()));
			sb.append("\" ");
		}

		if (this.isFieldVisible(Field.FILE_NAME))
		{
			sb.append("file_name=\"");
			sb.append(StringUtil.sanitizeForXML(rec.getSourceFileName()));
			sb.append("\" ");
		}

		if (this.isFieldVisible(Field.LINE_NUMBER))
		{
			sb.append("line_num=\"");
			sb.append(rec.getSourceLineNumber());
			sb.append("\"");
		}

		sb.append(">");

		// formatStackTrace ends on a newline when beautifying, so a tab realigns the closing tag
		// with the opening one.
		if (bPrintStackTrace && this.isFieldVisible(Field.STACK_TRACE))
		{
			this.formatStackTrace(sb, bBeautify, rec.getCallStack(), 2);
			if (bBeautify)
				sb.append("\t");
		}

		sb.append("</SOURCE>");

		if (bBeautify)
			sb.append(this.getNewline());
	}

	/**
	 * The exception's own stack trace is always printed; bPrintStackTrace only decides whether
	 * nested CAUSE elements include theirs.
	 */
	private void
	formatExceptionElement(StringBuilder sb, LogRecord rec, boolean bBeautify, boolean bPrintStackTrace)
	{
		Throwable thrown;

		thrown = rec.getThrown();

		if (thrown != null)
		{
			if (bBeautify)
				sb.append("\t");

			sb.append("<EXCEPTION class_name=\"");
			sb.append(StringUtil.sanitizeForXML(thrown.getClass().getName()));
			sb.append("\" msg=\"");
			sb.append(StringUtil.sanitizeForXML(thrown.getMessage()));
			sb.append("\">");

			// Print the current stack trace
			this.formatStackTrace(sb, bBeautify, thrown.getStackTrace(), 2);

			// Print the cause exception's stack trace
			this.formatCauseElement(sb, thrown.getCause(), bBeautify, bPrintStackTrace, 2);

			if (bBeautify)
				sb.append("\t");

			sb.append("</EXCEPTION>");

			if (bBeautify)
				sb.append(this.getNewline());
		}
	}

	/**
	 * Emits one CAUSE per link of the getCause chain, each nested in the previous one, one level
	 * deeper, until a null cause. E.g. A caused by B caused by C: CAUSE B at level 2 containing
	 * CAUSE C at level 3.
	 */
	private void
	formatCauseElement(StringBuilder sb, Throwable cause, boolean bBeautify, boolean bPrintStackTrace, int iLevel)
	{
		if (cause != null)
		{
			if (bBeautify)
				sb.append(StringUtil.getTabs(iLevel));

			sb.append("<CAUSE class_name=\"");
			sb.append(StringUtil.sanitizeForXML(cause.getClass().getName()));
			sb.append("\" msg=\"");
			sb.append(StringUtil.sanitizeForXML(cause.getMessage()));
			sb.append("\">");

			if (bPrintStackTrace)
				this.formatStackTrace(sb, bBeautify, cause.getStackTrace(), iLevel + 1);

			this.formatCauseElement(sb, cause.getCause(), bBeautify, bPrintStackTrace, iLevel + 1);

			if (bBeautify)
				sb.append(StringUtil.getTabs(iLevel));

			sb.append("</CAUSE>");

			if (bBeautify)
				sb.append(this.getNewline());
		}
	}

	/**
	 * A null array writes nothing; an empty array writes an empty STACK_TRACE element. With
	 * beautify, a newline comes first because callers leave the cursor just after their opening
	 * tag.
	 */
	private void
	formatStackTrace(StringBuilder sb, boolean bBeautify, StackTraceElement[] arrStack, int iLevel)
	{
		String strNewline;

		if (arrStack != null)
		{
			strNewline = this.getNewline();

			if (bBeautify)
			{
				sb.append(strNewline);
				sb.append(StringUtil.getTabs(iLevel));
			}

			sb.append("<STACK_TRACE>");

			if (bBeautify)
				sb.append(strNewline);

			for (int i = 0; i < arrStack.length; ++i)
			{
				if (bBeautify)
					sb.append(StringUtil.getTabs(iLevel + 1));

				sb.append("<LINE class_name=\"");
				sb.append(StringUtil.sanitizeForXML(arrStack[i].getClassName()));
				sb.append("\" method=\"");
				sb.append(StringUtil.sanitizeForXML(arrStack[i].getMethodName()));
				sb.append("\" line=\"");
				sb.append(arrStack[i].getLineNumber());
				sb.append("\" file=\"");
				sb.append(StringUtil.sanitizeForXML(arrStack[i].getFileName()));
				sb.append("\" />");

				if (bBeautify)
					sb.append(strNewline);
			}

			if (bBeautify)
				sb.append(StringUtil.getTabs(iLevel));

			sb.append("</STACK_TRACE>");

			if (bBeautify)
				sb.append(strNewline);
		}
	}
}
