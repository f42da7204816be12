package daldario.common.util.logger;

import daldario.common.util.Interval;
import daldario.common.util.NumberUtil;
import daldario.common.util.StringUtil;
import daldario.common.util.config.ConfigSource;
import daldario.common.util.config.ConfigUtil;

import java.io.File;
import java.io.IOException;
import java.util.regex.Pattern;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * Describes a rotating log file: its directory, base name and extension, size limit, rotation
 * interval and count. Directory and base name are fixed; all other state is read and written under
 * this object's lock.
 */
@ThreadSafe
public class FileInfo {
	public static final String s_strCompressedExtension = "gz";
	public static final String s_strDefaultLogExtension = "log";

	private final File m_dir;
	@GuardedBy("this")
	private String m_strFileExtension;
	private final String m_strFilename;

	@GuardedBy("this")
	private File m_file;

	@GuardedBy("this")
	private long m_lMaxSize;

	@GuardedBy("this")
	private Interval m_interval;

	@GuardedBy("this")
	private int m_iRotateIterations;

	@GuardedBy("this")
	private boolean m_bRotateOnStartup;

	@GuardedBy("this")
	private boolean m_bCompressAfterMaxSize;

	/**
	 * Constructor
	 * 
	 * @param strDir
	 *            the directory in which to place the logs
	 * @param strFilename
	 *            the base file name
	 * @param strMaxSize
	 *            the maximum size of a file-- can contain a 'K' or 'M' or 'G'. Must be -1 or greater than 1024
	 *            bytes
	 * @throws NumberFormatException
	 *             if strMaxSize is invalid
	 * @see #FileInfo(File, String, long)
	 */
	public FileInfo(String strDir, String strFilename, String strMaxSize) throws NumberFormatException
	{
		this(new File(strDir), strFilename, NumberUtil.parseNumberOfBytes(strMaxSize));
	}

	/**
	 * Constructor
	 * 
	 * @param fileDir
	 *            the directory in which to place the logs
	 * @param strFilename
	 *            the base file name.
	 * @param lMaxSize
	 *            the maximum size of a file
	 * @exception IllegalArgumentException
	 *             if strFilename is null or missing, fileDir is null, or lMaxSize is invalid
	 */
	public FileInfo(File fileDir, String strFilename, long lMaxSize)
	{
		if (fileDir == null) {
			throw new IllegalArgumentException("fileDir cannot be null");
		}
		if (!StringUtil.hasChars(strFilename)) {
			throw new IllegalArgumentException("strFilename cannot be null or empty");
		}
		// -1 means no size limit. Any other value below 1024 bytes is rejected: 1024 passes, 1023
		// fails.
		if (lMaxSize != -1 && lMaxSize < 1024) {
			throw new IllegalArgumentException("lMaxSize must be -1 or greater than 1024 bytes");
		}

		m_dir = fileDir;
		m_strFileExtension = s_strDefaultLogExtension;
		m_file = makeFile(fileDir, strFilename, m_strFileExtension);
		m_strFilename = strFilename;
		m_lMaxSize = lMaxSize;
		// This constructor defaults to daily rotation, while the configuration constructor
		// defaults to "never".
		m_interval = Interval.DAILY;
		m_iRotateIterations = -1;
		m_bRotateOnStartup = true;
		m_bCompressAfterMaxSize = true;
	}

	/**
	 * Constructor-- initializes the object from the sections contained in a configuration source
	 * 
	 * @param cs
	 *            the configuration source
	 * @param strSection
	 *            the section in the source to use
	 * @throws IOException
	 *             if the information on the source is incomplete or invalid
	 */
	FileInfo(ConfigSource cs, String strSection) throws IOException
	{
		m_dir = new File(ConfigUtil.getValueString(cs, strSection, "file.logdir", ""));

		m_strFileExtension = ConfigUtil.getValueString(cs, strSection, "file.extension", s_strDefaultLogExtension);

		// filename is required
		m_strFilename = ConfigUtil.getValueString(cs, strSection, "file.filename", null);
		if (!StringUtil.hasChars(m_strFilename)) {
			throw new IOException("Filename cannot be missing or empty: " + strSection + ".file.filename");
		}

		m_file = makeFile(m_dir, m_strFilename, m_strFileExtension);

		final String strMaxSize = ConfigUtil.getValueString(cs, strSection, "file.maxsize", "-1");
		try {
			m_lMaxSize = NumberUtil.parseNumberOfBytes(strMaxSize);
			// The "-1" default passes here as the no-limit value.
			if (m_lMaxSize != -1 && m_lMaxSize < 1024) {
				throw new NumberFormatException("MaxSize must be -1 or greater than 1024 bytes");
			}
		}
		catch (NumberFormatException ex) {
			throw new IOException("Invalid max size: " + strMaxSize, ex);
		}

		final String strInterval = ConfigUtil.getValueString(cs, strSection, "file.rotate-interval", "never");
		try {
			m_interval = parseInterval(strInterval);
		}
		catch (IllegalArgumentException ex) {
			throw new IOException("Invalid rotate interval: " + strInterval, ex);
		}
		
		m_iRotateIterations = ConfigUtil.getValueInt(cs, strSection, "file.rotate-iterations", -1);
		m_bRotateOnStartup = ConfigUtil.getValueBool(cs, strSection, "file.rotate-on-startup", true);
		m_bCompressAfterMaxSize = ConfigUtil.getValueBool(cs, strSection, "file.compress-after-max-size", true);
	}

	/**
	 * An empty extension drops the dot: ("app", "log") gives "app.log", and ("app", "") gives
	 * "app".
	 */
	private static File makeFile(File fileDir, String strFilename, String strExt)
	{
		final String s = StringUtil.hasChars(strExt) ? strFilename + "." + strExt : strFilename; 
		return new File(fileDir, s);
	}

