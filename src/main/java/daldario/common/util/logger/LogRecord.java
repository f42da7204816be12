/*
 * Holds one log event: keywords, timestamp, sequence number, thread identity, optional throwable,
 * call stack and message parameters. The source-location accessors trim the call stack once,
 * dropping leading frames whose classes are in the stack filter, then read the first remaining
 * frame. Parameters are converted to strings on first request and cached. The second constructor
 * rebuilds a record from a LogRecordStruct of values captured earlier.
 */
package daldario.common.util.logger;

import daldario.common.util.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.NotThreadSafe;
import net.jcip.annotations.ThreadSafe;

@ThreadSafe
public class LogRecord
{
	/**
	 * Shared by every record, so sequence numbers start at 100 and increase across threads.
	 */
	private static final AtomicLong s_lSeq = new AtomicLong(100);

	private final String[] m_arrstrKeywords;
	private final long m_lTimestamp;
	private final long m_lSequence;
	private final String m_strThreadName;
	private final long m_lThreadID;
	private final Throwable m_thrown;
	/**
	 * Replaced by its trimmed copy on the first source-location call.
	 */
	@GuardedBy("this")
	private StackTraceElement[] m_arrStack;
	/**
	 * Seeded with Thread, Logger, LogRecord and LoggerImpl so frames from the logging machinery
	 * itself are skipped.
	 */
	@GuardedBy("this")
	private final ArrayList<Class<?>> m_arrStackFilter;
	private final AtomicBoolean m_abStackFixed;
	private final String m_strMessage;
	private final Object[] m_arrParams;
	private final AtomicReference<String[]> m_arParamsNormalized;

	LogRecord(String[] arrstrKeywords, StackTraceElement[] arrStack, Throwable thrown, String strMessage, Object[] params)
	{
		super();

		m_arrstrKeywords = arrstrKeywords;
		m_lTimestamp = System.currentTimeMillis();
		m_lSequence = LogRecord.s_lSeq.getAndIncrement();

		Thread curr = Thread.currentThread();
		m_strThreadName = curr.getName();
		m_lThreadID = curr.getId();

		m_thrown = thrown;
		m_arrStack = arrStack;
		// With no stack given, the throwable's stack serves as the call stack.
		if (arrStack == null && thrown != null)
			m_arrStack = thrown.getStackTrace();

		m_arrStackFilter = new ArrayList<Class<?>>();
		m_abStackFixed = new AtomicBoolean(false);

		m_strMessage = strMessage;
		m_arrParams = params;
		m_arParamsNormalized = new AtomicReference<String[]>(null);

		m_arrStackFilter.add(Thread.class);
		m_arrStackFilter.add(Logger.class);
		m_arrStackFilter.add(LogRecord.class);
		m_arrStackFilter.add(LoggerImpl.class);
	}

	/**
	 * The thread ID is fixed at 0, so getThreadId gives the struct's thread string plus ":0";
	 * params are null, so getParams returns an empty array.
	 */
	LogRecord(LogRecordStruct lrs)
	{
		super();

		m_arrstrKeywords = lrs.arrKeywords;
		m_lTimestamp = lrs.lTimestamp;
		m_lSequence = lrs.lSequenceId;
		m_strThreadName = lrs.strThreadId;
		m_lThreadID = 0;

		m_thrown = lrs.exp;
		m_arrStack = lrs.arrStackTrace;

		m_arrStackFilter = new ArrayList<Class<?>>();
		m_abStackFixed = new AtomicBoolean(false);

		m_strMessage = lrs.strMessage;
		m_arrParams = null;
		m_arParamsNormalized = new AtomicReference<String[]>(null);

		m_arrStackFilter.add(Thread.class);
		m_arrStackFilter.add(Logger.class);
		m_arrStackFilter.add(LogRecord.class);
		m_arrStackFilter.add(LoggerImpl.class);
	}

	@NotThreadSafe
	public static class LogRecordStruct
	{
		String[] arrKeywords;
		long lTimestamp;
		long lSequenceId;
		String strThreadId;
		Exception exp;
		StackTraceElement[] arrStackTrace;
		String strMessage;
	}

	/**
	 * Has effect only before the first source-location call, since trimming runs once.
	 */
	synchronized void
	appendToStackFilter(Collection<Class<?>> c)
	{
		if (c == null)
			throw new IllegalArgumentException("c cannot be null");

		m_arrStackFilter.addAll(c);
	}

	String[]
	getKeywords()
	{
		return m_arrstrKeywords;
	}

	String[]
	getParams()
	{
		if (m_arParamsNormalized.get() == null)
			m_arParamsNormalized.set(LogRecord.normalizeParams(m_arrParams));

		return m_arParamsNormalized.get();
	}

	/**
	 * Null elements stay null; Loggable values use toLoggerString, others toString.
	 */
	private static String[]
	normalizeParams(Object[] params)
	{
		String[] arrStr;
		Object obj;
		String str;

		if (params == null)
		{
			arrStr = new String[0];
		}
		else
		{
			arrStr = new String[params.length];

			for (int i = 0; i < params.length; ++i)
			{
				obj = params[i];
				if (obj == null)
					str = null;
				else
				if (obj instanceof Loggable)
					str = ((Loggable) obj).toLoggerString();
				else
					str = obj.toString();

				arrStr[i] = str;
			}
		}

		return arrStr;
	}

	long
	getSequenceId()
	{
		return m_lSequence;
	}

	String
	getThreadId()
	{
		return m_strThreadName + ":" + m_lThreadID;
	}

	long
	getTimestamp()
	{
		return m_lTimestamp;
	}

	String
	getMessage()
	{
		return (m_strMessage != null) ? m_strMessage : "";
	}

