package daldario.common.util.logger;

import daldario.common.util.StringUtil;
import daldario.common.util.config.ConfigSource;
import daldario.common.util.config.ConfigUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Calendar;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * Log formatter class that outputs log messages in a prescribed RFC 3164 format.
 * 
 * Format is as follows:
 * <p>
 * 
 * Example log line:<br/>
 * <br/>
 * <b>Code:</b><br/>
 * 
 * <pre>
 * 	&lt;priority&gt;date hostname program_name: message
 * </pre>
 * 
 * <b>Formatted:</b><br/>
 * 
 * <pre>
 * &lt;190&gt;Dec  9 16:49:34 testsrvrname myprogram: some log message goes here
 * </pre>
 * 
 * <p>
 * 
 * Looking at the log line in detail we can see :
 * <ul>
 * <li><b>priority</b> = &lt;190&gt;</li>
 * <li><b>date</b> = Dec 9 16:49:34</li>
 * <li><b>hostname</b> = testsrvrname</li>
 * <li><b>program_name</b> = myprogram:</li>
 * <li><b>message</b> = some log message goes here</li>
 * </ul>
 * 
 * <p>
 * 
 * Each formatted line, including its newline, is truncated to 1024 characters.
 * 
 */
@ThreadSafe
public class LogFormatterSysLog extends LogFormatter {

	/**
	 * Keys read by the configuration constructor. Program name is required, facility defaults to
	 * 16, and a missing hostname means it is looked up.
	 */
	static final String S_KEY_FORMAT_FACILITY = "format.syslog.facility";
	static final String S_KEY_FORMAT_HOSTNAME = "format.syslog.hostname";
	static final String S_KEY_FORMAT_PROGRAM_NAME = "format.syslog.program_name";

	/**
	 * Syslog severities run from 0, the most severe, to 7.
	 */
	public static final int s_SEVERITY_EMERGENCY = 0;
	public static final int s_SEVERITY_ALERT = 1;
	public static final int s_SEVERITY_CRITICAL = 2;
	public static final int s_SEVERITY_ERROR = 3;
	public static final int s_SEVERITY_WARNING = 4;
	public static final int s_SEVERITY_NOTICE = 5;
	public static final int s_SEVERITY_INFORMATIONAL = 6;
	public static final int s_SEVERITY_DEBUG = 7;

	/** Default severity value to use when one cannot be determined. */
	public final static int s_DEFAULT_SEVERITY = s_SEVERITY_NOTICE;

	/** Default facility value to use. */
	public final static int s_DEFAULT_FACILITY = 16;

	/** Local month names used for date/time stamp synthesis. */
	static final String[] s_arrstrMonths = { "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec" };

	/** Program name. */
	@GuardedBy("this")
	private String m_strProgramName;

	/** Facility code number. */
	@GuardedBy("this")
	private int m_iFacility;

	/** Host name. */
	@GuardedBy("this")
	private String m_strHostName;

	/**
	 * Here the program name is cut to 32 characters without a warning or empty check. A null host
	 * name is looked up on first use.
	 */
	public LogFormatterSysLog(String strProgramName) {
		setAllFieldsVisibility(true);
		m_strProgramName = StringUtil.left(strProgramName, 32);
		m_iFacility = s_DEFAULT_FACILITY;
		m_strHostName = null; // resolved lazily later
	}

	/**
	 * A missing or empty program name, or a facility outside 0..23, throws
	 * IllegalArgumentException.
	 */
	public LogFormatterSysLog(ConfigSource cs, String strSection) throws IOException {
		super(cs, strSection);
		String strProgramName = ConfigUtil.getValueString(cs, strSection, S_KEY_FORMAT_PROGRAM_NAME, null);
		setProgramName(strProgramName);

		int iFacility = ConfigUtil.getValueInt(cs, strSection, S_KEY_FORMAT_FACILITY, s_DEFAULT_FACILITY);
		setFacility(iFacility);

		String strHostName = ConfigUtil.getValueString(cs, strSection, S_KEY_FORMAT_HOSTNAME, null);
		setHostName(strHostName);
	}

