package com.rendavo.android.mobileassistant;

import static org.junit.Assert.assertNotNull;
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

import com.rendavo.android.mobileassistant.models.AppClass;
import com.rendavo.android.mobileassistant.models.Name;
import com.rendavo.android.mobileassistant.models.Phone;
import com.rendavo.android.mobileassistant.models.UserInfo;
import com.rendavo.android.mobileassistant.models.UserManager;
import com.rendavo.android.mobileassistant.models.communication.GoogleDriveAdapter;

import java.time.Duration;
import java.util.Vector;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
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
		StandInServer server = StandInServer.start(0, 80, null);
		PreferenceManager.getDefaultSharedPreferences(app()).edit()
				.putString("mm.environment", "dockerbat")
				.putString("mm.docker.host", "http://127.0.0.1:" + server.webPort() + "/gcc/")
				.commit();
		StandInProviders.register();
		return server;
	}

	/** A user who went through the first run: profile stored, Drive question answered "no". */
	public static void setUpUser() {
		app().initInstance();
		GoogleDriveAdapter.getInstance().setGoogleDriveEnabledSetting(app(), false);
		UserManager.getInstance().Store(new UserInfo(new Name("Ann", "Lee"), "ann@example.com", new Vector<Phone>()));
		UserManager.getInstance().setUserSetupFlag(true);
	}

	/** Opens a screen with the intent the program gives it. */
	public static <T extends Activity> T open(Class<T> cls, Intent intent) {
		T screen = Robolectric.buildActivity(cls, intent).setup().get();
		idle();
		return screen;
	}

	/** The screen the app asked to start last, opened; fails if none was asked for. */
	public static Activity next() throws Exception {
		Intent intent = shadowOf(app()).getNextStartedActivity();
		assertNotNull("no screen was started", intent);
		return open(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
	}

	/** Opens the screen caller started for a result, as started that way (its getCallingActivity() is caller). */
	public static Activity nextForResult(Activity caller) throws Exception {
		Intent intent = shadowOf(app()).getNextStartedActivity();
		assertNotNull("no screen was started", intent);
		org.robolectric.android.controller.ActivityController<? extends Activity> screen = Robolectric.buildActivity(
				Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).create();
		shadowOf(screen.get()).setCallingActivity(caller.getComponentName());
		screen.start().postCreate(null).resume().visible();
		idle();
		startedForResult.put(screen.get(), intent);
		return screen.get();
	}

	private static final java.util.Map<Activity, Intent> startedForResult = new java.util.WeakHashMap<Activity, Intent>();

	/** Gives caller the result that screen (opened with nextForResult) finished with. */
	public static void giveResult(Activity caller, Activity screen) {
		assertTrue("the screen did not finish", screen.isFinishing());
		shadowOf(caller).receiveResult(startedForResult.get(screen), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		idle();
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

	/** Runs the main looper while the app's threads and the server work, until the condition holds (30 s). */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long deadline = System.currentTimeMillis() + 30000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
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
