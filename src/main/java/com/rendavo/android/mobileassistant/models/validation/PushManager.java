/*
 * Registers this device for push messages, keeps each account's push flag in step with the tag
 * list a push server holds, and turns an incoming push payload into a system notification.
 * GCMRegister checks Play services, fetches the Firebase instance token, stores it with the app
 * version code in default SharedPreferences, then hands off to registerInBackground. That picks
 * firstTimeRegister or checkUserTags depending on whether any account already has push enabled.
 * Those two and removePushNotifications each run their server calls on a worker thread, join it,
 * and pass inputs and the result through the static m_t fields, so overlapping calls share that
 * state. notifier fills a localized message template with payload arguments and posts notification
 * id 1 unless the app is on top or a meeting is active while the phone is unlocked.
 */
package com.rendavo.android.mobileassistant.models.validation;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.rendavo.android.mobileassistant.NotificationAlertActivity;
import com.rendavo.android.mobileassistant.TabsActivity;
import com.rendavo.android.mobileassistant.models.AccountManager;
import com.rendavo.android.mobileassistant.models.AppClass;
import com.rendavo.android.mobileassistant.models.RendavoAccount;
import com.rendavo.android.mobileassistant.models.MeetingControl;
import com.rendavo.android.mobileassistant.models.ModelManager;
import com.rendavo.android.mobilemeet.R;

import daldario.log.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A BroadcastReceiver whose onReceive acts only on the retry action; all other work sits in static
 * helpers that callers invoke directly.
 */
public class PushManager extends BroadcastReceiver {

    public static String regid;

    public static FirebaseInstanceId fcm;
    /**
     * Extra key for accessing the intent message.
     */
    public static final String EXTRA_MESSAGE = "message";
    /**
     * Preference key under which storeRegistrationId writes the token and getRegistrationId reads
     * it back.
     */
    public static final String PROPERTY_REG_ID = "registration_id";

    public static final String ACTION_DISMISS = "com.rendavo.android.mobileassistant.ACTION_DISMISS";
    /**
     * Preference key for the version code saved with the token; getRegistrationId discards a token
     * whose saved version differs from the running one.
     */
    private static final String PROPERTY_APP_VERSION = "appVersion";
    /**
     * Request code handed to the Play services error dialog in checkPlayServices.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    static final String TAG = "GCM";

    private static final String className = "PushManager";

    /**
     * Computed once when the class is initialized, through getSenderID, so AppClass.getContext()
     * must already return a context by the first use of this class or initialization fails.
     */
    static String SENDER_ID = getSenderID();

    /**
     * Each tag set holds the class name, a level tag for this channel and a general level tag, and
     * is passed as the first argument of every Logger call; the debug and debug-number sets hold
     * the same three tags.
     */
    public static final String[] DEBUG_TAGS = {className, "mm." + TAG + ".debug", "mm.debug"};
    public static final String[] DEBUG_NUMBER_TAGS = {className, "mm." + TAG + ".debug", "mm.debug"};
    public static final String[] INFO_TAGS = {className, "mm." + TAG + ".info", "mm.info"};
    public static final String[] WARNING_TAGS = {className, "mm." + TAG + ".warn", "mm.warning"};
    public static final String[] ERROR_TAGS = {className, "mm." + TAG + ".error", "mm.error"};
    public static final String[] EXCEPTION_TAGS = {className, "mm." + TAG + ".exception", "mm.exception"};

    /**
     * Context handed from the public entry points to their worker threads; each call overwrites
     * it.
     */
    public static Context m_tContext;

    /**
     * Conference code handed to the removePushNotifications worker; overwritten on each call.
     */
    public static String m_tConfcode;

    /**
     * Outcome written by the worker threads and returned after join, which makes the worker's
     * write visible to the caller; overlapping calls overwrite one another's result.
     */
    public static boolean m_tResult;

    /**
     * Registration id stored by firstTimeRegister and checkUserTags before they start their
     * threads.
     */
    public static String m_tRegId;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Initializes the application singleton first, because the retry path below reaches
        // AppClass and the account store through static helpers.
        AppClass.getInstance().initInstance();

        String action = intent.getAction();

        Logger.defaultLogger.log(DEBUG_TAGS, "Registration Receiver called");
        Logger.defaultLogger.log(DEBUG_TAGS, "the action is: {0}", action);

