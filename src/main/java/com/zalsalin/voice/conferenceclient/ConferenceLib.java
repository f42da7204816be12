package com.zalsalin.voice.conferenceclient;

import static com.zalsalin.voice.conferenceclient.ErrorCode.DVCCL_ERROR_NULL_PARAM;
import static com.zalsalin.voice.conferenceclient.ErrorCode.DVCCL_ERROR_SERVICE_NOT_READY;

import android.app.Service;
import android.content.Context;

/**
 * Creates an instance of the Conferencing Client API library. this class is the
 * root of the public interface and almost all callable functions exist here.
 *
 */
public class ConferenceLib extends ConferenceCommon {

    /**
     * Creates ConferenceLib instance.
     *
     * @param context Android application context (must not be NULL).
     * @throws ConferenceException
     */
    public ConferenceLib(Context context, ServiceReadyCallback serviceReadyCallback) throws ConferenceException {
        // Checked before binding because doBindService builds its Intent from mContext.
        if (context == null)
            throw new ConferenceException(DVCCL_ERROR_NULL_PARAM);
        mContext = context;
        // Binding completes asynchronously. Until serviceReady fires, every other method throws
        // DVCCL_ERROR_SERVICE_NOT_READY.
        doBindService(serviceReadyCallback);
    }

    /**
     * Callback methods:
     * When binding to ConferenceClientService, serviceReady is invoked on the supplied callback
     * to indicate that the service is ready for use.
     */
    public interface ServiceReadyCallback {
        /**
         * May fire even when the service object could not be obtained. Calls then still throw
         * DVCCL_ERROR_SERVICE_NOT_READY.
         */
        void serviceReady();
    }

    /**
     * Interface to receive library events
     */
    public static class LibCallbackAdapter implements LibCallbacks {

      /**
       * audio log entries from native logger, if enabled
       * this can be used to acquire audio logs in memory.
       *
       * @param level level that the logger is called at
       * @param thread_id thread ID
       * @param counter counter id
       * @param logger logger name
       * @param function function name
       * @param message Log message
       */
      @Override
      public void logCallback(
        LogLevel level,
        long thread_id,
        long counter,
        String logger,
        String function,
        String message) {
      }

      /**
       * Every adapter method is empty, so a subclass overrides only the events it needs.
       */
      @Override
      public void deviceChangeCallback(
        Device.DeviceChangeType change_type,
        byte[] guid,
        Device.Direction direction
      ) {}

      @Override
      public void pauseCallback() {

      }

      @Override
      public void resumeCallback() {

      }

      @Override
      public void volumeChangeCallback(Device.Direction direction, float volume) {

      }
    };

    /**
     * Represents the callback methods that will be called from the native library
     */
    public interface LibCallbacks {
      void deviceChangeCallback(
        Device.DeviceChangeType change_type,
        byte[] guid,
        Device.Direction direction
      );
      void pauseCallback();
      void resumeCallback();
      void volumeChangeCallback(Device.Direction direction, float volume);

      /**
       * audio log entries from native logger, if enabled
       * this can be used to acquire audio logs in memory.
       *
       * @param level level that the logger is called at
       * @param thread_id thread ID
       * @param counter counter id
       * @param logger logger name
       * @param function function name
       * @param message Log message
       */
      void logCallback(
        LogLevel level,
        long thread_id,
        long counter,
        String logger,
        String function,
        String message
      );
    }

    /**
     * Configuration passed to initialize
     */
    public static class Config {
        /**
         * Receives events from the native library. LibCallbackAdapter can be extended to handle
         * only some of them.
         */
        public LibCallbacks callbacks;
        public String logFilename;
        public String crashDumpDir;
        public int reserved;

        /**
         * enable native logger
         */
        public boolean useNativeLogger;
        public LogLevel logLevel;
    }

    /**
     * Marker with no methods. Handles come from openWaveFile or openWaveData and are passed back
     * unchanged to play, stop and close.
     */
    public interface WaveHandle {}

    /**
     * Poll isReady() and call doCallbacks() when it returns true.
     */
    public interface EventHandle {
        /**
         * returns true if events are ready
         */
        boolean isReady();
    }

    /**
     * Receives the outcome of playWaveFile as an ErrorCode.
     */
    public interface PlayWaveCallback {
        void playWaveCallback(ErrorCode errorCode);
    }

    public interface AudioTestCallback {
        void audioTestCallback(ErrorCode errorCode);
    }

    //
    // Class's methods for getting the right ConferenceClientService instance.
    //
    @Override
    protected Class GetServiceClass() {
        // Must be the class GetServiceApi casts to. A non-null service of any other type makes
        // that cast throw ClassCastException.
        return ConferenceClientService.class;
    }

    private ConferenceClientService GetServiceApi() {
        // Null until onServiceConnected stores a service, and again after onServiceDisconnected.
        // Every public method below checks this first.
        return (ConferenceClientService) conferenceClientService;
    }

