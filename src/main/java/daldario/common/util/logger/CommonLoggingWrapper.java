package daldario.common.util.logger;

import org.apache.commons.logging.Log;

/**
 * A wrapper lightweight class aimed to provide logging by the current {@link Logger} implementation 
 * to all other modules/applications that use the Apache Commons Logging API. <br/>
 * Current logic calls {@link Logger#log(String[], Object)} by providing keywords composed of
 * <ul>
 * <li>the 'real' logging keyword</li>
 * <li>{@value #COMMON_LOGGING_WRAPPER_KEYWORD}</li>
 * <li>the keyword of the 'caller' module</li>
 * </ul>
 */
public class CommonLoggingWrapper implements Log {
	
	/**
	 * Middle keyword of every record sent through this wrapper, placed between the level keyword
	 * and the caller keyword.
	 */
	protected static final String COMMON_LOGGING_WRAPPER_KEYWORD = "common-logging-wrapper";
	protected static final String TRACE_KEYWORD = "trace";
	protected static final Object[] NO_ARG = new Object[0];
	/**
	 * Any stack frame whose class name starts with this name counts as the wrapper itself. Nested
	 * classes, whose names share this prefix, are skipped as well.
	 */
	protected static final String CURRENT_CLAZZ_NAME = CommonLoggingWrapper.class.getName();
		
	public CommonLoggingWrapper() {
		super();
	}

	/**
	 * The name given here is not kept. The caller keyword is worked out from the stack on every
	 * call instead.
	 */
	public CommonLoggingWrapper(String name) {
		super();
	}

	/**
	 * Captures the current stack on every log call and returns the first two package levels of the
	 * first class outside this wrapper.
	 */
	protected String computeCallerKeyword() {
		StackTraceElement[] elements = Thread.currentThread().getStackTrace();
		String stackElementClassName;		
		// skip index 0 (Thread.getStackTrace) and find the first frame outside this wrapper
		for (int i=1; i<= elements.length; i++){
			stackElementClassName = 
					elements[i].getClassName();
			if (!stackElementClassName.startsWith(CURRENT_CLAZZ_NAME))				
				return extractKeywordFromFullClassName(stackElementClassName);
		}
		throw new UnsupportedOperationException(
				"Wrapper log must use log4intercall");				
	}
	
	/**
	 * Keeps everything before the second dot, so "alpha.beta.gamma.Main" gives "alpha.beta". "a.B"
	 * has only one dot and is returned whole, as is a name with no dots.
	 */
	protected String extractKeywordFromFullClassName(String className){
		int lastIndex = 0;
		int nextLevel = 1; // search starts one char after the previous dot
		for (int packageLevel=0; packageLevel<2; packageLevel++){
			// The search starts one character in, so a leading dot is never taken as a separator.
			if (-1 == (lastIndex = className.indexOf('.', nextLevel))){
				lastIndex = className.length();
				break;} 
			else nextLevel = lastIndex + 1;
		}
		return className.substring(0, lastIndex);
	}
	
	/**
	 * Keyword order is level, then wrapper keyword, then caller keyword. A null message is passed
	 * on as null, not as the text "null".
	 */
	protected void log(final String keyword, final Object message){
		Logger.s_def.log(
				new String[]{keyword, COMMON_LOGGING_WRAPPER_KEYWORD, this.computeCallerKeyword()}, 
				message != null ? message.toString() : null);
	}
	
	/**
	 * Same keyword order as the two-argument form. NO_ARG supplies an empty argument list.
	 */
	protected void log(final String keyword, final Object message, final Throwable thrown){
		Logger.s_def.log(
				new String[]{keyword, COMMON_LOGGING_WRAPPER_KEYWORD, this.computeCallerKeyword()}, 
				thrown, message != null ? message.toString() : null, NO_ARG);
	}
		
	/* (non-Javadoc)
	 * @see org.apache.commons.logging.Log#debug(java.lang.Object)
	 */
	@Override
	public void debug(Object message) {
		this.log(Keywords.DEBUG, message);		
	}

	/* (non-Javadoc)
	 * @see org.apache.commons.logging.Log#debug(java.lang.Object, java.lang.Throwable)
	 */
	@Override
	public void debug(Object message, Throwable t) {
		this.log(Keywords.DEBUG, message, t);		
	}

