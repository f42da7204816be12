/*
 * Drives one VoIP conference call through a single shared instance that wraps the softphone
 * engine. The instance tracks call progress in an EVoipStatus value. A call needs conference data,
 * from startVoipConnect or storeConfData, and ready VoipSettings before initVoipSettings creates
 * the softphone and arms a 30 second registration timer. A 200 registration result then makes
 * OnRegState place the call. Softphone callbacks move the status forward and are re-sent as local
 * broadcasts. Disconnect and reconnect steps are posted to one Handler, so the order of destroying
 * the softphone and restarting the connection stays fixed.
 */
package com.rendavo.android.mobileassistant.models;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;

import com.rendavo.android.mobileassistant.models.validation.RequestParameters;
import com.rendavo.android.mobileassistant.voipclient.SoftphoneManager;
import com.rendavo.android.voipclient.interfaces.IVoipEvents;

import daldario.log.Logger;

/**
 * Registers itself as the SoftphoneManager listener, so every IVoipEvents callback below arrives
 * here and is either rebroadcast, used to move m_voipStatus, or passed back to the softphone
 * manager.
 */
public class VoipManager implements IVoipEvents {

    /**
     * Intent action names sent through the local broadcast manager; the state, mute, registration,
     * calling, connecting, disconnect and ended actions carry some of the VOIP_CALLBACK_* extras,
     * while the connected, credentials and media timeout actions carry none.
     */
    public static final String kRendavoVoipCallRegStateChangedNotification = "rendavoVoipCallRegStateChangedNotification";
    public static final String kRendavoVoipCallConnectedNotification = "rendavoVoipCallConnectedNotification";
    public static final String kRendavoVoipCallDisconnectedNotification = "rendavoVoipCallDisconnectedNotification";
    public static final String kRendavoVoipCallEndedNotification = "rendavoVoipCallEndedNotification";
    public static final String kRendavoVoipCallConnectingNotification = "rendavoVoipCallConnectingNotification";
    public static final String kRendavoVoipCallMuteStateChangedNotification = "rendavoVoipCallMuteStateChangedNotification";
    public static final String kRendavoVoipCallSpeakerMuteStateChangedNotification = "rendavoVoipCallSpeakerMuteStateChangedNotification";
    public static final String kRendavoVoipCredentialsNeededNotification = "rendavoVoipCredentialsNeededNotification";
    public static final String kRendavoVoipCallCallingNotification = "rendavoVoipCallCallingNotification";
    public static final String kRendavoVoipCallErrorDidOccureNotification = "rendavoVoipCallErrorDidOccureNotification";
    public static final String kRendaVoVoipCallMediaTimeout = "rendaVoVoipCallMediaTimeout";
    public static final String kRendavoVoipCallStateChangedNotification = "rendavoVoipCallStateChangedNotification";

    public static final String className = VoipManager.class.getSimpleName();
    /**
     * Tag sets handed to Logger; DEBUG_TAG is used where settings, call parameters and missing
     * attributes are logged.
     */
    private static final String[] TAG = { className, "mm.start.info", "mm.info" };
    private static final String[] DEBUG_TAG = { className, "mm.start.debug", "mm.debug" };

    /**
     * Extra keys for the broadcasts; VOIP_CALLBACK_SIP_STATUS_EXTRA always holds an int, such as
     * the SIP status from a callback, a nonzero placeCall result, or 799 from the registration
     * timer.
     */
    public static final String VOIP_CALLBACK_MSG_EXTRA = "com.rendavo.android.voipclient.callback_msg";
    public static final String VOIP_CALLBACK_REG_STATE_EXTRA = "com.rendavo.android.voipclient.reg_state";
    public static final String VOIP_CALLBACK_SIP_STATUS_EXTRA = "com.rendavo.android.voipclient.callback_sip_status";
    public static final String CALLBACK_ON_BT_CHANGE = "com.rendavo.android.voipclient.callback_on_bt_change";

    /**
     * Lazily created by getInstance and never cleared here, so every caller shares one status, one
     * timer and one set of stored conference data.
     */
    private static VoipManager instance = null;
    
    /**
     * Declaration order matters: both placeCall variants gate on ordinal(), so inserting or moving
     * a constant changes which states may start a call.
     */
    public static enum EVoipStatus {
        kVoipStatusInactive, kVoipStatusCollectingInformation, kVoipStatusSettingUp, kVoipStatusRegistering, kVoipStatusConnecting, kVoipStatusCalling, kVoipStatusConnected, kVoipStatusDisconnected, kVoipStatusCallEnded, kVoipStatusAutoReconnectShutdown, kVoipStatusError
    };

    /**
     * Private so that getInstance is the only way in, which ensures initInstance has set the
     * listener.
     */
    private VoipManager() {
    }
    
    /**
     * LocalBroadcastManager delivers only to receivers in this process; receivers get the actions
     * by passing an IntentFilter through registerForVoipNotifications.
     */
    private LocalBroadcastManager m_localBroadcastManager = LocalBroadcastManager.getInstance(AppClass.getInstance());

