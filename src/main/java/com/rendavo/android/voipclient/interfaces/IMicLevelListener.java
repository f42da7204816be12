package com.rendavo.android.voipclient.interfaces;

/** Optional Microphone audio level listener */
@SuppressWarnings("all")
public interface IMicLevelListener {
	/** Callback that will be called by the notification thread when the microphone level value is changing
     * @param dbLevel microphone level in Decibel.
	 * @param intervalMsec this is the interval between two timer events in milliseconds.
		*/
	public void onMicLevelChange(float dbLevel, int intervalMsec);
}
