/*
 * Builds, serializes, parses and signs access tokens. The string form is nine comma-separated
 * fields, the last an HMAC over the other eight keyed by the server key's text. Expiry is creation
 * time plus the key's duration and is recomputed when either is set, and the verb and
 * PermissionSet are kept in step. parseAuthToken does not check the hash; callers compare
 * generateHash with getHash.
 */
package daldario.common.security;

import java.util.Date;

public class AuthToken 
{
    public static final int AUTH_TOKEN_VERSION = 2;
    public static final String AUTH_TOKEN_DELIMITER = ",";
    
    private String m_strSalt;
    private int m_nVersion;
    private Date m_dtCreationTime;
    private long m_lTokenId;
    private Date m_dtExpiryTime;
    private String m_strResource;
    private String m_strVerb;
    private ServerType m_serverType;
    private String m_strHash;
    private ServerKey m_serverKey;
    private PermissionSet m_permissionSet;

    /**
     * Sets version 2, a fresh 10-digit numeric salt, the key and the key's server type, so
     * serverKey must not be null.
     */
    private void init(ServerKey serverKey)
    {
    	setVersion(AUTH_TOKEN_VERSION);
    	setSalt(CryptUtil.generateSalt(CryptUtil.SALT_TYPE_NUMERIC, 10));
    	setServerKey(serverKey);
    	setServerType(serverKey.getServerType());
    }
    
	public AuthToken(ServerKey serverKey)
	{
		init(serverKey);
	}

    public AuthToken(long lTokenId, Date dtCreationTime, String strResource, String strVerb, ServerType serverType, ServerKey serverKey)
    {
    	init(serverKey);
    	
    	setTokenId(lTokenId);
    	setCreationTime(dtCreationTime);
    	setExpiryTime(calculateExpiryTime(dtCreationTime, serverKey));
    	setResource(strResource);
        setVerb(strVerb);
        setServerType(serverType);
        // Computed last because the hash covers every field set above, including the server type
        // that replaces the one init took from the key.
        setHash(generateHash(this));
    }
    
  
	public Date getCreationTime() {
		return m_dtCreationTime;
	}
	public void setCreationTime(Date creationTime) {
		m_dtCreationTime = creationTime;
		
		// A null creation time leaves the previous expiry in place.
		if(m_dtCreationTime != null && m_serverKey != null)
		{
			setExpiryTime(calculateExpiryTime(m_dtCreationTime, m_serverKey));
		}
	}

	
	public String getHash() {
		return m_strHash;
	}

	public void setHash(String strHash) {
		m_strHash = strHash;
	}
	
	public Date getExpiryTime() {
		return m_dtExpiryTime;
	}
	private void setExpiryTime(Date dtExpiryTime)
	{
		m_dtExpiryTime = dtExpiryTime;
	}
	
	public String getResource() {
		return m_strResource;
	}

	public void setResource(String strResource) {
		m_strResource = strResource;
	}

	public String getVerb() {
		return m_strVerb;
	}

	public void setVerb(String strVerb) {
		m_strVerb = strVerb;
		// A null or empty verb leaves the permission set null.
		m_permissionSet = PermissionSet.parsePermissionVerb(strVerb);
	}

	public String getSalt() {
		return m_strSalt;
	}

	public void setSalt(String strSalt) {
		m_strSalt = strSalt;
	}

	public long getTokenId() {
		return m_lTokenId;
	}

	public void setTokenId(long lTokenId) {
		m_lTokenId = lTokenId;
	}

	public int getVersion() {
		return m_nVersion;
	}
	
	public void setVersion(int nVersion) {
		m_nVersion = nVersion;
	}
	
	/**
	 * Setters never refresh the stored hash, so call this after changing any signed field.
	 */
	public void calHash()
	{
		m_strHash = generateHash(this);
	}
	
    @Override
    public String toString()
    {
        // Writes a freshly computed hash, not the stored one; a comma inside the resource or verb
        // adds fields that parseAuthToken rejects.
        StringBuffer buffTmp = new StringBuffer();
             
        buffTmp.append(m_nVersion).append(AUTH_TOKEN_DELIMITER);        
        buffTmp.append(m_strSalt).append(AUTH_TOKEN_DELIMITER);                
        // Times are truncated to seconds, as generateHash signs them, so 1,234,567 ms is written
        // as 1234.
        buffTmp.append(m_dtCreationTime.getTime()/1000).append(AUTH_TOKEN_DELIMITER);
        buffTmp.append(m_lTokenId).append(AUTH_TOKEN_DELIMITER);
        buffTmp.append(m_dtExpiryTime.getTime()/1000).append(AUTH_TOKEN_DELIMITER);
        buffTmp.append(m_strResource).append(AUTH_TOKEN_DELIMITER);
        buffTmp.append(m_strVerb).append(AUTH_TOKEN_DELIMITER);
        buffTmp.append(m_serverType.getSystem()).append(AUTH_TOKEN_DELIMITER);
        buffTmp.append(generateHash(this));
        
        return buffTmp.toString();
    }
    
