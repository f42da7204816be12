/*
 * Java side of a JNI binding to a native conference client library. The constructors load the
 * native library and store an optional callbacks object, and the native methods then carry out
 * library calls, most of them returning integer result codes. The protected DVCCL_*Callback
 * methods take raw ints, bytes and strings, convert codes to enums through each type's get method,
 * and forward them to the stored DVCCL_Callbacks; they do nothing when no callbacks object was
 * supplied. JniByReference is a mutable box passed to natives as an output parameter, and
 * EventHandleImpl is a monitor-guarded flag for signalling between threads.
 */
package com.zalsalin.voice.conferenceclient.jni;

import android.content.Context;

import com.zalsalin.voice.conferenceclient.AudioStats;
import com.zalsalin.voice.conferenceclient.ConferenceClient;
import com.zalsalin.voice.conferenceclient.ConferenceLib;
import com.zalsalin.voice.conferenceclient.Device;
import com.zalsalin.voice.conferenceclient.ErrorCode;
import com.zalsalin.voice.conferenceclient.LogLevel;
import com.zalsalin.voice.conferenceclient.StateDumpFile;

import java.io.UnsupportedEncodingException;

public class dvconference_client {
    public interface DVCCL_Callbacks {
        void conferenceStatusChangeCallback(long clientHandle, ConferenceClient.Status conferenceStatus, ConferenceClient.Status tunnelStatus);
        void deviceChangeCallback(Device.DeviceChangeType change, byte[] device, Device.Direction direction);
        void audioTestCallback(long clientHandle, ErrorCode error);
        void playWaveCallback(long clientHandle, ErrorCode error);
        void clientIdChangeCallback(long clientHandle, String clientId);
        void sipCallIdChangeCallback(long clientHandle, String sipCallId);
        void alarmStatusChangeCallback(long clientHandle, ConferenceClient.AlarmType alarmType, ConferenceClient.AlarmSeverity severity);
        void logCallback(long clientHandle, LogLevel logLevel, long threadId, long timestamp, String moduleName, String buffer, String message);
        void pauseCallback();
        void resumeCallback();
        void volumeChangeCallback(Device.Direction direction, float volume);
        void sipInfoReceivedCallback(long clientHandle, String contentType, String content);
        void sipInfoStatusReceivedCallback(long clientHandle, long reqId, int sipCode);
    }

    /**
     * Stays null after the no-argument constructor, and then every callback method below does
     * nothing.
     */
    protected DVCCL_Callbacks callbacks;

    /**
     * An instance constant, not a static one, so it has to be read through an object of this
     * class.
     */
    public final int DVCCL_INVALID_HANDLE        = 0;
    public final String EXPECTED_DVCCL_VERSION  = "2.9.0";

    /**
     * Generic mutable box passed to natives such as DVCCL_CreateClient as an output parameter and
     * read afterwards with getVal. Until a value is stored, getVal returns null, so a Long or
     * Integer box must be checked before it is unboxed.
     */
    public static class JniByReference<E> {
        protected E value;

        public void setVal(E value) { this.value = value; }
        public E getVal() { return value; }
    }

    /**
     * All three methods synchronize on the instance, so ready and notifyAll run under the same
     * monitor that a waiting thread must hold.
     */
    public static class EventHandleImpl implements ConferenceLib.EventHandle {
        protected boolean ready;

        public synchronized boolean isReady() { return ready; }
        /**
         * notifyAll wakes every thread in wait() on this object. unready clears the flag without
         * notifying, so a waiter should recheck isReady in a loop after it wakes.
         */
        public synchronized void ready() { ready = true; notifyAll(); }
        public synchronized void unready() { ready = false; }
    }

    public dvconference_client() {
        init(null, null);
    }

    public dvconference_client(DVCCL_Callbacks callbacks) {
        init(callbacks, null);
    }

    public dvconference_client(DVCCL_Callbacks callbacks, String libraryPath) { init(callbacks, libraryPath); }

    /**
     * Loads the native code before storing callbacks, so if loading throws UnsatisfiedLinkError
     * the callbacks field is never set. The error propagates out of the constructor, and no usable
     * instance results.
     */
    public void init(DVCCL_Callbacks callbacks, String libraryPath) throws UnsatisfiedLinkError {
        if (libraryPath != null) {
            // System.load requires an absolute path to the library file.
            System.load(libraryPath);
        } else {
            // System.loadLibrary maps the name to the platform's file name (on Android,
            // libdvconference_client-jni.so) and searches the library path for it.
            System.loadLibrary("dvconference_client-jni");
        }
        this.callbacks = callbacks;
    }

