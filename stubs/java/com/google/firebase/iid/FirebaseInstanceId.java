// Stand-in for Firebase's com.google.firebase.iid.FirebaseInstanceId (firebase-iid, not served): the push token is
// made on the device (random) the first time and kept in the app's preferences.
package com.google.firebase.iid;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.android.gms.tasks.Task;

import java.security.SecureRandom;

public class FirebaseInstanceId {

    private static final String PREFERENCES_NAME = "com.google.android.gms.appid";
    private static final FirebaseInstanceId s_instance = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return s_instance;
    }

    /** The token kept for the running app (the real one finds the app through FirebaseApp). */
    public Task<InstanceIdResult> getInstanceId() {
        Context context = ActivityThread.currentApplication();
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        synchronized (this) {
            if (!preferences.contains("token")) {
                preferences.edit().putString("token", random(8) + ":" + random(105)).commit();
            }
        }
        final String token = preferences.getString("token", null);
        return new Task<InstanceIdResult>(new InstanceIdResult() {
            @Override
            public String getToken() {
                return token;
            }
        }, null);
    }

    private static String random(int bytes) {
        byte[] value = new byte[bytes];
        new SecureRandom().nextBytes(value);
        return Base64.encodeToString(value, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
