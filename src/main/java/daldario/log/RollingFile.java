package daldario.log;

import daldario.util.ByteSizeParser;
import daldario.util.Frequency;
import daldario.util.StringUtil;

import java.io.File;
import java.util.regex.Pattern;

/**
 * Defines properties for an automatically rolling file.
 */
public class RollingFile {
  /** The directory where log files are stored. */
  private final File fileDir;
  /** Default log file extension. */
  private String strExtension;
  /** The current log file. */
  private File fileCurrent;
  /** The basic filename. */
  private final String strFilename;
  /** Maximum file size in bytes. -1 means no limit. */
  private long lMaxSize;
  /** Rotation frequency. */
  private Frequency rotation;
  /** How many rotation iterations to keep (archived). */
  private int iRotateIterations;
  /** Whether to append to an existing file. */
  private boolean blnAppendEnabled;
  /** Whether a file over the max size is compressed. */
  private boolean blnCompressionEnabled;

  /**
   * Constructs a new RollingFile instance.
   * @param strDirectory the directory where log files are stored
   * @param strFilename the basic filename, without extension
   * @param strMaxSize the maximum file size
   */
  public RollingFile(String strDirectory, String strFilename, String strMaxSize)
    throws NumberFormatException {
    // The size string is converted to bytes before delegating, so the same size rule applies to
    // both constructors.
    this(new File(strDirectory), strFilename, ByteSizeParser.parseByteSize(strMaxSize));
  }

  /**
   * Constructs a new RollingFile instance.
   * @param fileDir the directory where log files are stored
   * @param strFilename the basic filename, without .log extension
   * @param lMaxSize the maximum file size in bytes, or -1 to disable
   *   size-based rollover
   */
  public RollingFile(File fileDir, String strFilename, long lMaxSize) {
    if (fileDir == null) {
      throw new IllegalArgumentException("fileDir cannot be null");
    }
    if (!StringUtil.isNotEmpty(strFilename)) {
      throw new IllegalArgumentException("strFilename cannot be null or empty");
    }
    // lMaxSize must be -1 (no size limit) or at least 1024 bytes; 0 through 1023 and every other
    // negative value are rejected.
    if (!((lMaxSize == -1) ||
        (lMaxSize >= 1024))) {
      throw new IllegalArgumentException("lMaxSize must be -1 or greater than 1024 bytes");
    }

    this.fileDir = fileDir;
    strExtension = "log";
    // The current file is resolved once, from the directory, the base name and the "log"
    // extension; directory "logs" and name "app" give logs/app.log.
    fileCurrent = resolveFile(fileDir, strFilename, strExtension);
    this.strFilename = strFilename;
    this.lMaxSize = lMaxSize;
    rotation = Frequency.DAILY;
    // -1 means no limit on kept archives; setRotateIterations accepts only -1 or values of 1 and
    // above.
    iRotateIterations = -1;
    blnAppendEnabled = true;
    blnCompressionEnabled = true;
  }

  private static File resolveFile(File dir, String strFilename, String strExtension) {
    String strFullFilename;
    // A null or empty extension gives the bare filename with no trailing dot.
    strFullFilename = StringUtil.isNotEmpty(strExtension) ? strFilename + "." + strExtension : strFilename;
    return new File(dir, strFullFilename);
  }

  public synchronized long getMaxSize() {
    return lMaxSize;
  }

  public synchronized Frequency getRotation() {
    return rotation;
  }

  public synchronized long getRotationPeriod() {
    return rotation.getMillis();
  }

  public synchronized int getRotateIterations() {
    return iRotateIterations;
  }

  public synchronized void setRotateIterations(int iRotateIterations) {
    // Zero, and negative values other than -1, are rejected.
    if (!((iRotateIterations >= 1) ||
        (iRotateIterations == -1))) {
      throw new IllegalArgumentException("iRotateIterations must be -1 or greater than zero");
    }
    this.iRotateIterations = iRotateIterations;
  }

  public synchronized boolean getAppendEnabled() {
    return blnAppendEnabled;
  }

  public synchronized void setAppendEnabled(boolean blnAppendEnabled) {
    this.blnAppendEnabled = blnAppendEnabled;
  }

  public synchronized boolean getCompressionEnabled() {
    return blnCompressionEnabled;
  }

  /**
   * Not synchronized because fileDir and strFilename are final and set only in the constructor.
   */
  public File getDirectory() {
    return fileDir;
  }

  public String getFilename() {
    return strFilename;
  }

  public synchronized File getFile() {
    return fileCurrent;
  }

  public synchronized File getArchiveFile(int iIteration, boolean blnCompressed) {
    StringBuilder strName;
    strName = new StringBuilder();
    // An archive name is the absolute current path plus ".<iteration>" and, when compressed,
    // ".gz"; "app.log" with iteration 2 compressed gives "app.log.2.gz".
    strName.append(fileCurrent.getAbsolutePath());
    strName.append(".");
    strName.append(iIteration);
    if (blnCompressed) {
      strName.append(".");
      strName.append(getCompressedExtension());
    }
    return new File(strName.toString());
  }

  /**
   * Gets a regular expression pattern that matches backup filenames.
   * @param blnIncludeIndex <b>true</b> if the expression should include a numeric index;
   *   <b>false</b> if numeric indexes should be excluded from the pattern.
   * @param blnIncludeCompressed <b>true</b> if the expression should include compression extensions;
   *   <b>false</b> if compression extensions should not be included in the pattern.
   */
  public synchronized Pattern filePattern(boolean blnIncludeIndex, boolean blnIncludeCompressed) {
    StringBuilder strPattern;
    strPattern = new StringBuilder();
    // \Q and \E quote the name and extension, so dots in them match literally; \A and \Z anchor
    // the pattern to the whole filename.
    strPattern.append("(\\A\\Q");
    strPattern.append(getFilename());
    if (StringUtil.isNotEmpty(strExtension)) {
      strPattern.append(".");
      strPattern.append(strExtension);
    }
    strPattern.append("\\E)");
    if (blnIncludeIndex) {
      // Group 1 is the base name and group 3 the index; the compressed-extension groups are 2 and
      // 3 without the index and 4 and 5 with it. "app.log.3.gz" matches when both flags are true.
      strPattern.append("(\\.)([0-9]+)");
    }
    if (blnIncludeCompressed) {
      strPattern.append("(\\.)(\\Q");
      strPattern.append(getCompressedExtension());
      strPattern.append("\\E)");
    }
    strPattern.append("\\Z");
    return Pattern.compile(strPattern.toString());
  }

  public synchronized String getCompressedExtension() {
    return "gz";
  }
}
