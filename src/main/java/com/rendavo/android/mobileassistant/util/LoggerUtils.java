/*
 * Configures the shared Logger.defaultLogger with up to three filtered targets (logcat, a rolling
 * file under the app's external files directory, and an Atlas target with a JSON formatter), and
 * formats audit messages for meeting, scheduling, app-share, promotion and feature events.
 * configureLoggers reads keyword filters from the "IMM" preferences, merges in the default keyword
 * lists, removes every existing target and then adds the new targets in a fixed order. The
 * replace...Keywords methods either swap a live target's filter by looking it up by name, or only
 * store new keywords for the next configureLoggers call. Each audit method returns early unless
 * the audit keyword is loggable, then appends the string built by getDeviceDetails.
 */
package com.rendavo.android.mobileassistant.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.rendavo.android.mobileassistant.AccountVerificationActivity;
import com.rendavo.android.mobileassistant.AddMeetingActivity;
import com.rendavo.android.mobileassistant.models.AppClass;
import com.rendavo.android.mobileassistant.models.validation.RequestParameters;
import com.rendavo.android.mobilemeet.R;

import daldario.log.BasicFormatter;
import daldario.log.FileTarget;
import daldario.log.JsonFormatter;
import daldario.log.LogFormatter;
import daldario.log.LogTarget;
import daldario.log.LogcatHandler;
import daldario.log.Logger;
import daldario.log.RegexFilter;
import daldario.log.RollingFile;
import daldario.util.StringUtil;
import daldario.atlas3ccl.Atlas;
import daldario.atlas3ccl.AtlasIterator;
import daldario.atlas3ccl.LogTargetAtlas;
import daldario.atlas3ccl.Property;
import daldario.atlas3ccl.PropertyMap;

import java.io.File;
import java.io.IOException;
import java.util.TimeZone;

/**
 * The utilities to configure the loggers and various log messages   
 * 
 *
 */
public class LoggerUtils { 

	/**
	 * Used as the first tag in each of the three tag arrays below, so every message logged with
	 * those arrays carries this class's name as a keyword.
	 */
	private static final  String className = "LoggerUtils";
	
    /**
     * These names are set on the targets when they are created and are the only way
     * reconfigureLogTarget finds a live target again, so a name and the configure method that sets
     * it must stay in step.
     */
    private static final String LOCAL_LOGGER_TARGET_NAME = "logcat-logtarget";
    private static final String FILE_LOGGER_TARGET_NAME = "file-logtarget";
    private static final String ATLAS_LOGGER_TARGET_NAME = "atlas-logtarget";
    /**
     * No method in this class adds a target with this name, so replaceRemoteLogConsoleKeywords
     * only finds one if other code has added it under this exact name.
     */
    private static final String REMOTE_LOGGER_TARGET_NAME = "remote-logtarget";
	
    // keywords
	public static final String STATS_KEYWORD = "mm.*.audit";
    /**
     * Same value as STATS_KEYWORD, kept separately as the first entry of the remote default list.
     */
    public static final String REMOTE_STATS_KEYWORD = "mm.*.audit";

    /**
     * Tag arrays passed as the keyword argument of Logger.log; each target's RegexFilter decides
     * from these keywords whether the message is written.
     */
    public static final String[] DEBUG_LOGGER_TAGS = new String[]{className, "mm.configInfo.debug", 
    	"mm.debug"};
	public static final String[] INFO_LOGGER_TAGS = new String[]{className, "mm.configInfo.info", 
		"mm.info" };
	/**
	 * The last element is built by calling getDeviceDetails while the class is being initialized,
	 * so AppClass.getInstance() must already return a usable instance the first time anything in
	 * LoggerUtils is touched; otherwise class initialization fails.
	 */
	public static final String[] ERROR_LOGGER_TAGS = new String[]{className, "mm.configInfo.error", 
		getDeviceDetails()};
	
    // Keywords 
    public static final String DEBUG_KEYWORD = "mm.*.debug";
	/**
	 * Preference keys under LOGGER_PREFS_NAME holding space-separated keyword lists; written by
	 * replacePrefsKeywords and read only by configureLoggers.
	 */
	public static final String LOGGER_LOCAL_KEYWORD_KEY = "client.log.local.keywords";
	public static final String LOGGER_REMOTE_KEYWORD_KEY = "client.log.remote.keywords";
	public static final String LOGGER_PREFS_NAME = "IMM";
    /**
     * Rolling log file settings: base name "logcat", ten files kept through setRotateIterations,
     * and a size limit of 1024 * 1024 = 1048576, passed to RollingFile as a string.
     */
    public static final String m_fileName = "logcat";
    public static final int m_fileCount = 10;
    public static final String m_fileSize = String.valueOf(1024 * 1024);
	
