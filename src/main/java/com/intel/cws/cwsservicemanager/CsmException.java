/*
 * Unchecked exception carrying an integer cause code alongside its message. The message-only
 * constructor leaves the cause at CAUSE_UNKNOWN, and getCsmCause returns whichever code was
 * stored.
 */
package com.intel.cws.cwsservicemanager;

public class CsmException extends RuntimeException {
    
    public static final int CAUSE_UNKNOWN = 0;
    public static final int CAUSE_NO_MODEM = 1;
    public static final int CAUSE_MODEM_DEAD = 2;
    public static final int CAUSE_MODEM_LOCK_FAILURE = 3;
    public static final int CAUSE_UNSUPPORTED_VALUE = 4;
    public static final int CAUSE_EMPTY_FILE = 5;
    public static final int CAUSE_EMPTY_ADDRESS = 6;
    public static final int CAUSE_EMPTY_CONTENT = 7;
    public static final int CAUSE_NULL_CSM = 8;
    
    //Default cause is unknown
    private int mCsmCause = CAUSE_UNKNOWN;

    public CsmException(String message) {
        super(message);
    }
    
    /**
     * The cause is not checked against the CAUSE_* constants; any int is stored and returned
     * unchanged.
     */
    public CsmException(String message, int cause) {
        super(message);
        
        mCsmCause = cause;
    }

    public int getCsmCause() {
        return mCsmCause;
    }

}
