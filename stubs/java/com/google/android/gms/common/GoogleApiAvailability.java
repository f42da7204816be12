// Stand-in for Google Play services' com.google.android.gms.common.GoogleApiAvailability (play-services-base, not
// served): the stand-ins in stubs/ are Play services here, so they are always available.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GoogleApiAvailability {

    private static final GoogleApiAvailability s_instance = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return s_instance;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /** A dialog telling the user that Google Play services failed with errorCode. */
    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setTitle("Google Play services")
                .setMessage("Google Play services error " + errorCode)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