	/**
	 * Format the given <var>rec</var> LogRecord to a SYSLOG RFC 3164 text message.
	 * <p/>
	 * <p/>
	 * <p/>
	 * <p>
	 * Example log line:<br/>
	 * 
	 * <pre>
	 * 	&lt;190&gt;Dec  9 16:49:34 testsrvrname myprogram: some log message goes here
	 * </pre>
	 * 
	 * </p>
	 * 
	 * @param rec
	 *            LogRecord to format.
	 * @return Text string containing log entry.
	 */
	@Override
	public String format(LogRecord rec, boolean bPrintStackTrace) {
		StringBuilder sb = new StringBuilder();
		String strNewline = getNewline();

		// Keywords must not be null.
		int iSeverity = getSeverity(rec.getKeywords());

		// Priority
		int iFacility = getFacility();
		// For example, facility 23 with severity 6 gives 23*8+6 = 190, as in the class example.
		// The default facility 16 with notice gives 133.
		int iPriority = iFacility * 8 + iSeverity;
		sb.append("<");
		sb.append(iPriority);
		sb.append(">");

		// Date/time stamp
		sb.append(formatTimeStamp(rec.getTimestamp()));
		sb.append(" ");

		// Hostname
		sb.append(getHostName());
		sb.append(" ");

		// Program name
		sb.append(getProgramName());
		sb.append(": ");

		// Exception
		Throwable exp = rec.getThrown();
		// Only the exception's toString is written, never its stack trace, even when
		// bPrintStackTrace is set.
		if (exp != null && isFieldVisible(Field.EXCEPTION)) {
			sb.append("ex=");
			sb.append(exp.toString());
			sb.append(" ");
		}

		// Message
		if (isFieldVisible(Field.MESSAGE)) {
			StringUtil.formatMessage(sb, rec.getMessage(), rec.getParams());
		}

		// The cut leaves room for the newline, so the whole line stays within 1024 characters.
		// With a two-character newline, the body is capped at 1022.
		String strOut = StringUtil.left(sb.toString(), 1024 - strNewline.length());
		return strOut + strNewline;
	}

	private synchronized String getProgramName() {
		return m_strProgramName;
	}

	/**
	 * Rejects null or empty names. Names longer than 32 characters are logged as a warning and
	 * truncated.
	 */
	private synchronized void setProgramName(String strProgramName) {
		if (!StringUtil.hasChars(strProgramName)) {
			throw new IllegalArgumentException("strProgramName cannot be null or empty.");
		}
		if (strProgramName.length() > 32) {
			Logger.s_def.log("logger.warning", "strProgramName truncated to 32 chars: {0}", strProgramName);
			strProgramName = StringUtil.left(strProgramName, 32);
		}
		m_strProgramName = strProgramName;
	}

	private synchronized int getFacility() {
		return m_iFacility;
	}

	/**
	 * Set the facility number for this message localizing it to some aspect of your application.
	 * 
	 * @param iFacility
	 *            The message facility number.
	 */
	public synchronized void setFacility(int iFacility) {
		// The range 0..23 keeps the priority within 0..191, since 23*8+7 = 191.
		if (iFacility < 0 || iFacility > 23) {
			throw new IllegalArgumentException("iFacility must be between 0 and 23 (inclusive)");
		}
		m_iFacility = iFacility;
	}

