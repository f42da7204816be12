package daldario.atlas3ccl.protocol;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * The Atlas client's frame rules: every response body, and the error SendThread makes itself when
 * the server cannot be reached, goes through CommThread.parseFrames.
 */
public class FrameParseTest {

	private final CommThread m_thread = new CommThread(null, null) {};

	@Test
	public void parsesTheFrameTheClientWritesForALostConnection() throws Exception {
		// Built as SendThread does once its POST retries run out.
		Map<String, Object> mapErrors = new HashMap<String, Object>();
		mapErrors.put("code", -350);
		mapErrors.put("descr", "Connection refused");
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("result", mapErrors);
		Frame frameError = new Frame();
		frameError.addMessage(new AtlasMessage("msg.error", map, "-1", "-1").getMsg());

		List<FrameBase> frames = m_thread.parseFrames(frameError.serialize().getBytes("UTF-8"));

		assertEquals(1, frames.size());
		AtlasMessage msg = new AtlasMessage(((Frame) frames.get(0)).getMessages().get(0));
		assertEquals("msg.error", msg.getMessageName());
		assertEquals(-350, msg.getResult().getValue());
	}

	@Test
	public void stopsAtAMalformedFrameAndKeepsTheFramesBeforeIt() throws Exception {
		String strAck = new FrameAck(7).serialize();
		String strBody = strAck.substring(10);

		// a header without its brackets, and a header announcing more bytes than the body holds
		for (String strBad : new String[] { "(" + strAck.substring(1), "[00000999]" + strBody }) {
			List<FrameBase> frames = m_thread.parseFrames((strAck + strBad + strAck).getBytes("UTF-8"));
			assertEquals(1, frames.size());
			assertEquals(7, ((FrameAck) frames.get(0)).getAckSeq());
		}
	}
}
