package com.rendavo.android.mobileassistant;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rendavo.android.mobileassistant.models.AccountManager;
import com.rendavo.android.mobileassistant.models.AppClass;
import com.rendavo.android.mobileassistant.models.Name;
import com.rendavo.android.mobileassistant.models.Phone;
import com.rendavo.android.mobileassistant.models.RendavoAccount;
import com.rendavo.android.mobileassistant.models.UserInfo;
import com.rendavo.android.mobileassistant.models.UserManager;
import com.rendavo.android.mobileassistant.models.communication.GoogleDriveAdapter;

import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.Vector;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInServer;
import standin.providers.StandInProviders;

/** Drives the app as its user does, under Robolectric and against the stand-in server. */
public final class JobSupport {

	private JobSupport() {
	}

	public static AppClass app() {
		return (AppClass) RuntimeEnvironment.getApplication();
	}

	/** Starts the stand-in server (Atlas on port 80) and points the app's settings at it. */
	public static StandInServer startServer() throws Exception {
		return startServer(0);
	}

	/** As startServer, the web API on this port (8080: the push server's address is a resource). */
	public static StandInServer startServer(int webPort) throws Exception {
		StandInServer server = StandInServer.start(webPort, 80, null);
		PreferenceManager.getDefaultSharedPreferences(app()).edit()
				.putString("mm.environment", "dockerbat")
				.putString("mm.docker.host", "http://127.0.0.1:" + server.webPort() + "/gcc/")
				.commit();
		StandInProviders.register();
		return server;
	}

	/** A user who went through the first run: profile (with these phones) stored, Drive question answered "no". */
	public static void setUpUser(Phone... phones) {
		app().initInstance();
		GoogleDriveAdapter.getInstance().setGoogleDriveEnabledSetting(app(), false);
		UserManager.getInstance().Store(new UserInfo(new Name("Ann", "Lee"), "ann@example.com", new Vector<Phone>(Arrays.asList(phones))));
		UserManager.getInstance().setUserSetupFlag(true);
	}

	/** A leader account (code and PIN; "call me" unless told otherwise) stored and made active, as adding one leaves it. */
	public static RendavoAccount leader(String code, String pin) {
		return leader(code, pin, true);
	}

	public static RendavoAccount leader(String code, String pin, boolean callMe) {
		RendavoAccount account = new RendavoAccount(new Name("Ann", "Lee"), pin, code);
		account.setCallMeFlag(callMe);
		AccountManager.getInstance().setActiveAccount(AccountManager.getInstance().addAccount(account));
		return account;
	}

	/** The app started from the launcher, on its home screen (its waiting-room check of the accounts may still be running). */
	public static Activity home() throws Exception {
		launch();
		return next();
	}

	/** Opens the screen the launcher starts (MainActivity), with the launcher's intent. */
	public static Activity launch() {
		return open(MainActivity.class, app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
	}

	/** Opens a screen with the intent the program gives it. */
	public static <T extends Activity> T open(Class<T> cls, Intent intent) {
		T screen = Robolectric.buildActivity(cls, intent).setup().get();
		idle();
		return screen;
	}

	/** What the app asks to start next (a call, a mail), once it has asked: its threads and the server may still be at work. */
	public static Intent started() throws Exception {
		waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);
		return shadowOf(app()).getNextStartedActivity();
	}

	/** As started, for a screen of the app (a system prompt asked for in between, as for permissions, stays pending). */
	private static Intent startedScreen() throws Exception {
		waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null && shadowOf(app()).peekNextStartedActivity().getComponent() != null);
		return shadowOf(app()).getNextStartedActivity();
	}

	/** The screen the app starts next, opened. */
	public static Activity next() throws Exception {
		Intent intent = startedScreen();
		return open(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
	}

	/** Opens the screen caller starts for a result, as started that way (its getCallingActivity() is caller). */
	public static Activity nextForResult(Activity caller) throws Exception {
		Intent intent = startedScreen();
		ActivityController<? extends Activity> screen = Robolectric.buildActivity(
				Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).create();
		shadowOf(screen.get()).setCallingActivity(caller.getComponentName());
		screen.start().postCreate(null).resume().visible();
		idle();
		startedForResult.put(screen.get(), intent);
		return screen.get();
	}

	private static final Map<Activity, Intent> startedForResult = new WeakHashMap<Activity, Intent>();

	/** Gives caller the result that screen (opened with nextForResult) finished with. */
	public static void giveResult(Activity caller, Activity screen) {
		assertTrue("the screen did not finish", screen.isFinishing());
		shadowOf(caller).receiveResult(startedForResult.get(screen), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		idle();
	}

	/** Opens the screen caller started for a result that works by itself (a check, a download), and gives caller its result. */
	public static Activity runForResult(Activity caller) throws Exception {
		Activity screen = nextForResult(caller);
		waitFor(screen::isFinishing);
		giveResult(caller, screen);
		return screen;
	}

	public static void click(Activity screen, int id) {
		assertTrue(screen.findViewById(id).performClick());
		idle();
	}

	public static void type(Activity screen, int id, String text) {
		((TextView) screen.findViewById(id)).setText(text);
	}

	public static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Runs the main looper for a second of app time. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/**
	 * Runs the main looper, its clock kept up with real time (the app's timers and the VoIP engine work on delays),
	 * while the app's threads and the server work, until the condition holds (60 s).
	 */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long deadline = System.currentTimeMillis() + 60000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		}
	}

	/** As waitFor, a second of app time a round: through the app's own fixed waits (a DTMF wait, a re-encryption wait). */
	public static void fastForward(Callable<Boolean> condition) throws Exception {
		waitFor(() -> {
			idle();
			return condition.call();
		});
	}

	/** The user taps a tab of the tabs screen. */
	public static void selectTab(TabsActivity tabs, String tag) {
		tabs.getSupportActionBar().getTabAt(tabs.findTabIndexWithTag(tag)).select();
		idle();
	}

	/** The shown row of a list on the screen that shows the text. */
	public static View row(Activity screen, int listId, String text) {
		ViewGroup list = screen.findViewById(listId);
		for (int i = 0; i < list.getChildCount(); i++) {
			if (find(list.getChildAt(i), text) != null) return list.getChildAt(i);
		}
		throw new AssertionError("no row " + text + " in " + texts(screen));
	}

	/** The text view under view that shows the text (a hidden part of a shown view does not count); null if none. */
	public static View find(View view, String text) {
		if (!view.isShown() && view.getParent() instanceof View && ((View) view.getParent()).isShown()) return null;
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View hit = find(((ViewGroup) view).getChildAt(i), text);
			if (hit != null) return hit;
		}
		return null;
	}

	/** The visible texts of a screen, one per line. */
	public static String texts(Activity screen) {
		StringBuilder out = new StringBuilder();
		texts(screen.getWindow().getDecorView(), out);
		return out.toString();
	}

	private static void texts(View view, StringBuilder out) {
		if (!view.isShown()) return;
		if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
		}
	}
}