	/**
	 * Format the given <var>lTimestamp</var> as Mon dd HH:MM:SS.
	 * 
	 * @param lTimestamp
	 *            UNIX timestamp in milliseconds.
	 * @return Timestamp string.
	 */
	private String formatTimeStamp(long lTimestamp) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(lTimestamp);
		// Calendar months are zero-based, so the value indexes the month array directly.
		int iMonth = cal.get(Calendar.MONTH);
		String strMonth = s_arrstrMonths[iMonth];
		// The day is padded with a space and the time fields with zeros. For example, the 9th at
		// 16:49:04 gives "Dec  9 16:49:04" in the default time zone.
		return strMonth + " " + StringUtil.right(" " + cal.get(Calendar.DAY_OF_MONTH), 2) + " " + StringUtil.right("0" + cal.get(Calendar.HOUR_OF_DAY), 2) + ":"
				+ StringUtil.right("0" + cal.get(Calendar.MINUTE), 2) + ":" + StringUtil.right("0" + cal.get(Calendar.SECOND), 2);
	}

	/**
	 * Return the name of the host (only) where this application is running. If the local host couldn't be identified
	 * then "unknownhost" is returned instead.
	 * 
	 * @return Host name where this application is running as best we can determine it.
	 */
	private synchronized String getHostName() {
		// The first result is cached, including the "unknownhost" fallback, so later calls never
		// look the host up again.
		String strHostName = m_strHostName;
		if (strHostName == null) {
			try {
				InetAddress addy = InetAddress.getLocalHost();
				strHostName = addy.getHostName();
			} catch (UnknownHostException e) {
				strHostName = "unknownhost";
				m_strHostName = null;
			}
			m_strHostName = strHostName;
		}
		return strHostName;
	}

	/**
	 * Set the host name to report, truncated to 32 characters. A null value makes the local host name be looked up
	 * when needed.
	 * 
	 * @param strHostName
	 *            Host name to report.
	 */
	public synchronized void setHostName(String strHostName) {
		// Names over 32 characters are logged as a warning and truncated. Null is stored as is,
		// which makes the next format call look the host up.
		if (StringUtil.hasChars(strHostName) && strHostName.length() > 32) {
			Logger.s_def.log("logger.warning", "strHostName truncated to 32 chars: {0}", strHostName);
			strHostName = StringUtil.left(strHostName, 32);
		}
		m_strHostName = strHostName;
	}

	/**
	 * Return the severity value to use for the keywords given in <var>arrstrKeywords</var>.
	 * 
	 * @param arrstrKeywords
	 *            Array of keywords describing the context of the log message.
	 * @return Severity constant between 0 and 7 inclusive.
	 */
	private int getSeverity(String[] arrstrKeywords) {
		// The first matching keyword decides and later ones are ignored. For example, {"debug",
		// "error"} gives 7. If nothing matches, the result is notice, 5.
		int iSeverity = -1;
		for (int i = 0; i < arrstrKeywords.length && iSeverity == -1; i++) {
			String strKeyword = arrstrKeywords[i];
			if ("emergency".equals(strKeyword)) {
				iSeverity = s_SEVERITY_EMERGENCY;
			} else if ("alert".equals(strKeyword)) {
				iSeverity = s_SEVERITY_ALERT;
			} else if ("critical".equals(strKeyword)) {
				iSeverity = s_SEVERITY_CRITICAL;
			} else if ("error".equals(strKeyword) || "exception".equals(strKeyword)) {
				iSeverity = s_SEVERITY_ERROR;
			} else if ("warning".equals(strKeyword)) {
				iSeverity = s_SEVERITY_WARNING;
			} else if ("notice".equals(strKeyword)) {
				iSeverity = s_SEVERITY_NOTICE;
			} else if ("info".equals(strKeyword) || "config".equals(strKeyword)) {
				iSeverity = s_SEVERITY_INFORMATIONAL;
			} else if ("debug".equals(strKeyword) || "method_enter".equals(strKeyword) || "method_enter".equals(strKeyword) || "method_exit".equals(strKeyword)) {
				iSeverity = s_SEVERITY_DEBUG;
			}
		}
		if (iSeverity == -1) {
			iSeverity = s_DEFAULT_SEVERITY;
		}

		return iSeverity;
	}
}
