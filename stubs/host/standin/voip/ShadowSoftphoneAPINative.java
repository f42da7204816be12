/*
 * Stand-in for the native side of com.rendavo.android.voipclient.nativeimpl.SoftphoneAPINative (the softphone
 * library "SoftphoneAPI-android", JNI): the SIP core as SoftphoneManager drives it. start() registers the account
 * its config holds, placeCall() calls the setup's SIP target (both answered by the stand-in server's SIP side),
 * endCall() hangs up, the speaker and Bluetooth switch the device's audio route; the engine's events go to the
 * registered IVoipEvents on the main looper, after a delay, as the native threads would deliver them.
 */
package standin.voip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.rendavo.android.voipclient.interfaces.AudioConfig;
import com.rendavo.android.voipclient.interfaces.CallState;
import com.rendavo.android.voipclient.interfaces.CoreStatus;
import com.rendavo.android.voipclient.interfaces.ICallSetup;
import com.rendavo.android.voipclient.interfaces.ISoftphoneConfig;
import com.rendavo.android.voipclient.interfaces.IVoipEvents;
import com.rendavo.android.voipclient.nativeimpl.SoftphoneAPINative;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.io.FileWriter;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicLong;

@Implements(value = SoftphoneAPINative.class, isInAndroidSdk = false)
public class ShadowSoftphoneAPINative
{
	/** Delay of each engine event after the one before it. */
	static final long EVENT_DELAY_MS = 100;
	static final String TAG = "SoftphoneAPI";
	static final AtomicLong s_handles = new AtomicLong();

	private final Handler m_events = new Handler(Looper.getMainLooper());
	private final AudioConfig m_audio = new AudioConfig();
	private IVoipEvents m_handler;
	private Context m_context;
	private String m_logFile;
	private int m_coreStatus = CoreStatus.STOPPED;
	private int m_regStatus;
	private String m_account = "";
	private String m_registrarHost;
	private String m_codec;
	private int m_callState = CallState.CALL_STATE_NULL;
	private int m_callId;
	private String m_target;
	private boolean m_mute;
	private boolean m_loudSpeaker;
	private boolean m_bluetooth;
	private boolean m_soundPaused;
	private long m_outputVolume = 100;
	private int m_mediaTimeout = 5;
	private int m_networkType;
	private String m_networkName;
	private final StringBuilder m_dtmf = new StringBuilder();

	@Implementation
	protected static long nativeInstance()
	{
		return s_handles.incrementAndGet();
	}

	@Implementation
	protected void registerEventHandler(IVoipEvents handler)
	{
		m_handler = handler;
	}

	/** SoftphoneManager passes its log file path as the first value. */
	@Implementation
	protected int init(String appName, int clientType, int logLevel, Object context)
	{
		m_logFile = appName;
		m_context = (Context) context;
		m_audio.mediaSamprate = 16000;
		m_audio.soundSamprate = 16000;
		m_coreStatus = CoreStatus.AUDIO_INITIALIZED;
		logText(logLevel, TAG, "init clientType " + clientType);
		return 0;
	}

	@Implementation
	protected void logText(int verbosity, String source, String msg)
	{
		Log.println(Log.INFO, TAG, source + ": " + msg);
		if (m_logFile == null)
			return;
		try (FileWriter out = new FileWriter(m_logFile, true)) {
			out.write(verbosity + " " + source + ": " + msg + "\n");
		} catch (IOException e) {
			m_logFile = null;
		}
	}

	@Implementation
	protected int getCoreStatus()
	{
		return m_coreStatus;
	}

	@Implementation
	protected int getAudioConfig(AudioConfig config)
	{
		config.mediaSamprate = m_audio.mediaSamprate;
		config.soundSamprate = m_audio.soundSamprate;
		config.nsAmount = m_audio.nsAmount;
		config.aecAmount = m_audio.aecAmount;
		config.audioLatencyMsec = m_audio.audioLatencyMsec;
		return 0;
	}

	@Implementation
	protected int setAudioConfig(AudioConfig config)
	{
		m_audio.mediaSamprate = config.mediaSamprate;
		m_audio.soundSamprate = config.soundSamprate;
		m_audio.nsAmount = config.nsAmount;
		m_audio.aecAmount = config.aecAmount;
		m_audio.audioLatencyMsec = config.audioLatencyMsec;
		return 0;
	}

