/*
 * Keeps an estimate, on its own thread, of how far the server clock is from the local clock. run()
 * calls doGetServerTime, which posts a get_servertime command carrying the local send time;
 * analyseResult then reads the server's reply and computes the offset. run() decides whether to
 * accept each value, retry soon or wait the configured interval. The accepted offset goes into a
 * volatile field that other threads read through getTimeOffsetWithServer.
 */
package daldario.atlas3ccl.protocol;

import com.newrelic.agent.android.instrumentation.ApacheInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;

import daldario.log.Logger;
import daldario.atlas3ccl.ConnectionParams;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.ContentEncodingHttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

@Instrumented
public class TimeMonitor extends CommThread {
    /**
     * Marks the absence of a usable offset; a computed result equal to it would be treated as a
     * failure.
     */
    public static final long OFFSET_INVALID = -9999999999L;
    private int m_nGetServerTimeFreqMs;
    private final ContentEncodingHttpClient m_httpClient;

    /**
     * Counts retries in a row, shared by the failure path and the large-change path, and reset
     * once a value is accepted.
     */
    private int m_nTries = 0;
    /**
     * Written by this thread and read by callers on other threads, hence volatile; it stays 0
     * until the first value is accepted.
     */
    private volatile long m_lTimeOffsetWithServer = 0;

    /**
     * Builds its own HTTP client with the same timeouts as the receiver, but without the HTTP/1.0
     * option.
     */
    TimeMonitor(ConnectionParams connectionParams, Multiplexer multiplexer) {
        super(connectionParams, multiplexer);
        m_nGetServerTimeFreqMs = connectionParams.getServerTimeFreq();
        m_httpClient = new ContentEncodingHttpClient();
        HttpParams params = m_httpClient.getParams();
        params.setParameter(CoreConnectionPNames.SO_TIMEOUT, m_connectionParams.getHTTP_Timeout());
        params.setParameter(CoreConnectionPNames.TCP_NODELAY, true);
        params.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, m_connectionParams.getHTTPConnectTimeout());
        params.setParameter(CoreConnectionPNames.STALE_CONNECTION_CHECK, false);