	// Default keywords
	public static final String[] DEFAULT_LOCAL_KEYWORDS = new String[] { 
			"mm.*.audit", 
			"mm.*.debug", 
			"mm.*.info", 
			"mm.*.warning", 
			"%*.exception",
			"%*.error",
			"^*.alert",
			"^*.critical",
			"^*.emergency", 
			"^exception",
			"%ccl.error", 
			"*ccl.exception", 
			"ccl.frameorder_error",
			setDebugForLogFile()
			};

	/**
	 * Default keywords for the Atlas target; configureLoggers appends any of these that the stored
	 * remote list lacks, so stored preferences can add keywords but cannot drop these.
	 */
	public static final String[] DEFAULT_REMOTE_KEYWORDS = new String[] { 
        REMOTE_STATS_KEYWORD,
        "mm.atlas.audit", 
        "%mm.*.error",
        "^mm.*.exception",
        "%ccl.error", 
        "^ccl.exception", 
        "^ccl.alert",  
        "^ccl.critical",
        "^ccl.emergency",
        "ccl.frameorder_error",
        "^exception" 
        };

    /**
     * set the log filter per log target
     * @param context
     */
	public static void configureLoggers(Context context) {
		// Logged before removeAllTargets, so this line still reaches whatever targets an earlier
		// configureLoggers call set up.
		Logger.defaultLogger.log(INFO_LOGGER_TAGS, "configuring loggers...");
		// remove existing loggers
		Logger.defaultLogger.removeAllTargets();

		// When no list has been stored, the defaults joined with single spaces are used, for
		// example "mm.*.audit mm.*.debug ..." for the local list.
		SharedPreferences sp = context.getSharedPreferences(LOGGER_PREFS_NAME, Context.MODE_PRIVATE);
		String localFilters = sp.getString(LOGGER_LOCAL_KEYWORD_KEY, StringUtil.join(DEFAULT_LOCAL_KEYWORDS, " "));
		String remoteFilters = sp.getString(LOGGER_REMOTE_KEYWORD_KEY, StringUtil.join(DEFAULT_REMOTE_KEYWORDS, " "));

        //make sure the local and remote filters have all the default keywords
		Log.d("LoggerUtils, mm.configInfo.debug", "the demeter local log filter set is ---> " + localFilters);
		Log.d("LoggerUtils, mm.configInfo.debug", "the local log filter set is ---> " + StringUtil.join(DEFAULT_LOCAL_KEYWORDS, " "));
		for (String item : DEFAULT_LOCAL_KEYWORDS) {
			// contains is a substring test on the whole string, so an item already embedded in a
			// longer stored keyword counts as present. If the stored list is "mm.*.debug", each
			// remaining default is appended with a leading space and the stored entry is kept.
			if (!localFilters.contains(item)) {
				Log.d("LoggerUtils, mm.configInfo.debug", "local filter was not found, adding the local log item ---> " + item);
				localFilters+= (" " + item);
			}
		}
		Log.d("LoggerUtils, mm.configInfo.debug", "the demeter remote log filter set is ---> " + remoteFilters);
		Log.d("LoggerUtils, mm.configInfo.debug", "the remote log filter set is ---> " + StringUtil.join(DEFAULT_REMOTE_KEYWORDS, " "));
		for (String item : DEFAULT_REMOTE_KEYWORDS) {
			if (!remoteFilters.contains(item)) {
				Log.d("LoggerUtils, mm.configInfo.debug", "remote filter was not found, adding the remote log item ---> " + item);
				remoteFilters+= (" " + item);
			}
		}
		Log.d("LoggerUtils, mm.configInfo.debug", "the final local log filter set is ---> " + localFilters);
		Log.d("LoggerUtils, mm.configInfo.debug", "the final remote log filter set is ---> " + remoteFilters);
		
		// Order matters: the logcat target is added first, so the error logged by
		// configureFileLogTarget when external storage is missing has a target to reach. The file
		// target shares the local keyword list.
		configureLocalLogTarget(localFilters);		
		configureFileLogTarget(localFilters);
		configureAtlasLogTarget(remoteFilters);
	}

