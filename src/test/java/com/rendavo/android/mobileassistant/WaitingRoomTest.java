/*
 * The moderator locks the meeting from the drawer, and a guest client joins and lands in the
 * waiting room, which the banner announces. Admit-all in the waiting-room fragment then moves the
 * guest into the main group and the participant grid, and the meeting unlocks again. The guest
 * starts as null and is shut down in finally only if it was created.
 */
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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import daldario.atlas3ccl.Atlas;
import standin.StandInServer;

/** The moderator's side: who joins the locked meeting waits in the waiting room until the moderator admits them. */
@RunWith(RobolectricTestRunner.class)
public class WaitingRoomTest {

	@Test
	public void moderatorAdmitsWhoWaitsInTheLockedMeeting() throws Exception {
		StandInServer server = JobSupport.startServer();
		Atlas guest = null;
		try {
			TabsMeetingControlActivity screen = MeetingSupport.moderatorMeeting(false);
			final ListView drawer = (ListView) screen.findViewById(R.id.left_drawer);
			MeetingSupport.clickItem(drawer, "Lock");
			// The drawer item turns into Unlock once the lock has taken effect.
			JobSupport.waitFor(() -> MeetingSupport.items(drawer).contains("Unlock"));
			// Assigned to both: the final local feeds the lambdas, and the outer variable lets
			// finally shut the guest down.
			final Atlas bea = guest = MeetingSupport.guest(server, "5550100", "room5550100", "Bea Park", false);
			final TextView banner = (TextView) screen.findViewById(R.id.waiting_bar);
			// contentEquals compares against the CharSequence from getText without converting it.
			JobSupport.waitFor(() -> "Bea Park joined the waiting room".contentEquals(banner.getText()));

			MeetingSupport.clickItem(drawer, "Waiting room");
			View waiting = screen.getSupportFragmentManager().findFragmentByTag("waiting room").getView();
			final GridView grid = (GridView) waiting.findViewById(R.id.grid_participants);
			// The waiting guest shows in the waiting room's grid with the label Joining.
			assertEquals("Joining", MeetingSupport.items(grid).trim());
			assertTrue(waiting.findViewById(R.id.button_add_all).performClick());
			assertTrue(JobSupport.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick());
			// Checked on both sides: the guest's own view of the main group, and the moderator's
			// grid, which is looked up again on each poll.
			JobSupport.waitFor(() -> MeetingSupport.group(bea, "Main").hasMember(bea.getClientSession()) && screen.findViewById(R.id.grid_participants) != null
					&& MeetingSupport.items((GridView) screen.findViewById(R.id.grid_participants)).contains("Bea Park"));
			// Admitting leaves the drawer offering Lock again.
			assertTrue(MeetingSupport.items(drawer).contains("Lock"));
		} finally {
			if (guest != null)
				guest.shutdown();
			CommunicationManager.getInstance().shutdown();
			server.stop();
		}
	}
}
