package daldario.common.util.logger;

import net.jcip.annotations.Immutable;

/**
 * Keywords used by the logger for its own log messages.
 * 
 */
@Immutable
class LoggerKeywords
{
    /**
     * Use for configuration messages.
     */
    static final String CONFIG = "logger.config";
    
    /**
     * Use for debugging information that is useful in development but is not indicative of a problem.
     */
    static final String DEBUG = "logger.debug";
    
    /**
     * Use to mark messages that denote the starting of methods.
     */
    static final String ENTER = "logger.enter";
    
    /**
     * Use to highlight an error condition.
     */
    static final String ERROR = "logger.error";

    /**
     * Use to log exceptions that are thrown inside the object's methods.
     */
    static final String EXCEPTION = "logger.exception";
    
    /**
     * Use to mark messages that denote the exiting of methods.
     */
    static final String EXIT = "logger.exit";
    
    /**
     * Use to highlight an informative, nonfatal condition.
     */
    static final String INFO = "logger.info";

    /**
     * Use to highlight a warning which does not denote an error but could.
     */
    static final String WARNING = "logger.warning";

    //-----------------------------------------------------------

    /**
     * Not instantiable; this class only holds constants.
     */
    private LoggerKeywords() { }
}
