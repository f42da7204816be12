/*
 * Holds one protocol message: a header, a JSON-compatible payload, optional binary bytes and a
 * guaranteed-delivery flag that starts as true. toJSONObject turns it into
 * {"Msg":{"hdr":...,"payload":[...]}} for frames to embed, and fromJSON and the map constructor
 * rebuild it from that shape. The protected constructor builds new messages and rejects
 * unsupported payload types. The package-private one takes a header map that has already been
 * parsed.
 */
package daldario.atlas3ccl.protocol;

import daldario.util.ArgumentChecks;
import daldario.log.LoggerStringable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

public class Message implements LoggerStringable 
{
	private final MessageHeader m_header;
	private ByteArray m_baBinary;
	private final Object m_objPayload;
	private final AtomicBoolean m_abIsGuaranteed;
	
	
	public interface Messagable
	{
		Message getMsg();
	}
	
	
	/**
	 * Map and List payloads are stored as unmodifiable views, so they cannot be changed through
	 * getPayload, though changes made to the passed-in object still show through.
	 */
	protected Message(MessageHeader header, Object objPayload, byte[] btaBinary)
	{
		ArgumentChecks.checkNotNull(header, "header");
		ArgumentChecks.checkNotNull(objPayload, "objPayload");
		if (! checkPayloadType(objPayload))
			throw new IllegalArgumentException("objPayload contains non-JSON serializable data.");
		
		m_header = header;
		m_baBinary = new ByteArray(btaBinary);
		if (objPayload instanceof Map)
			m_objPayload = Collections.unmodifiableMap((Map<?,?>)objPayload);
		else if (objPayload instanceof List)
			m_objPayload = Collections.unmodifiableList((List<?>)objPayload);
		else
			m_objPayload = objPayload;
		m_abIsGuaranteed = new AtomicBoolean(true);
	}
	
	
	/**
	 * Builds an inbound message: the map becomes an inbound MessageHeader, whose source-id setters
	 * then throw. The payload is stored as given, without an unmodifiable wrapper.
	 */
	Message(Map<String, Object> mapHeader, Object objPayload, byte[] btaBinary)
	{
		ArgumentChecks.checkNotNull(mapHeader, "mapHeader");
		ArgumentChecks.checkNotNull(objPayload, "objPayload");
		checkPayloadType(objPayload);
		
		m_header = new MessageHeader(mapHeader);
		m_baBinary = new ByteArray(btaBinary);
		m_objPayload = objPayload;
		m_abIsGuaranteed = new AtomicBoolean(true);
	}
	
	
	/**
	 * Turns {{"a",1},{"b","x"}} into a map with a=1 and b=x; a later duplicate key overwrites an
	 * earlier one, and null input returns null. Each row needs exactly two elements with a String
	 * first, or IllegalArgumentException is thrown. ConcurrentHashMap also rejects a null value
	 * with NullPointerException.
	 */
	protected static Map<String, Object> arrayToMap(Object[][] arr)
	{
		if (arr == null)
			return null;
		
		Map<String, Object> map = new ConcurrentHashMap<String, Object>(); 
		for (int i = 0; i < arr.length; i++)
		{
			Object[] astOneItem = arr[i];
			if ((astOneItem.length != 2) || ! (astOneItem[0] instanceof String))
				throw new IllegalArgumentException("arr is not in the format {{string,object},{string,object},...}");
			
			map.put((String)astOneItem[0], astOneItem[1]);
		}
		
		return map;
	}
	
	
	/**
	 * Accepts only Map, List, String, Integer and Long, so, for example, a Double or Boolean
	 * payload fails the check.
	 */
	private static boolean checkPayloadType(Object objPayload)
	{
		return ((objPayload instanceof Map) || (objPayload instanceof List) ||
			 (objPayload instanceof String) || (objPayload instanceof Integer) || (objPayload instanceof Long));
	}
	
	
	
	public MessageHeader getHeader()
	{
		return m_header;
	}
	
	
	public Object getPayload()
	{
		return m_objPayload;
	}


	public void setBinary(byte[] buffer) {
		m_baBinary = new ByteArray(buffer);
	}


	/**
	 * Returns null instead of an empty ByteArray when there are no bytes; getBinarySize then gives
	 * 0.
	 */
	public ByteArray getBinary() {
		return m_baBinary.length() > 0 ? m_baBinary : null;
	}


	public int getBinarySize() {
		return m_baBinary.length();
	}


	public boolean hasBinary() {
		return (m_baBinary.length() > 0);
	}
	
	
	public void setGuaranteedDelivery(Boolean bIsGuaranteed)
	{
		m_abIsGuaranteed.set(bIsGuaranteed);
	}
	
	
	public Boolean isGuaranteedDelivery()
	{
		return m_abIsGuaranteed.get();
	}
	

	String toJSON() throws JsonProcessingException 
	{
		JsonFactory factory = new JsonFactory();
		factory.disable(JsonParser.Feature.INTERN_FIELD_NAMES);
		ObjectMapper objectMapper = new ObjectMapper(factory);
		Object objJSON = toJSONObject();
		try {
			return objectMapper.writeValueAsString(objJSON);
		}
		catch (IOException e) { throw new JsonGenerationException(e); }
	}

	
	/**
	 * Wraps the payload in a one-element list, so a payload of "x" is written as "payload":["x"],
	 * and fromJSON reads it back as that list, not as "x". The header part is the header's live
	 * map.
	 */
	Object toJSONObject()
	{
		Map<String,Object> mapHeader = m_header.getMapForJSON();
		Map<String,Object> mapMsg = new HashMap<String,Object>();
		mapMsg.put("hdr", mapHeader);
		
		List<Object> listObjs = new ArrayList<Object>();
		listObjs.add(m_objPayload);
		mapMsg.put("payload", listObjs);
		Map<String,Object> mapMsgHeader = new HashMap<String,Object>();
		mapMsgHeader.put("Msg", mapMsg);
		
		return mapMsgHeader;					
	}


	/**
	 * Input must be non-empty; an IOException from reading is rethrown as a JsonParseException
	 * that carries it as the cause.
	 */
	static Message fromJSON(String strJSON) throws JsonParseException 
	{
		ArgumentChecks.checkNotEmpty(strJSON, "strJSON");                                 
		
		JsonFactory factory = new JsonFactory();
		factory.disable(JsonParser.Feature.INTERN_FIELD_NAMES);
		ObjectMapper mapper = new ObjectMapper(factory);
		
		try
		{
			Map<String, Object> event = mapper.readValue(
				strJSON, new TypeReference<Map<String, Object>>() {} );
			
			Map<String, Object> mapFirst = mapper.convertValue(event.get("Msg"), new TypeReference<Map<String, Object>>() {});
			Map<String, Object> mapHeader = mapper.convertValue(mapFirst.get("hdr"), new TypeReference<Map<String, Object>>() {});
			Object objPayload = mapper.convertValue(mapFirst.get("payload"), new TypeReference<List<Object>>() {});
			return new Message(mapHeader, objPayload, null);
		}
		catch (IOException e) { throw new JsonParseException("", null, e); }
	}

	
	@Override
	public String toLoggerString()
	{
		String strReturn = "<cannot parse message>";
		try
		{
			strReturn = toJSON();;
		}
		catch (JsonProcessingException e) {}
		
		return strReturn;				
	}
}
