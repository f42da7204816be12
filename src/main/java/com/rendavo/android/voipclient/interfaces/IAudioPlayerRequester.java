package com.rendavo.android.voipclient.interfaces;

/** Optional Audio player callback. Handle audio playback events. */
@SuppressWarnings("all")
public interface IAudioPlayerRequester {
	/** Callback is called when playback is terminated. */
	public void playBackTerminated(boolean result);
}