    /**
     * Conference data kept between calls so that startVoipReconnect can replay startVoipConnect
     * with the same values after a drop.
     */
    private ConferenceProfile m_profile;
    private ValidationManagerResponse m_validation;
    private VoipSettings m_settings;
    private SoftphoneManager m_softphoneManager = null;
    /**
     * Passcodes start as empty strings; callers may still overwrite them with null, which
     * placeCall turns back into empty strings before dialing.
     */
    private String m_securityPasscode = new String();
    private String m_firstPac = new String();
    private String m_secondPac = new String();
    /**
     * Registration watchdog; created on m_handle's thread in initVoipSettings and cancelled from
     * endCall, OnRegState and before each new timer.
     */
    private CountDownTimer timer;
    
    /**
     * Set by startVoipConnect and setVoipSettings and cleared by endCall; initVoipSettings and the
     * no-argument placeCall do nothing while it is false.
     */
    private boolean m_active = false;
    
    /**
     * Adds every notification action declared above plus CALLBACK_ON_BT_CHANGE, 13 actions in all;
     * a null filter is ignored.
     */
    public static void registerForVoipNotifications(IntentFilter filter)
    {
        if (filter != null)
        {
            filter.addAction(VoipManager.kRendavoVoipCallConnectedNotification);
            filter.addAction(VoipManager.kRendavoVoipCallDisconnectedNotification);
            filter.addAction(VoipManager.kRendavoVoipCallEndedNotification);
            filter.addAction(VoipManager.kRendavoVoipCredentialsNeededNotification);
            filter.addAction(VoipManager.kRendavoVoipCallStateChangedNotification);
            filter.addAction(VoipManager.kRendavoVoipCallConnectingNotification);
            filter.addAction(VoipManager.kRendavoVoipCallCallingNotification);
            filter.addAction(VoipManager.kRendavoVoipCallRegStateChangedNotification);
            filter.addAction(VoipManager.kRendavoVoipCallMuteStateChangedNotification);
            filter.addAction(VoipManager.kRendavoVoipCallSpeakerMuteStateChangedNotification);
            filter.addAction(VoipManager.kRendavoVoipCallErrorDidOccureNotification);
            filter.addAction(VoipManager.kRendaVoVoipCallMediaTimeout);
            filter.addAction(VoipManager.CALLBACK_ON_BT_CHANGE);
        }
    }
    
    /**
     * The first call builds the instance and wires the softphone listener before returning it.
     */
    public static VoipManager getInstance() {
        if (instance == null) {
            instance = new VoipManager();
            instance.initInstance();
        }
        // Runs on every call, not only the first, so the static helper that placeCall reads for
        // device and version data is always set once any caller has the instance.
        m_parameterHelper = new RequestParameters(AppClass.getInstance());

        return instance;
    }

    /**
     * Binding the listener here is what routes registration and call callbacks into this instance.
     */
    private void initInstance() {
        m_softphoneManager = SoftphoneManager.getInstance();
        m_softphoneManager.setListener(this);
    }

    private final LocalBroadcastManager m_localBroadcastMgr = LocalBroadcastManager.getInstance(AppClass.getInstance());
    /**
     * Single source of call progress; callbacks, endCall, the timer and the disconnect handler all
     * write it, and the status checks throughout the class read it.
     */
    private EVoipStatus m_voipStatus = EVoipStatus.kVoipStatusInactive;
    /**
     * While true, initVoipSettings skips creating the softphone; endCall clears it.
     */
    private boolean m_isReconnecting = false;
    /**
     * Set when a call connects and cleared as soon as startVoipReconnect begins, so callers can
     * ask whether a dropped call had been connected.
     */
    private boolean m_shouldAutoReconnect = false;
    /**
     * Handler() binds to the Looper of the thread that first builds the instance; timer creation,
     * timer cancel and softphone teardown all run there in posting order.
     */
    private Handler m_handle = new Handler();
    private static RequestParameters m_parameterHelper;

    /**
     * Stores the conference data, marks the manager active and moves to CollectingInformation; the
     * softphone is created right away only if settings are already ready, otherwise
     * initVoipSettings must be called later with ready settings while the status is still
     * CollectingInformation.
     */
    public void startVoipConnect(ConferenceProfile conf, ValidationManagerResponse validation, String securityPasscode, String firstPac, String secondPac) {
        // do sanity check and warn if overwriting a conference....
        if (m_validation != null) {
            // Only chooses a log message; the new values are stored in either case.
            if (m_validation.equals(validation)) {
                Logger.defaultLogger.log(TAG, "startVoipConnect - validation object not null -- was overwritten with same object.");
            } else {
                Logger.defaultLogger.log(TAG, "startVoipConnect - validation object not null -- was overwritten with new object.");
            }
        } else {
            Logger.defaultLogger.log(TAG, "startVoipConnect - prior validation object was null.");
        }

        m_profile = conf;
        m_validation = validation;
        m_securityPasscode = securityPasscode;
        m_firstPac = firstPac;
        m_secondPac = secondPac;
        m_active = true;
        
        // Must be set before initVoipSettings, which creates the softphone only from
        // CollectingInformation.
        m_voipStatus = EVoipStatus.kVoipStatusCollectingInformation;
        if ((m_settings != null) && m_settings.voipSettingsReady()) {
            initVoipSettings(m_settings);
        } else {
            Logger.defaultLogger.log(TAG, "startVoipConnect - voipSettings not ready, waiting for information.");
        }
    }

    public void setIsWaitingForReconnect(boolean isWaiting) {
        m_isReconnecting = isWaiting;
    }

