package com.zalsalin.voice.conferenceclient;

/// The audio info in a client
public class AudioStats {
	/// Average microphone gain.
	public float avg_gain;
	/// Output audio level.
	public float output_level;
	/// Indicates if the microphone is clipping or not.
	public boolean mic_clipping;
	/// Transmit audio level.
	public float transmit_level;
	/// Signal to noise ratio.
	public float snr;
	/// Signal to echo ratio.
	public float ser;
}
