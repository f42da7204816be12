/*
 * Wraps a Message addressed to the plugin handling target, either built from a payload, optional
 * binary and destination or adopted from a Message already received; every accessor delegates to
 * that one wrapped Message.
 */
package daldario.atlas3ccl.protocol;

import daldario.atlas3ccl.Member;
import daldario.util.ArgumentChecks;
import daldario.log.LoggerStringable;

/**
 * Represents application protocol message. It wraps a {@link Message} whose header targets the plugin.
 *
 */
public final class ApplicationMessage implements LoggerStringable, Message.Messagable {
    private final Message m_message;

    /**
     * The header's first argument is passed as null and only the two session ids are given; the
     * plugin target and the destination are set on the header before the Message is built, so they
     * travel with it.
     */
    ApplicationMessage(Object payload, byte[] binary, Member destination, String clientSessionId, String callbackClientSessionId) {
        MessageHeader header = new MessageHeader(null, clientSessionId, callbackClientSessionId);
        header.setHandlingTarget(MessageHeader.HandlingTarget.HT_PLUGIN);
        header.setDestination(destination);
        m_message = new Message(header, payload, binary);
    }

    ApplicationMessage(Message msg) {
        ArgumentChecks.checkNotNull(msg, "msg");
        m_message = msg;
    }

    @Override
    public Message getMsg() {
        return m_message;
    }

    public Object getPayload() {
        return m_message != null ? m_message.getPayload() : null;
    }

    public ByteArray getBinary() {
        return m_message.getBinary();
    }

    public int getBinarySize() {
        return m_message.getBinarySize();
    }

    public boolean hasBinary() {
        return m_message.hasBinary();
    }


    public void setGuaranteedDelivery(Boolean b) {
        m_message.setGuaranteedDelivery(b);
    }

    @Override
    public String toLoggerString() {
        return m_message.toLoggerString();
    }

}
