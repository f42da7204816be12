/*
 * A reconnect request frame carrying a token, a mux id and a requested sequence number; it builds
 * its own JSON instead of wrapping one data value.
 */
package daldario.atlas3ccl.protocol;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.ObjectMapper;

class FrameTCPReconnect extends FrameBase
{
	private final String m_strToken;
	private final String m_strMpxId;
	private final int m_iSeqReq;
	
	
	FrameTCPReconnect(String token, String mpxId, int iSeqReq)
	{
		super(FrameType.FrameTCPReconnect);
		m_strToken = token;
		m_strMpxId = mpxId;
		m_iSeqReq = iSeqReq;
	}
	
	
	String getToken() {
		return m_strToken;
	}


	String getMpxId() {
		return m_strMpxId;
	}


	int getSeqReq() {
		return m_iSeqReq;
	}


	/**
	 * Writes seq, token, mux_id and seqreq together, with no ackseq; a null token or mux id is
	 * written as JSON null.
	 */
	@Override
	protected String toJSON() throws IOException 
	{
		Map<String,Object> mapObj = new HashMap<String,Object>();
		mapObj.put("seq", m_aiSequenceId.get());
		mapObj.put("token", m_strToken);
		mapObj.put("mux_id", m_strMpxId);
		mapObj.put("seqreq", m_iSeqReq);
		
		Map<String,Object> mapMsg = new HashMap<String,Object>();
        mapMsg.put(m_frameType.name(), mapObj);
        
        JsonFactory factory = new JsonFactory();
        factory.disable(JsonParser.Feature.INTERN_FIELD_NAMES);
        ObjectMapper mapper = new ObjectMapper(factory);
        return mapper.writeValueAsString(mapMsg);		
	}


	/**
	 * Returns null, which would make the base toJSON produce null; the override above consults
	 * neither this nor getDataName.
	 */
	@Override
	protected Object getData() {
		return null;
	}


	@Override
	protected String getDataName() {
		return "";
	}
}
