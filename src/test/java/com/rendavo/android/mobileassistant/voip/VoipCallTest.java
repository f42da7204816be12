package com.rendavo.android.mobileassistant.voip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static com.rendavo.android.mobileassistant.JobSupport.idle;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.rendavo.android.mobileassistant.JobSupport;
import com.rendavo.android.mobileassistant.models.AppClass;
import com.rendavo.android.mobileassistant.models.ConferenceProfile;
import com.rendavo.android.mobileassistant.models.ValidationManagerResponse;
import com.rendavo.android.mobileassistant.models.VoipManager;
import com.rendavo.android.mobileassistant.models.VoipManager.EVoipStatus;
import com.rendavo.android.mobileassistant.models.VoipSettings;
import com.rendavo.android.mobileassistant.voipclient.SoftphoneManager;
import com.rendavo.android.voipclient.nativeimpl.SoftphoneAPINative;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

import java.util.ArrayList;
import java.util.List;

import standin.voip.ShadowSoftphoneAPINative;

@RunWith(RobolectricTestRunner.class)
public class VoipCallTest {

	/** VoIP audio: the server's settings register and call, the call takes mute, speaker and DTMF, reconnects and hangs up. */
	@Test
	public void connectsWithServerSettingsControlsCallAndHangsUp() {
		JobSupport.setUpUser();
		final List<String> seen = new ArrayList<String>();
		IntentFilter filter = new IntentFilter();
		VoipManager.registerForVoipNotifications(filter);
		LocalBroadcastManager.getInstance(AppClass.getInstance()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				seen.add(intent.getAction());
			}
		}, filter);
		VoipSettings settings = new VoipSettings();
		settings.setAudioCodec("g722");
		settings.setSipRegistrar("127.0.0.1");
		settings.setSipUser("mm4711");
		settings.setSipPassword("5e3a");
		settings.setSipDomain("127.0.0.1");
		settings.setSipTransportMode("1");
		settings.setSrtp("0");
		settings.setSipUri("sip:4711@127.0.0.1");
		settings.setTunnelServer("127.0.0.1");
		settings.setTunnelTarget("127.0.0.1");
		ConferenceProfile profile = new ConferenceProfile();
		profile.setConferenceCode("4711");
		VoipManager voip = VoipManager.getInstance();

		voip.startVoipConnect(profile, new ValidationManagerResponse(), "", "", "");
		voip.initVoipSettings(settings);
		idle();
		assertEquals(EVoipStatus.kVoipStatusConnected, voip.voipStatus());
		assertTrue(seen.contains(VoipManager.kRendavoVoipCallConnectedNotification));
		SoftphoneAPINative engine = SoftphoneManager.getInstance().getSoftphoneAPI();
		ShadowSoftphoneAPINative call = Shadow.extract(engine);
		assertEquals("sip:4711@127.0.0.1", call.getCallTarget());

		voip.setMuteState(true);
		voip.setSpeakerPhoneState(true);
		voip.sendDtmf("5");
		voip.sendDtmf("#");
		assertTrue(voip.getMuteState());
		assertTrue(engine.getLoudSpeaker());
		assertEquals("5#", call.getDtmfSent());

		voip.startVoipReconnect();
		idle();
		assertEquals(EVoipStatus.kVoipStatusConnected, voip.voipStatus());
		assertNotSame(engine, SoftphoneManager.getInstance().getSoftphoneAPI());

		voip.endCall();
		idle();
		assertTrue(seen.contains(VoipManager.kRendavoVoipCallEndedNotification));
		assertEquals(EVoipStatus.kVoipStatusInactive, voip.voipStatus());
	}
}
