package com.rendavo.android.mobileassistant;

import static com.rendavo.android.mobileassistant.JobSupport.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.rendavo.android.mobileassistant.models.AccountManager;
import com.rendavo.android.mobileassistant.models.Name;
import com.rendavo.android.mobileassistant.models.Phone;
import com.rendavo.android.mobileassistant.models.RendavoAccount;
import com.rendavo.android.mobileassistant.models.UserInfo;
import com.rendavo.android.mobileassistant.models.UserManager;

import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.Vector;

import org.codehaus.jackson.map.ObjectMapper;

import daldario.atlas3ccl.Atlas;
import daldario.atlas3ccl.ClientType;
import daldario.atlas3ccl.ConnectionParams;
import daldario.atlas3ccl.UserGroup;
import standin.StandInServer;

/** The steps from the home screen, or a join, to a connected meeting, as the user takes them. */
final class ConnectSupport {

	private ConnectSupport() {
	}

	/** A set-up user with a mobile number (the meeting screens ask for one). */
	static void userWithPhone() {
		setUpUser();
		Vector<Phone> phones = new Vector<Phone>();
		phones.add(new Phone("Mobile", "1", "2125550199"));
		UserManager.getInstance().Store(new UserInfo(new Name("Ann", "Lee"), "ann@example.com", phones));
	}

	/** Stores a leader account as AccountVerificationActivity does after a successful validation. */
	static RendavoAccount leader(String code, String pin) {
		return leader(code, pin, true);
	}

	static RendavoAccount leader(String code, String pin, boolean callMe) {
		RendavoAccount account = new RendavoAccount(new Name("Ann", "Lee"), pin, code);
		account.setCallMeFlag(callMe);
		AccountManager.getInstance().addAccount(account);
		AccountManager.getInstance().setActiveAccount(account.getID());
		return account;
	}

	/** The home screen, once its waiting-room check of the accounts has answered. */
	static Activity home() throws Exception {
		final boolean[] checked = {false};
		LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				checked[0] = true;
			}
		}, new IntentFilter(AccountManager.ACCOUNT_PARTICIPANTS_WAITING_NOTIFICATION));
		Activity home = open(HomeScreenActivity.class, new Intent());
		waitFor(() -> checked[0]);
		return home;
	}

	/** The verification screen started last, its location question answered "deny"; returns the screen it goes on to. */
	static Activity verification() throws Exception {
		Activity screen = next();
		assertEquals(AccountVerificationActivity.class, screen.getClass());
		Intent ask = shadowOf(app()).getNextStartedActivity();
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, ask.getAction());
		int code = shadowOf(screen).getLastRequestedPermission().requestCode;
		screen.onRequestPermissionsResult(code, new String[] {"android.permission.ACCESS_FINE_LOCATION"},
				new int[] {PackageManager.PERMISSION_DENIED});
		waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);
		return next();
	}

	/** The screen given window focus, as the device gives the window on top. */
	static Activity focused(Activity screen) {
		screen.onWindowFocusChanged(true);
		idle();
		return screen;
	}

	/** Waits, with the app's clock running, for the meeting-control screen to be started; returns its intent. */
	static Intent meetingControl() throws Exception {
		waitFor(() -> {
			idle();
			return shadowOf(app()).peekNextStartedActivity() != null;
		});
		Intent control = shadowOf(app()).getNextStartedActivity();
		assertEquals(TabsMeetingControlActivity.class.getName(), control.getComponent().getClassName());
		return control;
	}

	/** A participant's web client joins the conference of a code under a name, as the web page does. */
	@SuppressWarnings("unchecked")
	static Atlas guest(StandInServer server, String code, String room, String name) throws Exception {
		Map<String, Object> join;
		try (InputStream in = new URL("http://127.0.0.1:" + server.webPort() + "/gcc/getJoinInfoAsJSONAPI.do?user.userName=" + code + "&room=" + room).openStream()) {
			join = new ObjectMapper().readValue(in, Map.class);
		}
		ConnectionParams params = new ConnectionParams(new ClientType("Guest", 1, 0, 0, 0), "127.0.0.1", "pleiades", null);
		params.setPort(80);
		params.setConnectionMode(ConnectionParams.ConnectionMode.HTTP);
		Atlas guest = new Atlas(params);
		guest.connect(room, (String) join.get("token.conference"), null);
		waitFor(() -> guest.getClientSession() != null && guest.getClientSession().getProperyBag().getProperty("client.displayname") != null);
		guest.getClientSession().getProperyBag().getProperty("client.displayname").update(name);
		return guest;
	}

	/** A property of the room of a type, as a client sees it; null while not there. */
	static Object roomProperty(Atlas client, String type, String name) {
		for (UserGroup room : client.getSession().getUserGroupIterator().toMap().values()) {
			if (type.equals(room.getType()) && room.getProperyBag().getProperty(name) != null)
				return room.getProperyBag().getProperty(name).getValue();
		}
		return null;
	}

	/** Clicks the row of a list that shows the text, as the adapter draws it (the text's view, else the row). */
	static void clickItem(AdapterView<?> list, String text) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (items(row).contains(text + "\n")) {
				if (!find(row, text).performClick())
					row.performClick();
				idle();
				return;
			}
		}
		throw new AssertionError("no row shows " + text);
	}

	/** Picks an entry of the context menu showing now. */
	static void choose(String title) {
		ListView menu = dialog().getListView();
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			if (title.contentEquals(((MenuItem) menu.getAdapter().getItem(i)).getTitle())) {
				menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, i);
				idle();
				return;
			}
		}
		throw new AssertionError("no menu entry " + title);
	}

	/** The texts of a list's rows (or of one view), one per line. */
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

	private static View find(View view, String text) {
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
			return view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View hit = find(((ViewGroup) view).getChildAt(i), text);
			if (hit != null)
				return hit;
		}
		return null;
	}
}
