package com.rendavo.android.voipclient.interfaces;

/**
 * Contract for the softphone core, implemented natively by SoftphoneAPINative. The order of use is
 * init(), then registerEventHandler(), then CreateConfig() and filling that config, then start().
 * placeCall() expects a started, authenticated core. Most methods return an int code that
 * getErrorText() turns into readable text.
 */
@SuppressWarnings("all")
public interface ISoftphoneAPI
{
    /** Initialize SoftphoneApi by loading the native library
      *
      * @param appName name of the application, to be used in logf as name prefix
      * @param clientType from ClientType.
      * @param logLevel log level.
      * @param context application context
      * @return 0 on success, -1 on failure.
      */
    public int init(String appName, int clientType, int logLevel, Object context);

    /** Release the SoftphoneApi
     *
     */
    public void release();

    /** Called after init() to register the VoIP events handler
      *
      * @param VoipEventsHandler to handle all VoIP callbacks.
      */
    public void registerEventHandler(IVoipEvents VoipEventsHandler);

    /** To get an interface to the configuration sub-class
      *
      * @return interface handle of the created config, null if object cannot be created.
      */
    public ISoftphoneConfig CreateConfig();

    /** Start the SoftphoneApi : Launch SIP stack, it gets a local port and public address depending on the network and returns the details
     *
     * @param config interface handle to provide the configuration
     * @return SoftphoneTiCodes.SERVER_REACHED or .NO_IP if ok
      * SoftphoneErrorCodes.UNREACHABLE_SERVER if can't contact the configured server, or SoftphoneErrorCodes.UNKNOWN_EXCEPTION in case of exception
     */
    public int start(ISoftphoneConfig config);

    /** Update the connection (WiFi, Cell, etc...) */
    public void updateNetworkConnectionType( int ctype, String ssid);

    /** Called when a data SSID detected to restart HTTP bypass detection */
    public int restartWithHttpSettings(String ip, String port);

    /** Flush the log file created
     * @return SoftphoneErrorCodes.ERROR_LOG_FILE if can't open the log file
     * SoftphoneErrorCodes.UNKNOWN_EXCEPTION in case of exception
     */
    public int flushLog();

    /** Place a call, user should have authenticated first
      *
      * @param sipuri to call
      * @return SoftphoneTiCodes.CALL_PROCEDING if ok
      * SoftphoneErrorCodes.UNREACHABLE_SERVER if can't contact the configured server,
      * SoftphoneErrorCodes.ERROR_SDP_PREPARE or ERROR_SETTING_PORT if a problem occurs while preparing the call
      * SoftphoneErrorCodes.UNKNOWN_EXCEPTION in case of exception
      */
    public int placeCall(ICallSetup sipuri);

    /** Send a DTMF digit or digits
       *
       * @param digits to send
      */
    public int sendDtmf(String digits);

    /** End the call hangup the call or cancel it
      *
      * @return SoftphoneTiCodes.CALL_DISCONNECTED if ok
      * SoftphoneErrorCodes.CANNOT_END_CALL if something goes wrong while trying to close the call properly, or SoftphoneErrorCodes.UNKNOWN_EXCEPTION in case of exception
      */
    public int endCall();
    
    /** Get the call state.
      *
      * @return call state : call disconnected, calling, call established...
      * SoftphoneErrorCodes.ERROR_CALL_STATE_NOT_FOUND if an error occurs getting call state, or SoftphoneErrorCodes.UNKNOWN_EXCEPTION in case of exception.
     * 
     * @param callstate
      */
    public int getCallState(int [] callstate);

    /** Play back a wave file.
     * works ONLY in CALL_SERVED state.
     * 
      *
      * @param fileName full name of the wave file. The wave must me PCM and with sampling rate = audio interface card sampling rate.
      * @return SoftphoneTiCodes IP_OK if ok
      * SoftphoneErrorCodes.ERROR_SETTING_PORT if a problem occurs while setting a port.
      */
     public int playWave(IAudioPlayerRequester requester, String fileName);

