/*
 * A callback interface that the application implements and passes to
 * ISoftphoneAPI.registerEventHandler, to receive call progress, registration, media timeout,
 * audio, mute and codec events.
 */
package com.rendavo.android.voipclient.interfaces;

@SuppressWarnings("all")
public interface IVoipEvents {
	public void onCallCalling(String des_audio_IP);

    public void onCallConnecting(String des_audio_IP);

    public void OnhttpCredentialsNeeded();
    
    public void onCallConnected();

    public void onCallDisconnected(int cp_happened, String msg);

    /**
     * It carries packet loss in each direction and round-trip time, the same figures that
     * IRTCPStats holds.
     */
    public void OnCallMetrics(int txPktLoss, int rxPktLoss, int rttMsec);

    public void OnRegState(int accountId, int state, String proxy);

    public void OnMediaTimeout();

    public void OnAudioState(int state);

    public void OnCallState(int call_id, int state, String remark);

    public void OnMuteState(int call_id, boolean muted, String remark);

    public void OnSpeakerMuteState(int call_id, boolean muted, String remark);
    
    public void OnCodecUpdate(String codec, boolean enabled);

}
