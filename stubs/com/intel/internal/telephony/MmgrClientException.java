// Stand-in for the platform's modem manager client library (not available on these machines).
package com.intel.internal.telephony;

/**
 * Failure reported by the modem manager client.
 */
public class MmgrClientException extends Exception {
    public MmgrClientException(String message) {
        super(message);
    }
}
