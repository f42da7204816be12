package daldario.common.security;

/**
 * <p>
 * Enumeration comprising all the server types.
 * </p>
 */
public enum ServerType {
    /**
     * All server types.
     */
    ALL("all", "*", 999), /**
     * athena server type.
     */
    ATHENA_SERVER("athena_server", "ath", 1000), /**
     * Conf Server type.
     */
    CONF_SERVER("conf_server", "ple", 1001), /**
     * Content server.
     */
    CONTENT_SERVER("content_server", "cnt", 1002), /**
     * CSA conf server type.
     */
    CSA_CONF_SERVER("csa_conf_server", "csa", 1003), /**
     * csa webproxy.
     */
    CSA_WEBPROXY("csa_webproxy", "webproxy", 1004), /**
     * gaps server.
     */
    GAPS_SERVER("gaps_server", "gaps", 1005), /**
     * HOSTING_ARCHIVE_SERVER.
     */
    HOSTING_ARCHIVE_SERVER("hosting_archive_server", "archost", 1006), /**
     * installer_path.
     */
    INSTALLER_PATH("installer_path", "cnt", 1007), /**
     * iris_server.
     */
    IRIS_SERVER("iris_server", "iris", 1008), /**
     * lobby_server.
     */
    LOBBY_SERVER("lobby_server", "lbl", 1009), /**
     * Publisher server.
     */
    PUBLISHER_SERVER("publisher_server", "pub", 1010), /**
     * recording_phone_number.
     */
    RECORDING_PHONE_NUMBER("recording_phone_number", "", 1011), /**
     * streaming_phone_number.
     */
    STREAMING_PHONE_NUMBER("streaming_phone_number", "", 1012), /**
     * Video server type.
     */
    VIDEO_SERVER("video_server", "ath", 1013), /**
     * ATLAS3_SERVER.
     */
    ATLAS3_SERVER("atlas3_server", "atlas", 1014), /**
     * CCAPI_HANDLER_SERVER.
     */
    CCAPI_HANDLER_SERVER("ccapi_handler_server", "ccapi", 1020), /**
     * LAUNCHER_SERVER.
     */
    LAUNCHER_SERVER("launcher_server", "ccapi", 1019), /**
     * Pleiades 3 server type.
     */
    PLEIADES3_SERVER("pleiades3_server", "ple", 1021), /**
     * Athena 3 server type.
     */
    ATHENA3_SERVER("athena3_server", "ath", 1022), /**
     * Demeter publisher server.
     */
    DEMETER_PUBLISHER("demeter_publisher", "dempub", 1023);

    /**
     * <p>
     * An array of all the available server types as static final field for easy access.
     * </p>
     */
    static final ServerType[] ALLSERVERTYPES = {
        ALL, ATHENA_SERVER, CONF_SERVER, CONTENT_SERVER, CSA_CONF_SERVER, CSA_WEBPROXY, GAPS_SERVER, HOSTING_ARCHIVE_SERVER, INSTALLER_PATH,
        IRIS_SERVER, LOBBY_SERVER, PUBLISHER_SERVER, RECORDING_PHONE_NUMBER, STREAMING_PHONE_NUMBER, VIDEO_SERVER, ATLAS3_SERVER,
        CCAPI_HANDLER_SERVER, LAUNCHER_SERVER, PLEIADES3_SERVER, ATHENA3_SERVER, DEMETER_PUBLISHER
    }; // NOTE: This is only used by the ServerType getter styles

    /**
     * The server type of this enum instance.
     */
    private final String m_strServerDesc;

    /**
     * The system of this server type.
     */
    private final String m_strSystem;

    /**
     * The server type id of this enum instance.
     */
    private final int m_nServerTypeId;

    /**
     * <p>
     * Constructor. Private so that only a predefined number of enum items can exist.
     * </p>
     *
     * @param strServerDesc The server type of this server instance. <b>SHOULD NOT BE NULL.</b>
     * @param strSystem The system of this server type.
     * @param nServerTypeId The identifier of this server type.
     */
    ServerType(String strServerDesc, String strSystem, int nServerTypeId) {

        // System codes are not unique: "ath", "ple", "cnt" and "ccapi" are each shared, and two
        // types have an empty system. Ids are unique but not in declaration order.
        m_strServerDesc = strServerDesc;
        m_strSystem = strSystem;
        m_nServerTypeId = nServerTypeId;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {

        return m_strServerDesc;
    }

    /**
     * <p>
     * Returns the server type as a string.
     * </p>
     *
     * @return The server type of this server instance.
     */
    public String getServerDesc() {

        return m_strServerDesc;
    }

    /**
     * <p>
     * Returns the server type id.
     * </p>
     *
     * @return The server type id.
     */
    public int getServerTypeId() {

        return m_nServerTypeId;
    }

    /**
     * <p>
     * Returns the system of this server type.
     * </p>
     *
     * @return The system of this server type.
     */
    public String getSystem() {

        return m_strSystem;
    }

    /**
     * <p>
     * reverse lookup for the server type from desc.
     * </p>
     * @param strServerDesc The string descriptor of the server
     *
     * @return the ServerType enum constant corresponding to the strServerDesc string.
     */
    public static ServerType getServerTypeFromDesc(String strServerDesc) {

        // Matching ignores case. Null, empty or unknown input returns null, and "all" returns
        // LOBBY_SERVER, so this method never returns ALL.
        ServerType type = null;

        if ((strServerDesc == null) || (strServerDesc.length() == 0)) {
            return null;
        }

        // Lookups search ALLSERVERTYPES, not values(). A new constant missing from that array can
        // never be found.
        for (ServerType type1 : ALLSERVERTYPES) {
            if (type1.getServerDesc().equalsIgnoreCase(strServerDesc)) {
                type = type1;
                break;
            }
        }

        // This runs after the loop so that it overrides the ALL match.
        if (strServerDesc.equalsIgnoreCase(ALL.getServerDesc())) {

            // ALL is mapped to LOBBY_SERVER
            type = LOBBY_SERVER;
        }

        return type;
    }

    /**
     * <p>
     * reverse lookup for the server type from system.
     * </p>
     * @param strSystem The system that the server resides in
     *
     * @return the ServerType enum constant corresponding to the system.
     */
    public static ServerType getServerTypeFromSystem(String strSystem) {
        ServerType type = null;

        if ((strSystem == null) || (strSystem.length() == 0)) {
            return null;
        }

        // For a shared code the first entry in array order wins. "ath" gives ATHENA_SERVER, "ple"
        // gives CONF_SERVER, "cnt" gives CONTENT_SERVER and "ccapi" gives CCAPI_HANDLER_SERVER.
        // Empty systems never match because empty input returns early.
        for (ServerType type1 : ALLSERVERTYPES) {
            if (type1.getSystem().equalsIgnoreCase(strSystem)) {
                type = type1;
                break;
            }
        }

        // "*" maps to LOBBY_SERVER here as well.
        if (strSystem.equalsIgnoreCase(ALL.getSystem())) {
            // ALL is mapped to LOBBY_SERVER
            type = LOBBY_SERVER;
        }

        return type;
    }

    /**
     * There is no remapping here, unlike the other lookups: 999 returns ALL. An unknown id returns
     * null.
     */
    public static ServerType getServerTypeFromServerId(int nServerId) {
        ServerType serverType = null;
        for (ServerType type : ALLSERVERTYPES) {
            if (type.getServerTypeId() == nServerId) {
                serverType = type;
                break;
            }
        }
        return serverType;
    }
}
