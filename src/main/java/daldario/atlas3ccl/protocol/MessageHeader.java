/*
 * Keeps a message's header as a string-keyed map whose keys are the short names from HeaderField,
 * with typed getters and setters over it. Outbound headers are built from ids and filled with
 * defaults. Inbound headers copy a parsed map and refuse changes to their source ids. Message
 * serialises this same map under "hdr".
 */
package daldario.atlas3ccl.protocol;

import daldario.util.ArgumentChecks;
import daldario.log.LoggerStringable;
import daldario.util.ValueConverter;
import daldario.atlas3ccl.Member;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MessageHeader implements LoggerStringable
{
	public enum HandlingTarget
	{
		HT_ATLAS("a"),
		HT_PLUGIN("p");
		
		private final String m_strHT;
		
		HandlingTarget(String strHT)
		{
			m_strHT = strHT;
		}
		
		
		@Override
		public String toString()
		{
			return m_strHT;
		}
		
		
		/**
		 * Matches "a" or "p" in either case; any other value gives null.
		 */
		public static HandlingTarget fromValue(String strHT)
		{
			strHT = ArgumentChecks.nullToEmpty(strHT);
			if (strHT.equalsIgnoreCase("a"))
				return HT_ATLAS;
			else if (strHT.equalsIgnoreCase("p"))
				return HT_PLUGIN;
			else
				return null;
		}
	};
	
	
	/**
	 * These strings are the actual map keys, so getHeaderField and setHeaderField look fields up
	 * by toString().
	 */
	public enum HeaderField
	{
		HANDLING_TARGET ("ht"),
		TIMESTAMP ("ts"),
		PRIORITY ("pr"),
		DEST_ID ("did"),
		SESSION_ID ("sid"),
		CLIENTSESSION_ID ("csid"),
		TRANSACTION_ID ("tid");
	
		private final String m_strField;

		HeaderField(String strField)
		{
			m_strField = strField;
		}

		@Override
		public String toString()
		{
			return m_strField;
		}
	}

	// Member data
	private final Map<String, Object> m_map;
	private final boolean m_bInbound;
	

	/**
	 * Requires non-empty session and client session ids and generates a transaction id when none
	 * is given. It then presets ht to "a", ts to the current time and pr to 5.
	 */
	MessageHeader(Tid tid, String strSessionId, String strClientSessionId)
	{
		ArgumentChecks.checkNotEmpty(strSessionId, "sid");
		ArgumentChecks.checkNotEmpty(strClientSessionId, "csid");
		if (tid == null)
		    	tid = Tid.generateTid();
		
		m_map = new ConcurrentHashMap<String, Object>();
		setHeaderField(HeaderField.HANDLING_TARGET, HandlingTarget.HT_ATLAS.toString());
		setHeaderField(HeaderField.SESSION_ID, strSessionId);
		setHeaderField(HeaderField.CLIENTSESSION_ID, strClientSessionId);
		setHeaderField(HeaderField.TRANSACTION_ID, tid.toString());
		setHeaderField(HeaderField.TIMESTAMP, System.currentTimeMillis());
		setHeaderField(HeaderField.PRIORITY, 5);
		
		m_bInbound = false;
	}
	
	
	/**
	 * Copies the parsed map, so later changes to the source map do not reach the header; an empty
	 * map is rejected.
	 */
	MessageHeader(Map<String, Object> map)
	{
		ArgumentChecks.checkMapNotEmpty(map, "map");
		m_map = new ConcurrentHashMap<String, Object>(map);
		m_bInbound = true;
	}
	
	
	private Object getHeaderField(HeaderField field)
	{
		ArgumentChecks.checkNotNull(field, "field");
		return m_map.get(field.toString());
	}
	
	
	/**
	 * ConcurrentHashMap rejects null values, so setting a field to null throws
	 * NullPointerException; setDestination and setTransactionId store "" instead.
	 */
	private void setHeaderField(HeaderField field, Object objValue)
	{
		ArgumentChecks.checkNotNull(field, "field");
		m_map.put(field.toString(), objValue);
	}
	

	public HandlingTarget getHandlingTarget()
	{
		Object objHT = getHeaderField(HeaderField.HANDLING_TARGET);
		// Only a String value is decoded; a missing or non-String value gives null.
		return (objHT instanceof String) ? HandlingTarget.fromValue((String)objHT) : null;
	}
	
	
	protected void setHandlingTarget(HandlingTarget ht)
	{
		ArgumentChecks.checkNotNull(ht, "ht");
		setHeaderField(HeaderField.HANDLING_TARGET, ht.toString());
	}
	
	
	protected void setDestination(Member dest)
	{
		setHeaderField(HeaderField.DEST_ID, dest != null ? dest.getId() : "");		
	}
	
	
	public String getDestinationId()
	{
		Object objDestId = getHeaderField(HeaderField.DEST_ID);
		return (objDestId instanceof String) ? (String)objDestId : null;
	}
	
	
	public int getPriority()
	{
		// Goes through ValueConverter rather than a cast, because a parsed header may hold the
		// number as an Integer or a Long.
		Object objVal = getHeaderField(HeaderField.PRIORITY);
		return ValueConverter.toInt(objVal);
	}
	
	
	public void setPriority(int iPriority)
	{
		// Values outside 1 to 10 fail checkInRange; outbound headers start at 5.
		ArgumentChecks.checkInRange(iPriority, 1, 10, "iPriority");
		setHeaderField(HeaderField.PRIORITY, iPriority);
	}
	
	
	public long getTimestamp()
	{
		Object objTimestamp = getHeaderField(HeaderField.TIMESTAMP);
		return ValueConverter.toLong(objTimestamp);
	}
	
	
	public void setTimestamp(long lTimestamp)
	{
		setHeaderField(HeaderField.TIMESTAMP, lTimestamp);
	}
	
	
	public Tid getTransactionId()
	{
		Object objTid = getHeaderField(HeaderField.TRANSACTION_ID);
		// Any non-null value is rebuilt as a Tid from its string form, so the "" stored by
		// setTransactionId(null) gives a Tid rather than null.
		return (objTid != null) ? new Tid(objTid.toString()) : null; 
	}
	
	
	public void setTransactionId(Tid tid)
	{
		setHeaderField(HeaderField.TRANSACTION_ID, tid != null ? tid.toString() : "");		
	}


	public void setSourceClientSessionId(String clientSessionId) 
	{
		// Inbound headers keep the ids they arrived with.
		if (m_bInbound)
			throw new IllegalStateException("cannot set source client session id on an inbound message.");
		
		setHeaderField(HeaderField.CLIENTSESSION_ID, clientSessionId);		
	}


	protected String getSourceClientSessionId() 
	{
		Object objId = getHeaderField(HeaderField.CLIENTSESSION_ID);
		return (objId instanceof String) ? (String)objId : null;
	}
	
	
	public void setSourceSessionId(String strId)
	{
		if (m_bInbound)
			throw new IllegalStateException("cannot set source session id on an inbound message.");
		
		setHeaderField(HeaderField.SESSION_ID, strId);		
	}

	
	/**
	 * Returns the live map, so serialisation reflects later setter calls, and any change made
	 * through it alters the header.
	 */
	Map<String, Object> getMapForJSON()
	{
		return m_map;
	}
	
	
	@Override
	public String toLoggerString()
	{
		// Produces, for example, {Inbound=false,ht=a,pr=5,...}, with fields in the map's iteration
		// order.
		StringBuilder bldr = new StringBuilder();
		bldr.append("{Inbound=");
		bldr.append(m_bInbound);
		for (Map.Entry<String, Object> entry : m_map.entrySet())
		{
			bldr.append(",");
			bldr.append(entry.getKey());
			bldr.append("=");
			bldr.append(entry.getValue());
		}
		bldr.append("}");	
		return bldr.toString();
	}

}
