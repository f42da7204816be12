package com.rendavo.android.mobileassistant;

import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.rendavo.android.mobileassistant.models.AccountManager;
import com.rendavo.android.mobileassistant.models.ConferenceParticipant;
import com.rendavo.android.mobileassistant.models.ConferenceProfile;
import com.rendavo.android.mobileassistant.models.MeetingControl;
import com.rendavo.android.mobileassistant.models.Name;
import com.rendavo.android.mobileassistant.models.RendavoAccount;
import com.rendavo.android.mobileassistant.models.validation.ValidationManager;

import java.io.InputStream;
import java.net.URL;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

import daldario.atlas3ccl.Atlas;
import daldario.atlas3ccl.ClientType;
import daldario.atlas3ccl.ConnectionParams;

/** Brings the meeting screens up the way the connect screens do, and a second client into the meeting. */
final class MeetingSupport {

	private MeetingSupport() {
	}

	static MeetingControl control() {
		return MeetingControl.getInstance();
	}

	/** The moderator of 5550100 starts the meeting with "call me" (ServerDialOutActivity's calls) and the meeting screen opens. */
	static TabsMeetingControlActivity moderatorMeeting() throws Exception {
		JobSupport.setUpUser();
		RendavoAccount account = new RendavoAccount(new Name("Alex", "Morgan"), "1234", "5550100");
		AccountManager.getInstance().setActiveAccount(AccountManager.getInstance().addAccount(account));
		ValidationManager.getInstance().validateModerator("5550100", "1234", true, false, true, true, null);
		Intent meeting = new Intent().putExtra(AccountVerificationActivity.VERIFICATION_SOURCE,
				AccountVerificationActivity.VerificationSource.StartMeeting.ordinal());
		control().setLastIntentForMeeting(meeting);
		control().initCommunicationInfo(ValidationManager.getInstance().getLastValidationResponse(), new ConferenceProfile(account));
		control().requestDialoutSelf("12125550100", "", "", "", TabsMeetingControlActivity.class);
		JobSupport.waitFor(() -> {
			ConferenceParticipant local = control().getParticipantManager().getLocalParticipant();
			return local != null && local.hasAudioConnection() && control().getParticipantManager().getMainRoom() != null
					&& control().getParticipantManager().getMainRoom().hasMember(local);
		});
		return JobSupport.open(TabsMeetingControlActivity.class, new Intent(meeting).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	/** A second web client joins the conference of a participant code, under a display name. */
	@SuppressWarnings("unchecked")
	static Atlas guest(standin.StandInServer server, String code, String room, String name) throws Exception {
		Map<String, Object> join;
		try (InputStream in = new URL("http://127.0.0.1:" + server.webPort() + "/gcc/getJoinInfoAsJSONAPI.do?user.userName=" + code + "&room=" + room).openStream()) {
			join = new ObjectMapper().readValue(in, Map.class);
		}
		ConnectionParams params = new ConnectionParams(new ClientType("Guest", 1, 0, 0, 0), "127.0.0.1", "pleiades", null);
		params.setPort(80);
		params.setConnectionMode(ConnectionParams.ConnectionMode.HTTP);
		final Atlas guest = new Atlas(params);
		guest.connect(room, (String) join.get("token.conference"), null);
		JobSupport.waitFor(() -> guest.getClientSession() != null && guest.getClientSession().getProperyBag().getProperty("client.displayname") != null);
		guest.getClientSession().getProperyBag().getProperty("client.displayname").update(name);
		return guest;
	}

	/** Clicks the row of a list or grid whose view shows the text, as the adapter draws it. */
	static void clickItem(AdapterView<?> list, String text) {
		Adapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			View hit = find(row, text);
			if (hit != null) {
				if (!hit.performClick() && !row.performClick())
					list.performItemClick(row, i, adapter.getItemId(i));
				JobSupport.idle();
				return;
			}
		}
		throw new AssertionError("no item shows " + text);
	}

	/** Picks an entry of the context menu (or list dialog) showing now. */
	static void choose(String title) {
		ListView list = JobSupport.dialog().getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (title.contentEquals(item instanceof MenuItem ? ((MenuItem) item).getTitle() : String.valueOf(item))) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
				JobSupport.idle();
				return;
			}
		}
		throw new AssertionError("no menu entry " + title);
	}

	/** The texts of a list or grid's rows as the adapter draws them. */
	static String items(AdapterView<?> list) {
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			texts(list.getAdapter().getView(i, null, list), out);
		}
		return out.toString();
	}

	private static View find(View v, String text) {
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText()))
			return v;
		if (v instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				View hit = find(((android.view.ViewGroup) v).getChildAt(i), text);
				if (hit != null)
					return hit;
			}
		}
		return null;
	}

	private static void texts(View v, StringBuilder out) {
		if (v instanceof TextView)
			out.append(((TextView) v).getText()).append('\n');
		if (v instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
				texts(((android.view.ViewGroup) v).getChildAt(i), out);
		}
	}
}