	// --------------------------------------------------------------------------------------------
	// ---------------------------------- a c c e s s o r s ---------------------------------------
	// --------------------------------------------------------------------------------------------

	synchronized public long getMaxSize()
	{
		return this.m_lMaxSize;
	}

	synchronized public Interval getInterval()
	{
		return this.m_interval;
	}

	synchronized public long getIntervalAsLong()
	{
		return this.m_interval.getMilliseconds();
	}

	synchronized public void setInterval(Interval interval)
	{
		if (interval == null) {
			throw new IllegalArgumentException("interval cannot be null");
		}
		this.m_interval = interval;
	}

	synchronized public int getRotateIterations()
	{
		return this.m_iRotateIterations;
	}

	synchronized public void setRotateIterations(int iRotateIterations)
	{
		// Accepts -1 or any value from 1 up; 0 and other negatives are rejected.
		if (iRotateIterations < 1 && iRotateIterations != -1) {
			throw new IllegalArgumentException("iRotateIterations must be -1 or greater than zero");
		}
		this.m_iRotateIterations = iRotateIterations;
	}

	synchronized public boolean shouldRotateOnStartup()
	{
		return this.m_bRotateOnStartup;
	}

	synchronized public void setRotateOnStartup(boolean bRotateOnStartup)
	{
		this.m_bRotateOnStartup = bRotateOnStartup;
	}

	synchronized public boolean shouldCompressAfterMaxSize()
	{
		return this.m_bCompressAfterMaxSize;
	}

	synchronized public void setCompressAfterMaxSize(boolean bCompressAfterMaxSize)
	{
		this.m_bCompressAfterMaxSize = bCompressAfterMaxSize;
	}

	/**
	 * Not synchronized because the directory is final.
	 */
	public File getDir()
	{
		return m_dir;
	}

	public String getFilename()
	{
		return m_strFilename;
	}

	synchronized public String getFileExtension()
	{
		return m_strFileExtension;
	}

	/**
	 * Null is stored as an empty extension. The log file is rebuilt so getLogFile reflects the
	 * change.
	 */
	synchronized public void setFileExtension(String strExt)
	{
		if (strExt == null) {
			strExt = "";
		}
		m_strFileExtension = strExt;
		m_file = makeFile(m_dir, m_strFilename, strExt);
	}

	synchronized public File getLogFile()
	{
		return this.m_file;
	}

	/**
	 * Appends the iteration after the full path. For example, /logs/app.log with 3 and compression
	 * gives /logs/app.log.3.gz.
	 */
	synchronized public File getLogFileWithIteration(int iIteration, boolean bCompressed)
	{
		final StringBuilder sb = new StringBuilder();		
		// absolute path of the log file, followed by the iteration number
		sb.append(m_file.getAbsolutePath());
		sb.append(".");
		sb.append(iIteration);
		if (bCompressed) {
			sb.append(".");
			sb.append(s_strCompressedExtension);
		}
		return new File(sb.toString());
	}

	/**
	 * Builds an anchored pattern for a bare file name with no directory. Base name and extension
	 * are quoted literally, and the iteration is one or more digits. With both flags,
	 * "app.log.12.gz" matches but "app.log.gz" does not.
	 */
	synchronized public Pattern getLogFilenameRegex(boolean bIterationNum, boolean bCompressed)
	{
		final StringBuilder sb = new StringBuilder();
		sb.append("(\\A\\Q");
		sb.append(this.getFilename());
		if (StringUtil.hasChars(m_strFileExtension)) {
			sb.append(".");
			sb.append(m_strFileExtension);
		}
		sb.append("\\E)");
		if (bIterationNum) {
			sb.append("(\\.)([0-9]+)");
		}
		if (bCompressed) {
			sb.append("(\\.)(\\Q");
			sb.append(s_strCompressedExtension);
			sb.append("\\E)");
		}
		sb.append("\\Z");
		
		return Pattern.compile(sb.toString());
	}
	
	synchronized public String getCompressedExtension()
	{
		return s_strCompressedExtension;
	}

	/**
	 * Parses the interval constant from a string.
	 * 
	 * @param strInterval
	 *            the interval
	 * @return the parsed interval
	 * @throws IllegalArgumentException
	 *             if strInterval does not match (case-insensitive) an enum value's name
	 */
	public static Interval parseInterval(String strInterval) throws IllegalArgumentException
	{
		if (strInterval == null) {
			throw new IllegalArgumentException("strInterval cannot be null");
		}

		// Input is upper-cased and trimmed first, so " daily " and "Day" both give DAILY. Unknown
		// text throws.
		final String s = strInterval.toUpperCase().trim();
		final Interval interval;
		if ("NEVER".equals(s)) {
			interval = Interval.NEVER;
		}
		else if ("MINUTELY".equals(s) || "MINUTE".equals(s)) {
			interval = Interval.MINUTELY;
		}
		else if ("HOURLY".equals(s) || "HOUR".equals(s)) {
			interval = Interval.HOURLY;
		}
		else if ("DAILY".equals(s) || "DAY".equals(s)) {
			interval = Interval.DAILY;
		}
		else if ("WEEKLY".equals(s) || "WEEK".equals(s)) {
			interval = Interval.WEEKLY;
		}
		else if ("MONTHLY".equals(s) || "MONTH".equals(s)) {
			interval = Interval.MONTHLY;
		}
		else if ("YEARLY".equals(s) || "YEAR".equals(s)) {
			interval = Interval.YEARLY;
		}
		else {
			throw new IllegalArgumentException(s + " does not match an enum value");
		}
		return interval;
	}
}