	/**
	 * Registers the account of the config: 401 without a password, 403 without a user or domain, else the
	 * registrar's answer (sip()). The call later uses the first codec the config enabled.
	 */
	@Implementation
	protected int start(ISoftphoneConfig config)
	{
		if (m_coreStatus == CoreStatus.STOPPED)
			return -1;
		ShadowSoftphoneConfigNative cfg = Shadow.extract(config);
		m_coreStatus = CoreStatus.SOFTPHONE_CORE_STARTED;
		m_codec = cfg.m_codecs.isEmpty() ? "pcmu" : cfg.m_codecs.get(0);
		m_account = "sip:" + cfg.m_user + "@" + cfg.m_domain;
		final String registrar = ShadowSoftphoneConfigNative.empty(cfg.m_registrar) ? cfg.m_domain : cfg.m_registrar;
		m_registrarHost = registrar.replaceFirst(":.*", "");
		if (ShadowSoftphoneConfigNative.empty(cfg.m_user) || ShadowSoftphoneConfigNative.empty(cfg.m_domain))
			m_regStatus = 403;
		else if (ShadowSoftphoneConfigNative.empty(cfg.m_password))
			m_regStatus = 401;
		else
			m_regStatus = sip("register?user=" + encode(cfg.m_user.replaceFirst("@.*", "")) + "&password=" + encode(cfg.m_password));
		logText(4, TAG, "REGISTER " + m_account + " via " + registrar + " transport " + cfg.m_transportMode
				+ " -> " + m_regStatus);
		final int status = m_regStatus;
		post(1, new Runnable() {
			public void run() {
				m_handler.OnRegState(status, status == 200 ? 1 : 0, registrar);
			}
		});
		return 0;
	}

