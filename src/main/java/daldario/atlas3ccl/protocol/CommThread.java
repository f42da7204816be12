/*
 * Shared base for threads that talk HTTP to the plugin: it builds request URLs for send, recv and
 * getservertime calls, splits each response body into frames and hands them in order to the
 * Multiplexer. A response body is a run of frames, each a 10-byte size header, that many bytes of
 * UTF-8 JSON text and, for binary frames, a block of raw bytes. Subclasses share the quit flag and
 * the two Signals; shutdown only sets the flag and pauseThread toggles the unblocked signal.
 */
package daldario.atlas3ccl.protocol;

import daldario.atlas3ccl.ConnectionParams;
import daldario.util.ArgumentChecks;
import daldario.util.StringUtil;
import daldario.log.Logger;
import daldario.signal.Signal;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Base thread for the client side of the Atlas protocol:
 * builds request URLs, decomposes response frames and passes them to the multiplexer.
 * 
 */
abstract class CommThread extends Thread {
    protected final AtomicBoolean m_arQuit = new AtomicBoolean(false);
    protected final Signal m_signalSend = new Signal(true);
    protected final Signal m_signalUnblocked = new Signal(true);
    protected final Multiplexer m_multiplexer;
    protected final ConnectionParams m_connectionParams;

    protected enum RequestType {
        send, recv, getservertime
    }
    
    /**
     * One static counter serves every CommThread in the process, so each URL built takes the next
     * seq value, starting at 1000.
     */
    protected static final AtomicInteger s_aiUrlSeqNum = new AtomicInteger(1000);

    CommThread(ConnectionParams connectionParams, Multiplexer multiplexer) {
        m_multiplexer = multiplexer;
        m_connectionParams = connectionParams;
    }

    static String makePluginURL(RequestType requestType, String strMID, ConnectionParams params) {
        ArgumentChecks.checkNotNull(requestType, "requestType");
        ArgumentChecks.checkNotNull(params, "connectionParams");
        StringBuilder builder = new StringBuilder();
        builder.append(params.isSSL() ? "https://" : "http://");
        final String strConnectServer = params.getConnectServer();
        builder
            .append(!StringUtil.isNotEmpty(strConnectServer) ? "localhost" : strConnectServer)
            .append(":").append(params.getPort())
            .append("/atlas/").append(params.getPluginId())
            .append("/").append(requestType.name())
            .append("/");
        if (StringUtil.isNotEmpty(strMID)) {
            builder
                .append("mid=")
                .append(strMID)
                .append("/");
        }
        final int iSN = s_aiUrlSeqNum.getAndIncrement();
        builder
            .append("seq=").append(iSN);
        return builder.toString();
    }

    protected String getMultiplexerId() {
        return m_multiplexer.getMultiplexerId();
    }

    /**
     * Only sets the quit flag; the thread is neither interrupted nor joined here.
     */
    void shutdown() {
        m_arQuit.set(true);
    }


    /**
     * Frames reach the multiplexer in parse order, and once processFrame returns false the rest of
     * this response is dropped. An IOException from parsing logs the whole body as text.
     */
    protected void processResponse(byte[] responseData) {
        try {
            List<FrameBase> list = parseFrames(responseData);
            Iterator<FrameBase> iterator = list.iterator();
            boolean bContinue = true;
            while (iterator.hasNext() && bContinue) {
                FrameBase frameBase = iterator.next();
                bContinue = m_multiplexer.processFrame(frameBase);
                if (!bContinue) {
                    Logger.defaultLogger.log("ccl.error", "Frame Processing aborted for this Response");
                }
            }
        } catch (IOException e) {
            String strResponse = new String(responseData);
            Logger.defaultLogger.logThrown(e, "Error Processing response from GET or POST: {0}", strResponse);
        }
    }

    // frame size header: '[' + size digits padded with '*' + ']'
    private static final int FRAMESIZELEN = 10;