    /**
     * After destroy is called the ConferenceLib instance becomes invalid.
     * @throws ConferenceException
     */
    public void destroy() throws ConferenceException {
      // Shutdown goes through the bound service, so it must run before doUnbindService.
      // DVCCL_ERROR_NOTHING_TO_DO is treated as success, so destroy also works on an instance that
      // was bound but never initialized.
      try {
        shutdown();
      } catch (ConferenceException e) {
        if (e.errorCode == ErrorCode.DVCCL_ERROR_NOTHING_TO_DO) {
          // ignore the case that we are not initialized
        } else {
          // Any other error, including DVCCL_ERROR_SERVICE_NOT_READY, is rethrown after
          // doUnbindService releases the binding.
          throw e;
        }
      } finally {
        doUnbindService();
      }
    }

    /**
     * Initializes the library interfaces
     * @param config config object for initialization
     * @throws ConferenceException
     */
    public void initialize(Config config) throws ConferenceException {
        // Same guard as the other methods, but reading the field directly instead of through
        // GetServiceApi.
        if (conferenceClientService == null)
            throw new ConferenceException(DVCCL_ERROR_SERVICE_NOT_READY);
        GetServiceApi().initialize(mContext, config);
    }

    /**
     * Provide the device database to the conferencing client library
     * @param device_database_proto_bytes Byte array representing the serialized Protobuf Device database
     * @throws ConferenceException
     */
    public void setDeviceDatabase(byte[] device_database_proto_bytes) throws ConferenceException {
        if (GetServiceApi() == null)
            throw new ConferenceException(DVCCL_ERROR_SERVICE_NOT_READY);
        GetServiceApi().setDeviceDatabase(device_database_proto_bytes);
    }

    /**
     * Fetch the version number of the device database currently in use by the library
     * @return Device database version represented as an array [major, minor]
     * @throws ConferenceException
     */
    public int[] getDeviceDatabaseVersion() throws ConferenceException {
        if (GetServiceApi() == null)
            throw new ConferenceException(DVCCL_ERROR_SERVICE_NOT_READY);
        return GetServiceApi().getDeviceDatabaseVersion();
    }

    /**
     * Shutdown the library interfaces
     * @throws ConferenceException
     */
    public void shutdown() throws ConferenceException {
        // destroy treats DVCCL_ERROR_NOTHING_TO_DO from this call as success.
        if (GetServiceApi() == null)
            throw new ConferenceException(DVCCL_ERROR_SERVICE_NOT_READY);
        GetServiceApi().shutdown();
    }

    /**
     * Starts creation of conference client. Creation procedure is asynchronous and user can receive
     * event about success/failure in callback.
     *
     * @param callback Pointer to the implementation of the ClientCallbacks.
     * @throws ConferenceException
     */
    public ConferenceClient createClient(ConferenceClient.ClientCallbacks callback)
            throws ConferenceException {
        if (GetServiceApi() == null)
            throw new ConferenceException(DVCCL_ERROR_SERVICE_NOT_READY);
        // The client is created with the context held by this library, not one supplied per call.
        return GetServiceApi().createClient(mContext, callback);
    }

    /**
     * Get audio statistics from the library.
     * @throws ConferenceException
     */
    public AudioStats getAudioStats() throws ConferenceException {
        if (GetServiceApi() == null)
            throw new ConferenceException(DVCCL_ERROR_SERVICE_NOT_READY);
        return GetServiceApi().getAudioStats();
    }

    /**
     * List of all available devices
     * @throws ConferenceException
     */
    public Device[] getAvailableDevices() throws ConferenceException {
        if (GetServiceApi() == null)
            throw new ConferenceException(DVCCL_ERROR_SERVICE_NOT_READY);
        return GetServiceApi().getAvailableDevices();
    }

    /**
     * Retrieve device from enumerated list (see GetAvailableDevices) with specified GUID
     * @param guid Device GUID to retrieve device for
     * @throws ConferenceException
     */
    public Device getDevice(byte[] guid) throws ConferenceException {
        if (GetServiceApi() == null)
            throw new ConferenceException(DVCCL_ERROR_SERVICE_NOT_READY);
        return GetServiceApi().getDevice(guid);
    }

    /**
     * Retrieve the device which is currently followed for a particular device GUID
     * @param guid Device GUID to lookup follower device for
     * @param direction Direction of audio flow to retrieve follower for
     * @throws ConferenceException
     */
    public Device getFollowedDevice(byte[] guid, Device.Direction direction) throws ConferenceException {
        if (GetServiceApi() == null)
            throw new ConferenceException(DVCCL_ERROR_SERVICE_NOT_READY);
        return GetServiceApi().getFollowedDevice(guid, direction);
    }

