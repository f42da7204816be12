/*
 * Receives incoming frames for a multiplexer on its own thread, using either HTTP long-polling or
 * a persistent TCP socket, and hands the decoded data to the multiplexer. The run loop calls get()
 * in HTTP mode or readTCP() in TCP mode on each pass, then paces itself before the next one.
 * setHTTPMode and setTCPMode switch the mode from outside and share the socket, reader and buffer
 * fields with that loop. Over TCP, each frame is a 10-byte header whose size gives a JSON body
 * length, optionally followed by raw binary bytes; a read failure asks the multiplexer to
 * reconnect. CompressedBlockInputStream can sit under the reader to inflate length-prefixed
 * compressed blocks.
 */
package daldario.atlas3ccl.protocol;

import com.newrelic.agent.android.instrumentation.ApacheInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;

import daldario.log.Logger;
import daldario.util.StringUtil;
import daldario.util.Sleeper;
import daldario.atlas3ccl.ConnectionParams;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.ContentEncodingHttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

@Instrumented
class RecvThread extends CommThread {
    /**
     * Starts in HTTP mode; run() checks it on every pass, so a mode switch takes effect on the
     * next loop iteration.
     */
    private ConnectionParams.ConnectionMode m_connMode = ConnectionParams.ConnectionMode.HTTP;

    /**
     * Drops the TCP socket, reader and buffer references so the next pass polls over HTTP; a later
     * setTCPMode allocates a fresh buffer of m_nSizeBufferTCP bytes.
     */
    public void setHTTPMode() {
        if (m_socket != null) {
            m_socket = null;
        }
        if (m_bufferTCP != null) {
            m_bufferTCP = null;
        }
        if (m_reader != null) {
            m_reader = null;
        }
        m_connMode = ConnectionParams.ConnectionMode.HTTP;
    }

    /**
     * The socket stream is wrapped in the block-decompressing reader only when no TCP reconnect
     * retries are configured, and in a plain BufferedInputStream otherwise. The buffer is
     * allocated only if setHTTPMode cleared it, and its size keeps any growth from earlier frames.
     */
    public void setTCPMode(Socket socket) throws IOException {
        m_connMode = ConnectionParams.ConnectionMode.TCP;
        m_socket = socket;
        if (m_connectionParams.getMaxTCPReconnectRetries() == 0)
            m_reader = new CompressedBlockInputStream(m_socket.getInputStream());
        else
            m_reader = new BufferedInputStream(m_socket.getInputStream());

        if (m_bufferTCP == null) {
            m_bufferTCP = new byte[m_nSizeBufferTCP];
        }
    }

    //Http
    private final ContentEncodingHttpClient m_httpClient;
    //TCP - Socket
    private Socket m_socket = null;
    private BufferedInputStream m_reader = null;
    /**
     * Holds the 10-byte header, then the JSON body of the current frame at offset 0; it must be at
     * least as large as the biggest body, which readTCP ensures through growTCPBuffer.
     */
    private byte[] m_bufferTCP = null;
    /**
     * Length of m_bufferTCP; readTCP compares frame sizes against it, so it must always change
     * together with the array.
     */
    private int m_nSizeBufferTCP = 0;

    /**
     * Sets up one HTTP client for every GET this thread makes: read and connect timeouts from the
     * connection parameters, Nagle disabled, no stale-connection check, and HTTP/1.0 when
     * requested. The TCP buffer is only sized here (8 KB); setTCPMode allocates it.
     */
    RecvThread(ConnectionParams connectionParams, Multiplexer multiplexer) {
        super(connectionParams, multiplexer);

        m_httpClient = new ContentEncodingHttpClient();
        HttpParams params = m_httpClient.getParams();
        params.setParameter(CoreConnectionPNames.SO_TIMEOUT, m_connectionParams.getHTTP_Timeout());
        params.setParameter(CoreConnectionPNames.TCP_NODELAY, true);
        params.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, m_connectionParams.getHTTPConnectTimeout());
        params.setParameter(CoreConnectionPNames.STALE_CONNECTION_CHECK, false);