    public boolean getIsWaitingForReconnect() {
        return m_isReconnecting;
    }

    public boolean shouldAutoReconnect() {
        return m_shouldAutoReconnect;
    }

    /**
     * Returns false without changing anything when the profile or validation is missing. Otherwise
     * it clears m_shouldAutoReconnect and either reconnects at once, if the old call is already
     * shut down, or tears the old call down first through reconnectCancelOld.
     */
    public boolean startVoipReconnect() {
        if ((m_profile != null) && (m_validation != null)) {
            // need to reconnect.....
            m_shouldAutoReconnect = false;
            // Only this state replays the stored data; reconnectCancelOld and the disconnect
            // handler both set it just before calling back in here.
            if (m_voipStatus == EVoipStatus.kVoipStatusAutoReconnectShutdown) {
                startVoipConnect(m_profile, m_validation, m_securityPasscode, m_firstPac, m_secondPac);
            } else {
                reconnectCancelOld();
            }
        } else {
            Logger.defaultLogger.log(TAG, "startVoipReonnect - data insufficient for reconnect.");
            return false;
            
        }
        
        return true;
    }

    /**
     * Example from Connected: endCall ends the call and sets CallEnded, which is overwritten with
     * AutoReconnectShutdown; the later onCallDisconnected then sees that state, destroys the
     * softphone and calls startVoipReconnect. From Disconnected or Inactive no callback will come,
     * so the reconnect is started directly.
     */
    public void reconnectCancelOld() {
        if ((m_voipStatus == EVoipStatus.kVoipStatusDisconnected) || (m_voipStatus == EVoipStatus.kVoipStatusInactive)) {
            // kicked out, got disconnected info.  endCall will destroy softphone, softphone destroyed so endCall will not notify.
            endCall();
            // Set after endCall, because endCall sets its own status and would otherwise hide the
            // reconnect intent.
            m_voipStatus = EVoipStatus.kVoipStatusAutoReconnectShutdown;
            startVoipReconnect();
        } else {
            endCall();
            m_voipStatus = EVoipStatus.kVoipStatusAutoReconnectShutdown;
        }
    }

    /**
     * Overwrites the status with no side effects; the ordinal gates in placeCall and the
     * disconnect handler will act on whatever is set here.
     */
    public void setVoipStatus(EVoipStatus status) {
        m_voipStatus = status;
    }

    public VoipSettings getVoipSettings() {
        return m_settings;
    }

    /**
     * Only stores the settings and marks the manager active; it does not create a softphone.
     */
    public void setVoipSettings(VoipSettings settings) {
        m_settings = settings;
        m_active = true;
    }

    /**
     * Creates the softphone only when the settings report ready, the status is
     * CollectingInformation and the manager is active; ready settings in any other state are just
     * stored.
     */
    public void initVoipSettings(VoipSettings settings) {
        m_settings = settings;
        Logger.defaultLogger.log(TAG, "creating softphone: voip status is: " + m_voipStatus);
        // Not-ready settings log the missing attributes and, if a connect is pending, keep the
        // status at CollectingInformation.
        if (m_settings.voipSettingsReady() == false) {
            if (m_active) {
                m_voipStatus = EVoipStatus.kVoipStatusCollectingInformation;
            }
            Logger.defaultLogger.log(DEBUG_TAG, "initVoipSettings failed - " + m_settings.getMissingAttributes());
        } else if ((m_voipStatus == EVoipStatus.kVoipStatusCollectingInformation) && m_active) {
            // An existing softphone is destroyed first so that creation always starts from a fresh
            // instance with the new settings.
            Logger.defaultLogger.log(TAG, "initVoipSettings(): destroy softphone called: voip status is: " + m_voipStatus);
            m_softphoneManager.destroySoftphone();

            m_voipStatus = EVoipStatus.kVoipStatusSettingUp;
            int transportMode = 0;
            
            try {
                // The transport mode arrives as text; a value that does not parse as an integer
                // falls back to 0.
                transportMode = Integer.valueOf(m_settings.getSipTransportMode()).intValue();
            } catch (NumberFormatException e) {
                e.printStackTrace();
                transportMode = 0;
            }
            
            Logger.defaultLogger.log(TAG, "creating softphone");
            
            Logger.defaultLogger.log(DEBUG_TAG, "creating softphone settings registrar: " + m_settings.getSipRegistrar());
            Logger.defaultLogger.log(DEBUG_TAG, "creating softphone settings user: " + m_settings.getSipUser());
            Logger.defaultLogger.log(DEBUG_TAG, "creating softphone settings sip domain: " + m_settings.getSipDomain());
            // SRTP is on only for the exact string "1"; any other value, such as "true", turns it
            // off.
            Logger.defaultLogger.log(DEBUG_TAG, "creating softphone settings srtp: " + m_settings.getSrtp().equals("1"));
            Logger.defaultLogger.log(DEBUG_TAG, "creating softphone settings codec: " + m_settings.getAudioCodec());
            Logger.defaultLogger.log(DEBUG_TAG, "creating softphone settings transport mode: " + transportMode);
            Logger.defaultLogger.log(DEBUG_TAG, "creating softphone settings tunnel target: " + m_settings.getTunnelTarget());
            Logger.defaultLogger.log(DEBUG_TAG, "creating softphone settings tunnel server: " + m_settings.getTunnelServer());
            Logger.defaultLogger.log(DEBUG_TAG, "creating softphone settings tunnel port: " + m_settings.getTunnelPort());
            Logger.defaultLogger.log(DEBUG_TAG, "creating softphone settings ecc uri: " + m_settings.getEccUri());
            
            // When a reconnect wait is flagged, the status stays SettingUp and no registration
            // timer is started.
            if (!m_isReconnecting) {
                m_softphoneManager.createSoftphone(m_settings.getSipRegistrar(), m_settings.getSipUser(), m_settings.getSipPassword(), m_settings.getSipDomain(),
                        m_settings.getSrtp().equals("1"), false, m_settings.getAudioCodec(), transportMode, m_settings.getTunnelTarget(), m_settings.getTunnelServer(),
                        m_settings.getTunnelPort(), m_settings.getEccUri(), false, 1);
                // Registering is the state OnRegState checks before placing the call on a 200
                // result.
                m_voipStatus = EVoipStatus.kVoipStatusRegistering;
                // Posted so the timer is created on m_handle's thread, the same thread endCall
                // posts its cancel to, which keeps create and cancel in order.
                m_handle.post(new Runnable() {
                    @Override
                    public void run() {
                       if (timer != null) {
                            timer.cancel();
                        }
                       
                        // 30000 ms total with 1000 ms ticks; onTick does nothing, so only expiry
                        // matters.
                        timer = new CountDownTimer(30000, 1000) {

                            public void onTick(long millisUntilFinished) {
                            }

                            // Fires if no successful registration cancelled the timer within 30
                            // seconds; it marks the call Disconnected, broadcasts an error and
                            // stops the softphone service.
                            public void onFinish() {
                                Logger.defaultLogger.log(TAG, "creating softphone, timed out on Destroy, disconnecting");
                                m_voipStatus = EVoipStatus.kVoipStatusDisconnected;
                                Intent intent = new Intent(VoipManager.kRendavoVoipCallErrorDidOccureNotification);
                                // 799 lets receivers tell this registration timeout apart from a
                                // SIP status reported by the softphone.
                                intent.putExtra(VoipManager.VOIP_CALLBACK_SIP_STATUS_EXTRA, 799);
                                m_localBroadcastManager.sendBroadcast(intent);
                                SoftphoneManager.stopService();
                            }
                        }.start();     
                    }
                });
            } else {
                Logger.defaultLogger.log(TAG, "did not create softphone: voip status is: " + m_voipStatus);
            }
        }
    }

