/*
 * Carries the values of one validation response: tokens and server names, user names, links,
 * branding, disclaimer text, timestamps and feature switches. Each value sits in a private field
 * behind a plain getter and setter with no checks, conversion or side effects, and a new object
 * leaves strings null, booleans false and longs 0. Some switches are booleans and others are
 * longs. Several booleans have both an is- and a get- accessor that read the same field.
 * ValidationResponseDBAdapter.createContentValues reads these getters to build one database row,
 * so a field added here gets a column only once a matching put is added there.
 */
package com.rendavo.android.mobileassistant.models;

public class ValidationManagerResponse {
    private String m_athenaViewerToken;
    private String m_athenaToken;
    private String m_athenaServer;
    private String m_videoServer;
    private String m_videoToken;
    /**
     * createContentValues puts no column for this field, so a response turned into ContentValues
     * there carries no avatar info.
     */
    private String m_avatarInfo;
    private String m_participantId;
    private String m_shortUrl;
    /**
     * Like m_avatarInfo, this store URL has no put in createContentValues.
     */
    private String m_storeUrl;
    private String m_emailTokenString;
    /**
     * Written by the adapter under the column name "passwd".
     */
    private String m_password;
    private String m_clientPermission;
    private String m_fname;
    private String m_lname;
    /**
     * The adapter stores this under the plain key "token", which is distinct from the video and
     * athena tokens below.
     */
    private String m_serverTokenString;
    private String m_sessionIdString;
    private String m_confCode;
    private String m_ownerId;
    /**
     * Stored under the column "targetserver", with the words in the opposite order from the field
     * name.
     */
    private String m_serverTargetName;
    /**
     * The validation message also has no put in createContentValues, so only m_validationResult is
     * turned into a column.
     */
    private String m_validationMessage;
    private String m_logoPath;
    private String m_backgroundColor;
    /**
     * These boolean switches stay false until a setter runs, and the adapter writes each one as a
     * Boolean value.
     */
    private boolean m_dialOutEnabled;
    private boolean m_voipEnabled;
    private boolean m_pushEnabled;
    private boolean m_dualPasscodeEnabled;
    private boolean m_brandingEnabled;
    private boolean m_disclaimerEnabled;
    private boolean m_removePauseEnabled;
    /**
     * Paired with m_staticID only by name: setting either field never changes the other.
     */
    private boolean m_isUniqueID;
    private String  m_staticID;
    private String  m_disclaimerUrl;
    private String  m_disclaimerTitle;
    private String  m_disclaimerBody;
    private String  m_disclaimerLinkText;


    /**
     * Held as a long, and no constants in this class define its values, so callers must agree on
     * them elsewhere. It is 0 until set.
     */
    private long m_validationResult;
    /**
     * The explicit 0 matches Java's default for long. m_logoTimestamp gets 0 implicitly, so every
     * timestamp starts at 0.
     */
    private long m_timestamp = 0;
    private long m_logoTimestamp;
    private long m_tokenTimestamp = 0;
    private long m_tokenExpiration = 0;


    /**
     * These switches are longs, not booleans, and they reach the database as Long. A value such as
     * 2 is therefore kept as 2 and is not collapsed to true or false.
     */
    private long m_securityEnabled;
    private long m_phonePacEnabled;
    private long m_phonePac2Enabled;
    private long m_passwordRequired;
    private long m_wifiRequired;
    private String m_participantSynccode;



    public String getServerTokenString() {
		return m_serverTokenString;
    }

    public void setServerTokenString(String m_serverTokenString) {
    	this.m_serverTokenString = m_serverTokenString;
    }

    public String getSessionIdString() {
		return m_sessionIdString;
    }

    public void setSessionIdString(String m_sessionIdString) {
    	this.m_sessionIdString = m_sessionIdString;
    }

    public String getConfCode() {
		return m_confCode;
    }

    public void setConfCode(String m_confCode) {
    	this.m_confCode = m_confCode;
    }

    public String getOwnerId() {
		return m_ownerId;
    }

    public void setOwnerId(String m_ownerId) {
    	this.m_ownerId = m_ownerId;
    }


	public String getClientPermissionString() {
		return m_clientPermission;
	}

	public void setClientPermissionString(String m_clientPermission) {
		this.m_clientPermission = m_clientPermission;
	}

    public boolean isDialOutEnabled() {
		return m_dialOutEnabled;
    }

    public void setDialOutEnabled(boolean m_dialOutEnabled) {
    	this.m_dialOutEnabled = m_dialOutEnabled;
    }

    /**
     * Reads the same field as isDialOutEnabled, and the adapter uses the is- form.
     */
    public boolean getDialOutEnabled() {
		return m_dialOutEnabled;
	}

