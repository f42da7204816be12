/*
 * Defines the common shape of protocol frames and converts them to and from JSON text. Each
 * subclass supplies one data value and the key it goes under. toJSON wraps that value, the
 * sequence id and an optional acknowledged sequence id in an object keyed by the frame type's
 * name, and serialize prefixes the result with its byte length. fromJSON works in reverse: it
 * picks the subclass from the top-level key, reads the type-specific fields, then restores seq and
 * ackseq on the new frame. Both sequence values live in AtomicIntegers, so a value set on one
 * thread is seen by others.
 */
package daldario.atlas3ccl.protocol;

import daldario.log.LoggerStringable;
import daldario.log.Logger;
import daldario.util.StringUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

public abstract class FrameBase implements LoggerStringable
{
	
	// Member Data
	protected final FrameType m_frameType;
	/**
	 * Sequence id written as "seq"; it stays -1 until setSequenceId is called, and toJSON still
	 * writes it in that case.
	 */
	protected final AtomicInteger m_aiSequenceId;
	
	// -1 means no sequence id to ack is set.
	protected final AtomicInteger m_aiSeqAckTo;


	FrameBase(FrameType frameType)
	{
		m_frameType = frameType;
		m_aiSequenceId = new AtomicInteger(-1);
		m_aiSeqAckTo = new AtomicInteger(-1);
	}

	
	int getSequenceId() 
	{
		return m_aiSequenceId.get();
	}

	
	void setSequenceId(int sequenceId)
	{
		m_aiSequenceId.set(sequenceId);
	}

	
	int getSeqAckTo()
	{
		return m_aiSeqAckTo.get();
	}
	
	
	void setSeqAckTo(int iVal)
	{
		m_aiSeqAckTo.set(iVal);
	}
	
	
	FrameType getFrameType() 
	{
		return m_frameType;
	}
	
	
	/**
	 * Constant names are the top-level JSON key: toJSON writes name() and fromJSON maps the key
	 * back with valueOf, so renaming a constant changes the wire format.
	 */
	enum FrameType
	{
		Frame, 
		FrameBinary,
		FrameAck,
		FrameOutOfOrder,
		FramePing,
		FrameTCPReconnect
	}
	
	
	/**
	 * Implemented by sub classes. Returning the serialised object that needs to be
	 * written to the stream.
	 */
	protected abstract Object getData();
	
	
	/**
	 * This is used as the name/key to store the entire serialised data. 
	 * It is overriden by sub classes to provide a different value.
	 */
	protected abstract String getDataName();
	
	
	/**
	 * Produces the framed wire string; for example, a JSON text of 25 UTF-8 bytes becomes
	 * "[******25]" followed by the JSON. The length counts bytes, not chars, so a character such
	 * as é adds 2. When toJSON gives null or empty text, the result is an empty string rather than
	 * a bracketed zero length.
	 */
	protected String serialize() throws IOException
	{
		String strJSON = toJSON();
		StringBuilder bldr = new StringBuilder();
		if (StringUtil.isNotEmpty(strJSON)) 
		{
			// "[" + UTF-8 byte length padded to 8 chars with '*' + "]" + JSON
			int iLengthInBytes = strJSON.getBytes("UTF-8").length;
			String strLength = Integer.toString(iLengthInBytes);
			strLength = StringUtil.padLeft(strLength, 8, '*');
			bldr.ensureCapacity(iLengthInBytes + 12);
			bldr.append("[");
			bldr.append(strLength);
			bldr.append("]");
			bldr.append(strJSON);
		}
		return bldr.toString();
	}
	
	
	/**
	 * Builds {"<FrameType>":{"seq":n,"ackseq":m,"<dataName>":data}} and returns null when the
	 * subclass has no data. HashMap gives no fixed key order, so readers must not depend on field
	 * order.
	 */
	protected String toJSON() throws IOException
	{
		Object objData = getData();
		if (objData == null)
			return null;
		
		Map<String,Object> mapObj = new HashMap<String,Object>();
		mapObj.put("seq", m_aiSequenceId.get());
		
		int iSeqAckTo = m_aiSeqAckTo.get();
		// ackseq is written only when it has been set, so -1 never appears under that key.
		if (iSeqAckTo != -1) {
			mapObj.put("ackseq", iSeqAckTo);
		}
		
		mapObj.put(getDataName(), objData);
		
		Map<String,Object> mapMsg = new HashMap<String,Object>();
        mapMsg.put(m_frameType.name(), mapObj);
        
        JsonFactory factory = new JsonFactory();
        // Stops Jackson from interning parsed field names; a new factory and mapper are built on
        // every call.
        factory.disable(JsonParser.Feature.INTERN_FIELD_NAMES);
        ObjectMapper mapper = new ObjectMapper(factory);
        return mapper.writeValueAsString(mapMsg);		
	}
	
	
	/**
	 * Rebuilds a frame from the bare JSON object that toJSON produces and returns null for blank
	 * input. The argument must not be null, because it is trimmed first. Only the first top-level
	 * entry is read, and an unknown type name makes valueOf throw IllegalArgumentException.
	 */
	static FrameBase fromJSON(String strJSON) throws IOException
	{
		strJSON = strJSON.trim();
		
		if (StringUtil.isNotEmpty(strJSON))
		{
			JsonFactory factory = new JsonFactory();
	        factory.disable(JsonParser.Feature.INTERN_FIELD_NAMES);
	        ObjectMapper mapper = new ObjectMapper(factory);

		    Map<String, Object> map = mapper.readValue(
		    		strJSON, new TypeReference<Map<String,Object>>() 
		    		{});

		    Iterator<Map.Entry<String, Object>> iter = map.entrySet().iterator();

		    FrameBase frame = null;
		    // A missing "seq" leaves -1, which is still stored on the frame at the end.
		    int iSequenceId = -1;
		    if (iter.hasNext())
		    {
		        Map.Entry<String, Object> entry = iter.next();
		        FrameType frameType = FrameType.valueOf(entry.getKey());
		        Map<String, Object> mapHeader = mapper.convertValue(entry.getValue(), new TypeReference<Map<String, Object>>() {});
		        
		        Object sequence = mapHeader.get("seq");
		        if(sequence != null)
		        	iSequenceId = mapper.convertValue(sequence, Integer.class);
		        
		        
		        switch (frameType) {
				case Frame:
					Frame frameNew = new Frame();
					frame = frameNew;

					// Each msgarray element has the shape {"Msg":{"hdr":{...},"payload":...}}
					// written by Message.toJSONObject. The payload is passed on unchanged, so it
					// arrives as the one-element list that toJSONObject put around it.
					List<Object> listMsg = mapper.convertValue(mapHeader.get("msgarray"), new TypeReference<List<Object>>() {});
					for (Object obj : listMsg) {
						Map<String, Object> mapTemp = mapper.convertValue(obj, new TypeReference<Map<String, Object>>() {});
						Map<String, Object> mapMessage = mapper.convertValue(mapTemp.get("Msg"), new TypeReference<Map<String, Object>>() {});
						Map<String, Object> mapHeaderX = mapper.convertValue(mapMessage.get("hdr"), new TypeReference<Map<String, Object>>() {});
						Object objPayload = mapMessage.get("payload");
						Message msg = new Message(mapHeaderX, objPayload, null);
						frameNew.addMessage(msg);
					}
					break;
				case FrameBinary:
					FrameBinary frameNewB = new FrameBinary();
					Object objSize = mapHeader.get("size");
					// A missing "size" leaves -1 as the parsed binary size.
					int iSize = -1;
					if (objSize != null)
						iSize = mapper.convertValue(objSize, Integer.class);
					frameNewB.setBinarySize(iSize);
					
					listMsg = mapper.convertValue(mapHeader.get("msgarray"), new TypeReference<List<Object>>() {});
					// Only the first element is used; with an empty msgarray, frame stays null and
					// the method returns null.
					for (Object obj : listMsg) {
						Map<String, Object> mapTemp = mapper.convertValue(obj, new TypeReference<Map<String, Object>>() {});
						Map<String, Object> mapMessage = mapper.convertValue(mapTemp.get("Msg"), new TypeReference<Map<String, Object>>() {});
						Map<String, Object> mapHeaderX = mapper.convertValue(mapMessage.get("hdr"), new TypeReference<Map<String, Object>>() {});
						Object objPayload = mapMessage.get("payload");
						Message msg = new Message(mapHeaderX, objPayload, null);
						frameNewB.setMessage(msg);
						// a binary frame without a message is not returned
						frame = frameNewB;
						break; // Note: process ONLY the first message.
					}
					break;
				case FrameAck:
					// For an ack frame, ackseq is the frame's own data and goes to the
					// constructor; if it is missing, the value is -1.
					Object ack = mapHeader.get("ackseq");
					int iVal = -1;
					if (ack != null)
						iVal = mapper.convertValue(ack, Integer.class);
					FrameAck ackFrame = new FrameAck(iVal);
					frame = ackFrame;
					break;
				case FrameOutOfOrder:
					Object seqReq = mapHeader.get("seqreq");
					iVal = -1;
					if (seqReq != null) {
						iVal = mapper.convertValue(seqReq, Integer.class);
					}
					// A missing seqreq is logged, but the frame is still built with -1.
					if (iVal == -1) {
						Logger.defaultLogger.log("ccl.error", "Invalid seqreq {0}", iVal);
					}
					
					FrameOutOfOrder outOfOrderFrame = new FrameOutOfOrder(iVal);
					frame = outOfOrderFrame;
					break;
				case FramePing:
					Object time = mapHeader.get("time");
					// A missing time gives -1; a stored 0 would instead make FramePing report the
					// clock time whenever it is read.
					long lTime = -1;
					if (time != null) {
						lTime = mapper.convertValue(time, Long.class);
					}
					FramePing ping = new FramePing(lTime);
					frame = ping;
					break;
				case FrameTCPReconnect:
					Object token = mapHeader.get("token");
					// A missing token or mux_id becomes an empty string, and a missing seqreq
					// becomes -1.
					String strToken = "";
					if (token != null) {
						strToken = mapper.convertValue(token, String.class);
					}
					
					String strMpxId = "";
					Object mpxId = mapHeader.get("mux_id");
					if (mpxId != null) {
						strMpxId = mapper.convertValue(mpxId, String.class);
					}
					
					seqReq = mapHeader.get("seqreq");
					iVal = -1;
					if (seqReq != null) {
						iVal = mapper.convertValue(seqReq, Integer.class);
					}
					FrameTCPReconnect reconnect = new FrameTCPReconnect(strToken, strMpxId, iVal);
					frame = reconnect;
					break;
				default:
					frame = null;
					break;
				}
		        if ( null != frame)
		        {
		        	// for an ack frame, ackseq has already been read above
		        	if (frameType != FrameType.FrameAck) {
		        		Object ackSeq = mapHeader.get("ackseq");
		        		int ack = -1;
		        		if (ackSeq != null) {
		        			ack = mapper.convertValue(ackSeq, Integer.class);
		        		}
		        		if (ack != -1) {
		        			frame.setSeqAckTo(ack);
		        		}
		        	}
		        	
		        	frame.setSequenceId(iSequenceId);
		        }
		    }

		    return frame;
		}
		else
			return null;
	}
	
	
	@Override
	public String toLoggerString()
	{
		// The placeholder is kept only when toJSON throws; a frame with no data makes toJSON
		// return null, and that null is returned.
		String strReturn = "<cannot convert frame to JSON>";
		try
		{
			strReturn = toJSON();
		}
		catch (IOException e) {}
		return strReturn;
	}
}