    /**
     * DTMF is forwarded only while Connected; in any other state the digit is silently dropped.
     */
    public void sendDtmf(String event) {
        if (m_voipStatus == EVoipStatus.kVoipStatusConnected) {
            m_softphoneManager.sendDtmf(event);
        }
    }

    /**
     * Returns the softphone manager's result code unchanged; it is meant to answer the
     * credentials-needed broadcast.
     */
    public int restartWithHttpCredentials(String username, String password) {
        return m_softphoneManager.restartWithHttpCredentials(username, password);
    }

    public EVoipStatus voipStatus() {
        return m_voipStatus;
    }

    /**
     * True only for Connecting, Calling and Connected.
     */
    @SuppressWarnings("incomplete-switch")
    public boolean isVoIPActive() {
        switch (m_voipStatus) {
        case kVoipStatusConnecting:
        case kVoipStatusCalling:
        case kVoipStatusConnected:
            return true;
       
        default:
        return false;
        }
    }
    
    /**
     * Adds the setup states CollectingInformation, SettingUp and Registering to the active states;
     * Inactive, Disconnected, CallEnded, AutoReconnectShutdown and Error give false.
     */
    @SuppressWarnings("incomplete-switch")
    public boolean isVoipStarting() {
        switch (m_voipStatus) {
        case kVoipStatusConnecting:
        case kVoipStatusCalling:
        case kVoipStatusConnected:
        case kVoipStatusCollectingInformation:
        case kVoipStatusSettingUp:
        case kVoipStatusRegistering:
            return true;
       
        default:
        return false;
        }
    }
    
    public boolean getIsActive() {
        return m_active;
    }

    /**
     * Returns the constant's name as text; kVoipStatusAutoReconnectShutdown has no case, so it
     * yields "UNKNOWN".
     */
    public String voipStatusDescription() {
        String retVal = "";
        switch (m_voipStatus) {
        case kVoipStatusConnecting:
            retVal = "kVoipStatusConnecting";
            break;
        case kVoipStatusCalling:
            retVal = "kVoipStatusCalling";
            break;
        case kVoipStatusConnected:
            retVal = "kVoipStatusConnected";
            break;
        case kVoipStatusCollectingInformation:
            retVal = "kVoipStatusCollectingInformation";
            break;
        case kVoipStatusSettingUp:
            retVal = "kVoipStatusSettingUp";
            break;
        case kVoipStatusRegistering:
            retVal = "kVoipStatusRegistering";
            break;
        case kVoipStatusDisconnected:
            retVal = "kVoipStatusDisconnected";
            break;
        case kVoipStatusCallEnded:
            retVal = "kVoipStatusCallEnded";
            break;
        case kVoipStatusError:
            retVal = "kVoipStatusError";
            break;
        case kVoipStatusInactive:
            retVal = "kVoipStatusInactive";
            break;
        default:
            retVal = "UNKNOWN";
            break;
        }
        return retVal;
    }

