package com.rendavo.android.voipclient.interfaces;

/** Softphone core status */
@SuppressWarnings("all")
public class CoreStatus {
	/** Softphone core not started */
	public static final int STOPPED = 0;

	/** Audio is initialized */
	public static final int AUDIO_INITIALIZED = 0x00000001;

	/** Softphone is started */
	public static final int SOFTPHONE_CORE_STARTED = 0x00000002;
}