     /** Stop wave playback if in progress
     *
     * @return SoftphoneTiCodes IP_OK if ok
     * SoftphoneErrorCodes.ERROR_SETTING_PORT if a problem occurs while setting a port.
     */
    public int stopPlayback();

     
    /**
     * The caller allocates the IRTCPStats object, and this method fills it in place: round-trip
     * time, plus packet, discard and loss counts for each direction. The return value is only a
     * status code.
     */
    public int getRtcpStats (IRTCPStats ircs);

    /** Set/release mute
      *
      * @param toBeMute : enable mute or disable mute
      * @return SoftphoneTiCodes.AUDIO_MUTED if ok
      * SoftphoneErrorCodes.ERROR_SETTING_PORT if sets the ports fail
      */
    public int setMute(boolean toBeMute);

    /**
     * Turns automatic gain control on or off and returns a status code. Read the current setting
     * back with getAutoGainEnable().
     */
    public int setAutoGainEnable(boolean toBeAutoGain);

    /**
     * The setting comes back in gAutoGain[0], so pass an array of at least one element. The return
     * value is only a status code.
     */
    public int getAutoGainEnable(boolean[] gAutoGain);

    /** Return mute state
      *
      * @return true if muted, false if not mute
      */
    public boolean getMute();

    /** Set/release speaker mute
      *
      * @param toBeMute : enable speaker mute or disable speaker mute
      * @return SoftphoneTiCodes.AUDIO_MUTED if ok
      * SoftphoneErrorCodes.ERROR_SETTING_PORT if sets the ports fail
      */
    public int setSpeakerMute(boolean toBeMute);

    /** Return mute state
      *
      * @return true if speaker is muted, false if not mute
      */
    public boolean getSpeakerMute();

    /** Check equipment a first time, should be called at 1st launch not for each call
      */
    public void doAudioCalibration();

    
    /** Get the error text of a return code
	 *
	 * @return error string
	 */
    public String getErrorText(int rc);

    /** Initialize audio devices
	 *
	 * @return SoftphoneErrorCodes.* on error
	 */
    public int setDefaultDevices();

    /** Get the current Input Device used by EchoEngine
     *
     * @param deviceName string table. Will return the default device name as a single string item.
     * @return SoftphoneErrorCodes.* on error
    */
    public int getInputDevice(String [] deviceName);
    /**
     * Writes the number of input devices into deviceCount[0]. Use that number as the upper bound
     * for getInputDeviceAtIndex().
     */
    public int getInputDeviceCount(int [] deviceCount);
    /**
     * Writes the name at index into deviceName[0], so pass an array of at least one element. Keep
     * index between 0 and the count minus 1. The name can then be passed to setInputDevice().
     */
    public int getInputDeviceAtIndex(int index, String [] deviceName);

    /** Get the current Output Device used by EchoEngine
     *
     * @param  deviceName string table. Will return the default device name as a single string item.
	* @return SoftphoneErrorCodes.* on error
      */
    public int getOutputDevice(String [] deviceName);
    /**
     * Output counterpart of getInputDeviceCount(). The count arrives in deviceCount[0].
     */
    public int getOutputDeviceCount(int [] deviceCount);
    /**
     * Writes the output device name at index into deviceName[0]. Pass that name to
     * setOutputDevice() to select the device.
     */
    public int getOutputDeviceAtIndex(int index, String [] deviceName);


    /** Set the new Input Device
	 *
	 * @param deviceName string that identifies the device to be used for input
     * @return SoftphoneErrorCodes.* on error
     */
    public int setInputDevice(String deviceName);

    /** Set the new Output Device
	 *
	 * @param  deviceName string that identifies the device to be used for output
     * @return SoftphoneErrorCodes.* on error
     */
    public int setOutputDevice(String deviceName);

    /** Get the current Input Volume
	 *
	 * @param  gVolumeLevel (pointer to HRESULT on windows world)
     * @return SoftphoneErrorCodes.* on error
    */
    public int getInputVolume(long [] gVolumeLevel);

    /** Get the current Output Volume
	 *
	 * @param  gVolumeLevel (pointer to HRESULT on windows world)
     * @return SoftphoneErrorCodes.* on error
    */
    public int getOutputVolume(long [] gVolumeLevel);

