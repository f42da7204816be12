/*
 * Exposes the timestamp and transaction id from a Message's header as event context, and prints
 * them as "{ts=...,tid=...}" for logging.
 */
package daldario.atlas3ccl.protocol;

import daldario.util.ArgumentChecks;
import daldario.log.LoggerStringable;

public class EvtCxt implements LoggerStringable {
    private final Message m_msg;

    public EvtCxt(Message message) {
        ArgumentChecks.checkNotNull(message, "msg");
        m_msg = message;
    }

    public long getTimestamp() {
        return m_msg.getHeader().getTimestamp();
    }

    public Tid getTransactionId() {
        return m_msg.getHeader().getTransactionId();
    }

    @Override
    public String toLoggerString() {
        return "{ts=" + getTimestamp() + ",tid=" + getTransactionId() + "}";
    }

}