    /**
     * configure the local logger (using LogCat)
     * @param localFilter  the local filter for the logging
     */
	private static void configureLocalLogTarget(String localFilter)
	{
		// The whole space-separated keyword list is handed to one RegexFilter; how each keyword's
		// prefix is interpreted is left to that class.
		RegexFilter filter = new RegexFilter(localFilter);
		
		LogFormatter formatter = new BasicFormatter();
		formatter.setBeautify(true);
		// Turning all fields off and then enabling only message, exception and stack trace leaves
		// out date, time and keywords, since logcat adds its own timestamp.
		formatter.setAllFields(false);
		formatter.setField(LogFormatter.LogField.MESSAGE, true);
		formatter.setField(LogFormatter.LogField.EXCEPTION, true);
		formatter.setField(LogFormatter.LogField.STACK_TRACE, true);

		LogTarget logTarget = new LogcatHandler(filter, formatter);
		logTarget.setName(LOCAL_LOGGER_TARGET_NAME);
		Logger.defaultLogger.addTarget(logTarget);
		
		Logger.defaultLogger.log(INFO_LOGGER_TAGS, "mm.config.info local logging configured");
		// Logged with the audit keyword itself, so it shows up only when the new filter lets audit
		// messages through.
		Logger.defaultLogger.log(STATS_KEYWORD, "mm.stats configured");
	}
	private static void configureFileLogTarget(String pattern) {
		// Include only the following keywords in the logcat file
		RegexFilter regexFilter = new RegexFilter(pattern);
		
		LogFormatter formatter = new BasicFormatter();
		formatter.setBeautify(true);
		formatter.setAllFields(false);// take control of the fields included in
										// the log file
		formatter.setField(LogFormatter.LogField.DATE, true);// include the date
		formatter.setField(LogFormatter.LogField.TIME, true);// include the time
		formatter.setField(LogFormatter.LogField.KEYWORDS, true);// include the keywords
		formatter.setField(LogFormatter.LogField.MESSAGE, true);// include the message
		formatter.setField(LogFormatter.LogField.EXCEPTION, true);
		formatter.setField(LogFormatter.LogField.STACK_TRACE, true);

		// getExternalFilesDir returns null when shared storage is not available; in that case no
		// file target is added, and a later reconfigure of the file target finds nothing and logs
		// mm.error.
		File filesDir = AppClass.getInstance().getExternalFilesDir(null);
		if (filesDir == null) {
			Logger.defaultLogger.log(ERROR_LOGGER_TAGS, "external storage unavailable, file logging not configured");
			return;
		}
		String path = filesDir.toString();
		RollingFile rollingFile = new RollingFile(path, m_fileName, m_fileSize);
		rollingFile.setRotateIterations(m_fileCount); // number of files to keep
		// Appending is turned off on the rolling file, as set by the library's setAppendEnabled
		// flag.
		rollingFile.setAppendEnabled(false);

		try {
			// FileTarget can throw IOException while opening the file; the target is then not
			// added, and the failure is logged to the targets that already exist.
			LogTarget fileTarget = new FileTarget(rollingFile, regexFilter, formatter);
			fileTarget.setName(FILE_LOGGER_TARGET_NAME);
			Logger.defaultLogger.addTarget(fileTarget);
		} catch (IOException e) {
			Logger.defaultLogger.logThrown(e," {0} -- could not create log file",ERROR_LOGGER_TAGS);
			e.printStackTrace();
		}
		
		Logger.defaultLogger.log(INFO_LOGGER_TAGS, "mm.config.info file logging configured");
	}
	private static void configureAtlasLogTarget(String logFilterKeywords) {
		try {
			RegexFilter filter = new RegexFilter(logFilterKeywords);

			// Created without an Atlas; reconfigureLogTarget later hands the previous target's
			// Atlas to LogTargetAtlas.configureAllAtlasTargets, and attaching one at startup is
			// left to other code.
			LogTargetAtlas remoteLogger = new LogTargetAtlas(null, filter, new JsonFormatter());
			remoteLogger.setName(ATLAS_LOGGER_TARGET_NAME);
			// Caps the buffered entries of this target at 500; what happens to entries beyond that
			// is decided by LogTargetAtlas.
			remoteLogger.setMaxBufferCount(500);
			remoteLogger.getFormatter().setField(LogFormatter.LogField.TIME, true);
			remoteLogger.getFormatter().setField(LogFormatter.LogField.TIMEZONE, true);
			// The device's default time zone is read once here, so a later zone change only shows
			// up after the target is rebuilt.
			TimeZone tz = TimeZone.getDefault();
			remoteLogger.getFormatter().setTimeZone(tz);

			Logger.defaultLogger.addTarget(remoteLogger);
			Logger.defaultLogger.log(INFO_LOGGER_TAGS, "mm.config.info remote atlas logging configured");
		} catch (IllegalArgumentException e) {
            Logger.defaultLogger.logThrown(e, "couldn't create atlas log target");
		}
	}
   
