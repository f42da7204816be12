/*
 * Writes formatted log messages to one file, rotates it when it is the first check at startup with
 * append off, when it grows past a size limit, or when it outlives a rotation period, and gzips
 * old archives on a separate thread. The constructor and every write first ask shouldRotate, then
 * rotate shifts the numbered archives and starts a Compressor, and createWriter reopens or creates
 * the live file. The creation time that drives age checks comes from the "# Created:" header that
 * createWriter writes and readCreatedDate parses back. The compressionRunning flag is shared with
 * the Compressor, and while it is set no rotation is checked or done.
 */
package daldario.log;

import daldario.util.Frequency;
import daldario.common.util.IOUtil;
import daldario.util.StringUtil;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

public class FileTarget extends LogTarget {
	/**
	 * Set by the Compressor for the length of its run; shouldRotate and rotate both back off while
	 * it is true.
	 */
	private final AtomicBoolean compressionRunning;
	/**
	 * True only until the first shouldRotate call, which clears it whatever it decides.
	 */
	private final AtomicBoolean startupFlag;
	private final RollingFile fileInfo;
	/**
	 * Running count of characters in the live file, seeded from the file length when it is opened.
	 */
	private long fileSize;
	private BufferedWriter writer;
	/**
	 * Guards the writer; closeWriter re-enters it from write and rotate, which Java monitors
	 * allow.
	 */
	private final Object lock;
	/**
	 * Milliseconds since the epoch, or -1 until known; -1 makes shouldRotate read it from the file
	 * header.
	 */
	private long creationTime;
	/**
	 * Once set by closeTarget, write no longer reopens the file.
	 */
	private boolean closed;

	/**
	 * Rotation is checked before the first writer is opened, so with append disabled an existing
	 * file is archived at startup.
	 */
	public FileTarget(RollingFile fileInfo, LogFilter filter, LogFormatter formatter) throws IOException {
		super(filter, formatter);

		if (fileInfo == null)
			throw new IllegalArgumentException("fi cannot be null");

		this.compressionRunning = new AtomicBoolean(false);
		this.startupFlag = new AtomicBoolean(true);
		this.fileInfo = fileInfo;
		this.fileSize = 0;
		this.writer = null;
		this.lock = new Object();
		this.creationTime = -1;
		this.closed = false;

		if (shouldRotate())
			rotate();

		this.writer = createWriter(this.fileInfo);
	}

	private BufferedWriter createWriter(RollingFile fi) throws IOException {
		// Any writer still open is closed without a footer before a new one replaces it.
		closeWriter(false);
		ensureDirectory(fi.getDirectory());

		File logFile = fi.getFile();

		BufferedWriter w = null;

		// A new file gets a header whose created line uses the same pattern readCreatedDate
		// parses, so later age checks work.
		if (!logFile.exists()) {
			FileOutputStream fos = new FileOutputStream(logFile, false);
			OutputStreamWriter osw = new OutputStreamWriter(fos, "ISO-8859-1");
			w = new BufferedWriter(osw);

			// We must keep track of the creation time in order
			// to determine if the file should be archived.
			this.creationTime = System.currentTimeMillis();

			SimpleDateFormat sdf = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss Z");
			sdf.setTimeZone(getFormatter().getTimeZone());
			
			w.write("# Created: ");
			w.write(sdf.format(new Date(this.creationTime)));
			w.newLine();
			w.newLine();

			String strHeader = getFormatter().getHeader();

			if (strHeader != null) {
				w.write(strHeader);
				w.newLine();
			}

			w.flush();
		}
		else {
			// An existing file must carry a created line, or this throws IOException and no writer
			// is returned.
			this.creationTime = readCreatedDate(logFile);

			FileOutputStream fos = new FileOutputStream(logFile, true);
			OutputStreamWriter osw = new OutputStreamWriter(fos, "ISO-8859-1");
			w = new BufferedWriter(osw);
		}

		// Taking the size from disk covers both cases, such as the header just flushed or content
		// from an earlier run.
		this.fileSize = logFile.length();
		return w;
	}

