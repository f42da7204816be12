/*
 * Turns a pushed conference message into a status-bar alert and a dialog. The conference code and
 * message come from the starting intent. When both extras are present, it posts notification id 1
 * with the default sound, vibration and lights, then shows a dialog the user cannot dismiss with
 * Back. Either button cancels notification 1 and finishes the activity. "Show More" first opens
 * ServerWebOnlyActivity in a new task and passes the conference code on. If either extra is
 * missing, no dialog or notification appears.
 */
package com.rendavo.android.mobileassistant;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.rendavo.android.mobileassistant.models.AppClass;
import com.rendavo.android.mobileassistant.models.ModelManager;
import com.rendavo.android.mobilemeet.R;

public class NotificationAlertActivity extends Activity {
	public static final int DIALOG_NOTIFY_ID = 0;
	/**
	 * The application context from AppClass, used for the notification service and as the context
	 * of the "Show More" intent.
	 */
	private static Context m_context = AppClass.getInstance();
	String confCode = null;
	String message = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		confCode = intent.getStringExtra("notificationConfCode");
		message = intent.getStringExtra("notificationMessage");
		Log.i("C2DM", "notificationConfCode in NotificationActivity is " + confCode);
		Log.i("C2DM", "notificationMessage in NotificationActivity is " + message);
		String ns = Context.NOTIFICATION_SERVICE;
		final NotificationManager mNotificationManager = (NotificationManager) m_context.getSystemService(ns);

		if (ModelManager.getInstance() == null) {
			ModelManager.getInstance().continueWithInitialInitialization();
		}
		super.onCreate(savedInstanceState);
		// Both extras are required; with either one missing, the activity stays open without a
		// dialog or notification.
		if (message != null && confCode != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Rendavo MobileMeet")
					.setMessage(message)
					.setIcon(R.drawable.icon)
					.setCancelable(false)
					.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							mNotificationManager.cancel(1);
							NotificationAlertActivity.this.finish();

						}
					}).setPositiveButton("Show More", new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int id) {

							Intent notificationIntent = new Intent(Intent.ACTION_VIEW);
							notificationIntent.setClass(m_context, ServerWebOnlyActivity.class);
							// Needed because the intent's target is set with the application
							// context rather than with this activity.
							notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							Log.i("C2DM", "notificationConfCode from intent is " + confCode);
							notificationIntent.putExtra("notificationConfCode", confCode);
							startActivity(notificationIntent);
							mNotificationManager.cancel(1);
							NotificationAlertActivity.this.finish();
						}
					});
			AlertDialog alert = builder.create();

			Notification notification = new Notification();
			notification.icon = R.drawable.mono;
			notification.defaults |= Notification.DEFAULT_SOUND;
			notification.defaults |= Notification.DEFAULT_VIBRATE;
			notification.defaults |= Notification.DEFAULT_LIGHTS;
			notification.flags = Notification.FLAG_AUTO_CANCEL;
			// Uses id 1, the same id both dialog buttons cancel, so answering the dialog removes
			// this notification.
			mNotificationManager.notify(1, notification);
			alert.show();
		}
	}
}
