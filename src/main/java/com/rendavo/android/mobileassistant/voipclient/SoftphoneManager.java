/*
 * A single shared object drives a native softphone. It builds the SIP configuration, starts the
 * native core, places and ends calls, and steers call audio between earpiece, speaker and
 * Bluetooth SCO. The usual order is getInstance, then createSoftphone, which creates the native
 * objects, configures them, calls initSIPApi and then startSIPApi. After that come placeCall and
 * finally endCall or destroySoftphone. Native events return through the IVoipEvents methods and go
 * to a registered listener, or else out as local broadcasts. The audioState field, set by
 * OnAudioState, gates all routing work, and a foreground service keeps the app in the foreground
 * while the core is running.
 */
package com.rendavo.android.mobileassistant.voipclient;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.rendavo.android.mobileassistant.IBluetoothA2dp;
import com.rendavo.android.mobileassistant.models.AppClass;
import com.rendavo.android.mobileassistant.models.communication.CommunicationManager;
import com.rendavo.android.mobilemeet.R;
import com.rendavo.android.voipclient.interfaces.AudioConfig;
import com.rendavo.android.voipclient.interfaces.IVoipEvents;
import com.rendavo.android.voipclient.nativeimpl.ResplusCallSetupNative;
import com.rendavo.android.voipclient.nativeimpl.SoftphoneAPINative;
import com.rendavo.android.voipclient.nativeimpl.SoftphoneConfigNative;

import daldario.log.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Set;

/**
 * Implements IVoipEvents so that getSoftphoneAPI can register this very object as the native event
 * handler; every native callback below therefore runs on this singleton.
 */
public class SoftphoneManager implements IVoipEvents {

	public static final String className = "SoftphoneManager";
	/**
	 * Tag set handed to every Logger call in this class: the class name plus two log categories.
	 */
	private static final String[] TAG = new String[]{className, "mm.start.info", "mm.info" };
	private static final String[] DEBUG_TAG = new String[]{className, "mm.start.debug", "mm.debug" };
	/**
	 * Created lazily by getInstance and kept for the life of the process; destroySoftphone
	 * releases the native objects but not this instance.
	 */
	private static SoftphoneManager instance = null;
	private SoftphoneAPINative m_softphoneAPI;
	private SoftphoneConfigNative m_SipApiConfig;
	private BluetoothAdapter mBluetoothAdapter;
	private String m_httpusername;
	private String m_httppassword;
	/**
	 * Holds the name of the BluetoothA2dp method ("connect" or "disconnect") that toggleA2dp
	 * invokes by reflection; it is a field because the profile proxy callback reads it later, when
	 * that callback finally arrives.
	 */
	public String m_command=null;
	private LocalBroadcastManager m_localBroadcastManager;
	/**
	 * Ducking state for focusChangedListener: on a transient focus loss with shouldDuck set, the
	 * current output volume is saved in curVolume and halved, and isDucked marks that a later
	 * focus gain must restore curVolume.
	 */
	private boolean shouldDuck=false;
	private boolean isDucked=false;
	private long curVolume;
	/**
	 * Updated by BTReceiver on connect and disconnect events from wearable headsets, and directly
	 * by setIsBluetoothDeviceConnected.
	 */
	private boolean isBtDeviceConnected=false;

	/**
	 * Values returned by GetAudioRoute, which derives them from the live AudioManager state.
	 */
	public static final int ROUTE_HANDSET = 0;
	public static final int ROUTE_HEADPHONE = 1;
	public static final int ROUTE_SPEAKERPHONE = 2;
	public static final int ROUTE_BLUETOOTH = 3;
	
	/**
	 * Client type passed with every call setup in placeCall.
	 */
	public static final int MY_CLIENTTYPE = 1;
	
	/**
	 * Audio states reported by the native core through OnAudioState; only START triggers
	 * ConfigureAudioRouting and only STOP triggers UnConfigureAudioRouting.
	 */
	public static final int AUDIO_STATE_INIT = 0;
	public static final int AUDIO_STATE_START = 1;
	public static final int AUDIO_STATE_STOP = 2;
	public static final int AUDIO_STATE_CLOSE = 3;

	/**
	 * Starts as CLOSE, so every routing request is ignored until the native core reports
	 * AUDIO_STATE_START; destroySoftphone sets it back to CLOSE.
	 */
	private int audioState = AUDIO_STATE_CLOSE;
	/**
	 * Requested routes, not the actual device state; ConfigureAudioRouting compares them with what
	 * AudioManager reports, and a Bluetooth request takes precedence over the speakerphone
	 * request.
	 */
	private boolean enableBluetooth = false;
	private boolean enableSpeakerphone = false;
	
	/**
	 * m_callInProgress is set by placeCall and cleared by createSoftphone and destroySoftphone;
	 * while it is true, placeCall refuses a new call.
	 */
	private boolean m_callIsConnected = false;
	private boolean m_callInProgress = false;	
	/**
	 * Last codec name from OnCodecUpdate; when it contains "dvc" (any case), routing goes through
	 * the native API instead of AudioManager. It stays empty until the first update, so the
	 * AudioManager path applies until then.
	 */
	String m_codec = "";
	boolean m_isHD = false;
	
	private IVoipEvents m_listener = null;
	
	/**
	 * Action of the local broadcasts sent when no listener is set; the CALLBACK_* strings below
	 * are extra keys inside it, except CALLBACK_ON_BT_CHANGE, which BTReceiver uses as an action
	 * of its own.
	 */
	public static final String VOIP_CALLBACK = "com.rendavo.android.voipclient.voip_callback";
	public static final String CALLBACK_CONNECTED = "com.rendavo.android.voipclient.connected";
	public static final String CALLBACK_CONNECTING = "com.rendavo.android.voipclient.connetcting";
	public static final String CALLBACK_CALLING = "com.rendavo.android.voipclient.calling";
	public static final String CALLBACK_DISCONNECTED = "com.rendavo.android.voipclient.disconnected";
	public static final String CALLBACK_REG_STATE = "com.rendavo.android.voipclient.reg_state";
	public static final String CALLBACK_MSG = "com.rendavo.android.voipclient.callback_msg";
	public static final String CALLBACK_SIP_STATUS = "com.rendavo.android.voipclient.callback_sip_status";
	public static final String CALLBACK_HTTP_CREDENTIALS_REQUIRED = "com.rendavo.android.voipclient.callback_http_credentials_required";
	public static final String CALLBACK_ON_BT_CHANGE = "com.rendavo.android.voipclient.callback_on_bt_change";
	public static final String CALLBACK_ON_MEDIA_TIMEOUT = "com.rendavo.android.voipclient.callback_on_media_timeout";
	
	public static final String CERT_FILENAME = "client.cert";
	public static final String KEY_FILENAME = "client.key";
	