    public String getServerTargetName() {
		return m_serverTargetName;
    }

    public void setServerTargetName(String m_serverTargetName) {
    	this.m_serverTargetName = m_serverTargetName;
    }

    public long getValidationResult() {
		return m_validationResult;
    }

    public void setValidationResult(long m_validationResult) {
    	this.m_validationResult = m_validationResult;
    }

    public String getValidationMessage() {
		return m_validationMessage;
    }

    public void setValidationMessage(String m_validationMessage) {
    	this.m_validationMessage = m_validationMessage;
    }

    public String getFName() {
		return m_fname;
    }

    public void setFName(String m_fname) {
    	this.m_fname = m_fname;
    }

    public String getLName() {
		return m_lname;
    }

    public void setLName(String m_lname) {
    	this.m_lname = m_lname;
    }

    /**
     * Sets only the general timestamp. The logo, token and expiration timestamps each have their
     * own setter.
     */
    public void setTimestamp(long m_timestamp) {
    	this.m_timestamp = m_timestamp;
    }

    public long getTimestamp() {
    	return m_timestamp;
    }

    /**
     * This writes only the logo timestamp and leaves m_timestamp untouched.
     */
    public void setLogoTimestamp(long logoTimestamp) {
    	this.m_logoTimestamp = logoTimestamp;
    }

    public long getLogoTimestamp() {
    	return m_logoTimestamp;
    }

    /**
     * The parameter is named m_timestamp, but the value goes to m_tokenTimestamp, and m_timestamp
     * is left unchanged.
     */
    public void setTokenTimestamp(long m_timestamp) {
    	this.m_tokenTimestamp = m_timestamp;
    }

    public long getTokenTimestamp() {
    	return m_tokenTimestamp;
    }

    /**
     * Stores the expiration independently. Nothing checks it against m_tokenTimestamp, so an
     * expiration earlier than the token time is accepted.
     */
    public void setTokenExpiration(long m_timestamp) {
    	this.m_tokenExpiration = m_timestamp;
    }

    public long getTokenExpiration() {
    	return m_tokenExpiration;
    }

    public void setPassword(String m_password) {
    	this.m_password = m_password;
    }

    public String getPassword() {
    	return m_password;
    }

    public String getEmailTokenString() {
		return m_emailTokenString;
	}

	public void setEmailTokenString(String m_emailTokenString) {
		this.m_emailTokenString = m_emailTokenString;
	}

    public String getShortUrl() {
		return m_shortUrl;
    }

    public void setShortUrl(String m_shortUrl) {
    	this.m_shortUrl = m_shortUrl;
    }

    public String getStoreUrl() {
		return m_storeUrl;
    }

    public void setStoreUrl(String m_storeUrl) {
    	this.m_storeUrl = m_storeUrl;
    }

    public String getParticipantId() {
		return m_participantId;
    }

    public void setParticipantId(String m_participantId) {
    	this.m_participantId = m_participantId;
    }

    public String getAvatarInfo() {
		return m_avatarInfo;
    }

    public void setAvatarInfo(String m_avatarInfo) {
    	this.m_avatarInfo = m_avatarInfo;
    }

    /**
     * Both getVoipEnabled and isVoipEnabled read one field. The push and dual-passcode pairs below
     * follow the same pattern.
     */
    public boolean getVoipEnabled() {
    	return m_voipEnabled;
    }

    public boolean isVoipEnabled() {
    	return m_voipEnabled;
    }

    public void setVoipEnabled(boolean m_voipEnabled) {
    	this.m_voipEnabled = m_voipEnabled;
    }

    public boolean getPushEnabled() {
    	return m_pushEnabled;
    }

    public boolean isPushEnabled() {
    	return m_pushEnabled;
    }

    public void setPushEnabled(boolean m_pushEnabled) {
    	this.m_pushEnabled = m_pushEnabled;
    }

    public boolean isDualPasscodeEnabled() {
    	return m_dualPasscodeEnabled;
    }

    public void setDualPasscodeEnabled(boolean m_dualPasscodeEnabled) {
    	this.m_dualPasscodeEnabled = m_dualPasscodeEnabled;
    }

    public boolean getDualPasscodeEnabled() {
    	return m_dualPasscodeEnabled;
    }

    public String getParticipantSynccode() {
		return m_participantSynccode;
    }

    public void setParticipantSynccode(String m_participantSynccode) {
    	this.m_participantSynccode = m_participantSynccode;
    }

    /**
     * Accepts any long. With no range check, callers compare against whatever values the rest of
     * the program uses.
     */
    public void setSecurityEnabled(long m_securityEnabled) {
    	this.m_securityEnabled = m_securityEnabled;
    }

