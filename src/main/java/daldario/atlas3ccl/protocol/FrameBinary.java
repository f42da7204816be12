/*
 * Carries one Message whose bytes travel outside the JSON, listed under msgarray just like a plain
 * frame. Its JSON adds a size field taken from the message's current binary length. The size that
 * FrameBase.fromJSON reads back is kept separately, in m_nBinarySize.
 */
package daldario.atlas3ccl.protocol;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.ObjectMapper;

public class FrameBinary extends FrameBase
{
	private Message m_message;
	/**
	 * Size parsed from the incoming "size" field; it is -1 when that field is absent.
	 */
	private int m_nBinarySize;
	
	protected FrameBinary()
	{
		super(FrameType.FrameBinary);
	}
	
	
	protected void setMessage(Message msg)
	{
		m_message = msg;		
	}
	
	
	protected Message getMessage()
	{
		return m_message;
	}
	
	
	@Override
	protected Object getData() 
	{
		// Wraps the single message in a one-element list, so the shape matches a plain frame's
		// msgarray; a message must be set before this is called.
		List<Object> listMsgs = new ArrayList<Object>(1);
		listMsgs.add(m_message.toJSONObject());
		return listMsgs.isEmpty() ? null : listMsgs;
	}

	/**
	 * Writes seq, size and msgarray, but no ackseq.
	 */
	@Override
	protected String toJSON() throws IOException
	{
		Object objData = getData();
		if (objData == null)
			return null;
		
		Map<String,Object> mapObj = new HashMap<String,Object>();
		mapObj.put("seq", m_aiSequenceId.get());
		mapObj.put("size", m_message.getBinarySize());		
		mapObj.put(getDataName(), objData);
		
		Map<String,Object> mapMsg = new HashMap<String,Object>();
        mapMsg.put(m_frameType.name(), mapObj);
        
        JsonFactory factory = new JsonFactory();
        factory.disable(JsonParser.Feature.INTERN_FIELD_NAMES);
        ObjectMapper mapper = new ObjectMapper(factory);
        return mapper.writeValueAsString(mapMsg);		
	}
	
	
	protected void setMessageBinary(byte[] btaArr)
	{
		m_message.setBinary(btaArr);
	}


	protected ByteArray getBinary() 
	{
		return m_message.getBinary();
	}


	protected int getBinarySize() 
	{
		return m_nBinarySize;
	}


	protected void setBinarySize(int size) 
	{
		m_nBinarySize = size;
	}


	@Override
	protected String getDataName() {
		return "msgarray";
	}
}