    /** Set Output volume LevelScalar
	 *
	 * @param  newVolume (pointer to HRESULT on windows world)
     * @return SoftphoneErrorCodes.* on error
    */
    public int setOutputVolume(long newVolume);

    /** Set Input volume LevelScalar
	 *
	 * @param  newVolume (pointer to HRESULT on windows world)
     * @return SoftphoneErrorCodes.* on error
    */
    public int setInputVolume(long newVolume);

	/** Register Microphone level listener
     *
     *
     * @param mlListener : callback interface from the application
     * @param timeInterval : time interval between microphone level notifications
     * @return SoftphoneErrorCodes.* on error
    */
    public int registerMicLevelListener(IMicLevelListener mlListener, int timeInterval);

    /** Un-register Microphone level listener
 *
 * @return SoftphoneErrorCodes.* on error
 */
    public int unRegisterMicLevelListener(IMicLevelListener mlListener);

    /** Register Speaker Level listener
     *
     *
     * @param slListener : callback interface from the application
     * @param timeInterval : time interval between speaker level notifications
     * @return SoftphoneErrorCodes.* on error
    */
    public int registerSpeakerLevelListener(ISpeakerLevelListener slListener, int timeInterval);

    /** Un-register Speaker level listener
 *
 * @return SoftphoneErrorCodes.* on error
 */
    public int unRegisterSpeakerLevelListener(ISpeakerLevelListener slListener);

    /** Get current Input level
	 *
	 * @param  gInputLevel
     * @return SoftphoneErrorCodes.* on error
    */
    public int getInputLevel(int [] gInputLevel);

    /** Get current Output level
	 *
	 * @param  gOutputLevel
     * @return SoftphoneErrorCodes.* on error
    */
    public int getOutputLevel(int [] gOutputLevel);

    /** Enable/Disable Echo Canceler
	 *
     * @param enable
     * @return SoftphoneErrorCodes.* on error
	 */
    public int setEcEnable(boolean enable);

    /** Check if Echo canceler is active
	 *
	 * @param enable (pointer to int on windows world)
     * @return SoftphoneErrorCodes.* on error
    */
    public int getEcEnable(boolean enable[]);

    /** Enable Loud Speaker.
	 * Does nothing on Windows World !
	 *
	 * @param  enable : ask for Loud Speaker
     * @return SoftphoneErrorCodes.* on error
    */
    public int setLoudSpeaker(boolean enable);

    /** Get the loudSpeaker status.
     * Does nothing on Windows World !
	 *
	 * @return the status of the LoudSpeaker
    */
    public boolean getLoudSpeaker();


    /** restart the sound devices.
     * Does nothing on Windows World !
    */
    public void restartSound() ;

    /** pause the sound devices.
     * Does nothing on Windows World !
    */
    public void pauseSound() ;

     /** rescan the sound devices.
     * Does nothing on Windows World !
    */
    public int rescanDevices();


    /** Handle a switch of the IP network.
	*
    */
    public void handleIPNetworkSwitch();

    /** Set the media timeout.
    */
    public void setMediaTimeout(int timeout);

    /**
     * Counterpart of setMediaTimeout(). SoftphoneAPINative names that setter's argument sec.
     */
    public int getMediaTimeout();

    /**
     * Reports live tunneling state, as opposed to ISoftphoneConfig.isTunnelUsed(), which is read
     * from a config object.
     */
    public boolean isTunnelingActive();

    /**
     * Adds an application message, labelled with source, to the core's log at the given verbosity.
     */
    public void logText(int verbosity, String source, String msg);

    /** get core status : mainly the init status (done or not).
	* an audio device must be created even if SIP is not registered yet
     * Does nothing on Windows World !
	 *
	 *
	 * @return CoreStatus.AUDIO_INITIALIZED or CoreStatus.STOPPED
    */
    public int getCoreStatus() ;

    /** set bluetooth
     * @param enable true to use bluetooth
     *
    */
    public int setBluetooth(boolean enable);
    /**
     * Counterpart of setBluetooth(). It returns the current setting, not a status code.
     */
    public boolean getBluetooth();

}
