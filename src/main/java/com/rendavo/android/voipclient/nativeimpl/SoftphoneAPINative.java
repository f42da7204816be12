/*
 * Binds every ISoftphoneAPI operation to the native softphone library through JNI, and adds
 * getAudioConfig, setAudioConfig and destroy. Apart from m_handle the class keeps no Java state,
 * so all behaviour and state live in native code. Unlike the config and call-setup classes, it has
 * no static block, so the libraries have to be loaded before the first instance is built. The
 * interface describes the expected order: init, registerEventHandler, CreateConfig and start, then
 * placeCall and the in-call controls, with release at the end.
 */
package com.rendavo.android.voipclient.nativeimpl;

import com.rendavo.android.voipclient.interfaces.AudioConfig;
import com.rendavo.android.voipclient.interfaces.IAudioPlayerRequester;
import com.rendavo.android.voipclient.interfaces.ICallSetup;
import com.rendavo.android.voipclient.interfaces.IMicLevelListener;
import com.rendavo.android.voipclient.interfaces.IRTCPStats;
import com.rendavo.android.voipclient.interfaces.ISoftphoneAPI;
import com.rendavo.android.voipclient.interfaces.ISoftphoneConfig;
import com.rendavo.android.voipclient.interfaces.ISpeakerLevelListener;
import com.rendavo.android.voipclient.interfaces.IVoipEvents;

@SuppressWarnings("all")
public class SoftphoneAPINative implements ISoftphoneAPI
{
	// Native handle, created when the object is built; LoadNative() must have been called before
	protected long m_handle = nativeInstance();

	/**
	 * Loads the same two libraries, in the same order, as the static blocks of the other native
	 * classes. If it is skipped, the field initializer's call to nativeInstance() fails with
	 * UnsatisfiedLinkError.
	 */
	public static void LoadNative()
	{
		System.loadLibrary("gnustl_shared");
		System.loadLibrary("SoftphoneAPI-android");
	}

	/**
	 * Static, so it can run from the field initializer before the object exists.
	 */
	protected static native long nativeInstance();
    
    /**
     * It returns 0 on success and -1 on failure, as ISoftphoneAPI documents.
     */
    public native int init(String appName, int clientType, int logLevel, Object context);
    public native void updateNetworkConnectionType(int ctype, String ssid);
    /**
     * These are not part of ISoftphoneAPI; a caller must hold a SoftphoneAPINative to reach them.
     * The AudioConfig object is the argument in both directions.
     */
    public native int getAudioConfig( AudioConfig audioConfig);
    public native int setAudioConfig(AudioConfig audioConfig);

    /** Called to destroy local softphone */
    public native void release();
    
    /** Called to destroy local softphone */
    public native void destroy();
    
    /**
     * Per the interface, this is called after init() so that events reach the handler.
     */
    public native void registerEventHandler(IVoipEvents VoipEventsHandler);
    public native ISoftphoneConfig CreateConfig() ;
    public native int getInputVolume(long [] gVolumeLevel);
    public native int getOutputVolume(long [] gVolumeLevel);
    /**
     * It takes the config built through CreateConfig() or SoftphoneConfigNative and returns a
     * status code.
     */
    public native int start(ISoftphoneConfig config);
    public native int restartWithHttpSettings(String ip, String port);
    public native int placeCall(ICallSetup sipuri);
    public native int sendDtmf(String digits);
    public native int endCall();
    public native int setMute(boolean toBeMute);
    public native boolean getMute();
    public native int flushLog();
    /**
     * Getters that take arrays return their value through the array and keep the int return for a
     * status code.
     */
    public native int getCallState(int []callstate);
    /**
     * The interval is in milliseconds; the matching unRegister call takes the same listener
     * object.
     */
    public native int registerMicLevelListener(IMicLevelListener micLevelListener, int timeInterval /*msec*/);
    public native int unRegisterMicLevelListener(IMicLevelListener micLevelListener);
    public native int registerSpeakerLevelListener(ISpeakerLevelListener  speakerLevelListener, int timeInterval /*msec*/);
    public native int unRegisterSpeakerLevelListener(ISpeakerLevelListener speakerLevelListener);
    /**
     * The requester's playBackTerminated callback reports the end of playback.
     */
    public native int playWave(IAudioPlayerRequester audioPlayerRequester, String fileName);
    public native int getRtcpStats (IRTCPStats ircs);
    public native void doAudioCalibration();
    public native int stopPlayback();
    public native int setAutoGainEnable(boolean toBeAutoGain);
    public native int getAutoGainEnable(boolean[] gAutoGain);
    public native boolean getSpeakerMute();
    public native int setSpeakerMute(boolean toBeMute);
	/**
	 * Turns any int status code returned by these methods into text.
	 */
	public native String getErrorText(int rc);
	public native int setDefaultDevices();
	public native int getInputDevice(String [] deviceName);
	public native int getInputDeviceCount(int [] deviceCount);
	public native int getInputDeviceAtIndex(int index, String [] deviceName);
	public native int getOutputDevice(String [] deviceName);
	public native int getOutputDeviceCount(int [] deviceCount);
	public native int getOutputDeviceAtIndex(int index, String [] deviceName);
	public native int setInputDevice(String deviceName);
	public native int setOutputDevice(String deviceName);
	public native int setEcEnable(boolean enable);	
	public native int getEcEnable(boolean enable[]);
	public native int setOutputVolume(long newVolume);
	public native int setInputVolume(long newVolume);
	public native int getInputLevel(int [] gInputLevel);
	public native int getOutputLevel(int [] gOutputLevel);
	public native int setLoudSpeaker(boolean enable);
	public native boolean getLoudSpeaker();
	public native void restartSound();
	public native void pauseSound();
	public native int rescanDevices();
	public native void handleIPNetworkSwitch();
	/**
	 * Here the parameter is named sec; the interface names it timeout.
	 */
	public native void setMediaTimeout(int sec);
	public native int  getMediaTimeout();
	/**
	 * The result is compared with the CoreStatus constants.
	 */
	public native int getCoreStatus();
	public native int setBluetooth(boolean mode);
	public native boolean getBluetooth();
	public native boolean isTunnelingActive();
	public native void logText(int verbosity, String source, String msg);
	
}
