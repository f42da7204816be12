package com.rendavo.android.mobileassistant;

import static com.rendavo.android.mobileassistant.JobSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.rendavo.android.mobileassistant.models.ConferenceParticipant;
import com.rendavo.android.mobileassistant.models.LocationUtil;
import com.rendavo.android.mobileassistant.models.MeetingControl;
import com.rendavo.android.mobileassistant.models.VoipManager;
import com.rendavo.android.mobileassistant.models.VoipManager.EVoipStatus;
import com.rendavo.android.mobileassistant.models.communication.CommunicationManager;
import com.rendavo.android.mobileassistant.voipclient.SoftphoneManager;
import com.rendavo.android.mobilemeet.R;
import com.rendavo.android.voipclient.nativeimpl.SoftphoneAPINative;

import java.time.Duration;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.StandInServer;
import standin.voip.ShadowSoftphoneAPINative;

/** A leader starts a meeting with VoIP audio and uses the call from the meeting screen. */
@RunWith(RobolectricTestRunner.class)
public class VoipAudioTest {

	/**
	 * One server per test, started in setUp and stopped in tearDown.
	 */
	private StandInServer m_server;

	/** A device where location and microphone are allowed, on a mobile network, at a place where VoIP may be used. */
	static void deviceInAllowedPlace() {
		// Grants location and microphone permissions, sets a mobile network operator, and feeds a
		// network-provider fix stamped with the current time.
		shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.RECORD_AUDIO);
		shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperator("310260");
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(40.7128);
		here.setLongitude(-74.006);
		here.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
	}

	/**
	 * Reads the meeting singleton's local participant; it can be null, which connected() guards
	 * against.
	 */
	static ConferenceParticipant local() {
		return MeetingControl.getInstance().getParticipantManager().getLocalParticipant();
	}

	/**
	 * True only when all four hold: manager connected, local participant present, VoIP active on
	 * it and an audio connection on it.
	 */
	static boolean connected() {
		return VoipManager.getInstance().voipStatus() == EVoipStatus.kVoipStatusConnected && local() != null
				&& local().isVoipActive() && local().hasAudioConnection();
	}

	@Before
	public void setUp() throws Exception {
		m_server = startServer();
		setUpUser();
		deviceInAllowedPlace();
	}

	@After
	public void tearDown() {
		CommunicationManager.getInstance().shutdown();
		m_server.stop();
	}

	@Test
	public void startsByVoipThenMutesUsesSpeakerReconnectsAndHangsUp() throws Exception {
		leader("5550100", "1234");
		click(home(), R.id.button_home_start_meeting);
		next();
		// location was already allowed: the verification ran the location check and handed on its result, not -1 (none made)
		waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);
		assertEquals(LocationUtil.EVerificationResult.LU_goodLocation.ordinal(),
				shadowOf(app()).peekNextStartedActivity().getIntExtra(AccountVerificationActivity.VERIFICATION_VOIP_ALLOWED, -1));
		Activity start = next();
		assertEquals(StartJoinMeetingActivity.class, start.getClass());
		click(start, R.id.layout_use_voip);
		click(start, R.id.button_meeting_connect_now);
		// Built from the started intent, so its lifecycle can be driven and torn down by hand.
		ActivityController<ServerVoipConnectActivity> connect = Robolectric.buildActivity(ServerVoipConnectActivity.class,
				started()).setup();
		TabsMeetingControlActivity screen = (TabsMeetingControlActivity) next();
		// It finishes itself once the meeting screen is up; the line below ends its lifecycle.
		assertTrue(connect.get().isFinishing());
		connect.pause().stop().destroy();
		waitFor(VoipAudioTest::connected);
		// only the user is in the meeting: the home screen's waiting-room check of the account left as it started
		waitFor(() -> m_server.participants("5550100").contains("Ann Lee"));
		assertEquals(Collections.singletonList("Ann Lee"), m_server.participants("5550100"));
		// Whitespace runs collapse to single spaces, so the grid's line breaks do not affect the
		// match.
		assertEquals("Add Me Leader", MeetingSupport.items(screen.findViewById(R.id.grid_participants)).replaceAll("\\s+", " ").trim());
		SoftphoneAPINative engine = SoftphoneManager.getInstance().getSoftphoneAPI();
		// the call goes to the SIP address the conference server gave
		assertEquals("sip:5550100@127.0.0.1", ((ShadowSoftphoneAPINative) Shadow.extract(engine)).getCallTarget());

		// Mute is waited for, as it reaches the participant asynchronously; the speaker flag is
		// read back from the engine at once.
		click(screen, R.id.button_mute_wrapper2);
		click(screen, R.id.button_speaker_wrapper2);
		waitFor(() -> local().getIsMuted());
		assertTrue(engine.getLoudSpeaker());
		click(screen, R.id.button_speaker_wrapper2);
		assertFalse(engine.getLoudSpeaker());

		// The network drops and comes back: the call's media times out and the meeting screen calls again.
		ConnectivityManager network = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Both infos are kept, so the mobile one can be restored after the drop.
		NetworkInfo mobile = network.getActiveNetworkInfo(), wifi = network.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		shadowOf(network).setActiveNetworkInfo(null);
		shadowOf(network).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(network).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, false, NetworkInfo.State.DISCONNECTED));
		// The broadcast carries the no-connectivity extra, matching the state set just above.
		app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
		// Advances the main looper six seconds while offline, for the media timeout the comment
		// above describes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		shadowOf(network).setActiveNetworkInfo(mobile);
		shadowOf(network).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
		app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// A different engine instance shows the call was rebuilt, not resumed.
		waitFor(() -> SoftphoneManager.getInstance().getSoftphoneAPI() != engine && connected());

		// The hang-up button lives in the action bar's custom view, not the activity layout.
		screen.getSupportActionBar().getCustomView().findViewById(R.id.button_hang_up).performClick();
		idle();
		MeetingSupport.choose("Disconnect audio");
		waitFor(() -> VoipManager.getInstance().voipStatus() == EVoipStatus.kVoipStatusInactive);
		// Disconnecting audio leaves the meeting itself active.
		assertTrue(MeetingControl.getInstance().hasActiveMeeting());
	}
}
