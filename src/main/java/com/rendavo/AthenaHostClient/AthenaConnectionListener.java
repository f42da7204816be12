/*
 * Declares every callback a connection listener must implement. Instances go to
 * AthenaHostClient.registerConnectionListener and unregisterConnectionListener, which pass them
 * unchanged to native methods together with the client's native handle.
 */
package com.rendavo.AthenaHostClient;

/**
 * Class used by end user to listen to the different events from an Athena Session
 */
public abstract class AthenaConnectionListener
{
	public abstract void onConnectionEvent(int connectionEvent, int notificationDetailedEvent);

	public abstract void sessionConnectResult(int connStatus, String vc2StackVersion, String clientId);

	public abstract void propertyUpdated(String vstrKey, String vstrValue);

	public abstract void archiveStatusChange(int vnState, int vnError);

	public abstract void participantConfIdUpdate(String vstrParticipant, String vstrUpdatedConfId);

	public abstract void participantJoined(String vstrParticipant);

	public abstract void participantLeft(String vstrParticipant);

	public abstract void participantNameChange(String vstrParticipant, String vstrNewName);

	public abstract void participantIsActiveController(String vstrParticipant, boolean vbIsActiveController);

	public abstract void sessionClosed(boolean vbServerSideStop);

	public abstract void sendOfDataBlocked(boolean blocked);

	public abstract void clientCommunicationError(int vnErrorCode);
};