	/**
	 * With bAppendFooter false the footer is skipped; either way the writer is flushed, closed and
	 * nulled, even if the footer write fails.
	 */
	private void closeWriter(boolean bAppendFooter) {
		synchronized (this.lock) {
			try {
				if (this.writer != null && bAppendFooter) {
					String str = getFormatter().getFooter();

					if (StringUtil.hasText(str))
						this.writer.write(str);
				}
			}
			catch (IOException e) {
				Logger.defaultLogger.log("logger.exception", e, "Closing file {0}", this.fileInfo.getFile().toString());
			}
			finally {
				IOUtil.flush(this.writer);
				IOUtil.close(this.writer);
				writer = null;
			}
		}
	}

	/**
	 * Makes sure the log directory exists and is writable.
	 * @throws IOException  If the directory cannot be created or written to.
	 */
	private void ensureDirectory(File dir) throws IOException {
		// A path that exists as a plain file fails mkdirs and so is reported as not creatable.
		if ((!dir.exists() || !dir.isDirectory()) && !dir.mkdirs()) {
			throw new IOException("Cannot create log directory " + dir.getAbsolutePath());
		}
		else if (!dir.canWrite()) {
			throw new IOException("Cannot write to log directory " + dir.getAbsolutePath());
		}
	}

	@Override
	protected void closeTarget() {
		closeWriter(false);
		this.closed = true;
	}

	@Override
	protected void write(String strMessage, LogRecord lrOriginal) throws IOException {
		synchronized (lock) {
			// Rotation closes the writer, so the null check below reopens a fresh file in the same
			// locked step.
			if (shouldRotate())
				rotate();

			// Open up a log file if needed
			if (this.writer == null && !this.closed)
				this.writer = createWriter(this.fileInfo);

			if (this.writer != null) {
				// write the message
				try {
					this.writer.write(strMessage);
					// Flushing each message keeps the file on disk current for size and age checks
					// made from other code.
					this.writer.flush();

					// The file is written as ISO-8859-1, one byte per character, so the character
					// count tracks bytes; for example a 120-character message adds 120.
					this.fileSize += strMessage.length();
				}
				catch (IOException e) {
					// Dropping the writer lets the next write try to reopen the file instead of
					// reusing a broken stream.
					closeWriter(false);
					throw e;
				}
			}
		}
	}

	private void rotate() {
		if (!this.compressionRunning.get()) {
			File currentFile = this.fileInfo.getFile();

			synchronized (this.lock) {
				// archive the current file
				if (currentFile.exists()) {
					// close the current file before moving it
					closeWriter(true);

					// handle archiving
					// delete files that are past the configured number of iterations to keep
					int iMaxIterations = this.fileInfo.getRotateIterations();
					// Each archive number is checked under both its plain and its compressed name.
					boolean appendComp [] = new boolean[]{false, true};
					int iMaxPlusFake = iMaxIterations + 50;

					// Walking from the highest number down frees each target name before the lower
					// file moves into it. With rotate iterations 3: archive 3 is deleted, 2
					// becomes 3, 1 becomes 2, then the live file becomes 1. The extra 50 also
					// sweeps up older numbers, and -1 keeps every archive.
					for (int i = iMaxPlusFake; i >= 1; --i) {
						for (int j = 0; j < appendComp.length; ++j) {
							File fileCur = this.fileInfo.getArchiveFile(i, appendComp[j]);

							if (fileCur.exists()) {
								if (i < iMaxIterations || iMaxIterations == -1) {
									// shift this archive up by one
									File fileNext = this.fileInfo.getArchiveFile(i + 1, appendComp[j]);

									if (!fileCur.renameTo(fileNext))
										Logger.defaultLogger.log("logger.error", "Error renaming {0} to {1}", fileCur,
											fileNext);
								}
								else {
									// for those iterations that are past the max, delete the file
									if (!fileCur.delete())
										Logger.defaultLogger.log("logger.error", "Error deleting {0}", fileCur);
								}
							}
						}
					}

					// renamed previous versions of log.1 to log.2 etc. now it's time to rename log to log.1
					File fileArchived = this.fileInfo.getArchiveFile(1, false);

					// rename the current file to name.1
					if (!currentFile.renameTo(fileArchived))
						Logger.defaultLogger.log("logger.error", "Error renaming {0} to {1}", currentFile, fileArchived);
				}

				// perform compression
				Compressor compressor = new Compressor(this.fileInfo, this.compressionRunning);
				// A compressor starts even when no file was archived; it scans the whole
				// directory.
				new Thread(compressor).start();
			}
		}
	}

