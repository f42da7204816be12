/*
 * Checks a private chat from the meeting screen in both directions. moderatorMeeting(false) opens
 * the moderator's meeting on 5550100 by call-back, and guest joins a second web client, Bea Park,
 * whose incoming messages are collected from then on. The chat and title-bar buttons open a
 * selection screen, where Bea is picked and Done pressed. The chat screen started then sends text
 * that must reach Bea. Bea's reply, sent to that chat's room id, must show in the chat and in the
 * meeting screen's conversation list.
 */
package com.rendavo.android.mobileassistant;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;

import com.rendavo.android.mobileassistant.models.communication.CommunicationManager;
import com.rendavo.android.mobilemeet.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import daldario.atlas3ccl.Atlas;
import standin.StandInServer;

/** The user starts a private chat with a participant from the meeting screen; the messages go both ways. */
@RunWith(RobolectricTestRunner.class)
public class MeetingChatTest {

	@Test
	public void privateChatWithAParticipantGoesBothWays() throws Exception {
		StandInServer server = JobSupport.startServer();
		Atlas guest = null;
		try {
			TabsMeetingControlActivity screen = MeetingSupport.moderatorMeeting(false);
			// guest is assigned at once, so the finally block can shut the second client down even
			// if a later step fails.
			final Atlas bea = guest = MeetingSupport.guest(server, "5550100", "room5550100", "Bea Park", false);
			// Collection starts before anything is sent, so "Hello Bea" cannot arrive unseen.
			final List<String> heard = MeetingSupport.received(bea);
			// The selection list is used only after Bea's name shows on the meeting screen.
			JobSupport.waitFor(() -> JobSupport.texts(screen).contains("Bea Park"));

			JobSupport.click(screen, R.id.button_chat2);
			JobSupport.click(screen, R.id.chat_titlebar_button);
			Activity selection = JobSupport.next();
			MeetingSupport.clickItem((ListView) selection.findViewById(R.id.conversation_list), "Bea Park");
			JobSupport.click(selection, R.id.btn_header_done);
			// The selection screen must finish first, so that the screen next takes is the chat it
			// starts.
			JobSupport.waitFor(() -> selection.isFinishing());
			Activity chat = JobSupport.next();
			JobSupport.type(chat, R.id.chat_text, "Hello Bea");
			JobSupport.click(chat, R.id.button_send);
			JobSupport.waitFor(() -> heard.toString().contains("Hello Bea"));

			Map<String, Object> reply = new HashMap<String, Object>();
			// The reply names the room id the app put into the chat screen's intent, so it lands
			// in the same private conversation.
			reply.put("group", chat.getIntent().getStringExtra(ChatActivity.CHAT_ROOMID_EXTRA));
			reply.put("message", "Hi Alex");
			MeetingSupport.send(bea, "room.chat.send", reply);
			final ListView messages = (ListView) chat.findViewById(R.id.conversation_list);
			JobSupport.waitFor(() -> MeetingSupport.items(messages).contains("Hi Alex"));
			assertTrue(MeetingSupport.items(messages).contains("Hello Bea"));
			// The meeting screen's conversation list shows the chat as "Bea Park & Me" above its
			// latest message.
			assertTrue(MeetingSupport.items((ListView) screen.findViewById(R.id.conversation_list)).contains("Bea Park & Me\nHi Alex"));
		} finally {
			if (guest != null)
				guest.shutdown();
			CommunicationManager.getInstance().shutdown();
			server.stop();
		}
	}
}
