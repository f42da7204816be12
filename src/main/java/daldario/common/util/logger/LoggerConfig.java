/*
 * Rebuilds a Logger's targets from config and keeps the Logger subscribed to the config source, so
 * a reload runs the same steps again. configure turns buffering on, removes the old targets,
 * creates one target per section until a section has no type, then turns buffering off and
 * registers the listener. Built-in types are matched without regard to case; any other type is
 * treated as a class name and loaded by reflection, as formatters can be too.
 */
package daldario.common.util.logger;

import daldario.common.util.StringUtil;
import daldario.common.util.config.ConfigSource;

import java.io.IOException;
import java.lang.reflect.Constructor;

import net.jcip.annotations.ThreadSafe;

/**
 * Configures the log targets of a {@link Logger} from the numbered "logtarget" sections of a {@link ConfigSource}.
 */
@ThreadSafe
public class LoggerConfig {
	private static final String S_SECTION_PREFIX = "logtarget";

	private final Logger m_logger;
	private final ConfigSource m_configSource;

	public LoggerConfig(Logger logger, ConfigSource configSource) {
		if(logger == null) {
			throw new IllegalArgumentException("logger cannot be null");
		}
		
		if(configSource == null) {
			throw new IllegalArgumentException("configSource cannot be null");
		}
		
		m_logger = logger;
		m_configSource = configSource;
	}

	public void configure() {
		
		// The finally block turns buffering off even if configuration throws, which releases the
		// held messages to the new targets.
		m_logger.setBuffering(true);

		try {
			doConfigure();
		}
		finally {
			m_logger.setBuffering(false);
		}
		
		// This runs after every configure call, including the one onConfigEvent makes on reload.
		m_configSource.addListener(m_logger);
	}

	private void doConfigure() {

		// Remove any existing log targets before adding the configured ones
		m_logger.removeAllTargets();
		
		int iNum = 0;
		
		while(true) {
			
			// The first pass reads the key logtarget_0_.type, the next logtarget_1_.type, and so
			// on.
			String strSection = generateSectionName(S_SECTION_PREFIX, iNum);

			String strKey = generateKeyName(strSection, "type");
			String strType = m_configSource.getProperty(strKey, null);
			
			// The first section without a type ends the scan: with sections 0, 1 and 3 defined,
			// section 3 is never read.
			if(strType == null) {
				break;
			}

			LogTarget target = createTarget(strType, m_configSource, strSection);

			// A type of none, or a failed creation, yields null; no target is added, but the count
			// still advances.
			if(target != null)
				m_logger.addTarget(target);
			
			iNum++;
		}
	}

	private static String generateSectionName(String strSectionPrefix, int iSectionNum) {
		StringBuilder sb = new StringBuilder();

		sb.append(strSectionPrefix);

		// A number of -1 gives the bare prefix logtarget, while 2 gives logtarget_2_.
		if(iSectionNum != -1) {
			sb.append("_");
			sb.append(iSectionNum);
			sb.append("_");
		}
		
		return sb.toString();
	}
	
	private static String generateKeyName(String strSection, String strSubKey) {
		return strSection + "." + strSubKey;
	}
	
	private static LogTarget createTarget(String strType, ConfigSource configSource, String strSection) {

		LogTarget target = null;

		try {
			if(strType.equalsIgnoreCase("console")) {
				target = new LogTargetConsole(configSource, strSection);
			}
			else if(strType.equalsIgnoreCase("file")) {
				target = new LogTargetFile(configSource, strSection);
			}
			else if(strType.equalsIgnoreCase("smtp")) {
				target = new LogTargetSMTP(configSource, strSection);
			}
			else if(strType.equalsIgnoreCase("socket")) {
				target = new LogTargetSocket(configSource, strSection);
			}
			else if(strType.equalsIgnoreCase("null")) {
				target = new LogTargetNull(configSource, strSection);
			}
			else if(strType.equalsIgnoreCase("none")) {
				// Do nothing
			}
			else {
				target = LoggerConfig.getTargetForName(strType, configSource, strSection);
			}
		}
		catch(Exception e) {
			// A failed target is reported to the default logger and to standard error, then
			// skipped, so one bad section does not stop the rest.
			Object[] params = { strSection, strType, e.toString() };
			Logger.s_def.logException(e, "Logger -- Exception creating log target. section={0}; type={1}; exp={2}", params);	
			System.err.println(StringUtil.formatMessage("Logger -- Exception creating log target. section={0}; type={1}; exp={2}", params));
			e.printStackTrace(System.err);
			target = null;
		}

		return target;
	}
	
	/**
	 * Loads the log formatter class named strFormatter using reflection and creates it with the given config source and section.
	 */
	public static LogFormatter getFormatterForName(String strFormatter, ConfigSource cs, String strSection) throws IOException {

		try {

			// The class needs a public (ConfigSource, String) constructor; any Throwable,
			// including a missing class or a failed cast, comes back as an IOException naming the
			// class.
			Class<?> clazz = Class.forName(strFormatter);

			Class<?>[] args = new Class[] { ConfigSource.class, String.class };

			Constructor<?> c = clazz.getConstructor(args);

			return (LogFormatter)c.newInstance(new Object[] { cs, strSection });

		}
		catch(Throwable e) {
			Object[] params = { strFormatter };
			String strMsg = StringUtil.formatMessage("Could not load formatter [{0}]", params);

			throw new IOException(strMsg, e);
		}
	}
	

	/**
	 * Loads the log target class named strTarget using reflection and creates it with the given config source and section.
	 */
	public static LogTarget getTargetForName(String strTarget, ConfigSource cs, String strSection) throws IOException {

		try {

			// Follows the same reflective rules and error wrapping as getFormatterForName.
			Class<?> clazz = Class.forName(strTarget);

			Class<?>[] args = new Class[] { ConfigSource.class, String.class };

			Constructor<?> c = clazz.getConstructor(args);

			return (LogTarget)c.newInstance(new Object[] { cs, strSection });

		}
		catch(Throwable e) {
			Object[] params = { strTarget };
			String strMsg = StringUtil.formatMessage("Could not load target [{0}]", params);

			throw new IOException(strMsg, e);
		}
	}

}