	/**
	 * Scans lines for either a "# Created: " or an XML "<LOG created=\"" prefix and parses the
	 * date that follows it.
	 */
	public static long readCreatedDate(File logFile) throws IOException {
		if (logFile == null)
			throw new IllegalArgumentException("file cannot be null");

		if (!logFile.exists())
			throw new FileNotFoundException("File: " + logFile.toString());

		String strLine = null;
		String strValuePrefix = "";
		BufferedReader reader = null;

		try {
			reader = new BufferedReader(new FileReader(logFile));

			while ((strLine = reader.readLine()) != null) {
				strLine = strLine.trim();

				if (strLine.startsWith("# Created: ")) {
					strValuePrefix = "# Created: ";
					break;
				}
				else if (strLine.startsWith("<LOG created=\"")) {
					strValuePrefix = "<LOG created=\"";
					break;
				}
			}
		}
		finally {
			if (reader != null)
				reader.close();
		}

		// A null line means the loop ran to end of file without matching either prefix.
		if (strLine == null)
			throw new IOException("Created date not found");

		// Parsing starts just after the prefix, so any text after the date, like a closing quote,
		// is ignored.
		ParsePosition pp = new ParsePosition(strValuePrefix.length());
		SimpleDateFormat sdf = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss Z");
		Date created = sdf.parse(strLine, pp);

		if (created == null)
			throw new IOException("Created date not in proper format: E, dd MMM yyyy HH:mm:ss Z");

		return created.getTime();
	}

	private boolean shouldRotate() {
		File currentFile = this.fileInfo.getFile();
		// Starts as true; only the branches that find no cause set it to false.
		boolean bRotate = true;
		long maxSize = this.fileInfo.getMaxSize();

		if (!this.compressionRunning.get()) {
			// Rotate on the first check after startup if the file info asks for it.
			if (startupFlag.get() && !this.fileInfo.getAppendEnabled()) {
				Logger.defaultLogger.log("logger.debug", "Rotating [{0}] because app startup flag is set.", currentFile);
			}
			else if (maxSize != -1 && this.fileSize > maxSize) {
				Logger.defaultLogger.log("logger.debug", "Rotating [{0}] because max size exceeded. Size={1}, Max={2}",
					currentFile, this.fileSize, this.fileInfo.getMaxSize());
			}
			else if (this.fileInfo.getRotation() != Frequency.NEVER && currentFile.exists()) {
				try {
					if (this.creationTime == -1) {
						this.creationTime = readCreatedDate(currentFile);
					}

					long lRotationPeriod = this.fileInfo.getRotationPeriod();
					long now = System.currentTimeMillis();

					// For example a file created 25 hours ago with a 24-hour period rotates; at 23
					// hours it does not.
					if (now - this.creationTime > lRotationPeriod) {
						Logger.defaultLogger.log("logger.debug",
							"Rotating [{0}] because interval exceeded. Now={1}, Created={2}, Interval={3}", currentFile, now,
							this.creationTime, lRotationPeriod);
					}
					else {
						bRotate = false;
					}
				}
				catch (IOException e) {
					// An unreadable created date counts as a reason to rotate rather than keeping
					// the file forever.
					Logger.defaultLogger.log("logger.debug", "Rotating [{0}] because creation date invalid.", currentFile);
				}
			}
			else {
				bRotate = false;
			}
		}
		else {
			bRotate = false;
		}

		this.startupFlag.set(false);
		return bRotate;
	}

	@Override
	public String toString() {
		return "LogTargetFile: file=" + this.fileInfo.getFile().getAbsolutePath();
	}

	/**
	 * Compresses old log files; meant to be run on its own thread.
	 */
	private static class Compressor implements Runnable {
		private final RollingFile fileInfo;
		private final AtomicBoolean compressionRunning;

		Compressor(RollingFile fi, AtomicBoolean abCompressionThreadRunning) {
			if (fi == null)
				throw new IllegalArgumentException("fi cannot be null");

			if (abCompressionThreadRunning == null)
				throw new IllegalArgumentException("abCompressionThreadRunning cannot be null");

			this.fileInfo = fi;
			this.compressionRunning = abCompressionThreadRunning;
		}

