package com.rendavo.android.mobileassistant.models.communication;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.rendavo.android.mobileassistant.models.AppClass;
import com.rendavo.android.mobileassistant.voipclient.SoftphoneManager;

/**
 * The first broadcast registers a single call-state listener. It pauses softphone sound while a cellular
 * call rings or is off-hook and restarts it when the phone goes idle, but only while a softphone
 * call is in progress or connected.
 */
public class IncomingCallReceiver extends BroadcastReceiver
{
  private static MyPhoneStateListener sPhoneListener;

  public IncomingCallReceiver()
  {
  }

  private class MyPhoneStateListener extends PhoneStateListener {

    @Override
    public void onCallStateChanged(int state,String incomingNumber){

      Log.d("MyPhoneListener",state+"   incoming no:"+incomingNumber);

      boolean inProgress = SoftphoneManager.getInstance().getCallInProgress();
      boolean callIsConnected = SoftphoneManager.getInstance().getCallIsConnected();

      // RINGING or OFFHOOK
      if (state == TelephonyManager.CALL_STATE_OFFHOOK || state == TelephonyManager.CALL_STATE_RINGING)
      {
        if(inProgress || callIsConnected) {
          SoftphoneManager.getInstance().pauseSound();
        }
      } else if (state == TelephonyManager.CALL_STATE_IDLE) {
        if(inProgress || callIsConnected) {
          SoftphoneManager.getInstance().restartSound();
        }
      }
    }
  }

  @Override
  public void onReceive(Context context, Intent intent)
  {

    try {
      // Without READ_PHONE_STATE nothing is registered; any exception is only logged.
      if (AppClass.getInstance().checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (sPhoneListener == null) {
          MyPhoneStateListener phoneListener = new MyPhoneStateListener();
          telephony.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);          // register our listener
          sPhoneListener = phoneListener;
        }
      } else {
        Log.e("Phone Receive Error", "Phone Permission Denied");
      }
    }
    catch(Exception e){
      Log.e("Phone Receive Error", " " + e);
    }
  }
}