    // figure out the network type connected into and if we need to, update it.
    public void setNetworkInfo()
    {
    	try 
    	{
    		// Called after a call is placed successfully; it reads the active network from the
    		// system connectivity service.
    		ConnectivityManager cm =
    				(ConnectivityManager) AppClass.getInstance().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    
    		// With no active network the softphone is not told anything.
    		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
    		
    		if( activeNetwork != null )
    		{
    			int connType = activeNetwork.getType();
    			
    			String name = activeNetwork.getTypeName();
    			
    			// connection type code passed to the softphone; anything not listed stays 3
    			int networkType = 3;
    			
    			// Example: Wi-Fi or WiMAX gives 2, Bluetooth or dummy gives 0, Ethernet gives 1,
    			// and any other type, such as mobile data, keeps 3.
    			switch(connType)
    			{
    			case ConnectivityManager.TYPE_WIFI:
    			case ConnectivityManager.TYPE_WIMAX:
    				networkType = 2;
    				break;
    				
    			case ConnectivityManager.TYPE_BLUETOOTH:
    			case ConnectivityManager.TYPE_DUMMY:
    				networkType = 0;
    				break;
    				
    			case ConnectivityManager.TYPE_ETHERNET:
    				networkType = 1;
    				break;
    				
    			default:
    				break;
    			}
    			
    			// The softphone is updated only when the system reports a non-empty type name.
    			if( !name.isEmpty() && (networkType > -1) )
    			{
    				Logger.defaultLogger.log(TAG, "setNetworkinfo() type --> " + networkType );
    				Logger.defaultLogger.log(TAG, "setNetworkinfo() name --> " + name );
    				
    				updateNetworkConnectionType(networkType, name);
    			}
    		}
            	
        } catch(Exception e) {
            // Any failure while querying connectivity is logged and swallowed, so the call that
            // was just placed is not affected.
            e.printStackTrace();
            Logger.defaultLogger.logThrown(e, "connectivity");
        }
    }
    
    // keeps passcodes out of the log, only tells whether one is set
    private static String maskSecret(String secret) {
        // Example: null or "" gives "<empty>", while "1234" gives "****".
        return (secret == null || secret.length() == 0) ? "<empty>" : "****";
    }
    
    /**
     * Called from OnRegState after a 200 registration. It returns quietly with no profile or
     * not-ready settings. Otherwise it gathers participant and device data, dials, and on a
     * nonzero result broadcasts it as an error.
     */
    public void placeCall() {
    	if (m_profile == null)
    	{
    	    return;
    	}
    	
    	 if (m_settings.voipSettingsReady() == false)
         {
             return;
         } 
    	
        // Example: Registering has ordinal 3 and Connecting has 4, so a call placed while
        // Registering goes through, while Calling, Connected or any later state is refused.
        if ((m_active) && (m_voipStatus.ordinal() < EVoipStatus.kVoipStatusConnecting.ordinal())) {

            m_voipStatus = EVoipStatus.kVoipStatusCalling;
            // Device id and OS and client versions come from the static helper that getInstance
            // sets.
            m_deviceId = m_parameterHelper.getDeviceId();
            m_buildVersion = m_parameterHelper.getOsVersion();
            m_clientVersion = m_parameterHelper.getClientVer();
            m_name = UserManager.getInstance().getUserName().toString();
            m_otherData = new String();

            // A name containing the text "null", such as "null null", also triggers the fallback,
            // which joins the profile's first and last names with one space.
            if ((m_name == null)|| (m_name.length() == 0) || (m_name.contains("null"))) {
            		//get the name another way ...
            		m_name = m_profile.getName().getFirstName() + " " + m_profile.getName().getLastName();       
            }

            String m_confUri;
            // A non-null MM SIP URI takes priority over the plain SIP URI.
            if (m_settings.getMMSipUri() != null) {
                // use the mm sip uri when one is set.
                m_confUri = m_settings.getMMSipUri();
                Logger.defaultLogger.log(TAG, "placeCall() mm sip URI found = " + m_confUri);	
            } else {
                m_confUri = m_settings.getSipUri();
            }

            Logger.defaultLogger.log(DEBUG_TAG, "placeCall() sip URI = " + m_confUri);
            Logger.defaultLogger.log(DEBUG_TAG, "placeCall() confcode = " + m_profile.getConferenceCode());
            // The caller counts as leader only when a leader PIN is set and non-empty; the same
            // test is passed to the softphone as the isLeader flag.
            Logger.defaultLogger.log(DEBUG_TAG, "placeCall() leader = " +((m_profile.getLeaderPin() != null) && (m_profile.getLeaderPin().length() > 0)) );
            Logger.defaultLogger.log(DEBUG_TAG, "placeCall() m_securityPasscode = " + maskSecret(m_securityPasscode));
            Logger.defaultLogger.log(DEBUG_TAG, "placeCall() m_firstPac = " + maskSecret(m_firstPac));
            Logger.defaultLogger.log(DEBUG_TAG, "placeCall() m_secondPac = " + maskSecret(m_secondPac));
            Logger.defaultLogger.log(DEBUG_TAG, "placeCall() synccode = " + m_validation.getParticipantSynccode());
            Logger.defaultLogger.log(DEBUG_TAG, "placeCall() participant name = " + m_name);
            Logger.defaultLogger.log(DEBUG_TAG, "placeCall() participant id = " + m_participantId);
            Logger.defaultLogger.log(DEBUG_TAG, "placeCall() deviceId = " + m_deviceId);
            Logger.defaultLogger.log(DEBUG_TAG, "placeCall() buildVersion = " + m_buildVersion);
            Logger.defaultLogger.log(DEBUG_TAG, "placeCall() clientVersion = " + m_clientVersion);
            Logger.defaultLogger.log(DEBUG_TAG, "placeCall() otherData = " + m_otherData);

            // Null leader PIN and passcodes become empty strings here, so the softphone never
            // receives null for them.
            int callResult = m_softphoneManager.placeCall(m_confUri, m_profile.getConferenceCode(), ((m_profile.getLeaderPin() != null) && (m_profile.getLeaderPin().length() > 0)), m_profile.getLeaderPin() == null ? new String() : m_profile.getLeaderPin(), m_securityPasscode == null ? new String() : m_securityPasscode, m_firstPac == null ? new String() : m_firstPac, m_secondPac == null ? new String() : m_secondPac, m_validation.getParticipantSynccode(),
                    m_name, new String(), m_deviceId, m_buildVersion, m_clientVersion, m_otherData);
            
            // Zero means the softphone accepted the call; any other value is sent as the SIP
            // status extra of an error broadcast.
            if( callResult != 0 )
            {
                Intent intent = new Intent(kRendavoVoipCallErrorDidOccureNotification);
                intent.putExtra(VOIP_CALLBACK_SIP_STATUS_EXTRA, callResult);
                m_localBroadcastManager.sendBroadcast(intent);
            }
            else
            {
            	// Network type is reported only after a successful placeCall, so the softphone has
            	// a call to apply it to.
            	setNetworkInfo();
            }
        } else {
            Logger.defaultLogger.log(DEBUG_TAG, "placeCall() voip connect not active!");
        }
    }
    /**
     * Per-call participant data, refilled by each no-argument placeCall that passes its gates.
     */
    String m_name;
	String m_participantId = "";
	String m_otherData = new String();
    String m_deviceId;
    String m_buildVersion;
    String m_clientVersion;
    
