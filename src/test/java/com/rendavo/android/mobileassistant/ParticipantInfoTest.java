/*
 * A Robolectric test has a moderator and a second client, Bea Park, join conference 5550100 on a
 * local server. The moderator opens Bea from the participant grid and acts on the info screen.
 * After each action the test waits on Bea's own property bag, the server's participant list and
 * the screens, because the changes arrive asynchronously. The finally block shuts down the guest,
 * then the CommunicationManager, then the server.
 */
package com.rendavo.android.mobileassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.GridView;

import com.rendavo.android.mobileassistant.models.communication.CommunicationManager;
import com.rendavo.android.mobilemeet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import daldario.atlas3ccl.Atlas;
import daldario.atlas3ccl.PropertyBag;
import standin.StandInServer;

/** From the participant grid the moderator opens one participant and mutes, renames, raises the hand of and disconnects them. */
@RunWith(RobolectricTestRunner.class)
public class ParticipantInfoTest {

	@Test
	public void moderatorMutesRenamesRaisesHandOfAndDisconnectsAParticipant() throws Exception {
		StandInServer server = JobSupport.startServer();
		// Stays null if joining fails, so finally only shuts down a guest that exists.
		Atlas guest = null;
		try {
			TabsMeetingControlActivity screen = MeetingSupport.moderatorMeeting(false);
			guest = MeetingSupport.guest(server, "5550100", "room5550100", "Bea Park", true);
			final PropertyBag bea = guest.getClientSession().getProperyBag();
			final GridView grid = (GridView) screen.findViewById(R.id.grid_participants);
			// Waits, since Bea reaches the grid only after the server reports her joining.
			JobSupport.waitFor(() -> MeetingSupport.items(grid).contains("Bea Park"));
			MeetingSupport.clickItem(grid, "Bea Park");
			Activity info = JobSupport.next();

			MeetingSupport.clickIcon(info, R.drawable.action_bar_icon_mute);
			MeetingSupport.clickIcon(info, R.drawable.participant_info_icon_raisehand);
			// Mute counts as "1" on client.audio.mute, a raised hand as any raise_hand value other
			// than "0", and the info screen must show "1" as well.
			JobSupport.waitFor(() -> "1".equals(String.valueOf(bea.getProperty("client.audio.mute").getValue()))
					&& !"0".equals(bea.getProperty("client.raise_hand").getValue()) && JobSupport.texts(info).contains("1"));
			assertTrue(MeetingSupport.showsIcon(info, R.drawable.action_bar_icon_mute_active));

			MeetingSupport.clickIcon(info, R.drawable.user_info_edit);
			Activity rename = JobSupport.next();
			JobSupport.type(rename, R.id.edit_name, "Beatrice Park");
			JobSupport.click(rename, R.id.btn_done);
			// The new name must reach both the server's list and the open info screen.
			JobSupport.waitFor(() -> server.participants("5550100").contains("Beatrice Park") && JobSupport.texts(info).contains("Beatrice Park"));

			MeetingSupport.clickText(info, "Disconnect");
			JobSupport.waitFor(() -> !server.participants("5550100").contains("Beatrice Park") && !MeetingSupport.items(grid).contains("Beatrice Park"));
			// After the disconnect only one participant is left in 5550100.
			assertEquals(1, server.participants("5550100").size());
		} finally {
			if (guest != null)
				guest.shutdown();
			CommunicationManager.getInstance().shutdown();
			server.stop();
		}
	}
}
