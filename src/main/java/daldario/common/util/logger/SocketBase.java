package daldario.common.util.logger;

import daldario.common.util.StringUtil;
import daldario.common.util.ThreadUtil;
import daldario.common.util.TimeUtil;

import java.io.IOException;

/**
 * Provide a direct and efficient socket connection for a client-based
 * program using the Logger.
 *
 */
abstract class SocketBase
{
    //-------------------------------------------------------------------------

    /**
     * The last time that a reconnect attempt failed.
     */
    private long m_lLastConnectionErrorTimeStamp;

    /**
     * Connection information. Set from the constructor.
     */
    private final ConnectionInfo m_ci;

    /** Number of milliseconds to wait after a connection failure to make a new attempt */
    private static final long s_lReconnectWait = 30000; // 30 seconds in ms

    //-------------------------------------------------------------------------

    /**
     * Create the base class for the concrete socket subclasses.
     * <p>
     * 
     * @param ci is the connection information.
     */
    protected SocketBase(ConnectionInfo ci)
    {
        // Every connect() and log message depends on this value, so null is rejected at
        // construction.
        if (ci == null) {
            throw new IllegalArgumentException("ci cannot be null");
        }
        m_ci = ci;
        // Zero means no failed reconnect is pending, so the first write() tries to connect at
        // once.
        m_lLastConnectionErrorTimeStamp = 0;
    }

    //-------------------------------------------------------------------------

    /**
     * Create a connection based on the connection type. Some connections stream
     * data (TCP). Others just send packets of aggregated data (UDP) to the
     * endpoint. Return null if the protocol is not supported.
     * <p>
     * 
     * @param ci is the connection information for this socket.
     * @return the concrete socket of the given class.
     */
    public static SocketBase createSocket(ConnectionInfo ci)
    {
        SocketBase socket = null;
        // A null protocol makes the switch throw a NullPointerException.
        ConnectionInfo.Protocol protocol = ci.getProtocol();
        switch (protocol) {
            case TCP:
                socket = new SocketTCP(ci);
                break;
            case UDP:
                socket = new SocketUDP(ci);
                break;
            // For any protocol other than TCP or UDP, a warning is logged and null is returned, so
            // callers must check for null.
            default:
                Logger.s_def.log("common.warning",
                        "Invalid protocol: {0}", protocol);
                break;
        }
        return socket;
    }

    //-------------------------------------------------------------------------

    /**
     * Write a record to this socket. Connect if the socket is not connected.
     * 
     * @param strData is the data to write to the socket.
     * @throws IOException if there is an error while writing out the bytes to the socket.
     */
    public void write(String strData) throws IOException
    {
        // Null or empty data is skipped without connecting.
        if (StringUtil.hasChars(strData)) {
            try {
                // If the socket is not connected, then make a connection first.
                if (isConnected() || reconnect(m_ci)) {
                    writeToSocket(strData);
                }
            }
            catch (IOException ex) {
                Logger.s_def.log(LoggerKeywords.EXCEPTION, ex,
                        "IO Error on socket {0} ... closing.", new Object[] { m_ci });
                // The socket is closed on any IO error so that the next write() goes through
                // reconnect(). The error is still rethrown.
                close();
                throw ex;
            }
        }
    }

    //-------------------------------------------------------------------------

    /**
     * Reconnect the socket. This method uses a simple policy of waiting 30
     * seconds after a failed reconnect before making any new attempt and then
     * trying up to 4 times, 2 seconds apart, to connect the socket.
     * <p>
     * 
     * @param ci is the connection information.
     * @return true if the socket is connected, false if the wait time has
     * not passed yet or the connection could not be made.
     * @throws IOException if the last socket connection attempt fails.
     */
    private boolean reconnect(ConnectionInfo ci) throws IOException
    {
        // If a reconnect failed before, then test to see if 30000 milliseconds
        // have elapsed. If less than 30 seconds have passed yet, then leave.
        boolean bConnected = false;
        // Either there was no earlier failure, or at least 30000 ms have passed since the last
        // failure was recorded.
        if (m_lLastConnectionErrorTimeStamp == 0
                || TimeUtil.hasDurationElapsed(m_lLastConnectionErrorTimeStamp,
                        s_lReconnectWait)) {
            Logger.s_def.log(LoggerKeywords.DEBUG, "Reconnecting... {0}", ci);
            // connect() runs at most 4 times, with a 2 second sleep after each of the first 3
            // failures, which is 6 seconds of sleeping at most. The 4th failure is rethrown.
            int iCount = 0;
            try {
                while (true) {

                    // Stop as soon as the socket is connected.
                    bConnected = isConnected();
                    if (bConnected == true) {
                        break;
                    }

                    // If all attempts failed, then quit here. Otherwise, make
                    // another attempt.
                    if (iCount > 3) {
                        // Reached when connect() returned without error 4 times but isConnected()
                        // still reports false. The method then returns false instead of throwing.
                        break;
                    }

                    // Try to reconnect.
                    iCount++;
                    try {
                        connect(ci);
                    }
                    catch (IOException ex) {

                        // After the last attempt, throw the exception.
                        // Otherwise, log the failure and try again.
                        if (iCount > 3) {
                            Logger.s_def.log(LoggerKeywords.EXCEPTION,
                                    "Reconnect failed... retries exceeded. {0}",
                                    ci);
                            throw ex;
                        }
                        Logger.s_def.log(LoggerKeywords.EXCEPTION,
                                "Reconnect failed... trying again. {0}", ci);
                        ThreadUtil.sleep(2000);
                    }
                }
            }
            finally {
                // Record when we failed to reconnect, or clear the timestamp
                // if we actually connected, regardless of any exception.
                m_lLastConnectionErrorTimeStamp = bConnected ?
                    0 : System.currentTimeMillis();
                // The finally block records the failure time even when the last attempt threw, so
                // the 30 second back-off applies either way.
                Logger.s_def.log(LoggerKeywords.DEBUG, "Reconnect {0}. {1}",
                    bConnected ? "successful" : "failed", ci);
            }
        }
        else {
            // Returning false here indicates to the write() method that it
            // should not write now.
            Logger.s_def.log(LoggerKeywords.DEBUG,
                "Waiting to reconnect... {0}", ci);
        }
        return bConnected;
    }

    //-------------------------------------------------------------------------

    /**
     * Close the socket. If already closed, then nothing happens.
     */
    protected abstract void close();

    //-------------------------------------------------------------------------

    /**
     * Connect to the socket server.
     * <p>
     * 
     * @param ci contains the connection data.
     * @throws IOException if the socket cannot connect to the log server.
     */
    protected abstract void connect(ConnectionInfo ci) throws IOException;

    //-------------------------------------------------------------------------

    /**
     * Indicate if the socket is connected.
     * <p>
     * 
     * @return true if the socket is connected to the socket server, false
     * otherwise.
     */
    protected abstract boolean isConnected();

    //-------------------------------------------------------------------------

    /**
     * Write a record in the format that the socket is configured to write.
     * No validation is made on the data coming in as to whether it matches
     * the required format.
     * <p>
     * 
     * @param strData is the data to write.
     * @throws IOException if the socket has been closed or cannot write to the opened socket.
     */
    protected abstract void writeToSocket(String strData) throws IOException;
}
