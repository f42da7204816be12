/*
 * Wraps a native conference library, the dvconference_client JNI object, in an Android bound
 * Service. Each public method calls one DVCCL_ function, turns its integer status into an
 * ErrorCode through ErrorCode.get, and throws ConferenceException for anything other than
 * DVCCL_ERROR_NONE; results are read from JniByReference out-parameters or from objects the native
 * call fills in place. The same object is the native layer's DVCCL_Callbacks receiver and routes
 * events three ways: per-client events go through clientCallbacksMap, keyed by the native client
 * reference; library-wide events go to the libCallbacks set at initialization; and audio-test and
 * wave-playback completions go into pending queues that only doCallbacks delivers. libCallbacks
 * receive nothing until initialize succeeds, and a client receives no events until createClient
 * has registered it.
 */
package com.zalsalin.voice.conferenceclient;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.IBinder;

import com.zalsalin.voice.conferenceclient.jni.dvconference_client;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * A {@link ConferenceClientService} enables use of a {@link ConferenceClientImpl}.
 *
 * The ConferenceClientService can be bound to the application from which it will be used.
 */
public class ConferenceClientService extends Service
        implements dvconference_client.DVCCL_Callbacks {

    /**
     * Returned from onBind; a component bound in the same process casts it back to LocalBinder and
     * calls getService to reach this service instance directly.
     */
    public class LocalBinder extends Binder {
        ConferenceClientService getService() {
            return ConferenceClientService.this;
        }
    }

    /**
     * Created in the constructor with this service as its callback receiver; every native
     * operation and every incoming event goes through this one object.
     */
    protected dvconference_client dvccl;
    ConnectivityManager connectivityManager;

    protected ConferenceLib.LibCallbacks libCallbacks;
    /**
     * Maps each native client reference, as written by DVCCL_CreateClient, to the callbacks given
     * to createClient; entries are added in createClient and removed in destroyClient, and every
     * read or write locks on the map itself.
     */
    protected final Map<Long, ConferenceClient.ClientCallbacks> clientCallbacksMap = new HashMap<>();
    /**
     * Holds audio-test callbacks keyed by the counter value handed to the native start call; the
     * lock on this map also guards audioTestCallbackCounter and the draining of
     * pendingAudioTestCallbacks.
     */
    protected final Map<Long, ConferenceLib.AudioTestCallback> audioTestCallbacksMap = new HashMap<>();
    /**
     * Holds the next reference to hand out. It is advanced only after a native start call
     * succeeds, so a failed start leaves it unchanged and the next attempt reuses the same number.
     */
    protected long audioTestCallbackCounter = 0L;

    /**
     * Pairs a callback reference with its result, so that a completion reported by the native
     * layer can be held until doCallbacks looks the reference up in audioTestCallbacksMap.
     */
    private class PendingAudioTestCallback
    {
        public long callbackRef;
        public ErrorCode errorCode;

        public PendingAudioTestCallback(long callbackRef, ErrorCode errorCode)
        {
            this.callbackRef = callbackRef;
            this.errorCode = errorCode;
        }
    }
    /**
     * Filled by audioTestCallback and emptied by doCallbacks; because it is a Vector, each single
     * add or clear is synchronized on its own, independent of the map lock.
     */
    private final Vector<PendingAudioTestCallback> pendingAudioTestCallbacks = new Vector<>();

    /**
     * Passed to DVCCL_SetEventhandle during initialization, and returned unchanged by
     * getEventHandle.
     */
    protected final dvconference_client.EventHandleImpl eventHandle = new dvconference_client.EventHandleImpl();

    /**
     * Uses the same scheme as audioTestCallbacksMap, for wave playback: the keys are
     * playWaveCallbackCounter values, and this map's lock also covers that counter and the drain
     * of pendingPlayWaveCallbacks.
     */
    protected final Map<Long, ConferenceLib.PlayWaveCallback> playWaveCallbacksMap = new HashMap<>();
    protected long playWaveCallbackCounter = 0L;

    /**
     * Holds a wave-playback completion, with its reference and result, until doCallbacks matches
     * it against playWaveCallbacksMap.
     */
    private class PendingPlayWaveCallback
    {
        public long callbackRef;
        public ErrorCode errorCode;

        public PendingPlayWaveCallback(long callbackRef, ErrorCode errorCode)
        {
            this.callbackRef = callbackRef;
            this.errorCode = errorCode;
        }
    }
    /**
     * Holds completions from playWaveCallback until the next doCallbacks delivers them.
     */
    private final Vector<PendingPlayWaveCallback> pendingPlayWaveCallbacks = new Vector<>();

    /**
     * Stores the context given to initialize, and only after native initialization and
     * event-handle registration have both succeeded.
     */
    protected Context libContext;

    private final IBinder binder = new LocalBinder();

    /**
     * Wraps the native handle written by DVCCL_OpenWaveFile or DVCCL_OpenWaveData. playWaveFile,
     * stopWaveFile and closeWaveFile recover the long only from this type; any other WaveHandle is
     * sent to native code as 0L.
     */
    protected class WaveHandleImpl implements ConferenceLib.WaveHandle
    {
        public long handle;

        public WaveHandleImpl(long handle)
        {
            this.handle = handle;
        }
    }

    public ConferenceClientService()
    {
        super();

        // Passes this service as the callback receiver, so the native layer's events arrive in the
        // DVCCL_Callbacks methods at the end of the class.
        dvccl = new dvconference_client( this);
    }

    @Override
    public void onDestroy()
    {
        // The shutdown status is ignored here, unlike in shutdown(), so a native failure during
        // service teardown raises no exception.
        dvccl.DVCCL_Shutdown();
    }

    @SuppressWarnings("unused")
    public void initialize(Context context, ConferenceLib.Config config) throws ConferenceException
    {
        initializeImpl(context, config, false);
    }

    void initializeImpl(Context context, ConferenceLib.Config config, boolean unittest) throws ConferenceException
    {
        // A null config is rejected before any native call, so there is nothing to undo.
        if (config == null)
        {
            throw new ConferenceException(ErrorCode.DVCCL_ERROR_NULL_PARAM);
        }

        // Native initialization must succeed before an event handle can be registered; a failure
        // here throws with nothing else changed.
        ErrorCode status = ErrorCode.get(dvccl.DVCCL_Initialize( context, config, "2.9.0"));
        if (status != ErrorCode.DVCCL_ERROR_NONE)
        {
            throw new ConferenceException(status);
        }

        status = ErrorCode.get(dvccl.DVCCL_SetEventhandle(eventHandle));
        if (status != ErrorCode.DVCCL_ERROR_NONE)
        {
            // DVCCL_Initialize has already succeeded at this point, so the library is shut down
            // again before throwing, and a failed initialize does not leave it half set up.
            dvccl.DVCCL_Shutdown();
            throw new ConferenceException(status);
        }

        // These are assigned only after both native steps succeed. Until then libCallbacks stays
        // null, and library-wide events such as deviceChangeCallback, logCallback and
        // volumeChangeCallback are dropped by their null checks.
        libContext = context;
        libCallbacks = config.callbacks;
    }

    @SuppressWarnings("unused")
    public void shutdown() throws ConferenceException
    {
        ErrorCode status = ErrorCode.get(dvccl.DVCCL_Shutdown());
        if (status != ErrorCode.DVCCL_ERROR_NONE)
        {
            throw new ConferenceException(status);
        }
    }

    @SuppressWarnings("unused")
    public ConferenceClient createClient(Context context, ConferenceClient.ClientCallbacks callbacks) throws ConferenceException
    {
        dvconference_client.JniByReference<Long> clientRef = new dvconference_client.JniByReference<>();
        // The native layer writes the new client's reference into clientRef. That value identifies
        // the client in every per-client method below and in every per-client callback.
        ErrorCode status = ErrorCode.get(dvccl.DVCCL_CreateClient( clientRef));
        if (status != ErrorCode.DVCCL_ERROR_NONE)
        {
            throw new ConferenceException(status);
        }

        // The client is built before it is registered in the map. A per-client event for this
        // reference that arrives before the put below finds no entry and is dropped.
        ConferenceClientImpl client = new ConferenceClientImpl( context, callbacks, clientRef.getVal(), this);

        synchronized (clientCallbacksMap)
        {
            // From here on, the per-client callback methods route events carrying this reference
            // to callbacks.
            clientCallbacksMap.put(clientRef.getVal(), callbacks);
        }

        return client;
    }

    @SuppressWarnings("unused")
    public Device[] getAvailableDevices() throws ConferenceException
    {
        dvconference_client.JniByReference<Device[]> devicesRef = new dvconference_client.JniByReference<>();
        ErrorCode status = ErrorCode.get(dvccl.DVCCL_GetAvailableDevices( devicesRef));
        if (status != ErrorCode.DVCCL_ERROR_NONE)
        {
            throw new ConferenceException(status);
        }

        return devicesRef.getVal();
    }

    @SuppressWarnings("unused")
    public Device getDevice(byte[] deviceId) throws ConferenceException
    {
        dvconference_client.JniByReference<Device> device = new dvconference_client.JniByReference<>();
        ErrorCode status = ErrorCode.get(dvccl.DVCCL_GetDevice( deviceId, device));
        if (status != ErrorCode.DVCCL_ERROR_NONE)
        {
            throw new ConferenceException(status);
        }
        return device.getVal();
    }

    @SuppressWarnings("unused")
    public Device getFollowedDevice(byte[] deviceId, Device.Direction direction) throws ConferenceException
    {
        dvconference_client.JniByReference<Device> device = new dvconference_client.JniByReference<>();
        // Direction is converted to its integer value with getValue before it crosses into native
        // code; setMute and getMute do the same.
        ErrorCode status = ErrorCode.get(dvccl.DVCCL_GetFollowedDevice( deviceId, direction.getValue(), device));
        if (status != ErrorCode.DVCCL_ERROR_NONE)
        {
            throw new ConferenceException(status);
        }
        return device.getVal();
    }

    @SuppressWarnings("unused")
    public Device getCurrentInputDevice() throws ConferenceException
    {
        dvconference_client.JniByReference<Device> device = new dvconference_client.JniByReference<>();
        ErrorCode status = ErrorCode.get(dvccl.DVCCL_GetCurrentInputDevice( device));
        if (status != ErrorCode.DVCCL_ERROR_NONE)
        {
            throw new ConferenceException(status);
        }
        return device.getVal();
    }

    @SuppressWarnings("unused")
    public Device getCurrentOutputDevice() throws ConferenceException
    {
        dvconference_client.JniByReference<Device> device = new dvconference_client.JniByReference<>();
        dvconference_client.JniByReference<Integer> outputFormat = new dvconference_client.JniByReference<>();
        // The native call reports the device and its output format through separate
        // out-parameters.
        ErrorCode status = ErrorCode.get(dvccl.DVCCL_GetCurrentOutputDevice( device, outputFormat));
        if (status != ErrorCode.DVCCL_ERROR_NONE)
        {
            throw new ConferenceException(status);
        }
        Device result = device.getVal();
        // The integer format is converted with Device.OutputFormat.get and written into the
        // returned device object, so callers get both values from one result.
        result.output_format = Device.OutputFormat.get(outputFormat.getVal());
        return result;
    }

    @SuppressWarnings("unused")
    public void setPreferredDevice(byte[] deviceId) throws ConferenceException
    {
        ErrorCode status = ErrorCode.get(dvccl.DVCCL_SetPreferredDevice( deviceId));
        if (status != ErrorCode.DVCCL_ERROR_NONE)
        {
            throw new ConferenceException(status);
        }
    }

    @SuppressWarnings("unused")
    public void setPreferredOutputFormat(Device.OutputFormat outputFormat) throws ConferenceException
    {
        ErrorCode status = ErrorCode.get(dvccl.DVCCL_SetPreferredOutputFormat( outputFormat.getValue()));
        if (status != ErrorCode.DVCCL_ERROR_NONE)
        {
            throw new ConferenceException(status);
        }
    }

    @SuppressWarnings("unused")
    public void startOutputTest(ConferenceLib.AudioTestCallback audioTestCallback) throws ConferenceException
    {
        synchronized(audioTestCallbacksMap)
        {
            // The current counter value is the reference the native layer later reports through
            // audioTestCallback. For example, with the counter at 0, a successful start stores {0:
            // callback} and moves the counter to 1; a failing second start then throws with the
            // counter still at 1 and nothing stored.
            ErrorCode status = ErrorCode.get(dvccl.DVCCL_StartOutputTest(audioTestCallbackCounter));
            if (status != ErrorCode.DVCCL_ERROR_NONE) {
                throw new ConferenceException(status);
            }

            audioTestCallbacksMap.put(audioTestCallbackCounter, audioTestCallback);
            // The counter is incremented inside the map lock, so two concurrent starts cannot hand
            // out the same reference.
            audioTestCallbackCounter++;
        }
    }

    @SuppressWarnings("unused")
    public void stopOutputTest() throws ConferenceException
    {
        ErrorCode status = ErrorCode.get(dvccl.DVCCL_StopOutputTest());
        if (status != ErrorCode.DVCCL_ERROR_NONE)
        {
            throw new ConferenceException(status);
        }
    }

    @SuppressWarnings("unused")
    public void startInputTestRecord(ConferenceLib.AudioTestCallback audioTestCallback) throws ConferenceException
    {
        synchronized(audioTestCallbacksMap)
        {
            // Uses the same registration as startOutputTest; output, record and play tests share
            // one counter and one map, so their references never overlap.
            ErrorCode status = ErrorCode.get(dvccl.DVCCL_StartInputTest_Record(audioTestCallbackCounter));
            if (status != ErrorCode.DVCCL_ERROR_NONE) {
                throw new ConferenceException(status);
            }

            audioTestCallbacksMap.put(audioTestCallbackCounter, audioTestCallback);
            audioTestCallbackCounter++;
        }
    }

    @SuppressWarnings("unused")
    public void startInputTestPlay(ConferenceLib.AudioTestCallback audioTestCallback) throws ConferenceException
    {
        synchronized(audioTestCallbacksMap)
        {
            // Registers the play half of the input test exactly as the record half does, under a
            // fresh reference.
            ErrorCode status = ErrorCode.get(dvccl.DVCCL_StartInputTest_Play(audioTestCallbackCounter));
            if (status != ErrorCode.DVCCL_ERROR_NONE) {
                throw new ConferenceException(status);
            }

            audioTestCallbacksMap.put(audioTestCallbackCounter, audioTestCallback);
            audioTestCallbackCounter++;
        }
    }

    @SuppressWarnings("unused")
    public void stopInputTest() throws ConferenceException
    {
        ErrorCode status = ErrorCode.get(dvccl.DVCCL_StopInputTest());
        if (status != ErrorCode.DVCCL_ERROR_NONE)
        {
            throw new ConferenceException(status);
        }
    }

    @SuppressWarnings("unused")
    public ConferenceLib.WaveHandle openWaveFile(String fileName) throws ConferenceException
    {
        dvconference_client.JniByReference<Long> waveHandle = new dvconference_client.JniByReference<>();
        // The native layer fills waveHandle; the long is wrapped so that later calls can recover
        // it from WaveHandleImpl.
        ErrorCode status = ErrorCode.get(dvccl.DVCCL_OpenWaveFile(fileName, waveHandle));
        if (status != ErrorCode.DVCCL_ERROR_NONE)
        {
            throw new ConferenceException(status);
        }

        return new WaveHandleImpl(waveHandle.getVal());
    }

    @SuppressWarnings("unused")
    public ConferenceLib.WaveHandle openWaveData(byte[] data) throws ConferenceException
    {
        dvconference_client.JniByReference<Long> waveHandle = new dvconference_client.JniByReference<>();
        // Works like openWaveFile, except that the wave content comes from the byte array rather
        // than a named file.
        ErrorCode status = ErrorCode.get(dvccl.DVCCL_OpenWaveData(data, waveHandle));
        if (status != ErrorCode.DVCCL_ERROR_NONE)
        {
            throw new ConferenceException(status);
        }

        return new WaveHandleImpl(waveHandle.getVal());
    }

    @SuppressWarnings("unused")
    public void playWaveFile(ConferenceLib.WaveHandle waveHandle, float volume, ConferenceLib.PlayWaveCallback playWaveCallback) throws ConferenceException
    {
        // A null handle, or a WaveHandle not created by this service, is sent to native code as
        // 0L; the status that comes back decides whether this method throws.
        long waveHnd = waveHandle != null
                ? ((waveHandle instanceof WaveHandleImpl) ? ((WaveHandleImpl)waveHandle).handle : 0L)
                : 0L;

        synchronized(playWaveCallbacksMap)
        {
            // playWaveCallbackCounter is the reference later reported through playWaveCallback. As
            // with audio tests, it is stored and advanced only after a successful start.
            ErrorCode status = ErrorCode.get(dvccl.DVCCL_PlayWaveFile( waveHnd, volume, playWaveCallbackCounter));
            if (status != ErrorCode.DVCCL_ERROR_NONE)
            {
                throw new ConferenceException(status);
            }

            playWaveCallbacksMap.put(playWaveCallbackCounter, playWaveCallback);
            playWaveCallbackCounter++;
        }
    }

    @SuppressWarnings("unused")
    public void stopWaveFile(ConferenceLib.WaveHandle waveHandle) throws ConferenceException
    {
        // Resolves the handle the same way as playWaveFile: null or foreign handles become 0L.
        long waveHnd = waveHandle != null ? ((waveHandle instanceof WaveHandleImpl) ? ((WaveHandleImpl)waveHandle).handle : 0L) : 0L;

        ErrorCode status = ErrorCode.get(dvccl.DVCCL_StopWaveFile( waveHnd));
        if (status != ErrorCode.DVCCL_ERROR_NONE)
        {
            throw new ConferenceException(status);
        }
    }

    @SuppressWarnings("unused")
    public void closeWaveFile(ConferenceLib.WaveHandle waveHandle) throws ConferenceException
    {
        // Resolves the handle the same way as playWaveFile before asking native code to close it.
        long waveHnd = waveHandle != null ? ((waveHandle instanceof WaveHandleImpl) ? ((WaveHandleImpl)waveHandle).handle : 0L) : 0L;

        ErrorCode status = ErrorCode.get(dvccl.DVCCL_CloseWaveFile( waveHnd));
        if (status != ErrorCode.DVCCL_ERROR_NONE)
        {
            throw new ConferenceException(status);
        }
    }

    @SuppressWarnings("unused")
    public void doCallbacks() throws ConferenceException
    {
        // The native dispatch runs first. If it fails, this method throws, and both pending queues
        // keep their entries until a later call succeeds.
        ErrorCode status = ErrorCode.get(dvccl.DVCCL_DoCallbacks());
        if (status != ErrorCode.DVCCL_ERROR_NONE)
        {
            throw new ConferenceException(status);
        }

        // Queued audio-test completions are delivered on the caller's thread while the map lock is
        // held. A reference with no registered callback is skipped, and the queue is cleared after
        // the loop.
        synchronized(audioTestCallbacksMap)
        {
            // Do the pending AudioTestCallbacks
            for (PendingAudioTestCallback cb : pendingAudioTestCallbacks)
            {
                // The map entry is only read, so the callback stays registered under its reference
                // after delivery.
                ConferenceLib.AudioTestCallback callback = audioTestCallbacksMap.get(cb.callbackRef);
                if (callback != null)
                {
                    callback.audioTestCallback(cb.errorCode);
                }
            }
            pendingAudioTestCallbacks.clear();
        }

        // Wave-playback completions are delivered the same way, after all the audio-test
        // completions of this pass.
        synchronized(playWaveCallbacksMap)
        {
            // Do the pending PlayWaveCallbacks
            for (PendingPlayWaveCallback cb : pendingPlayWaveCallbacks)
            {
                ConferenceLib.PlayWaveCallback callback = playWaveCallbacksMap.get(cb.callbackRef);
                if (callback != null)
                {
                    callback.playWaveCallback(cb.errorCode);
                }
            }
            pendingPlayWaveCallbacks.clear();
        }
    }

    @SuppressWarnings("unused")
    public ConferenceLib.EventHandle getEventHandle() throws ConferenceException
    {
        // Returns the same object that initializeImpl registered with the native layer.
        return eventHandle;
    }

    @SuppressWarnings("unused")
    public void setAudioLoggingLength(int lengthSec) throws ConferenceException
    {
        ErrorCode status = ErrorCode.get(dvccl.DVCCL_SetAudioLoggingLength( lengthSec));
        if (status != ErrorCode.DVCCL_ERROR_NONE)
        {
            throw new ConferenceException(status);
        }
    }

    @SuppressWarnings("unused")
    public int getAudioLoggingLength() throws ConferenceException
    {
        dvconference_client.JniByReference<Integer> lengthSec = new dvconference_client.JniByReference<>();
        ErrorCode status = ErrorCode.get(dvccl.DVCCL_GetAudioLoggingLength( lengthSec));
        if (status != ErrorCode.DVCCL_ERROR_NONE)
        {
            throw new ConferenceException(status);
        }
        return lengthSec.getVal();
    }

    @SuppressWarnings("unused")
    public StateDumpFile[] createStateDump() throws ConferenceException
    {
        // Delegates to the per-client overload with clientRef 0L.
        return createStateDump(0L);
    }

    @SuppressWarnings("unused")
    public String createStateDumpBase64() throws ConferenceException
    {
        // Delegates to the per-client overload with clientRef 0L, returning the dump as a single
        // string.
        return createStateDumpBase64(0L);
    }

    @SuppressWarnings("unused")
    public void pauseAudio() throws ConferenceException
    {
        ErrorCode status = ErrorCode.get(dvccl.DVCCL_PauseAudio());

        if (status != ErrorCode.DVCCL_ERROR_NONE)
        {
            throw new ConferenceException(status);
        }
    }

    @SuppressWarnings("unused")
    public void resumeAudio() throws ConferenceException
    {
        ErrorCode status = ErrorCode.get(dvccl.DVCCL_ResumeAudio());

        if (status != ErrorCode.DVCCL_ERROR_NONE)
        {
            throw new ConferenceException(status);
        }
    }

    @SuppressWarnings("unused")
    public String getVersion()
    {
        return dvccl.DVCCL_GetVersion();
    }

    @SuppressWarnings("unused")
    public String getBuildNumber()
    {
        return dvccl.DVCCL_GetBuildNumber();
    }

    @SuppressWarnings("unused")
    public String getBuildString()
    {
        return dvccl.DVCCL_GetBuildString();
    }

    @SuppressWarnings("unused")
    public AudioStats getAudioStats() throws ConferenceException
    {
        AudioStats audioStats = new AudioStats();
        // The native layer fills the fields of the supplied AudioStats object, which is returned
        // only on success.
        ErrorCode status = ErrorCode.get(dvccl.DVCCL_GetAudioStats( audioStats));
        if (status != ErrorCode.DVCCL_ERROR_NONE)
        {
            throw new ConferenceException(status);
        }
        return audioStats;
    }

    @SuppressWarnings("unused")
    public void setDeviceDatabase(byte[] contents) throws ConferenceException
    {
        try
        {
            ErrorCode status = ErrorCode.get(dvccl.DVCCL_SetDeviceDatabase(contents));
            if (status != ErrorCode.DVCCL_ERROR_NONE)
            {
                throw new ConferenceException(status);
            }
        }
        catch (IllegalArgumentException e)
        {
            // An IllegalArgumentException raised anywhere in the try block, including in the
            // native call, is reported as DVCCL_ERROR_INVALID_PARAM, so callers only ever handle
            // ConferenceException.
            throw new ConferenceException(ErrorCode.DVCCL_ERROR_INVALID_PARAM);
        }
    }

    public int[] getDeviceDatabaseVersion() throws ConferenceException
    {
        try {
            dvconference_client.JniByReference<Integer> majorNum = new dvconference_client.JniByReference<>();
            dvconference_client.JniByReference<Integer> minorNum = new dvconference_client.JniByReference<>();
            dvconference_client.JniByReference<Integer> fixNum = new dvconference_client.JniByReference<>();
            ErrorCode status = ErrorCode.get(dvccl.DVCCL_GetDeviceDatabaseVersion(majorNum, minorNum, fixNum));
            if (status != ErrorCode.DVCCL_ERROR_NONE) {
                throw new ConferenceException(status);
            }
            // The result is always three elements in the order major, minor, fix, each read from
            // its own out-parameter.
            return new int[]{majorNum.getVal(), minorNum.getVal(), fixNum.getVal()};
        }
        catch (IllegalArgumentException e)
        {
            // Uses the same IllegalArgumentException mapping as setDeviceDatabase.
            throw new ConferenceException(ErrorCode.DVCCL_ERROR_INVALID_PARAM);
        }
    }

    @SuppressWarnings("unused")
    public void destroyClient(long clientRef) throws ConferenceException
    {
        synchronized(clientCallbacksMap)
        {
            // The client is unregistered before the native destroy, so events for this reference
            // are dropped from now on, even if DVCCL_DestroyClient then fails and this method
            // throws.
            clientCallbacksMap.remove(clientRef);
        }

        ErrorCode status = ErrorCode.get(dvccl.DVCCL_DestroyClient(clientRef));
        if (status != ErrorCode.DVCCL_ERROR_NONE)
        {
            throw new ConferenceException(status);
        }
    }

    @SuppressWarnings("unused")
    public void joinConference(long clientRef, ConferenceClient.ConferenceConfig config) throws ConferenceException
    {
        ErrorCode status = ErrorCode.get(dvccl.DVCCL_JoinConference(clientRef, config));
        if (status != ErrorCode.DVCCL_ERROR_NONE)
        {
            throw new ConferenceException(status);
        }
    }

    @SuppressWarnings("unused")
    public void leaveConference(long clientRef) throws ConferenceException
    {
        ErrorCode status = ErrorCode.get(dvccl.DVCCL_LeaveConference( clientRef));
        if (status != ErrorCode.DVCCL_ERROR_NONE)
        {
            throw new ConferenceException(status);
        }
    }

    @SuppressWarnings("unused")
    public long sendSipInfoRequest(long clientRef, String content, String contentType) throws ConferenceException
    {
        dvconference_client.JniByReference<Long> requestId = new dvconference_client.JniByReference<>();
        // The native layer fills requestId with a value that is returned to the caller as is.
        ErrorCode status = ErrorCode.get(dvccl.DVCCL_SendSipInfoRequest(clientRef, requestId, content, contentType));
        if (status != ErrorCode.DVCCL_ERROR_NONE)
        {
            throw new ConferenceException(status);
        }

        return requestId.getVal();
    }

    @SuppressWarnings("unused")
    public void sendOutOfBandDtmf(long clientRef, String digit, int durationMs) throws ConferenceException
    {
        ErrorCode status = ErrorCode.get(dvccl.DVCCL_SendOutOfBandDtmf( clientRef, digit, durationMs));
        if (status != ErrorCode.DVCCL_ERROR_NONE)
        {
            throw new ConferenceException(status);
        }
    }

    @SuppressWarnings("unused")
    public void setDownlinkMinimumLatency(long clientRef, int minLatencyMs) throws ConferenceException
    {
        ErrorCode status = ErrorCode.get(dvccl.DVCCL_SetDownlinkMinimumLatency( clientRef, minLatencyMs));
        if (status != ErrorCode.DVCCL_ERROR_NONE)
        {
            throw new ConferenceException(status);
        }
    }

    @SuppressWarnings("unused")
    public int getDownlinkMinimumLatency(long clientRef) throws ConferenceException
    {
        dvconference_client.JniByReference<Integer> minLatencyMs = new dvconference_client.JniByReference<>();
        ErrorCode status = ErrorCode.get(dvccl.DVCCL_GetDownlinkMinimumLatency(clientRef, minLatencyMs));
        if (status != ErrorCode.DVCCL_ERROR_NONE)
        {
            throw new ConferenceException(status);
        }
        return minLatencyMs.getVal();
    }

    @SuppressWarnings("unused")
    public ConferenceClient.ClientStats getClientStats(long clientRef) throws ConferenceException
    {
        ConferenceClient.ClientStats clientStats = new ConferenceClient.ClientStats();
        // The native layer fills the supplied ClientStats in place, as getAudioStats does with
        // AudioStats.
        ErrorCode status = ErrorCode.get(dvccl.DVCCL_GetClientStats(clientRef, clientStats));
        if (status != ErrorCode.DVCCL_ERROR_NONE)
        {
            throw new ConferenceException(status);
        }
        return clientStats;
    }

    @SuppressWarnings("unused")
    public ConferenceClient.TalkingLevel[] getTalkingLevels(long clientRef) throws ConferenceException
    {
        dvconference_client.JniByReference<ConferenceClient.TalkingLevel[]> talkingLevels = new dvconference_client.JniByReference<>();
        // The native layer supplies the whole TalkingLevel array through the out-parameter, and it
        // is returned as received.
        ErrorCode status = ErrorCode.get(dvccl.DVCCL_GetTalkingLevels(clientRef, talkingLevels));
        if (status != ErrorCode.DVCCL_ERROR_NONE)
        {
            throw new ConferenceException(status);
        }
        return talkingLevels.getVal();
    }

    @SuppressWarnings("unused")
    public void setMute(long clientRef, Device.Direction direction, boolean mute) throws ConferenceException
    {
        ErrorCode status = ErrorCode.get(dvccl.DVCCL_SetMute( clientRef, direction.getValue(), mute));
        if (status != ErrorCode.DVCCL_ERROR_NONE)
        {
            throw new ConferenceException(status);
        }
    }

    @SuppressWarnings("unused")
    public boolean getMute(long clientRef, Device.Direction direction) throws ConferenceException
    {
        dvconference_client.JniByReference<Boolean> mute = new dvconference_client.JniByReference<>();
        // The mute flag comes back through a Boolean out-parameter and is unboxed on return.
        ErrorCode status = ErrorCode.get(dvccl.DVCCL_GetMute( clientRef, direction.getValue(), mute));
        if (status != ErrorCode.DVCCL_ERROR_NONE)
        {
            throw new ConferenceException(status);
        }
        return mute.getVal();
    }

    @SuppressWarnings("unused")
    public StateDumpFile[] createStateDump(long clientRef) throws ConferenceException
    {
        dvconference_client.JniByReference<StateDumpFile[]> stateDumpFiles = new dvconference_client.JniByReference<>();
        ErrorCode status = ErrorCode.get(dvccl.DVCCL_CreateStateDump(clientRef, stateDumpFiles));
        if (status != ErrorCode.DVCCL_ERROR_NONE)
        {
            throw new ConferenceException(status);
        }
        return stateDumpFiles.getVal();
    }

    public String createStateDumpBase64(long clientRef) throws ConferenceException
    {
        dvconference_client.JniByReference<String> base64EncodedZipFile = new dvconference_client.JniByReference<>();
        // The native layer returns the whole dump as one string held in base64EncodedZipFile;
        // nothing is decoded here.
        ErrorCode status = ErrorCode.get(dvccl.DVCCL_CreateStateDumpBase64(clientRef, base64EncodedZipFile));
        if (status != ErrorCode.DVCCL_ERROR_NONE)
        {
            throw new ConferenceException(status);
        }
        return base64EncodedZipFile.getVal();
    }

    @SuppressWarnings("unused")
    public void addSipCustomHeader(long clientRef, String name, String value) throws ConferenceException
    {
        ErrorCode status = ErrorCode.get(dvccl.DVCCL_AddSipCustomHeader(clientRef, name, value));
        if (status != ErrorCode.DVCCL_ERROR_NONE)
        {
            throw new ConferenceException(status);
        }
    }

    public void clearSipCustomHeader(long clientRef) throws ConferenceException
    {
        ErrorCode status = ErrorCode.get(dvccl.DVCCL_ClearSipCustomHeader(clientRef));
        if (status != ErrorCode.DVCCL_ERROR_NONE)
        {
            throw new ConferenceException(status);
        }
    }

    @Override
    public void conferenceStatusChangeCallback(long clientRef, ConferenceClient.Status oldStatus, ConferenceClient.Status newStatus)
    {
        // The client's callbacks are looked up and invoked while the map lock is held, so
        // createClient and destroyClient on other threads wait until the callback returns. Events
        // for unknown or destroyed references are dropped.
        synchronized (clientCallbacksMap)
        {
            ConferenceClient.ClientCallbacks callback = clientCallbacksMap.get(clientRef);
            if (callback != null)
            {
                callback.conferenceStatusChangeCallback(oldStatus, newStatus);
            }
        }
    }

    @Override
    public void deviceChangeCallback(Device.DeviceChangeType deviceChangeType, byte[] deviceId, Device.Direction direction)
    {
        // libCallbacks is null until initializeImpl completes, and library-wide events that arrive
        // before that are discarded.
        if (libCallbacks != null)
        {
            libCallbacks.deviceChangeCallback(deviceChangeType, deviceId, direction);
        }
    }

    /**
     * Receives the reference that a start method gave the native layer; the result is matched to
     * its AudioTestCallback later, in doCallbacks, on whichever thread calls it.
     */
    @Override
    public void audioTestCallback(long callbackRef, ErrorCode errorCode)
    {
        // Treat this callback differently, saving it off until the next doCallbacks is called
        pendingAudioTestCallbacks.add(new PendingAudioTestCallback(callbackRef, errorCode));
    }

    /**
     * Receives the reference that playWaveFile gave the native layer. The entry is added without
     * taking the map lock and is matched to its PlayWaveCallback in doCallbacks.
     */
    @Override
    public void playWaveCallback(long callbackRef, ErrorCode errorCode)
    {
        // Treat this callback differently, saving it off until the next doCallbacks is called
        pendingPlayWaveCallbacks.add(new PendingPlayWaveCallback(callbackRef, errorCode));
    }

    @Override
    public void clientIdChangeCallback(long clientRef, String clientId)
    {
        // Routes the event through the same locked lookup as conferenceStatusChangeCallback.
        synchronized (clientCallbacksMap)
        {
            ConferenceClient.ClientCallbacks callback = clientCallbacksMap.get(clientRef);
            if (callback != null)
            {
                callback.clientIdChangeCallback(clientId);
            }
        }
    }

    @Override
    public void sipCallIdChangeCallback(long clientRef, String sipCallId)
    {
        // Routes the event through the same locked lookup as the other per-client events.
        synchronized (clientCallbacksMap)
        {
            ConferenceClient.ClientCallbacks callback = clientCallbacksMap.get(clientRef);
            if (callback != null)
            {
                callback.sipCallIdChangeCallback(sipCallId);
            }
        }
    }

    @Override
    public void alarmStatusChangeCallback(long clientRef, ConferenceClient.AlarmType alarmType, ConferenceClient.AlarmSeverity alarmSeverity)
    {
        // Routes the event through the same locked lookup; an alarm for a destroyed client is
        // dropped.
        synchronized (clientCallbacksMap)
        {
            ConferenceClient.ClientCallbacks callback = clientCallbacksMap.get(clientRef);
            if (callback != null)
            {
                callback.alarmStatusChangeCallback(alarmType, alarmSeverity);
            }
        }
    }

    @Override
    public void logCallback(long libHnd, LogLevel level, long timeSec, long timeUSec, String module, String file, String message)
    {
        if (libCallbacks != null)
        {
            // The library handle is not forwarded; the remaining arguments reach libCallbacks
            // unchanged.
            libCallbacks.logCallback(level, timeSec, timeUSec, module, file, message);
        }
    }

    @Override
    public void pauseCallback()
    {
        if (libCallbacks != null)
        {
            // Forwarded only after initialization has set libCallbacks.
            libCallbacks.pauseCallback();
        }
    }

    @Override
    public void resumeCallback()
    {
        if (libCallbacks != null)
        {
            libCallbacks.resumeCallback();
        }
    }

    @Override
    public void volumeChangeCallback(Device.Direction direction, float volume)
    {
        if (libCallbacks != null)
        {
            // Forwarded with the direction and volume exactly as the native layer reported them.
            libCallbacks.volumeChangeCallback(direction, volume);
        }
    }

    @Override
    public void sipInfoReceivedCallback(long clientRef, String content, String contentType)
    {
        synchronized (clientCallbacksMap)
        {
            ConferenceClient.ClientCallbacks callback = clientCallbacksMap.get(clientRef);
            if (callback != null)
            {
                // Routes the event through the same locked lookup as the other per-client events.
                callback.sipInfoReceivedCallback(content, contentType);
            }
        }
    }

    @Override
    public void sipInfoStatusReceivedCallback(long clientRef, long sipInfoRequestRef, int status)
    {
        synchronized (clientCallbacksMap)
        {
            ConferenceClient.ClientCallbacks callback = clientCallbacksMap.get(clientRef);
            if (callback != null)
            {
                // sipInfoRequestRef and the status are passed to the client's callbacks exactly as
                // received.
                callback.sipInfoStatusReceivedCallback(sipInfoRequestRef, status);
            }
        }
    }

    @SuppressWarnings("unused")
    public Service getService()
    {
        // binder is always a LocalBinder, so the cast holds and the result is this same instance.
        return ((LocalBinder)binder).getService();
    }

    @SuppressWarnings("unused")
    @Override
    public IBinder onBind(Intent intent)
    {
        // Every binding receives the same LocalBinder instance.
        return binder;
    }
}
