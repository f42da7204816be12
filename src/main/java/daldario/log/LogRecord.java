package daldario.log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicLong;

/**
 * One log event as queued by the dispatcher and handed to each target's formatter. All fields are
 * fixed at construction except the stack, which is trimmed to the calling frame on first use.
 */
public class LogRecord {
	/** Shared by every record in the process; the first record gets 100. */
	private static final AtomicLong s_lSeq = new AtomicLong(100);

	private final String[] m_arrKeywords;
	private final long m_lTimestamp;
	private final long m_lSequence;
	private final String m_strThreadName;
	private final long m_lThreadID;
	private final Throwable m_thrown;
	private final String m_strMessage;
	private final Object[] m_arrParams;
	private StackTraceElement[] m_arrStack;
	private boolean m_bStackFixed;
	/** Frames of these classes are skipped when looking for the calling frame. */
	private final ArrayList<Class<?>> m_arrStackFilter = new ArrayList<Class<?>>();
	private String[] m_arrParamsNormalized;

	LogRecord(String[] arrKeywords, StackTraceElement[] arrStack, Throwable thrown, String strMessage, Object... params) {
		m_arrKeywords = arrKeywords;
		m_lTimestamp = System.currentTimeMillis();
		m_lSequence = s_lSeq.getAndIncrement();
		Thread curr = Thread.currentThread();
		m_strThreadName = curr.getName();
		m_lThreadID = curr.getId();
		m_thrown = thrown;
		// Without an explicit stack, the throwable's stack gives the source fields.
		m_arrStack = (arrStack == null && thrown != null) ? thrown.getStackTrace() : arrStack;
		m_strMessage = strMessage;
		m_arrParams = params;
		m_arrStackFilter.add(Thread.class);
		m_arrStackFilter.add(Logger.class);
		m_arrStackFilter.add(LogDispatcher.class);
		m_arrStackFilter.add(LogRecord.class);
	}

	/** Only affects trimming if called before the first getSource call. */
	synchronized void addIgnoredClasses(Collection<Class<?>> c) {
		m_arrStackFilter.addAll(c);
	}

	String[] getKeywords() {
		return m_arrKeywords;
	}

	long getTimestamp() {
		return m_lTimestamp;
	}

	long getSequenceId() {
		return m_lSequence;
	}

	String getThreadId() {
		return m_strThreadName + ":" + m_lThreadID;
	}

	String getMessage() {
		return (m_strMessage != null) ? m_strMessage : "";
	}

	Throwable getThrown() {
		return m_thrown;
	}

	boolean hasThrowable() {
		return m_thrown != null;
	}

	/** The parameters as strings; LoggerStringable values use toLoggerString. */
	synchronized String[] getParams() {
		if (m_arrParamsNormalized == null) {
			int n = (m_arrParams == null) ? 0 : m_arrParams.length;
			m_arrParamsNormalized = new String[n];
			for (int i = 0; i < n; i++) {
				Object obj = m_arrParams[i];
				m_arrParamsNormalized[i] = (obj == null) ? null
					: (obj instanceof LoggerStringable) ? ((LoggerStringable) obj).toLoggerString() : obj.toString();
			}
		}
		return m_arrParamsNormalized;
	}

	/** Returns the untrimmed stack until a getSource method has run. */
	synchronized StackTraceElement[] getCallStack() {
		return m_arrStack;
	}

	String getSourcePackage() {
		StackTraceElement e = getSourceFrame();
		if (e == null) {
			return "<unknown>";
		}
		String str = e.getClassName();
		int iPos = str.lastIndexOf('.');
		return (iPos != -1) ? str.substring(0, iPos) : str;
	}

	String getSourceClass() {
		StackTraceElement e = getSourceFrame();
		if (e == null) {
			return "<unknown>";
		}
		String str = e.getClassName();
		int iPos = str.lastIndexOf('.');
		return (iPos != -1 && iPos < str.length() - 1) ? str.substring(iPos + 1) : str;
	}

	String getSourceMethod() {
		StackTraceElement e = getSourceFrame();
		return (e == null) ? "<unknown>" : e.getMethodName();
	}

	String getSourceFileName() {
		StackTraceElement e = getSourceFrame();
		return (e == null) ? "<unknown>" : e.getFileName();
	}

	int getSourceLineNumber() {
		StackTraceElement e = getSourceFrame();
		return (e == null) ? -1 : e.getLineNumber();
	}

	/** Trims the stack once to start at the first frame not in the filter, and returns that frame. */
	private synchronized StackTraceElement getSourceFrame() {
		if (!m_bStackFixed) {
			m_bStackFixed = true;
			if (m_arrStack == null) {
				m_arrStack = new StackTraceElement[0];
			}
			for (int i = 0; i < m_arrStack.length; i++) {
				if (!isFiltered(m_arrStack[i].getClassName())) {
					StackTraceElement[] newStack = new StackTraceElement[m_arrStack.length - i];
					System.arraycopy(m_arrStack, i, newStack, 0, newStack.length);
					m_arrStack = newStack;
					break;
				}
			}
		}
		return (m_arrStack.length > 0) ? m_arrStack[0] : null;
	}

	private boolean isFiltered(String strClassName) {
		if ("VMStack".equals(strClassName) || "dalvik.system.VMStack".equals(strClassName)) {
			return true;
		}
		for (Class<?> c : m_arrStackFilter) {
			if (c.getName().equals(strClassName)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public String toString() {
		return "keywords=" + daldario.util.StringUtil.join(m_arrKeywords, ", ") + "; seq=" + m_lSequence + "; ts=" + m_lTimestamp
			+ "; threadid=" + getThreadId() + "; msg=" + getMessage();
	}
}
