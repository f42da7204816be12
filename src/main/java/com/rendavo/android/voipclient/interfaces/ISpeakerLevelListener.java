package com.rendavo.android.voipclient.interfaces;

/** Optional Speaker level listener */
@SuppressWarnings("all")
public interface ISpeakerLevelListener {
	/** Callback that will be called by the notification thread when the speaker level value is changing
     * @param dbLevel speaker level in Decibel.
        */
	public void onSpeakerLevelChange(float dbLevel);
}
