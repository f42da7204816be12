/*
 * Maps each result code of the native library to an enum constant that carries its integer value
 * and a readable message. A static HashMap, built once at class load, indexes every constant by
 * value, so get turns a raw int from a native call or a callback into its constant in constant
 * time. Values run 0 through 46 and then 1000 through 1002, so the numbering has a gap and must
 * not be used as an array index.
 */
package com.zalsalin.voice.conferenceclient;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * These error codes are generated as the return value from all functions that may fail for any reason.
 * Error codes may also be passed as arguments into callback functions.
 */
public enum ErrorCode {
    /**
     * Zero means success, and get(0) returns this constant.
     */
    DVCCL_ERROR_NONE(0, "No error"),
    DVCCL_ERROR_NOTHING_TO_DO(1, "The API call did not have any effect"),
    DVCCL_ERROR_NOT_INITIALIZED(2, "DVCCL library is not initialized"),
    DVCCL_ERROR_SHUTDOWN_IN_PROGRESS(3, "Library shutdown is in progress"),
    DVCCL_ERROR_INCOMPATIBLE_API_VERSION(4, "Dynamic client library loaded is incompatible with the library interface application was compiled with"),
    DVCCL_ERROR_NULL_PARAM(5, "Mandatory parameter is null"),
    DVCCL_ERROR_INVALID_PARAM(6, "Parameter has invalid value"),
    DVCCL_ERROR_PORT_BIND_FAILED(7, "Failed to bind socket"),
    DVCCL_ERROR_INVALID_CONFERENCE_URI(8, "Invalid Conference URI"),
    DVCCL_ERROR_INVALID_REGISTRATION_URI(9, "Invalid Registration URI"),
    DVCCL_ERROR_INVALID_IP(10, "IP address is invalid"),
    DVCCL_ERROR_INVALID_HANDLE(11, "Client instance is invalid, e.g. destroy() was called on it or library was shutdown after the instance was created"),
    DVCCL_ERROR_INVALID_CODEC(12, "Codec ID is invalid"),
    DVCCL_ERROR_INVALID_DEVICE(13, "Device is invalid for the operation specified, does not exist or is not accessible"),
    DVCCL_ERROR_INVALID_INPUT_DEVICE(14, "Device is not a valid input device, does not exist or is not accessible"),
    DVCCL_ERROR_INVALID_OUTPUT_DEVICE(15, "Device is not a valid output device, does not exist or is not accessible"),
    DVCCL_ERROR_INVALID_OUTPUT_FORMAT(16, "Specified output format is invalid"),
    DVCCL_ERROR_INVALID_TUNNEL_CONFIG(17, "Tunnel configuration is invalid"),
    DVCCL_ERROR_INVALID_STATE(18, "Client or library is not in the required state for the specified action to happen"),
    DVCCL_ERROR_INVALID_LOG_LEVEL(19, "Log level is invalid"),
    DVCCL_ERROR_INVALID_LOG_FILE(20, "The specified log file could not be opened"),
    DVCCL_ERROR_INVALID_ENCODING_NAME(21, "The specified encoding name for DVC-2 media traffic is invalid"),
    DVCCL_ERROR_INVALID_RTP_TYPE(22, "The specified RTP payload type for DVC-2 is invalid"),
    DVCCL_ERROR_SIZE_TOO_SMALL(23, "Size of the provided array is too small"),
    DVCCL_ERROR_TEST_INTERRUPTED(24, "Test was interrupted by a DVCCL library call"),
    DVCCL_ERROR_RESOURCE_ALLOCATION_FAILED(25, "Failed to allocate required resources"),
    DVCCL_ERROR_TIMEOUT(26, "Operation timed out"),
    DVCCL_ERROR_INCOMPATIBLE_SIP(27, "Remote SIP server is not compatible with this client"),
    DVCCL_ERROR_INCOMPATIBLE_MEDIA_SERVER(28, "Remote media server is not compatible with this client"),
    DVCCL_ERROR_PARAM_REQUIRED(29, "Mandatory parameter is an empty string or not specified"),
    DVCCL_ERROR_SIP(30, "The SIP stack returned a SIP error code"),
    DVCCL_ERROR_DISCONNECTED(31, "The client was disconnected from conference by the server"),
    DVCCL_ERROR_AUDIO_UNAVAILABLE(32, "Unable to initialize as the audio could not be activated"),
    DVCCL_ERROR_FILE_OPEN_FAILED(33, "Failed to open the specified wave-file or the file format was invalid/unsupported"),
    /**
     * get also falls back to this constant for any int that has no entry, so receiving it can mean
     * either a reported internal error or an unrecognised value such as 47 or 999.
     */
    DVCCL_ERROR_UNKNOWN(34, "Unknown internal error"),
    DVCCL_ERROR_UNRESOLVED_CONF_URI_HOST(35, "Unable to resolve conference URI hostname"),
    DVCCL_ERROR_UNRESOLVED_REG_URI_HOST(36, "Unable to resolve registration URI hostname"),
    DVCCL_ERROR_UNRESOLVED_TUNNEL_HOST(37, "Unable to resolve tunnel hostname"),
    DVCCL_ERROR_UNRESOLVED_TUNNEL_PROXY_HOST(38, "Unable to resolve tunnel proxy hostname"),
    DVCCL_ERROR_FEATURE_NOT_SUPPORTED(39, "Requested feature not supported"),
    DVCCL_ERROR_INCOMPATIBLE_CRYPTO(40, "Failed to connect to tunnel server because of incompatible crypto library"),
    DVCCL_ERROR_TUNNEL_SOCKET_FAILED(41, "Failed to create tunnel socket or run out of sockets"),
    DVCCL_ERROR_INSUFFICIENT_PERMISSIONS(42, "Unable to initialize as the application does not have required permissions"),
    DVCCL_ERROR_INVALID_DTMF_TYPE(43, "The specified DTMF payload type is invalid"),
    DVCCL_ERROR_FEATURE_NOT_SUPPORTED_BY_SERVER(44, "Requested feature is not supported by the server"),
    DVCCL_ERROR_DEVICE_DATABASE_INCOMPATIBLE(45, "Device database is incompatible or outdated"),
    DVCCL_ERROR_DEVICE_DATABASE_CORRUPTED(46, "Device database structure is corrupted"),
    /**
     * Service-level codes jump to 1000. A new constant must use a value not already taken, because
     * the lookup map keeps only the last constant put for a given key.
     */
    DVCCL_ERROR_SERVICE_NOT_READY(1000, "The service is not ready"),
    DVCCL_ERROR_SERVICE_CREATION_FAILED(1001, "The service could not be created"),
    /**
     * This is an ordinary entry in the lookup map, so get(1002) returns it rather than
     * DVCCL_ERROR_UNKNOWN.
     */
    DVCCL_ERROR_MAX(1002, "Maximum value in the ErrorCode enumeration");