        m_httpClient.setParams(params);
    }

    //Returns offset with server - in milliseconds
    public long getTimeOffsetWithServer() {
        return m_lTimeOffsetWithServer;
    }

    //returns offset with server - in milliseconds - OFFSET_INVALID if invalid
    private long doGetServerTime() throws InterruptedException {
        String strURL = makePluginURL(CommThread.RequestType.getservertime, "-1", m_connectionParams);
        Object[][] rawfields = {{"clt_ts", System.currentTimeMillis()}};
        AtlasMessage atlasMsg = new AtlasMessage("cmd.get_servertime", rawfields, "-1", "-1");
        Tid tid = Tid.generateTid();
        atlasMsg.getMsg().getHeader().setTransactionId(tid);

        Frame frm = new Frame();
        frm.addMessage(atlasMsg.getMsg());
        String strToPost = "";
        try {
            strToPost = frm.serialize();
        } catch (IOException e) {
            Logger.defaultLogger.logThrown(e);
        }

        // check if there is a POST to do
        if (strToPost.length() == 0) {
            Logger.defaultLogger.log("ccl.warning", "Nothing to post. Abort.");
            return OFFSET_INVALID;
        }
        // we post
        long lOffset = OFFSET_INVALID;
        try {
            StringEntity strEntity = new StringEntity(strToPost, "UTF-8");
            HttpPost httpRequest = new HttpPost(strURL);
            httpRequest.setEntity(strEntity);
            HttpResponse resp = ApacheInstrumentation.execute((HttpClient) m_httpClient, httpRequest);
            HttpEntity entityResp = resp.getEntity();
            byte[] pByteArrayContent = null;
            StatusLine status = resp.getStatusLine();
            int statusCode = status.getStatusCode();
            if (statusCode == HttpStatus.SC_OK && entityResp != null) { // POST successful
                // got POST response from web-service
                pByteArrayContent = EntityUtils.toByteArray(entityResp);
            } else // POST failure
            {
                if (Logger.defaultLogger.isLoggable("ccl.warning")) {
                    Object[] objs = {1, statusCode, entityResp, strURL};
                    Logger.defaultLogger.log("ccl.warning", "POST attempt #{0} - HTTP response status code = {1} -- entity_resp={2} -- url={3}", objs);
                }
                // Consumes the error body so the connection can be reused.
                EntityUtils.consume(entityResp);
            }
            // loger de resultat ...
            Object[] objs = {status, strURL};
            Logger.defaultLogger.log("ccl.debug", "POST " + (statusCode == HttpStatus.SC_OK ? "success" : "error") + "http-status={0} -- url={1}", objs);
            if (pByteArrayContent != null && pByteArrayContent.length > 0) {
                lOffset = analyseResult(pByteArrayContent);
            } else {
                Logger.defaultLogger.log("ccl.warning", "Post response is empty. status={0} -- url={1}", status, strURL);
            }
        } catch (IOException exc) {
            Object[] objs = {exc.getMessage(), strURL};
            Logger.defaultLogger.log("ccl.warning", exc, "Got exception msg = {0} -- url={1}", objs);
        }
        return lOffset;
    }

    private long analyseResult(byte[] pByteArrayContent) throws IOException, InterruptedException {
        // Captured before logging and parsing so that their time does not inflate the measured
        // round trip.
        long Response_Time = System.currentTimeMillis(); // record current time as soon as possible.
        Logger.defaultLogger.log("ccl.timemonitor_thread", "Received GetServerTime response: {0}", new String(pByteArrayContent, "UTF-8"));
        List<FrameBase> frames = parseFrames(pByteArrayContent);
        // Only the first frame, and within it only the first message, is used; any extra ones are
        // logged and ignored.
        if (frames.size() > 1) {
            Logger.defaultLogger.log("ccl.warning", "More than one frame in the received response: {0}", new String(pByteArrayContent, "UTF-8"));
        }
        Iterator<FrameBase> fi = frames.iterator();
        long offset = OFFSET_INVALID;
        if (fi.hasNext()) {
            FrameBase fb = fi.next();
            // Anything other than a Frame, or null, gives no offset.
            if (fb == null || !(fb instanceof Frame)) {
                Logger.defaultLogger.log("ccl.error", "Invalid or null frame found in the received response: {0}", new String(pByteArrayContent, "UTF-8"));
                return OFFSET_INVALID;
            }
            Frame frame = (Frame) fb;
            List<Message> messages = frame.getMessages();
            Iterator<Message> mi = messages.iterator();
            if (messages.size() > 1) {
                Logger.defaultLogger.log("ccl.warning", "More than one message in the frame in the received response: {0}", new String(pByteArrayContent, "UTF-8"));
            }
            if (mi.hasNext()) {
                Message msg = mi.next();
                if (msg.getHeader().getHandlingTarget() == MessageHeader.HandlingTarget.HT_ATLAS) {
                    AtlasMessage atlasMsg = new AtlasMessage(msg);
                    if ("result.get_servertime".equals(atlasMsg.getMessageName())) {
                        Result result = atlasMsg.getResult();
                        if (result.isSuccess()) {
                            long lClientTime = atlasMsg.getFieldAsLong("clt_ts");
                            long lServerTime = atlasMsg.getFieldAsLong("svr_ts");
                            // Assumes the server stamped svr_ts halfway through the round trip;
                            // the division truncates. Example: sent at 1000, reply at 1200 and
                            // svr_ts 5100 give 5100 + 100 - 1200 = 4000, so the server clock is
                            // 4000 ms ahead.
                            offset = lServerTime + ((Response_Time - lClientTime) / 2) - Response_Time;
                            Logger.defaultLogger.log("ccl.timemonitor_thread", "getservertime returned offset of {0} ms", offset);
                        }
                    } else {
                        Logger.defaultLogger.log("ccl.error", "Unexpected message in the received response: {0}", new String(pByteArrayContent, "UTF-8"));
                    }
                } else {
                    Logger.defaultLogger.log("ccl.error", "Invalid message found in the received response: {0}", new String(pByteArrayContent, "UTF-8"));
                }
            } else {
                Logger.defaultLogger.log("ccl.error", "No message found in the received response: {0}", new String(pByteArrayContent, "UTF-8"));
            }
        } else {
            Logger.defaultLogger.log("ccl.error", "No frame found in the received response: {0}", new String(pByteArrayContent, "UTF-8"));
        }
        return offset;
    }

    @Override
    public void run() {
        long amount2Wait = 0;

        // A frequency of 0 disables the thread: run returns at once and the offset stays 0.
        if (m_nGetServerTimeFreqMs == 0) {
            Logger.defaultLogger.log("ccl.timemonitor_thread", "Server Time Interval is 0 - no server time requests will be issued");
            return;
        }

        Logger.defaultLogger.log("ccl.timemonitor_thread", "Starting TimeMonitor thread.");
        m_arQuit.set(false);
        amount2Wait = m_nGetServerTimeFreqMs;
        while (!m_arQuit.get()) {
            try {
                while (!m_arQuit.get()) {
                    // The retry paths below raise this signal after a one-second pause so the next
                    // request comes sooner; clearing it after each wake means one raise yields one
                    // request.
                    m_signalSend.await(amount2Wait);
                    m_signalSend.clear();

                    long lichSrv_ServerTimeOffset_tmp = doGetServerTime();
                    // Failures are retried up to 100 times in a row. After that no raise happens,
                    // so the loop waits the current interval, and m_nTries stays at 100 until a
                    // value is accepted.
                    if (lichSrv_ServerTimeOffset_tmp == OFFSET_INVALID) {
                        Logger.defaultLogger.log("ccl.warning", "getservertime failed");
                        if (m_nTries < 100) {
                            ++m_nTries;
                            Logger.defaultLogger.log("ccl.warning", "re-requesting Time Offset, tries = {0}", m_nTries);
                            Thread.sleep(1000);
                            m_signalSend.raise();
                        }
                    } else if ((Math.abs(lichSrv_ServerTimeOffset_tmp - m_lTimeOffsetWithServer) > 100) && (m_nTries < 4)) {
                        ++m_nTries;
                        Logger.defaultLogger.log("ccl.warning", "Time Offset changed by {0} ms - re-requesting Time Offset, tries = {1}", (lichSrv_ServerTimeOffset_tmp - m_lTimeOffsetWithServer), m_nTries);
                        Thread.sleep(1000);
                        m_signalSend.raise();
                    } else {
                        m_lTimeOffsetWithServer = lichSrv_ServerTimeOffset_tmp; // valid value, update internal variable
                        if (m_nTries > 0) {
                            // After any retries, the next check comes at a tenth of the interval;
                            // e.g. a 60000 ms frequency gives 6000 ms.
                            amount2Wait = m_nGetServerTimeFreqMs / 10; //retry in 1/10 of the time it usually takes before requesting time offset again
                            Logger.defaultLogger.log("ccl.warning", "{0} retries on getservertime; Server Time offset adjusted to : {1} ms", m_nTries, m_lTimeOffsetWithServer);
                            m_nTries = 0;
                        } else {
                            amount2Wait = m_nGetServerTimeFreqMs; // it worked right off - set amount2wait to default value
                        }
                        Logger.defaultLogger.log("ccl.timemonitor_thread", "Server Time offset adjusted to : {0} ms", m_lTimeOffsetWithServer);
                    }
                }
            } catch (ThreadDeath e) {
                throw e;
            } catch (InterruptedException e) {
                // Clears the interrupt flag and restarts the inner loop unless quit was requested;
                // amount2Wait keeps its last value.
                Thread.interrupted();
            } catch (Throwable tr) {
                Logger.defaultLogger.logThrown(tr);
            }
        }

        Logger.defaultLogger.log("ccl.timemonitor_thread", "Stopping TimeMonitor thread.");
    }
}