	/**
	 * Stores conference data without changing status or m_active, so a later startVoipReconnect
	 * has data to replay.
	 */
	public void storeConfData(ConferenceProfile conf, ValidationManagerResponse validation, String securityPasscode, String firstPac, String secondPac) {
		m_profile = conf;
		m_validation = validation;
		m_securityPasscode = securityPasscode;
		m_firstPac = firstPac;
		m_secondPac = secondPac;
	}

    /**
     * Same as the full overload with empty security passcode and both PACs.
     */
    public void placeCall(String confCode, String leaderPin, boolean isLeader, String syncCode, String participantName, String deviceId, String buildVersion,
            String clientVersion, String otherData) {
        placeCall(confCode, leaderPin, isLeader, syncCode, new String(), new String(), new String(), participantName, deviceId, buildVersion, clientVersion, otherData);
    }

    public void placeCall(String confCode, String leaderPin, boolean isLeader, String syncCode, String securityPasscode, String firstPac, String secondPac, String participantName,
            String deviceId, String buildVersion, String clientVersion, String otherData) {
        // Allows Inactive through Connecting, one state more than the no-argument placeCall, and
        // always dials the plain SIP URI; the softphone's result code is not checked.
        if (m_voipStatus.ordinal() < EVoipStatus.kVoipStatusCalling.ordinal()) {
            m_voipStatus = EVoipStatus.kVoipStatusCalling;
            m_softphoneManager.placeCall(m_settings.getSipUri(), confCode, isLeader, leaderPin, securityPasscode, firstPac, secondPac, syncCode, participantName, new String(), deviceId, buildVersion,
                    clientVersion, otherData);
        } else {
            Logger.defaultLogger.log(TAG, "placeCall() failed: voip status = " + m_voipStatus);
        }
    }

    /**
     * Leaves the status Inactive, which the disconnect handler depends on before it restores
     * AutoReconnectShutdown.
     */
    public void destroySoftphone() {
        m_softphoneManager.destroySoftphone();
        m_voipStatus = EVoipStatus.kVoipStatusInactive;
    }

    /**
     * Clears m_active and the reconnect flag and cancels the timer. A connected or errored call is
     * ended in the softphone and marked CallEnded; in any other state the softphone is destroyed
     * and the status becomes Inactive.
     */
    public void endCall() {
        m_active = false;
        setIsWaitingForReconnect(false);
        // Cancelled on m_handle's thread, after any pending timer creation posted there.
        m_handle.post(new Runnable() {
            @Override
            public void run() {
                if (timer != null) {
                    timer.cancel();
                }
            }
        });
        // Only Connected and Error use the softphone's own end-call path; reconnectCancelOld notes
        // that after a destroy no disconnect callback follows.
        if (m_voipStatus == EVoipStatus.kVoipStatusConnected || (m_voipStatus == EVoipStatus.kVoipStatusError)) {
            Logger.defaultLogger.log(TAG, "endCall() success: voip status = " + m_voipStatus);
            m_softphoneManager.endCall();
            m_voipStatus = EVoipStatus.kVoipStatusCallEnded;
        } else {
            Logger.defaultLogger.log(TAG, "endCall() destroying softphone: voip status = " + m_voipStatus);
            m_softphoneManager.destroySoftphone();
            m_voipStatus = EVoipStatus.kVoipStatusInactive;
        }
    }