        // The retry action restarts the whole registration flow; a RECEIVE action is matched but
        // does no work here.
        if ("com.rendavo.android.mobileassistant.intent.RETRY".equals(action)) {
            Logger.defaultLogger.log(DEBUG_TAGS, "retry request callback recieved!");
            PushManager.GCMRegister();

        } else if ("com.google.android.c2dm.intent.RECEIVE".equals(action)) {
            // received messages are not handled here
        }
    }

    /**
     * Starts the background registration task.
     */
    private static void registerInBackground() {
        // Runs the account scan and the chosen registration step off the caller's thread; both
        // steps then start and join a thread of their own inside this background task.
        new AsyncTask() {

            @Override
            protected Object doInBackground(Object... params) {
                // A push-enabled account means the device registered before, and its codes are
                // re-sent and checked. With none, the device has never registered.
                boolean registered = false;
                // The OR stops calling getPushEnabledFlag once one account returns true, so a
                // single push-enabled account is enough to take the re-check path.
                for (RendavoAccount account : AccountManager.getInstance().getAccounts()) {
                    registered = registered || account.getPushEnabledFlag();
                }
                if (registered) {
                    // getRegistrationId returns an empty string when no token is stored or the
                    // stored one belongs to another app version.
                    checkUserTags(AppClass.getContext(), getRegistrationId(AppClass.getContext()));
                } else {
                    firstTimeRegister(AppClass.getContext(), getRegistrationId(AppClass.getContext()));
                }
                return null;
            }
        }.execute(null, null, null);
    }

    /**
     * Builds the notification text from a push payload and posts it when the app is not in front.
     * The type picks a localized template, falling back to lockey, and the locarg values fill its
     * placeholders. The formatted text is used only when confcode matches a local account;
     * otherwise the raw lockey is shown. An empty final text posts nothing.
     */
    public static void notifier(Bundle bundle, Context context) {

        // Logs every payload entry for debugging.
        for (String key : bundle.keySet()) {
            Logger.defaultLogger.log(DEBUG_TAGS, "key: {0} -> {1}", key, bundle.get(key).toString());
        }

        // lockey is the template or fallback text, type selects a localized template, and confcode
        // selects the account and is passed on to the launch intent.
        final String lockey = stringValueOrNullForKey(bundle, "lockey");
        stringValueOrNullForKey(bundle, "actionlockey");
        final String type = stringValueOrNullForKey(bundle, "type");
        String confCode = stringValueOrNullForKey(bundle, "confcode");


        // Separate argument fields; a parsable locarg array below overrides the first three of
        // them.
        String locArg1 = stringValueOrNullForKey(bundle, "locarg1");
        String locArg2 = stringValueOrNullForKey(bundle, "locarg2");
        String locArg3 = stringValueOrNullForKey(bundle, "locarg3");

        // the locarg field may carry the arguments as a JSON array
        try {
            // A missing locarg key yields null here, which ends in one of the exceptions caught
            // below, so the separate locarg1 to locarg3 fields stay in use.
            JSONArray locArg = new JSONArray(stringValueOrNullForKey(bundle, "locarg"));
            int length = locArg.length();
            Logger.defaultLogger.log(DEBUG_TAGS, "locArg: {0}", locArg);

            // Only indices 0 to 2 are read: for ["Ann","Bob"] locArg1 becomes "Ann" and locArg2
            // "Bob", while locArg3 keeps the value from the locarg3 field; elements past index 2
            // are ignored.
            for (int i = 0; i < length; i++) {
                if (i == 0) {
                    locArg1 = locArg.get(0).toString();
                } else if (i == 1) {
                    locArg2 = locArg.get(1).toString();
                } else if (i == 2) {
                    locArg3 = locArg.get(2).toString();
                }
            }
        } catch (JSONException e) {
            Logger.defaultLogger.log(EXCEPTION_TAGS, "could not parse message payload: {0}", e);
        } catch (NullPointerException e) {
            Logger.defaultLogger.log(EXCEPTION_TAGS, "could not parse message payload: {0}", e);
        }

        Logger.defaultLogger.log(DEBUG_TAGS, "locArg1: {0}", locArg1);


        // The matching account only decides later whether the formatted text or the raw lockey is
        // shown; a failed lookup is logged and leaves it null.
        RendavoAccount tAccount = null;
        if (confCode != null) {
            try {
                tAccount = AccountManager.getInstance().getAccountMatching(confCode);
            } catch (IllegalStateException e) {
                Logger.defaultLogger.log(EXCEPTION_TAGS, "could not fetch local accounts: {0}", e);
                e.printStackTrace();
            }
        }
        String formattedMessage = null;
        String tmpMessage = "";

        // Both lockey and type must be present for any formatting; otherwise formattedMessage
        // stays null and the raw-lockey fallback below applies.
        if (lockey != null && type != null) {
            String theMessage;
            if ("parts_waiting".equals(type)) {
                theMessage = context.getString(R.string.parts_waiting);
            } else if ("first_call".equals(type)) {
                theMessage = context.getString(R.string.first_call);
            } else if ("mass_push".equals(type)) {
                theMessage = context.getString(R.string.mass_push);
            } else if ("delagate_left".equals(type)) {
                theMessage = context.getString(R.string.delagate_left);
            } else if ("npart_left".equals(type)) {
                theMessage = context.getString(R.string.npart_left);
            } else if ("npart_joined".equals(type)) {
                theMessage = context.getString(R.string.npart_joined);
            } else {
                theMessage = lockey;
            }

            tmpMessage = theMessage;
            Logger.defaultLogger.log(DEBUG_TAGS, "tmpMessage start: {0}", tmpMessage);

            // Placeholders use the "%@" and positional "%1$@" to "%3$@" forms. Each replacement
            // works on tmpMessage, which keeps earlier results, while the contains checks read the
            // untouched template: "%1$@ joined %2$@" with Ann and Room becomes "Ann joined %2$@"
            // and then "Ann joined Room". A placeholder whose argument is null stays in the text.
            if (theMessage != null && theMessage.contains("@")) {
                Logger.defaultLogger.log(DEBUG_TAGS, "contains @: {0}", lockey.contains("@"));
                if (theMessage.contains("%@") && locArg1 != null) {
                    if (locArg1 != null) {
                        Logger.defaultLogger.log(DEBUG_TAGS, "contains %@: {0}", lockey.contains("%@"));
                        // String.replace swaps every "%@" occurrence for locArg1, so a template
                        // that uses "%@" twice shows the first argument twice.
                        formattedMessage = tmpMessage.replace("%@", locArg1);
                        tmpMessage = formattedMessage;
                        Logger.defaultLogger.log(DEBUG_TAGS, "tmpMessage: {0}", tmpMessage);
                        Logger.defaultLogger.log(DEBUG_TAGS, "formattedMessage final: {0}", formattedMessage);
                    } else {
                        Logger.defaultLogger.log(DEBUG_TAGS, "locArg1 is null");
                        formattedMessage = tmpMessage.replace("%@", AppClass.getContext().getString(R.string.unknown));
                        tmpMessage = formattedMessage;
                        Logger.defaultLogger.log(DEBUG_TAGS, "tmpMessage: {0}", tmpMessage);
                        Logger.defaultLogger.log(DEBUG_TAGS, "formattedMessage final: {0}", formattedMessage);
                    }
                }
                if (theMessage.contains("%1$@") && locArg1 != null) {
                    Logger.defaultLogger.log(DEBUG_TAGS, "contains %1$@: {0}", lockey.contains("%1$@"));
                    formattedMessage = tmpMessage.replace("%1$@", locArg1);
                    tmpMessage = formattedMessage;
                    Logger.defaultLogger.log(DEBUG_TAGS, "tmpMessage: {0}", tmpMessage);
                    Logger.defaultLogger.log(DEBUG_TAGS, "formattedMessage final: {0}", formattedMessage);
                }
                if (theMessage.contains("%2$@") && locArg2 != null) {
                    Logger.defaultLogger.log(DEBUG_TAGS, "contains %2$@: {0}", lockey.contains("%2$@"));
                    formattedMessage = tmpMessage.replace("%2$@", locArg2);
                    tmpMessage = formattedMessage;
                    Logger.defaultLogger.log(DEBUG_TAGS, "tmpMessage: {0}", tmpMessage);
                    Logger.defaultLogger.log(DEBUG_TAGS, "formattedMessage final: {0}", formattedMessage);
                }

                if (theMessage.contains("%3$@") && locArg3 != null) {
                    Logger.defaultLogger.log(DEBUG_TAGS, "contains %3$@: {0}", lockey.contains("%3$@"));
                    formattedMessage = tmpMessage.replace("%3$@", locArg3);
                    tmpMessage = formattedMessage;
                    Logger.defaultLogger.log(DEBUG_TAGS, "tmpMessage: {0}", tmpMessage);
                    Logger.defaultLogger.log(DEBUG_TAGS, "formattedMessage final: {0}", formattedMessage);
                }
            } else if (theMessage != null) {
                // A template without "@" has no placeholders and is used unchanged.
                formattedMessage = theMessage;
                tmpMessage = formattedMessage;
                Logger.defaultLogger.log(DEBUG_TAGS, "formattedMessage final: {0}", formattedMessage);
            } else {
                formattedMessage = lockey;
                tmpMessage = formattedMessage;
                Logger.defaultLogger.log(DEBUG_TAGS, "formattedMessage final: {0}", formattedMessage);
            }
        }

        // Without a matching local account the formatted text is dropped and lockey is shown with
        // only " %@" (space included) removed, so "Guest %@ waiting" becomes "Guest waiting" while
        // positional placeholders remain.
        String theMessage;
        if (formattedMessage != null && tAccount != null) {
            theMessage = formattedMessage;
            Logger.defaultLogger.log(DEBUG_TAGS, "formattedMessage: {0}", theMessage);
        } else {
            if (lockey != null) {
                theMessage = lockey;
                theMessage = theMessage.replace(" %@", "");
                Logger.defaultLogger.log(DEBUG_TAGS, "locKey used : {0}", lockey);
            } else {
                Logger.defaultLogger.log(DEBUG_TAGS, "there was no matching account or message type on this device to launch the meeting!");
                // An empty message makes the branch below skip the notification.
                theMessage = "";
            }
        }
        Logger.defaultLogger.log(DEBUG_TAGS, "theMessage: {0}", (Object) theMessage);

        // getInstance can return null here, in which case no meeting counts as active.
        MeetingControl control = MeetingControl.getInstance();
        boolean hasActiveMeeting = false;
        if (control != null) {
            hasActiveMeeting = control.hasActiveMeeting();
        }
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Reads only the top task. The returned list may be empty.
        List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);
        ActivityManager.RunningTaskInfo info = tasks.isEmpty() ? null : tasks.get(0);

        ComponentName taskTop = info != null ? info.topActivity : null;
        // With no task info the package name is empty, which never matches this app's package
        // name, so the app is treated as not in front.
        String ourTopProcess = taskTop != null ? taskTop.getPackageName() : "";
        Logger.defaultLogger.log(DEBUG_TAGS, "the top activity is {0}", ourTopProcess);

        NotificationManager notificationManager = (NotificationManager) AppClass.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);

        KeyguardManager myKM = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // True while the keyguard is shown, whether or not the device is secured.
        boolean phoneIsLocked = myKM.inKeyguardRestrictedInputMode();

        final int apiVersion = Build.VERSION.SDK_INT;

        // The notification is suppressed only when the phone is unlocked and either this app's
        // package is on top or a meeting is active; on a locked phone any non-empty message is
        // posted.
        if (!(phoneIsLocked) && ((ourTopProcess.equalsIgnoreCase(AppClass.getContext().getPackageName())) || hasActiveMeeting)) {
            Logger.defaultLogger.log(DEBUG_TAGS, "the app is running");
            ////the app is running
        } else if ("".equals(theMessage)) {
            //do nothing
        } else {
            Logger.defaultLogger.log(DEBUG_TAGS, "notificationMessage from intent is {0}", theMessage);

            Logger.defaultLogger.log(DEBUG_TAGS, "API VERSION is {0}", apiVersion);

            if (ModelManager.getInstance() == null)
                ModelManager.getInstance().continueWithInitialInitialization();

            // The app name string serves as both channel id and channel name; the builder below
            // must use the same id for the notification to land in this channel on API 26 and
            // later.
            String mChannelId = (AppClass.getContext().getString(R.string.app_name));

            //create a notification that launches the tabs activity
            Intent launchMainIntent = new Intent(context, TabsActivity.class);
            // NEW_TASK lets the activity start from this non-Activity context when the
            // notification is tapped.
            launchMainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            Log.i("C2DM", "notificationConfCode from intent is " + confCode);

            // The conference code, which may be null, travels to the tabs activity as an extra.
            launchMainIntent.putExtra("notificationConfCode", confCode);
            // With request code 0 and FLAG_UPDATE_CURRENT a later notification reuses the same
            // PendingIntent and replaces its extras, so only the latest conference code is
            // delivered; the mutability flag is required when targeting Android 12 and later.
            PendingIntent pendingLaunchMainIntent = PendingIntent.getActivity(context, 0, launchMainIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            // intent that launches the alert activity
            Intent dismissIntent = new Intent(context, NotificationAlertActivity.class);
            dismissIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // This id must stay equal to notificationID below so the alert activity can refer to
            // the posted notification.
            dismissIntent.putExtra("NOTIFICATION_ID", 1);//Pass the notification id here
            dismissIntent.putExtra("notificationMessage", theMessage);
            // FLAG_CANCEL_CURRENT cancels any earlier PendingIntent for this intent, so the cancel
            // button of a replaced notification no longer works and only the new one carries the
            // current message.
            PendingIntent pendingDismissIntent = PendingIntent.getActivity(context, 0, dismissIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            // Channels exist only from API 26; calling createNotificationChannel again for an
            // existing id keeps its importance and only updates name and description.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String name = AppClass.getContext().getString(R.string.app_name);
                int importance = NotificationManager.IMPORTANCE_HIGH;
                NotificationChannel mChannel = new NotificationChannel(mChannelId, name, importance);

                mChannel.setDescription(AppClass.getContext().getString(R.string.app_name));
                mChannel.enableLights(true);
                mChannel.setLightColor(Color.GREEN);
                mChannel.enableVibration(true);
                mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);


                notificationManager.createNotificationChannel(mChannel);
            }

            //Now build the content of the notification
            NotificationCompat.Builder Builder = new NotificationCompat.Builder(context, mChannelId)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(theMessage))
                    .setSmallIcon(R.drawable.mono)
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon))
                    .extend(new NotificationCompat.WearableExtender().setBackground(BitmapFactory.decodeResource(context.getResources(), R.drawable.wear_image)))
                    .setContentTitle(AppClass.getContext().getString(R.string.full_name))
                    .setContentText(theMessage)
                    .setContentIntent(pendingLaunchMainIntent)
                    .addAction(R.drawable.action_bar_icon_cancel, context.getString(R.string.BTNCancel), pendingDismissIntent)
                    .addAction(R.drawable.action_bar_icon_done, context.getString(R.string.showMore), pendingLaunchMainIntent)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setDefaults(NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_LIGHTS)
                    .setAutoCancel(true)
                    .setFullScreenIntent(pendingLaunchMainIntent, true);
            Log.i("C2DM", "notification assembly complete");

            //// Send the notification..
            int notificationID = 1;
            // The fixed id 1 makes each new push replace the previous notification instead of
            // stacking.
            notificationManager.notify(notificationID, Builder.build());

        }
    }

    /**
     * Returns at once; the token arrives later in the completion listener. Storing the token must
     * come before registerInBackground, since that task reads it back through getRegistrationId.
     * Without usable Play services the push flag is cleared on every account.
     */
    public static void GCMRegister() {
        // Make sure the device has the proper dependencies.
        if (checkPlayServices()) {
            Log.i(TAG, "Getting GCM reg id.");
            FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                @Override
                public void onComplete(Task<InstanceIdResult> task) {
                    // A failed token fetch is only logged; another attempt comes only through the
                    // retry action handled in onReceive or a new call.
                    if (!task.isSuccessful()) {
                        Log.w(TAG, "getInstanceId failed", task.getException());
                        return;
                    }

                    // Get new Instance ID token
                    String token = task.getResult().getToken();


                    storeRegistrationId(AppClass.getContext(), token);
                    registerInBackground();
                }
            });

        } else {
            Log.i(TAG, "No valid Google Play Services APK found.");
            for (RendavoAccount acct : AccountManager.getInstance().getAccounts()) {
                acct.setPushEnabledFlag(false);
                Log.i(TAG, "Removed push for account --> " + acct.getConferenceID());
            }
        }
    }


    /**
     * Gets the current registration ID for application on GCM service.
     *
     * @return registration ID, or empty string if there is no existing
     * registration ID or it was stored by another app version.
     */
    public static String getRegistrationId(Context context) {
        // Reads the same default preferences that storeRegistrationId writes.
        final SharedPreferences prefs = getGCMPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            Log.i(TAG, "Registration not found.");
            return "";
        }
        // a registration ID stored by another app version is not used
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            Log.i(TAG, "App version changed.");
            return "";
        }
        Log.i(TAG, "Registration ID = " + registrationId);

        return registrationId;
    }

    /**
     * Default shared preferences of the app, shared with every other user of PreferenceManager.
     */
    private static SharedPreferences getGCMPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    private static int getAppVersion(Context context) {
        // Looks up this app's own package, so NameNotFoundException is not expected; it is
        // rethrown unchecked if it happens.
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Returns true only for ConnectionResult.SUCCESS. A user-recoverable error shows the
     * resolution dialog and still returns false, and any exception while checking also yields
     * false.
     */
    private static boolean checkPlayServices() {
        boolean result = false;

        //// any failure while checking counts as no usable play services
        try {
            int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(AppClass.getContext());
            if (resultCode == ConnectionResult.SUCCESS) {
                result = true;
            } else {
                if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                    GooglePlayServicesUtil.getErrorDialog(resultCode, new Activity(), PLAY_SERVICES_RESOLUTION_REQUEST).show();
                } else {
                    Log.i(TAG, "This device is not supported.");
                }
            }
        } catch (Exception e) {
        }

        return result;
    }

    /**
     * Stores the registration ID and the app versionCode in the application's
     * {@code SharedPreferences}.
     *
     * @param context application's context.
     * @param regId   registration ID
     */
    public static void storeRegistrationId(Context context, String regId) {
        // Writes both the token and the current version code so getRegistrationId can reject the
        // token after an app update.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int appVersion = getAppVersion(context);
        Log.i(TAG, "Saving regId on app version " + appVersion);
        Log.i(TAG, "Saving regId " + regId);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        // commit writes synchronously before returning, so a getRegistrationId call made right
        // after sees the new token.
        editor.commit();
    }

    /**
     * Untags a conference code on the push server and unregisters the device
     * when no push enabled accounts are left.
     */
    public static boolean removePushNotifications(Context context, final String confcode) {
        // Blocks the caller until the worker finishes both server round trips. Returns true when
        // the server no longer lists the code and the local account edit succeeded, false when the
        // request returned nothing or the code is still tagged.
        m_tContext = context;
        m_tConfcode = confcode;
        Thread removePushNotificationsThread = new Thread() {
            @Override
            public void run() {

                ValidationManager tvm = ValidationManager.getInstance();
                AccountManager tam = AccountManager.getInstance();


                // REMOVE THE DEVICE FROM THE SERVER IF NO ACCOUNTS ARE PUSH ENABLED

                RequestParameters remove = new RequestParameters(m_tContext);
                // Asks the server to drop this conference code from the device's tags; the reply
                // lists the tags that remain.
                String tUrl = URLRequest.commandNameFoRequestType(URLRequest.RequestURL.PUSH_UNTAG);
                Map<String, Object> tMap = tvm.notifyServer(m_tContext, tUrl, confcode);
                if (tMap != null) {
                    String remTags = stringValueOrNullForKey(tMap, "tags");
                    Logger.defaultLogger.log(DEBUG_TAGS, "remTags: {0}", remTags);
                    // The untag counts as failed while the returned tags still contain the code.
                    // Tags are compared whole, like the tag checks below.
                    if (remTags != null && tagsContainCode(remTags, confcode)) {
                        m_tResult = false;
                        Logger.defaultLogger.log(DEBUG_TAGS, "Could not untag account on the push server");
                    } else {
                        m_tResult = true;
                        Logger.defaultLogger.log(DEBUG_TAGS, "account was untagged");
                        // On a successful untag the local push flag is cleared and saved, and the
                        // save result becomes the return value; an unknown code leaves the result
                        // true.
                        RendavoAccount currentAccount = tam.findAccountByConferenceCode(confcode);
                        if (currentAccount != null) {
                            currentAccount.setPushEnabledFlag(false);
                            m_tResult = tam.editAccount(currentAccount);
                        }
                    }
                } else {
                    // A null map means the untag request produced no reply.
                    m_tResult = false;
                }

                boolean lastPushDeleted = false;
                boolean lastPushDisabled = false;

                // An empty account list also leaves no push-enabled codes, so lastPushDisabled is
                // set as well and this flag only changes the log output.
                if (AccountManager.getInstance().getAccounts().isEmpty()) {
                    lastPushDeleted = true;
                }

                Logger.defaultLogger.log(DEBUG_TAGS, "there are no accounts left: {0}", lastPushDeleted);

                TreeSet<RendavoAccount> tAccountList = tam.getAccounts();
                ArrayList<String> tYesPushCodes = new ArrayList<String>();
                for (RendavoAccount account : tAccountList) {
                    if (account.getPushEnabledFlag()) {
                        tYesPushCodes.add(account.getConferenceID());
                    }
                }
                if (tYesPushCodes.isEmpty()) lastPushDisabled = true;


                // With no push-enabled account left the device is unregistered using the token
                // held by RequestParameters; the unregister reply does not affect the returned
                // result.
                if (lastPushDeleted || lastPushDisabled) {
                    Logger.defaultLogger.log(DEBUG_TAGS, "last push account was deleted / disabled ---> removing the device from the server");
                    String tUnregotherUrl = URLRequest.commandNameFoRequestType(URLRequest.RequestURL.PUSH_UNREGISTER);
                    ValidationManager.getInstance().notifyServer(m_tContext, tUnregotherUrl, remove.getGCMToken());

                }

            }
        };
        // start followed by join makes the call synchronous; on interruption the interrupt flag is
        // restored and m_tResult is returned as it stands, possibly from an earlier call.
        removePushNotificationsThread.start();
        try {
            removePushNotificationsThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return m_tResult;
    }

    /**
     * Registers the device with the codes of all accounts, push-enabled or not, then tags each
     * code separately and sets the push flag on every account whose code the server confirms.
     * Blocks the caller until the worker is done. Flags are only ever set to true here, never
     * cleared.
     */
    public static boolean firstTimeRegister(Context context, String regId) throws IllegalStateException {
        m_tContext = context;
        m_tRegId = regId;

        final Thread firstTimeRegisterThread = new Thread() {
            @Override
            public void run() {
                Logger.defaultLogger.log(DEBUG_TAGS, "we have never registered! send push info to the server...");
                AccountManager tam = AccountManager.getInstance();
                TreeSet<RendavoAccount> tAccountList = tam.getAccounts();
                ArrayList<String> tYesPushCodes = new ArrayList<String>();
                ValidationManager tvm = ValidationManager.getInstance();

                if (tAccountList != null) {

                    Map<String, Object> tMap = null;
                    //just the conference code is needed
                    // build the list of the conf codes
                    String tConferencecodes = new String("");
                    // Builds a comma-separated list with a trailing comma: codes 111 and 222 give
                    // "111,222,".
                    for (RendavoAccount account : tAccountList) {
                        tConferencecodes = tConferencecodes + account.getConferenceID() + ",";
                    }
                    Logger.defaultLogger.log(DEBUG_TAGS, "tagging : {0}", tConferencecodes);

                    //// REGISTER THE DEVICE WITH ALL CONFERENCE CODES
                    if (tConferencecodes.length() > 1) {
                        String tUrl = URLRequest.commandNameFoRequestType(URLRequest.RequestURL.PUSH_REGISTER);
                        tMap = tvm.notifyServer(m_tContext, tUrl, tConferencecodes);
                    }

                    if (tMap != null) {
                        Logger.defaultLogger.log(DEBUG_TAGS, tMap.toString());
                        String success = stringValueOrNullForKey(tMap, "success");
                        String remTags = stringValueOrNullForKey(tMap, "tags");
                        Logger.defaultLogger.log(DEBUG_TAGS, "success: {0}", success);
                        if (remTags != null) {
                            Logger.defaultLogger.log(DEBUG_TAGS, "tags: {0}", remTags);
                        }

                        // The success flag is recorded, but tagging below runs whether or not the
                        // registration reported success.
                        if ("true".equals(success)) {
                            Logger.defaultLogger.log(DEBUG_TAGS, "our new token has been registered!");
                            m_tResult = true;
                        } else {
                            Logger.defaultLogger.log(DEBUG_TAGS, "our new token was not registered!");
                            m_tResult = false;

                        }

                        if (!tAccountList.isEmpty()) {

                            for (RendavoAccount account : tAccountList) {
                                // Empty codes are skipped; each other code is tagged separately
                                // and counts only when the returned tags contain it whole.
                                if (account.getConferenceID().length() > 0 && !"".equals(account.getConferenceID())) {
                                    String tUrlLis = URLRequest.commandNameFoRequestType(URLRequest.RequestURL.PUSH_TAG);
                                    tMap = tvm.notifyServer(m_tContext, tUrlLis, account.getConferenceID());
                                    if (tMap != null) {
                                        String accountTags = stringValueOrNullForKey(tMap, "tags");
                                        Logger.defaultLogger.log(DEBUG_TAGS, "remTags: {0}", accountTags);

                                        if (accountTags != null && tagsContainCode(accountTags, account.getConferenceID())) {
                                            tYesPushCodes.add(account.getConferenceID());
                                        }
                                    } else {
                                        // A missing reply stops the run at once with false, before
                                        // any flag is changed.
                                        m_tResult = false;
                                        return;
                                    }
                                }
                            }
                            // Each editAccount result overwrites m_tResult, so when any code is
                            // confirmed the return value is that of the last edit, not the
                            // registration success flag.
                            for (String tConferenceCode : tYesPushCodes) {
                                RendavoAccount currentAccount = tam.findAccountByConferenceCode(tConferenceCode);
                                if (currentAccount != null) {
                                    currentAccount.setPushEnabledFlag(true);
                                    m_tResult = tam.editAccount(currentAccount);
                                    Logger.defaultLogger.log(DEBUG_TAGS, "tagged conference code: {0}", tConferenceCode);
                                } else {
                                    Logger.defaultLogger.log(DEBUG_TAGS, "could not tag conference code: {0}", tConferenceCode);

                                }
                            }
                        }
                    } else {
                        m_tResult = false;

                    }

                } else {
                    // A null account list returns false, unlike checkUserTags, which returns true
                    // in that case.
                    m_tResult = false;
                }
            }
        };
        firstTimeRegisterThread.start();
        try {
            firstTimeRegisterThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }

        return m_tResult;
    }

    /**
     * Re-registers with the codes of push-enabled accounts, then fetches the device's full tag
     * list and corrects local flags in both directions. Blocks the caller until the worker is
     * done. With no push-enabled account no request is made and m_tResult is not assigned, so the
     * previous call's value is returned.
     */
    public static boolean checkUserTags(Context context, String regId) throws IllegalStateException {
        m_tContext = context;
        m_tRegId = regId;
        final Thread checkUserTagsThread = new Thread() {
            @Override
            public void run() {
                Logger.defaultLogger.log(DEBUG_TAGS, "checking push server for our current ID's");

                ArrayList<String> tNoPushCodes = new ArrayList<String>();
                ArrayList<String> tYesPushCodes = new ArrayList<String>();

                AccountManager tam = AccountManager.getInstance();
                ValidationManager tvm = ValidationManager.getInstance();

                TreeSet<RendavoAccount> tAccountList = tam.getAccounts();
                if (tAccountList != null) {

                    Map<String, Object> tMap = null;

                    String tConferencecodes = new String("");
                    for (RendavoAccount account : tAccountList) {
                        if (account.getPushEnabledFlag()) {
                            // Only push-enabled accounts are sent, e.g. "111,"; accounts with push
                            // off are left out of the registration.
                            tConferencecodes = tConferencecodes + account.getConferenceID() + ",";
                        }
                    }
                    Logger.defaultLogger.log(DEBUG_TAGS, "tagging : {0}", tConferencecodes);

                    if (tConferencecodes.length() > 0) {
                        /// CHECK TO SEE IF THE DEVICE IS STILL REGISTERED ON THE PUSH SERVER
                        String tUrl = URLRequest.commandNameFoRequestType(URLRequest.RequestURL.PUSH_REGISTER);
                        tMap = tvm.notifyServer(m_tContext, tUrl, tConferencecodes);
                        if (tMap != null) {
                            String success = stringValueOrNullForKey(tMap, "success");
                            String remTags = stringValueOrNullForKey(tMap, "tags");
                            Logger.defaultLogger.log(DEBUG_TAGS, "success: {0}", success);
                            if (remTags != null) {
                                Logger.defaultLogger.log(DEBUG_TAGS, "tags: {0}", remTags);
                            }

                            // Only after the server confirms registration is the user's tag list
                            // fetched; any failure on the way sets false and changes no flags.
                            if ("true".equals(success)) {
                                Logger.defaultLogger.log(DEBUG_TAGS, "our token has been registered!");
                                m_tResult = true;
                                //// CHECK TO SEE IF THE USERS ACCOUNTS ARE PUSH ENABLED AND UPDATE THEM ACCORDINGLY
                                String tUrlTwo = URLRequest.commandNameFoRequestType(URLRequest.RequestURL.PUSH_GET_USER);
                                tMap = tvm.notifyServer(m_tContext, tUrlTwo, null);
                                if (tMap != null) {
                                    String userTags = stringValueOrNullForKey(tMap, "tags");
                                    Logger.defaultLogger.log(DEBUG_TAGS, "remTags: {0}", userTags);

                                    if (userTags != null) {
                                        // Enabled accounts missing from the tags are switched off
                                        // and disabled accounts present in them are switched on:
                                        // local enabled 111 and disabled 222 with server tags
                                        // "222," disable 111 and enable 222.
                                        for (RendavoAccount account : tAccountList) {
                                            if (account.getPushEnabledFlag()) {
                                                // Tags are compared whole, so tags "91234," do not
                                                // count as containing code "123".
                                                if (!tagsContainCode(userTags, account.getConferenceID())) {
                                                    tNoPushCodes.add(account.getConferenceID());
                                                    Logger.defaultLogger.log(DEBUG_TAGS, "push will be disabled for conference code: {0}", account.getConferenceID());
                                                } else {
                                                    Logger.defaultLogger.log(DEBUG_TAGS, "push was already enabled for conference code: {0}", account.getConferenceID());

                                                }
                                            } else {
                                                if (tagsContainCode(userTags, account.getConferenceID())) {
                                                    tYesPushCodes.add(account.getConferenceID());
                                                    Logger.defaultLogger.log(DEBUG_TAGS, "push will be enabled for conference code: {0}", account.getConferenceID());
                                                } else {
                                                    Logger.defaultLogger.log(DEBUG_TAGS, "push was already disabled for conference code: {0}", account.getConferenceID());

                                                }
                                            }
                                        }
                                        // Flags change only after the scan, so the loop above sees
                                        // every account's original flag; each edit result
                                        // overwrites m_tResult.
                                        for (String tConferenceCode : tYesPushCodes) {
                                            RendavoAccount currentAccount = tam.findAccountByConferenceCode(tConferenceCode);
                                            if (currentAccount != null) {
                                                currentAccount.setPushEnabledFlag(true);
                                                m_tResult = tam.editAccount(currentAccount);
                                                Logger.defaultLogger.log(DEBUG_TAGS, "tagged conference code: {0}", tConferenceCode);
                                            } else {
                                                Logger.defaultLogger.log(DEBUG_TAGS, "could not tag conference code: {0}", tConferenceCode);

                                            }
                                        }
                                        for (String tConferenceCode : tNoPushCodes) {
                                            RendavoAccount currentAccount = tam.findAccountByConferenceCode(tConferenceCode);
                                            if (currentAccount != null) {
                                                currentAccount.setPushEnabledFlag(false);
                                                m_tResult = tam.editAccount(currentAccount);
                                                Logger.defaultLogger.log(DEBUG_TAGS, "set push enabled = false for conference code: {0}", tConferenceCode);

                                            } else {
                                                Logger.defaultLogger.log(DEBUG_TAGS, "could not remove push setting for conference code: {0}", tConferenceCode);
                                            }
                                        }
                                    } else {
                                        Logger.defaultLogger.log(DEBUG_TAGS, "no tags from server");
                                        m_tResult = false;
                                    }
                                } else {
                                    Logger.defaultLogger.log(DEBUG_TAGS, "json map empty");
                                    m_tResult = false;
                                }
                            } else {
                                Logger.defaultLogger.log(DEBUG_TAGS, "our token was not registered!");
                                m_tResult = false;
                            }
                        } else {
                            Logger.defaultLogger.log(DEBUG_TAGS, "json map empty");
                            m_tResult = false;
                        }
                    }
                } else {
                    Logger.defaultLogger.log(DEBUG_TAGS, "account list was null!");
                    // A null account list counts as success here.
                    m_tResult = true;
                }
            }
        };
        checkUserTagsThread.start();
        try {
            checkUserTagsThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return m_tResult;
    }

    /**
     * Splits on commas and compares each trimmed tag in full: "111, 222," yields "111" and "222"
     * (split drops the trailing empty entry), so "222" matches while "22" does not.
     */
    private static boolean tagsContainCode(String tags, String code) {
        for (String tag : tags.split(",")) {
            if (tag.trim().equals(code)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null for an absent key; a present value is converted with toString.
     */
    private static String stringValueOrNullForKey(Bundle aBundle, String aKey) {
        String tValue = null;
        if (aBundle.containsKey(aKey)) {
            tValue = aBundle.get(aKey).toString();
        }
        return tValue;
    }

    public
    static String stringValueOrNullForKey(Map<String, Object> aMap, String aKey) {
        String tValue = null;
        if (aMap.containsKey(aKey)) {
            tValue = aMap.get(aKey).toString();
        }
        return tValue;
    }


    /**
     * Chooses a sender id by substrings of this app's package name; each beta check comes before
     * the plain check for the same family, and names matching neither family get the same id as
     * the second branch.
     */
    public static String getSenderID() {

        String name = AppClass.getContext().getPackageName();
        Log.i("name", "name is --> " + name);

        String senderId = (name.contains("mobilemeet") && name.contains("beta") ? "YOUR_SENDER_ID_1" :
                name.contains("mobilemeet") ? "YOUR_SENDER_ID_2" :
                        (name.contains("smartmeet") && name.contains("beta")) ? "YOUR_SENDER_ID_3" :
                                name.contains("smartmeet") ? "YOUR_SENDER_ID_4" : "YOUR_SENDER_ID_2");

        return String.valueOf(senderId);
    }

    /**
     * Chooses the app id string resource by substrings of the given context's package name, beta
     * before plain for each family, falling back to the first family's production id; the strings
     * are read through AppClass's context.
     */
    public static String getAppID(Context context) {
        AppClass.getContext().getString(R.string.mmProdAppId);

        String name = context.getPackageName();

        return (name.contains("mobilemeet") && name.contains("beta") ? AppClass.getContext().getString(R.string.mmBetaAppId) :
                name.contains("mobilemeet") ? AppClass.getContext().getString(R.string.mmProdAppId) :
                        (name.contains("smartmeet") && name.contains("beta")) ? AppClass.getContext().getString(R.string.smBetaAppId) :
                                name.contains("smartmeet") ? AppClass.getContext().getString(R.string.smProdAppId) : AppClass.getContext().getString(R.string.mmProdAppId));
    }

    /**
     * A bound service that returns a LocalBinder, through which clients reach the service instance
     * or promote it to the foreground.
     */
    public class PushService extends Service {

        // Binder given to clients
        private final IBinder mBinder = new LocalBinder();


        @Override
        public IBinder onBind(Intent intent) {
            return mBinder;
        }

        public class LocalBinder extends Binder {
            public PushService getService() {
                // Return this instance of PushService so clients can call public methods
                return PushService.this;
            }

            /**
             * startForeground posts the given notification under notId and marks the service as a
             * foreground service.
             */
            public void notify(int notId, Notification notification) {
                startForeground(notId, notification);
            }
        }
    }
}
