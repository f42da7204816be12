package com.rendavo.android.voipclient.interfaces;

/** Set or get the audio configuration. See SoftphoneAPINative and its methods
* setAudioConfig and getAudioConfig  */
@SuppressWarnings("all")
public class AudioConfig
{
	/** Media samprate in Hz. Default value is 0. */
	public int mediaSamprate	= 0;
	/** Sound samprate in Hz. */
	public int soundSamprate	= 0;
	/** Noise supression level : 0 = off. Default value is 0. */
	public int nsAmount			= 0;
	/** Acoustic echo cancellation level : 0 = off. Default value is 0. */
	public int aecAmount		= 0;
	/** Audio buffer latency in milliseconds. Default value is 0. */
	public int audioLatencyMsec = 0;
	/**
	 * Every field starts at 0. Pass the object to SoftphoneAPINative.getAudioConfig to have it
	 * filled, or to setAudioConfig to apply it.
	 */
	public AudioConfig () {}
}
