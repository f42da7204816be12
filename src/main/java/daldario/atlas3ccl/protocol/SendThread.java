package daldario.atlas3ccl.protocol;

import com.newrelic.agent.android.instrumentation.ApacheInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;

import daldario.log.Logger;
import daldario.util.Sleeper;
import daldario.atlas3ccl.ConnectionParams;
import daldario.atlas3ccl.ConnectionParams.ConnectionMode;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.Deflater;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.ContentEncodingHttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.util.EntityUtils;

@Instrumented
class SendThread extends CommThread {
	//
	// Yes, there are a lot of objects here! Though not all of them are needed in every
	// mode (TCP/HTTP), they all always get created for simpler code.
	//

	//
	// The message queue contains app-level messages that are waiting to be converted to a frame
	// and sent.
	//
	private final Object m_lockQueue = new Object();
	private final Queue<Message> m_msgQueueGuaranteed = new LinkedList<Message>();
	private final Queue<Message> m_msgQueueNonGuaranteed = new LinkedList<Message>();
	private final AtomicInteger m_aiMsgQueueMaxSize = new AtomicInteger(10_000);
	private final AtomicInteger m_aiMsgQueueWarningSize = new AtomicInteger(m_aiMsgQueueMaxSize.get()/2);

	private final Queue<FrameBase> m_frameQueue = new LinkedList<FrameBase>();
	private final AtomicInteger m_aiFrameQueueMaxSize = new AtomicInteger(10_000);
	private final AtomicInteger m_aiFrameQueueWarningSize = new AtomicInteger(m_aiFrameQueueMaxSize.get()/2);

	//
	// The Resend queue holds frames that have to be sent again:
	//    1.  After a sending error.
	//    2.  When the server asked for the frame to be resent.
	//
	private final PriorityQueue<FrameBase> m_frameResendQueue = new PriorityQueue<FrameBase>(100, new FrameComparator());

	//
	// Frames which are sent but not yet "Acked" are held here. Since the "Ack" happen in 
	// order, they probably could be put in a regular Queue.
	//
	private final int m_iFrameSentQueueMaxSize;
	private final int m_iFrameSentQueueWarningSize;
	private final PriorityQueue<FrameBase> m_frameSentQueue;
	
	private final AtomicInteger m_aiNextSequenceId;

	private final ContentEncodingHttpClient     m_httpClient;
	private final long                          m_lRetryDuration;
	private final AtomicBoolean                 m_abForceDropNextFrame;
	private final AtomicBoolean                 m_abForceOoOFrame; // A frame drop must be an OOO frame on retry
	private final AtomicInteger                 m_aiLimitOoOFrame; // limit the number of frames before generating an out of order to test recovery path.
	
	private final AtomicBoolean                 m_abAllowWarning;
	
	private ConnectionParams.ConnectionMode   m_connMode;
	private Socket                            m_socket;
	private BufferedOutputStream              m_writer;
	private Buffer                            m_buffer;

	//
	// POST return data is stored here.
	//
	private byte[]                            m_byResponse;

	SendThread(ConnectionParams connectionParams, Multiplexer mpx) {
		super( connectionParams, mpx );

		// Example: an ack interval of 20 gives at most 200 unacked frames, with a warning at 100.
		m_iFrameSentQueueMaxSize = connectionParams.getServerAckInterval() * 10;
		m_iFrameSentQueueWarningSize = m_iFrameSentQueueMaxSize / 2;
		// PriorityQueue rejects an initial capacity below 1, so an ack interval of 0 still gets
		// capacity 1.
		m_frameSentQueue = new PriorityQueue<FrameBase>(Math.max(connectionParams.getServerAckInterval(),1) , new FrameComparator());
		
		m_aiNextSequenceId = new AtomicInteger(1);

		m_httpClient = new ContentEncodingHttpClient();

		if (connectionParams.isHTTP10() == true)
			m_httpClient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_0);
		m_lRetryDuration = connectionParams.getHTTPRetryDuration();

		m_abForceDropNextFrame = new AtomicBoolean(false);
		m_abForceOoOFrame = new AtomicBoolean(false);
		m_aiLimitOoOFrame = new AtomicInteger(0);
		m_abAllowWarning = new AtomicBoolean(true);
		
		m_connMode = ConnectionMode.HTTP;
		m_socket = null;
		m_writer = null;
		m_buffer = new Buffer(connectionParams.getMaxTransactionSize()/4);