	/**
	 * replace LocalLoggerKeywords
	 * 
	 * @param logFilterKeywords
	 */
	public static void replaceLocalLoggerKeywords(String logFilterKeywords) {
		// Updates the logcat and file targets one after the other with the same keywords; a
		// missing file target only logs mm.error and does not stop the logcat update.
		Logger.defaultLogger.log(DEBUG_LOGGER_TAGS, "updating logger keywords for local log target");
		reconfigureLogTarget(LOCAL_LOGGER_TARGET_NAME, logFilterKeywords);
		reconfigureLogTarget(FILE_LOGGER_TARGET_NAME, logFilterKeywords);
	}
	/**
     * replace RemoteLogConsole Keywords
     * 
     * @param logFilterKeywords
     */
    public static void replaceRemoteLogConsoleKeywords(String logFilterKeywords) {
        // Looks the target up by REMOTE_LOGGER_TARGET_NAME, which configureLoggers never adds, so
        // this reaches the missing-target branch unless other code has added that target.
        reconfigureLogTarget(REMOTE_LOGGER_TARGET_NAME, logFilterKeywords);
    }
    
	/**
	 * replace the keywords for Atlas log target
	 * 
	 * @param logFilterKeywords
	 */
	public static void replaceAtlasLoggerKeywords(String logFilterKeywords) {
		Logger.defaultLogger.log(DEBUG_LOGGER_TAGS, "updating logger keywords for Atlas log target");
		reconfigureLogTarget(ATLAS_LOGGER_TARGET_NAME, logFilterKeywords);
	}	
	/**
	 * A logcat target reuses the old formatter; the file and Atlas targets are rebuilt with their
	 * usual setup, the Atlas one on the same Atlas. The name is kept, so later calls can still
	 * find the target by name. If the name is unknown, the call logs and returns without changing
	 * anything.
	 */
	private static void reconfigureLogTarget(String loggerName, String logFilterKeywords) {
		// The lookup is by name only, so at most one target per name is replaced.
		LogTarget existingTarget = Logger.defaultLogger.getTarget(loggerName);
		if (existingTarget == null) {
			Logger.defaultLogger.log("mm.error", "trying to reconfigure logger named {0}, but it doesn't exist", loggerName);
			return;
		}
		
		// Only the logcat branch reuses this formatter; the file and Atlas branches build fresh
		// formatters in their configure methods.
		LogFormatter formatter = existingTarget.getFormatter();
		// Read before removal, which detaches an Atlas target from its Atlas.
		Atlas atlas = (existingTarget instanceof LogTargetAtlas) ? ((LogTargetAtlas) existingTarget).getAtlas() : null;
		Logger.defaultLogger.removeTarget(existingTarget);
		
		if (FILE_LOGGER_TARGET_NAME.equals(loggerName)) {
			configureFileLogTarget(logFilterKeywords);
		} else if (ATLAS_LOGGER_TARGET_NAME.equals(loggerName)) {
			configureAtlasLogTarget(logFilterKeywords);
			// Runs even when configureAtlasLogTarget failed and added nothing; when the old target
			// had no Atlas, null is passed on.
			LogTargetAtlas.configureAllAtlasTargets(Logger.defaultLogger, atlas);
		} else {
			// The logcat branch keeps the old formatter, so fields set in configureLocalLogTarget
			// (message, exception, stack trace) carry over.
			RegexFilter filter = new RegexFilter(logFilterKeywords);
			LogcatHandler logTarget = new LogcatHandler(filter, formatter);
			logTarget.setName(loggerName);

			Logger.defaultLogger.addTarget(logTarget);
		}
		// Logged after the new target is added, so it is filtered by the new keywords.
		Logger.defaultLogger.log(DEBUG_LOGGER_TAGS, "{0} logFilterKeywords updated to be: {1}", loggerName, logFilterKeywords);
	}

	/**
	 * replace the local Logger Keywords for module/level
	 * 
	 * @param keywords
	 * @param context
	 */
	public static void replaceLocalLogTargetKeywords(String keywords, Context context) {
		// Only stores the list; running targets keep their filters until configureLoggers runs
		// again or a replace...Keywords method is called with the same list.
		replacePrefsKeywords(keywords, context, LOGGER_LOCAL_KEYWORD_KEY);
	}

