package com.rendavo.android.mobileassistant;

import static com.rendavo.android.mobileassistant.ConnectSupport.*;
import static com.rendavo.android.mobileassistant.JobSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.rendavo.android.mobileassistant.models.communication.CommunicationManager;
import com.rendavo.android.mobilemeet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/** Job 29: the leader opens the pre-meeting room from the menu and chats with the waiting room. */
@RunWith(RobolectricTestRunner.class)
public class PreMeetingRoomTest {

	@Test
	public void preMeetingRoomAndWaitingRoomChat() throws Exception {
		StandInServer server = startServer();
		try {
			userWithPhone();
			leader("5550100", "1234");
			Activity home = home();
			shadowOf(home).clickMenuItem(R.id.meeting_mnu_item);
			Activity webOnly = focused(next());
			assertEquals(ServerWebOnlyActivity.class, webOnly.getClass());
			waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);
			Activity room = next();
			System.out.println("DBG " + room.getClass() + "\n" + texts(room));
			click(room, R.id.button_chat);
			Activity chat = next();
			System.out.println("DBG " + chat.getClass() + "\n" + texts(chat));
			type(chat, R.id.chat_text, "We start in five minutes");
			click(chat, R.id.button_send);
			waitFor(() -> items(chat.findViewById(R.id.conversation_list)).contains("We start in five minutes"));
			System.out.println("DBG " + items(chat.findViewById(R.id.conversation_list)));
		} finally {
			CommunicationManager.getInstance().shutdown();
			server.stop();
		}
	}
}
