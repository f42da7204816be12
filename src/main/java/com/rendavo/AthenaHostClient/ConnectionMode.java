package com.rendavo.AthenaHostClient;

/**
 * Connection modes for an Athena session
 */
public enum ConnectionMode {
    /** TCP connection */
    TCP,
    
    /** HTTP connection */
    HTTP,
    
    /** HTTP connection (CSB) */
    HTTPCSB,
    
    /** Automatic selection of the connection mode */
    AUTO;
    
}
