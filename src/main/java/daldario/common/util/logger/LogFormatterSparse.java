package daldario.common.util.logger;

import daldario.common.util.config.ConfigSource;

import java.io.IOException;

import net.jcip.annotations.ThreadSafe;

/**
 * This is a bare bones log formatter class, ONLY logs a minimal set of debug meta-data.
 * 
 * @deprecated Please use <code>LogFormatterBasic</code> instead.
 */
@Deprecated
@ThreadSafe
public class LogFormatterSparse extends LogFormatterBasic {

	public LogFormatterSparse() {
		init();
	}

	public LogFormatterSparse(ConfigSource cs, String strSection) throws IOException {
		super(cs, strSection);
		init();
	}

	/**
	 * Runs after the configuration constructor, so its delimiter and visibility settings replace
	 * whatever the configuration set. Only date, time, keywords and message stay visible.
	 */
	private void init() {
		setDelimiter(" - ");
		setAllFieldsVisibility(false);
		setFieldVisibility(Field.DATE, true);
		setFieldVisibility(Field.TIME, true);
		setFieldVisibility(Field.KEYWORDS, true);
		setFieldVisibility(Field.MESSAGE, true);
	}
}
