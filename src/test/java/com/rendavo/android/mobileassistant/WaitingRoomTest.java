package com.rendavo.android.mobileassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.rendavo.android.mobileassistant.models.communication.CommunicationManager;
import com.rendavo.android.mobilemeet.R;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import daldario.atlas3ccl.Atlas;
import standin.StandInServer;
import standin.host.ShadowRealTabHost;

/** Job 14: waiting rooms, the moderator's (admit those waiting) and the participant's (wait until admitted). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp", shadows = { ShadowRealTabHost.class, ShadowRealTabHost.ShadowRealTabSpec.class })
public class WaitingRoomTest {

	@Test
	public void moderatorAdmitsWhoWaitsInTheLockedMeeting() throws Exception {
		StandInServer server = JobSupport.startServer();
		Atlas guest = null;
		try {
			TabsMeetingControlActivity screen = MeetingSupport.moderatorMeeting(false);
			final ListView drawer = (ListView) screen.findViewById(R.id.left_drawer);
			MeetingSupport.clickItem(drawer, "Lock");
			MeetingSupport.waitFor(() -> MeetingSupport.items(drawer).contains("Unlock"));
			final Atlas bea = guest = MeetingSupport.guest(server, "5550100", "room5550100", "Bea Park", false);
			final TextView banner = (TextView) screen.findViewById(R.id.waiting_bar);
			MeetingSupport.waitFor(() -> "Bea Park joined the waiting room".contentEquals(banner.getText()));

			MeetingSupport.clickItem(drawer, "Waiting room");
			View waiting = screen.getSupportFragmentManager().findFragmentByTag("waiting room").getView();
			final GridView grid = (GridView) waiting.findViewById(R.id.grid_participants);
			assertEquals("Joining", MeetingSupport.items(grid).trim());
			assertTrue(waiting.findViewById(R.id.button_add_all).performClick());
			assertTrue(JobSupport.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick());
			MeetingSupport.waitFor(() -> MeetingSupport.group(bea, "Main").hasMember(bea.getClientSession()) && grid.getAdapter().getCount() == 0);
			assertTrue(MeetingSupport.items((GridView) screen.findViewById(R.id.grid_participants)).contains("Bea Park"));
			assertTrue(MeetingSupport.items(drawer).contains("Lock"));
		} finally {
			if (guest != null)
				guest.shutdown();
			CommunicationManager.getInstance().shutdown();
			server.stop();
		}
	}

	@Test
	public void participantWaitsForTheLeaderAndIsAdmitted() throws Exception {
		StandInServer server = JobSupport.startServer();
		Atlas sam = null;
		try {
			TabsMeetingControlActivity screen = MeetingSupport.participantMeeting();
			assertEquals("Welcome, the meeting will start when Sam joins.", ((TextView) screen.findViewById(R.id.m_tvVerification)).getText().toString());

			final Atlas leader = sam = MeetingSupport.leader(server, "5550200", "4321", "room5550200");
			final String me = MeetingSupport.control().getParticipantManager().getLocalParticipant().getPID();
			Map<String, Object> move = new HashMap<String, Object>();
			move.put("csid", me);
			move.put("from", MeetingSupport.group(leader, "Waiting").getId());
			move.put("to", MeetingSupport.group(leader, "Main").getId());
			MeetingSupport.send(leader, "client.move.room", move);
			MeetingSupport.waitFor(() -> screen.findViewById(R.id.grid_participants) != null
					&& MeetingSupport.items((GridView) screen.findViewById(R.id.grid_participants)).contains("Sam Lee"));
		} finally {
			if (sam != null)
				sam.shutdown();
			CommunicationManager.getInstance().shutdown();
			server.stop();
		}
	}
}
