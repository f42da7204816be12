package daldario.common.util.logger;

import daldario.common.util.ArgUtil;
import daldario.common.util.config.ConfigSource;

import java.io.IOException;
import java.io.PrintStream;
import java.util.concurrent.atomic.AtomicReference;

import net.jcip.annotations.NotThreadSafe;

/** Log target that writes to a {@link PrintStream}, {@link System#out} by default. */
@NotThreadSafe
public class LogTargetConsole extends LogTarget {
	/**
	 * An AtomicReference, so a stream set by setPrintStream, or cleared by closeTarget, is seen by
	 * the writer thread.
	 */
	private final AtomicReference<PrintStream> m_arps;

	/** Create a new console logging target of a particular {@link PrintStream} and a filter and formatter.
	 * 
	 * @param out The PrintStream to use. REQUIRED.
	 * @param filter The filter to use. REQUIRED.
	 * @param formatter The formatter to use. REQUIRED.
	 * @throws IllegalArgumentException If <code>out</code> is <code>null</code>. */
	public LogTargetConsole(PrintStream out, LogFilter filter, LogFormatter formatter) {
		// A null filter or formatter throws in super before out is checked.
		super(filter, formatter);
		if (out == null) {
			throw new IllegalArgumentException("out cannot be null");
		}
		m_arps = new AtomicReference<PrintStream>(out);
	}

	/** Create a new console logging target writing to {@link System#out} and a filter and formatter.
	 * 
	 * @param filter The filter to use. REQUIRED.
	 * @param formatter The formatter to use. REQUIRED. */
	public LogTargetConsole(LogFilter filter, LogFormatter formatter) {
		this(System.out, filter, formatter);
	}

	/** Create a log target (filter, formatter, etc.) using the {@link ConfigSource}. {@link System#out} is used as the
	 * initial <code>PrintStream</code>.
	 * 
	 * @param cs The config source to use. REQUIRED.
	 * @throws IOException If there is a problem creating the target (missing settings, etc.). */
	public LogTargetConsole(ConfigSource cs, String strSection) throws IOException {
		super(cs, strSection);
		// super() runs configure() before the stream exists, so configuration cannot write to it.
		m_arps = new AtomicReference<PrintStream>(System.out);
	}

	/** Set a new stream for the writer to use.
	 * 
	 * @param ps The new <code>PrintStream</code>.
	 * @throws IllegalArgumentException If <code>ps</code> is <code>null</code>. */
	public void setPrintStream(PrintStream ps) {
		ArgUtil.illegalIfNull(ps, "ps");
		m_arps.set(ps);
	}

	/** Flush the <code>PrintStream</code> and close it unless it is System.out or System.err. */
	protected void closeTarget() {
		PrintStream ps = m_arps.get();
		if (ps != null) {
			ps.flush();
			// System.out and System.err are only flushed, never closed, so the rest of the process
			// can keep using them.
			if (ps != System.out && ps != System.err) {
				Logger.s_def.log("logger.info", "Closing PrintStream - don't do this for System.out or System.err.");
				ps.close();
			}
			// Cleared so that any later write or flush call does nothing.
			m_arps.set(null);
		}
	}

	protected void write(String str, LogRecord rec) {
		PrintStream ps;
		ps = m_arps.get();
		// After closeTarget the stream is null, and records are silently discarded.
		if (ps != null) {
			ps.print(str);
		}
	}

	public String toString() {
		PrintStream ps = m_arps.get();
		return "Console-" + (ps != null ? ps.toString() : "(none)");
	}
}
