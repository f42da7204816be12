/*
 * Runs one join through a meeting link under Robolectric. JobSupport.startServer points the app at
 * a local server, userWithPhone stores a user with a mobile number, and the link is resolved and
 * opened the way the system would deliver it. The test then passes the verification screen and
 * starts the join by call-back. It checks the server's participant list and the stored history. In
 * every outcome, the finally block shuts the communication manager down before the server is
 * stopped.
 */
package com.rendavo.android.mobileassistant;

import static com.rendavo.android.mobileassistant.JobSupport.*;
import static com.rendavo.android.mobileassistant.MeetingSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.rendavo.android.mobileassistant.models.ConferenceHistory;
import com.rendavo.android.mobileassistant.models.ConferenceProfileManager;
import com.rendavo.android.mobileassistant.models.communication.CommunicationManager;
import com.rendavo.android.mobileassistant.util.CountryUtils;
import com.rendavo.android.mobilemeet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/** A meeting link (icmm://start/<code>) opens the app, which joins the meeting with "call me". */
@RunWith(RobolectricTestRunner.class)
public class JoinByLinkTest {

	@Test
	public void joinByLink() throws Exception {
		StandInServer server = startServer();
		try {
			userWithPhone();
			Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("icmm://start/5550100"));
			// Resolving through the package manager checks that the manifest sends the icmm scheme
			// to URLLaunchActivity, instead of only opening that class directly.
			ResolveInfo handler = app().getPackageManager().resolveActivity(link, 0);
			assertEquals(URLLaunchActivity.class.getName(), handler.activityInfo.name);
			// The link is opened as the resolved handler with its data URI kept, so the screen
			// reads the meeting code 5550100 from it.
			open(URLLaunchActivity.class, link.setClassName(app(), handler.activityInfo.name));
			// verification denies the location request of AccountVerificationActivity and returns
			// the screen that activity starts next.
			Activity start = verification();
			assertEquals(StartJoinMeetingActivity.class, start.getClass());
			// The user's mobile number (country 1, 2125550199) must be offered in its formatted
			// form as the call-back target; the screen's texts serve as the failure message.
			assertTrue(texts(start), texts(start).contains("+1 (212) 555-0199"));
			// a +44 number may be called too: the conference's call-me countries include GB
			assertTrue(CountryUtils.isCountryCodeValid("44", "5550100"));
			// The meeting action takes the call-back path; focused gives ServerDialOutActivity
			// window focus, as the device would for the window on top.
			click(start, R.id.button_meeting_action);
			assertEquals(ServerDialOutActivity.class, focused(next()).getClass());
			meetingControl();
			// The bridge lists the called-back user in dashed international form, +1-2125550199.
			assertTrue(server.participants("5550100").toString(), server.participants("5550100").contains("+1-2125550199"));
			ConferenceHistory record = ConferenceProfileManager.getInstance().getHistoryFromNow(app(), "").values().iterator().next().first();
			// A link join has no stored profile, so the history record's profile carries the first
			// name the app gives such joins.
			assertEquals("URL Launch", record.getProfile().getName().getFirstName());
		} finally {
			CommunicationManager.getInstance().shutdown();
			server.stop();
		}
	}
}