    /**
     * Most natives from here on return an int code that ErrorCode.get can turn into a constant.
     * Those taking JniByReference arguments hand their outputs back through those boxes.
     */
    public native int DVCCL_Initialize(Context ctx, ConferenceLib.Config config, String fileDir);
    public native int DVCCL_CreateClient(JniByReference<Long> clientHandle);
    public native int DVCCL_SetEventhandle(EventHandleImpl eventHandle);
    public native int DVCCL_DoCallbacks();
    public native int DVCCL_JoinConference(long clientHandle, ConferenceClient.ConferenceConfig conf);
    public native int DVCCL_LeaveConference(long clientHandle);
    public native int DVCCL_DestroyClient(long clientHandle);

    public native int DVCCL_StartOutputTest(long clientHandle);
    public native int DVCCL_StopOutputTest();
    public native int DVCCL_StartInputTest_Play(long clientHandle);
    public native int DVCCL_StartInputTest_Record(long clientHandle);
    public native int DVCCL_StopInputTest();

    public native int DVCCL_SetPreferredDevice(byte[] deviceID);
    public native int DVCCL_GetCurrentInputDevice(JniByReference<Device> inputDevice);
    public native int DVCCL_GetCurrentOutputDevice(JniByReference<Device> outputDevice, JniByReference<Integer> voiceDevice);
    public native int DVCCL_SetPreferredOutputFormat(int stereo);

    public native int DVCCL_GetTalkingLevels(long clientHandle, JniByReference<ConferenceClient.TalkingLevel[]> talkingLevels);
    public native int DVCCL_GetClientStats(long clientHandle, ConferenceClient.ClientStats clientStats);
    public native int DVCCL_GetAudioStats(AudioStats audioStats);
    public native int DVCCL_Shutdown();
    public native String DVCCL_GetBuildNumber();
    public native String DVCCL_GetBuildString();
    public native String DVCCL_GetVersion();
    public native int DVCCL_GetDevice(byte[] deviceID, JniByReference<Device> device);
    public native int DVCCL_SetMute(long clientHandle, int direction, boolean mute);
    public native int DVCCL_GetMute(long clientHandle, int direction, JniByReference<Boolean> mute);
    public native int DVCCL_SetDownlinkMinimumLatency(long clientHandle, int latency);
    public native int DVCCL_GetDownlinkMinimumLatency(long clientHandle, JniByReference<Integer> latency);
    public native int DVCCL_PauseAudio();
    public native int DVCCL_ResumeAudio();
    public native int DVCCL_GetAvailableDevices(JniByReference<Device[]> devices);
    public native int DVCCL_SetDeviceDatabase(byte[] iniStream);
    public native int DVCCL_GetDeviceDatabaseVersion(JniByReference<Integer> api_major, JniByReference<Integer> api_minor, JniByReference <Integer> db_version);
    public native int DVCCL_GetFollowedDevice(byte[] inputDeviceId, int  direction, JniByReference<Device> outputDeviceId);
    public native int DVCCL_SetAudioLoggingLength(int length);
    public native int DVCCL_CreateStateDump(long clientHandle, JniByReference<StateDumpFile[]> stateDump);
    public native int DVCCL_OpenWaveFile(String waveFile, JniByReference<Long> waveFileHandle);
    public native int DVCCL_OpenWaveData(byte[] waveData, JniByReference<Long> waveFileHandle);
    public native int DVCCL_CloseWaveFile(long waveFileHandle);
    public native int DVCCL_PlayWaveFile(long clientHandle, float duration, long waveFileHandle);
    public native int DVCCL_SendOutOfBandDtmf(long clientHandle, String dtmfDigits, int dtmfDuration);
    public native int DVCCL_StopWaveFile(long waveFileHandle);
    public native int DVCCL_GetAudioLoggingLength(JniByReference<Integer> length);
    public native int DVCCL_CreateStateDumpBase64(long clientHandle, JniByReference<String> stateDump);
    private native int DVCCL_GenerateProcessDump(String dumpPath);
    public native int DVCCL_AddSipCustomHeader(long clientHandle, String headerName, String headerValue);
    public native int DVCCL_ClearSipCustomHeader(long clientHandle);
    public native int DVCCL_SendSipInfoRequest(long clientHandle, JniByReference<Long> requestId, String content, String contentType);

