/*
 * Writes formatted log messages to a file, rotates it into numbered copies on startup, by size or
 * by age, and gzip-compresses old copies on a background thread. Each new file begins with a '#
 * Created:' line, and getCreationDate parses that line back to judge the file's age after a
 * restart. Every write runs under m_fileLock: it calls shouldRotateNow, rotates if needed, reopens
 * the current file when no writer is held, then appends and flushes. Rotation closes the current
 * file with the footer, moves numbered copies up by one starting from the highest, renames the
 * current file to iteration 1 and starts a Compressor. An AtomicBoolean shared with the Compressor
 * marks that compression is running, and while it is set both the rotation check and rotation
 * itself do nothing.
 */
package daldario.common.util.logger;

import daldario.common.util.IOUtil;
import daldario.common.util.Interval;
import daldario.common.util.StringUtil;
import daldario.common.util.config.ConfigSource;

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
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import net.jcip.annotations.NotThreadSafe;

@NotThreadSafe // m_fileinfo and other data is protected by m_fileLock
public class LogTargetFile extends LogTarget
    {
    /**
     * The name of a configuration parameter that specifies the directory to
     * write the log files to.
     */
    static final String S_KEY_FILE_LOGDIR = "file.logdir";

    /**
     * The name of a configuration parameter that specifies the base filename of
     * a log file.
     */
    static final String S_KEY_FILE_FILENAME = "file.filename";

    /**
     * The name of a configuration parameter that specifies the file extension
     * for the log file.
     */
    static final String S_KEY_FILE_EXTENSION = "file.extension";

    /**
     * The name of a configuration parameter that specifies the maximum size of
     * the log file. When the log file exceeds this size, it is closed and a new
     * one is created. Specifying -1 means unlimited.
     */
    @SuppressWarnings("javadoc")
    static final String S_KEY_FILE_MAXSIZE = "file.maxsize";

    /**
     * The name of a configuration parameter that specifies the interval of time
     * that should pass before a new log file is created.
     */
    @SuppressWarnings("javadoc")
    static final String S_KEY_FILE_ROTATE_INTERVAL = "file.rotate-interval";

    /**
     * The name of a configuration parameter that specifies whether or not a new
     * log file should be created every time the app is started.
     */
    @SuppressWarnings("javadoc")
    static final String S_KEY_FILE_ROTATE_ON_STARTUP = "file.rotate-on-startup";

    /**
     * Used both to write the creation line and to parse it back, so the two uses must stay
     * identical; the trailing Z zone offset lets the parse recover the instant whatever timezone
     * the header was written in.
     */
    private static final String s_strDateFormat =
        "E, dd MMM yyyy HH:mm:ss Z";
    /**
     * Prefix of the first line of every file this class creates; getCreationDate searches for it,
     * or for the XML marker below, to locate the date.
     */
    private static final String s_strSignature = "# Created: ";
    /**
     * Second marker accepted by getCreationDate; the date text is parsed starting directly after
     * the opening quote.
     */
    private static final String s_strSignatureXML = "<LOG created=\"";

    /**
     * The name of a configuration parameter that specifies the maximum number
     * of rotations to keep. After this amount is exceeded, the oldest files
     * start getting deleted.
     */
    @SuppressWarnings("javadoc")
    static final String S_KEY_FILE_ROTATE_ITERATIONS = "file.rotate-iterations";

    /**
     * The name of a configuration parameter that specifies whether a log file
     * should be compressed once its size exceeds the maximum size.
     */
    @SuppressWarnings("javadoc")
    static final String S_KEY_FILE_COMPRESS_AFTER_MAX_SIZE =
        "file.compress-after-max-size";

    /**
     * Supplies the directory, file names, size and interval limits, and the rotation and
     * compression settings; it is also handed to each Compressor.
     */
    private final FileInfo m_fileinfo;
    /**
     * Running size of the current file: seeded from the file's length when it is opened, then
     * increased by each message's length, and compared with the maximum size in shouldRotateNow.
     */
    private long m_lBytesWritten;
    /**
     * Null when no file is open, for example after rotation or after a failed write; write then
     * reopens the file on the next message.
     */
    private BufferedWriter m_writer;
    /**
     * Guards the writer, the byte count and the renaming of files; rotateLogFiles takes this lock
     * again while write already holds it, which works because Java monitors are reentrant.
     */
    private final Object m_fileLock;
    /**
     * Creation time of the current file in milliseconds; -1 means unknown, and the value is then
     * read from the file header when the interval check first needs it.
     */
    private long m_lCreateDate;
    /**
     * Set by closeTarget so that later writes do not reopen the file.
     */
    private boolean m_bTargetClosed;
    /**
     * Shared with each Compressor; true while one is compressing, and while true it blocks
     * rotation so files are not renamed underneath the compressor.
     */
    private final AtomicBoolean m_abCompressionThreadRunning;
    /**
     * True only until the first shouldRotateNow call, which the constructor makes, so
     * rotate-on-startup applies once per instance.
     */
    private final AtomicBoolean m_abAppJustStarted;

    /**
     * Creates a new logging target.
     *
     * @param fi
     *            information about a target file for logging, including the
     *            filename, rotation and compression strategy
     * @param filter
     *            logger filter
     * @param formatter
     *            logger formatter
     * @throws IOException
     *             if file error
     */
    public LogTargetFile(final FileInfo fi, final LogFilter filter,
        final LogFormatter formatter)
        throws IOException
    {
        super(filter, formatter);
        // Every field is set before the rotation check, because shouldRotateNow and rotateLogFiles
        // read the file info, the byte count, the create date and both flags.
        if (fi == null)
            {
            throw new IllegalArgumentException("fi cannot be null");
            }

        m_abCompressionThreadRunning = new AtomicBoolean(false);
        m_abAppJustStarted = new AtomicBoolean(true);
        m_fileinfo = fi;
        m_lBytesWritten = ((long)0);
        m_writer = null;
        m_fileLock = new Object();
        m_lCreateDate = -1;
        m_bTargetClosed = false;

        // Rotation runs before the file is opened, so with rotate-on-startup a file left by the
        // previous run becomes iteration 1 and a fresh file with a new header is created.
        if (this.shouldRotateNow())
            {
            this.rotateLogFiles();
            }

        m_writer = openLogFile(fi);
    }

    /**
     * Creates a new logging target.
     *
     * @param cs
     *            configuration source
     * @param strSection
     *            configuration section
     * @throws IOException
     *             if file error
     */
    public LogTargetFile(final ConfigSource cs, final String strSection)
        throws IOException
    {
        // Same sequence as the other constructor, except that the file settings are read from the
        // configuration section instead of being passed in.
        super(cs, strSection);
        m_abCompressionThreadRunning = new AtomicBoolean(false);
        m_abAppJustStarted = new AtomicBoolean(true);
        m_fileinfo = new FileInfo(cs, strSection);
        m_lBytesWritten = ((long)0);
        m_writer = null;
        m_fileLock = new Object();
        m_lCreateDate = -1;
        m_bTargetClosed = false;

        if (this.shouldRotateNow())
            {
            this.rotateLogFiles();
            }

        m_writer = openLogFile(m_fileinfo);
    }

    /**
     * Closes any writer still held, without a footer, then opens the current file. A missing file
     * is created and receives the '# Created:' line, a blank line and the formatter's header, and
     * its create date is set to now. An existing file is opened for appending, and its create date
     * is read from its header, which throws IOException if that line is missing or cannot be
     * parsed. In both cases the byte count restarts from the file's length, so size rotation also
     * counts content written by earlier runs.
     */
    private BufferedWriter openLogFile(final FileInfo file) throws IOException
    {
        BufferedWriter writer;
        this.closeLogFile(false);

        prepareTargetDirectory(file.getDir());

        final File fileNew = file.getLogFile();
        if (!fileNew.exists())
            {
            final FileOutputStream fos = new FileOutputStream(fileNew, false);
            final OutputStreamWriter opw =
                new OutputStreamWriter(fos, "ISO-8859-1");
            writer = new BufferedWriter(opw);

            m_lCreateDate = System.currentTimeMillis();

            // Write the header out
            final SimpleDateFormat sdf = new SimpleDateFormat(s_strDateFormat);
            // The header is formatted in the formatter's timezone; the Z field records the offset,
            // so getCreationDate reads back the same instant.
            sdf.setTimeZone(getFormatter().getTimezone());

            try
                {
                writer.write(s_strSignature);
                writer.write(sdf.format(new Date(m_lCreateDate)));
                writer.newLine();
                writer.newLine();
                final String strHeader = getFormatter().getHeader();
                if (strHeader != null)
                    {
                    writer.write(strHeader);
                    writer.newLine();
                    }
                writer.flush();
                }
            catch (IOException e)
                {
                // The caller never receives this writer when the header fails, so it is closed
                // here before the exception is passed on.
                IOUtil.close(writer);
                throw e;
                }
            }
        else
            {
            m_lCreateDate = getCreationDate(fileNew);
            final FileOutputStream fos = new FileOutputStream(fileNew, true);
            final OutputStreamWriter opw =
                new OutputStreamWriter(fos, "ISO-8859-1");
            writer = new BufferedWriter(opw);
            }
        // For a new file this is the length of the header just flushed; for an existing file it is
        // the size the file already had.
        m_lBytesWritten = fileNew.length();
        return writer;
    }

    /**
     * Writes the formatter's footer only when asked; rotation asks for it, while closeTarget and
     * failed writes do not.
     */
    private void closeLogFile(final boolean bWriteFooter)
    {
        synchronized (m_fileLock)
            {
            try
                {
                if (m_writer != null)
                    {
                    if (bWriteFooter)
                        {
                        final String strFooter = getFormatter().getFooter();
                        if (StringUtil.hasChars(strFooter))
                            {
                            m_writer.write(strFooter);
                            }
                        }
                    }
                }
            catch (IOException e)
                {
                // A failure while writing the footer is logged and swallowed; the finally block
                // still runs after this return, so the writer is flushed, closed and set to null
                // on every path.
                final Object[] params = {m_fileinfo.getLogFile().toString()};
                Logger.s_def.log("logger.exception", e, "Closing file {0}",
                    params);
                return;
                }
            finally
                {
                IOUtil.flush(m_writer);
                IOUtil.close(m_writer);
                // A null writer tells write to reopen the file on the next message, unless the
                // target has been closed.
                m_writer = null;
                }
            } // synchronized
    }

    private void prepareTargetDirectory(final File fileDir)
        throws IOException
    {
        // Calls mkdirs when the path is missing or is not a directory; if a regular file already
        // occupies the path, mkdirs fails and an IOException is thrown. The writability check runs
        // in every case.
        if (!fileDir.exists() || !fileDir.isDirectory())
            {
            if (!fileDir.mkdirs())
                {
                throw new IOException("Cannot create log directory "
                    + fileDir.getAbsolutePath());
                }
            }

        if (!fileDir.canWrite())
            {
            throw new IOException("Cannot write to log directory "
                + fileDir.getAbsolutePath());
            }
    }

    @Override
    protected void closeTarget()
    {
        this.closeLogFile(false); // Don't write footer unless app exits
                                  // normally.
        m_bTargetClosed = true;
    }

    @Override
    protected void write(final String str, final LogRecord rec)
        throws IOException
    {
        // The rotation check, the reopen and the write all happen under one lock, so renaming in
        // rotateLogFiles never runs in the middle of a message.
        synchronized (m_fileLock)
            {
            // The check comes before writing, so the message that pushes the size over the limit
            // still goes into the old file and the following message triggers rotation. Example:
            // max 1000, file at 950 bytes; a 60-character message brings the count to 1010, and
            // the next write rotates.
            if (this.shouldRotateNow())
                {
                this.rotateLogFiles();
                }

            // Reopens the file after rotation or a failed write has dropped the writer; if
            // rotation renamed the file away, a new one is created with a fresh header.
            if (m_writer == null && !m_bTargetClosed)
                {
                m_writer = openLogFile(m_fileinfo);
                }

            if (m_writer != null)
                {
                try
                    {
                    // Write the message out
                    m_writer.write(str);
                    m_writer.flush();
                    // Characters equal bytes here because the writer encodes ISO-8859-1, which
                    // stores every character in one byte.
                    m_lBytesWritten += str.length();
                    }
                catch (IOException e)
                    {
                    closeLogFile(false); // don't write footer since it was not
                                         // ended gracefully (e.g. app crashed)
                    throw e; // rethrow exception, so that calling method knows
                             // that there was a problem
                    }
                }
            } // synchronized
    }

    /**
     * Moves the rotated copies up one number, renames the current file to iteration 1 and then
     * starts a Compressor thread; it does nothing while a Compressor is running. With 3 iterations
     * the scan runs from 53 down: files numbered 3 to 53, in either form, are deleted, 2 becomes
     * 3, 1 becomes 2, and the current file becomes 1, so at most three rotated copies remain.
     */
    private void rotateLogFiles()
    {
        // don't rotate while the compression thread is running
            {
            if (!m_abCompressionThreadRunning.get())
                {
                final File fileCurr = this.m_fileinfo.getLogFile();
                synchronized (m_fileLock)
                    {
                    if (fileCurr.exists())
                        {
                        // The footer is written because this file ends normally; the writer
                        // becomes null, so the next write creates a fresh file.
                        closeLogFile(true);
                        final int iMax =
                            this.m_fileinfo.getRotateIterations();

                        // rotate the last (oldest) one first, then the next,
                        // etc.
                        final boolean[] arrCompressed =
                            {false, true};
                        // start with bigger number, since file numbers
                        // increase, so that older files don't get overwritten
                        // inadvertently; going 50 beyond the maximum catches
                        // files left over from a larger rotation setting;
                        // with unlimited iterations, start above the highest
                        // existing file
                        int iStart = iMax + 50;
                        // Applies only with unlimited iterations: iStart begins at 49 and climbs
                        // while a file one number higher exists in either form, so the scan starts
                        // at the top of an unbroken run of numbers from 50 upward.
                        while ((iMax == -1)
                            && (this.m_fileinfo.getLogFileWithIteration(
                                iStart + 1, false).exists()
                            || this.m_fileinfo.getLogFileWithIteration(
                                iStart + 1, true).exists()))
                            {
                            iStart++;
                            }

                        // Going from high to low means each target number has already been moved
                        // or deleted before a lower file is renamed onto it.
                        for (int iPos = iStart; iPos >= 1; iPos--)
                            {
                            for (int j = 0; j < arrCompressed.length; j++)
                                {
                                final File file =
                                    this.m_fileinfo.getLogFileWithIteration(
                                        iPos, arrCompressed[j]);
                                // -1 iterations means unlimited
                                if (file.exists())
                                    {
                                    // Files at or above the limit are deleted instead of being
                                    // moved up; with unlimited iterations nothing is ever deleted.
                                    if ((iPos >= iMax) && (iMax != -1))
                                        {
                                        // if current iteration is at the end,
                                        // then just delete the file
                                        if (!file.delete())
                                            {
                                            Logger.s_def.log("logger.error",
                                                "Error deleting {0}", file);
                                            }
                                        }
                                    else
                                        {
                                        final File fileNew =
                                            this.m_fileinfo
                                                .getLogFileWithIteration(
                                                    iPos + 1,
                                                    arrCompressed[j]);
                                        // A failed rename is logged and rotation carries on with
                                        // the remaining files.
                                        if (!file.renameTo(fileNew))
                                            {
                                            Logger.s_def.log("logger.error",
                                                "Error renaming {0} to {1}",
                                                file, fileNew);
                                            }
                                        }
                                    }
                                } // for j
                            } // for iPos

                        // Rename current file (not compressed)
                        final File fileNew =
                            m_fileinfo.getLogFileWithIteration(1, false);
                        // a new current file will be re-created the next time a
                        // log message is logged
                        if (!fileCurr.renameTo(fileNew))
                            {
                            Logger.s_def.log("logger.error",
                                "Error renaming {0} to {1}", fileCurr, fileNew);
                            }
                        }

                    // The Compressor sets the shared flag itself once its thread is running and
                    // clears it when it finishes.
                    final Compressor c =
                        new Compressor(this.m_fileinfo,
                            m_abCompressionThreadRunning);
                    final Thread t = new Thread(c);
                    t.start();
                    } // synchronized
                }
            }
    }

    /**
     * Checks in this order: a running Compressor means no rotation; the first call with
     * rotate-on-startup set means rotation; then a byte count above a maximum other than -1; then,
     * when an interval is set and the file exists, the file's age. Every call clears the startup
     * flag, including a call made while compression is running.
     */
    private boolean shouldRotateNow()
    {
        boolean bRotate = false;
        final File file = m_fileinfo.getLogFile();
        final long lMaxSize = m_fileinfo.getMaxSize();

        if (m_abCompressionThreadRunning.get())
            {
            // never rotate while compression is in progress
            bRotate = false;
            }
        else if (m_abAppJustStarted.get()
            && m_fileinfo.shouldRotateOnStartup())
            {
            bRotate = true;
            Logger.s_def.log("logger.debug",
                "Rotating [{0}] because app startup flag is set.", file);
            }
        else if ((lMaxSize != -1) && (m_lBytesWritten > lMaxSize))
            {
            bRotate = true;
            final String strMsg =
                "Rotating [{0}] because max size exceeded. Size={1}, Max={2}";
            Logger.s_def.log("logger.debug", strMsg, file,
                Long.valueOf(m_lBytesWritten),
                Long.valueOf(m_fileinfo.getMaxSize()));
            }
        else if ((m_fileinfo.getInterval() != Interval.NEVER) && file.exists())
            {
            try
                {
                if (m_lCreateDate == -1)
                    {
                    // A file opened for appending has its date read from the header here; a new
                    // file already had the date set in openLogFile.
                    m_lCreateDate = getCreationDate(file);
                    }
                final long lInterval = m_fileinfo.getIntervalAsLong();
                final long lNow = System.currentTimeMillis();
                // Example: created at 1,000,000 ms with an interval of 3,600,000 and now at
                // 4,600,001 gives an age of 3,600,001, which exceeds the interval, so the file is
                // rotated.
                if ((lNow - m_lCreateDate) > lInterval)
                    {
                    bRotate = true;
                    final Object[] params =
                        {file, lNow, m_lCreateDate, lInterval};
                    final String strMsg =
                        "Rotating [{0}] because interval exceeded. Now={1}, Created={2}, Interval={3}";
                    Logger.s_def.log("logger.debug", strMsg, params);
                    }
                }
            catch (IOException e)
                {
                bRotate = true; // if can't get creation date, just go ahead
                                // and rotate
                Logger.s_def.log("logger.debug",
                    "Rotating [{0}] because creation date invalid.", file);
                }
            }

        m_abAppJustStarted.set(false);
        return bRotate;
    }

    /**
     * Runs on its own thread after rotation and gzips every matching log file in the directory
     * that is over the size limit or older than the rotation interval. The AtomicBoolean it shares
     * with the owning target lets only one instance compress at a time.
     */
    private static class Compressor implements Runnable
    {
        private final FileInfo m_fileinfo;
        private final AtomicBoolean m_abCompressionThreadRunning;

        Compressor(final FileInfo fi,
            final AtomicBoolean abCompressionThreadRunning)
        {
            if (fi == null)
                {
                throw new IllegalArgumentException("fi cannot be null");
                }
            if (abCompressionThreadRunning == null)
                {
                throw new IllegalArgumentException(
                    "abCompressionThreadRunning cannot be null");
                }

            m_fileinfo = fi;
            m_abCompressionThreadRunning = abCompressionThreadRunning;
        }

        /**
         * @see Runnable#run()
         */
        @Override
        public void run()
        {
            Logger.s_def.log("logger.debug",
                "Starting compressor thread for prefix '{0}'",
                m_fileinfo.getFilename());

            // getAndSet claims the flag atomically: a second Compressor started while one is
            // running sees true, logs an error and does no work.
            final boolean bAlreadyRunning =
                m_abCompressionThreadRunning.getAndSet(true);
            try
                {
                if (!bAlreadyRunning)
                    {
                    compressAll();
                    }
                else
                    {
                    Logger.s_def.log("logger.error",
                        "Compression thread it already running.");
                    }
                }
            finally
                {
                // Only the thread that claimed the flag clears it, so a thread that lost the race
                // cannot unblock rotation while the winner is still compressing.
                if (!bAlreadyRunning)
                    {
                    m_abCompressionThreadRunning.set(false);
                    }

                Logger.s_def.log("logger.debug",
                    "Exiting compressor thread for prefix '{0}'",
                    m_fileinfo.getFilename());
                }
        }

        /**
         * Lists the directory through FilenameMatcher and compresses each match that
         * shouldCompress accepts; listFiles returns null when the path is not a directory or an
         * I/O error occurs, and then nothing is compressed.
         */
        private synchronized void compressAll()
        {
            final File fileDir = m_fileinfo.getDir();
            // matches all necessary files
            final File[] arrFiles =
                fileDir.listFiles(new FilenameMatcher(m_fileinfo));

            if (arrFiles != null)
                {
                for (int i = 0; i < arrFiles.length; i++)
                    {
                    final File file = arrFiles[i];
                    try
                        {
                        // A failure on one file is logged and the loop moves on to the next file.
                        if (shouldCompress(file))
                            {
                            compressFile(file);
                            }
                        }
                    catch (IOException e)
                        {
                        final Object[] params = {file.toString()};
                        Logger.s_def.log("logger.exception", e,
                            "Exception compressing {0}", params);
                        // log exception and keep compressing
                        }
                    }
                }
        }

        private boolean shouldCompress(final File file)
        {
            // Size is tested first and counts only when compress-after-max-size is on; otherwise,
            // with an interval other than NEVER, a file whose header date is older than the
            // interval is compressed, and so is a file with no readable header. With neither
            // trigger in place, the file is left alone.
            boolean bCompress = false;
            final long lSize = file.length();
            final long lMax =
                m_fileinfo.getMaxSize();

            if ((lMax != -1) && (lSize > lMax)
                && m_fileinfo.shouldCompressAfterMaxSize())
                {
                bCompress = true;
                final String strMsg =
                    "Compressing [{0}] because max size exceeded. Size={1}, Max={2}";
                Logger.s_def.log("logger.debug", strMsg, file, lSize, lMax);
                }
            else if (m_fileinfo.getInterval() != Interval.NEVER)
                {
                try
                    {
                    final long lCreateDate = getCreationDate(file);
                    final long lInterval = m_fileinfo.getIntervalAsLong();
                    final long lNow = System.currentTimeMillis();
                    if ((lNow - lCreateDate) > lInterval)
                        {
                        bCompress = true;
                        final Object[] params =
                            {file, lNow, lCreateDate, lInterval};
                        final String strMsg =
                            "Compressing [{0}] because interval exceeded. Now={1}, Created={2}, Interval={3}";
                        Logger.s_def.log("logger.debug", strMsg, params);
                        }
                    }
                catch (IOException e)
                    {
                    bCompress = true; // if can't get creation date, just go
                                      // ahead and compress
                    Logger.s_def.log("logger.debug",
                        "Compressing [{0}] because creation date invalid.",
                        file);
                    }
                }
            return bCompress;
        }

        private void compressFile(final File file) throws IOException
        {
            Logger.s_def.log("debug", "Compressing log file: {0}",
                file.toString());

            // The compressed copy sits beside the original under the same name with the compressed
            // extension appended after a dot.
            final File fileOut =
                new File(file.getAbsolutePath() + "."
                    + m_fileinfo.getCompressedExtension());

            BufferedInputStream bin = null;
            GZIPOutputStream out = null;

            try
                {
                final byte[] buffer = new byte[8192];
                int iBytesRead = 0;

                final FileInputStream fin = new FileInputStream(file);
                bin =
                    new BufferedInputStream(fin, 8192);

                final FileOutputStream fos = new FileOutputStream(fileOut);
                out =
                    new GZIPOutputStream(fos, 8192);
                // The loop ends when read returns -1; a read that returns 0 bytes writes nothing
                // and reads again.
                while (iBytesRead != -1)
                    {
                    iBytesRead =
                        bin.read(buffer, 0, buffer.length);
                    if (iBytesRead > 0)
                        {
                        out.write(buffer, 0, iBytesRead); // out stream already
                                                          // buffered
                        }
                    }
                // Both streams are closed before the delete, so a write or close failure throws
                // before the original is removed; setting them to null leaves the finally block to
                // act only on streams an exception left open.
                out.close();
                out = null;
                bin.close();
                bin = null;

                // original file is deleted only after all writes succeeded
                if (!file.delete())
                    {
                    Logger.s_def.log("logger.error",
                        "Error deleting log file: {0}", file.toString());
                    }
                }
            finally
                {
                IOUtil.flush(out);
                IOUtil.close(out);
                IOUtil.close(bin);
                }
        }

        private static class FilenameMatcher implements FilenameFilter
        {
            private final Pattern m_pattern;

            FilenameMatcher(final FileInfo fi)
            {
                // matches() in accept requires the whole file name to match the pattern that
                // FileInfo builds for this log.
                m_pattern =
                    fi.getLogFilenameRegex(true,
                        false);
            }

            @Override
            public boolean accept(final File fileDir, final String strName)
            {
                final Matcher mat = m_pattern.matcher(strName);

                return mat.matches();
            }
        }
    }

    /**
     * Gets creation date for a given file.
     *
     * @param file
     *            a log file
     * @return creation date for a given file
     * @throws IOException
     *             because of file error
     */
    public static long getCreationDate(final File file) throws IOException
    {
        // Reads the file line by line until a trimmed line starts with either signature, then
        // parses the date after it using the shared format. Throws IOException when the file ends
        // without a signature line or when the text after the signature does not parse; characters
        // after the date, such as a closing quote, are ignored by the position-based parse.
        if (file == null)
            {
            throw new IllegalArgumentException("file cannot be null");
            }

        if (!file.exists())
            {
            throw new FileNotFoundException("File: " + file.toString());
            }
        BufferedReader reader = null;
        String strSigFound = "";
        String strLine;

        try
            {
            reader = new BufferedReader(new FileReader(file));

            // scan for the first line carrying a signature
            do
                {
                strLine = reader.readLine();
                if (strLine == null)
                    {
                    break;
                    }
                strLine = strLine.trim();
                if (strLine.startsWith(s_strSignature))
                    {
                    strSigFound = s_strSignature;
                    break;
                    }
                else if (strLine.startsWith(s_strSignatureXML))
                    {
                    strSigFound = s_strSignatureXML;
                    break;
                    }
                } while (true);
            }
        finally
            {
            // The reader is closed whether or not a signature was found and whether or not reading
            // failed.
            if (reader != null)
                {
                reader.close();
                }
            }
        // strLine is null only when the file ran out before any signature line was found.
        if (strLine == null)
            {
            throw new IOException("Created date not found");
            }

        // parse date
        final ParsePosition pos = new ParsePosition(strSigFound.length());
        final SimpleDateFormat sdf = new SimpleDateFormat(s_strDateFormat);
        final Date date = sdf.parse(strLine, pos);
        // The ParsePosition form of parse returns null instead of throwing when the text does not
        // match the format.
        if (date == null)
            {
            throw new IOException(
                "Created date not in proper format: " + s_strDateFormat);
            }

        return date.getTime();
        }

    /**
     * {@inheritDoc}
     *
     * Overridden to return target string representation.
     */
    @Override
    public String toString()
    {
        // Reports the absolute path of the current, unnumbered log file.
        return "LogTargetFile: file=" + m_fileinfo.getLogFile().getAbsolutePath();
    }
    }
