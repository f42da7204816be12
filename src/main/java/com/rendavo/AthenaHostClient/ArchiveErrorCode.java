package com.rendavo.AthenaHostClient;

/**
 * Provides enumeration of Archive error codes
 */
public final class ArchiveErrorCode {

    /**
     * Bad Param
     */
    public final static int BADPARAM    = -103;

    /**
     * write error
     */
    public final static int WRITE       = -104;


    /**
     * create error
     */
    public final static int CREATE = -105;

    /**
     * The class only holds static constants, so this always returns "ArchiveErrorCode{}".
     */
    @Override
    public String toString() {
        return "ArchiveErrorCode{" +
                '}';
    }
}
