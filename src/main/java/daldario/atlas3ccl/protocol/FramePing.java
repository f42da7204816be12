/*
 * A frame carrying a millisecond timestamp under "time", taken from the clock by the no-argument
 * constructor or supplied when parsed.
 */
package daldario.atlas3ccl.protocol;

class FramePing extends FrameBase
{
	private final long m_lTime;
	
	
	FramePing()
	{
		super(FrameType.FramePing);
		m_lTime = System.currentTimeMillis();
	}
	
	
	FramePing(long lVal)
	{
		super(FrameType.FramePing);
		m_lTime = lVal;
	}
	
	
	@Override
	protected Object getData()
	{
		return getPingTimeStamp();
	}


	/**
	 * A stored 0 stands for now, so every call then reads the clock again.
	 */
	long getPingTimeStamp() {
		if (m_lTime == 0)
			return System.currentTimeMillis();
		else
			return m_lTime;
	}


	@Override
	protected String getDataName() {
		return "time";
	}
}
