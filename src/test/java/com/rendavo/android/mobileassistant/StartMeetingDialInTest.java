package com.rendavo.android.mobileassistant;

import static com.rendavo.android.mobileassistant.JobSupport.*;
import static com.rendavo.android.mobileassistant.MeetingSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.rendavo.android.mobileassistant.models.AccountManager;
import com.rendavo.android.mobileassistant.models.Phone;
import com.rendavo.android.mobileassistant.models.communication.CommunicationManager;
import com.rendavo.android.mobilemeet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/** Starting by dial-in: for an account without "call me" the app dials the bridge with code and PIN, and the call connects the meeting. */
@RunWith(RobolectricTestRunner.class)
public class StartMeetingDialInTest {

	@Test
	public void startByDialingIn() throws Exception {
		StandInServer server = startServer();
		try {
			userWithPhone();
			// The number the add-account flow stores with the account (AccountVerifiedSuccessActivity).
			AccountManager.getInstance().setAccountDialInNumber(leader("5550100", "1234", false).getID(), new Phone("Primary Toll Free", "1", "8005550100"));
			// A phone on a mobile network that lets the app place calls.
			shadowOf(app()).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE);
			shadowOf(app().getSystemService(TelephonyManager.class)).setNetworkOperator("310260");
			click(home(), R.id.button_home_start_meeting);
			Activity start = verification();
			assertTrue(texts(start), texts(start).contains("+1 (800) 555-0100"));
			click(start, R.id.button_meeting_action);
			Activity dialIn = focused(next());
			assertEquals(ServerDialInActivity.class, dialIn.getClass());
			Intent call = started();
			assertEquals(Intent.ACTION_CALL, call.getAction());
			String dialed = call.getData().getSchemeSpecificPart();
			// The phone network: the user's phone calls the number with the code and PIN tones.
			waitFor(() -> server.callIn(dialed, "2125550199"));
			meetingControl();
		} finally {
			CommunicationManager.getInstance().shutdown();
			server.stop();
		}
	}
}