    public long getSecurityEnabled() {
    	return m_securityEnabled;
    }

    public void setPhonePacEnabled(long m_phonePacEnabled) {
    	this.m_phonePacEnabled = m_phonePacEnabled;
    }

    public long getPhonePacEnabled() {
    	return m_phonePacEnabled;
    }

    public void setPhonePac2Enabled(long m_phonePac2Enabled) {
    	this.m_phonePac2Enabled = m_phonePac2Enabled;
    }

    public long getPhonePac2Enabled() {
    	return m_phonePac2Enabled;
    }

    public void setPasswordRequired(long m_passwordRequired) {
    	this.m_passwordRequired = m_passwordRequired;
    }

    public long getPasswordRequired() {
    	return m_passwordRequired;
    }

    public void setWifiRequired(long m_wifiRequired) {
    	this.m_wifiRequired = m_wifiRequired;
    }

    public long getWifiRequired() {
    	return m_wifiRequired;
    }

    public String getBackgroundColor() {
		return m_backgroundColor;
    }

    public void setBackgroundColor(String backgroundColor) {
    	this.m_backgroundColor = backgroundColor;
    }

    public String getLogoPath() {
		return m_logoPath;
    }

    public void setLogoPath(String logoPath) {
    	this.m_logoPath = logoPath;
    }

    public boolean isBrandingEnabled() {
    	return m_brandingEnabled;
    }

    public void setBrandingEnabled(boolean brandingEnabled) {
    	this.m_brandingEnabled = brandingEnabled;
    }

    public boolean getBrandingEnabled() {
    	return m_brandingEnabled;
    }

    public String getAthenaServerString() {
    	return m_athenaServer;
    }

    public void setAthenaServerString(String athenaServerString) {
    	m_athenaServer = athenaServerString;
    }

    public String getAthenaTokenString() {
    	return m_athenaToken;
    }

    public void setAthenaTokenString(String athenaTokenString) {
    	m_athenaToken = athenaTokenString;
    }

    public String getAthenaViewerTokenString() {
    	return m_athenaViewerToken;
    }

    public void setAthenaViewerTokenString(String athenaViewerTokenString) {
    	m_athenaViewerToken = athenaViewerTokenString;
    }

    public String getVideoTokenString() {
    	return m_videoToken;
    }

    public void setVideoTokenString(String videoTokenString) {
    	m_videoToken = videoTokenString;
    }

    public String getVideoServerString() {
    	return m_videoServer;
    }

    public void setVideoServerString(String videoServerString) {
    	m_videoServer = videoServerString;
    }


    /**
     * The disclaimer flag has only a get- accessor, with no is- form, and the adapter calls this
     * one.
     */
    public boolean getDisclaimerEnabled() {
        return m_disclaimerEnabled;
    }

    public void setDisclaimerEnabled(boolean disclaimerEnabled) {
        this.m_disclaimerEnabled = disclaimerEnabled;
    }

    public String getDisclaimerUrl() {
        return m_disclaimerUrl;
    }

    public void setDisclaimerUrl(String disclaimerUrl) {
        m_disclaimerUrl = disclaimerUrl;
    }

    public String getDisclaimerTitle() {
        return m_disclaimerTitle;
    }

    public void setDisclaimerTitle(String disclaimerTitle) {
        m_disclaimerTitle = disclaimerTitle;
    }

    public String getDisclaimerBody() {
        return m_disclaimerBody;
    }

    public void setDisclaimerBody(String disclaimerBody) {
        m_disclaimerBody = disclaimerBody;
    }

    public String getDisclaimerLinkText() {
        return m_disclaimerLinkText;
    }

    public void setDisclaimerLinkText(String disclaimerLinkText) {
        m_disclaimerLinkText = disclaimerLinkText;
    }

    /**
     * Exposed only through a get- accessor, and the adapter passes its primitive result straight
     * to ContentValues.
     */
    public boolean getRemovePauseEnabled() {
        return m_removePauseEnabled;
    }

    public void setRemovePauseEnabled(boolean removePauseEnabled) {
        m_removePauseEnabled = removePauseEnabled;
    }

    /**
     * Returns a primitive boolean. The matching setter's parameter is capitalized but assigns the
     * same field.
     */
    public boolean getIsUniqueID() {
        return m_isUniqueID;
    }

    public void setIsUniqueID(boolean IsUniqueID) {
        m_isUniqueID = IsUniqueID;
    }

    public String getStaticID() {
        return m_staticID;
    }


    /**
     * Stored as given, including null, which the adapter then writes as a null "staticid" value.
     */
    public void setStaticID(String staticID) {
        m_staticID = staticID;
    }

}