        if (connectionParams.isHTTP10()) {
            params.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_0);
        }

        m_httpClient.setParams(params);

        m_nSizeBufferTCP = 8 * 1024;
        m_bufferTCP = null;
    }

    /**
     * Loops until m_arQuit is set. Each pass tries one receive and then sleeps so that the pass
     * lasts about 1500 ms when nothing arrived, or about 10 ms after a TCP frame or a successful
     * GET, with the time the receive took counted in.
     */
    @Override
    public void run() {
        m_arQuit.set(false);
        long amount2Wait = 1500;
        long tmBeginIteration;
        while (!m_arQuit.get()) {
            try {
                while (!m_arQuit.get()) {
                    amount2Wait = 1500;
                    m_signalUnblocked.await(0);
                    tmBeginIteration = System.currentTimeMillis();
                    if (m_connMode == ConnectionParams.ConnectionMode.TCP) {
                        try {
                            readTCP();
                            amount2Wait = 10;
                        } catch (IOException e) {
                            Logger.defaultLogger.logThrown(e, "need to reconnect TCP");
                            // On a TCP read failure, waits one second before asking the
                            // multiplexer to reconnect. The mode stays TCP, so the next pass reads
                            // from whatever reader is installed by then.
                            Thread.sleep(1000);
                            Logger.defaultLogger.log("ccl.error", "Initiating a TCP reconnect");
                            m_multiplexer.reconnectTCP();
                        }
                    } else {
                        if (get()) {
                            amount2Wait = 10;
                        }
                    }
                    // Example: an HTTP poll that fails after 400 ms leaves 1500 - 400 = 1100 ms to
                    // sleep; a receive taking longer than the budget is clamped to a sleep of 0.
                    amount2Wait -= System.currentTimeMillis() - tmBeginIteration;
                    if (amount2Wait < 0) amount2Wait = 0;
                    Thread.sleep(amount2Wait);
                }
            } catch (ThreadDeath e) {
                throw e;
            } catch (InterruptedException e) {
                // Clears the interrupt flag and lets the outer loop restart the inner one unless
                // quit was requested. ThreadDeath is rethrown so a stop still ends the thread; any
                // other error is logged without ending it.
                Thread.interrupted();
            } catch (Throwable tr) {
                Logger.defaultLogger.logThrown(tr);
            }
        }
    }

    /**
     * Reads exactly nNumBytes into bytes from nOffsetStart and returns true only when all of them
     * arrived. It makes at most TCP_Timeout/100 read calls and sleeps 100 ms after each partial
     * read, so a 5000 ms timeout allows 50 reads. A socket timeout or an interrupt ends it early
     * with false, while end of stream throws IOException so the caller reconnects. A timeout below
     * 100 ms allows no reads, so any nonzero request returns false.
     */
    private boolean readExactNumberOfBytes(byte[] bytes, int nOffsetStart, int nNumBytes) throws IOException {
        final int MAX_ITERATIONS = m_connectionParams.getTCP_Timeout() / 100;

        int nIterations = 0;
        int nOffset = nOffsetStart;
        int nLengthRead;
        int nLengthLeft = nNumBytes;

        boolean bOutcome = false;

        while (nIterations < MAX_ITERATIONS && nLengthLeft > 0) {
            try {
                nLengthRead = m_reader.read(bytes, nOffset, nLengthLeft);  // blocking call
                if (nLengthRead == -1) {
                    // TODO for Socket: it might be recoverable for SSLSocket but probably not
                    throw new IOException("read returned -1 - socket must be close by peer"); // trigger a reconnect
                }
                nOffset += nLengthRead;
                nLengthLeft -= nLengthRead;
                // remember to pace ourselves so we ensure we are not spinning in an infinite loop with no sleep
                // will sleep only if needed
                ++nIterations;
                if (nLengthLeft != 0) // no need to sleep if we are done
                {
                    Thread.sleep(100);
                }
            } catch (InterruptedException e) {
                // give up
                break;
            } catch (SocketTimeoutException e) {
                Logger.defaultLogger.log("ccl.debug", "SocketTimeout - OK: will issue another read");
                // give up for now - the caller issues another read
                break;
            }
        }
        if (nLengthLeft == 0) {
            bOutcome = true;
        }
        if (bOutcome) {
            if (nIterations > 1) {
                Logger.defaultLogger.log("ccl.debug", "Took {0} iterations to read the data", nIterations);
            }
        }
        return bOutcome;
    }

    private void readTCP() throws IOException {
        try {
            //Use the Frame Header
            if (readExactNumberOfBytes(m_bufferTCP, 0, 1) == false) {
                return;
            }
            // Once a frame has started, the other 9 header bytes must follow; a shortfall is
            // treated as a broken stream and leads to a reconnect.
            if (readExactNumberOfBytes(m_bufferTCP, 1, 9) == false) {
                Logger.defaultLogger.log("ccl.error", "could not read Frame Header bytes");
                throw new IOException("Could not read Frame Header");
            }

            //Extract the Frame Size
            int iFrameSize = getFrameSize(m_bufferTCP, 0);
            // getFrameSize decodes the body length from the header; zero or a negative value is
            // rejected as a corrupt stream.
            if (iFrameSize <= 0) {
                Logger.defaultLogger.log("ccl.error", "Invalid Frame Size {0}", iFrameSize);
                throw new IOException("Invalid Frame Size");
            }
            // Example: with the 8192-byte buffer and a 10000-byte frame, growTCPBuffer receives
            // 1808 and makes the buffer 12288 bytes. A frame exactly the size of the buffer needs
            // no growth.
            if (iFrameSize > m_nSizeBufferTCP) {
                growTCPBuffer(iFrameSize - m_nSizeBufferTCP, 0);
            }
            //Now read the frame body
            if (readExactNumberOfBytes(m_bufferTCP, 0, iFrameSize) == false) {
                Logger.defaultLogger.log("ccl.error", "could not read {0} Frame bytes", iFrameSize);
                throw new IOException("Could not read Frame Bytes");
            }
            String jsonString = new String(Arrays.copyOfRange(m_bufferTCP, 0, iFrameSize), "UTF-8");
            if (Logger.defaultLogger.isLoggable("ccl.debug")) {
                Logger.defaultLogger.log("ccl.debug", "Extracted frame {0} bytes: {1}{2}", iFrameSize,
                        jsonString.substring(0, Math.min(512, jsonString.length())), (jsonString.length() > 512 ? "..." : ""));
            }
            // Frame construction
            FrameBase fb = FrameBase.fromJSON(jsonString);
            // A binary frame announces extra raw bytes after its JSON. They are read into a new
            // array of exactly that size and attached before dispatch, so processFrame receives
            // the complete frame.
            if (fb instanceof FrameBinary) {
                FrameBinary fbw = (FrameBinary) fb;
                int fbSize = fbw.getBinarySize();
                if (fbSize > 0) {
                    // need to read more bytes
                    // receive them in a buffer
                    byte[] binPart = new byte[fbSize];
                    if (readExactNumberOfBytes(binPart, 0, fbSize) == false) {
                        Logger.defaultLogger.log("ccl.error", "Could not read {0} binary bytes", fbSize);
                        throw new IOException("Could not read Frame Binary");
                    } else {
                        fbw.setMessageBinary(binPart);
                    }
                }
            }
            m_multiplexer.processFrame(fb);
        } catch (IOException exc) {
            Logger.defaultLogger.logThrown(exc);
            throw exc;
        }
    }

    /**
     * The new size is the current size plus nMinAmount plus 2 KB of headroom, rounded up to a
     * multiple of 4 KB; then the first nAmountUsed bytes are copied over. readTCP passes 0 because
     * it reads the body only after growing, so nothing needs to be kept.
     */
    private void growTCPBuffer(int nMinAmount, int nAmountUsed) {
        final int TWO_KBYTES = 2048;
        int currentSize = m_nSizeBufferTCP;
        int amountNeeded = currentSize + nMinAmount;

        amountNeeded += TWO_KBYTES;

        // round up to a multiple of 4K
        final int AMOUNT_BLOCK = 4096;
        // Integer round-up: 12048 becomes (12048 + 4095) / 4096 * 4096 = 3 * 4096 = 12288.
        amountNeeded = (amountNeeded + AMOUNT_BLOCK - 1) / AMOUNT_BLOCK * AMOUNT_BLOCK;

        byte[] newBuffer = new byte[amountNeeded];

        // update buffer size
        m_nSizeBufferTCP = amountNeeded;
        Logger.defaultLogger.log("ccl.debug", "TCP buffer size increased to {0}", m_nSizeBufferTCP);

        System.arraycopy(m_bufferTCP, 0, newBuffer, 0, nAmountUsed);

        m_bufferTCP = newBuffer;
    }

    /**
     * Makes one GET for this multiplexer and passes the body to processResponse. It returns false
     * without any request while the multiplexer id is empty. A non-200 status or an I/O error
     * returns false after a 2 second pause. A 200 returns true even with an empty body, so run()
     * polls again after about 10 ms.
     */
    private boolean get() {
        boolean bSucceeded = false;
        String strId = getMultiplexerId();
        if (!StringUtil.isNotEmpty(strId)) {
            return false;
        }
        String strURL = makePluginURL(CommThread.RequestType.recv, strId, m_connectionParams);

        int nLastReceivedSequenceId = m_multiplexer.getLastFrameSeqRcvd();
        // Acknowledges received frames by appending the last received sequence id, but only when
        // it is newer than the last acked one. The id is marked as acked before the request is
        // sent, so later polls carry it only once a newer frame arrives. Example: received 42 and
        // acked 40 gives .../ackseq=42.
        if (nLastReceivedSequenceId > m_multiplexer.getLastSeqIdAcked()) {
            m_multiplexer.setLastSeqIdAcked(nLastReceivedSequenceId);
            strURL = strURL + "/ackseq=" + String.valueOf(nLastReceivedSequenceId);
        }

        Logger.defaultLogger.log("ccl.recv_thread", "Starting GET from {0}", strURL);
        try {
            HttpGet httpRequest = new HttpGet(strURL);
            HttpResponse httpResponse = ApacheInstrumentation.execute((HttpClient) m_httpClient, httpRequest);

            byte[] pByteArrayContent = null;
            StatusLine status = httpResponse.getStatusLine();
            Logger.defaultLogger.log((status.getStatusCode() == HttpStatus.SC_OK ? "ccl.debug" : "ccl.error"), "GET completed: {0} -- url={1}", status, strURL);
            HttpEntity entity = httpResponse.getEntity();
            if (status.getStatusCode() != HttpStatus.SC_OK) {
                if (entity != null) {
                    // Consumes the error body so the client can reuse its connection.
                    EntityUtils.consume(entity);
                }
                Sleeper.sleepFully(2000);
            } else {
                bSucceeded = true;

                if (entity != null) {
                    pByteArrayContent = EntityUtils.toByteArray(entity);
                }
            }

            if (pByteArrayContent == null || pByteArrayContent.length <= 0) {
                Logger.defaultLogger.log("ccl.warning", "GET response is empty. status={0} -- url={1}", status, strURL);
                return bSucceeded;
            }
            Logger.defaultLogger.log("ccl.recv_thread", "Response: {0} bytes : {1}", pByteArrayContent.length,
                    new String(pByteArrayContent, 0, Math.min(512, pByteArrayContent.length), "UTF-8"));

            processResponse(pByteArrayContent);
        } catch (IOException e) {
            Logger.defaultLogger.logThrown(e);
            Sleeper.sleepFully(2000);
        }
        return bSucceeded;
    }

    /**
     * Turns a stream of compressed blocks into plain bytes. Each block is a 4-byte big-endian
     * compressed length, a 4-byte big-endian uncompressed length, then the compressed bytes. These
     * are inflated in one step into outBuf and served from there until used up. The source is read
     * through the protected in field directly.
     */
    public class CompressedBlockInputStream extends BufferedInputStream {
        /**
         * Reused across blocks and reallocated only when a larger compressed block arrives.
         */
        private byte[] inBuf = null;
        private int inLength = 0;

        /**
         * Decoded bytes of the current block; outOffs is the next byte to hand out and outLength
         * the block's size, so outOffs >= outLength means a new block must be read.
         */
        private byte[] outBuf = null;
        private int outOffs = 0;
        private int outLength = 0;

        private Inflater inflater = null;

        public CompressedBlockInputStream(InputStream in) throws IOException {
            super(in);
            inflater = new Inflater();
        }

        private void readAndDecompress() throws IOException {
            int b1, b2, b3, b4;

            b1 = in.read();
            b2 = in.read();
            b3 = in.read();
            b4 = in.read();
            // If any of the four reads returned -1, the OR is negative, which catches end of
            // stream inside the length field.
            if ((b1 | b2 | b3 | b4) < 0) {
                Logger.defaultLogger.log("ccl.error", "{0} CompressedBlockInputStream::readAndDecompress() Error - received invalid compressed size", getId());
                throw new IOException();
            }
            // Big-endian assembly: the bytes 00 00 01 00 give 256.
            inLength = (((b1 << 24) + (b2 << 16) + (b3 << 8) + (b4 << 0)));
            Logger.defaultLogger.log("ccl.debug", "########### Received compressed size: {0}", inLength);

            b1 = in.read();
            b2 = in.read();
            b3 = in.read();
            b4 = in.read();
            if ((b1 | b2 | b3 | b4) < 0) {
                Logger.defaultLogger.log("ccl.error", "{0} CompressedBlockInputStream::readAndDecompress() Error - received invalid uncompressed size", getId());
                throw new IOException();
            }
            outLength = (((b1 << 24) + (b2 << 16) + (b3 << 8) + (b4 << 0)));
            Logger.defaultLogger.log("ccl.debug", "########### Received uncompressed size: {0}", outLength);

            if (inBuf == null || inLength > inBuf.length) {
                inBuf = new byte[inLength];
            }

            if (outBuf == null || outLength > outBuf.length) {
                outBuf = new byte[outLength];
            }

            // fill inBuf
            int n, nOffset = 0;

            // Loops because a single read may return fewer bytes than requested; end of stream in
            // the middle of a block is an error.
            while (nOffset < inLength) {
                if ((n = in.read(inBuf, nOffset, inLength - nOffset)) == -1)
                    throw new IOException();

                nOffset += n;
            }

            inflater.setInput(inBuf, 0, inLength);
            try {
                inflater.inflate(outBuf);
            } catch (DataFormatException ex) {
                throw new IOException("Data format exception - " + ex.getMessage());
            }
            // Reset readies the inflater for the next block, so each block must be a complete,
            // independent compressed stream.
            inflater.reset();

            outOffs = 0;
        }

        @Override
        public synchronized int read() throws IOException {
            // Starts a new block when the current one is used up. Any failure, end of stream
            // included, is reported as -1 instead of being thrown.
            if (outOffs >= outLength) // if at end of current output buffer
            {
                try {
                    readAndDecompress();
                } catch (IOException ex) {
                    return -1;
                }

            }

            // Masks to 0..255 so byte values above 127 do not come back as negative numbers that
            // callers would take for end of stream.
            return ((int) this.outBuf[outOffs++] & 0xFF);
        }

        @Override
        public synchronized int read(byte[] b, int nOffs, int nLength) throws IOException {
            // Copies decoded bytes across block boundaries until nLength bytes are delivered.
            int nTotalRead = 0;
            int n;

            while (nTotalRead < nLength) {
                if (outOffs >= outLength) {
                    try {
                        // Once some bytes are delivered, stops instead of blocking on a new block
                        // header when the source has nothing waiting.
                        if (nTotalRead > 0 && in.available() == 0)
                            break;

                        readAndDecompress();
                    } catch (IOException ex) {
                        // A failed block read ends the call with the count copied so far, or with
                        // -1 if nothing was copied, which keeps the InputStream end-of-stream
                        // contract.
                        return nTotalRead == 0 ? -1 : nTotalRead;
                    }
                }

                // Takes the smaller of what is left in the block and what the caller still wants.
                n = Math.min(outLength - outOffs, (nLength - nTotalRead));

                System.arraycopy(outBuf, outOffs, b, nOffs + nTotalRead, n);

                outOffs += n;
                nTotalRead += n;
            }

            return nTotalRead;
        }

        @Override
        public int available() throws IOException {
            // Sum of the decoded bytes left in the current block and the bytes waiting in the
            // source stream.
            return (outLength - outOffs + in.available());
        }
    }

}
