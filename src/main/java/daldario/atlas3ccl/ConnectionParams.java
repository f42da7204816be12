/*
 * Holds the settings a connection uses: the required client type, target server and plugin id, an
 * optional load balancer list, and tunable ports, timeouts, frame and acknowledgement limits,
 * transport mode and HTTP version. Most accessors are synchronized on the instance, so a value set
 * from one thread is seen by others. The port fallback, socket timeout, TCP connection timeout,
 * reconnect retries and connection mode accessors are not synchronized. The connect server starts
 * equal to the target server and is changed separately afterwards. The frame, transaction and
 * acknowledgement setters are package-private, so only code in this package can change them.
 */
package daldario.atlas3ccl;

import daldario.util.ArgumentChecks;

public class ConnectionParams {
  
  public enum ConnectionMode
  {
    TCP,
    HTTP,
    HTTPCSB,
    AUTO
  }
  
  //------------- Configurable parameters ----------------
  private int        m_iPort              = 443;
  /**
   * The fallback port defaults to the same 443 as the primary port.
   */
  private int        m_iPortFallback      = 443;
  private boolean    m_bSSL               = false;
  /**
   * Durations here are milliseconds, as the factors show: 60 * 1000 * 1 is 60000, which is one
   * minute.
   */
  private int        m_iHeartBeatFreq     = 60 * 1000 * 1;  // default 1 minute
  private int        m_iServerTimeFreq    = 60 * 1000 * 5;  // default 5 minutes
  /**
   * A maximal transaction of 262144 equals four maximal frames of 65536.
   */
  private int        m_iMaxFrameSize      = 65536;          // default 64K per frame
  private int        m_iMaxTransactionSize = 262144;        // default 256K per transaction
  private int        m_iClientAckInterval = 10;             // default ack every 10 frames sent
  private int        m_iServerAckInterval = 50;             // requested server to ack every 50 frames sent
  /**
   * The TCP, socket and TCP connection timeouts all default to 10000 ms but are set separately.
   */
  private int        m_iTCP_Timeout       = 10 * 1000;      // default 10 seconds
  private int        m_iHTTP_Timeout      = 120 * 1000;     // default 120 seconds for http cmd
  private int        m_iSO_Timeout        = 10 * 1000;      // default 10 seconds
  private int        m_iTCPConnectionTimeout = 10 * 1000;   // default 10 seconds
  /**
   * This is a long, unlike the other durations, and its setter rejects values below 1.
   */
  private long       m_lHTTP_Retry_Duration = 120 * 1000;   // default 120 seconds to retry httpcmds
  private int        m_iHTTPConnectTimeout = 60 * 1000;		// default 60 seconds
  private int        m_iMaxTCPReconnectRetries = 50;		// retries to send through reconnects
  
  /**
   * HTTP is the default mode, so AUTO must be chosen explicitly.
   */
  private ConnectionMode m_ConnectionMode = ConnectionMode.HTTP;
  
  private boolean    m_bHTTP10 = false;                  // false for 1.1 or true 1.0
  
  //------------- Forwarded parameters -------------------
  private final ClientType m_clientType;
  /**
   * These come from the constructor but can still be set later, unlike the final client type.
   */
  private       String     m_strTargetServer;
  private       String     m_strPluginId;
  private       String[]   m_arrStrLoadBalancers;
  
  private       String     m_strConnectServer;
  
  public ConnectionParams(ClientType clientType, String strTargetServer, String strPluginId, String[] arrStrLoadBalancers) {
    super();
    // Client type, target server and plugin id must be non-null, while the load balancer list may
    // be null.
    ArgumentChecks.checkNotNull(clientType, "clientType");
    ArgumentChecks.checkNotNull(strTargetServer, "strTargetServer");
    ArgumentChecks.checkNotNull(strPluginId, "strPluginId");
    
    m_clientType       = clientType;
    m_strTargetServer  = strTargetServer;
    m_strPluginId      = strPluginId;
    // A null list becomes an empty array. A given array is cloned, so later changes the caller
    // makes to it do not reach this object.
    m_arrStrLoadBalancers = (arrStrLoadBalancers != null ? arrStrLoadBalancers.clone() : new String[0]);
    
    m_strConnectServer = m_strTargetServer;
  }
  
  /*
   * Access methods for forwarded parameters
   */
  
  public ClientType getClientType() {
    // The client type is fixed at construction, and its name and version are read from it on each
    // call.
    return m_clientType;
  }
  
  public  String getClientTypeName() {
    return m_clientType.getClientName();
  }
  
  public  String getClientTypeVersion() {
    return m_clientType.getClientVersion();
  }
  
  public synchronized String getTargetServer() {
    return m_strTargetServer;
  }
  
  /**
   * Unlike the constructor, this setter makes no null check.
   */
  public synchronized void setTargetServer(String strTargetServer) {
    m_strTargetServer = strTargetServer;
  }
  
  public synchronized String getPluginId() {
    return m_strPluginId;
  }
  
  public synchronized void setPluginId(String strPluginId) {
    m_strPluginId = strPluginId;
  }
  