    private final int value;
    private final String message;
    /**
     * Filled by the static block below. Java initializes the enum constants before this field and
     * before that block, so every constant already exists when the loop runs.
     */
    private static final Map<Integer, ErrorCode> lookup = new HashMap<Integer, ErrorCode>();

    static {
        // EnumSet.allOf iterates in declaration order, and because every value is distinct each
        // constant gets exactly one entry.
        for (ErrorCode s : EnumSet.allOf(ErrorCode.class))
            lookup.put(s.getValue(), s);
    }

    /**
     * Returns the ErrorCode associated with the specified value
     * @param value value of the ErrorCode to return
     * @return the associated ErrorCode object, or ErrorCode.DVCCL_ERROR_UNKNOWN if a match is not found
     */
    public static ErrorCode get(int value) {
        // HashMap.get returns null for an absent key; for example get(500) finds nothing, since no
        // value lies between 46 and 1000.
        ErrorCode ec = lookup.get(value);
        // Null is replaced by DVCCL_ERROR_UNKNOWN, so this method never returns null, unlike
        // LogLevel.get.
        return ec == null ? DVCCL_ERROR_UNKNOWN : ec;
    }

    /**
     * Enum constructors are implicitly private and run once per constant during class
     * initialization.
     */
    private ErrorCode(int value, String message) {
        this.value = value;
        this.message = message;
    }

    /**
     * Returns the value associated with this enumeration
     */
    public int getValue() { return value; }

    /**
     * Returns the human readable text associated with this enumeration
     */
    public String getMessage() { return message; }
};
