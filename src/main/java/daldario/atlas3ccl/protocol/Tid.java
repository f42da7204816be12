package daldario.atlas3ccl.protocol;

import java.util.UUID;

/**
 * The Tid (transaction ID) uniquely identify a message in a pending transaction or a message which expects
 * a response.
 */
public class Tid
{
	private final String m_strTid;
	
	public Tid(String strTransactionId)
	{
		if (strTransactionId == null)
		{
			throw new IllegalArgumentException("strTransactionId");
		}
		m_strTid = strTransactionId;
	}
	
	/**
	 * Generate a new unique tid (transaction ID).
	 * Currently uses UUID
	 * @return The tid object containing the new id
	 */
	public static Tid generateTid()
	{
		return new Tid(UUID.randomUUID().toString());
	}
	
	@Override
	public int hashCode()
	{
		return m_strTid.hashCode();
	}
	
	@Override
	public boolean equals(Object obj)
	{
		if (obj instanceof Tid)
			return m_strTid.equals(obj.toString());
		else
			return false;
	}
	
	@Override
	protected Object clone() throws CloneNotSupportedException
	{
		return new Tid(m_strTid);
	}
	
	@Override
	public String toString()
	{
		return m_strTid;
	}
}
