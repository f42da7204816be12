/*
 * A Robolectric test joins conference 5550200 as a participant, sees the waiting message and the
 * handset icon, and is then admitted by a leader client. The leader sends client.move.room, moving
 * this participant's id from the Waiting group to Main. The test then checks that the
 * participant's drawer has no moderator entries and that hanging up ends only their own
 * connection, which leaves the leader in the meeting.
 */
package com.rendavo.android.mobileassistant;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.telephony.TelephonyManager;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.rendavo.android.mobileassistant.models.communication.CommunicationManager;
import com.rendavo.android.mobilemeet.R;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import daldario.atlas3ccl.Atlas;
import standin.StandInServer;

/**
 * The participant's side: the participant waits with the meeting's waiting message until the leader admits them;
 * in the meeting a participant gets no moderator controls and hangs up only themselves.
 */
@RunWith(RobolectricTestRunner.class)
public class ParticipantWaitingRoomTest {

	@Test
	public void participantWaitsForTheLeaderAndIsAdmitted() throws Exception {
		StandInServer server = JobSupport.startServer();
		// Null until the leader client exists, so finally only shuts down a client that was
		// started.
		Atlas sam = null;
		try {
			// waiting while on a cellular call shows the handset
			shadowOf(JobSupport.app().getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
			TabsMeetingControlActivity screen = MeetingSupport.participantMeeting();
			assertEquals("Welcome, the meeting will start when Sam joins.", ((TextView) screen.findViewById(R.id.m_tvVerification)).getText().toString());
			assertEquals(R.drawable.connecting_handset, shadowOf(screen.findViewById(R.id.join_type_icon).getBackground()).getCreatedFromResId());
			// The call state goes back to idle once the waiting screen has been checked.
			shadowOf(JobSupport.app().getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_IDLE);

			// Also stored in sam so the finally block can shut the leader down.
			final Atlas leader = sam = MeetingSupport.leaderClient(server, "5550200", "4321", "room5550200");
			final String me = MeetingSupport.control().getParticipantManager().getLocalParticipant().getPID();
			// The move names this participant's id as csid and the Waiting and Main group ids as
			// from and to, read from the leader's view of the groups.
			Map<String, Object> move = new HashMap<String, Object>();
			move.put("csid", me);
			move.put("from", MeetingSupport.group(leader, "Waiting").getId());
			move.put("to", MeetingSupport.group(leader, "Main").getId());
			MeetingSupport.send(leader, "client.move.room", move);
			// The grid appears only after the move, so the null check keeps waitFor from failing
			// before admission.
			JobSupport.waitFor(() -> screen.findViewById(R.id.grid_participants) != null
					&& MeetingSupport.items((GridView) screen.findViewById(R.id.grid_participants)).contains("Sam Lee"));

			// Removing the "0\n" counter lines leaves "Meeting information" as the only drawer
			// entry.
			assertEquals("Meeting information\n", MeetingSupport.items((ListView) screen.findViewById(R.id.left_drawer)).replace("0\n", ""));
			screen.getSupportActionBar().getCustomView().findViewById(R.id.button_hang_up).performClick();
			JobSupport.idle();
			assertEquals("Hang up\nCancel\n", MeetingSupport.menu());
			MeetingSupport.choose("Hang up");
			// The server still lists Sam Lee alone, so the hang-up removed only this participant.
			JobSupport.waitFor(() -> server.participants("5550200").equals(Collections.singletonList("Sam Lee")));
		} finally {
			if (sam != null)
				sam.shutdown();
			CommunicationManager.getInstance().shutdown();
			server.stop();
		}
	}
}