    /**
     * Retrieve the device which is currently being used as input (capture)
     * @return Current input device
     * @throws ConferenceException
     */
    public Device getCurrentInputDevice() throws ConferenceException {
        if (GetServiceApi() == null)
            throw new ConferenceException(DVCCL_ERROR_SERVICE_NOT_READY);
        return GetServiceApi().getCurrentInputDevice();
    }

    /**
     * Retrieve the device which is currently being used as output (render)
     * @return Current output device
     * @throws ConferenceException
     */
    public Device getCurrentOutputDevice() throws ConferenceException {
        if (GetServiceApi() == null)
            throw new ConferenceException(DVCCL_ERROR_SERVICE_NOT_READY);
        return GetServiceApi().getCurrentOutputDevice();
    }

    /**
     * Set the preferred device to use
     * @param guid Device GUID to set as preferred
     * @throws ConferenceException
     */
    public void setPreferredDevice(byte[] guid) throws ConferenceException {
        if (GetServiceApi() == null)
            throw new ConferenceException(DVCCL_ERROR_SERVICE_NOT_READY);
        GetServiceApi().setPreferredDevice(guid);
    }

    /**
     * Set preferred output format to use
     * @param output_format OutputFormat to use
     * @throws ConferenceException
     */
    public void setPreferredOutputFormat(Device.OutputFormat output_format) throws ConferenceException {
        if (GetServiceApi() == null)
            throw new ConferenceException(DVCCL_ERROR_SERVICE_NOT_READY);
        GetServiceApi().setPreferredOutputFormat(output_format);
    }

    /**
     * Test output devices with SDK test.
     *
     * @param callback callback to run when the test has completed.
     * @throws ConferenceException
     */
    public void startOutputTest(AudioTestCallback callback) throws ConferenceException {
        if (GetServiceApi() == null)
            throw new ConferenceException(DVCCL_ERROR_SERVICE_NOT_READY);
        GetServiceApi().startOutputTest(callback);
    }

    /**
     * Stop ongoing output test.
     *
     * @throws ConferenceException
     */
    public void stopOutputTest() throws ConferenceException {
        if (GetServiceApi() == null)
            throw new ConferenceException(DVCCL_ERROR_SERVICE_NOT_READY);
        GetServiceApi().stopOutputTest();
    }

    /**
     * Test input devices with SDK test (record portion)
     *
     * @param callback callback to run when the test has completed.
     * @throws ConferenceException
     */
    public void startInputTestRecord(AudioTestCallback callback) throws ConferenceException {
        if (GetServiceApi() == null)
            throw new ConferenceException(DVCCL_ERROR_SERVICE_NOT_READY);
        GetServiceApi().startInputTestRecord(callback);
    }

    /**
     * Test input devices with SDK test (playback portion)
     *
     * @param callback callback to run when test has completed.
     * @throws ConferenceException
     */
    public void startInputTestPlay(AudioTestCallback callback) throws ConferenceException {
        if (GetServiceApi() == null)
            throw new ConferenceException(DVCCL_ERROR_SERVICE_NOT_READY);
        GetServiceApi().startInputTestPlay(callback);
    }

    /**
     * Stop ongoing input test
     *
     * @throws ConferenceException
     */
    public void stopInputTest() throws ConferenceException {
        if (GetServiceApi() == null)
            throw new ConferenceException(DVCCL_ERROR_SERVICE_NOT_READY);
        GetServiceApi().stopInputTest();
    }

    /**
     * Open a WAVE file for playback.
     *
     * @param filename Name of the file.
     * @return Handle of the opened WAVE file.
     * @throws ConferenceException
     */
    public WaveHandle openWaveFile(String filename) throws ConferenceException {
        // The returned handle is what playWaveFile, stopWaveFile and closeWaveFile expect.
        if (GetServiceApi() == null)
            throw new ConferenceException(DVCCL_ERROR_SERVICE_NOT_READY);
        return GetServiceApi().openWaveFile(filename);
    }

    /**
     * Open raw WAVE data for playback
     * @throws ConferenceException
     */
    public WaveHandle openWaveData(byte[] wave_data) throws ConferenceException {
        if (GetServiceApi() == null)
            throw new ConferenceException(DVCCL_ERROR_SERVICE_NOT_READY);
        return GetServiceApi().openWaveData(wave_data);
    }

    /**
     * Plays an opened WAVE file.
     *
     * @param wav_handle Handle of previously opened WAVE file.
     * @param gain The gain to apply to the file.
     * @throws ConferenceException
     */
    public void playWaveFile(WaveHandle wav_handle,
                             float gain,
                             PlayWaveCallback callback) throws ConferenceException {
        // gain is passed to the service unchanged; no range check happens here.
        if (GetServiceApi() == null)
            throw new ConferenceException(DVCCL_ERROR_SERVICE_NOT_READY);
        GetServiceApi().playWaveFile(wav_handle, gain, callback);
    }

