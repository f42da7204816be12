package com.zalsalin.voice.conferenceclient;

import android.content.Context;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/// The conference client interface.
public abstract class ConferenceClient extends ConferenceCommon {

    /**
     * Protected so that only subclasses create instances. The context is handed straight to
     * ConferenceCommon.
     */
    protected ConferenceClient(Context context) {
        super(context);
    }

    /// Represents the format of audio encoding used for streaming on the media connection.
    public enum Codec {
        /// Default codec.
        DVCCL_CODEC_DEFAULT(0x0),
        /// DVC2 codec, variant 6.
        DVCCL_CODEC_DVC2_6(0x1),
        /// DVC2 codec, variant 8.
        DVCCL_CODEC_DVC2_8(0x2),
        /// DVC2 codec, variant 16.
        DVCCL_CODEC_DVC2_16(0x3),
        /// DVC2 codec, variant 24.
        DVCCL_CODEC_DVC2_24(0x4);

        /**
         * Maps each raw integer code back to its constant. It is declared above the static block
         * because Java runs static initializers in textual order, and moving the block above this
         * line would make it an illegal forward reference.
         */
        private static final Map<Integer, Codec> lookup = new HashMap<Integer, Codec>();
        static {
            // The map is filled here rather than in the constructor because an enum constructor
            // may not touch the enum's own static fields. By the time this block runs, every
            // constant exists. Codes must be unique, since put would quietly replace an earlier
            // constant that shares a code.
            for (Codec s : EnumSet.allOf(Codec.class)) {
                lookup.put(s.getValue(), s);
            }
        }

        /**
         * Returns null for any code not listed, e.g. get(5) or get(-1). Callers must check for
         * null before dereferencing or switching on the result.
         */
        public static Codec get(int code) {
            return lookup.get(code);
        }

		/**
		 * The raw code that get maps back from. Changing it for an existing constant makes stored
		 * or received codes resolve to a different constant.
		 */
		private final int value;

		Codec(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }
    }

    /// SIP configuration for joining a conference.
    public static class SipConfig {
        /// Represents the types of SRTP mode.
        public enum SrtpMode {
            /// Clients that do not support SRTP encryption.
            DVCCL_SRTP_DISABLED(0x0),
            /// Clients that support, but do not require, SRTP.
            DVCCL_SRTP_OPTIONAL(0x1),
            /// Clients that require the use of SRTP.
            DVCCL_SRTP_MANDATORY(0x2);

            /**
             * Same pattern as Codec: the map is declared before the static block that fills it, so
             * the block can refer to it.
             */
            private static final Map<Integer, SrtpMode> lookup = new HashMap<Integer, SrtpMode>();

			static {
                for (SrtpMode s : EnumSet.allOf(SrtpMode.class)) {
                    lookup.put(s.getValue(), s);
                }
            }

            /**
             * Returns null for any code other than 0, 1 and 2.
             */
            public static SrtpMode get(int code) {
                return lookup.get(code);
            }

			private final int value;

            SrtpMode(int value) {
                this.value = value;
            }

            public int getValue() {
                return this.value;
            }

        }

        /// SIP transport protocol type.
        public enum SipTransportType {
            /// SIP over UDP.
            DVCCL_SIP_TRANSPORT_TYPE_UDP(0x0),
            /// SIP TLS
            DVCCL_SIP_TRANSPORT_TYPE_TLS(0x1);

            private static final Map<Integer, SipTransportType> lookup = new HashMap<Integer, SipTransportType>();

			static {
                for (SipTransportType s : EnumSet.allOf(SipTransportType.class)) {
                    lookup.put(s.getValue(), s);
                }
            }

            /**
             * Returns null for any code other than 0 and 1.
             */
            public static SipTransportType get(int code) {
                return lookup.get(code);
            }

			private final int value;

            SipTransportType(int value) {
                this.value = value;
            }

            public int getValue() {
                return this.value;
            }
        }

        /// Minimum session expiration (Min-SE) for the SIP session timer.
        public int min_se;

        /// The period between SIP keep-alive requests.
        public int keep_alive_timeout;

        /// The URI to which client will REGISTER for call transfer support.
        public String registration_uri;