    /**
     * Reads a 10-byte header such as "[*****123]" (as FrameBase.serialize writes it) or "[123*****]",
     * which gives 123. Returns 0 when the brackets do
     * not match or the digits do not parse, and the caller treats 0 as the end. The caller
     * guarantees more than 10 bytes remain, so idx+9 is in range.
     */
    protected int getFrameSize(byte[] responseData, int idx) throws NumberFormatException, UnsupportedEncodingException {
        // An all-star header such as "[********]" leaves an empty digit string, which fails to
        // parse and yields 0.
        int frameSize = 0;
        if (responseData[idx] == (byte) '[' && responseData[idx + FRAMESIZELEN - 1] == (byte) ']') {
            String strSize;
            int idxStart = idx + 1;
            while (idxStart < idx + FRAMESIZELEN - 1 && responseData[idxStart] == (byte) '*') idxStart++;
            int idxEnd;
            for (idxEnd = idxStart; idxEnd < (idx + FRAMESIZELEN - 1); idxEnd++) {
                if (responseData[idxEnd] == (byte) '*') {
                    break;
                }
            }
            try {
                strSize = new String(Arrays.copyOfRange(responseData, idxStart, idxEnd), "UTF-8");
                frameSize = Integer.parseInt(strSize);
            } catch (NumberFormatException e) {
                Logger.defaultLogger.log("ccl.error", "Error decoding Frame size: {0}", responseData);
            }
        } else {
            String strResponse = new String(responseData, "UTF-8");
            Logger.defaultLogger.log("ccl.error", "Error parsing frame size header: {0}", strResponse);
        }
        return frameSize;
    }

    /**
     * Walks the body with idx: read a header, skip its 10 bytes, take frameSize bytes of JSON,
     * then for a FrameBinary take its binarySize raw bytes. E.g. "[******15]" plus 15 JSON bytes
     * moves idx 0, 10, 25 and yields one frame. A bad header, truncated text or binary, or
     * unparseable JSON stops the walk, and the frames parsed so far are still returned.
     */
    protected List<FrameBase> parseFrames(byte[] responseData) throws IOException {
        List<FrameBase> frames = new ArrayList<FrameBase>();
        int idx = 0;
        int dataLen = 0;
        if (responseData != null) {
            dataLen = responseData.length;
        } else {
            return frames;
        }

        // A header is read only if at least one byte follows it, so a body of 10 bytes or fewer
        // gives no frames.
        for (; idx + FRAMESIZELEN < dataLen; ) {
            String strFrameText;
            int frameSize = getFrameSize(responseData, idx);
            FrameBase frameBase = null;
            if (frameSize <= 0) {
                break;
            }
            idx += FRAMESIZELEN;
            // Written as frameSize > dataLen - idx rather than idx + frameSize > dataLen so a
            // large size cannot overflow int; the logged end position is widened to long likewise.
            if (frameSize > dataLen - idx) {
                Logger.defaultLogger.log("ccl.error", "Frame Text: Buffer Position {0} beyond last {1}", (long) idx + frameSize, dataLen);
                break;
            }
            strFrameText = new String(Arrays.copyOfRange(responseData, idx, idx + frameSize), "UTF-8");
            idx += frameSize;
            if (Logger.defaultLogger.isLoggable("ccl.debug")) {
                Logger.defaultLogger.log("ccl.debug", "Extracted frame {0} bytes: {1}{2}"
                        , frameSize, strFrameText.substring(0, Math.min(256, strFrameText.length())), frameSize > 256 ? "..." : "");
            }
            try {
                frameBase = FrameBase.fromJSON(strFrameText);

                if (frameBase instanceof FrameBinary) {
                    FrameBinary fb = (FrameBinary) frameBase;
                    int binarySize = fb.getBinarySize();
                    if (binarySize > 0) {
                        if (binarySize > dataLen - idx) {
                            Logger.defaultLogger.log("ccl.error", "Frame Binary: Buffer Position {0} beyond last {1}", (long) idx + binarySize, dataLen);
                            break;
                        }
                        idx += binarySize;
                        // idx has already moved past the binary block, so the copy takes the
                        // binarySize bytes right after the JSON text.
                        fb.setMessageBinary(Arrays.copyOfRange(responseData, idx - binarySize, idx));
                    }
                }
            } catch (IOException e) {
                Logger.defaultLogger.logThrown(e, "Error parsing frame: {0}", strFrameText);
                break;
            }
            frames.add(frameBase);
        }
        Logger.defaultLogger.log("ccl.debug", "Finished parsing frames. {0} frames parsed.", frames.size());
        return frames;

    }

    /**
     * true clears m_signalUnblocked and false raises it again.
     */
    protected void pauseThread(boolean bPause) {
        if (bPause) {
            m_signalUnblocked.clear();
        } else {
            m_signalUnblocked.raise();
        }
    }

}
