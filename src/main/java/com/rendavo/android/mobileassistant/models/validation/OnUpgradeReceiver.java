/*
 * Listens for package broadcasts. When the data URI names the com.rendavo.android.mobilemeet
 * package, it sets the stored appVersion preference to 0 in the default shared preferences.
 */
package com.rendavo.android.mobileassistant.models.validation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.rendavo.android.mobilemeet.R;

public class OnUpgradeReceiver extends BroadcastReceiver { 
    /**
     * This is the preference key under which the app version is stored.
     */
    private static final String PROPERTY_APP_VERSION = "appVersion";
  @Override 
  public void onReceive(Context context, Intent intent) { 
    Log.d("DEBUG", "intent:" + intent + " action:" + intent.getAction() + " data:" + intent.getDataString()); 
    // getDataString gives the package URI in the form "package:" followed by the name, and that
    // string is compared literally below.
    String packageName = intent.getDataString(); 
    context.getString(R.string.envName);
    // reset the stored app version when this package is replaced
    if (("package:com.rendavo.android.mobilemeet").equals(packageName)) { 
      final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context); 
      final SharedPreferences.Editor editor = prefs.edit(); 
      // commit writes synchronously, so the reset is stored before onReceive returns.
      editor.putInt(PROPERTY_APP_VERSION, 0); 
      editor.commit(); 
    } 
  } 
    
}
