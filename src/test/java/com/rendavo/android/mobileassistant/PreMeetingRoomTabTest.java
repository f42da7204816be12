/*
 * A Robolectric test has Pat Kim waiting in conference 5550100, then opens TabsActivity with the
 * extra and the data link that a notification carries. The room helper looks for a MeetingFragment
 * among the tabs' fragments, and the test waits until one appears and lists Pat Kim as waiting.
 */
package com.rendavo.android.mobileassistant;

import static com.rendavo.android.mobileassistant.JobSupport.*;
import static com.rendavo.android.mobileassistant.MeetingSupport.*;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;

import com.rendavo.android.mobileassistant.models.communication.CommunicationManager;

import daldario.atlas3ccl.Atlas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/** From a "participants waiting" notification: the tabs open the meeting tab, which becomes the pre-meeting room. */
@RunWith(RobolectricTestRunner.class)
public class PreMeetingRoomTabTest {

	/**
	 * Returns the first MeetingFragment among the tab fragments, or null while none has been
	 * added.
	 */
	private static Fragment room(TabsActivity tabs) {
		for (Fragment f : tabs.getSupportFragmentManager().getFragments())
			if (f instanceof MeetingFragment)
				return f;
		return null;
	}

	@Test
	public void notificationOpensPreMeetingRoomTab() throws Exception {
		StandInServer server = startServer();
		try {
			userWithPhone();
			leader("5550100", "1234");
			Atlas guest = guest(server, "5550100", "room5550100", "Pat Kim", false);
			// The intent FcmIntentService puts in the notification.
			TabsActivity tabs = open(TabsActivity.class, new Intent(app(), TabsActivity.class)
					.putExtra("notificationConfCode", "5550100").setData(Uri.parse("icmm://start/5550100")));
			// The fragment is added after the activity opens, so the test waits for it.
			waitFor(() -> room(tabs) != null);
			assertTrue(items(room(tabs).getView()), items(room(tabs).getView()).contains("Pat Kim\nWaiting"));
			// The guest is shut down only when the checks pass; finally always stops the
			// CommunicationManager and the server.
			guest.shutdown();
		} finally {
			CommunicationManager.getInstance().shutdown();
			server.stop();
		}
	}
}
