/*
 * Drives the deep link that hands a meeting's VoIP audio to this app. link builds the icmm URI
 * with its "~"-separated HCD settings, opens CrossLaunchActivity and confirms the call screen.
 * connect first prepares the user, the allowed location and a given network operator. A
 * StandInServer is started before each test and stopped after it. The test shows that a rejected
 * SIP password ends in an error dialog and a callback link, and that a second link with the
 * accepted password connects, after which the call screen controls mute, tones and hang-up.
 */
package com.rendavo.android.mobileassistant;

import static com.rendavo.android.mobileassistant.JobSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;

import com.rendavo.android.mobileassistant.models.VoipManager;
import com.rendavo.android.mobileassistant.models.VoipManager.EVoipStatus;
import com.rendavo.android.mobileassistant.voipclient.SoftphoneManager;
import com.rendavo.android.mobilemeet.R;
import com.rendavo.android.voipclient.nativeimpl.SoftphoneAPINative;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

import standin.StandInServer;
import standin.voip.ShadowSoftphoneAPINative;

/** The conferencing app hands a meeting's VoIP audio over by deep link; the call is controlled from its screen. */
@RunWith(RobolectricTestRunner.class)
public class CrossLaunchVoipTest {

	private StandInServer m_server;

	@Before
	public void setUp() throws Exception {
		m_server = startServer();
	}

	@After
	public void tearDown() {
		m_server.stop();
	}

	/** On a network of that operator, the link the conferencing app opens for a leader of 5550100 (link()). */
	static Activity connect(String networkOperator, String sipPass) throws Exception {
		setUpUser();
		VoipAudioTest.deviceInAllowedPlace();
		// Set after the other setup because the location check reads the network operator.
		// CrossLaunchVoipRefusedTest passes a different operator here to get a refusal.
		shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperator(networkOperator);
		return link(sipPass);
	}

	/** The link for a leader of 5550100, with the meeting's VoIP account and this SIP password. */
	static Activity link(String sipPass) throws Exception {
		Uri link = new Uri.Builder().scheme("icmm").authority("webexVOIP")
				.appendQueryParameter("HCD", "Codec=g722~sip_uri=5550100@127.0.0.1~sip_user=mm5550100@127.0.0.1~sip_pass=" + sipPass
						+ "~tunnel=127.0.0.1~target=127.0.0.1~passcode=5550100~leader_pin=1234~sec_enable=0~pac_enable=0~pac2=0")
				.appendQueryParameter("Role", "1").appendQueryParameter("ID", "880100").build();
		Activity launch = open(CrossLaunchActivity.class, new Intent(Intent.ACTION_VIEW, link));
		click(launch, R.id.button_meeting_connect_now);
		Activity call = next();
		// Fails early if the connect button led anywhere but the VoIP call screen.
		assertEquals(CrossLaunchVoipConnectActivity.class, call.getClass());
		return call;
	}

	@Test
	public void deepLinkRefusedWithAWrongSipPasswordThenConnectsMutesSendsTonesAndHangsUp() throws Exception {
		connect("310260", "0badc0de");
		// The dialog is polled for rather than asserted at once, since it appears only after the
		// login attempt is answered.
		waitFor(() -> dialog() != null && dialog().isShowing());
		assertEquals("A VoIP error occurred.401.", shadowOf(dialog()).getMessage());
		dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		// Dismissing the error starts the callback link back to the conferencing app.
		assertEquals("wbx://voipcb?result=2", started().getDataString());

		// Only link is called again, because the user, location and operator from the first
		// connect still hold.
		Activity call = link("6661e105");
		waitFor(() -> texts(call).contains(call.getString(R.string.connectedVoipSession)));
		SoftphoneAPINative engine = SoftphoneManager.getInstance().getSoftphoneAPI();
		ShadowSoftphoneAPINative sip = Shadow.extract(engine);
		// The engine dials the sip_uri from the link on port 5061 with TLS transport.
		assertEquals("sip:5550100@127.0.0.1:5061;transport=tls", sip.getCallTarget());

		click(call, R.id.button_mute);
		click(call, R.id.keypad_button_5);
		click(call, R.id.keypad_button_pound);
		assertTrue(engine.getMute());
		// The keypad presses reach the engine as DTMF in the order pressed.
		assertEquals("5#", sip.getDtmfSent());

		click(call, R.id.disconnect_button);
		assertEquals(EVoipStatus.kVoipStatusInactive, VoipManager.getInstance().voipStatus());
		// Hanging up sends the same callback link as the refused attempt.
		assertEquals("wbx://voipcb?result=2", started().getDataString());
	}
}
