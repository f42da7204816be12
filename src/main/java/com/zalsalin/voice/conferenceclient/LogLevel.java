/*
 * Lists native log severities by their integer codes and resolves raw codes back to constants
 * through a value-keyed map filled at class load. Apart from DVCCL_LOG_DEFAULT at 0, every value
 * is a power of two.
 */
package com.zalsalin.voice.conferenceclient;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum LogLevel {
    DVCCL_LOG_DEFAULT(0),
    DVCCL_LOG_NONE(1),
    DVCCL_LOG_EMERGENCY(2),
    DVCCL_LOG_ALERT(4),
    DVCCL_LOG_CRITICAL(8),
    DVCCL_LOG_ERROR(16),
    DVCCL_LOG_WARNING(32),
    DVCCL_LOG_NOTICE(64),
    DVCCL_LOG_INFO(128),
    DVCCL_LOG_DEBUG(512);

    private final int value;
    private static final Map<Integer, LogLevel> lookup = new HashMap<Integer, LogLevel>();

    static {
        for (LogLevel s : EnumSet.allOf(LogLevel.class))
            lookup.put(s.getValue(), s);
    }

    /* Returns null if no level has the given value */
    public static LogLevel get(int value) {
        // There is no fallback as in ErrorCode.get, so an unmatched value such as 3 yields null.
        return lookup.get(value);
    }

    private LogLevel(int value) {
        this.value  = value;
    }

    public int getValue() { return value; }
};
