/*
 * Declares the checks for whether a keyword or keyword array is loggable, and whether stack traces
 * are enabled.
 */
package daldario.common.util.logger;

public interface LogFilter {

    public boolean isLoggable(String strKeyword);

    public boolean isLoggable(String[] arKeywords);

    public boolean isStackTraceEnabled(String[] arKeywords, boolean bDefault);
    
}