	/**
	 * replace the Atlas Logger Keywords for module/level
	 * 
	 * @param keywords
	 * @param context
	 */
	public static void replaceAtlasLogTargetKeywords(String keywords, Context context) {
		replacePrefsKeywords(keywords, context, LOGGER_REMOTE_KEYWORD_KEY);
	}
	
	/**
	 * replace keywords in the preferences file
	 * 
	 * @param keywords
	 * @param context
	 * @param localOrRemoteKey - either for local or remote logging settings...use LOGGER_LOCAL_KEYWORD_KEY or LOGGER_REMOTE_KEYWORD_KEY
	 * as passed in as appropriate...
	 */
	private static void replacePrefsKeywords(String keywords, Context context, String localOrRemoteKey) {
		// commit writes synchronously and its boolean result is not checked; the stored value is
		// later merged with the defaults by configureLoggers.
		SharedPreferences sp = context.getSharedPreferences(LOGGER_PREFS_NAME, Context.MODE_PRIVATE); 
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(localOrRemoteKey, keywords);
		editor.commit();
	}
	
	
    
	/**
	 * log the start, join or reconnect of a meeting and the kind of audio used
	 */
	public static void logStartJoinPhoneInfo(boolean isDialout, boolean isVoipOnly, boolean isWebOnly,
			String sid, AccountVerificationActivity.VerificationSource verificationSource, String dialInNumber) { 
		
		// Every audit method starts with this check against the general audit keyword before
		// building device details, which keeps the cost of getDeviceDetails off the path when
		// audit logging is filtered out.
		if(!Logger.defaultLogger.isLoggable(STATS_KEYWORD)) 
			return;
		
		String sidDescription = sid;

		String startJoin; 
		String patternType;

		// Any source other than StartMeeting, Reconnect or MusicOnHold, null included, is logged
		// as "joining" with mm.join.audit.
		if (verificationSource == AccountVerificationActivity.VerificationSource.StartMeeting) {
			startJoin = "starting";
			patternType = "mm.start.audit";
		} else if (verificationSource == AccountVerificationActivity.VerificationSource.Reconnect) {
			startJoin = "reconnect";
			patternType = "mm.reconnect.audit";
		} else if (verificationSource == AccountVerificationActivity.VerificationSource.MusicOnHold) {
			startJoin = "meeting tab";
			patternType = "mm.meetingtab.audit";
		} else {
			startJoin = "joining";
			patternType = "mm.join.audit";			
		}
		
		// Describe the type of call-in or call-out
		String description;
		String dialInOutNumber = null;

		// The first true branch wins: dial-out beats voip, which beats web-only. For a Reconnect
		// with all three flags false the mode is "reconnect"; only the final dial-in branch can
		// set a dial-in number.
		if (isDialout)
			description = "dial-out";
		else if (isVoipOnly)
			description = "voip";
		else if (isWebOnly)
			description = "web-only";
		else if (verificationSource == AccountVerificationActivity.VerificationSource.Reconnect && !isVoipOnly)
			description = "reconnect";
		else if (verificationSource == AccountVerificationActivity.VerificationSource.Reconnect && isVoipOnly)
			description = "voip reconnect";
		else {
			description = "dial-in";
			if (dialInNumber != null)		
				dialInOutNumber = dialInNumber;
		}
		String deviceDetails = getDeviceDetails();
		// Picks one of two formats: with a dial-in number the device details move to placeholder
		// {4}. For example, StartMeeting with all flags false and a non-null number logs under
		// mm.start.audit with action "starting" and mode "dial-in".
		if (dialInOutNumber != null) 	
			Logger.defaultLogger.log(patternType, "confCode={0} action=\"{1}\" mode=\"{2}\" dialInNumber=\"{3}\" {4}", new Object[]{sidDescription, startJoin, description,dialInOutNumber, deviceDetails});
		else
			Logger.defaultLogger.log(patternType, "confCode={0} action=\"{1}\" mode=\"{2}\" {3}", new Object[]{sidDescription, startJoin, description,  deviceDetails});
	}
	 