	/**
	 * Calls the setup's SIP target, a conference the bridge answers (sip()); the setup is destroyed when this
	 * returns, so the target is read here. Returns 0 once the call is under way, -1 without a registration or while
	 * a call is up.
	 */
	@Implementation
	protected int placeCall(ICallSetup setup)
	{
		if (m_regStatus != 200 || m_callState != CallState.CALL_STATE_NULL)
			return -1;
		final String target = setup.getSipURI();
		m_target = target;
		m_callId++;
		m_callState = CallState.CALL_STATE_CALLING;
		logText(4, TAG, "INVITE " + target + " from " + m_account);
		post(1, new Runnable() {
			public void run() {
				m_handler.onCallCalling(target);
			}
		});
		final int status = target == null || !target.startsWith("sip:") || target.indexOf('@') < 0 ? 404
				: sip("invite?conference=" + encode(target.substring(4, target.indexOf('@'))));
		if (status != 200) {
			post(2, new Runnable() {
				public void run() {
					m_callState = CallState.CALL_STATE_NULL;
					m_handler.onCallDisconnected(status, status == 404 ? "Not Found" : "Request Timeout");
				}
			});
			return 0;
		}
		post(2, new Runnable() {
			public void run() {
				m_callState = CallState.CALL_STATE_CONNECTING;
				m_handler.onCallConnecting(target);
			}
		});
		post(3, new Runnable() {
			public void run() {
				m_callState = CallState.CALL_STATE_CONFIRMED;
				m_context.registerReceiver(m_network, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
				m_handler.onCallConnected();
			}
		});
		final String codec = m_codec;
		post(4, new Runnable() {
			public void run() {
				m_handler.OnCodecUpdate(codec, !codec.equals("pcmu"));
			}
		});
		post(5, new Runnable() {
			public void run() {
				m_soundPaused = false;
				m_handler.OnAudioState(1);
			}
		});
		return 0;
	}

	/** Hangs up; the audio stop and the disconnect follow once this has returned. */
	@Implementation
	protected int endCall()
	{
		if (m_callState == CallState.CALL_STATE_NULL)
			return -1;
		m_events.removeCallbacksAndMessages(this);
		final boolean connected = m_callState == CallState.CALL_STATE_CONFIRMED;
		if (connected)
			m_context.unregisterReceiver(m_network);
		m_callState = CallState.CALL_STATE_NULL;
		logText(4, TAG, "BYE " + m_target);
		post(1, new Runnable() {
			public void run() {
				if (connected)
					m_handler.OnAudioState(2);
				m_handler.onCallDisconnected(200, "BYE");
			}
		});
		return 0;
	}

	@Implementation
	protected void destroy()
	{
		m_events.removeCallbacksAndMessages(this);
		if (m_callState == CallState.CALL_STATE_CONFIRMED)
			m_context.unregisterReceiver(m_network);
		m_handler = null;
		m_callState = CallState.CALL_STATE_NULL;
		m_regStatus = 0;
		m_coreStatus = CoreStatus.STOPPED;
	}

	@Implementation
	protected void release()
	{
		destroy();
	}

	@Implementation
	protected int setMute(boolean toBeMute)
	{
		m_mute = toBeMute;
		final int callId = m_callId;
		post(1, new Runnable() {
			public void run() {
				m_handler.OnMuteState(callId, m_mute, "");
			}
		});
		return 0;
	}

	@Implementation
	protected boolean getMute()
	{
		return m_mute;
	}

	/** Sends the digits in the call; -1 outside a connected call. */
	@Implementation
	protected int sendDtmf(String digits)
	{
		if (m_callState != CallState.CALL_STATE_CONFIRMED)
			return -1;
		m_dtmf.append(digits);
		logText(4, TAG, "DTMF " + digits);
		return 0;
	}

	/** Switches the device's audio route to or from the speakerphone, where the app reads it back. */
	@Implementation
	protected int setLoudSpeaker(boolean enable)
	{
		m_loudSpeaker = enable;
		((AudioManager) m_context.getSystemService(Context.AUDIO_SERVICE)).setSpeakerphoneOn(enable);
		return 0;
	}

	@Implementation
	protected boolean getLoudSpeaker()
	{
		return m_loudSpeaker;
	}

	/** Switches the device's audio route to or from the Bluetooth headset (SCO), where the app reads it back. */
	@Implementation
	protected int setBluetooth(boolean mode)
	{
		m_bluetooth = mode;
		((AudioManager) m_context.getSystemService(Context.AUDIO_SERVICE)).setBluetoothScoOn(mode);
		return 0;
	}

	@Implementation
	protected boolean getBluetooth()
	{
		return m_bluetooth;
	}

	@Implementation
	protected int getOutputVolume(long[] volume)
	{
		volume[0] = m_outputVolume;
		return 0;
	}

	@Implementation
	protected int setOutputVolume(long newVolume)
	{
		m_outputVolume = newVolume;
		return 0;
	}

	@Implementation
	protected void pauseSound()
	{
		m_soundPaused = true;
	}

	@Implementation
	protected void restartSound()
	{
		m_soundPaused = false;
	}

	@Implementation
	protected void setMediaTimeout(int sec)
	{
		m_mediaTimeout = sec;
	}

	@Implementation
	protected int getMediaTimeout()
	{
		return m_mediaTimeout;
	}

	/** In a connected call, losing the network stops the media: OnMediaTimeout after the media timeout. */
	private final BroadcastReceiver m_network = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			m_events.removeCallbacksAndMessages(m_network);
			if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
				m_events.postAtTime(new Runnable() {
					public void run() {
						if (m_handler != null && m_callState == CallState.CALL_STATE_CONFIRMED)
							m_handler.OnMediaTimeout();
					}
				}, m_network, android.os.SystemClock.uptimeMillis() + m_mediaTimeout * 1000L);
			}
		}
	};

	@Implementation
	protected void updateNetworkConnectionType(int ctype, String ssid)
	{
		m_networkType = ctype;
		m_networkName = ssid;
	}

	/** The SIP target of the current or last call. */
	public String getCallTarget()
	{
		return m_target;
	}

	/** The digits sent in calls so far. */
	public String getDtmfSent()
	{
		return m_dtmf.toString();
	}

	/**
	 * A REGISTER or INVITE to the registrar's host, where the stand-in conferencing server answers (on port 80, as
	 * Atlas) for the VoIP accounts and conferences it issued; its answer is the SIP status, 408 without an answer.
	 */
	private int sip(String request)
	{
		try {
			HttpURLConnection c = (HttpURLConnection) new URL("http://" + m_registrarHost + "/sip/" + request).openConnection();
			try {
				return c.getResponseCode();
			} finally {
				c.disconnect();
			}
		} catch (IOException e) {
			return 408;
		}
	}

	private static String encode(String value)
	{
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}

	/** Posts an engine event to run steps * EVENT_DELAY_MS from now, unless the core is torn down first. */
	private void post(int steps, final Runnable event)
	{
		m_events.postAtTime(new Runnable() {
			public void run() {
				if (m_handler != null)
					event.run();
			}
		}, this, android.os.SystemClock.uptimeMillis() + steps * EVENT_DELAY_MS);
	}
}