    // static methods
    public static AuthToken parseAuthToken(String strToken, ServerKey serverKey) throws CryptServerException
    {    	
    	AuthToken authToken = null;
    	
    	String strValues[] = strToken.split(",");
    	// Needs version 2 and exactly nine fields; split drops trailing empty strings, so an empty
    	// hash fails here too, and a non-numeric version throws NumberFormatException instead.
    	if ((AUTH_TOKEN_VERSION != Integer.parseInt(strValues[0])) || (9 != strValues.length))
    	{
    		throw new CryptServerException("Invalid AuthToken version: " + strToken);
    	}
    	
		authToken = new AuthToken(serverKey);
		authToken.setVersion(Integer.parseInt(strValues[0]));
		authToken.setSalt(strValues[1]);
		authToken.setCreationTime(new Date(Long.parseLong(strValues[2])*1000));
		authToken.setTokenId(Long.parseLong(strValues[3]));
		// Must follow setCreationTime, which recomputes expiry from the key; this restores the
		// token's own expiry.
		authToken.setExpiryTime(new Date(Long.parseLong(strValues[4])*1000));
		authToken.setResource(strValues[5]);
		authToken.setVerb(strValues[6]);
		authToken.setServerType(ServerType.getServerTypeFromSystem(strValues[7]));
		authToken.setHash(strValues[8]);
    			
    	return authToken;
    }
    
    /**
     * Retargets the token while keeping its id and creation time; expiry follows the new key when
     * a creation time exists, an existing salt is kept, and the hash is refreshed.
     */
    public void convertToken(String strResource, String strVerb, ServerType serverType, ServerKey serverKey) 
    {
    	setVersion(AUTH_TOKEN_VERSION);
    	setResource(strResource);
        setVerb(strVerb);
        setServerType(serverType);
        setServerKey(serverKey);
        
        if(m_strSalt == null)
        {
        	m_strSalt = CryptUtil.generateSalt(CryptUtil.SALT_TYPE_NUMERIC, 10);
        }
        
        setHash(AuthToken.generateHash(this));
    }

	public PermissionSet getPermissionSet() {
		// The copy keeps callers from altering the token; a null set throws NullPointerException
		// in the copy constructor.
		return new  PermissionSet(m_permissionSet);
	}

	public void setPermissionSet(PermissionSet permissionSet) {
		m_permissionSet = new PermissionSet(permissionSet);
		// The verb is rebuilt from the flags, so "*" becomes "crudm".
		m_strVerb = m_permissionSet.toString();
	}
	
	public void setServerKey(ServerKey m_serverKey)
	{
		this.m_serverKey = m_serverKey;
		
		if(this.m_serverKey != null  && m_dtCreationTime != null)
		{
			setExpiryTime(calculateExpiryTime(m_dtCreationTime, this.m_serverKey));
		}
	}
	
	public ServerKey getServerKey()
	{
		return this.m_serverKey;
	}

	public ServerType getServerType()
	{
		return m_serverType;
	}

	public void setServerType(ServerType serverType)
	{
		m_serverType = serverType;
	}
	
    public static void main(String[] args) 
    {
    	// Ten-minute duration (600,000 ms); setPermissionSet later replaces the verb "crudm" with
    	// "r".
    	ServerKey serverKey = new ServerKey("", ServerType.CONF_SERVER, 10*60*1000);
    	AuthToken authToken = new AuthToken(serverKey);
    	
    	authToken.setSalt("23434");
    	authToken.setCreationTime(new Date());
    	authToken.setTokenId(234);
    	authToken.setResource("test");
    	authToken.setVerb("crudm");
    	PermissionSet permSet = new PermissionSet();
    	permSet.setCanRead(true);
    	authToken.setPermissionSet(permSet);
    	
    	System.out.println(authToken);
    	
    	System.out.println(generateHash(authToken));
    	
    	if(generateHash(authToken).equalsIgnoreCase(authToken.getHash()))
    	{
    		System.out.println("The authtoken is correct");
    	}
    }
    
    // static methods
    public static long getUnixTimestamp(Date dtTmp)
    {
    	return (dtTmp != null ? (dtTmp.getTime()/1000) : -1);
    }
    
    public static String generateHash(AuthToken authToken)    
    {  	
    	String strHash = null;
    	// Null for a null token or a version other than 2; fields are signed in toString's order,
    	// and the key and server type must be non-null.
    	if(authToken != null && authToken.getVersion() == AUTH_TOKEN_VERSION)
    	{
    		strHash = CryptUtil.generateHash(
    			CryptUtil.buildSecretKey(authToken.getServerKey().getServerKey(), CryptUtil.ALG_HMAC_MD5), 
    			authToken.getVersion(), authToken.getSalt(), getUnixTimestamp(authToken.getCreationTime()), authToken.getTokenId(), 
    			getUnixTimestamp(authToken.getExpiryTime()), authToken.getResource(), authToken.getVerb(), authToken.getServerType().getSystem());
    	    }
    	
    	return strHash;
    }
    
    public static Date calculateExpiryTime(Date dtCreationTime, ServerKey serverKey)
    {   	    	
    	// E.g. creation at 1,000,000 ms plus a 600,000 ms duration gives expiry at 1,600,000 ms.
    	return (dtCreationTime == null ? null : new Date(dtCreationTime.getTime() + serverKey.getDuration()));
    }
}
