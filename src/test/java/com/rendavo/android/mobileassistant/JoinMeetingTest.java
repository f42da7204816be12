/*
 * Walks a participant's join by typed code from the home screen. The code goes into the Join
 * screen's search field and verification is passed. Then "already dialed" and Connect now lead to
 * the security passcode screen. The passcode leads to ServerConnectNowActivity and then to the
 * meeting-control screen. The server must then list the user's number in conference 5550200, and
 * the newest history record must hold the typed code 5550201.
 */
package com.rendavo.android.mobileassistant;

import static com.rendavo.android.mobileassistant.JobSupport.*;
import static com.rendavo.android.mobileassistant.MeetingSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.rendavo.android.mobileassistant.models.ConferenceHistory;
import com.rendavo.android.mobileassistant.models.ConferenceProfileManager;
import com.rendavo.android.mobileassistant.models.communication.CommunicationManager;
import com.rendavo.android.mobilemeet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/** A participant joins by a typed conference code (security code asked) and the join is kept in history. */
@RunWith(RobolectricTestRunner.class)
public class JoinMeetingTest {

	@Test
	public void joinByTypedCode() throws Exception {
		StandInServer server = startServer();
		try {
			userWithPhone();
			click(home(), R.id.button_home_join_meeting_big);
			Activity join = next();
			assertEquals(TabsFavoritesHistoryActivity.class, join.getClass());
			type(join, R.id.search_field, "5550201");
			click(join, R.id.button_join);
			Activity start = verification();
			assertEquals(StartJoinMeetingActivity.class, start.getClass());
			// The verified screen must offer the conference's dial-in number in its spaced form,
			// +1 888 555 0200.
			assertTrue(texts(start), texts(start).contains("+1 888 555 0200"));
			// The already-dialed option is chosen before Connect now; the next screen must then be
			// the passcode screen.
			click(start, R.id.layout_already_dialed);
			click(start, R.id.button_meeting_connect_now);
			Activity security = next();
			assertEquals(SecurityPasscodeActivity.class, security.getClass());
			type(security, R.id.edit_security_passcode, "9876");
			click(security, R.id.button_done_cancel_start_post);
			// The connecting screen gets window focus as the device would give it, and only then
			// does meetingControl wait for the meeting screen.
			assertEquals(ServerConnectNowActivity.class, focused(next()).getClass());
			meetingControl();
			// A participant waiting for the leader is shown by the phone number the app gives the bridge.
			waitFor(() -> server.participants("5550200").contains("2125550199"));
			ConferenceHistory record = ConferenceProfileManager.getInstance().getHistoryFromNow(app(), "").values().iterator().next().first();
			assertEquals("5550201", record.getProfile().getConferenceCode());
		} finally {
			CommunicationManager.getInstance().shutdown();
			server.stop();
		}
	}
}
