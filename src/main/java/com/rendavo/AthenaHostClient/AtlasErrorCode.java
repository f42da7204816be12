package com.rendavo.AthenaHostClient;

/**
 * Provides enumeration of Atlas error codes
 */
public final class AtlasErrorCode {
    /**
     * Connection failed or connection lost.
     */
    public final static int ERR_CONNECTION_FAILED_OR_RECEIVE_FAILED      = -10;

    /**
     * Connection protocol version not supported
     */
    public final static int ERR_CONNECTION_PROTOCOL_VERSION_NOT_SUPPORTED = -11;

    /**
     * Failed to connect the socket to the destination host.
     */
    public final static int ERR_CONNECTION_FAILED                         = -98;
    /**
     * The received data is incorrect and could not be parsed.
     */
    public final static int ERR_BAD_PARSING_OR_RECEIVED_DATA             = -95;
    /**
     * The last ping command was not acknowledged in time.
     */
    public final static int ERR_LAST_PING_ACK_TIMEOUT                     = -92;
    /**
     * The outgoing queue of data to send is full; the data was rejected.
     */
    public final static int ERR_REJECTED_OUTQUEUE_FULL                    = -93;
    /**
     * The outgoing queue of data to send is full.
     */
    public final static int WARNING_OUTQUEUE_FULL                         = -94;
    /**
     * Event that tells the outgoing queue now contains no more data after being filled before.
     */
    public final static int EVENT_OUTQUEUE_EMPTY      = -99;
    /**
     * SSL handshake has failed.
     */
    public final static int ERR_SSL_HANDSHAKE_FAILED      = -97;
    /**
     * Invalid connection mode.
     */
    public final static int ERR_INVALID_CONNMODE = -90;

    /**
     * Unable to reconnect the socket.
     */
    public final static int ERR_UNABLE_TO_RECONNECT = -91;
    /*
     * Reconnection has failed.
     */
    public final static int ERR_CCL_RECONNECT_FAILED = -322;
    /**
     * Missing target server
     */
    public final static int ERR_MISSING_TARGET_SERVER     = -96;
    /**
     * Reconnecting...
     */
    public final static int ERR_CCL_RECONNECTING = -330;

    /**
     *Indicates the status of the Reconnecting the socket
     */
    public final static int STATUS_SOCKET_RECONNECTING = -331;

    /**
     * Indicates the status of the Reconnecting done with the socket
     */
    public final static int STATUS_SOCKET_RECONNECTED = -332;


    /**
     * One int space mixes hard errors (ERR_), a warning (WARNING_OUTQUEUE_FULL), an event
     * (EVENT_OUTQUEUE_EMPTY) and socket status reports (STATUS_). Every code is negative and
     * distinct, falling in -10 to -11, -90 to -99, -322 and -330 to -332. ArchiveErrorCode uses
     * -103 to -105, so the two sets do not collide. A new value must keep that uniqueness.
     */
    @Override
    public String toString() {
        // No instance state exists, so this always yields "AtlasErrorCode{}".
        return "AtlasErrorCode{" +
                '}';
    }
}
