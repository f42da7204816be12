package com.rendavo.android.mobileassistant;

import static com.rendavo.android.mobileassistant.JobSupport.*;
import static com.rendavo.android.mobileassistant.MeetingSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import java.util.Map;

import daldario.atlas3ccl.Atlas;
import daldario.atlas3ccl.Property;

import com.rendavo.android.mobileassistant.models.communication.CommunicationManager;
import com.rendavo.android.mobilemeet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/**
 * With a participant waiting, the leader opens the pre-meeting room from the menu, sees who waits, sends the
 * waiting room a message and goes on to start the meeting.
 */
@RunWith(RobolectricTestRunner.class)
public class PreMeetingRoomTest {

	@Test
	public void preMeetingRoomAndWaitingRoomChat() throws Exception {
		StandInServer server = startServer();
		try {
			userWithPhone();
			leader("5550100", "1234");
			Atlas guest = guest(server, "5550100", "room5550100", "Pat Kim", false);
			Activity home = home();
			shadowOf(home).clickMenuItem(R.id.meeting_mnu_item);
			Activity webOnly = focused(next());
			assertEquals(ServerWebOnlyActivity.class, webOnly.getClass());
			Activity room = next();
			assertEquals(MeetingActivity.class, room.getClass());
			assertTrue(items(room.findViewById(R.id.grid_participants)), items(room.findViewById(R.id.grid_participants)).contains("Pat Kim"));
			click(room, R.id.button_chat);
			Activity chat = next();
			assertEquals(MOHChatActivity.class, chat.getClass());
			assertTrue(chat.findViewById(R.id.chat_bar).isShown());
			type(chat, R.id.chat_text, "We start in five minutes");
			click(chat, R.id.button_send);
			waitFor(() -> {
				Property message = group(guest, "Waiting").getProperyBag().getProperty("waiting.room.message");
				return message != null && "We start in five minutes".equals(message.getValue());
			});
			// The leader's chat list shows the message, and one the waiting caller sends to the room.
			send(guest, "room.chat.send", Map.<String, Object>of("group", group(guest, "Waiting").getId(), "message", "Thank you"));
			waitFor(() -> items(chat.findViewById(R.id.conversation_list)).contains("Thank you"));
			assertEquals("Me\n\nWe start in five minutes\nPat Kim\n\nThank you\n", items(chat.findViewById(R.id.conversation_list)));
			guest.shutdown();
			// From the room the leader goes on to start the meeting.
			click(room, R.id.button_start_meeting_now);
			assertEquals(AccountVerificationActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
		} finally {
			CommunicationManager.getInstance().shutdown();
			server.stop();
		}
	}
}