    /**
     * These audio and Bluetooth accessors pass straight through to the softphone manager and
     * return its values or result codes.
     */
    public boolean getMuteState() {
        return m_softphoneManager.muteState();
    }

    public int setMuteState(boolean mute) {
        return m_softphoneManager.setMuteState(mute);
    }

    public boolean getSpeakerPhoneState() {
        return m_softphoneManager.getSpeakerphone();
    }

    public int setSpeakerPhoneState(boolean speakerOn) {
        return m_softphoneManager.setSpeakerPhoneState(speakerOn);
    }
    
    public boolean getBluetoothState() {
        return m_softphoneManager.getBluetooth();
    }
    
    public int setBluetoothState(boolean bluetoothOn) {
        return m_softphoneManager.setBluetoothState(bluetoothOn);
    }

    public boolean isBluetoothDeviceConnected() {
    	return m_softphoneManager.isBluetoothDeviceConnected();   
    }
    
    public void setIsBluetoothDeviceConnected(final boolean connected) {
        m_softphoneManager.setIsBluetoothDeviceConnected(connected);
    };

    @Override
    public void OnAudioState(int on) {
    }

    /**
     * Rebroadcasts the raw call state message and SIP status; m_voipStatus is left unchanged.
     */
    @Override
    public void OnCallState(int state, int sipstatus, String msg) {
        Intent intent = new Intent(kRendavoVoipCallStateChangedNotification);
        intent.putExtra(VOIP_CALLBACK_MSG_EXTRA, msg);
        intent.putExtra(VOIP_CALLBACK_SIP_STATUS_EXTRA, sipstatus);
        m_localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public void OnMediaTimeout() {
        Intent intent = new Intent(kRendaVoVoipCallMediaTimeout);
        m_localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public void OnMuteState(int sipstatus, boolean on, String msg) {
        Intent intent = new Intent(kRendavoVoipCallMuteStateChangedNotification);
        intent.putExtra(VOIP_CALLBACK_MSG_EXTRA, msg);
        intent.putExtra(VOIP_CALLBACK_SIP_STATUS_EXTRA, sipstatus);
        m_localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public void OnRegState(int sipstatus, int regstate, String msg) {
       
        Logger.defaultLogger.log(TAG, "voip status is " + m_voipStatus);
        Logger.defaultLogger.log(TAG, "sip status is " + sipstatus);
        // Only a 200 result while Registering moves the call on; the broadcast below goes out for
        // every registration report.
        if (m_voipStatus == EVoipStatus.kVoipStatusRegistering && sipstatus == 200)
        {
            // Cancelled on the callback thread so the 30 second timeout cannot fire after a
            // successful registration.
            if (timer != null) {
                timer.cancel();
            }
         // Placing the call here ties dialing to a confirmed registration rather than to softphone
         // creation.
         placeCall();   
        }
        Intent intent = new Intent(kRendavoVoipCallRegStateChangedNotification);
        intent.putExtra(VOIP_CALLBACK_MSG_EXTRA, msg);
        intent.putExtra(VOIP_CALLBACK_SIP_STATUS_EXTRA, sipstatus);
        intent.putExtra(VOIP_CALLBACK_REG_STATE_EXTRA, regstate);
        m_localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public void OnSpeakerMuteState(int sipstatus, boolean on, String msg) {
        Intent intent = new Intent(kRendavoVoipCallSpeakerMuteStateChangedNotification);
        intent.putExtra(VOIP_CALLBACK_MSG_EXTRA, msg);
        intent.putExtra(VOIP_CALLBACK_SIP_STATUS_EXTRA, sipstatus);
        m_localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public void OnhttpCredentialsNeeded() {
        Intent intent = new Intent(kRendavoVoipCredentialsNeededNotification);
        m_localBroadcastManager.sendBroadcast(intent);
    }
    
    /**
     * Updates status before broadcasting so receivers that query voipStatus see Calling.
     */
    @Override
	public void onCallCalling(String msg)
	{
		m_voipStatus = EVoipStatus.kVoipStatusCalling;
		Intent intent = new Intent(kRendavoVoipCallCallingNotification);
		intent.putExtra(VOIP_CALLBACK_MSG_EXTRA, msg);
		m_localBroadcastManager.sendBroadcast(intent);
	}
    
    @Override
    public void onCallConnected() {
        // A connected call makes the later drop eligible for auto-reconnect.
        m_shouldAutoReconnect = true;
        m_voipStatus = EVoipStatus.kVoipStatusConnected;
        Intent intent = new Intent(kRendavoVoipCallConnectedNotification);
        m_localBroadcastManager.sendBroadcast(intent);
    }
    
    @Override
	public void onCallConnecting(String status)
	{
		m_voipStatus = EVoipStatus.kVoipStatusConnecting;
		Intent intent = new Intent(kRendavoVoipCallConnectingNotification);
		intent.putExtra(VOIP_CALLBACK_MSG_EXTRA, status);
		m_localBroadcastManager.sendBroadcast(intent);
	}

    @SuppressWarnings("incomplete-switch")
	@Override
    public void onCallDisconnected(int status, String code) {

    	// Once the status is Connected, Connecting, Error or Calling, the else branch treats the
    	// event as a kick-out; the two inequality tests never change that outcome. Every other
    	// status enters this branch, and only CallEnded and AutoReconnectShutdown do anything in
    	// it.
    	if ( !(((m_voipStatus == EVoipStatus.kVoipStatusConnected) || (m_voipStatus == EVoipStatus.kVoipStatusConnecting) ||
	    		(m_voipStatus == EVoipStatus.kVoipStatusError)|| (m_voipStatus == EVoipStatus.kVoipStatusCalling)) &&
    			(m_voipStatus != EVoipStatus.kVoipStatusDisconnected) && (m_voipStatus != EVoipStatus.kVoipStatusCallEnded)) ) {

		    // A call ended locally by endCall is confirmed with the ended broadcast, carrying the
		    // code and status.
		    if( m_voipStatus == EVoipStatus.kVoipStatusCallEnded )
			{
		        Intent intent = new Intent(kRendavoVoipCallEndedNotification);
		        intent.putExtra(VOIP_CALLBACK_MSG_EXTRA, code);
		        intent.putExtra(VOIP_CALLBACK_SIP_STATUS_EXTRA, status);
		        m_localBroadcastManager.sendBroadcast(intent);
			
			    Logger.defaultLogger.log(TAG, "kRendavoVoipCallEndedNotification: destroy softphone called: voip status is: " + m_voipStatus);
		        // Teardown is posted so it runs on the handler thread after anything already
		        // queued there.
		        m_handle.post(new Runnable() {
		            @Override
		            public void run() {
		            	// do all our post calls on the handler thread.
		            	destroySoftphone();
		            }
		        });
			}
	
			else if (m_voipStatus == EVoipStatus.kVoipStatusAutoReconnectShutdown)
			{
			    Logger.defaultLogger.log(TAG, "kVoipStatusAutoReconnectShutdown: destroy softphone called: voip status is: " + m_voipStatus);
				// Second half of reconnectCancelOld: the old softphone is destroyed first and the
				// reconnect is queued behind it.
				m_handle.post(new Runnable() {
		            @Override
		            public void run() {
		            	// do all our post calls on the handler thread.
		            	destroySoftphone();

		            	// destroySoftphone sets Inactive, so AutoReconnectShutdown is restored
		            	// here; otherwise startVoipReconnect would not replay startVoipConnect and
		            	// would go back into reconnectCancelOld.
		            	m_handle.post(new Runnable() {
				            @Override
				            public void run() {
				            	// do all our post calls on the handler thread.
				            	m_voipStatus = EVoipStatus.kVoipStatusAutoReconnectShutdown;
		                		startVoipReconnect();
		                		
				            }
		            	});
		            }
		        });
			}
		}
    	
    	else
		{
	    	// kick out.
	        m_voipStatus = EVoipStatus.kVoipStatusDisconnected;
	        // Receivers get the code and SIP status of the kick-out; the status is already
	        // Disconnected, so a later startVoipReconnect from this state takes the immediate path
	        // in reconnectCancelOld.
	        Intent intent = new Intent(kRendavoVoipCallDisconnectedNotification);
	        intent.putExtra(VOIP_CALLBACK_MSG_EXTRA, code);
	        intent.putExtra(VOIP_CALLBACK_SIP_STATUS_EXTRA, status);
	        m_localBroadcastManager.sendBroadcast(intent);
	        Logger.defaultLogger.log(TAG, "kRendavoVoipCallDisconnectedNotification: destroy softphone called: voip status is: " + m_voipStatus);
			// The posted destroySoftphone then sets the status to Inactive.
			m_handle.post(new Runnable() {
	            @Override
	            public void run() {
	            	// do all our post calls on the handler thread.
	            	destroySoftphone();
	            	//do nothing else. 
	            }
	        });
		}
    }

    /**
     * Receives the type codes chosen in setNetworkInfo, 0 to 3, and the system's type name.
     */
    public void updateNetworkConnectionType(int connectionType, String networkType)
    {
        m_softphoneManager.updateNetworkConnectionType(connectionType, networkType);
    }
    
    
    public void updateECCURI(String uri)
    {
        m_softphoneManager.updateECCURI(uri);
    }

    /**
     * Call quality figures and codec updates are handed back to the softphone manager rather than
     * kept here.
     */
    @Override
    public void OnCallMetrics(int jitter, int packetLoss, int rtt) {
        m_softphoneManager.OnCallMetrics(jitter, packetLoss, rtt);
    }

    @Override
    public void OnCodecUpdate(String codec, boolean isHD) {
        Logger.defaultLogger.log(TAG, "Codec: " + codec + " Is HD " + isHD);
        m_softphoneManager.OnCodecUpdate(codec, isHD);
    }

    public String getCodecType() {
        return m_softphoneManager.getCodecType();
    }

    /**
     * Returns the local m_isHD field; OnCodecUpdate forwards its isHD value to the softphone
     * manager instead of storing it here.
     */
    public boolean getHD() {
        return m_isHD;
    }
    
    /**
     * Forwards an IP network change so the softphone can adjust the active call.
     */
    public void handleIPNetworkSwitch() {
        Logger.defaultLogger.log(TAG, "handleIPNetworkSwitch called");
        m_softphoneManager.handleIPNetworkSwitch();
    }

	boolean m_isHD = false;
	String m_codec = "";
}
