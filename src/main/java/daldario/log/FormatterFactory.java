/*
 * Builds a log formatter by reflection from a class name, calling its public (ConfigSource,
 * String) constructor with the given context and path.
 */
package daldario.log;

import daldario.util.StringUtil;
import daldario.config.ConfigSource;
import java.io.IOException;
import java.lang.reflect.Constructor;

public class FormatterFactory {

	public static LogFormatter createFormatter(final String clsName, final ConfigSource context, final String path) throws IOException {
		try {
			final Class<?> cls = Class.forName(clsName);
			final Constructor<?> ct = cls.getConstructor(ConfigSource.class, String.class);
			return (LogFormatter) ct.newInstance(context, path);
		} catch (final Throwable t) {
			final String msg = StringUtil.format("Could not load formatter [{0}]", new Object[] { clsName });
			// Any Throwable lands here as the cause, including a missing class, a missing
			// constructor, or a class that is not a LogFormatter.
			throw new IOException(msg, t);
		}
	}
}
