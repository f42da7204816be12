/*
 * Receives Firebase push messages and turns each data payload into a visible notification.
 * onMessageReceived hands the payload map to the static notifier. notifier reads the lockey, type,
 * confcode and locarg fields, picks a template from the type and fills its placeholders with the
 * locarg values. It then chooses between that text and the raw locKey, depending on whether a
 * local account matches the conference code. The notification, which opens TabsActivity for the
 * conference, is posted only when the phone is locked, or when the app is not in the foreground
 * and no meeting is active. onNewToken stores each new registration token through PushManager.
 */
package com.rendavo.android.mobileassistant;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.rendavo.android.mobileassistant.models.AccountManager;
import com.rendavo.android.mobileassistant.models.AppClass;
import com.rendavo.android.mobileassistant.models.RendavoAccount;
import com.rendavo.android.mobileassistant.models.MeetingControl;
import com.rendavo.android.mobileassistant.models.ModelManager;
import com.rendavo.android.mobileassistant.models.validation.PushManager;
import com.rendavo.android.mobilemeet.R;
import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.JSONArrayInstrumentation;

import daldario.log.Logger;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * FcmIntentService is a push notification intercept service.
 */
@Instrumented
public class FcmIntentService extends FirebaseMessagingService {

    /**
     * Simple class name, used as the first tag of every tag set below.
     */
    private static final String className = FcmIntentService.class.getSimpleName();

    /**
     * Tag sets passed to Logger.defaultLogger.log; each names this class, an FCM-specific channel
     * and a general channel for that level.
     */
    public static final String[] DEBUG_TAGS = new String[] { className, "mm.FCM.debug", "mm.debug" };
    public static final String[] DEBUG_NUMBER_TAGS = new String[] { className, "mm.FCM.debug", "mm.debug" };
    public static final String[] INFO_TAGS = new String[] { className, "mm.FCM.info", "mm.info" };
    public static final String[] WARNING_TAGS = new String[] { className, "mm.FCM.warn", "mm.warning" };
    public static final String[] ERROR_TAGS = new String[] { className, "mm.FCM.error", "mm.error" };
    public static final String[] EXCEPTION_TAGS = new String[] { className, "mm.FCM.exception", "mm.exception" };

    /**
     * Tag for the android.util.Log calls, separate from the Logger tag sets.
     */
    static final String TAG = "FCM";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        super.onMessageReceived(remoteMessage);

        String from = remoteMessage.getFrom();
        // Data payload of key/value pairs; notifier reads every field it needs from this map.
        Map data = remoteMessage.getData();

        Log.d(TAG, "from received: " + from);
        Log.d(TAG, "data received: " + data.toString());