  public synchronized String[] getLoadBalancers() {
    // Returns a copy, so callers cannot alter the stored list through the returned array.
    return m_arrStrLoadBalancers.clone();
  }
  
  public synchronized void setLoadBalancers(String[] arrLoadBalancers) {
    // Unlike the constructor, there is no null fallback here: a null argument throws
    // NullPointerException when it is cloned.
    m_arrStrLoadBalancers = arrLoadBalancers.clone();
  }
  
  public synchronized String getConnectServer() {
    return m_strConnectServer;
  }
  
  public synchronized void setConnectServer(String strConnectServer) {
    m_strConnectServer = strConnectServer;
  }
  
  /*
   * Access methods for configurables
   */
  
  public synchronized int getPort() {
    return m_iPort;
  }
  
  public synchronized void setPort(int iPort) {
    m_iPort = iPort;
  }
  
  public void setPortFallback(int port) {
    m_iPortFallback = port;
  }
  
  public int getPortFallback() {
    return m_iPortFallback;
  }
  
  public synchronized boolean isSSL() {
    return m_bSSL;
  }
  
  public synchronized void setSSL(boolean bSSL) {
    m_bSSL = bSSL;
  }
  
  public synchronized int getHeartBeatFreq() {
    return m_iHeartBeatFreq;
  }
  
  public synchronized void setHeartBeatFreq(int iHeartBeatFreq) {
    m_iHeartBeatFreq = iHeartBeatFreq;
  }
  
  public synchronized int getServerTimeFreq() {
    return m_iServerTimeFreq;
  }
  
  public synchronized void setServerTimeFreq(int iServerTimeFreq) {
    m_iServerTimeFreq = iServerTimeFreq;
  }
  
  public synchronized int getMaxFrameSize() {
    return m_iMaxFrameSize;
  }
  
  synchronized void setMaxFrameSize(int iMaxFrameSize) {
    m_iMaxFrameSize = iMaxFrameSize;
  }
  
  public synchronized int getMaxTransactionSize() {
    return m_iMaxTransactionSize;
  }
  
  synchronized void setMaxTransactionSize(int iMaxTransactionSize) {
    m_iMaxTransactionSize = iMaxTransactionSize;
  }
  
  public synchronized int getClientAckInterval() {
    return m_iClientAckInterval;
  }
  
  synchronized void setClientAckInterval(int iClientAckInterval) {
    m_iClientAckInterval = iClientAckInterval;
  }
  
  public synchronized int getServerAckInterval() {
    return m_iServerAckInterval;
  }

  synchronized void setServerAckInterval(int iServerAckInterval) {
    m_iServerAckInterval = iServerAckInterval;
  }

  public synchronized int getTCP_Timeout() {
    return m_iTCP_Timeout;
  }
  
  public synchronized void setTCP_Timeout(int iTCP_Timeout) {
    m_iTCP_Timeout = iTCP_Timeout;
  }
  
  public synchronized int getHTTP_Timeout() {
    return m_iHTTP_Timeout;
  }
  
  public synchronized void setHTTP_Timeout(int iHTTP_Timeout) {
    m_iHTTP_Timeout = iHTTP_Timeout;
  }
  
  public void setSocketSoTimeout(int iSO_Timeout) {
    m_iSO_Timeout = iSO_Timeout;
  }
  
  public int getSocketSoTimeout() {
    return m_iSO_Timeout;
  }
  
  public void setTCPConnectionTimeout(int iTCPConnectionTimeout) {
    m_iTCPConnectionTimeout = iTCPConnectionTimeout;
  }
  
  public int getTCPConnectionTimeout() {
    return m_iTCPConnectionTimeout;
  }
  
  public void setMaxTCPReconnectRetries(int iMaxTCPReconnectRetries) {
    m_iMaxTCPReconnectRetries = iMaxTCPReconnectRetries;
  }
  
  public int getMaxTCPReconnectRetries() {
    return m_iMaxTCPReconnectRetries;
  }
  
  public synchronized long getHTTPRetryDuration() {
    return m_lHTTP_Retry_Duration;
  }
  
  public synchronized void setHTTPRetryDuration(long lDuration) {
    // A duration of 0 or less fails the at-least-1 check before the field is assigned.
    ArgumentChecks.checkAtLeast(Long.valueOf(lDuration), Long.valueOf(1L), "lDuration");
    m_lHTTP_Retry_Duration = lDuration;
  }
  
  public synchronized int getHTTPConnectTimeout() {
    return m_iHTTPConnectTimeout;
  }
  
  public synchronized void setHTTPConnectTimeout(int iHTTPConnectTimeout) {
    m_iHTTPConnectTimeout = iHTTPConnectTimeout;
  }
  
  public void setConnectionMode(ConnectionMode connectionMode) {
    m_ConnectionMode = connectionMode;
  }
  
  public ConnectionMode getConnectionMode() {
    return m_ConnectionMode;
  }
  
  public synchronized boolean isHTTP10() {
    return m_bHTTP10;
  }
  
  public synchronized void setHTTP10(boolean bHTTP10) {
    m_bHTTP10 = bHTTP10;
  }
}
