// Stand-in for the platform's modem manager client library (not available on these machines):
// it plays the modem manager daemon in-process. The modem is powered while at least one hold is
// acquired, and the subscriber hears it come up and go down.
package com.intel.internal.telephony;

/**
 * Client of the modem manager: connection, modem holds and event subscription.
 */
public class ModemStatusManager {
    private static ModemStatusManager sInstance;

    private ModemEventListener mSubscriber;
    private String mClientName;
    private int mHolds;

    private ModemStatusManager() {
    }

    public static synchronized ModemStatusManager getInstance() throws InstantiationException {
        if (sInstance == null) {
            sInstance = new ModemStatusManager();
        }
        return sInstance;
    }

    public synchronized void subscribeToEvent(ModemEventListener listener, ModemStatus status,
            ModemNotification notification) throws MmgrClientException {
        if (listener == null) {
            throw new MmgrClientException("No listener to subscribe");
        }
        mSubscriber = listener;
    }

    public synchronized void connectAsync(String clientName, AsyncOperationResultListener result) {
        mClientName = clientName;
        result.onOperationComplete();
    }

    public void acquireModemAsync(AsyncOperationResultListener result) {
        boolean powerUp;
        synchronized (this) {
            if (mClientName == null) {
                result.onOperationError(new MmgrClientException("Not connected"));
                return;
            }
            powerUp = (mHolds++ == 0);
        }
        result.onOperationComplete();
        if (powerUp && mSubscriber != null) {
            mSubscriber.onModemUp();
        }
    }

    public void releaseModem() throws MmgrClientException {
        boolean powerDown;
        synchronized (this) {
            if (mHolds == 0) {
                throw new MmgrClientException("Modem is not acquired");
            }
            powerDown = (--mHolds == 0);
        }
        if (powerDown && mSubscriber != null) {
            mSubscriber.onModemDown();
        }
    }
}