    /**
     * The conference and the tunnel each arrive as four ints (status, component, error, grace
     * period) and are packed into two ConferenceClient.Status objects. Error ints go through
     * ErrorCode.get, so an unknown code arrives as DVCCL_ERROR_UNKNOWN rather than null.
     */
    protected void DVCCL_ConferenceStatusChangeCallback(long clientHandle, int conferenceStatus, int conferenceComponent, int conferenceError, int conferenceGracePeriod,
                                                        int tunnelStatus, int tunnelComponent, int tunnelError, int tunnelGracePeriod) {
        if (callbacks != null) {
            callbacks.conferenceStatusChangeCallback(clientHandle,
                    new ConferenceClient.Status(ConferenceClient.ConnectionStatus.get(conferenceStatus), ConferenceClient.ConnectionComponent.get(conferenceComponent), ErrorCode.get(conferenceError), conferenceGracePeriod),
                    new ConferenceClient.Status(ConferenceClient.ConnectionStatus.get(tunnelStatus), ConferenceClient.ConnectionComponent.get(tunnelComponent), ErrorCode.get(tunnelError), tunnelGracePeriod));
        }
    }

    /**
     * The device bytes pass through unconverted, while the change and direction codes are mapped
     * to enums.
     */
    protected void DVCCL_DeviceChangeCallback(int change, byte[] device, int direction) {
        if (callbacks != null) {
            callbacks.deviceChangeCallback(Device.DeviceChangeType.get(change), device, Device.Direction.get(direction));
        }
    }

    protected void DVCCL_AudioTestCallback(long clientHandle, int error) {
        if (callbacks != null) {
            callbacks.audioTestCallback(clientHandle, ErrorCode.get(error));
        }
    }

    protected void DVCCL_PlayWaveCallback(long clientHandle, int error) {
        if (callbacks != null) {
            callbacks.playWaveCallback(clientHandle, ErrorCode.get(error));
        }
    }

    protected void DVCCL_ClientIdChangeCallback(long clientHandle, String clientId) {
        if (callbacks != null) {
            callbacks.clientIdChangeCallback(clientHandle, clientId);
        }
    }

    protected void DVCCL_SipCallIdChangeCallback(long clientHandle, String sipCallId) {
        if (callbacks != null) {
            callbacks.sipCallIdChangeCallback(clientHandle, sipCallId);
        }
    }

    protected void DVCCL_AlarmStatusChangeCallback(long clientHandle, int alarmType, int severity) {
        if (callbacks != null) {
            callbacks.alarmStatusChangeCallback(clientHandle, ConferenceClient.AlarmType.get(alarmType), ConferenceClient.AlarmSeverity.get(severity));
        }
    }

    /**
     * bufferBytes is decoded as UTF-8 and becomes the message argument, while buffer is passed on
     * unchanged as a String.
     */
    protected void DVCCL_LogCallback(long clientHandle, int logLevel, long threadId, long timestamp, String moduleName, String buffer, byte[] bufferBytes) {
        if (callbacks != null) {
            // This fallback text stays as the message only if the UTF-8 charset lookup throws,
            // which the empty catch below swallows.
            String bufferString = "Error: Unable to decode log message!";
            try {
                bufferString = new String(bufferBytes, "UTF-8");
            } catch (UnsupportedEncodingException e) { }

            // LogLevel.get yields null for an unmatched level, and that null is forwarded to
            // logCallback as it is.
            callbacks.logCallback(clientHandle, LogLevel.get(logLevel), threadId, timestamp, moduleName, buffer, bufferString);
        }
    }

    protected void DVCCL_PauseCallback() {
        if (callbacks != null) {
            callbacks.pauseCallback();
        }
    }

    protected void DVCCL_ResumeCallback() {
        if (callbacks != null) {
            callbacks.resumeCallback();
        }
    }

    /**
     * Only the direction is converted to an enum; the volume passes through unchanged.
     */
    protected void DVCCL_VolumeChangeCallback(int direction, float volume) {
        if (callbacks != null) {
            callbacks.volumeChangeCallback(Device.Direction.get(direction), volume);
        }
    }

    protected void DVCCL_SipInfoReceivedCallback(long clientHandle, String contentType, String content) {
        if (callbacks != null) {
            callbacks.sipInfoReceivedCallback(clientHandle, contentType, content);
        }
    }

    /**
     * reqId and sipCode pass through as raw numbers, with no enum mapping.
     */
    protected void DVCCL_SipInfoStatusReceivedCallback(long clientHandle, long reqId,  int sipCode) {
        if (callbacks != null) {
            callbacks.sipInfoStatusReceivedCallback(clientHandle, reqId, sipCode);
        }
    }
}
