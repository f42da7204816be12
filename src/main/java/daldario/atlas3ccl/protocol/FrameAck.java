/*
 * Frame that acknowledges a sequence number, sent as the integer data named "ackseq".
 */
package daldario.atlas3ccl.protocol;

class FrameAck extends FrameBase {

    private final int m_iAckSeq;

    FrameAck(int seqAck) {
        super(FrameType.FrameAck);
        m_iAckSeq = seqAck;
    }

    @Override
    protected Object getData() {
        return m_iAckSeq;
    }

    int getAckSeq() {
        return m_iAckSeq;
    }

    @Override
    protected String getDataName() {
        return "ackseq";
    }
}
