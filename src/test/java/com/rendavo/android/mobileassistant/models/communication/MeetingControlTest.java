package com.rendavo.android.mobileassistant.models.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.rendavo.android.mobileassistant.models.AppClass;
import com.rendavo.android.mobileassistant.models.ConferenceParticipant;
import com.rendavo.android.mobileassistant.models.ConferenceProfile;
import com.rendavo.android.mobileassistant.models.MeetingControl;
import com.rendavo.android.mobileassistant.models.Name;
import com.rendavo.android.mobileassistant.models.RendavoAccount;
import com.rendavo.android.mobileassistant.models.ValidationManagerResponse;
import com.rendavo.android.mobileassistant.models.validation.ValidationManager;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import standin.StandInServer;

/**
 * A moderator's meeting connects to the stand-in servers, and lock, mute, participant mute, meeting
 * title, chat and dial-out requests reach the server and come back as the broadcasts the screens use.
 */
@RunWith(RobolectricTestRunner.class)
public class MeetingControlTest {

	private final List<String> m_statuses = new CopyOnWriteArrayList<String>();

	@Test
	public void moderatorControlsTheMeetingThroughTheServer() throws Exception {
		StandInServer server = StandInServer.start(0, 80, null);
		try {
			AppClass app = (AppClass) RuntimeEnvironment.getApplication();
			PreferenceManager.getDefaultSharedPreferences(app).edit()
					.putString("mm.environment", "dockerbat")
					.putString("mm.docker.host", "http://127.0.0.1:" + server.webPort() + "/gcc/")
					.commit();
			app.initInstance();
			LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					m_statuses.add(intent.getStringExtra(MessageControl.DIAL_OUT_STATUS_EXTRA));
				}
			}, new IntentFilter(MessageControl.DIAL_OUT_STATE_CHANGED));

			ValidationManagerResponse response = ValidationManager.getInstance().validateModerator("5550100", "1234", true, false, true, true, null);
			final MeetingControl mc = MeetingControl.getInstance();
			assertTrue(mc.initCommunicationInfo(response, new ConferenceProfile(new RendavoAccount(new Name("Alex", "Morgan"), "1234", "5550100"))));
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					ConferenceParticipant local = mc.getParticipantManager().getLocalParticipant();
					return local != null && mc.getParticipantManager().getMainRoom() != null
							&& mc.getParticipantManager().getMainRoom().hasMember(local);
				}
			});
			final ConferenceParticipant local = mc.getParticipantManager().getLocalParticipant();
			final String mainRoomId = mc.getParticipantManager().getMainRoom().getRoomID();

			mc.lockConference();
			mc.muteConference();
			mc.muteParticipant(local.getPID());
			mc.requestRenameMeeting("Budget review");
			mc.requestSendChatMessage(mainRoomId, "Hello all");
			mc.requestDialoutSelf("12125550123", "", "", "", null);
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return mc.getConference().isLocked() && mc.getConference().isMuted() && local.getIsMuted()
							&& "Budget review".equals(mc.getConference().getTopic())
							&& !mc.getChatManager().getMessages(mainRoomId).isEmpty()
							&& m_statuses.contains("Ringing");
				}
			});
			assertEquals("Hello all", mc.getChatManager().getMessages(mainRoomId).get(0).getMessage());
		} finally {
			CommunicationManager.getInstance().shutdown();
			server.stop();
		}
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		long deadline = System.currentTimeMillis() + 30000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
	}
}