	/**
	 * Reacts only to devices whose class is wearable headset; events from other Bluetooth devices
	 * are dropped without a broadcast.
	 */
	private final BroadcastReceiver BTReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
	        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
	        if(device != null && device.getBluetoothClass().getDeviceClass() == BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET) {
				if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
					Logger.defaultLogger.log(TAG,"BT Connected: "+device.getName());
					isBtDeviceConnected = true;
				} else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
					Logger.defaultLogger.log(TAG,"BT Disconnected: "+device.getName());
					isBtDeviceConnected = false;
				}
				// One extra-free broadcast is sent for both connect and disconnect, so receivers
				// must read isBluetoothDeviceConnected to learn which it was.
				Intent broadcast  = new Intent(CALLBACK_ON_BT_CHANGE);
				Logger.defaultLogger.log(TAG,"BT Broadcast: "+broadcast.getAction());
				m_localBroadcastManager.sendBroadcast(broadcast);
			}
		}
	};
	
	/**
	 * Runs RPVoIPService from both createSoftphone and initSIPApi, so one setup can send two start
	 * requests to the same service.
	 */
	public static void startService(){
		 Intent startService = new Intent(AppClass.getInstance().getApplicationContext(), com.rendavo.android.mobileassistant.voipclient.SoftphoneManager.RPVoIPService.class);

		 startService.putExtra("KEYTEST", "VALUETEST");

		 // From Android O on, startForegroundService obliges the service to call startForeground
		 // soon after it starts, which RPVoIPService.onStartCommand does only on those versions.
		 if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
			 AppClass.getInstance().getApplicationContext().startService(startService);
		 }else {
			 AppClass.getInstance().getApplicationContext().startForegroundService(startService);
		 }
	}
	/**
	 * Stops RPVoIPService; endCall and destroySoftphone call it.
	 */
	public static void stopService(){
		Intent stopService = new Intent(AppClass.getInstance().getApplicationContext(),com.rendavo.android.mobileassistant.voipclient.SoftphoneManager.RPVoIPService.class);
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
			AppClass.getInstance().getApplicationContext().stopService(stopService);
		} else {
			AppClass.getInstance().getApplicationContext().stopService(stopService);
		}
	}
	private SoftphoneManager()
	{
		// The native library is loaded before anything else, because getSoftphoneAPI later creates
		// native-backed objects that depend on it.
		SoftphoneAPINative.LoadNative();
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		m_localBroadcastManager = LocalBroadcastManager.getInstance(AppClass.getInstance());
		registerBluetoothListener();
	}
	/**
	 * Registers on the application context so the receiver outlives any activity; the same
	 * receiver is registered once per action.
	 */
	public void registerBluetoothListener() {
		IntentFilter btIntent = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
		IntentFilter btIntentDisconnected = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		AppClass.getInstance().registerReceiver(BTReceiver, btIntent);
		AppClass.getInstance().registerReceiver(BTReceiver, btIntentDisconnected);
	}
	/**
	 * A single unregisterReceiver call removes every filter registered for BTReceiver, covering
	 * both registrations made above.
	 */
	public void unregisterBluetoothListener() {
		AppClass.getInstance().unregisterReceiver(BTReceiver);
	}
	/**
	 * Sends the A2DP connect or disconnect request to each bonded wearable headset. It first tries
	 * the hidden system binder "bluetooth_a2dp" through reflection; when that binder is null, it
	 * asks for the A2DP profile proxy asynchronously. Any exception is printed, and the loop moves
	 * on to the next device.
	 */
	@SuppressLint({"InlinedApi", "NewApi"})
	public void toggleA2dp(boolean connect)  
    {  
        // m_command is set before the adapter check, so a pending proxy callback from an earlier
        // call also sees the newest command.
        if(connect)          
            m_command = "connect";  
        else  
            m_command = "disconnect";
        
        if(mBluetoothAdapter == null) return;
        Set<BluetoothDevice> bondedDevicesSet = mBluetoothAdapter.getBondedDevices();              

        for (final BluetoothDevice d : bondedDevicesSet) {  
            // Bonded devices of any other class are skipped, as in BTReceiver.
            if(d.getBluetoothClass().getDeviceClass() == BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET) {
            	Logger.defaultLogger.log(TAG, "a2dp headset connected");
                
                try {

                	// ServiceManager.getService is a hidden platform method reached by reflection;
                	// a failure here falls through to the catch below and skips this device.
                	Class<?> serviceManagerClass = Class.forName("android.os.ServiceManager");
                	Method getServiceMethod = serviceManagerClass.getDeclaredMethod("getService", String.class);
                	IBinder iBinder = (IBinder) getServiceMethod.invoke(serviceManagerClass.newInstance(), "bluetooth_a2dp");
                	if(iBinder == null) {
                		// No A2DP service binder available, go through the profile proxy instead
                		BluetoothAdapter.getDefaultAdapter().getProfileProxy(AppClass.getInstance(),new BluetoothProfile.ServiceListener(){ 
                			public void onServiceConnected(int profile, BluetoothProfile proxy) {  
                				BluetoothA2dp a2dp = (BluetoothA2dp)proxy;
                				try {                                                          
                					Method connectMethod = a2dp.getClass().getMethod(m_command, new Class[]{BluetoothDevice.class});  
                					connectMethod.invoke(a2dp, new Object[]{d});                                                                           
                				} catch (Exception ex) {  
                					ex.printStackTrace();  
                				}     
                				BluetoothAdapter.getDefaultAdapter().closeProfileProxy(profile, proxy);
                    		}
                    		public void onServiceDisconnected(int profile) {}
                    		}, BluetoothProfile.A2DP);
                        
                		// With the proxy path chosen, the binder path below is skipped for this
                		// device.
                		continue;
                	}

                	// Takes the first nested class declared by android.bluetooth.IBluetoothA2dp
                	// and its static asInterface method to turn the raw binder into the
                	// IBluetoothA2dp type imported here.
                	Method getBinderMethod = Class.forName("android.bluetooth.IBluetoothA2dp").getDeclaredClasses()[0].
                			getDeclaredMethod("asInterface", IBinder.class);
                	getBinderMethod.setAccessible(true);

                	IBluetoothA2dp a2dp = (IBluetoothA2dp)getBinderMethod.invoke(null, iBinder);
                	if(connect) {
                		a2dp.connect(d);            		
                	} else {
                		// Only the disconnect result is logged; the connect result is not checked.
                		boolean result = a2dp.disconnect(d);
                		Logger.defaultLogger.log(TAG, "a2dp headset disconnected: " + result);
                	}
                } catch (Exception e) {

                    e.printStackTrace();
                }
            }
        }  
    }
		
	public boolean getCallInProgress() {
		return m_callInProgress;
	}
	
	public boolean getCallIsConnected() {
		return m_callIsConnected;
	}
	
	/**
	 * Resets the call flags, makes sure the native API and config exist, fills the config, then
	 * initialises and starts the core and launches the service. It returns init plus start codes:
	 * 0 + 0 gives 0, and a core that was not stopped gives 1 from initSIPApi, so a nonzero sum
	 * means at least one step did not return 0.
	 */
	public int createSoftphone(String proxyHost, String username, String password, String domain, boolean sendUnsecuredSRTP, 
			boolean proxyOutboundCall, String audioCodec, int sipConnectionType, String TunnelTarget, String TunnelServer, int TunnelingPort, String EccUri, Boolean UseTunnelingCompression, int TunnelingRtpBufferSizeMsec)
	{
		m_callInProgress=false;
		m_callIsConnected=false;

		//set up softphone APIs
		m_softphoneAPI = this.getSoftphoneAPI();
		m_SipApiConfig = this.getSIPApiConfig();
		
		m_SipApiConfig.setUseSRTP(sendUnsecuredSRTP);
		m_SipApiConfig.setSipTransportMode(sipConnectionType);

		// A non-empty proxyHost selects the four-argument authentication form and, with
		// proxyOutboundCall, also becomes the outbound proxy; a null or empty host uses the
		// three-argument form.
		if (proxyHost!=null && proxyHost.length()>0) {
			m_SipApiConfig.setSipMainAuthenticationData(proxyHost, username, password, domain);
			if (proxyOutboundCall)
				m_SipApiConfig.setProxy(proxyHost);
		}
		else {
			m_SipApiConfig.setSipMainAuthenticationData(username, password, domain);
		}
		m_SipApiConfig.enableCodec("dvc2");
		m_SipApiConfig.enableCodec("g722");
		m_SipApiConfig.enableCodec("pcmu");

		// Transport modes 2 and 4 enable TLS server authentication with the root certificate
		// copied out of the app resources; if copying fails, the empty path is passed as is.
		if ((sipConnectionType == 2) || (sipConnectionType == 4)) {
			m_SipApiConfig.setUseTLSServerAuthentication(processAndGetCAFilePath(AppClass.getInstance().getApplicationContext()));
		}
		// Null tunnel server or target leaves those config entries untouched, while the listen
		// port is always set.
		if (TunnelServer!=null)
			m_SipApiConfig.setServerTunnelIP(TunnelServer);
		if (TunnelTarget!=null)
			m_SipApiConfig.setServerTunnelTarget(TunnelTarget);
		m_SipApiConfig.setServerTunnelListenPort(TunnelingPort);
		// HTTP proxy credentials are applied only when the fields hold values.
		if (m_httpusername!=null)
			m_SipApiConfig.setHttpProxyUser(m_httpusername);
		if (m_httppassword != null)
			m_SipApiConfig.setHttpProxyPass(m_httppassword);
		if (EccUri!=null)
			m_SipApiConfig.setECCUri(EccUri);
		// A null Boolean is treated as false.
		if (UseTunnelingCompression!=null)
			m_SipApiConfig.setTunnelingCompression(UseTunnelingCompression);
		else
			m_SipApiConfig.setTunnelingCompression(false);
		// A negative buffer size is replaced by 1; zero and positive values pass through, so -1
		// gives 1, 0 gives 0 and 200 gives 200.
		if (TunnelingRtpBufferSizeMsec>-1)
			m_SipApiConfig.setTunnelingRtpBufferSize(TunnelingRtpBufferSizeMsec);
		else
			m_SipApiConfig.setTunnelingRtpBufferSize(1);
		// Init must come before start, because startSIPApi first reads and rewrites the native
		// audio config through doAudioConfiguration.
		int ret = this.initSIPApi(AppClass.getInstance());
		int ret2 =this.startSIPApi();
		Logger.defaultLogger.log(TAG, "m_SIPApi.init(...) returned " + ret + ", m_SIPApi.start(...) returned " + ret2);
		startService();
		return ret + ret2;
	}
	
	public int placeCall(String sipUri, String confCode, boolean isLeader, String leaderPin,String securityPasscode,String firstPac, String secondPac, String syncCode, String participantName, String propertiesTagName, String deviceId, String buildVersion, String clientVersion, String otherData)
	{
		if (getCallInProgress())
		{
			Logger.defaultLogger.log(TAG, "placeCall - call is in progress, aborted");
			return 1;
		}
		// Marked in progress before the native call, so a second placeCall is refused with 1. The
		// flag stays set until createSoftphone or destroySoftphone resets it, whatever status the
		// native call returns.
		m_callInProgress = true;
		ResplusCallSetupNative curCall = new ResplusCallSetupNative();
		curCall.init(sipUri, confCode, isLeader, leaderPin, securityPasscode, firstPac, secondPac, syncCode,participantName, propertiesTagName, MY_CLIENTTYPE, clientVersion, deviceId, buildVersion, otherData);
		int status = m_softphoneAPI.placeCall(curCall);
		Logger.defaultLogger.log(TAG, "placeCall - status =" + status);
		// The setup object is destroyed right after placeCall returns, whatever the status.
		curCall.destroy();
		return status;
	}

    /**
     * Tears down the native stack and resets all call and audio state; a second call finds
     * m_softphoneAPI null and only logs.
     */
    public void destroySoftphone() {
        Logger.defaultLogger.log(TAG, "destroySoftphone() called");
        if (m_softphoneAPI != null) {
            // Route requests are cleared while m_softphoneAPI still exists, because
            // setSpeakerPhoneState and setBluetoothState do nothing once it is null.
            setSpeakerPhoneState(false);
            setBluetoothState(false);
            Logger.defaultLogger.log(TAG, "destroySoftphone(): start");

            m_softphoneAPI.destroy();

            Logger.defaultLogger.log(TAG, "destroySoftphone(): SoftPhone API destroy complete");
			m_softphoneAPI = null;
			m_SipApiConfig = null;
			m_callInProgress = false;
			m_callIsConnected = false;

            Logger.defaultLogger.log(TAG, "destroySoftphone(): softPhone objects nullified");

            stopService();
            // With audioState at CLOSE, later routing requests are ignored until a new core
            // reports AUDIO_STATE_START.
            audioState = AUDIO_STATE_CLOSE;

            Logger.defaultLogger.log(TAG, "destroySoftphone(): audio state closed");
            Logger.defaultLogger.log(TAG, "destroySoftphone(): compeleted");
        } else {
            Logger.defaultLogger.log(TAG, "destroySoftphone - m_SIPApi already null");
        }
    }

	/**
	 * Reports the requested speakerphone flag, not the AudioManager state; IsLoudspeakerActive
	 * gives the actual state.
	 */
	public boolean speakerPhoneState()
	{
		if(m_softphoneAPI != null)
		{
			return this.getSpeakerphone();
		}
		Logger.defaultLogger.log(TAG, "speakerPhoneState - softphoneAPI == null");
		return false;
	}

	/**
	 * Returns 1 whether or not the request was applied.
	 */
	public int setSpeakerPhoneState(boolean on)
	{
		if(m_softphoneAPI != null)
		{
			this.setSpeakerphone(on);
		}
		else {
			Logger.defaultLogger.log(TAG, "setSpeakerPhoneState - softphoneAPI == null");
		}
		return 1;
	}
	public boolean isBluetoothDeviceConnected() {
		return isBtDeviceConnected;
	}
	public void setIsBluetoothDeviceConnected(boolean connected){
		isBtDeviceConnected=connected;
	}
	/**
	 * The request is stored only when Bluetooth SCO is usable off call; otherwise enableBluetooth
	 * keeps its old value. ConfigureAudioRouting then applies it, or ignores it unless audio has
	 * started.
	 */
	public void setBluetooth(boolean enable) {
		AudioManager audioManager = (AudioManager)AppClass.getInstance().getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
		if(audioManager.isBluetoothScoAvailableOffCall()) {
			enableBluetooth = enable;
			ConfigureAudioRouting();
		}
		else {
			Logger.defaultLogger.log(TAG, "isBluetoothScoAvailableOffCall returned false");
		}
	}
	public boolean getBluetooth() { return enableBluetooth; }
	
	/**
	 * Always stores the request, unlike setBluetooth, and applies it right away when audio is
	 * running.
	 */
	public void setSpeakerphone(boolean enable) {
		enableSpeakerphone = enable;
		ConfigureAudioRouting();
	}
	public boolean getSpeakerphone() { return enableSpeakerphone; }
	
	/**
	 * Returns 1 whether or not the request was applied.
	 */
	public int setBluetoothState(boolean on)
	{
		if(m_softphoneAPI != null)
		{
			setBluetooth(on);
		}
		else {
			Logger.defaultLogger.log(TAG, "setSpeakerPhoneState - softphoneAPI == null");
		}
		return 1;
	}
	
	/**
	 * Reads the mute state from the native API; false when there is none.
	 */
	public boolean muteState()
	{
		if(m_softphoneAPI != null)
		{
			return m_softphoneAPI.getMute();
		}
		else {
			Logger.defaultLogger.log(TAG, "muteState - softphoneAPI == null");
		}
		return false;
	}

	public int setMuteState(boolean on)
	{
		if(m_softphoneAPI != null)
		{
			return m_softphoneAPI.setMute(on);
		}
		else {
			Logger.defaultLogger.log(TAG, "setMuteState - softphoneAPI == null");
		}
		return 1;
	}
	
	/**
	 * Asks bonded wearable headsets to reconnect A2DP first, even when no native API exists. It
	 * then clears the route requests and stops the service before the native endCall, whose status
	 * is returned.
	 */
	public int endCall() {
        toggleA2dp(true);
		if(m_softphoneAPI != null) {
			setSpeakerPhoneState(false);
			setBluetoothState(false);
			stopService();
			return m_softphoneAPI.endCall();
		}
		else {
			Logger.defaultLogger.log(TAG, "endCall - softphoneAPI == null");
		}
		return 1;
	}
	
	public void release() {
		if(m_softphoneAPI != null) {
			m_softphoneAPI.release();
		}
		else {
			Logger.defaultLogger.log(TAG, "release - softphoneAPI == null");
		}
	}
	
	/**
	 * Like release and restartWithHttpCredentials, this forwards to the native API and returns 1
	 * when there is none, so callers cannot tell that case from a native return of 1.
	 */
	public int sendDtmf(String Digit) {
		if(m_softphoneAPI != null) {
			return m_softphoneAPI.sendDtmf(Digit);
		}
		else {
			Logger.defaultLogger.log(TAG, "sendDtmf - softphoneAPI == null");
		}
		return 1;
	}
	
	public int restartWithHttpCredentials(String username, String password) {
		if(m_softphoneAPI != null) {
			return m_softphoneAPI.restartWithHttpSettings(username, password);
		}
		else {
			Logger.defaultLogger.log(TAG, "restartWithHttpCredentials - softphoneAPI == null");
		}
		return 1;
	}

	/**
	 * While a listener is set, native events go to it instead of local broadcasts; setting null
	 * brings back the broadcast fallback for the events that have one.
	 */
	public void setListener(IVoipEvents listener)
	{
		m_listener = listener;
	}
	
	public IVoipEvents getListener()
	{
		return m_listener;
	}
	
	/**
	 * Lazy creation without locking; the first call also loads the native library and registers
	 * the Bluetooth receiver.
	 */
	public static SoftphoneManager getInstance()
	{
		if(instance == null)
			instance = new SoftphoneManager();
		
		return instance;
	}

	/**
	 * Creates the native API and a fresh config together and registers this object as their event
	 * handler; an existing API is returned unchanged, config included.
	 */
	public SoftphoneAPINative getSoftphoneAPI()
	{
		if (m_softphoneAPI == null)
		{
			Logger.defaultLogger.log(TAG, "creating softphoneAPI & SipApiConfig");
			m_softphoneAPI =  new SoftphoneAPINative();
			m_softphoneAPI.registerEventHandler(this);
			m_SipApiConfig = new SoftphoneConfigNative();
		}
		return m_softphoneAPI;
	}

	/**
	 * Null before getSoftphoneAPI has run and after destroySoftphone.
	 */
	public SoftphoneConfigNative getSIPApiConfig()
	{
		return m_SipApiConfig;
	}
	
	/**
	 * Initialises the native core only when it reports status 0. Otherwise it returns 1 without
	 * touching it.
	 */
	public int initSIPApi(Context context)
	{
		int res;
		
		//check core state
		if (m_softphoneAPI.getCoreStatus() == 0)
		{
			// getExternalFilesDir returns null when shared storage is not available, in which case
			// the bare relative name "log.txt" is passed on.
			File dir = context.getExternalFilesDir(null);
			String logFilePath = "log.txt";
			if (dir != null)
				logFilePath = (new File(dir, "log.txt")).getAbsolutePath();
			Logger.defaultLogger.log(TAG, "initSIPApi(), dir: " + dir);
			Logger.defaultLogger.log(TAG, "initSIPApi(), logFilePath: " + logFilePath);
			res = m_softphoneAPI.init(logFilePath, 5, 5, context);
			PJLog(4, className, "mfg: " + Build.MANUFACTURER + " model: " + Build.MODEL +
					" vers: " + Build.VERSION.RELEASE + " (API level " + Integer.toString(Build.VERSION.SDK_INT) + ")");
			// The device description goes to the native log right after init, so it opens the
			// core's log file.
			startService();
		}
		else {
			Logger.defaultLogger.log(TAG, "initSIPApi(), core state != stopped ");
			res = 1;
		}
		
		return res;
	}
	
	/**
	 * Returns -1 when the API or config is missing, otherwise the native start result.
	 */
	public int startSIPApi()
	{
		int ret = -1;
		if (m_softphoneAPI != null && m_SipApiConfig != null)
		{
			Logger.defaultLogger.log(TAG, "startSIPApi()");

			// The per-device audio settings must be written before start, which runs with the
			// config that is active then.
			this.doAudioConfiguration();
			
			ret = m_softphoneAPI.start(m_SipApiConfig);
		}
		return ret;
	}

	// Copies the bundled root certificate from the raw resources to the app's files folder if it is not there yet.
	// Returns the path of the certificate file, or an empty string if it could not be provided.
	public String processAndGetCAFilePath(Context context)
	{
		final String filename="rootcert.pem";
		String rv="";

		if (context != null) {
			InputStream assetsStream = null;
			File rootCertFile = new File(context.getFilesDir(),filename);
			if (!rootCertFile.exists()) {	// if file exists, skip this step and return that path later
				assetsStream = context.getResources().openRawResource(R.raw.rootcert);	// raw asset file must begin with lowercase character
			} else {
				rv = rootCertFile.getAbsolutePath();
			}

			// The copy runs only on a first run, when the file was absent and the raw resource
			// stream was opened.
			if (rv.isEmpty() && assetsStream != null)	// cert file does not exist, but asset stream does, so create new file from asset stream
			{
				try {
					FileOutputStream fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
					byte[] buffer = new byte[1024];
					int bytesRead = 0;
					// Copies in 1024-byte chunks until read stops returning a positive count.
					while ((bytesRead = assetsStream.read(buffer)) > 0) {
						fos.write(buffer, 0, bytesRead);
					}
					fos.close();
					assetsStream.close();

					rv = rootCertFile.getAbsolutePath();
				} catch (Exception ex) {
					ex.printStackTrace();
					// Deleting a partly written file makes the next call try the copy again
					// instead of returning a truncated certificate.
					rootCertFile.delete();
				}
			}
		}

        // everything is ready, return path to file
        return rv;
    }

	/**
	 * This and the three callbacks that follow either forward to the listener or broadcast
	 * VOIP_CALLBACK. Because they share that action, receivers tell the events apart by which
	 * status extra is present; its value is a localised label.
	 */
	public void onCallConnected()
	{	
		Context context = AppClass.getInstance().getApplicationContext();
		Logger.defaultLogger.log(TAG, "onCallConnected");
		
		if(m_listener != null)
			m_listener.onCallConnected();
		else {
			Intent intent = new Intent(VOIP_CALLBACK);
			intent.putExtra(CALLBACK_CONNECTED, context.getString(R.string.Connected));
			m_localBroadcastManager.sendBroadcast(intent);
		}
	}
	
	public void onCallConnecting(String msg)
	{
		Context context = AppClass.getInstance().getApplicationContext();
		Logger.defaultLogger.log(TAG, "onCallConnecting: " + msg);
		
		if(m_listener != null)
			m_listener.onCallConnecting(msg);
		else {
			Intent intent = new Intent(VOIP_CALLBACK);
			intent.putExtra(CALLBACK_CONNECTING, context.getString(R.string.Connecting));
			intent.putExtra(CALLBACK_MSG, msg);
			m_localBroadcastManager.sendBroadcast(intent);
		}
	}
	public void onCallCalling(String msg)
	{
		Context context = AppClass.getInstance().getApplicationContext();
		Logger.defaultLogger.log(TAG, "onCallCalling: " + msg);
		
		if(m_listener != null)
			m_listener.onCallCalling(msg);
		else {
			Intent intent = new Intent(VOIP_CALLBACK);
			intent.putExtra(CALLBACK_CALLING, context.getString(R.string.StatusUpdateVOIPCalling));
			intent.putExtra(CALLBACK_MSG, msg);
			m_localBroadcastManager.sendBroadcast(intent);
		}
	}
	
	/**
	 * The broadcast fallback also carries the SIP status as an int extra next to the message.
	 */
	public void onCallDisconnected(int sipStatus, String msg)
	{
		Context context = AppClass.getInstance().getApplicationContext();
		Logger.defaultLogger.log(TAG, "onCallDisconnected: " + msg + " sipStatus: " + sipStatus);
		
		if(m_listener != null)
			m_listener.onCallDisconnected(sipStatus, msg);
		else {
			Intent intent = new Intent(VOIP_CALLBACK);
			intent.putExtra(CALLBACK_DISCONNECTED, context.getString(R.string.Disconnected));
			intent.putExtra(CALLBACK_MSG, msg);
			intent.putExtra(CALLBACK_SIP_STATUS, sipStatus);
			m_localBroadcastManager.sendBroadcast(intent);
		}	
	}
	/**
	 * Like OnMuteState, OnSpeakerMuteState, OnMediaTimeout and OnhttpCredentialsNeeded, this has
	 * no broadcast fallback: without a listener the event is only logged.
	 */
	public void OnCallState(int state, int sipStatus, String msg)
	{
		Logger.defaultLogger.log(TAG, "OnCallState: " + msg  + " sipStatus: " + sipStatus + " state: " + state);
		
		if(m_listener != null)
			m_listener.OnCallState(state, sipStatus, msg);
	}
	
	/**
	 * Without a listener, every registration change is broadcast under CALLBACK_REG_STATE with the
	 * "Disconnected" label, whatever the state value is; the raw status and message travel
	 * alongside.
	 */
	public void OnRegState(int sipStatus, int state, String msg)
	{
		Logger.defaultLogger.log(TAG, "OnRegState: " + msg  + " sipStatus: " + sipStatus + " state: " + state);

		if(m_listener != null) {
			m_listener.OnRegState(sipStatus, state, msg);
			Logger.defaultLogger.log(TAG, "OnRegState: listener is not null");
		}
		else {
			Context context = AppClass.getInstance().getApplicationContext();
			Logger.defaultLogger.log(TAG, "OnRegState: listener null, disconnecting");
			Intent intent = new Intent(VOIP_CALLBACK);
			intent.putExtra(CALLBACK_REG_STATE, context.getString(R.string.Disconnected));
			intent.putExtra(CALLBACK_MSG, msg);
			intent.putExtra(CALLBACK_SIP_STATUS, sipStatus);
			m_localBroadcastManager.sendBroadcast(intent);
		}
	}
	
	public void OnMuteState(int sipStatus, boolean muted, String msg)
	{
		Logger.defaultLogger.log(TAG, "OnMuteState: " + msg  + " sipStatus: " + sipStatus + " state: " + muted);		
		if (m_listener != null)
			m_listener.OnMuteState(sipStatus, muted, msg);
	}
	
	public void OnSpeakerMuteState(int sipStatus, boolean muted, String msg)
	{
		Logger.defaultLogger.log(TAG, "OnSpeakerMuteState: " + msg  + " sipStatus: " + sipStatus + " state: " + muted);
		if(m_listener != null)
			m_listener.OnSpeakerMuteState(sipStatus, muted, msg);
	}
	
	/**
	 * Always logs through Logger, but reaches the native log only while the API exists, so
	 * messages sent before createSoftphone or after destroySoftphone never get there.
	 */
	public void PJLog(int level, String className, String text)
	{
		Logger.defaultLogger.log(TAG, "PJLog(" + level + ", " + className + ", " + text + ")");
		if (m_softphoneAPI != null) {
			m_softphoneAPI.logText(level, className, text);
		}
	}
	
	public void OnAudioState(int state)
	{
		Logger.defaultLogger.log(TAG, "OnAudioState: " + state);
		PJLog(1, className, "OnAudioState: " + state);
		// Stored before routing because ConfigureAudioRouting proceeds only when audioState is
		// START, and the setBluetooth call inside UnConfigureAudioRouting re-enters it, which then
		// returns early once the state is STOP.
		audioState = state;
		
		if (state == AUDIO_STATE_START) ConfigureAudioRouting();
		if (state == AUDIO_STATE_STOP) UnConfigureAudioRouting();
		
		if(m_listener != null)
			m_listener.OnAudioState(state);
	}
	
	public void OnMediaTimeout()
	{
		Logger.defaultLogger.log(TAG, "OnMediaTimeout: ");
		if(m_listener != null)
			m_listener.OnMediaTimeout();
	}
	
	public void OnhttpCredentialsNeeded()
	{		
		Logger.defaultLogger.log(TAG, "OnhttpCredentialsNeeded: ");
		if(m_listener != null)
			m_listener.OnhttpCredentialsNeeded();
	}

	public void restartSound() {
		if(m_softphoneAPI != null)
			m_softphoneAPI.restartSound();
	}
	public void pauseSound() {
		if(m_softphoneAPI != null)
			m_softphoneAPI.pauseSound();
	}
	/**
	 * Turns a focus change code into a log label; an unlisted code shows as "unknown (n)".
	 */
	private String getAudioFocusString(int focusChange) {
		String ret = "unknown ("+Integer.toString(focusChange)+")";
		if(focusChange == AudioManager.AUDIOFOCUS_LOSS)
			ret = "AUDIOFOCUS_LOSS";
		else if(focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
			ret = "AUDIOFOCUS_LOSS_TRANSIENT";
		else if(focusChange == AudioManager.AUDIOFOCUS_GAIN)
			ret = "AUDIOFOCUS_GAIN";
		else if(focusChange == AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
			ret = "AUDIOFOCUS_GAIN_TRANSIENT";
		else if(focusChange == AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
			ret = " AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK";
		return ret;
	}
	/**
	 * Registered by the requestAudioFocus call in ConfigureAudioRouting and removed by
	 * UnConfigureAudioRouting. Focus changes other than transient loss, gain and permanent loss
	 * are only logged.
	 */
	private AudioManager.OnAudioFocusChangeListener focusChangedListener = new AudioManager.OnAudioFocusChangeListener() {

		@Override
		public void onAudioFocusChange(int focusChange) {
			Logger.defaultLogger.log(TAG, "onAudioFocusChange: " + getAudioFocusString(focusChange));
			PJLog(4, className, "onAudioFocusChange: " + getAudioFocusString(focusChange));

			if(m_softphoneAPI == null) return;
			if(focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
				if(shouldDuck) {
					long volume[] = new long[1];
					m_softphoneAPI.getOutputVolume(volume);
					curVolume = volume[0];
					// Example: an output volume of 80 is saved in curVolume and lowered to 40; the
					// next AUDIOFOCUS_GAIN sets it back to 80.
					m_softphoneAPI.setOutputVolume((long) (curVolume*.5));
					isDucked = true;
				} else {
					m_softphoneAPI.pauseSound();
				}
			}
			else if(focusChange == AudioManager.AUDIOFOCUS_GAIN) {
				// Without an active duck, a gain resumes the sound that the transient loss paused.
				if(shouldDuck && isDucked) {
					m_softphoneAPI.setOutputVolume(curVolume);
					isDucked = false;
				} else m_softphoneAPI.restartSound();
			}
			else if(focusChange == AudioManager.AUDIOFOCUS_LOSS) {
				m_softphoneAPI.pauseSound();
			}		
		}		
	};

	/**
	 * Brings the actual audio route in line with enableBluetooth and enableSpeakerphone, but only
	 * while audio is started. For non-DVC codecs it first prepares AudioManager (mode, mic, solo
	 * stream, focus, volume). DVC codecs switch routes through the native API, other codecs
	 * through AudioManager, and a Bluetooth request overrides the speakerphone.
	 */
	public void ConfigureAudioRouting()
	{
		int sdk_int = android.os.Build.VERSION.SDK_INT;
		String codec = getCodecType();
		
		// Requests made before audio starts are not lost: the flags stay set and
		// OnAudioState(AUDIO_STATE_START) calls this method again.
		if (audioState != AUDIO_STATE_START)
		{
			Logger.defaultLogger.log(TAG, "ignoring ConfigureAudioRouting, audioState = " + audioState);
			return;
		}
		
		PJLog(4, "ConfigureAudioRouting", "SDK_INT is " + sdk_int);
		AudioManager audioManager = (AudioManager)AppClass.getInstance().getApplicationContext().getSystemService(Context.AUDIO_SERVICE);

		// With no codec reported yet, the codec name is empty and this AudioManager setup always
		// runs.
		if (!codec.toLowerCase().contains("dvc"))
		{
			// For non-DVC codecs the AudioManager mode, focus and volume are set up here
			if(sdk_int >= Build.VERSION_CODES.HONEYCOMB) {
				PJLog(4, "ConfigureAudioRouting", "setMode MODE_IN_COMMUNICATION");
				audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
			}

			Logger.defaultLogger.log(TAG, "begin bluetooth sco on: " + audioManager.isBluetoothScoOn());
			Logger.defaultLogger.log(TAG, "begin bluetooth a2dp on: " + audioManager.isBluetoothA2dpOn());

			audioManager.setMicrophoneMute(false);

			PJLog(4, "ConfigureAudioRouting", "setStreamSolo " + AudioManager.STREAM_VOICE_CALL + " true");
			audioManager.setStreamSolo(AudioManager.STREAM_VOICE_CALL, true);

			PJLog(4, "ConfigureAudioRouting", "requestAudioFocus");
			// Exclusive transient focus asks other apps to stay silent; the result is only logged,
			// and the setup continues even if focus is refused.
			int requestStatus = audioManager.requestAudioFocus(focusChangedListener, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE);
			PJLog(4, "ConfigureAudioRouting", "requestAudioFocus returned " + requestStatus);

			int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
			// Example: a voice-call stream maximum of 7 gives (int)(7 × 0.8) = 5.
			int vol = (int)(max * .8);
			PJLog(4, "ConfigureAudioRouting", "setStreamVolume: " + vol);
			audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, vol,0);
		}

		// The actual route is read once here; every branch below compares the requests with this
		// snapshot, not with changes made further down.
		boolean bluetoothActive = audioManager.isBluetoothScoOn();
		boolean speakerActive = audioManager.isSpeakerphoneOn();

		Logger.defaultLogger.log(TAG, "bluetoothActive: " + bluetoothActive);
		Logger.defaultLogger.log(TAG, "speakerActive: " + speakerActive);
		PJLog(4, "ConfigureAudioRouting", "getBluetooth(): " + getBluetooth());
		PJLog(4, "ConfigureAudioRouting", "getLoudSpeaker(): " + getSpeakerphone());

		// The speaker is turned off before SCO is started, because a Bluetooth request takes
		// precedence over the speakerphone.
		if(getBluetooth() && speakerActive) {
		    // if bluetooth headset is active we need to disable the speakerphone
			Logger.defaultLogger.log(TAG, "de-activating speakerphone");
			PJLog(4, "ConfigureAudioRouting", "de-activating speakerphone");
			if (codec.toLowerCase().contains("dvc")) m_softphoneAPI.setLoudSpeaker(false);
			else audioManager.setSpeakerphoneOn(false);
		}

		if(getBluetooth() && !bluetoothActive) {
			Logger.defaultLogger.log(TAG, "activating bluetooth");
			PJLog(4, "ConfigureAudioRouting", "activating bluetooth");
			// When checkBluetoothState fails, the non-DVC branch clears enableBluetooth through
			// setBluetooth(false), which re-enters this method. The DVC branch only switches off
			// the native route and leaves enableBluetooth set.
			if (checkBluetoothState())
			{
				if (codec.toLowerCase().contains("dvc")) m_softphoneAPI.setBluetooth(true);
				else {
					audioManager.setSpeakerphoneOn(false);
					audioManager.setBluetoothScoOn(true);
					audioManager.startBluetoothSco();
				}
			}
			else
			{
				if (codec.toLowerCase().contains("dvc")) m_softphoneAPI.setBluetooth(false);
				else {
					// This nested call already performs a full routing pass with the request
					// cleared; the SCO calls that follow then finish this outer pass.
					setBluetooth(false);
					audioManager.setBluetoothScoOn(false);
					audioManager.stopBluetoothSco();
				}
			}
		} else if(!getBluetooth() && bluetoothActive) {
			// Bluetooth is no longer requested but SCO is on, so it is stopped; for non-DVC codecs
			// setBluetooth(false) re-enters this method with the same request.
			Logger.defaultLogger.log(TAG, "de-activating bluetooth");
			PJLog(4, "ConfigureAudioRouting", "de-activating bluetooth");
			if (codec.toLowerCase().contains("dvc")) m_softphoneAPI.setBluetooth(false);
			else {
				audioManager.setBluetoothScoOn(false);
				audioManager.stopBluetoothSco();
				setBluetooth(false);
			}
		}

		// The speakerphone is handled only without a Bluetooth request. The three cases are: turn
		// it on, turn it off, or re-apply "on" when it is already on; with both flags off, nothing
		// changes.
		if(!getBluetooth()) {
            if (getSpeakerphone() && !speakerActive) {
                Logger.defaultLogger.log(TAG, "activating speakerphone");
                PJLog(4, "ConfigureAudioRouting", "activating speakerphone");
                if (codec.toLowerCase().contains("dvc")) {
                    // The native Bluetooth route is dropped before the loudspeaker is enabled, as
                    // the AudioManager branch does with SCO.
                    m_softphoneAPI.setBluetooth(false);
                    m_softphoneAPI.setLoudSpeaker(true);
                } else {
                    audioManager.setBluetoothScoOn(false);
                    audioManager.stopBluetoothSco();
                    audioManager.setSpeakerphoneOn(true);
                }
            } else if (!getSpeakerphone() && speakerActive) {
                Logger.defaultLogger.log(TAG, "de-activating speakerphone");
                PJLog(4, "ConfigureAudioRouting", "de-activating speakerphone");
                if (codec.toLowerCase().contains("dvc")) m_softphoneAPI.setLoudSpeaker(false);
                else audioManager.setSpeakerphoneOn(false);
            } else if (getSpeakerphone() && speakerActive) {
                // When the speaker is both requested and already active, it is switched on again
                // to make sure the route holds.
                Logger.defaultLogger.log(TAG, "de-activating headset");
                PJLog(4, "ConfigureAudioRouting", "de-activating headset");
                Logger.defaultLogger.log(TAG, "activating speakerphone");
                PJLog(4, "ConfigureAudioRouting", "activating speakerphone");
                if (codec.toLowerCase().contains("dvc")) m_softphoneAPI.setLoudSpeaker(true);
                else audioManager.setSpeakerphoneOn(true);
            }
        }
		Logger.defaultLogger.log(TAG, "end bluetooth sco on: " + audioManager.isBluetoothScoOn());
		Logger.defaultLogger.log(TAG, "end bluetooth a2dp on: " + audioManager.isBluetoothA2dpOn());
	}
	/**
	 * Gates SCO activation in ConfigureAudioRouting; the headset profile must report connected
	 * before any bonded device is looked at.
	 */
	public boolean checkBluetoothState(){
		boolean isConnectedA2DP = false;
		if (BluetoothAdapter.getDefaultAdapter().getProfileConnectionState(BluetoothProfile.HEADSET) != BluetoothProfile.STATE_CONNECTED) return false;
		Set<BluetoothDevice> mPairedDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
		for (BluetoothDevice d : mPairedDevices){
			// With a headset profile connected, this returns true as soon as any bonded device
			// reports an address. It returns false for an empty bonded set or when reading
			// the address throws.
			try {
				String s = d.getAddress();
				if(s != null){
					isConnectedA2DP = true;
					break;
				}
			} catch (Exception e) {
				return false;
			}
		}
		return isConnectedA2DP;
	}

	/**
	 * Runs on AUDIO_STATE_STOP and resets AudioManager and the native routes to normal.
	 * enableSpeakerphone is left as it was, so the next AUDIO_STATE_START re-applies that request.
	 */
	public void UnConfigureAudioRouting()
	{
		AudioManager audioManager = (AudioManager)AppClass.getInstance().getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
		Logger.defaultLogger.log(TAG, "resetting audio routing to normal");
		audioManager.setMode(AudioManager.MODE_NORMAL);
			
		audioManager.setStreamSolo(AudioManager.STREAM_VOICE_CALL, false);
			
		// Giving up focus here also stops focusChangedListener from getting further changes.
		audioManager.abandonAudioFocus(focusChangedListener);
		audioManager.setBluetoothScoOn(false);
		audioManager.stopBluetoothSco();
		audioManager.setSpeakerphoneOn(false);
		// Re-enters ConfigureAudioRouting, which returns at once because OnAudioState has already
		// set audioState to STOP.
		setBluetooth(false);
		m_softphoneAPI.setBluetooth(false);
		m_softphoneAPI.setLoudSpeaker(false);
	}
	
	// if there are latency entries for this device use them
	// also can override sampling rate here
	// return: none, results written to API
	private void doAudioConfiguration()
	{
		// Starts from the core's current audio config and changes only the sample rates and AEC
		// latency, and only for a device found in DeviceDataTable. Example: manufacturer
		// "samsung", model "SAMSUNG-SGH-I537" matches a RATE_16K entry, so both rates become 16000
		// and the latency becomes 100 − 20 = 80 ms.
		AudioConfig config = new AudioConfig();
		m_softphoneAPI.getAudioConfig(config);
		
		Logger.defaultLogger.log(TAG, "audioConfig Manufacturer " + Build.MANUFACTURER);
		Logger.defaultLogger.log(TAG, "audioConfig Model " + Build.MODEL);
		Logger.defaultLogger.log(TAG, "audioConfig audioLatencyMsec " + config.audioLatencyMsec);
		Logger.defaultLogger.log(TAG, "audioConfig mediaSamprate " + config.mediaSamprate);
		Logger.defaultLogger.log(TAG, "audioConfig soundSamprate " + config.soundSamprate);
		Logger.defaultLogger.log(TAG, "audioConfig aecAmount " + config.aecAmount);
		Logger.defaultLogger.log(TAG, "audioConfig nsAmount " + config.nsAmount);
		
		// Returns -1 for an unlisted device, which keeps the core's default latency and rates.
		int index = DeviceDataTable.getDeviceData(Build.MANUFACTURER,Build.MODEL);
		if (index >= 0)
		{
			DeviceData data = DeviceDataTable.getInstance().get(index);
			
			Logger.defaultLogger.log(TAG, "DeviceDataTable 8k " + data.latency8k);
			Logger.defaultLogger.log(TAG, "DeviceDataTable 16k " + data.latency16k);
			
			// check for sampling rate override
			if (data.rateMethod == DeviceData.RATE_8K)
			{
				Log.d("SoftphoneManager", "forcing samprate to 8k");
				config.mediaSamprate = 8000;
				config.soundSamprate = 8000;
			}
			else if (data.rateMethod == DeviceData.RATE_16K)
			{
				Log.d("SoftphoneManager", "forcing samprate to 16k");
				config.mediaSamprate = 16000;
				config.soundSamprate = 16000;
			}
			
			int latency;
			// Any media rate other than exactly 8000 takes the 16 kHz column. Example: LGE Nexus 4
			// at 8000 Hz gives 108 − 20 = 88 ms.
			if (config.mediaSamprate == 8000)
				latency = data.latency8k;
			else
				latency = data.latency16k;
			
			// the AEC latency is set 20 msec below the table value
			latency -= 20;
			
			config.audioLatencyMsec = latency;
			Logger.defaultLogger.log(TAG, "setting AEC latency to " + config.audioLatencyMsec);
		}
		else
			Logger.defaultLogger.log(TAG, "using default AEC latency of " + config.audioLatencyMsec);
		
		m_softphoneAPI.setAudioConfig(config);
	}
	
	//Audio Config query functions
	public boolean IsBluetoothActive()
	{
		// These three queries read the live AudioManager state, unlike getBluetooth and
		// getSpeakerphone, which return the requests.
		AudioManager audioManager = (AudioManager)AppClass.getInstance().getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
		return audioManager.isBluetoothScoOn();
	}
	
	public boolean IsLoudspeakerActive()
	{
		AudioManager audioManager = (AudioManager)AppClass.getInstance().getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
		return audioManager.isSpeakerphoneOn();
	}
	
	public boolean IsHeadphoneConnected()
	{
		AudioManager audioManager = (AudioManager)AppClass.getInstance().getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
		return audioManager.isWiredHeadsetOn();
	}
	
	/**
	 * Checks in priority order, so a wired headset with the speakerphone on reports
	 * ROUTE_SPEAKERPHONE, and active SCO wins over both.
	 */
	public int GetAudioRoute()
	{
		if (IsBluetoothActive())
			return ROUTE_BLUETOOTH;
		else if (IsLoudspeakerActive())
			return ROUTE_SPEAKERPHONE;
		else if (IsHeadphoneConnected())
			return ROUTE_HEADPHONE;
		else
			return ROUTE_HANDSET;
	}
	
	public String GetAudioRouteString()
	{
		switch (GetAudioRoute())
		{
		case ROUTE_HANDSET: return "ROUTE_HANDSET";
		case ROUTE_HEADPHONE: return "ROUTE_HEADPHONE";
		case ROUTE_SPEAKERPHONE: return "ROUTE_SPEAKERPHONE";
		case ROUTE_BLUETOOTH: return "ROUTE_BLUETOOTH";
		default: return "unknown";
		}
	}
	
	/**
	 * Needs the native API to exist, that is, after createSoftphone and before destroySoftphone;
	 * there is no null check.
	 */
	public void updateNetworkConnectionType(int networkTypeReported, String networkName) 
	{
		m_softphoneAPI.updateNetworkConnectionType(networkTypeReported, networkName);	
	}

	/**
	 * Needs the config object, which exists only between getSoftphoneAPI and destroySoftphone.
	 */
	public void updateECCURI (String ecc_uri) 
	{
		m_SipApiConfig.setECCUri(ecc_uri);		
	}
	 
	/**
	 * Metrics go only to the logs and never reach the listener.
	 */
	public void OnCallMetrics(int packetLoss, int cpuOverload, int connectionType) {
		Logger.defaultLogger.log(TAG, "metrics --> Packet Loss: " + packetLoss + " CPU Overload: " + cpuOverload + " ConnectionType: " + connectionType);
		PJLog(4, "OnCallMetrics", "metrics --> Packet Loss: " + packetLoss + " CPU Overload: " + cpuOverload + " ConnectionType: " + connectionType);
	}
	
	public void OnCodecUpdate(String codec, boolean isHD){
		Logger.defaultLogger.log(TAG, "Codec: " + codec + " Is HD " + isHD);
		PJLog(4, "OnCodecUpdate", "Codec: " + codec + " Is HD " + isHD);

		// ConfigureAudioRouting chooses between native and AudioManager routing from this value,
		// so routing done before the first update uses the AudioManager path.
		m_codec = codec;
		m_isHD = isHD;
		
		// Reports the new codec for the local client session through CommunicationManager.
		CommunicationManager cm = CommunicationManager.getInstance();
		String sessionid = cm.getLocalClientSessionId();
		cm.requestSetCurrentCodec(sessionid, m_codec);
	}
	
	public String getCodecType(){
		return m_codec;
	}
	
	/**
	 * Does nothing when no native API exists; the same holds for setMediaTimeout.
	 */
	public void handleIPNetworkSwitch(){
		if(null != m_softphoneAPI){
			Logger.defaultLogger.log(TAG, "handleIPNetworkSwitch called");
			PJLog(4, "handleIPNetworkSwitch", "handleIPNetworkSwitch called");
			m_softphoneAPI.handleIPNetworkSwitch();
		}
	}
	
	public void setMediaTimeout(int timeoutSeconds){
		if(null != m_softphoneAPI){
			Logger.defaultLogger.log(TAG, "setMediaTimeout called");
			PJLog(4, "setMediaTimeout","setMediaTimeout called --> " + timeoutSeconds);
			m_softphoneAPI.setMediaTimeout(timeoutSeconds);
		}
	}

	/**
	 * Foreground service with no binding, run by startService and stopped by stopService. From
	 * Android O it posts a low-importance notification that reopens the app when tapped; below O
	 * it only logs.
	 */
	public static class RPVoIPService extends Service {
		@Override
		public IBinder onBind(Intent intent) {
			return null;
		}

		@Override
		public int onStartCommand(Intent intent, int flags, int startId) {
			Logger.defaultLogger.log(TAG,"RPVoIPService is started");
			/* Build and present the notification as an actual Android Foreground service */
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
				//Intent to bring the app forward
				Intent voipIntent = AppClass.getContext().getPackageManager().getLaunchIntentForPackage(AppClass.getContext().getPackageName());

				//Pending Intent for notification
				PendingIntent voipPendingIntent = PendingIntent.getActivity(AppClass.getInstance(),0, voipIntent, PendingIntent.FLAG_IMMUTABLE);

				// The app name serves as the channel id, the channel name and its description.
				String CHANNEL_ID = AppClass.getContext().getString(R.string.app_name);

				NotificationManager notificationManager = (NotificationManager)AppClass.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
				Notification notification =new Notification.Builder(AppClass.getInstance(), CHANNEL_ID)
						.setContentTitle(String.format(getString(R.string.microphoneUse,getString(R.string.app_name))))
						.setSmallIcon(R.drawable.mono)
						.setContentIntent(voipPendingIntent)
						.setTicker(String.format(getString(R.string.microphoneUse, getString(R.string.app_name)))).build();

				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
					NotificationChannel channel = new NotificationChannel(CHANNEL_ID, AppClass.getContext().getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
					channel.setDescription(AppClass.getContext().getString(R.string.app_name));
					channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
					notificationManager.createNotificationChannel(channel);
				}

				// startId differs for each start request, so each start gets a new notification
				// id.
				startForeground(startId, notification);
			}
			// START_NOT_STICKY: the system does not recreate the service after killing it.
			return START_NOT_STICKY;
		}
		@Override
		public void onDestroy()
		{
			stopSelf();
			Logger.defaultLogger.log(TAG,"RPVoIPService is stopped");
        }
	}
	/**
	 * Per-model audio data: AEC latency in milliseconds for 8 kHz and 16 kHz, plus a rate
	 * override. RATE_AUTO keeps the rates the core reports.
	 */
	public static class DeviceData
	{
    	public static final int RATE_AUTO = 0;
    	public static final int RATE_8K = 1;
    	public static final int RATE_16K = 2;
    	
    	String manufacturer;
    	String model;
    	int latency8k;
    	int latency16k;
    	int rateMethod;
    	
    	DeviceData(String manufacturer, String model, int latency8k, int latency16k, int rateMethod)
    	{
    		this.manufacturer = manufacturer;
    		this.model = model;
    		this.latency8k = latency8k;
    		this.latency16k = latency16k;
    		this.rateMethod = rateMethod;
    	}
    }

    /**
     * Fixed device table, built on first use and searched by doAudioConfiguration through
     * getDeviceData.
     */
    public static class DeviceDataTable
    {
    	static ArrayList<DeviceData> table;
    	static ArrayList<DeviceData> getInstance()
    	{
    		if (table == null)
    		{
    			table = new ArrayList<DeviceData>();
    			
    			table.add(new DeviceData("HTC", "ADR6410LVW", 198, 194, DeviceData.RATE_AUTO));
    			table.add(new DeviceData("HTC", "Desire", 230, 230, DeviceData.RATE_AUTO));
    			table.add(new DeviceData("HTC", "Nexus One", 261, 244, DeviceData.RATE_AUTO));
    			table.add(new DeviceData("LGE", "Nexus 4", 108, 122, DeviceData.RATE_AUTO));
    			table.add(new DeviceData("LGE", "Nexus 5", 159, 108, DeviceData.RATE_AUTO));
    			table.add(new DeviceData("Samsung", "I9100", 398, 276, DeviceData.RATE_AUTO));
    			table.add(new DeviceData("Samsung", "SGH-I997", 228, 126, DeviceData.RATE_AUTO));
    			table.add(new DeviceData("Samsung", "SAMSUNG-SGH-I537", 100, 100, DeviceData.RATE_16K));
    			table.add(new DeviceData("Samsung", "Galaxy Nexus", 140, 102, DeviceData.RATE_AUTO));
    			table.add(new DeviceData("Asus", "Nexus 7", 134, 135, DeviceData.RATE_AUTO));

    		}
    		return table;
    	}
    	
    	// search for a data entry for Manufacturer/handset, return array index ( -1 if not found )
    	static int getDeviceData(String manufacturer, String model)
    	{
    		// Returns the index of the first match in list order, or -1; getInstance runs first so
    		// the table field is filled before the loop reads it.
    		boolean found = false;
    		int i;
    		getInstance();   // creates if necessary
    		
    		for (i = 0; i < table.size(); i++)
    		{
    			DeviceData data = table.get(i);
    			// The manufacturer is compared ignoring case, and the table model must start with
    			// the given model. So Build.MODEL "Nexus" with manufacturer "HTC" matches the
    			// "Nexus One" entry, while "Nexus One 2" matches no entry.
    			if (data.manufacturer.equalsIgnoreCase(manufacturer) && data.model.startsWith(model))
    			{
    				found = true;
    				break;
    			}
    		}
    		// The loop stops at the match, so i is its index; -1 is returned when the loop ran to
    		// the end.
    		return found ? i : -1;
    	}
    }
}