	/* (non-Javadoc)
	 * @see org.apache.commons.logging.Log#error(java.lang.Object)
	 */
	@Override
	public void error(Object message) {
		this.log(Keywords.ERROR, message);				
	}

	/* (non-Javadoc)
	 * @see org.apache.commons.logging.Log#error(java.lang.Object, java.lang.Throwable)
	 */
	@Override
	public void error(Object message, Throwable t) {
		this.log(Keywords.ERROR, message, t);						
	}

	/* (non-Javadoc)
	 * @see org.apache.commons.logging.Log#fatal(java.lang.Object)
	 */
	@Override
	public void fatal(Object message) {
		// Fatal maps to the CRITICAL keyword, and isFatalEnabled checks that same keyword.
		this.log(Keywords.CRITICAL, message);								
	}

	/* (non-Javadoc)
	 * @see org.apache.commons.logging.Log#fatal(java.lang.Object, java.lang.Throwable)
	 */
	@Override
	public void fatal(Object message, Throwable t) {
		this.log(Keywords.CRITICAL, message, t);										
	}

	/* (non-Javadoc)
	 * @see org.apache.commons.logging.Log#info(java.lang.Object)
	 */
	@Override
	public void info(Object message) {
		this.log(Keywords.INFO, message);												
	}

	/* (non-Javadoc)
	 * @see org.apache.commons.logging.Log#info(java.lang.Object, java.lang.Throwable)
	 */
	@Override
	public void info(Object message, Throwable t) {
		this.log(Keywords.INFO, message, t);														
	}

	/* (non-Javadoc)
	 * @see org.apache.commons.logging.Log#isDebugEnabled()
	 */
	@Override
	public boolean isDebugEnabled() {
		return Logger.s_def.isLoggable(Keywords.DEBUG);
	}

	/* (non-Javadoc)
	 * @see org.apache.commons.logging.Log#isErrorEnabled()
	 */
	@Override
	public boolean isErrorEnabled() {
		return Logger.s_def.isLoggable(Keywords.ERROR);		
	}

	/* (non-Javadoc)
	 * @see org.apache.commons.logging.Log#isFatalEnabled()
	 */
	@Override
	public boolean isFatalEnabled() {
		return Logger.s_def.isLoggable(Keywords.CRITICAL);
	}

	/* (non-Javadoc)
	 * @see org.apache.commons.logging.Log#isInfoEnabled()
	 */
	@Override
	public boolean isInfoEnabled() {
		return Logger.s_def.isLoggable(Keywords.INFO);
	}

	/* (non-Javadoc)
	 * @see org.apache.commons.logging.Log#isTraceEnabled()
	 */
	@Override
	public boolean isTraceEnabled() {
		// Keywords has no trace constant, so trace uses this class's own keyword both for logging
		// and for this check.
		return Logger.s_def.isLoggable(TRACE_KEYWORD);
	}

	/* (non-Javadoc)
	 * @see org.apache.commons.logging.Log#isWarnEnabled()
	 */
	@Override
	public boolean isWarnEnabled() {
		return Logger.s_def.isLoggable(Keywords.WARNING);
	}

	/* (non-Javadoc)
	 * @see org.apache.commons.logging.Log#trace(java.lang.Object)
	 */
	@Override
	public void trace(Object message) {
		this.log(TRACE_KEYWORD, message);
	}

	/* (non-Javadoc)
	 * @see org.apache.commons.logging.Log#trace(java.lang.Object, java.lang.Throwable)
	 */
	@Override
	public void trace(Object message, Throwable t) {
		this.log(TRACE_KEYWORD, message, t);
	}

	/* (non-Javadoc)
	 * @see org.apache.commons.logging.Log#warn(java.lang.Object)
	 */
	@Override
	public void warn(Object message) {
		this.log(Keywords.WARNING, message);
	}

	/* (non-Javadoc)
	 * @see org.apache.commons.logging.Log#warn(java.lang.Object, java.lang.Throwable)
	 */
	@Override
	public void warn(Object message, Throwable t) {
		this.log(Keywords.WARNING, message, t);
	}

}
