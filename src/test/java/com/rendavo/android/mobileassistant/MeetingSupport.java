package com.rendavo.android.mobileassistant;

import static com.rendavo.android.mobileassistant.JobSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.rendavo.android.mobileassistant.models.ConferenceParticipant;
import com.rendavo.android.mobileassistant.models.ConferenceProfile;
import com.rendavo.android.mobileassistant.models.MeetingControl;
import com.rendavo.android.mobileassistant.models.Name;
import com.rendavo.android.mobileassistant.models.Phone;
import com.rendavo.android.mobileassistant.models.RendavoAccount;
import com.rendavo.android.mobileassistant.models.VoipManager;
import com.rendavo.android.mobileassistant.models.validation.ValidationManager;

import java.io.InputStream;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.codehaus.jackson.map.ObjectMapper;

import daldario.atlas3ccl.Atlas;
import daldario.atlas3ccl.ClientSession;
import daldario.atlas3ccl.ClientSessionListener;
import daldario.atlas3ccl.ClientType;
import daldario.atlas3ccl.ConnectionParams;
import daldario.atlas3ccl.Permission;
import daldario.atlas3ccl.PermissionsBuilder;
import daldario.atlas3ccl.Property;
import daldario.atlas3ccl.Session;
import daldario.atlas3ccl.UserGroup;
import daldario.atlas3ccl.protocol.ApplicationMessage;
import daldario.atlas3ccl.protocol.EvtCxt;
import daldario.atlas3ccl.protocol.Reason;
import daldario.atlas3ccl.protocol.Result;
import standin.StandInServer;

/** The steps from the home screen, or a join, to a connected meeting; the meeting screens' controls; a second client in the meeting. */
final class MeetingSupport {

	private MeetingSupport() {
	}

	static MeetingControl control() {
		return MeetingControl.getInstance();
	}

	/** A set-up user with a mobile number (the meeting screens ask for one). */
	static void userWithPhone() {
		setUpUser(new Phone("Mobile", "1", "2125550199"));
	}

