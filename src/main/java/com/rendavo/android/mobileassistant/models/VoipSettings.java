/*
 * Holds one set of VoIP settings (SIP account values, codec, SRTP, tunnel server, target and port,
 * and related URIs) as mutable fields with plain getters and setters. voipSettingsReady tells a
 * caller whether enough has been set to use the settings. getMissingAttributes builds a readable
 * list of the fields that fail its checks, and toString dumps the values. clear puts every field
 * back to the same defaults as its initializer, so an instance can be reused.
 */
package com.rendavo.android.mobileassistant.models;

import java.util.Locale;

public class VoipSettings {

    /**
     * There are fourteen placeholders, filled in order by toString. m_mmSipUri is not among them.
     * The last placeholder is %d, so it needs the int m_rtpBuffTunnel.
     */
    private static final String DESCRIPTION_FORMAT = "VoipSettings { audioCodec : %s, sipRegistrar : %s, sipUser : %s, " +
            "sipPassword : %s, sipDomain : %s, sipTransportMode : %s, srtp : %s, sipUri : %s, tunnelServer : %s, " +
            "tunnelTarget : %s, tunnelPort : %s, eccUri : %s, m_gzipTunnel : %s, m-rtpBuffTunnel : %d } ";

    private String m_audioCodec = null;
    private String m_sipRegistrar = null;
    private String m_sipUser = null;
    private String m_sipPassword = null;
    private String m_sipDomain = null;
    private String m_sipTransportMode = null;
    private String m_srtp = null;
    private String m_sipUri = null;
    private String m_tunnelServer = null;
    private String m_tunnelTarget = null;
    /**
     * The port defaults to 443, which passes the port > 0 check, so readiness depends only on the
     * string fields unless a caller sets a non-positive port.
     */
    private int m_tunnelPort = 443;
    private String m_eccuri = null;
    private String m_mmSipUri = null;
    private boolean m_gzipTunnel = false;
    /**
     * The default of 1 passes the readiness check, which rejects only values of -1 or less, so 0
     * is still accepted.
     */
    private int m_rtpBuffTunnel = 1;

    /**
     * These values must match the field initializers above so that a cleared instance behaves like
     * a new one. For example, the port returns to 443 and the buffer value to 1.
     */
    public void clear(){
        m_audioCodec = null;
        m_sipRegistrar = null;
        m_sipUser = null;
        m_sipPassword = null;
        m_sipDomain = null;
        m_sipTransportMode = null;
        m_srtp = null;
        m_sipUri = null;
        m_tunnelServer = null;
        m_tunnelTarget = null;
        m_tunnelPort = 443;
        m_eccuri = null;
        m_mmSipUri = null;
        m_gzipTunnel = false;
        m_rtpBuffTunnel = 1;
    }

    /**
     * Returns true only when all ten String fields checked here are non-null, m_rtpBuffTunnel is
     * at least 0 and m_tunnelPort is at least 1. For example, a port of 0 or a buffer value of -1
     * makes it return false even when every string is set.
     */
    public boolean voipSettingsReady(){
        return ((m_audioCodec == null) ||
                (m_sipRegistrar == null) ||
                (m_sipUser == null) ||
                (m_sipPassword == null) ||
                (m_sipDomain == null) ||
                (m_sipTransportMode == null) ||
                (m_srtp == null) ||
                (m_sipUri == null) ||
                (m_tunnelServer == null) ||
                (m_tunnelTarget == null) ||
                (m_rtpBuffTunnel <= -1) ||
                (m_tunnelPort <= 0)) ? false : true;
    }

    /**
     * Each check appends the field name followed by ", ". With nothing flagged, the result is only
     * the prefix "VoipSettings is missing: ".
     */
    public String getMissingAttributes() {
        final StringBuilder missingAttributes = new StringBuilder();
        missingAttributes.append("VoipSettings is missing: ");
        if (m_audioCodec == null) {
            missingAttributes.append("m_audioCodec, ");
        }
        if (m_sipRegistrar == null) {
            missingAttributes.append("m_sipRegistrar, ");
        }
        if (m_sipUser == null) {
            missingAttributes.append("m_sipUser, ");
        }
        if (m_sipPassword == null) {
            missingAttributes.append("m_sipPassword, ");
        }
        if (m_sipDomain == null) {
            missingAttributes.append("m_sipDomain, ");
        }
        if (m_sipTransportMode == null) {
            missingAttributes.append("m_sipTransportMode, ");
        }
        if (m_srtp == null) {
            missingAttributes.append("m_srtp, ");
        }
        if (m_sipUri == null) {
            missingAttributes.append("m_sipUri, ");
        }
        if (m_tunnelServer == null) {
            missingAttributes.append("m_tunnelServer, ");
        }
        if (m_tunnelTarget == null) {
            missingAttributes.append("m_tunnelTarget, ");
        }
        if (m_tunnelPort <= 0) {
            missingAttributes.append("m_tunnelPort, ");
        }
        if (m_eccuri == null) {
            missingAttributes.append("m_eccuri, ");
        }
        if (m_gzipTunnel) {
            missingAttributes.append("m_gzipTunnel, ");
        }
        if (m_rtpBuffTunnel <= -1) {
            missingAttributes.append("m_rtpBuffTunnel, ");
        }
        // For example, with only m_sipUser and m_tunnelTarget null and the other values at their
        // defaults, the result ends "m_sipUser, m_tunnelTarget, " with the trailing separator left
        // in place.
        return missingAttributes.toString();
    }

