package daldario.common.util.logger;

import daldario.common.util.StringUtil;
import daldario.common.util.config.ConfigSource;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Represents a remote console socket target.
 */
public class LogTargetRemoteConsole extends LogTarget
    {
    /**
     * Default port number for the remote log console
     */
    public static final int s_iDefaultPort = 40001;
    /**
     * Header sent to remote console when compression is off
     */
    public static final String s_strDefaultHeaderC0 =
        "!!>>LogConsole:V1:C0<<!!Name=";
    /**
     * Header sent to remote console when compression is on
     */
    public static final String s_strDefaultHeaderC1 =
        "!!>>LogConsole:V1:C1<<!!Name=";
    /**
     * All I/O goes through this socket target; this class only sets the console header and
     * keep-alive on the connection info.
     */
    private final LogTargetSocket m_logTargetSocket;

    /**
     * Creates a new logging target.
     *
     * @param strTargetName
     *            logging target name
     * @param ci
     *            connection information
     * @param filter
     *            logger filter
     * @param formatter
     *            logger formatter
     */
    public LogTargetRemoteConsole(final String strTargetName,
        final ConnectionInfoRemoteConsole ci, final LogFilter filter,
        final LogFormatter formatter)
    {
        // ci is modified in place: its header and keep-alive are overwritten, so the caller's own
        // settings are lost. A null ci throws NullPointerException.
        super(filter, formatter);

        // append target name to the header
        ci.setHeader((ci.shouldCompress() ? s_strDefaultHeaderC1
            : s_strDefaultHeaderC0)
            + strTargetName);
        // Keep-alive is forced on. For a target named app without compression, the header above
        // becomes "!!>>LogConsole:V1:C0<<!!Name=app".
        ci.setKeepAlive(true);

        m_logTargetSocket = new LogTargetSocket(ci, filter, formatter);
        m_logTargetSocket.setName(strTargetName);

        setName(strTargetName);
    }

    /**
     * Creates a new logging target.
     *
     * @param cs
     *            configuration source with connection configuration
     * @param strSection
     *            configuration section with connection information
     * @throws IOException
     *             if could not read from source
     */
    public LogTargetRemoteConsole(final ConfigSource cs, final String strSection)
        throws IOException
    {
        super(cs, strSection);

        // The header uses getName() as it stands after the base constructor has read the section.
        final ConnectionInfo ci = new ConnectionInfoRemoteConsole(cs,
            strSection);
        // append target name to the header
        ci.setHeader((ci.shouldCompress() ? s_strDefaultHeaderC1
            : s_strDefaultHeaderC0)
            + this.getName());
        ci.setKeepAlive(true);

        // Reuses the filter and formatter the base constructor set up, so both targets filter and
        // format the same way.
        m_logTargetSocket = new LogTargetSocket(ci, this.getFilter(),
            this.getFormatter());
    }

    /**
     * Writes a single message to the log target.
     *
     * @param str
     *            message
     * @param rec
     *            a reference to the original log record. This should not be
     *            used by the log target, except for special purposes. The
     *            reason this argument is present is because XML target needs
     *            this information
     * @throws IOException
     *             if target I/O error
     */
    @Override
    protected void write(final String str, final LogRecord rec)
        throws IOException
    {
        m_logTargetSocket.write(str, rec);
    }

    @Override
    protected void closeTarget()
    {
        m_logTargetSocket.closeTarget();
    }

    /**
     * Info about connection to a remote console
     */
    public static class ConnectionInfoRemoteConsole extends ConnectionInfo
        {
        /**
         * Create new info
         *
         * @param cs
         *            configuration source
         * @param strSection
         *            configuration section
         * @throws IOException
         *             if could not read from source
         */
        public ConnectionInfoRemoteConsole(final ConfigSource cs,
            final String strSection) throws IOException
        {
            super(cs, strSection);
        }

        /**
         * {@inheritDoc}
         *
         * Overridden to provide default port for log console.
         *
         */
        @Override
        protected int parsePort(final String strPort)
            throws UnknownHostException
        {
            // Null or empty port text falls back to 40001; anything else is parsed by the base
            // class.
            int iPort = LogTargetRemoteConsole.s_iDefaultPort;
            if (StringUtil.hasChars(strPort))
                {
                iPort = super.parsePort(strPort);
                }
            return iPort;
        }

        /**
         * {@inheritDoc}
         *
         * Overridden to always use TCP.
         *
         */
        @Override
        protected Protocol parseProtocol(final String strProtocol)
        {
            // Any configured protocol is ignored.
            return ConnectionInfo.Protocol.TCP;
        }

        /**
         * Creates a new ConnectionInfoRemoteConsole.
         *
         * @param addy
         *            address of destination host; can be remote or local
         * @param iPort
         *            destination port
         */
        public ConnectionInfoRemoteConsole(final InetAddress addy,
            final int iPort)
        {
            super(addy, iPort, ConnectionInfo.Protocol.TCP);
        }

        /**
         * Creates a new ConnectionInfoRemoteConsole.
         *
         * @param strAddress
         *            string representation of an remote host address, either IP
         *            or a name
         * @throws UnknownHostException
         *             if could not determine destination address
         */
        public ConnectionInfoRemoteConsole(final String strAddress)
            throws UnknownHostException
        {
            // Resolves the host name, which may need a DNS lookup, and always uses port 40001.
            this(InetAddress.getByName(strAddress), s_iDefaultPort);
        }
        }
    }
