package daldario.common.util.logger;

import android.util.Log;

import daldario.common.util.StringUtil;

import java.io.IOException;

/**
 * {@link LogTarget} that writes messages to the Android logcat.  Keyword-to-logcat mapping occurs as
 * outlined in the table below:
 * 
 * <table border="1">
 * <thead>
 *   <tr><th>Keyword</th><th>LogCat</th></tr>
 * </thead>
 * <tr><td>*DEBUG</td><td>Debug</td></tr>
 * <tr><td>*INFO</td><td>Info</td></tr>
 * <tr><td>*WARN</td><td>Warning</td></tr>
 * <tr><td>*WARNING</td><td>Warning</td></tr>
 * <tr><td>*VERBOSE</td><td>Verbose</td></tr>
 * <tr><td>*ERROR</td><td>Error</td></tr>
 * <tr><td>*ASSERT</td><td>Assert</td></tr>
 * <tr><td>*EXCEPTION</td><td>Assert</td></tr>
 * <tr><td>(anything else)</td><td>Info</td></tr>
 * </table>
 * <p>
 * Note that the keywords are all parsed case-insensitve.  The asterisk in the keyword means that any
 * text may precede the part labeled in the table; the keyword must end with that part.  Keywords are
 * checked in the order of the record, and the first keyword that matches a row decides the level.
 * </p>
 */
public class LogCatLogTarget extends LogTarget{
	
	/**
	 * Constructor
	 * @param filter {@link LogFilter}
	 * @param format {@link LogFormatter}
	 */
	public LogCatLogTarget(LogFilter filter, LogFormatter format)
	{
		super(filter, format);
	}


	@Override
	protected void write(String message, LogRecord record) throws IOException {
		final String[] keywords = record.getKeywords();
		// All keywords joined with ", " form the logcat tag.
		final String tag = StringUtil.flattenStringArray(keywords, ", ");
		
		boolean matched = false;
		// The first keyword ending in a known level decides the level, and later keywords are not
		// examined. Suffix matching means "xdebug" counts as debug.
		for (String k : keywords){
			if (k.matches("(?i).*debug")){
				Log.d(tag, message);
				matched=true;
				break;
			}
			else if (k.matches("(?i).*info")){
				Log.i(tag, message);
				matched=true;
				break;
			}
			else if (k.matches("(?i).*warn") || k.matches("(?i).*warning")){
				Log.w(tag, message);
				matched=true;
				break;
			}
			else if (k.matches("(?i).*verbose")){
				Log.v(tag, message);
				matched=true;
				break;		
			}
			else if (k.matches("(?i).*error")){
				Log.e(tag, message);
				matched=true;
				break;		
			}
			else if (k.matches("(?i).*assert") || k.matches("(?i).*exception")){
				// Only this branch passes the record's throwable; the other levels log the message
				// text alone.
				Log.wtf(tag, message, record.getThrown());
				matched=true;
				break;
			}		
		}
		// A record with no keywords, or none ending in a known level, is logged at Info.
		if (!matched){
			// default
			Log.i(tag, message);
		}		
	}//write()

	@Override
	protected void closeTarget() {
		// nothing
	}
	
}
