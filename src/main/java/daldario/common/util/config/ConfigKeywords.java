package daldario.common.util.config;

/**
 * ConfigKeywords defines the keywords used by the logger. These keywords are
 * used by class for which debug output can be logged.
 */
public class ConfigKeywords
{
	/**
	 * Package-private keywords passed as the first argument to Logger.s_def.log, as EXCEPTION is
	 * in ConfigSource.
	 */
	static final String CONFIG = "config.config";
	static final String DEBUG = "config.debug";
	static final String ENTER = "config.enter";
	static final String ERROR = "config.error";
	static final String EXCEPTION = "config.exception";
	static final String EXIT = "config.exit";
	static final String INFO = "config.info";
	static final String WARNING = "config.warning";

	/** Prevent instantiation. */
	private ConfigKeywords() {}
}
