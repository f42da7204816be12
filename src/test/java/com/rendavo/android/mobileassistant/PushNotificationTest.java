package com.rendavo.android.mobileassistant;

import static com.rendavo.android.mobileassistant.JobSupport.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.rendavo.android.mobileassistant.models.AccountManager;
import com.rendavo.android.mobileassistant.models.AppClass;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/**
 * Started from the launcher, the app registers the device with the push server, its account's code
 * as a tag, and sets the account's push flag. A push for that meeting, arriving while another app is
 * on top, is shown as a notification with the localized text, and tapping it opens TabsActivity with
 * the meeting link. A push that arrives while the app has no task is shown as well.
 */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {

	@Test
	public void registeredDeviceShowsPushThatOpensTheMeetingLink() throws Exception {
		AppClass app = app();
		StandInServer server = startServer(8080);
		try {
			setUpUser();
			leader("5550100", "1234");
			home();
			waitFor(() -> "5550100,".equals(server.pushRegistrations().get(PreferenceManager.getDefaultSharedPreferences(app).getString("registration_id", "")))
					&& AccountManager.getInstance().findAccountByConferenceCode("5550100").getPushEnabledFlag());
		} finally {
			server.stop();
		}
		ActivityManager.RunningTaskInfo home = new ActivityManager.RunningTaskInfo();
		home.topActivity = new ComponentName("com.android.launcher3", "com.android.launcher3.Launcher");
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(home));

		Intent push = new Intent("com.google.firebase.MESSAGING_EVENT")
				.putExtra("from", "push-sender@mail.example")
				.putExtra("lockey", "parts_waiting")
				.putExtra("type", "parts_waiting")
				.putExtra("confcode", "5550100")
				.putExtra("locarg", "[\"3\",\"5550100\"]");
		Robolectric.buildService(FcmIntentService.class, push).create().startCommand(0, 1);

		Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
		assertEquals("3 participants are waiting in the meeting 5550100.", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		notification.contentIntent.send();
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(TabsActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("icmm://start/5550100", opened.getDataString());

		// a push that starts the app's process, with no task of its own, is shown too
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		notifications.cancelAll();
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.emptyList());
		Robolectric.buildService(FcmIntentService.class, push).create().startCommand(0, 1);
		assertEquals(1, shadowOf(notifications).size());
	}
}