	/** The verification screen started last, its location question answered "deny". */
	static Activity verifying() throws Exception {
		Activity screen = next();
		assertEquals(AccountVerificationActivity.class, screen.getClass());
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(app()).getNextStartedActivity().getAction());
		screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
				new String[] {"android.permission.ACCESS_FINE_LOCATION"}, new int[] {PackageManager.PERMISSION_DENIED});
		return screen;
	}

	/** The verification screen started last, its location question answered "deny"; returns the screen it goes on to. */
	static Activity verification() throws Exception {
		verifying();
		return next();
	}

	/** The screen given window focus, as the device gives the window on top. */
	static Activity focused(Activity screen) {
		screen.onWindowFocusChanged(true);
		idle();
		return screen;
	}

	/** Waits, the app's clock run fast (after "call me" it waits 18 s for DTMF tones), for the meeting-control screen to be started; returns its intent. */
	static Intent meetingControl() throws Exception {
		fastForward(() -> shadowOf(app()).peekNextStartedActivity() != null);
		Intent control = shadowOf(app()).getNextStartedActivity();
		assertEquals(TabsMeetingControlActivity.class.getName(), control.getComponent().getClassName());
		return control;
	}

	/**
	 * The moderator of 5550100 starts the meeting, its audio by VoIP (ServerVoipConnectActivity's calls) or by "call me"
	 * (ServerDialOutActivity's), and the meeting screen opens with the intent those screens give it (after "call me",
	 * the one the app starts itself).
	 */
	static TabsMeetingControlActivity moderatorMeeting(boolean voip) throws Exception {
		setUpUser();
		RendavoAccount account = leader("5550100", "1234");
		ValidationManager.getInstance().validateModerator("5550100", "1234", true, false, true, true, null);
		Intent meeting = new Intent().putExtra(AccountVerificationActivity.VERIFICATION_SOURCE,
				AccountVerificationActivity.VerificationSource.StartMeeting.ordinal());
		control().setLastIntentForMeeting(meeting);
		control().initCommunicationInfo(ValidationManager.getInstance().getLastValidationResponse(), new ConferenceProfile(account));
		if (voip)
			VoipManager.getInstance().startVoipConnect(new ConferenceProfile(account), ValidationManager.getInstance().getLastValidationResponse(), "", "", "");
		else
			control().requestDialoutSelf("12125550100", "", "", "", TabsMeetingControlActivity.class);
		waitFor(() -> {
			ConferenceParticipant local = control().getParticipantManager().getLocalParticipant();
			return local != null && local.hasAudioConnection() && control().getParticipantManager().getMainRoom() != null
					&& control().getParticipantManager().getMainRoom().hasMember(local);
		});
		return open(TabsMeetingControlActivity.class, voip ? new Intent(meeting).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK) : meetingControl());
	}

	/** The user joins conference 5550200 with participant code 5550201 (ServerConnectNowActivity's calls) and the meeting screen opens. */
	static TabsMeetingControlActivity participantMeeting() throws Exception {
		setUpUser();
		ConferenceProfile profile = new ConferenceProfile(new Name("Sam", "Lee"), null, "5550201", "");
		ValidationManager.getInstance().validateParticipant("5550201", false);
		Intent meeting = new Intent().putExtra(AccountVerificationActivity.VERIFICATION_SOURCE,
				AccountVerificationActivity.VerificationSource.JoinMeeting.ordinal());
		control().setLastIntentForMeeting(meeting);
		control().initCommunicationInfo(ValidationManager.getInstance().getLastValidationResponse(), profile);
		waitFor(() -> control().getParticipantManager().getLocalParticipant() != null && control().getParticipantManager().getWaitingRoom() != null
				&& control().getParticipantManager().getWaitingRoom().hasMember(control().getParticipantManager().getLocalParticipant()));
		return open(TabsMeetingControlActivity.class, new Intent(meeting).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	/** A second web client joins the conference of a participant code, under a display name; with audio it reports its VoIP codec. */
	static Atlas guest(StandInServer server, String code, String room, String name, boolean audio) throws Exception {
		Atlas guest = connect(room, (String) get(server, "getJoinInfoAsJSONAPI.do?user.userName=" + code + "&room=" + room).get("token.conference"));
		guest.getClientSession().getProperyBag().getProperty("client.displayname").update(name);
		if (audio) {
			PermissionsBuilder perms = new PermissionsBuilder();
			perms.setPermission(guest.getClientSession(), Permission.READ.getValue() | Permission.UPDATE.getValue());
			perms.setPermission(guest.getSession(), Permission.READ.getValue());
			guest.getClientSession().getProperyBag().defineProperty("client.audio.current_codec", Property.Type.STRING, "g722", perms);
		}
		return guest;
	}

	/** The leader of a conference joins from a second web client (the web API's PIN login, then its join info). */
	static Atlas leaderClient(StandInServer server, String code, String pin, String room) throws Exception {
		String challenge = xml(server, "ext_api/gmcauthenticateuser.do?strLogin=" + code, "ServerChallenge");
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		String key = String.format("%032X", new BigInteger(1, md5.digest(pin.getBytes(StandardCharsets.UTF_8))));
		Mac mac = Mac.getInstance("HmacMD5");
		mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacMD5"));
		String hash = Base64.getEncoder().encodeToString(mac.doFinal((challenge + "," + code).getBytes(StandardCharsets.UTF_8)));
		String auth = xml(server, "ext_api/gmcauthenticateuser.do?strLogin=" + code + "&strPassword=" + URLEncoder.encode(hash, "UTF-8"), "AUTHTOKEN");
		return connect(room, (String) get(server, "getJoinInfoAsJSONAPI.do?authToken=" + auth + "&room=" + room).get("token.conference"));
	}

	/** Sends an application message ({command: args}) from a second client to the bridge. */
	static void send(Atlas client, String command, Map<String, Object> args) {
		client.getClientSession().sendMessage(client.createApplicationMessage(Collections.singletonMap(command, args), null, null));
	}

	/** The application messages a second client receives from now on, as their payloads' text. */
	static List<String> received(Atlas client) {
		final List<String> messages = new CopyOnWriteArrayList<String>();
		client.getClientSession().addListener(new ClientSessionListener() {
			public void onRecvMessage(EvtCxt cxt, ClientSession you, ApplicationMessage message) {
				messages.add(String.valueOf(message.getPayload()));
			}

			public void onMessageSent(EvtCxt cxt, ClientSession you, ApplicationMessage sent, Result result) {
			}

			public void onLeaveSession(EvtCxt cxt, Session session, ClientSession you, Result result, Reason reason) {
			}
		});
		return messages;
	}

	/** The user group of a type as a second client sees it. */
	static UserGroup group(Atlas client, String type) {
		for (UserGroup g : client.getSession().getUserGroupIterator().toMap().values()) {
			if (type.equals(g.getType()))
				return g;
		}
		return null;
	}

	private static Atlas connect(String room, String token) throws Exception {
		ConnectionParams params = new ConnectionParams(new ClientType("Guest", 1, 0, 0, 0), "127.0.0.1", "pleiades", null);
		params.setPort(80);
		params.setConnectionMode(ConnectionParams.ConnectionMode.HTTP);
		final Atlas client = new Atlas(params);
		client.connect(room, token, null);
		waitFor(() -> client.getClientSession() != null && client.getClientSession().getProperyBag().getProperty("client.displayname") != null);
		return client;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> get(StandInServer server, String path) throws Exception {
		try (InputStream in = new URL("http://127.0.0.1:" + server.webPort() + "/gcc/" + path).openStream()) {
			return new ObjectMapper().readValue(in, Map.class);
		}
	}

	private static String xml(StandInServer server, String path, String tag) throws Exception {
		try (InputStream in = new URL("http://127.0.0.1:" + server.webPort() + "/gcc/" + path).openStream()) {
			String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			return text.substring(text.indexOf("<" + tag + ">") + tag.length() + 2, text.indexOf("</" + tag + ">"));
		}
	}

	/** Clicks the shown control of a screen that bears the text (the label's nearest clickable holder). */
	static void clickText(Activity screen, String text) {
		View hit = find(screen.getWindow().getDecorView(), text);
		if (hit == null)
			throw new AssertionError("nothing shows " + text + " in\n" + texts(screen));
		while (!hit.hasOnClickListeners() && hit.getParent() instanceof View)
			hit = (View) hit.getParent();
		assertTrue(hit.performClick());
		idle();
	}

	/** Clicks the shown control of a screen whose image is the drawable resource (icon-only buttons). */
	static void clickIcon(Activity screen, int drawable) {
		View hit = findIcon(screen.getWindow().getDecorView(), drawable);
		if (hit == null)
			throw new AssertionError("no icon " + screen.getResources().getResourceEntryName(drawable));
		while (!hit.hasOnClickListeners() && hit.getParent() instanceof View)
			hit = (View) hit.getParent();
		assertTrue(hit.performClick());
		idle();
	}

	/** Whether a shown image of the screen is the drawable resource. */
	static boolean showsIcon(Activity screen, int drawable) {
		return findIcon(screen.getWindow().getDecorView(), drawable) != null;
	}

	/** Clicks the row of a list or grid whose view shows the text, as the adapter draws it. */
	static void clickItem(AdapterView<?> list, String text) {
		Adapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			View hit = find(row, text);
			if (hit != null) {
				while (!hit.hasOnClickListeners() && hit != row)
					hit = (View) hit.getParent();
				if (!hit.performClick())
					list.performItemClick(row, i, adapter.getItemId(i));
				idle();
				return;
			}
		}
		throw new AssertionError("no item shows " + text);
	}

	/** The entries of the context menu (or list dialog) showing now, one a line. */
	static String menu() {
		ListView list = dialog().getListView();
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			out.append(title(list.getAdapter().getItem(i))).append('\n');
		return out.toString();
	}

	/** Picks an entry of the context menu (or list dialog) showing now. */
	static void choose(String title) {
		ListView list = dialog().getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (title.contentEquals(title(list.getAdapter().getItem(i)))) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
				idle();
				return;
			}
		}
		throw new AssertionError("no menu entry " + title);
	}

	private static CharSequence title(Object item) {
		return item instanceof MenuItem ? ((MenuItem) item).getTitle() : String.valueOf(item);
	}

	/** The texts of a list's rows as its adapter draws them (or of one view), one per line. */
	static String items(View view) {
		StringBuilder out = new StringBuilder();
		if (view instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) view;
			for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
				out.append(items(list.getAdapter().getView(i, null, list)));
		} else if (view instanceof TextView) {
			out.append(((TextView) view).getText()).append('\n');
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				out.append(items(((ViewGroup) view).getChildAt(i)));
		}
		return out.toString();
	}

	private static View findIcon(View v, int drawable) {
		if (!v.isShown())
			return null;
		if (v instanceof ImageView && ((ImageView) v).getDrawable() != null
				&& shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId() == drawable)
			return v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View hit = findIcon(((ViewGroup) v).getChildAt(i), drawable);
				if (hit != null)
					return hit;
			}
		}
		return null;
	}
}
