// Stand-in for the platform's modem manager client library (not available on these machines).
package com.intel.internal.telephony;

/**
 * Result of an asynchronous modem manager operation.
 */
public interface AsyncOperationResultListener {
    void onOperationComplete();

    void onOperationError(Exception ex);
}
