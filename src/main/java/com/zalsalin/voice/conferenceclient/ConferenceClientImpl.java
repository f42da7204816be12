package com.zalsalin.voice.conferenceclient;

import android.content.Context;

/// The conference client implementation, delegating to the conference client service.
class ConferenceClientImpl extends ConferenceClient {

    /**
     * Identifies this client to the service. It is final and passed with every call, so an
     * instance always addresses the same client.
     */
    protected final long clientHandle;
    
    /**
     * Stored as given, with no null check, and not final, so it may be replaced later.
     */
    protected ClientCallbacks callbacks;

    /**
     * The service is assigned only after super(context) returns, so the base constructor runs
     * before this field holds the service.
     */
    protected ConferenceClientImpl(Context context, final ClientCallbacks callbacks, final long clientHandle, ConferenceClientService conferenceClientService) {
		super(context);
    	this.callbacks = callbacks;
        this.clientHandle = clientHandle;
        this.conferenceClientService = conferenceClientService;
    }
    
	/**
	 * Must name the same class that GetServiceApi casts to, or the cast below fails.
	 */
	@Override
	protected Class GetServiceClass()
    {
        return ConferenceClientService.class;
    }

	/**
	 * Casts the field assigned in the constructor. It throws ClassCastException if the field holds
	 * another type and returns null while the field is unset.
	 */
	private ConferenceClientService GetServiceApi()
	{
		return (ConferenceClientService)conferenceClientService;
	}

    @Override
	public void destroy() throws ConferenceException {

		// The handle stays in the final field after this call, so later calls on this object still
		// pass it to the service.
		GetServiceApi().destroyClient(clientHandle);
	}
    
    // Client interface implementation
    ///
    /// Called to join a conference with the given config.
    /// @param config - the conference join configuration.
    ///	@see ProtocolConfig
    /// @see SipConfig
    ///
    @Override
	public void joinConference(final ConferenceClient.ConferenceConfig config) throws ConferenceException {
    	// The config goes to the service unchanged and unchecked here, including null fields.
    	GetServiceApi().joinConference(clientHandle, config);
    }

    ///
    /// Causes the conference client to leave the conference.
    ///
    @Override
	public void leaveConference() throws ConferenceException {
    	GetServiceApi().leaveConference(clientHandle);
    }

	///
	/// Sends a SIP-INFO message.
	/// @param type Type of the SIP-INFO message.
	/// @param value The contents of the SIP-INFO message.
	/// @return The unique ID of the SIP-INFO message.
	///
	@Override
	public long sendSipInfoRequest(final String type, final String value) throws ConferenceException {
		// Returns whatever ID the service assigns, unchanged.
		return GetServiceApi().sendSipInfoRequest(clientHandle, type, value);
	}
	//
	// Send out-of-band DTMF request.
	// @param digit - Digit(s) to send out, as a string.
	// @param duration - Duration of the DTMF tone.
	//
	@Override
	public void sendOutOfBandDtmf(String digit, int duration) throws ConferenceException {
		// digit and duration pass through unvalidated.
		GetServiceApi().sendOutOfBandDtmf(clientHandle, digit, duration);
	}

    ///
    /// Set the minimum latency that the client should maintain for downlink audio.
    /// @param latency - the minimum latency that the client should maintain
    ///
    @Override
	public void setDownlinkMinimumLatency(final int latency) throws ConferenceException {
    	GetServiceApi().setDownlinkMinimumLatency(clientHandle, latency);
    }

    ///
    /// Get the minimum latency that the client should maintain for downlink audio.
    /// @return the minimum latency that the client should maintain 
    ///
    @Override
	public int getDownlinkMinimumLatency() throws ConferenceException {
    	return GetServiceApi().getDownlinkMinimumLatency(clientHandle);
    }

	///
    /// Describes the state of the conference client connection at a given moment in time.
    ///
    @Override
	public ConferenceClient.ClientStats getClientStats() throws ConferenceException {
    	return GetServiceApi().getClientStats(clientHandle);
    }

    ///
    /// Retrieves talking levels.
    /// @return the talking levels.
    ///
    @Override
	public ConferenceClient.TalkingLevel[] getTalkingLevels() throws ConferenceException {
    	return GetServiceApi().getTalkingLevels(clientHandle);
    }

    ///
    /// Sets the Mute status for media direction in client.
    /// @param direction Specifies the direction this Mute applies to.
    /// @param mute Sets the mute status to on or off.
    ///
    @Override
    public void setMute(Device.Direction direction, boolean mute) throws ConferenceException {
    	GetServiceApi().setMute(clientHandle, direction, mute);
    }

    /// Gets the current Mute status for direction
    /// @param direction Specifies the direction this Mute applies to.
    /// @return  current Mute status in the requested direction.
    ///
    @Override
    public boolean getMute(Device.Direction direction) throws ConferenceException {
    	return GetServiceApi().getMute(clientHandle, direction);
    }

    ///
    /// Create and obtain logs from a conference client.
 	/// @return an array of statedumps.
 	/// @see StateDumpFile
    ///
    @Override
    public StateDumpFile[] createStateDump() throws ConferenceException {
    	return GetServiceApi().createStateDump(clientHandle);
    }

    @Override
    public String createStateDumpBase64() throws ConferenceException {
    	return GetServiceApi().createStateDumpBase64(clientHandle);
    }

    @Override
    public void addSipCustomHeader(String name, String value) throws ConferenceException {
    	GetServiceApi().addSipCustomHeader(clientHandle, name, value);
    }

    @Override
    public void clearSipCustomHeader() throws ConferenceException {
    	GetServiceApi().clearSipCustomHeader(clientHandle);
    }
}
