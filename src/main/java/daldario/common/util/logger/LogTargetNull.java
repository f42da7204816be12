package daldario.common.util.logger;

import daldario.common.util.config.ConfigSource;

import java.io.IOException;

import net.jcip.annotations.Immutable;

/**
 * Logs to a null target (does nothing)
 */
@Immutable
public class LogTargetNull extends LogTarget
    {
    /**
     * Creates a null target.
     *
     * @param filter
     *            a logger filter
     * @param formatter
     *            a logger formatter
     */
    public LogTargetNull(final LogFilter filter, final LogFormatter formatter)
    {
        super(filter, formatter);
    }

    /**
     * Creates a null target.
     *
     * @param cs
     *            configuration source
     * @param strSection
     *            configuration section
     * @throws IOException
     *             if file error
     */
    public LogTargetNull(final ConfigSource cs, final String strSection)
        throws IOException
    {
        super(cs, strSection);
    }

    @Override
    protected void closeTarget()
    {
        // do nothing
    }

    /**
     * Discards every message and declares no IOException. closeTarget likewise has nothing to
     * release.
     */
    @Override
    protected void write(final String str, final LogRecord rec)
    {
        // do nothing
    }
    }