    /**
     * Stops playback of an opened WAVE file.
     *
     * @param wav_handle Handle of previously opened WAVE file.
     * @throws ConferenceException
     */
    public void stopWaveFile(WaveHandle wav_handle) throws ConferenceException {
        if (GetServiceApi() == null)
            throw new ConferenceException(DVCCL_ERROR_SERVICE_NOT_READY);
        GetServiceApi().stopWaveFile(wav_handle);
    }

    /**
     * Close a WAVE file object.
     *
     * @param wav_handle Handle of previously opened WAVE file.
     * @throws ConferenceException
     */
    public void closeWaveFile(WaveHandle wav_handle) throws ConferenceException {
        if (GetServiceApi() == null)
            throw new ConferenceException(DVCCL_ERROR_SERVICE_NOT_READY);
        GetServiceApi().closeWaveFile(wav_handle);
    }

    /**
     * Run pending library callbacks.
     */
    public void doCallbacks() throws ConferenceException {
        if (GetServiceApi() == null)
            throw new ConferenceException(DVCCL_ERROR_SERVICE_NOT_READY);
        GetServiceApi().doCallbacks();
    }

    /**
     * Receive an event handle that tells whether events are pending
     * @return Event handle
     */
    public EventHandle getEventHandle() throws ConferenceException {
        if (GetServiceApi() == null)
            throw new ConferenceException(DVCCL_ERROR_SERVICE_NOT_READY);
        return GetServiceApi().getEventHandle();
    }

    /**
     * Set the number of seconds of audio data to log to file
     * @throws ConferenceException
     */
    public void setAudioLoggingLength(int seconds) throws ConferenceException {
        // seconds is passed to the service unchanged; no range check happens here.
        if (GetServiceApi() == null)
            throw new ConferenceException(DVCCL_ERROR_SERVICE_NOT_READY);
        GetServiceApi().setAudioLoggingLength(seconds);
    }

    /**
     * Get the number of seconds of audio data to log to file.
     * @throws ConferenceException
     */
    public int getAudioLoggingLength() throws ConferenceException {
        if (GetServiceApi() == null)
            throw new ConferenceException(DVCCL_ERROR_SERVICE_NOT_READY);
        return GetServiceApi().getAudioLoggingLength();
    }

    /**
     * Create a state dump of all audio call and device configuration info.
     * @throws ConferenceException
     */
    public StateDumpFile[] createStateDump() throws ConferenceException {
        if (GetServiceApi() == null)
            throw new ConferenceException(DVCCL_ERROR_SERVICE_NOT_READY);
        return GetServiceApi().createStateDump();
    }

    /**
     * Create a state dump of all audio call and device configuration info
     * encoded in base64.
     * @throws ConferenceException
     */
    public String createStateDumpBase64() throws ConferenceException {
        if (GetServiceApi() == null)
            throw new ConferenceException(DVCCL_ERROR_SERVICE_NOT_READY);
        return GetServiceApi().createStateDumpBase64();
    }

    /**
     * Pauses audio i/o.
     */
    public void pauseAudio() throws ConferenceException {
        if (GetServiceApi() == null)
            throw new ConferenceException(DVCCL_ERROR_SERVICE_NOT_READY);
        GetServiceApi().pauseAudio();
    }

    /**
     * Resumes audio i/o.
     */
    public void resumeAudio() throws ConferenceException {
        if (GetServiceApi() == null)
            throw new ConferenceException(DVCCL_ERROR_SERVICE_NOT_READY);
        GetServiceApi().resumeAudio();
    }

    /**
     * Get connected service as Service class object.
     *
     * @return Service instance.
     */
    public Service getService() throws ConferenceException {
        if (GetServiceApi() == null)
            throw new ConferenceException(DVCCL_ERROR_SERVICE_NOT_READY);
        return GetServiceApi().getService();
    }

    /**
     * Get client library version.
     *
     * @return Library version.
     */
    public String getVersion() throws ConferenceException {
        if (GetServiceApi() == null)
            throw new ConferenceException(DVCCL_ERROR_SERVICE_NOT_READY);
        return GetServiceApi().getVersion();
    }

    /**
     * Get client library build number.
     *
     * @return Library build number.
     */
    public String getBuildNumber() throws ConferenceException {
        if (GetServiceApi() == null)
            throw new ConferenceException(DVCCL_ERROR_SERVICE_NOT_READY);
        return GetServiceApi().getBuildNumber();
    }

    /**
     * Get client library build string.
     *
     * @return Library build string.
     */
    public String getBuildString() throws ConferenceException {
        if (GetServiceApi() == null)
            throw new ConferenceException(DVCCL_ERROR_SERVICE_NOT_READY);
        return GetServiceApi().getBuildString();
    }
}