	/**
	 * log a sent meeting invitation
	 * @param sid
     * @param action
     * @param organizerId
     * @param countOfInvitees
     */
	public static void logScheduleInfo(String sid, AddMeetingActivity.MeetingAction action, String organizerId, int countOfInvitees) {
		if (!Logger.defaultLogger.isLoggable(STATS_KEYWORD))
			return;
		
		final String audit = "mm.schedule.audit";
		
		// action must be non-null, since toString is called on it without a check.
		String actionString = action.toString();
		String deviceDetails = getDeviceDetails();
		final String format = "confCode={0} action=\"{1}\" number=\"{2}\" attendees={3} {4}";
		// The fixed text "meeting invitation sent " is prepended to the format, and organizerId
		// fills the "number" field.
		Logger.defaultLogger.log(audit, "meeting invitation sent " + format, new Object[]{sid, actionString, organizerId, countOfInvitees, deviceDetails});
	}	
	
	/**
	 * Log the entry point for the app
	 * 
	 * @param sid
	 * @param entryPoint
	 */
	public static void logEntryMethod(String sid, String entryPoint) {
		if (!Logger.defaultLogger.isLoggable(STATS_KEYWORD))
			return;
		
		final String audit = "mm.launch.audit";
		
		String deviceDetails = getDeviceDetails();		
		final String format = "confCode={0} action=\"{1}\" {2}";
		// Arguments are passed as varargs here, where most other audit methods build an explicit
		// Object[].
		Logger.defaultLogger.log(audit, format, sid, entryPoint, deviceDetails);
		
	}	

	/**
	 * 
	 * @param sid 
	 * @param label 
	 * @param enabled 
	 * @param isOrganizer 
	 * @param settings 
	 */
	public static void logPasswordUsage(String sid, String label, String enabled, boolean isOrganizer, int settings) {
		if (!Logger.defaultLogger.isLoggable(STATS_KEYWORD))
			return;
		
		final String audit = "mm.features.audit";
		
		String deviceDetails = getDeviceDetails();		
		// The raw setting string becomes a word through convertPasswordSettingForLogger, for
		// example "2" becomes "mandatory".
		enabled = convertPasswordSettingForLogger(enabled);
		final String format = "confCode={0} action=\"{1}\" setting=\"{2}\" enabled=\"{3}\" account count={4} {5}";
		// Placeholders are filled by position: setting shows the converted enabled value, enabled
		// shows isOrganizer, and account count shows settings.
		Logger.defaultLogger.log(audit, format, new Object[]{sid, label, enabled, isOrganizer, settings, deviceDetails});
	}
	
	/**
	 * convert the password setting to be more readable
	 * @param setting 0 = disabled, 1 = optional, 2 = mandatory
	 * 
	 * defaulting to participant only when the setting is not a number
	 * 
	 * @return the readable setting
	 */
	public static String convertPasswordSettingForLogger(String setting) {	
		String passwordString = "participant only";
		try {
		 // A non-numeric or null setting makes Integer.valueOf throw NumberFormatException, which
		 // is swallowed, so the method returns "participant only"; any number other than 0, 1 or
		 // 2, such as 5, returns "optional".
		 switch (Integer.valueOf(setting)) {
		 case 0: 
		 	 passwordString = "disabled";
		 	 break;
		 case 1: 
		 	 passwordString = "optional";
		 	 break;
		 case 2: 
		 	 passwordString = "mandatory";
		 	 break;
		 default:
		 	 passwordString = "optional";
		 }	
		} catch (Exception e) {}
		return passwordString;
	} 
	
	/**
	 * The parameter order differs from the format order: sessionServerId fills conSvr ({4}) and
	 * targetServerId fills tgtSvr ({5}), while the old attendee and conference ids fill sid and
	 * csid.
	 */
	public static void logAppshareUsage(String sid, String event, String appShareAttendeeId, String appShareConferenceId, String targetServerId, String sessionServerId, String oldAttendeeId, String oldConferenceId) {
		if (!Logger.defaultLogger.isLoggable(STATS_KEYWORD))
			return;
		
		final String audit = "mm.appshare.audit";
		
		String myDeviceDetails = getDeviceDetails();
		final String format = "confCode={0} action=\"{1}\" aSid={2} aCsid={3} conSvr=\"{4}\" tgtSvr=\"{5}\" sid={6} csid={7} {8}";

		Logger.defaultLogger.log(audit, format, new Object[]{sid, event, appShareAttendeeId, appShareConferenceId, sessionServerId, targetServerId, oldAttendeeId, oldConferenceId, myDeviceDetails});
	}
	
