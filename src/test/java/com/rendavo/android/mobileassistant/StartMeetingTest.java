package com.rendavo.android.mobileassistant;

import static com.rendavo.android.mobileassistant.ConnectSupport.*;
import static com.rendavo.android.mobileassistant.JobSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.rendavo.android.mobileassistant.models.communication.CommunicationManager;
import com.rendavo.android.mobilemeet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/** Job 8: a leader starts a meeting from the home screen with "call me" and reaches meeting control. */
@RunWith(RobolectricTestRunner.class)
public class StartMeetingTest {

	@Test
	public void startWithCallMe() throws Exception {
		StandInServer server = startServer();
		try {
			userWithPhone();
			leader("5550100", "1234");
			click(home(), R.id.button_home_start_meeting);
			Activity start = verification();
			assertEquals(StartJoinMeetingActivity.class, start.getClass());
			assertTrue(texts(start), texts(start).contains("+1 (212) 555-0199"));
			click(start, R.id.button_meeting_action);
			Activity dialOut = focused(next());
			assertEquals(ServerDialOutActivity.class, dialOut.getClass());
			meetingControl();
			waitFor(() -> server.participants("5550100").contains("Ann Lee"));
		} finally {
			CommunicationManager.getInstance().shutdown();
			server.stop();
		}
	}
}
