package com.rendavo.android.mobileassistant;

import static com.rendavo.android.mobileassistant.JobSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;

import android.support.v4.content.LocalBroadcastManager;

import com.rendavo.android.mobileassistant.models.AccountManager;
import com.rendavo.android.mobileassistant.models.Name;
import com.rendavo.android.mobileassistant.models.Phone;
import com.rendavo.android.mobileassistant.models.RendavoAccount;
import com.rendavo.android.mobileassistant.models.UserInfo;
import com.rendavo.android.mobileassistant.models.UserManager;
import com.rendavo.android.mobileassistant.models.communication.CommunicationManager;
import com.rendavo.android.mobilemeet.R;

import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/** Job 8: a leader starts a meeting from the home screen and reaches the meeting-control screen. */
@RunWith(RobolectricTestRunner.class)
public class StartMeetingTest {

	private StandInServer m_server;

	@Before
	public void setUp() throws Exception {
		org.robolectric.shadows.ShadowLog.stream = System.out;
		m_server = startServer();
		setUpUser();
		Vector<Phone> phones = new Vector<Phone>();
		phones.add(new Phone("Mobile", "1", "2125550199"));
		UserManager.getInstance().Store(new UserInfo(new Name("Ann", "Lee"), "ann@example.com", phones));
	}

	@After
	public void tearDown() {
		CommunicationManager.getInstance().shutdown();
		m_server.stop();
	}

	/** Stores a leader account as AccountVerificationActivity does after a successful validation. */
	static void leader(String code, String pin) {
		RendavoAccount account = new RendavoAccount(new Name("Ann", "Lee"), pin, code);
		account.setCallMeFlag(true);
		AccountManager.getInstance().addAccount(account);
		AccountManager.getInstance().setActiveAccount(account.getID());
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

	/** The screen given window focus, as the device gives the window on top. */
	static Activity focused(Activity screen) {
		screen.onWindowFocusChanged(true);
		idle();
		return screen;
	}

	/** The location question of the verification screen, answered "deny". */
	static Activity verification() throws Exception {
		Activity screen = next();
		assertEquals(AccountVerificationActivity.class, screen.getClass());
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(app()).getNextStartedActivity().getAction());
		screen.onRequestPermissionsResult(12, new String[] {"android.permission.ACCESS_FINE_LOCATION"},
				new int[] {PackageManager.PERMISSION_DENIED});
		try { waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null); } catch (Throwable t) {
			System.out.println("DBG texts: " + texts(screen));
			if (dialog() != null) System.out.println("DBG dialog: " + org.robolectric.Shadows.shadowOf(dialog()).getMessage());
			throw t;
		}
		return next();
	}

	@Test
	public void startWithCallMe() throws Exception {
		leader("5550100", "1234");
		Activity home = home();
		click(home, R.id.button_home_start_meeting);
		Activity start = verification();
		assertEquals(StartJoinMeetingActivity.class, start.getClass());
		System.out.println(texts(start));
		click(start, R.id.button_meeting_action);
		Activity dialOut = focused(next());
		assertEquals(ServerDialOutActivity.class, dialOut.getClass());
		waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);
		Intent control = shadowOf(app()).getNextStartedActivity();
		assertEquals(TabsMeetingControlActivity.class.getName(), control.getComponent().getClassName());
		assertTrue(m_server.participants("5550100").toString(), m_server.participants("5550100").size() > 0);
	}
}
