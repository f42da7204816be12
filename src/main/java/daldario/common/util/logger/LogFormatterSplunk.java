/*
 * Adds no formatting of its own; both constructors only run the shared LogFormatter setup, and
 * format returns null.
 */
package daldario.common.util.logger;

import daldario.common.util.config.ConfigSource;

import java.io.IOException;

import net.jcip.annotations.ThreadSafe;

@ThreadSafe
public class LogFormatterSplunk extends LogFormatter {

	public LogFormatterSplunk() {}

	public LogFormatterSplunk(ConfigSource cs, String strSection) throws IOException {
		super(cs, strSection);
	}

	@Override
	public String format(LogRecord rec, boolean bOutputStackTrace) {
		return null;
	}
}