		//
		// Sending may return data. It is stored temporarily in the following member variable.
		//
		m_byResponse = null;
	}

	//
	// Switch in and out of TCP or HTTP mode.
	// HTTP mode only drops the references to the socket and writer.
	// TCP mode writes the protocol header to the socket and may then wrap it with a compressor.
	//
	public void setHTTPMode() {
		// The socket is not closed here; only the references are dropped. After this, sendTCP
		// finds no writer and reports failure.
		if ( m_socket != null)  {
			m_socket = null;
		}
		if ( m_writer != null ) {
			m_writer = null;
		}
		m_connMode = ConnectionMode.HTTP;
	}

	public void setTCPMode(Socket s) throws IOException {
		m_connMode = ConnectionMode.TCP;

		m_socket = s;
		m_writer = new BufferedOutputStream(m_socket.getOutputStream());
		byte bytes[] = { 65, 84, 76, 51 };
		// These four bytes go out uncompressed and are flushed before any wrapping below, so the
		// fixed header always precedes the first compressed block.
		m_writer.write( bytes, 0, 4);
		m_writer.flush();
		//
		// Do we use compression!?
		//
		if (m_connectionParams.getMaxTCPReconnectRetries() == 0 ) {
			m_writer = new CompressedBlockOutputStream(m_socket.getOutputStream(), m_connectionParams.getMaxTransactionSize());
		}
	}

	//
	// Control the max queue size
	//
	void setMaxMsgQueueSize( int iSize ) {
		m_aiMsgQueueMaxSize.set(iSize);
		// The warning level stays at half the maximum; for example, 10,000 gives a warning at
		// 5,000.
		m_aiMsgQueueWarningSize.set(m_aiMsgQueueMaxSize.get()/2);
	}

	void setMaxFrameQueueSize( int iSize ) {
		m_aiFrameQueueMaxSize.set(iSize);
		m_aiFrameQueueWarningSize.set(m_aiFrameQueueMaxSize.get()/2);
	}
	/**
	 * Build and send a TCP reconnect frame. Asks the multiplexer to reconnect if it could not be sent.
	 */
	public void sendFrameTCPReconnect( String strToken, String strMpxId, int iSeqReq) {
		FrameTCPReconnect frameTCPReconnect = new FrameTCPReconnect(strToken,strMpxId,iSeqReq);

		boolean sent = false;
		try {
			String str = frameTCPReconnect.serialize();
			if (Logger.defaultLogger.isLoggable("ccl.send_thread") == true) {
				// Only the first 256 characters are logged.
				int len = Math.min( 256, str.length() );
				Logger.defaultLogger.log("ccl.send_thread", "Frame to send: {0}{1}", str.substring(0,len), (str.length() > 256 ? "..." : "") );
			}
			// This clears the same m_buffer that sendFrames fills.
			m_buffer.clear();
			m_buffer.add (str.getBytes("UTF-8"));
			sent = sendTCP();
		}
		catch ( IOException e) {
			Logger.defaultLogger.logThrown(e);
		}
		// Any failure, whether in serializing or in writing, hands recovery to the multiplexer.
		if ( sent == false ) {
			Logger.defaultLogger.log("ccl.error",  "Initiating a TCP reconnect");
			m_multiplexer.reconnectTCP();
		}
	}
	
	//------------------------------------------------------------------------------ 
	//------------------------------------------------------------------------------
	//
	// The following methods deal with the "In Queue" of requests to be sent.
	//
	
	//------------------------------------------------------------------------------
	//
	// Enqueue a message to send.
	//
	CCLResult enqueueMessage( Message msg ) {
		CCLResult res = new CCLResult();
		// A null message returns a default CCLResult but still wakes the send thread.
		if ( msg != null ) {
			synchronized( m_lockQueue ) {
				//
				// Make sure it is within the configured sized limits.
				//
				if ( getTotalMsgQueueSize() < m_aiMsgQueueMaxSize.get() ) {
					if ( msg.isGuaranteedDelivery() ) {
						m_msgQueueGuaranteed.add( msg );
					}
					else {
						m_msgQueueNonGuaranteed.add( msg );
					}
					//
					// Success! Everything is ok!
					// 
					res = new CCLResult( msg.getHeader().getTransactionId(), 0, "");
				}
				else {
					String strError =  String.format( "Message Queue capacity exceeded: msgQueue = %d, max = %d, msg = %s",
									getTotalMsgQueueSize(), m_aiMsgQueueMaxSize.get(), msg );
					Logger.defaultLogger.log("ccl.error", strError);
					// This is the same capacity code that checkCanSend returns.
					res = new CCLResult(msg.getHeader().getTransactionId(), Multiplexer.ERR_REJECTED_OUTQUEUE_FULL, strError );				
				}
			}
		}
		//
		// Something has been added to the Send Queue. Wake up the SendThread. 
		//
		m_signalSend.raise();
		return res;
	}
	
	//------------------------------------------------------------------------------
	//
	// Enqueue a frame to send.
	//
	boolean enqueueFrame( FrameBase frame, boolean bGuaranteed ) {
		Logger.defaultLogger.log("ccl.send_thread", "Enqueue frame of type {0}, Guaranteed = {1}.", frame.getFrameType().name(), bGuaranteed );
		boolean bResult = false;
		synchronized( m_lockQueue ) {
			//
			// Make sure it is within the configured sized limits.
			//
			if ( m_frameQueue.size() < m_aiFrameQueueMaxSize.get() ) {
				// Only guaranteed data, binary and ping frames are numbered. Every other frame
				// keeps whatever sequence id it already has.
				if (bGuaranteed == true && ((frame instanceof Frame ) || (frame instanceof FrameBinary ) || ( frame instanceof FramePing))) {
					if ( m_connectionParams.getServerAckInterval() > 0) {
						frame.setSequenceId( m_aiNextSequenceId.getAndIncrement());
					}
					else {
						frame.setSequenceId( -1 /* sequence numbers not in use */);
					}
					// Test hook: once the next id passes the limit, this frame takes the id the
					// following frame will also get, so one id is skipped and one is repeated. For
					// example, with limit 5 a frame that drew 6 is relabelled 7.
					int nLimit = m_aiLimitOoOFrame.get();
					if ( nLimit != 0) {
						int nCurrent = m_aiNextSequenceId.get();
						if (( m_connectionParams.getServerAckInterval() > 0 ) && (nCurrent > nLimit) ) {
							Logger.defaultLogger.log("ccl.frameorder_error", "Forcing an OUT OF ORDER frame. Frame Sequence Id set to {0}. Testing only.", nCurrent );
							frame.setSequenceId( nCurrent);
						}
					}
				}
				m_frameQueue.add(frame);
				bResult = true;
			}
			else {
				Logger.defaultLogger.log("ccl.error", "Capacity exceeded enqueing frame: size={0}, max={1}, frame={2}", m_frameQueue.size(), m_aiFrameQueueMaxSize.get(), frame );
			}
		}
		//
		// Something has been added to the Send Queue. Wake up the SendThread. 
		//
		m_signalSend.raise();
		return bResult;
	}

	//------------------------------------------------------------------------------
	//
	// Received an out of order frame from the Plugin. Re-send from the
	// requested sequence number.
	//
	void onFrameOutOfOrder( FrameOutOfOrder frooMsg ) {
		int iSeqReq = frooMsg.getSeqReq();
		if ( iSeqReq == -1) {
			Logger.defaultLogger.log("ccl.error", "Ignoring FrameOutOfOrder - invalid seqreq {0}", iSeqReq );
		}
		else {
			Logger.defaultLogger.log("ccl.frameorder_error", "FrameOutOfOrder msg received. Resending from seq {0}", iSeqReq );
			resendFramesFrom( iSeqReq );
		}
	}
	
	//------------------------------------------------------------------------------
	//
	// Received a FrameTCPReconnect. Re-send from the requested sequence number.
	//
	void onFrameTCPReconnect( FrameTCPReconnect freeMsg ) {
		int iSeqReq = freeMsg.getSeqReq();
		if ( iSeqReq == -1) {
			Logger.defaultLogger.log("ccl.error", "Ignoring FrameTCPReconnect - invalid seqreq {0}", iSeqReq );
		}
		else {
			Logger.defaultLogger.log("ccl.frameorder_error", "FrameTCPReconnect msg received. Resending from seq {0}", iSeqReq );
			resendFramesFrom( iSeqReq );
		}
	}
	
	//------------------------------------------------------------------------------
	//
	// Get the total size of the inbound message queue. 
	//
	private int getTotalMsgQueueSize() {
		return ( m_msgQueueGuaranteed.size() + m_msgQueueNonGuaranteed.size() ); 
	}
	
	//------------------------------------------------------------------------------ 
	//------------------------------------------------------------------------------
	//
	// The following 3 methods deal with the "Sent Queue" and "Resend Queue".


	//------------------------------------------------------------------------------ 
	// Move every frame from the requested sequence on from frameSentQueue
	// to frameResendQueue.
	//
	private void resendFramesFrom( int iSeqReq ) {
		//
		// If not configured to use sequence numbers, just return
		//
		if (m_connectionParams.getServerAckInterval() == 0) {
			return;
		}
		boolean foundNeededFrame = false;

		synchronized(m_lockQueue) {
			// The iterator of a PriorityQueue visits elements in no particular order, so the whole
			// queue is scanned rather than stopping at the first smaller id. The resend queue puts
			// the moved frames back in id order.
			for( Iterator<FrameBase> it = m_frameSentQueue.iterator(); it.hasNext();) {
				FrameBase frame = it.next();
				int iSeqId = frame.getSequenceId();
				// Frames below iSeqReq stay in the sent queue until an ack removes them.
				if ( iSeqId >= iSeqReq ) {
					m_frameResendQueue.add(frame);
					it.remove(); // remove the frame from the Sent Queue
					// Did we find the requested frame?
					if ( iSeqId == iSeqReq) {
						foundNeededFrame = true;
					}
				}
			}
			if (foundNeededFrame == false) {
				String[] categories = new String[] { "ccl.frameorder_error" , "ccl.error" };
				Logger.defaultLogger.log( categories, "Not all the frames to be resent were in the sent queue. Needed={0}", iSeqReq );
			}
		}
	}
	
	//------------------------------------------------------------------------------
	//
	// An Ack frame has been received. Remove everything up to and including the iSeqAck
	// value from the Sent Queue.
	//
	void ackTo( int iSeqAck ) {
		if ( m_connectionParams.getServerAckInterval() == 0 ) {
			return;
		}
		int iRemoveCount = 0;
		synchronized( m_lockQueue ) {
			//
			// Remove all messages from the sent queue <= iSeqAck.
			// Since a PriorityQueue is sorted, just keep removing the top element
			// until we find one greater than iSeqAck.
			//
			for(;;) {
				// This relies on the comparator: the head is always the lowest sequence id, so
				// removal stops at the first id above iSeqAck.
				FrameBase frame = m_frameSentQueue.peek();
				if (frame == null || frame.getSequenceId() > iSeqAck ) {
					break;
				}
				m_frameSentQueue.poll();
				iRemoveCount++;
			}
		}
		Logger.defaultLogger.log("ccl.ack","ACK frame received: iSeqAck={0}, number of messages removed={1}. New queue size={2}", iSeqAck, iRemoveCount, m_frameSentQueue.size() );
	}

	//------------------------------------------------------------------------------
	//
	// Enqueue a successfully sent frame to the frameSentQueue.
	//
	private void addFrameToSentQueue( FrameBase frame ) {
		//
		// If not configured for acks, then don't store anything.
		//
		if ( m_connectionParams.getServerAckInterval() == 0) {
			return;
		}
		
		if ( frame != null ) {
			synchronized( m_lockQueue) {
				// The check uses ">", so the queue can reach max+1 before the lowest-id (oldest)
				// frame is dropped to make room. A dropped frame can no longer be resent.
				if ( m_frameSentQueue.size() > m_iFrameSentQueueMaxSize ) {
					Logger.defaultLogger.log("ccl.error", "Sent frame queue is full. size={0}", m_frameSentQueue.size() );
					m_frameSentQueue.poll();
				}	
				m_frameSentQueue.add( frame );
			}
		}
	}
	
	//------------------------------------------------------------------------------
	//------------------------------------------------------------------------------
	//
	// Code to add inbound messages to create an outbound frame.
	//

	//------------------------------------------------------------------------------
	//
	// Main loop: build frames from the message queues and send them.
	// The Guaranteed and non-Guaranteed Queues take turns at going first.
	//
	@Override
	public void run() {
		boolean bGuaranteed = true;
		m_arQuit.set(false);
		for(;!m_arQuit.get();) {
			try {
				while (!m_arQuit.get()) {
					//
					// Wait on the unblocked signal.
					//
					m_signalUnblocked.await(0);
					//
					// Add messages to frames so we can send them all later.
					//
					createNewFrames( bGuaranteed );
					// Both queues are drained on every pass. Only the order alternates, so neither
					// kind always gets the lower sequence ids.
					createNewFrames( ! bGuaranteed );
					//
					// Flip the flag so the next time we try the other type first.
					//
					bGuaranteed = !bGuaranteed;
					//
					// Send as many frames as we have to send.
					//
					while ( m_arQuit.get() == false && sendFrames()) {};

					//
					// Wait up to 5 seconds for MessageQueue or frame Queue to have something to send.
					//
					m_signalSend.await( 5000 );
					// discard wakeups so we don't keep trying
					m_signalSend.clear();
					Logger.defaultLogger.log("ccl.send_thread", "Send thread woke up.");

				}
			}
			catch ( ThreadDeath td ) {
				//
				// Ensure that we propagate this exception
				//
				throw td;
			}
			catch ( InterruptedException ee ) {
				//
				// If this thread is interrupted, clear the interrupt status and continue as if
				// nothing had happened.
				//
				Thread.interrupted();
			}
			catch ( Throwable e ) {
				Logger.defaultLogger.logThrown(e);
			}
		} 
	}
	
	//------------------------------------------------------------------------------
	//
	// Pull message from the message queue and build outbound frames.
	// Either create a Guaranteed or non-Guaranteed Frame depending upon the bGuaranteed value.
	//
	private void createNewFrames( boolean bGuaranteed ) {
		int iMaxFrameSize = m_connectionParams.getMaxFrameSize();
		int  nNumMessages = 0;
		Frame frame = new Frame();

		// enqueueFrame locks m_lockQueue again. Java monitors are reentrant, so this does not
		// deadlock.
		synchronized( m_lockQueue ) {
			for(;;) {
				Message msg = null;
				if ( bGuaranteed ) {
					msg = m_msgQueueGuaranteed.poll(); 
				}
				else {
					msg= m_msgQueueNonGuaranteed.poll();
				}
				if ( msg == null ) {
					if ( frame.getCount() > 0) {
						//
						// Enqueue the last, partly filled frame.
						//
						enqueueFrame( frame, bGuaranteed );
					}
					break;
				}
				nNumMessages++;
				//
				// A binary message goes in a frame of its own.
				//
				if ( msg.hasBinary() == true ) {
					//
					// 1.  Does the frame we have need to be sent? We need this check because 
					//     the frame could be less than iMaxFrameSize and processing a binary
					//     message will flush out that smaller frame regardless.
					//
					if ( frame.getCount() > 0) {
						enqueueFrame( frame, bGuaranteed );
						frame = new Frame();
					}
					//
					// 2.  Send the binary message separately.
					//
					FrameBinary fb = new FrameBinary();
					fb.setMessage(msg);
					enqueueFrame( fb, bGuaranteed );
				}
				else if ( frame.addMessage( msg) > iMaxFrameSize ) {					
					enqueueFrame( frame, bGuaranteed );
					frame = new Frame();
				}
			}
		}
		Logger.defaultLogger.log("ccl.send_thread", "Added {0} messages from {1} Queue ", nNumMessages, bGuaranteed ? "Guaranteed" : "non-Guaranteed" );
	}
	
	//------------------------------------------------------------------------------
	//
	// Send the frames in m_frameQueue
	// first re-try any frames in m_frameResendQueue to limit the number of potential "sending errors".
	//
	boolean sendFrames() {		
		List<FrameBase> lstFrames;
		synchronized( m_lockQueue ) {
			//
			// Don't try to process if there is nothing to do. 
			//
			int iSendQueueSize = m_frameQueue.size();
			int iResendQueueSize = m_frameResendQueue.size();
			if ( iSendQueueSize == 0 && iResendQueueSize == 0) {
				//
				// Do not do anything yet. Wait a bit for the frameQueue to accumulate something
				// to send and then pack it as big as possible.
				//
				return false;
			}
			Logger.defaultLogger.log("ccl.send_thread", "Sending frames. {0} in queue, {1} in resend queue.", iSendQueueSize, iResendQueueSize );
			//
			// Collect the frames put in the buffer, so they can be queued as sent or for a resend.
			//
			lstFrames = new ArrayList<FrameBase>( iSendQueueSize + iResendQueueSize );
			m_buffer.clear();
			int iMaxTranxSize = m_connectionParams.getMaxTransactionSize();
			// The size check runs before each frame is added, so the last frame can push the
			// buffer past the transaction size.
			while (m_buffer.getValid() < iMaxTranxSize ) {
				FrameBase frame;
				// The resend queue is drained first, lowest sequence id first, so earlier frames
				// go out before new ones.
				frame = m_frameResendQueue.poll();
				if ( frame == null ) {
					frame = m_frameQueue.poll();
				}
				if ( frame == null ) {
					// done !!
					break;
				}
				//
				// Did we receive a sequence number from the server since our last frame?
				// -- If so, sequence numbers will always increase.
				//
				int iSeqIdRcvd = m_multiplexer.getLastFrameSeqRcvd();
				// The received sequence is sent back as an ack only when it has advanced, and only
				// on the first frame that sees the advance.
				if ( iSeqIdRcvd > m_multiplexer.getLastSeqIdAcked()) {
					m_multiplexer.setLastSeqIdAcked( iSeqIdRcvd );
					frame.setSeqAckTo( iSeqIdRcvd );
				}
				try {
					String str = frame.serialize();
					
					// log a truncated version of the frame 
					if (Logger.defaultLogger.isLoggable("ccl.send_thread") == true) {
						int len = Math.min( 320, str.length() );
						Logger.defaultLogger.log("ccl.send_thread", "Frame to send: {0}{1}", str.substring(0,len), (str.length() > 320 ? "..." : "") );
					}
					
					//
					// Add the frame and any binary attachments
					//
					m_buffer.add(str.getBytes("UTF-8"));
					if (frame.getFrameType() == FrameBase.FrameType.FrameBinary) {
						FrameBinary frameBinary = (FrameBinary) frame;
						ByteArray binary = frameBinary.getBinary();
						if (binary != null) {
							binary.write( m_buffer);
						}
					}
					lstFrames.add( frame );
				}
				catch(IOException e) {
					// A frame that fails to serialize is dropped. It is not queued for resend.
					Logger.defaultLogger.logThrown( e, "Exception converting outbound frame to JSON. Dropping frame={0}", frame );
				}
			}
		}
		//
		// Is there anything to send?
		// We cannot just return here or the thread goes into a permanent wait because there is no message to wake us again.
		//
		if ( m_buffer.getValid() != 0 ) { 
			//
			// SEND THE FRAMES via TCP Mode or HTTP mode (Post).
			//
			boolean bSuccess = false;
			m_byResponse = null;
			// Sending happens outside m_lockQueue so producers can keep enqueuing during a slow
			// network call.
			if ( m_connMode == ConnectionMode.TCP ) {
				bSuccess = sendTCP();
			}
			else {
				bSuccess = post();
			}
			//
			// Deal with the frames responsible for the message
			//
			int iSize = lstFrames.size();
			for(int ii = 0; ii < iSize; ii++) {
				synchronized(m_lockQueue) {
					if ( bSuccess ) {
						addFrameToSentQueue( lstFrames.get(ii));
					}
					else {
						//
						// Push the frame back on the resend queue.
						// -- the send failed.
						//
						m_frameResendQueue.add( lstFrames.get(ii));
					}
				}
			}
			//
			// Any data to handle?
			//
			if ( m_byResponse != null ) {
				processResponse(m_byResponse);
			}
		}
		// True means frames were pulled, whether or not the send succeeded. run() keeps calling
		// until both queues are empty.
		return true;
	}
	
	/**
	 * Write m_buffer to the TCP stream.
	 */
	
	private boolean sendTCP() {
		boolean bResult = false;
		byte[] byData = m_buffer.getData();
		int iLen = m_buffer.getValid();
		try {
			// With no writer, the call fails without an exception, and the frames go to the resend
			// queue.
			if ( m_writer != null ) {
				m_writer.write(byData, 0 , iLen );
				m_writer.flush();
				bResult = true;
			}
			else {
				Logger.defaultLogger.log("ccl.error", "Tried to send TCP data when not in TCP mode.");
			}
		}
		catch (IOException e) {
			Logger.defaultLogger.logThrown( e );
			// Wait 2 seconds after a failed write
			try {
				Thread.sleep(2*1000);
			} catch (InterruptedException e1) {
			}
		}
		Logger.defaultLogger.log("ccl.debug", "Succcess = {0}", bResult);
		return bResult;
	}
		
	//------------------------------------------------------------------------------
	//
	// Send the data and wait for a response.
	// 
	private boolean post() {
		byte[] byData = m_buffer.getData();
		int iLen = m_buffer.getValid();
		boolean success = false;
		int status = 0;
		String sURL = makePluginURL(RequestType.send, getMultiplexerId(), m_connectionParams);


		//
		// The retry loop
		//
		Logger.defaultLogger.log("ccl.send_thread", "POST: {0} bytes to {1}", iLen, sURL);
		long lStartTime = System.currentTimeMillis();
		m_byResponse = null;
		StatusLine statusLine = null;
		int iAttemptNum = 0;
		Exception exception = null;
		// If the retry duration is 0 or less, no attempt is made. Status stays 0 and the error
		// path below runs.
		while ( status != HttpStatus.SC_OK && System.currentTimeMillis() - lStartTime < m_lRetryDuration && m_arQuit.get() == false) {
			HttpResponse resp;

			// Test hook: the frame is never transmitted. When an out-of-order drop is requested,
			// it still counts as sent and goes to the sent queue, leaving a gap the server must
			// detect.
			if (m_abForceDropNextFrame.getAndSet(false) == true) {
				//
				// Testing only: the frame is dropped and only counts as sent when the
				// next frame is to be out of order.
				//
				success = m_abForceOoOFrame.getAndSet(false);
				Logger.defaultLogger.log("ccl.frameorder_error", "Forcing a dropped frame. Next frame will {0} be out of order. Testing only.",  success ? "" : "not");
				if ( success ) {
					status = HttpStatus.SC_OK;
				}
				break;
			}
			iAttemptNum++;
			HttpPost post = null;
			try {
				// The copy holds exactly iLen bytes, so any unused tail of the buffer array is not
				// posted.
				byte byDataCopy[] = new byte[iLen];
				System.arraycopy( byData, 0, byDataCopy, 0, iLen );
				//
				// Create the request parameters

				ByteArrayEntity entityReq = new ByteArrayEntity( byDataCopy );

				post = new HttpPost(sURL);
				post.setEntity(entityReq);
				//
				// Go through the New Relic instrumentation when the client is an HttpClient.
				//
				if ( !(m_httpClient instanceof HttpClient) ) {
					resp = m_httpClient.execute(post);
				}
				else {
					resp = ApacheInstrumentation.execute((HttpClient) m_httpClient, post);
				}
				HttpEntity entityResp = resp.getEntity();
				statusLine = resp.getStatusLine();
				status = statusLine.getStatusCode();
				// A 200 with no entity leaves no response data. The loop still ends, because the
				// status is now SC_OK, but only after the 1.5 second sleep.
				if ( status == HttpStatus.SC_OK &&  entityResp != null ) {
					m_byResponse =  EntityUtils.toByteArray(entityResp);
					break;
				}
				EntityUtils.consume( entityResp );
				if (Logger.defaultLogger.isLoggable("ccl.warning")) {
					Logger.defaultLogger.log("ccl.warning", "POST attempt #{0} - HTTP response status code = {1} -- entity_resp={2} -- url={3}", iAttemptNum, status, entityResp, sURL );
				}
			}
			catch(IOException e) {
				exception = e;
				Object[] params = new Object[] { iAttemptNum, e.getMessage(), sURL };
				Logger.defaultLogger.log( "ccl.warning", e, "POST attempt #{0} - result exception msg={1} -- url={2}", params );
			}
			//
			// Wait for 1.5 seconds
			//
			Sleeper.sleepFully(1500);
		}
		
		if ( status == HttpStatus.SC_OK) {
			success = true;
		}
		else {
			Object[] params = new Object[] { statusLine, sURL };
			Map<String, Object> map = null;
			Logger.defaultLogger.log("ccl.error", "POST error, retries exceeded. http-status={0} -- url={1}", params);
			Map<String,Object> mapErrors = new HashMap<String,Object>(2);
			mapErrors.put( "code", -350 );
			mapErrors.put( "descr", (exception != null) ? exception.getMessage() : "(none)" );
			map = new HashMap<String,Object>(1);
			map.put("result", mapErrors );
			//
			// Rather than making up something that looks a lot like the json string of the error, create it as a true Message
			//
			AtlasMessage amsg = new AtlasMessage( "msg.error", map, "-1", "-1");
			//
			// The response is processed as a frame containing the messages so create one.
			//
			Frame frameError = new Frame();
			frameError.addMessage( amsg.getMsg() );
			//
			// gotta convert from frame to serialized string back to byte[].. sigh.
			// 
			try {
				m_byResponse = frameError.serialize().getBytes("UTF-8");
			}
			catch (IOException e) {
				Logger.defaultLogger.logThrown(e);
			}
		}
		if ( m_byResponse == null || m_byResponse.length == 0) {
			Logger.defaultLogger.log( "ccl.warning", "Post response is empty. status={0} -- url={1}", statusLine, sURL );
		}
		return success;
	}
	
	public CCLResult checkCanSend() {
		CCLResult cclResult = new CCLResult();
		int iMsgQueueSize = getTotalMsgQueueSize();
		int iFrameQueueSize = m_frameQueue.size();
		int iFrameSentQueueSize = m_frameSentQueue.size();
		//
		// Make sure all the queues are within configured sized limits.
		//
		if ( iMsgQueueSize >= m_aiMsgQueueMaxSize.get() || 
			 iFrameQueueSize >=  m_aiFrameQueueMaxSize.get() || 
			 ( m_iFrameSentQueueMaxSize > 0 && iFrameSentQueueSize >= m_iFrameSentQueueMaxSize ) ) {
			String strError =  String.format( "CCL Queues are full, can not accept any more messages: msgQueue = %d/%d, frameQueue = %d/%d, frameSentQueue = %d/%d ",
					iMsgQueueSize, m_aiMsgQueueMaxSize.get(), iFrameQueueSize, m_aiFrameQueueMaxSize.get(), iFrameSentQueueSize, m_iFrameSentQueueMaxSize );
			Logger.defaultLogger.log("ccl.error", strError);
			cclResult = new CCLResult(null, Multiplexer.ERR_REJECTED_OUTQUEUE_FULL, strError );				
		}
		else {
			if ( iMsgQueueSize >= m_aiMsgQueueWarningSize.get() || iFrameQueueSize >= m_aiFrameQueueWarningSize.get() || ( m_iFrameSentQueueMaxSize > 0 && iFrameSentQueueSize >= m_iFrameSentQueueWarningSize ) ) {
				// The warning is reported once per rise above a warning level. The flag is
				// re-armed only when all three queues are back below their warning sizes.
				if ( m_abAllowWarning.getAndSet(false) == true ) { // warn only once until the queues drain
					String strWarning =  String.format( "CCL Queues are getting full, data should be slowed: msgQueue = %d/%d, frameQueue = %d/%d, frameSentQueue = %d/%d ",
							iMsgQueueSize, m_aiMsgQueueMaxSize.get(), iFrameQueueSize, m_aiFrameQueueMaxSize.get(), iFrameSentQueueSize, m_iFrameSentQueueMaxSize );
					Logger.defaultLogger.log("ccl.warning", strWarning);
					m_multiplexer.reportMpxError(Multiplexer.WARNING_OUTQUEUE_FULL, strWarning );
				}
			}
			else {
				m_abAllowWarning.set(true);
			}
		}
		return cclResult;
	}
	
	static class FrameComparator implements Serializable, Comparator<FrameBase> {
		private static final long serialVersionUID = 7803900389311397570L;
		@Override
		public int compare(FrameBase x, FrameBase y) {
			// Frames with equal ids compare as equal, and their relative order in the queues is
			// unspecified. Unnumbered frames (-1) sort first.
			int xid = x.getSequenceId();
			int yid = y.getSequenceId();
			if ( xid < yid) {
				return -1;
			}
			else if ( xid > yid ) {
				return 1;
			}
			return 0;
		}
	}
	
	void __dropNextFrame( boolean bOOO) {
		m_abForceDropNextFrame.set(true);
		if (bOOO == true ) {
			m_abForceOoOFrame.set(true);
		}
	}
	
	void __resend_ack_queue() {
		if ( m_connectionParams.getServerAckInterval() == 0 ) {
			return;
		}
		List<FrameBase> lstFrames = new ArrayList<FrameBase>();
		synchronized( m_lockQueue ) {
			// -2 marks "no frame seen". Both values stay -2 in the log when the sent queue is
			// empty.
			int iFirst = -2;
			int iLast = - 2;
			for(;;) {
				FrameBase frame = m_frameSentQueue.poll();
				if (frame != null ) {
					int iSequenceId = frame.getSequenceId();
					iFirst = (iFirst == -2) ? iSequenceId : Math.min(iFirst, iSequenceId);
					iLast = Math.max(iLast, iSequenceId);
					lstFrames.add(frame);
				}
				else {
					break;
				}
			}
			Logger.defaultLogger.log("ccl.frameorder_error", "TEST:  resending ack queue. first={0}, last={1}", iFirst, iLast );
			// Add them all at once!
			m_frameResendQueue.addAll(lstFrames);
		}
	}
	public void __limitInOrderFrames( int iLimit) {
		m_aiLimitOoOFrame.set(iLimit);
	}

	
	public class CompressedBlockOutputStream extends BufferedOutputStream {
		private byte[] inBuf = null;        // Uncompressed input block
		private byte[] outBuf = null;       // Compressed output block
		private int len = 0;
		private Deflater deflater = null;

		/**
		 * @param out
		 *            : Output stream that compressed data is sent to.
		 * @param iSize
		 *            : Maximum size of a block
		 * @param iLevel
		 *            : Deflate compression level
		 * @param iStrategy
		 *            : Deflate strategy
		 * @throws IOException
		 */
		public CompressedBlockOutputStream(OutputStream out, int iSize,
				int iLevel, int iStrategy) throws IOException {
			super(out);
			inBuf = new byte[iSize];
			// The output buffer is 64 bytes larger than a block to leave room for deflate overhead
			// on data that does not compress.
			outBuf = new byte[iSize + 64];
			deflater = new Deflater(iLevel);
			deflater.setStrategy(iStrategy);
		} /* CompressedBlockOutputStream */

		/**
		 * @param out
		 *            : Output stream that compressed data is sent to.
		 * @param iSize
		 *            : Maximum size of a block. Keep the default on the deflate
		 *            parameter and strategies.
		 * @throws IOException
		 */
		public CompressedBlockOutputStream(OutputStream out, int iSize)
				throws IOException {
			this(out, iSize, Deflater.DEFAULT_COMPRESSION,
					Deflater.DEFAULT_STRATEGY);
		} /* CompressedBlockOutputStream */

		/**
		 * Compress the block and forward it.
		 */
		protected void compressAndSend() throws IOException {
			if (len > 0) {
				deflater.setInput(inBuf, 0, len);
				// finish() followed by reset() makes every block its own complete deflate stream,
				// so the receiver can inflate each block without any earlier one.
				deflater.finish();
				int iSizeCompressed = deflater.deflate(outBuf);
				
				Logger.defaultLogger.log("ccl.debug", "########### Sending compressed block: compressed size:{0} - Uncompressed size: {1}", iSizeCompressed, len);
				Logger.defaultLogger.log("ccl.debug", "########### Sending compressed block: Block:{0}", new String(inBuf));

				// Send the size of the compressed block
				out.write((iSizeCompressed >> 24) & 0x0ff); // MSB
				out.write((iSizeCompressed >> 16) & 0x0ff);
				out.write((iSizeCompressed >> 8) & 0x0ff);
				out.write((iSizeCompressed >> 0) & 0x0ff); // LSB

				// Size of the uncompressed block
				out.write((len >> 24) & 0x0ff); // MSB
				out.write((len >> 16) & 0x0ff);
				out.write((len >> 8) & 0x0ff);
				out.write((len >> 0) & 0x0ff); // LSB
				out.write(outBuf, 0, iSizeCompressed);
				out.flush();
				len = 0;
				deflater.reset();
			}
		} /* compressAndSend */

		/**
		 * Add one byte to the block. If full, compress and forward.
		 */
		@Override
		public synchronized void write(int iByte) throws IOException {
			// Fills the block one byte at a time. A full block is compressed and sent at once.
			inBuf[len++] = (byte) iByte;
			if (len == inBuf.length) {
				compressAndSend();
			}
		} /* write */

		@Override
		public synchronized void write(byte[] buffer, int start, int count) throws IOException {
			// Each full block is sent as it fills. A remainder that fits stays buffered until a
			// later write, flush or close.
			while ((len + count) > inBuf.length) {
				int n = inBuf.length - len;
				System.arraycopy(buffer, start, inBuf, len, n);
				len += n;
				compressAndSend();
				start += n;
				count -= n;
			}
			System.arraycopy(buffer, start, inBuf, len, count);
			len += count;
		}

		@Override
		public synchronized void flush() throws IOException {
			// flush sends the partial block, so every sendTCP flush puts its data on the wire.
			compressAndSend();
			out.flush();
		} /* flush */

		@Override
		public void close() throws IOException {
			compressAndSend();
			out.close();
		} /* close */
	}
}
