package com.rendavo.android.mobileassistant;

import static com.rendavo.android.mobileassistant.JobSupport.app;
import static com.rendavo.android.mobileassistant.JobSupport.leader;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.rendavo.android.mobileassistant.models.AppClass;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A push for one of the user's meetings, arriving while another app is on top, is shown as a
 * notification with the localized text, and tapping it opens TabsActivity with the meeting link.
 */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {

	@Test
	public void pushShowsNotificationThatOpensTheMeetingLink() throws Exception {
		AppClass app = app();
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("mm.environment", "dockerbat")
				.putString("mm.docker.host", "http://127.0.0.1:9/gcc/")
				.commit();
		app.initInstance();
		leader("12345", "4321");
		ActivityManager.RunningTaskInfo home = new ActivityManager.RunningTaskInfo();
		home.topActivity = new ComponentName("com.android.launcher3", "com.android.launcher3.Launcher");
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(home));

		Intent push = new Intent("com.google.firebase.MESSAGING_EVENT")
				.putExtra("from", "push-sender@mail.example")
				.putExtra("lockey", "parts_waiting")
				.putExtra("type", "parts_waiting")
				.putExtra("confcode", "12345")
				.putExtra("locarg", "[\"3\",\"12345\"]");
		Robolectric.buildService(FcmIntentService.class, push).create().startCommand(0, 1);

		Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
		assertEquals("3 participants are waiting in the meeting 12345.", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		notification.contentIntent.send();
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(TabsActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("icmm://start/12345", opened.getDataString());
	}
}
