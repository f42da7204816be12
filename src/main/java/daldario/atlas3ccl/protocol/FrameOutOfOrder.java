/*
 * A frame whose only data is a requested sequence number, written under "seqreq"; fromJSON builds
 * it with -1 when that field is missing.
 */
package daldario.atlas3ccl.protocol;

class FrameOutOfOrder extends FrameBase
{
	private final int m_iSeqReq;
	
	
	FrameOutOfOrder(int iSeqReq)
	{
		super(FrameType.FrameOutOfOrder);
		m_iSeqReq = iSeqReq;
	}
	
	
	@Override
	protected Object getData()
	{
		return m_iSeqReq;
	}

	
	int getSeqReq() {
		return m_iSeqReq;
	}


	@Override
	protected String getDataName() {
		return "seqreq";
	}	

}