	/**
	 * Variant without a conference code that records the web room; as above, sessionServerId fills
	 * conSvr and targetServerId fills tgtSvr.
	 */
	public static void logAppshareUsage(String event, String appShareAttendeeId, String appShareConferenceId, String targetServerId, String sessionServerId, String webRoomId) {
		if (!Logger.defaultLogger.isLoggable(STATS_KEYWORD))
			return;
		
		final String audit = "mm.appshare.audit";
		
		String myDeviceDetails = getDeviceDetails();
		final String format = "action=\"{0}\" aSid={1} aCsid={2} conSvr=\"{3}\" tgtSvr=\"{4}\" webroom={5} {6}";
		
		Logger.defaultLogger.log(audit, format, new Object[]{event, appShareAttendeeId, appShareConferenceId, sessionServerId, targetServerId, webRoomId, myDeviceDetails});
	}
	
	/**
	 * Same fields as the web-room variant plus a quoted error text before the device details.
	 */
	public static void logAppshareError(String event, String appShareAttendeeId, String appShareConferenceId, String targetServerId, String sessionServerId, String webRoomId, String errorMessage) {
		if (!Logger.defaultLogger.isLoggable(STATS_KEYWORD))
			return;
		
		final String audit = "mm.appshare.audit";
		
		String myDeviceDetails = getDeviceDetails();
		final String format = "action=\"{0}\" aSid={1} aCsid={2} conSvr=\"{3}\" tgtSvr=\"{4}\" webroom={5} error=\"{6}\" {7}";
		Logger.defaultLogger.log(audit, format, new Object[]{event, appShareAttendeeId, appShareConferenceId, sessionServerId, targetServerId, webRoomId, errorMessage, myDeviceDetails});
	}
	
	/**
	 * Records a page move within app sharing.
	 */
	public static void logAppshareUsage(String sid, String event, String toPage) {
		if (!Logger.defaultLogger.isLoggable(STATS_KEYWORD))
			return;
		
		final String audit = "mm.appshare.audit";
		
		String myDeviceDetails = getDeviceDetails();
		final String format = "confCode={0} action=\"{1}\" toPage=\"{2}\" {3}";
		Logger.defaultLogger.log(audit, format, new Object[]{sid, event, toPage, myDeviceDetails});
	}
	
	/**
	 * Log conference promotion usage.
	 * 
	 * @param sid
	 * @param event
	 * @param targetCsid
	 */
	public static void logPromotionUsage(String sid, String event, String targetCsid) {
		// All values are filled in by position; targetCsid is written without quotes.
		if (!Logger.defaultLogger.isLoggable(STATS_KEYWORD))
			return;
		
		final String audit = "mm.promotion.audit";
		
		String myDeviceDetails = getDeviceDetails();
		final String format = "confCode={0} action=\"{1}\" tgtcsid={2} {3}";

		Logger.defaultLogger.log(audit, format, new Object[]{sid, event, targetCsid, myDeviceDetails});
	}
	
	/**
	 * Three overloads share mm.features.audit and differ only in the extra field: none, a boolean
	 * "enabled", or a string "value".
	 */
	public static void logFeatureUsage(String sid, String event) {
		if (!Logger.defaultLogger.isLoggable(STATS_KEYWORD))
			return;
		
		final String audit = "mm.features.audit";
		
		String myDeviceDetails = getDeviceDetails();
		final String format = "confCode={0} action=\"{1}\" {2}";

		Logger.defaultLogger.log(audit, format, sid, event, myDeviceDetails);
	}

	public static void logFeatureUsage(String sid, String event, boolean enabled) {
		if (!Logger.defaultLogger.isLoggable(STATS_KEYWORD))
			return;
		
		final String audit = "mm.features.audit";
		
		String myDeviceDetails = getDeviceDetails();
		final String format = "confCode={0} action=\"{1}\" enabled=\"{2}\" {3}";

		Logger.defaultLogger.log(audit, format, new Object[]{sid, event, enabled, myDeviceDetails});
	}
	