	synchronized String
	getSourcePackage()
	{
		String strPackage;
		int iPos;

		// Whichever of the five source-location accessors runs first does the trimming, under the
		// record's lock.
		if (!m_abStackFixed.get())
		{
			m_arrStack = this.fixStack(m_arrStack);
			m_abStackFixed.set(true);
		}

		strPackage = "<unknown>";

		if ((m_arrStack != null) && (m_arrStack.length > 0))
		{
			// Package is the text before the last dot, e.g. "a.b.Foo" gives "a.b"; a name with no
			// dot is returned whole.
			strPackage = m_arrStack[0].getClassName();

			if (StringUtil.hasChars(strPackage))
			{
				iPos = strPackage.lastIndexOf(".");

				if ((iPos != (-1)) && (iPos < strPackage.length()))
					strPackage = strPackage.substring(0, iPos);
			}
		}

		return strPackage;
	}

	synchronized String
	getSourceClass()
	{
		String strClass;
		int iPos;

		if (!m_abStackFixed.get())
		{
			m_arrStack = this.fixStack(m_arrStack);
			m_abStackFixed.set(true);
		}

		strClass = "<unknown>";

		if ((m_arrStack != null) && (m_arrStack.length > 0))
		{
			strClass = m_arrStack[0].getClassName();

			if (StringUtil.hasChars(strClass))
			{
				iPos = strClass.lastIndexOf(".");

				// Class is the text after the last dot, e.g. "a.b.Foo" gives "Foo"; a name without
				// a dot, or ending in one, is returned whole.
				if ((iPos != (-1)) && (iPos < strClass.length() - 1))
					strClass = strClass.substring(iPos + 1);
			}
		}

		return strClass;
	}

	synchronized String
	getSourceMethod()
	{
		String strMethod;

		if (!m_abStackFixed.get())
		{
			m_arrStack = this.fixStack(m_arrStack);
			m_abStackFixed.set(true);
		}

		strMethod = "<unknown>";

		if ((m_arrStack != null) && (m_arrStack.length > 0))
			strMethod = m_arrStack[0].getMethodName();

		return strMethod;
	}

	synchronized String
	getSourceFileName()
	{
		String strFilename;

		if (!m_abStackFixed.get())
		{
			m_arrStack = this.fixStack(m_arrStack);
			m_abStackFixed.set(true);
		}

		strFilename = "<unknown>";

		if ((m_arrStack != null) && (m_arrStack.length > 0))
			strFilename = m_arrStack[0].getFileName();

		return strFilename;
	}

	synchronized int
	getSourceLineNumber()
	{
		int iLineNum;

		if (!m_abStackFixed.get())
		{
			m_arrStack = this.fixStack(m_arrStack);
			m_abStackFixed.set(true);
		}

		iLineNum = (-1);

		if ((m_arrStack != null) && (m_arrStack.length > 0))
			iLineNum = m_arrStack[0].getLineNumber();

		return iLineNum;
	}

	// Index of the first stack frame whose class is not filtered out, or -1
	private synchronized int
	findStackIndex(StackTraceElement[] stack)
	{
		int idx;
		boolean bFound;
		String strClassName;
		Class<?> clazz;

		idx = (-1);

		for (int i = 0; i < stack.length; ++i)
		{
			strClassName = stack[i].getClassName();
			if (strClassName == null)
				continue;

			// Frames with a null class name or a class that Class.forName cannot load are skipped,
			// so the chosen frame always names a loadable class.
			try
			{
				clazz = Class.forName(strClassName);
			}
			catch (ClassNotFoundException ex)
			{
				continue;
			}

			bFound = m_arrStackFilter.contains(clazz);
			// A class whose simple name is VMStack is also passed over.
			if (!bFound && !"VMStack".equals(clazz.getSimpleName()))
			{
				idx = i;
				break;
			}
		}

		return idx;
	}

	private StackTraceElement[]
	fixStack(StackTraceElement[] stack)
	{
		StackTraceElement[] newStack;
		int idx;

		// A null stack becomes empty, so the accessors then report "<unknown>" or -1.
		if (stack == null)
		{
			newStack = new StackTraceElement[0];
		}
		else
		{
			newStack = stack;
			idx = this.findStackIndex(stack);

			// Index 0 and -1 (every frame filtered) both keep the whole stack. E.g. [Thread,
			// LoggerImpl, Logger, App.run] gives idx 3 and a one-element stack starting at
			// App.run.
			if (idx > 0)
			{
				newStack = new StackTraceElement[stack.length - idx];
				System.arraycopy(stack, idx, newStack, 0, newStack.length);
			}
		}
		return newStack;
	}

	boolean
	hasThrowable()
	{
		return m_thrown != null;
	}

	Throwable
	getThrown()
	{
		return m_thrown;
	}

	synchronized StackTraceElement[]
	getCallStack()
	{
		return m_arrStack;
	}

	@Override
	public String
	toString()
	{
		StringBuilder sb = new StringBuilder();
		String strDelim;
		Object[] params;

		sb.append("keywords=");
		strDelim = "";
		for (int i = 0; i < m_arrstrKeywords.length; ++i)
		{
			sb.append(strDelim);
			sb.append(m_arrstrKeywords[i]);
			strDelim = ", ";
		}
		sb.append("; seq=");
		sb.append(this.getSequenceId());
		sb.append("; ts=");
		sb.append(this.getTimestamp());
		sb.append("; threadid=");
		sb.append(this.getThreadId());
		sb.append("; msg=");
		sb.append(this.getMessage());
		sb.append("; params=");
		params = this.getParams();
		// Parameters are appended with no separator; null entries print as "null".
		for (Object obj : params)
			sb.append(obj);

		return sb.toString();
	}
}