		@Override
		public void run() {
			Logger.defaultLogger.log("logger.debug", "Starting compressor thread for prefix '{0}'",
				this.fileInfo.getFilename());
			// getAndSet makes only one compressor run at a time; the one that found it false also
			// clears it.
			boolean wasRunning = this.compressionRunning.getAndSet(true);

			try {
				if (!wasRunning)
					compressAll();
				else
					Logger.defaultLogger.log("logger.error", "Compression thread it already running.");
			}
			finally {
				if (!wasRunning)
					this.compressionRunning.set(false);

				Logger.defaultLogger.log("logger.debug", "Exiting compressor thread for prefix '{0}'",
					this.fileInfo.getFilename());
			}
		}

		private synchronized void compressAll() {
			File dir = this.fileInfo.getDirectory();
			// listFiles returns null when the directory cannot be read, so there is nothing to
			// compress.
			File[] logFiles = dir.listFiles(new LogFileFilter(this.fileInfo));

			if (logFiles == null)
				return;

			for (int i = 0; i < logFiles.length; ++i) {
				File cf = logFiles[i];

				try {
					if (shouldCompress(cf)) {
						compressFile(cf);
					}
				}
				catch (IOException e) {
					// A failure on one file is logged and the loop moves on to the rest.
					Logger.defaultLogger.log("logger.exception", e, "Exception compressing {0}", cf.toString());
				}
			}
		}

		private boolean shouldCompress(File logFile) {
			long fileSize = logFile.length();
			long lMaxSize = this.fileInfo.getMaxSize();

			// Size wins first; otherwise age decides unless rotation is NEVER.
			if (lMaxSize != -1 && fileSize > lMaxSize && this.fileInfo.getCompressionEnabled()) {
				Logger.defaultLogger.log("logger.debug",
					"Compressing [{0}] because max size exceeded. Size={1}, Max={2}", logFile, fileSize, lMaxSize);
				return true;
			}
			else {
				// If the log file is keep forever then don't bother doing the age check.
				if (this.fileInfo.getRotation() == Frequency.NEVER)
					return false;

				try {
					long created = readCreatedDate(logFile);
					long lRotationPeriod = this.fileInfo.getRotationPeriod();
					long now = System.currentTimeMillis();

					if (now - created > lRotationPeriod) {
						Logger.defaultLogger.log("logger.debug",
							"Compressing [{0}] because interval exceeded. Now={1}, Created={2}, Interval={3}", logFile, now,
							created, lRotationPeriod);
						return true;
					}
					else {
						return false;
					}
				}
				catch (IOException e) {
					Logger.defaultLogger.log("logger.debug", "Compressing [{0}] because creation date invalid.", logFile);
					// Like rotation, a file without a readable created date is compressed.
					return true;
				}
			}
		}

		private void compressFile(File toCompress) throws IOException {
			Logger.defaultLogger.log("debug", "Compressing log file: {0}", toCompress.toString());
			// The gzip copy sits next to the original, named with the configured extension
			// appended.
			File outputFile = new File(toCompress.getAbsolutePath() + "." + this.fileInfo.getCompressedExtension());
			int iRead = 0;
			byte[] chunk = new byte[8192];
			GZIPOutputStream out = null;
			BufferedInputStream in = null;

			try {
				in = new BufferedInputStream(new FileInputStream(toCompress), chunk.length);
				out = new GZIPOutputStream(new FileOutputStream(outputFile), chunk.length);

				while (iRead != -1) {
					iRead = in.read(chunk, 0, chunk.length);

					if (iRead > 0)
						out.write(chunk, 0, iRead);
				}

				// Closing the gzip stream writes its trailer before the original is deleted;
				// nulling both keeps finally from closing them twice.
				out.close();
				out = null;

				in.close();
				in = null;

				// now that the file has been compressed, delete the original file
				if (!toCompress.delete())
					Logger.defaultLogger.log("logger.error", "Error deleting log file: {0}", toCompress.toString());
			}
			finally {
				IOUtil.flush(out);
				IOUtil.close(out);
				// On failure both streams are closed here and the original file is kept.
				IOUtil.close(in);
			}
		}

		private static class LogFileFilter implements FilenameFilter {

			private final Pattern pattern;

			LogFileFilter(RollingFile rollFile) {
				pattern = rollFile.filePattern(true, false);
			}

			/**
			 * @see java.io.FilenameFilter#accept(java.io.File, java.lang.String)
			 */
			@Override
			public boolean accept(File dir, String name) {
				// matches requires the whole file name to fit the pattern, not just a part of it.
				return pattern.matcher(name).matches();
			}

		}

	}

}