	public static void logFeatureUsage(String sid, String event, String value) {
		if (!Logger.defaultLogger.isLoggable(STATS_KEYWORD))
			return;
		
		final String audit = "mm.features.audit";
		
		String myDeviceDetails = getDeviceDetails();
		final String format = "confCode={0} action=\"{1}\" value=\"{2}\" {3}";

		Logger.defaultLogger.log(audit, format, new Object[]{sid, event, value, myDeviceDetails});
	}	
	/**
	 * Builds a space-separated key=value line such as devID=<serial> hw="<manufacturer> <model>"
	 * appName="<name>" os="Android" osVer="<version>" appVer="<version>". Every value except the
	 * serial is wrapped in double quotes. A new RequestParameters is made on each call, and
	 * getAppVersion runs each time as well.
	 */
	public static String getDeviceDetails() {
		RequestParameters rp = new RequestParameters(AppClass.getInstance());
		String app =  AppClass.getInstance().getString(R.string.app_name);
		String serialNumber = Build.SERIAL;
		String hardware = "\""+ Build.MANUFACTURER + " " + Build.MODEL + "\"";
		String applicationName = "\""+app+"\"";
		String osName = "\"Android\"";
		String osVersion = "\""+rp.getOsVersion()+"\"";
		String appVersion = "\""+LoggerUtils.getAppVersion()+"\"";
		final String DEVICE_ID = "devID=";
		final String DEVICE_HARDWARE = "hw=";
		final String DEVICE_APPLICATION_NAME = "appName=";
		final String DEVICE_OS = "os=";
		final String DEVICE_OS_VERSION = "osVer=";
		final String DEVICE_APPLICATION_VERSION = "appVer=";

		String deviceDetails = DEVICE_ID + serialNumber+ " " + DEVICE_HARDWARE + hardware + " "  + DEVICE_APPLICATION_NAME + applicationName + " "
				+ DEVICE_OS+osName+" " +DEVICE_OS_VERSION +osVersion + " " +DEVICE_APPLICATION_VERSION + appVersion;

		return deviceDetails;

	}
	/**
	 * Gets the App Version
	 * 
	 * @return the App Version as defined in the Manifest.xml, or the dummy version
	 */
	public static String getAppVersion() 
	{		
		Context context = AppClass.getInstance();

		// The dummy version from resources is both the answer when useDummy is set and the
		// fallback when the package lookup fails or yields an empty name.
		String versionNumber = context.getString(R.string.dummyVersion);
		
		if (context.getResources().getBoolean(R.bool.useDummy)) {
			return versionNumber; 	
		}

		PackageInfo pInfo = null;
		String version = null;
		try 
		{
			pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			version = pInfo.versionName;
			// Since getDeviceDetails calls this method, each audit message also produces this
			// debug line.
			Logger.defaultLogger.log(DEBUG_LOGGER_TAGS, "Version Name: {0}", version);
		} 
		catch (PackageManager.NameNotFoundException e) 
		{
			// ERROR_LOGGER_TAGS[1] is "mm.configInfo.error"; it is passed as the value for {0} in
			// the message, not as the keyword.
			Logger.defaultLogger.logThrown(e, "{0} versionName not found in package info", ERROR_LOGGER_TAGS[1]);
		}		
		
		// A null or empty versionName leaves the dummy version in place.
		if (org.apache.commons.lang.StringUtils.isNotEmpty(version)) {
			versionNumber = version;
		}
		
		return versionNumber;
	}
	
	  /** 
	       * Recursive dump of all of the name/values of a property map to the log
	       * 
	       * @param tags
	       * @param pMap 
	       */ 
	  public static void dumpPropMapToLogger(String[] tags, PropertyMap pMap) {
		  	// Walks the map depth-first: each entry is logged first, and an entry of type PROPMAP
		  	// is then descended into, so nested entries follow their parent's line.
		  	AtlasIterator<String, PropertyMap.PropertyMapItem> pmIter = pMap.getPropertyIterator();
		    while (pmIter.hasNext()){
			    AtlasIterator.Item<String, PropertyMap.PropertyMapItem> temp = pmIter.next();
			    Logger.defaultLogger.log(tags, "dumpPropMapToLogger, type: {0}, key: {1}, value: {2}", temp.value.getType(), temp.value.getName() , temp.value.getValue());

			    if (temp.value.getType() == Property.Type.PROPMAP) {
			    	 dumpPropMapToLogger(tags, (PropertyMap)temp.value.getValue());
			    }
	        } 
	    } 
	
	  /**
	   * Wraps a single tag in a one-element array and delegates to the array version.
	   */
	  public static void dumpPropMapToLogger(String tag, PropertyMap pMap) {
		    dumpPropMapToLogger(new String[] { tag }, pMap); 
	  } 

	  /**
	   * Its result is placed as the last entry of DEFAULT_LOCAL_KEYWORDS during class
	   * initialization, so it runs once when the class loads and its value is not checked again
	   * later.
	   */
	  public static String setDebugForLogFile() {
		  return "";
	  }


}