        /// The Conference Server URI.
        public String conference_uri;

        /// The password for the REGISTER message.
        public String registration_password;

        /// The type of SIP transport.
        public SipTransportType transport_type;

        /// Srtp mode for media connection.
        public SrtpMode srtp_mode;

        /// Roster reconciliation token.
        public String roster_reconciliation_token;

        /// CA store when using TLS.
        public String ca_certificate;

        /// The list of SIP info types for sip info negotiation.
        public String[] sip_info_types;

    }

    /// Represents the forward error correction mode for encoding.
    public enum FecMode {
        /// Default FEC mode.
        FEC_DEFAULT(0x0),
        /// Disabled FEC mode.
        FEC_DISABLED(0x1),
        /// FEC bitrate low.
        FEC_BITRATE_LOW(0x2),
        /// FEC bitrate high.
        FEC_BITRATE_HIGH(0x3);

        /**
         * Same declaration-before-block order as the other lookups. FEC_DEFAULT and FEC_DISABLED
         * are separate codes, 0 and 1, and must stay distinct in this map.
         */
        private static final Map<Integer, FecMode> lookup = new HashMap<Integer, FecMode>();
        static {
            for (FecMode s : EnumSet.allOf(FecMode.class)) {
                lookup.put(s.getValue(), s);
            }
        }

        /**
         * Returns null for codes outside 0 to 3.
         */
        public static FecMode get(int code) {
            return lookup.get(code);
        }

		private final int value;

		FecMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }
    }

    /// Base class for tunnel type specific configuration.
    public abstract static class TunnelSpecificConfig {
        /// The tunnel type this configuration applies to.
        public abstract TunnelConfig.TunnelType getTunnelType();
    }

    /// Configuration for the ACME tunnel.
    public static class TunnelSpecificConfigAcme extends TunnelSpecificConfig {
        /// CA certificate for the tunnel connection.
        public String ca_certificate;

        /// Proxy to connect through.
        public ProxyConfig proxy_config;

        /// Address of the tunnel server.
        public String server_address;

        /// Port of the tunnel server.
        public int server_port;

        /// The tunnel mode to use.
        public TunnelConfig.TunnelMode tunnel_mode;

        /**
         * Always reports ACME, whatever the fields hold. This type is the only thing on the config
         * object that tells which tunnel it belongs to.
         */
        @Override
        public TunnelConfig.TunnelType getTunnelType() {
            return TunnelConfig.TunnelType.DVCCL_TUNNEL_TYPE_ACME;
        }

        /// Proxy settings.
        public static class ProxyConfig {
            /**
             * Left unset, the proxy fields keep Java defaults: null strings and port 0.
             */
            public String address;
            public String password;
            public int port;
            public String username;
        }
    }

    /**
     * Payload types are Java bytes, which are signed, so only 0 to 127 keep their value as
     * written. That range covers the 7-bit payload type field of RTP. Fields never set stay 0,
     * false or null.
     */
    public static class ProtocolConfig {
        /// Dynamic payload type for RTP packets.
        public byte rtp_payload_type;

        /// Dynamic payload type for DTMF RTP packets.
        public byte dtmf_payload_type;

        /// Audio encoding to use.
        public String dvc2_encoding_name;

        /// Whether to enable RTCP statistics.
        public boolean enable_rtcp;

        /// Forward error correction mode.
        public FecMode fec_mode;
    }

    /// Tunnel Configuration.
    public static class TunnelConfig {
        /// Type of Audio Signalling tunnel service.
        public enum TunnelType {
            /// no tunnel needed
            DVCCL_TUNNEL_TYPE_NONE(0x0),
            /// DVSA tunnel
            DVCCL_TUNNEL_TYPE_DVSA(0x1),
            /// ACME tunnel
            DVCCL_TUNNEL_TYPE_ACME(0x2);

            /**
             * Filled by the static block below, which must stay after this declaration.
             */
            private static final Map<Integer, TunnelType> lookup = new HashMap<Integer, TunnelType>();

			static {
                for (TunnelType s : EnumSet.allOf(TunnelType.class)) {
                    lookup.put(s.getValue(), s);
                }
            }

            /**
             * Returns null for codes outside 0 to 2.
             */
            public static TunnelType get(int code) {
                return lookup.get(code);
            }

			private final int value;

            TunnelType(int value) {
                this.value = value;
            }

            public int getValue() {
                return this.value;
            }
        }

        /// The tunnel modes to use.
        public enum TunnelMode {
            /// Use UDP tunnel.
            DVCCL_TUNNEL_MODE_UDP(0x0),
            /// Use TCP tunnel.
            DVCCL_TUNNEL_MODE_TCP(0x1),
            /// Use DTLS tunnel.
            DVCCL_TUNNEL_MODE_DTLS(0x2),
            /// Use TLS tunnel.
            DVCCL_TUNNEL_MODE_TLS(0x3);
            
            private static final Map<Integer, TunnelMode> lookup = new HashMap<Integer, TunnelMode>();

			static {
                for (TunnelMode s : EnumSet.allOf(TunnelMode.class)) {
                    lookup.put(s.getValue(), s);
                }
            }

            /**
             * Returns null for codes outside 0 to 3.
             */
            public static TunnelMode get(int code) {
                return lookup.get(code);
            }

			private final int value;

            TunnelMode(int value) {
                this.value = value;
            }

            public int getValue() {
                return this.value;
            }
        }

        /// The type of audio signalling tunnel service to use.
        public TunnelType tunnel_type;

        /// Tunnel specific config data.
        public TunnelSpecificConfig tunnel_specific_config;
    }

    /// Represents the conference join config for media and SIP connection. 
    public static class ConferenceConfig {
        /// Audio codec and RTP configuration.
        public ProtocolConfig protocol_config;

        /// SIP registration and Conference server configuration.
        public SipConfig sip_config;

        /// Configuration for the tunnel server to connect to.
        public TunnelConfig tunnel_config;
    }

    /// Represents the stage of the conference connection process.
    public enum ConnectionStatus {
        /// Pending.
        CONNECTION_STATUS_PENDING(0x0),
        /// Connecting.
        CONNECTION_STATUS_CONNECTING(0x1),
        /// Connected.
        CONNECTION_STATUS_CONNECTED(0x2),
        /// Connection failed.
        CONNECTION_STATUS_FAILED(0x3),
        /// Transferring.
        CONNECTION_STATUS_TRANSFERRING(0x4),
        /// Degraded client downlink.
        CONNECTION_STATUS_CONNECTED_DEGRADED_DOWNLINK(0x5),
        /// Degraded client uplink.
        CONNECTION_STATUS_CONNECTED_DEGRADED_UPLINK(0x6),
        /// Degraded client.
        CONNECTION_STATUS_CONNECTED_DEGRADED(0x7);

        private static final Map<Integer, ConnectionStatus> lookup = new HashMap<Integer, ConnectionStatus>();

		static {
            for (ConnectionStatus s : EnumSet.allOf(ConnectionStatus.class)) {
                lookup.put(s.getValue(), s);
            }
        }

        /**
         * Returns null for codes outside 0 to 7.
         */
        public static ConnectionStatus get(int code) {
            return lookup.get(code);
        }

		private final int value;

        ConnectionStatus(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }
    }

    /// Represents the portion of the connection that is in error.
    public enum ConnectionComponent {
        /// No component.
        CONNECTION_COMPONENT_NONE(0x0),
        /// Indicates that the error is in the tunnel connection.
        CONNECTION_COMPONENT_TUNNEL(0x1),
        /// Indicates that the error is in the SIP transport.
        CONNECTION_COMPONENT_SIP(0x2),
        /// Indicates that the error is in the Media transport.
        CONNECTION_COMPONENT_MEDIA(0x3),
        /// Indicates that the error is unknown.
        CONNECTION_COMPONENT_UNKNOWN(0x4),
        /// Upper bound of the component values.
        CONNECTION_COMPONENT_MAX(0x5);

        /**
         * Because CONNECTION_COMPONENT_MAX is a real constant, it is put into this map like the
         * others.
         */
        private static final Map<Integer, ConnectionComponent> lookup = new HashMap<Integer, ConnectionComponent>();

		static {
            for (ConnectionComponent s : EnumSet.allOf(ConnectionComponent.class)) {
                lookup.put(s.getValue(), s);
            }
        }

        /**
         * get(5) returns CONNECTION_COMPONENT_MAX rather than null. Only negative codes or codes
         * above 5 give null.
         */
        public static ConnectionComponent get(int code) {
            return lookup.get(code);
        }

		private final int value;

        ConnectionComponent(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }
    }

    /**
     * Plain holder of one connection state. Its enum fields can be null when it is built by
     * setStatus from codes the lookups do not know.
     */
    public static class Status {
        /**
         * Arguments are stored as given, with no null checks.
         */
        public Status(ConnectionStatus connection_status, ConnectionComponent component, ErrorCode error, int sip_response) {
            this.connection_status = connection_status;
            this.component = component;
            this.error = error;
            this.sip_response = sip_response;
        }

        /// The status of the connection.
        public ConnectionStatus connection_status;

        /// The component of error if it exists.
        public ConnectionComponent component;

        /// The kind of specific error that occurred, allowing the client to react accordingly.
        public ErrorCode error;

        /// The last SIP response code received by the client.
        public int sip_response;
    }

    /// Describes the state of the conference client connection at a given moment in time.
    public static class ClientStats {
        /// The status of the conference connection.
        public Status status;
        /// Client ID.
        public String client_id;
        /// SIP call id
        public String sip_call_id;
        /// Audio codec used in media connection.
        public Codec codec_id;
        /// Number of packets sent on the media connection.
        public long uplink_packet_count;
        /// Number of packets received on the media connection.
        public long downlink_packet_count;
        /// Number of packets lost on the media connection.
        public int uplink_packet_loss_count;
        /// Number of packets lost on the media connection.
        public int downlink_packet_loss_count;
        /// Number of packet loss events on the media connection.
        public int uplink_packet_loss_event_count; 
        /// Number of packet loss events on the media connection.
        public int downlink_packet_loss_event_count;
        /// Number of RTP bytes sent on the media connection.
        public long uplink_payload_bytes;
        /// Number of RTP bytes received on the media connection.
        public long downlink_payload_bytes;
        /// Round Trip Time from the client to the far end of the media stream.
        public int round_trip_time;
        /// Number of corrected RTP packets on the uplink.
        public int uplink_packet_corrected_count;
        /// Number of corrected RTP packets on the downlink.
        public int downlink_packet_corrected_count;
        /// Number of RTP packets sent on the media connection.
        public int uplink_packet_played_count;
        /// Number of RTP packets received on the media connection.
        public int downlink_packet_played_count;
        /// I/O latency.
        public int io_latency;
        /// Downlink latency.
        public int downlink_latency;
        /// Jitter on the uplink.
        public int uplink_jitter;
        /// Jitter on the downlink.
        public int downlink_jitter;
        /// Uplink latency.
        public int uplink_latency;
        /// Socket port being used on media connection.
        public int media_port;
        /// Indicates if media is currently working or not.
        public int media_connected;
        /// Information about the audio in the client.
        public final AudioStats audio_stats = new AudioStats();

        /// Builds the status from its raw values.
        void setStatus(int connectionStatus, int component, int error, int sipResponse) {
            // Each lookup may yield null for an unknown code. After this call status itself is
            // never null, but its fields can be. sipResponse is copied unchanged. A fresh Status
            // replaces the old reference instead of mutating it, so a Status handed out earlier
            // keeps its values.
            status = new Status(ConnectionStatus.get(connectionStatus), ConnectionComponent.get(component), ErrorCode.get(error), sipResponse);
        }

        /// Sets the codec from its raw value.
        void setCodec(int codec) {
            // Returns null for codes outside 0 to 4.
            codec_id = Codec.get(codec);
        }
    }

    /// The type of audio event that occurred.
    public enum AlarmType {
        /// noise is too loud
        ALARM_TYPE_NOISE_LEVEL(0x0, "noise level alarm"),
        /// echo is too loud
        ALARM_TYPE_ECHO_LEVEL(0x1, "echo level alarm"),
        /// microphone is clipping
        ALARM_TYPE_MIC_CLIPPING(0x2, "mic clipping alarm"),
        /// network uplink failure
        ALARM_TYPE_NETWORK_UP(0x3, "network uplink alarm"),
        /// network downlink failure
        ALARM_TYPE_NETWORK_DOWN(0x4, "network downlink alarm");

        /**
         * Same lookup pattern; each alarm code must be unique or put would replace an earlier
         * constant.
         */
        private static final Map<Integer, AlarmType> lookup = new HashMap<Integer, AlarmType>();

		static {
            for (AlarmType s : EnumSet.allOf(AlarmType.class)) {
                lookup.put(s.getValue(), s);
            }
        }

        /**
         * Returns null for codes outside 0 to 4, unlike AlarmSeverity.get.
         */
        public static AlarmType get(int code) {
            return lookup.get(code);
        }

		private final int value;
        private final String message;

        AlarmType(int value, String message) {
            this.value = value;
            this.message = message;
        }

        public int getValue() {
            return this.value;
        }

        /**
         * Fixed text per constant, independent of the code value.
         */
        public String getMessage() {
            return this.message;
        }
    }

    /// The severity level of an audio alarm
    public enum AlarmSeverity {
        /// audio alarm level is normal
        ALARM_SEVERITY_GREEN(0x0, "normal level"),
        /// audio alarm level is at warning level
        ALARM_SEVERITY_AMBER(0x1, "waring level"),
        /// audio alarm level is at problem level
        ALARM_SEVERITY_RED(0x2, "error level"),
        /// unknown audio alarm level
        ALARM_SEVERITY_UNKNOWN(0x3, "unknown level");

        private static final Map<Integer, AlarmSeverity> lookup = new HashMap<Integer, AlarmSeverity>();

		static {
            for (AlarmSeverity s : EnumSet.allOf(AlarmSeverity.class)) {
                lookup.put(s.getValue(), s);
            }
        }

        /**
         * Unlike every other get here, this never returns null. An unknown code, e.g. 7, falls
         * back to ALARM_SEVERITY_UNKNOWN.
         */
        public static AlarmSeverity get(int code) {
            AlarmSeverity severity = lookup.get(code);
            // The fallback constant is itself code 3, so get(3) and get(7) return the same
            // constant.
            return severity != null ? severity : ALARM_SEVERITY_UNKNOWN;
        }

		private final int value;
        private final String message;

        AlarmSeverity(int value, String message) {
            this.value = value;
            this.message = message;
        }

        public int getValue() {
            return this.value;
        }

        /**
         * Fixed text per constant, returned as written.
         */
        public String getMessage() {
            return this.message;
        }
    }

    /// Talking level of a participant.
    public static class TalkingLevel {
        /// The participant's or subscriber's ID.
        public String id;
        /// Talking level.
        public float level;
		/**
		 * Stores the id and level as given, with no null or range check.
		 */
		public TalkingLevel(String id, float level) {
			this.id = id;
			this.level = level;
		}
    }

    /// The callback interface for a conference client.
    public interface ClientCallbacks {
        
        /// callback when the client state changed
        /// @param old_state - The state of the conference client before the change.
        /// @param new_state - The state of the conference client after the change.
        public void conferenceStatusChangeCallback(final ConferenceClient.Status old_state,  final ConferenceClient.Status new_state);

        /// callback when audio status changed.
        /// @param type type of alarm
        /// @param severity severity of alarm
        public void alarmStatusChangeCallback(final ConferenceClient.AlarmType type, final ConferenceClient.AlarmSeverity severity);

        /// callback when the SIP call ID changed.
        /// @param sip_call_id - SIP call ID.
        public void sipCallIdChangeCallback(final String sip_call_id);

        /// callback when the client ID changed.
        /// @param client_id - ID of the client.
        public void clientIdChangeCallback(final String client_id);

        /// callback for each SIP Info received from the server.
        /// @param type - Type of SIP Info message.
        /// @param value - Value of the SIP Info message.
        public void sipInfoReceivedCallback(final String type, final String value);

        /// callback for each SIP Info status received from the server.
        /// @param id - ID of the SIP Info message.
        /// @param status - Status of the SIP Info message.
        public void sipInfoStatusReceivedCallback(final long id, final int status);
    }

    /// The callback adapter for the conference interface.
    public static class ClientCallbackAdapter implements ClientCallbacks {
    	/**
    	 * Every method is an empty body, so a subclass overrides only the callbacks it needs.
    	 * Adding a method to ClientCallbacks requires an empty body here too, or this class stops
    	 * compiling.
    	 */
    	public void conferenceStatusChangeCallback(final ConferenceClient.Status old_state,  final ConferenceClient.Status new_state) {}
    	public void alarmStatusChangeCallback(final ConferenceClient.AlarmType type, final ConferenceClient.AlarmSeverity severity) {}
    	public void sipCallIdChangeCallback(final String sip_call_id) {}
    	public void clientIdChangeCallback(final String client_id) {}
        public void sipInfoReceivedCallback(final String type, final String value) {}
        public void sipInfoStatusReceivedCallback(final long id, final int status) {}
    }

	///
	/// Called once the client is no longer needed.
	///
	public abstract void destroy() throws ConferenceException;
    
    ///
    /// Called to join a conference with the given config.
    /// @param config - the conference join configuration.
    ///	@see ProtocolConfig
    /// @see SipConfig
    ///
    public abstract void joinConference(final ConferenceClient.ConferenceConfig config) throws ConferenceException;

    ///
    /// Causes the conference client to leave the conference.
    ///
    public abstract void leaveConference() throws ConferenceException;

	///
	/// Adds a custom SIP header.
	/// @param name SIP Header Name.
	/// @param value SIP Header Value.
	///
	public abstract void addSipCustomHeader(String name, String value) throws ConferenceException;

	///
	/// Clears all custom SIP headers.
	///
	public abstract void clearSipCustomHeader() throws ConferenceException;

	///
	/// Sends a SIP-INFO message.
	/// @param type Type of the SIP-INFO message.
	/// @param value The contents of the SIP-INFO message.
	/// @return The unique ID of the SIP-INFO message.
	///
	public abstract long sendSipInfoRequest(final String type, final String value) throws ConferenceException;
	
	//
	// Send out-of-band DTMF request.
	// @param digit - Digit(s) to send out, as a string.
	// @param duration - Duration of the DTMF tone.
	//
	public abstract void sendOutOfBandDtmf(String digit, int duration) throws ConferenceException;
    
	///
    /// Set the minimum latency that the client should maintain for downlink audio.
    /// @param latency - the minimum latency that the client should maintain
    ///
    public abstract void setDownlinkMinimumLatency(final int latency) throws ConferenceException;

    ///
    /// Get the minimum latency that the client should maintain for downlink audio.
    /// @return the minimum latency that the client should maintain 
    ///
    public abstract int getDownlinkMinimumLatency() throws ConferenceException;

	///
	/// Describes the state of the conference client connection at a given moment in time.
	///
    public abstract ConferenceClient.ClientStats getClientStats() throws ConferenceException;

    ///
    /// Retrieves talking levels.
    /// @return the talking levels.
    ///
    public abstract ConferenceClient.TalkingLevel[] getTalkingLevels() throws ConferenceException;

    ///
    /// Sets the Mute status for media direction in client.
    /// @param direction Specifies the direction this Mute applies to.
    /// @param mute Sets the mute status to on or off.
    ///
    public abstract void setMute(Device.Direction direction, boolean mute) throws ConferenceException;

    /// Gets the current Mute status for direction
    /// @param direction Specifies the direction this Mute applies to.
    /// @return  current Mute status in the requested direction.
    ///
    public abstract boolean getMute(Device.Direction direction) throws ConferenceException;

    ///
    /// Create and obtain logs from a conference client.
	/// @return an array of statedumps.
	/// @see StateDumpFile
    ///
    public abstract StateDumpFile [] createStateDump() throws ConferenceException;

    /**
     * Returns the state dump as one Base64 string rather than as the StateDumpFile array of
     * createStateDump.
     */
    public abstract String createStateDumpBase64() throws ConferenceException;
}