        // The application context is what notifier uses for string lookups, system services and
        // the notification's PendingIntent.
        notifier(data, getApplicationContext());
    }

    /**
     * Called when a new registration token is issued; the token is stored for push registration.
     */
    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token: " + token);
        Log.i(TAG, String.format("Device registered, registration ID=%s", token));
        PushManager.storeRegistrationId(AppClass.getContext(), token);
    }

    /**
     * Display a notification in the notifications bar.
     *
     * @param data Entire message received by Messaging Service.
     */
    public static void notifier(Map data, Context context) {

        // Logs every payload entry for diagnosis before any field is parsed.
        for (Object key : data.keySet()) {

            String originalMessage = data.get(key).toString();

            Logger.defaultLogger.log(DEBUG_TAGS, "key: {0} -> {1}", key, originalMessage);
        }

        String messageTypeOriginal;
        String locKey;
        String confCode;
        String locArg1;
        String locArg2;
        String locArg3;

        String formattedMessage = null;

        JSONArray arrayLocArg;
        int arrLength;

        RendavoAccount account = null;
        String theMessage = "";

        // Each field is null when absent from the payload. locarg1..3 are individual arguments
        // that the locarg JSON array may override below.
        locKey = stringValueOrNullForKey(data, "lockey");
        stringValueOrNullForKey(data, "actionlockey");
        messageTypeOriginal = stringValueOrNullForKey(data, "type");
        confCode = stringValueOrNullForKey(data, "confcode");
        locArg1 = stringValueOrNullForKey(data, "locarg1");
        locArg2 = stringValueOrNullForKey(data, "locarg2");
        locArg3 = stringValueOrNullForKey(data, "locarg3");

        try {

            // locarg holds a JSON array of arguments. A missing key or unparsable text lands in
            // the catch blocks, which only log, leaving locArg1..3 as read from the individual
            // fields.
            arrayLocArg = JSONArrayInstrumentation.init(stringValueOrNullForKey(data, "locarg"));
            arrLength = arrayLocArg.length();

            Logger.defaultLogger.log(DEBUG_TAGS, "locArg: {0}", arrayLocArg);

            // Only the first three array elements are used, in order. For example, ["Ann","Room
            // 4"] sets locArg1 to Ann and locArg2 to Room 4, and leaves locArg3 as it was; extra
            // elements are ignored.
            for (int i = 0; i < arrLength; i++) {
                if (i == 0) {
                    locArg1 = arrayLocArg.get(0).toString();
                } else if (i == 1) {
                    locArg2 = arrayLocArg.get(1).toString();
                } else if (i == 2) {
                    locArg3 = arrayLocArg.get(2).toString();
                }
            }
        } catch (JSONException e) {
            Logger.defaultLogger.log(EXCEPTION_TAGS, "could not parse message payload: {0}", e);
        } catch (NullPointerException e) {
            Logger.defaultLogger.log(EXCEPTION_TAGS, "could not parse message payload: {0}", e);
        }

        Logger.defaultLogger.log(DEBUG_TAGS, "locArg1: {0}", locArg1);

        // find which account responds to this notification
        if (confCode != null) {
            try {
                account = AccountManager.getInstance().getAccountMatching(confCode);
            } catch (IllegalStateException e) {
                Logger.defaultLogger.log(EXCEPTION_TAGS, "could not fetch local accounts: {0}", e);
                e.printStackTrace();
            }
        }

        // Template text chosen below. Both locKey and type must be present; otherwise
        // formattedMessage stays null.
        String tmpMessage = null;

        // resolve the message text from the message type, falling back on the locKey
        if (locKey != null && messageTypeOriginal != null) {

            // custom Android push notification content
            if ("parts_waiting".equals(messageTypeOriginal)) {
                // Known types map to localized string resources; any other type uses the locKey
                // text itself as the template.
                tmpMessage = context.getString(R.string.parts_waiting);
            } else if ("first_call".equals(messageTypeOriginal)) {
                tmpMessage = context.getString(R.string.first_call);
            } else if ("mass_push".equals(messageTypeOriginal)) {
                tmpMessage = context.getString(R.string.mass_push);
            } else if ("delagate_left".equals(messageTypeOriginal)) {
                tmpMessage = context.getString(R.string.delagate_left);
            } else if ("npart_left".equals(messageTypeOriginal)) {
                tmpMessage = context.getString(R.string.npart_left);
            } else if ("npart_joined".equals(messageTypeOriginal)) {
                tmpMessage = context.getString(R.string.npart_joined);
            } else {
                tmpMessage = locKey;
            }

            Logger.defaultLogger.log(DEBUG_TAGS, "tmpMessage start: {0}", tmpMessage);

            // Only templates containing '@' go through placeholder substitution; others are used
            // as they are.
            if (tmpMessage != null && tmpMessage.contains("@")) {

                Logger.defaultLogger.log(DEBUG_TAGS, "contains @: {0}", locKey != null ? (locKey.contains("@") ? true : false) : false);

                // placeholders are looked up in tmpMessage, replacements accumulate in replacedMessage
                String replacedMessage;

                // String.replace swaps every occurrence, so each %@ marker takes locArg1.
                // Replacements build up in replacedMessage, while the checks below test the
                // original template.
                if (tmpMessage.contains("%@") && locArg1 != null) {
                    if (locArg1 != null) {
                        Logger.defaultLogger.log(DEBUG_TAGS, "contains %@: {0}", locKey != null ? (locKey.contains("%@") ? true : false) : false);
                        replacedMessage = tmpMessage.replace("%@", locArg1);

                        Logger.defaultLogger.log(DEBUG_TAGS, "tmpMessage: {0}", replacedMessage);

                        Logger.defaultLogger.log(DEBUG_TAGS, "formattedMessage final: {0}", replacedMessage);
                    } else {
                        Logger.defaultLogger.log(DEBUG_TAGS, "locArg1 is null");

                        replacedMessage = tmpMessage.replace("%@", AppClass.getContext().getString(R.string.unknown));

                        Logger.defaultLogger.log(DEBUG_TAGS, "tmpMessage: {0}", replacedMessage);

                        Logger.defaultLogger.log(DEBUG_TAGS, "formattedMessage final: {0}", replacedMessage);
                    }

                    formattedMessage = replacedMessage;
                } else {
                    replacedMessage = tmpMessage;
                }
                // Positional markers are filled one after another. For example, the template "%1$@
                // invited %2$@" with locArg1 Ann and locArg2 Bob ends as "Ann invited Bob". A
                // marker whose argument is null is left in the text, and if no marker matched at
                // all, formattedMessage remains null.
                if (tmpMessage.contains("%1$@") && locArg1 != null) {
                    Logger.defaultLogger.log(DEBUG_TAGS, "contains %1$@: {0}", locKey != null ? (locKey.contains("%1$@") ? true : false) : false);
                    replacedMessage = replacedMessage.replace("%1$@", locArg1);

                    Logger.defaultLogger.log(DEBUG_TAGS, "tmpMessage: {0}", replacedMessage);

                    Logger.defaultLogger.log(DEBUG_TAGS, "formattedMessage final: {0}", replacedMessage);

                    formattedMessage = replacedMessage;
                }
                if (tmpMessage.contains("%2$@") && locArg2 != null) {
                    Logger.defaultLogger.log(DEBUG_TAGS, "contains %2$@: {0}", locKey != null ? (locKey.contains("%2$@") ? true : false) : false);
                    replacedMessage = replacedMessage.replace("%2$@", locArg2);

                    Logger.defaultLogger.log(DEBUG_TAGS, "tmpMessage: {0}", replacedMessage);

                    Logger.defaultLogger.log(DEBUG_TAGS, "formattedMessage final: {0}", replacedMessage);

                    formattedMessage = replacedMessage;
                }
                if (tmpMessage.contains("%3$@") && locArg3 != null) {
                    Logger.defaultLogger.log(DEBUG_TAGS, "contains %3$@: {0}", locKey != null ? (locKey.contains("%3$@") ? true : false) : false);
                    formattedMessage = replacedMessage.replace("%3$@", locArg3);

                    Logger.defaultLogger.log(DEBUG_TAGS, "tmpMessage: {0}", formattedMessage);

                    Logger.defaultLogger.log(DEBUG_TAGS, "formattedMessage final: {0}", formattedMessage);
                }
            } else if (tmpMessage != null) {
                // A template with no '@' becomes the final text unchanged.
                formattedMessage = tmpMessage;

                Logger.defaultLogger.log(DEBUG_TAGS, "formattedMessage final: {0}", formattedMessage);
            } else {
                formattedMessage = locKey;

                Logger.defaultLogger.log(DEBUG_TAGS, "formattedMessage final: {0}", formattedMessage);
            }
        }

        // if the account exists, use the formatted message, otherwise fallback on the locKey
        if (formattedMessage != null && account != null) {
            // The filled-in text is used only when an account matches confcode. Otherwise the raw
            // locKey is shown with each " %@" removed, so "Call from %@" becomes "Call from".
            theMessage = formattedMessage;
            Logger.defaultLogger.log(DEBUG_TAGS, "formattedMessage: {0}", formattedMessage);
        } else if (locKey != null) {
            // message does not fit with all tags, let's clean extra words and show it
            theMessage = locKey.replace(" %@", "");

            Logger.defaultLogger.log(DEBUG_TAGS, "locKey used : {0}", locKey);
        } else {
            Logger.defaultLogger.log(DEBUG_TAGS, "there was no matching account or message type on this device to launch the meeting!");

            // empty message
            locKey = "";
            // An empty message means no notification is posted further down.
            theMessage = locKey;
        }

        Logger.defaultLogger.log(DEBUG_TAGS, "theMessage: {0}", theMessage);

        // check if we're in the healthy state to launch a call
        MeetingControl meetingControl = MeetingControl.getInstance();
        // A missing MeetingControl instance counts as no active meeting.
        boolean hasActiveMeeting;
        if (meetingControl != null) {
            hasActiveMeeting = meetingControl.hasActiveMeeting();
        } else {
            hasActiveMeeting = false;
        }

        // This app is in the foreground when its own process is, and the top activity of the most
        // recent task (if any) is its own; newer Android versions list only the app's own tasks.
        List<ActivityManager.RunningTaskInfo> tasks = ((ActivityManager) context.getSystemService(ACTIVITY_SERVICE)).getRunningTasks(1);
        // getMyMemoryState fills processInfo with this process's importance, and only
        // IMPORTANCE_FOREGROUND counts. With no task or a non-foreground process, packagName is
        // empty and never equals the app's package, so the app is treated as being in the
        // background.
        ActivityManager.RunningAppProcessInfo processInfo = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(processInfo);
        String packagName = tasks.isEmpty() || processInfo.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND ? "" : tasks.get(0).topActivity.getPackageName();
        Logger.defaultLogger.log(DEBUG_TAGS, "the top activity is {0}", packagName);

        // setup a connection with the notification system of the OS
        NotificationManager notificationManager = (NotificationManager) AppClass.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);

        // whether the device is currently locked
        KeyguardManager myKM = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);

        boolean isPhoneLocked = false;

        // True while the keyguard (lock screen) is showing.
        isPhoneLocked = myKM.inKeyguardRestrictedInputMode();

        // API level, logged for diagnostics
        final int version = Build.VERSION.SDK_INT;

        // && binds tighter than ||, so this reads: locked OR (app not in foreground AND no active
        // meeting). An unlocked phone with the app open gets no notification, while a locked phone
        // always gets one, even during a meeting.
        if (isPhoneLocked == true || (!packagName.equalsIgnoreCase(AppClass.getContext().getPackageName())) && !hasActiveMeeting) {

            // Nothing is posted when theMessage is empty.
            if (!"".equals(theMessage)) {

                Logger.defaultLogger.log(DEBUG_TAGS, "notificationMessage from intent is {0}", theMessage);

                Logger.defaultLogger.log(DEBUG_TAGS, "API VERSION is {0}", version);

                if (ModelManager.getInstance() == null) {
                    ModelManager mm = ModelManager.getInstance();
                    mm.continueWithInitialInitialization();
                }

                // The app name serves as the channel id here, and as the channel's name and
                // description on Android 8.0 and later.
                String channelId = AppClass.getContext().getString(R.string.app_name);

                String intentButton = "icmm://" + "start" + "/" + confCode;

                Intent intent = new Intent(context, TabsActivity.class);

                // CLEAR_TOP closes any activities above an existing TabsActivity in the task so
                // that it comes to the top.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("notificationConfCode", confCode);
                intent.setData(Uri.parse(intentButton));

                // ONE_SHOT lets this intent be sent only once. IMMUTABLE is one of the mutability
                // flags that Android 12 and later require.
                PendingIntent resultPendingIntent = PendingIntent.getActivity(
                        context,
                        0,
                        intent,
                        PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE
                );

                Resources res = context.getResources();

                NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
                style.bigText(theMessage);

                // Priority, visibility and defaults govern alerting before Android 8.0; from then
                // on, the channel's importance and settings apply. The notification is posted
                // under the fixed id 1, so a newer push replaces one still showing.
                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, channelId)
                        .setSmallIcon(R.drawable.mono)
                        .setLargeIcon(BitmapFactoryInstrumentation.decodeResource(res, R.drawable.icon))
                        .setContentTitle(AppClass.getContext().getString(R.string.full_name))
                        .setContentText(theMessage)
                        .setAutoCancel(true)
                        .setStyle(style)
                        .setContentIntent(resultPendingIntent)
                        .extend(new NotificationCompat.WearableExtender()
                                .setBackground(BitmapFactoryInstrumentation.decodeResource(res, R.drawable.wear_image))
                )
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setDefaults(NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_LIGHTS);


                NotificationChannel notificationChannel = null;

                // Channels exist only from Android 8.0. Creating one again with an existing id
                // does not change its importance, so a user's changes to the channel persist.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    CharSequence name = AppClass.getContext().getString(R.string.app_name);
                    String description = AppClass.getContext().getString(R.string.app_name);
                    int importance = NotificationManager.IMPORTANCE_DEFAULT;
                    notificationChannel = new NotificationChannel(channelId, name, importance);
                    notificationChannel.setDescription(description);
                    // Configure the notification channel.
                    notificationChannel.enableLights(true);
                    notificationChannel.setLightColor(Color.GREEN);
                    notificationChannel.enableVibration(true);
                    notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

                    notificationManager.createNotificationChannel(notificationChannel);
                }

                // Builds and issues the notification
                notificationManager.notify(1, mBuilder.build());
                Log.i(TAG, "notification assembly complete");
            }
        } else {
            Logger.defaultLogger.log(DEBUG_TAGS, "the app is running");
        }
    }

    /**
     * Get a String value for a corresponding key from the RemoteMessage's data
     * payload.
     * Will return null if the key was not found, otherwise the value's string form.
     *
     * @param data the message's data payload
     * @param dataKey the key to look up
     * @return String
     */
    private static String stringValueOrNullForKey(Map data, String dataKey) {
        // A present value is converted with toString, so non-string payload values still come back
        // as text.
        String value = null;
        if (data.containsKey(dataKey)) {
            value = data.get(dataKey).toString();
        }
        return value;
    }
}