    /**
     * Builds a {@code String} containing all the class member data formatted according to the DESCRIPTION_FORMAT string
     * constant.
     *
     * @return a {@code String} describing this object.
     */
    @Override
    public String toString() {
        // A fixed Locale.US keeps the numbers in ASCII digits whatever the device locale is, so
        // the default port always appears as "tunnelPort : 443". Null strings appear as "null".
        return String.format(Locale.US, DESCRIPTION_FORMAT,
                             m_audioCodec,
                             m_sipRegistrar,
                             m_sipUser,
                             m_sipPassword,
                             m_sipDomain,
                             m_sipTransportMode,
                             m_srtp,
                             m_sipUri,
                             m_tunnelServer,
                             m_tunnelTarget,
                             m_tunnelPort,
                             m_eccuri,
                             m_gzipTunnel,
                             m_rtpBuffTunnel);
    }

    public String getAudioCodec() {
        return m_audioCodec;
    }

    public void setAudioCodec(String audioCodec) {
        this.m_audioCodec = audioCodec;
    }

    public String getSipRegistrar() {
        return m_sipRegistrar;
    }

    public void setSipRegistrar(String sipRegistrar) {
        this.m_sipRegistrar = sipRegistrar;
    }

    public String getSipUser() {
        return m_sipUser;
    }

    public void setSipUser(String sipUser) {
        this.m_sipUser = sipUser;
    }

    public String getSipPassword() {
        return m_sipPassword;
    }

    public void setSipPassword(String sipPassword) {
        this.m_sipPassword = sipPassword;
    }

    public String getSipDomain() {
        return m_sipDomain;
    }

    public void setSipDomain(String sipDomain) {
        this.m_sipDomain = sipDomain;
    }

    public String getSipTransportMode() {
        return m_sipTransportMode;
    }

    public void setSipTransportMode(String sipTransportMode) {
        this.m_sipTransportMode = sipTransportMode;
    }

    public String getSrtp() {
        return m_srtp;
    }

    public void setSrtp(String srtp) {
        this.m_srtp = srtp;
    }

    public String getSipUri() {
        return m_sipUri;
    }

    public void setSipUri(String sipUri) {
        this.m_sipUri = sipUri;
    }

    public String getTunnelServer() {
        return m_tunnelServer;
    }

    public void setTunnelServer(String tunnelServer) {
        this.m_tunnelServer = tunnelServer;
    }
    
    public String getTunnelTarget() {
        return m_tunnelTarget;
    }
    
    public void setTunnelTarget(String tunnelTarget) {
        this.m_tunnelTarget = tunnelTarget;
    }

    public int getTunnelPort() {
        return m_tunnelPort;
    }

    /**
     * Setters store values as given without checking them. Range limits such as a positive port
     * are applied only by voipSettingsReady and getMissingAttributes.
     */
    public void setTunnelPort(int tunnelPort) {
        this.m_tunnelPort = tunnelPort;
    }
    
    /**
     * Any int is accepted here. Values of -1 or less make voipSettingsReady return false.
     */
    public void setRtpBuffTunnel(int rtpBuff)
    {
    	this.m_rtpBuffTunnel = rtpBuff;
    }
    
    public int getRtpBuffTunnel()
    {
    	return this.m_rtpBuffTunnel;
    }
    
    public void setMMSipUri(String uri)
    {
    	this.m_mmSipUri = uri;
    }
    public String getMMSipUri()
    {
    	return this.m_mmSipUri;
    }
    public void setGzipTunnel(boolean gzipTunnel)
    {
    	this.m_gzipTunnel = gzipTunnel;
    }
	public boolean getGzipTunnel() { return this.m_gzipTunnel; }

    public void setEccUri(String eccUri) {
        this.m_eccuri = eccUri;
    }

    public String getEccUri() {
        return m_eccuri;
    }

}
