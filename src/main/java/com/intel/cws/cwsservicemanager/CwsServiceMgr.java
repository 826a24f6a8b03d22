/*
 * Binder service that gates client requests by caller UID and forwards them to modem, UICC,
 * coexistence and AT-command helper singletons. Most entry points first reset mLastError, then
 * reject callers that are not the system, NFC or Wi-Fi UID, then delegate to a helper. Failures
 * are stored as negative codes in mLastError instead of being thrown, and callers read them
 * afterwards through getLastError. The constructor obtains the modem and UICC managers at once,
 * but the coexistence manager and the AT sender exist only after the boot-completed broadcast has
 * been received. Until then, getWifiSafeChannelBitmap returns 0 and atSendCmd reports that no AT
 * sender is available.
 */
package com.intel.cws.cwsservicemanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.os.Process;
import android.os.RemoteException;
import android.os.SystemProperties;
import android.util.Log;

public class CwsServiceMgr extends ICwsServiceMgr.Stub {

    private static final String TAG = "CWS_SERVICE_MGR";
    /**
     * Evaluated once when the class loads, so changing the log level for this tag later has no
     * effect until the process restarts.
     */
    private static final boolean DEBUG = Log.isLoggable(TAG, Log.DEBUG);

    private static final String COEX_ENABLE_PROP = "persist.service.cwsmgr.coex";
    /**
     * Static, so the value belongs to the class rather than to an instance; the shown code only
     * ever sets it to true, in the constructor, and the boot receiver reads it.
     */
    private static boolean mCoexEnabled = false;
    /**
     * Raw property text, kept so the boot receiver can include it in its debug logs.
     */
    private String mCoexState;

    private CsmContext      mCsmContext;
    private CsmModemMgr     mCsmModemMgr;
    private CsmUiccMgr      mCsmUiccMgr;
    private CsmCoexMgr      mCsmCoexMgr;

    /**
     * Both AT fields stay null until the boot-completed receiver runs, and atSendCmd refuses
     * commands while mAtSender is null.
     */
    private CsmATCmdMgr mAtMgr = null;
    private CsmATCmdMgr.ATSender mAtSender = null;

    private Context mContext;

    // Client callback Id
    public static final int CSM_MODEM_CALLBACK   = 0;
    /**
     * Register and unregister send this type into the same branch as unknown types, which sets
     * CSM_ERROR_UNSUPPORTED_TYPE.
     */
    public static final int CSM_COEX_CALLBACK    = 1;

    // Possible error codes
    public static final int CSM_ERROR_NONE                      =  0;
    /**
     * Every code below is negative, so any nonzero value in mLastError means the most recent
     * checked call failed.
     */
    public static final int CSM_ERROR_CONTEXT_NULL              = -1;
    public static final int CSM_ERROR_MODEM_MGR_NULL            = -2;
    public static final int CSM_ERROR_UICC_MGR_NULL             = -3;
    public static final int CSM_ERROR_COEX_MGR_NULL             = -4;
    public static final int CSM_ERROR_UNSUPPORTED_TYPE          = -5;
    public static final int CSM_ERROR_LOCK_MODEM_EXCEPTION      = -6;
    public static final int CSM_ERROR_UNLOCK_MODEM_EXCEPTION    = -7;
    public static final int CSM_ERROR_IS_USIM_EXCEPTION         = -8;
    public static final int CSM_ERROR_OPEN_CHANNEL_EXCEPTION    = -9;
    public static final int CSM_ERROR_CLOSE_CHANNEL_EXCEPTION   = -10;
    public static final int CSM_ERROR_TRANSMIT_APDU_EXCEPTION   = -11;
    public static final int CSM_ERROR_READ_BYNARY_EXCEPTION     = -12;
    public static final int CSM_ERROR_SELECT_EF_EXCEPTION       = -13;
    public static final int CSM_ERROR_SELECT_AID_EXCEPTION      = -14;
    public static final int CSM_ERROR_UID_NOT_AUTHORIZED        = -15;
    public static final int CSM_ERROR_AT_SENDER_NOT_AVAILABLE   = -16;
    public static final int CSM_ERROR_INVALID_PARAMETER         = -17;

    /**
     * Lazily created by getInstance and then shared by all Binder clients of the process.
     */
    private static CwsServiceMgr  mInstance = null;
    /**
     * A single field shared by all callers, so getLastError reports the outcome of the most recent
     * call from any client, not necessarily the caller's own.
     */
    private int mLastError = CSM_ERROR_NONE;

    /**
     * The context given on the first call is the one kept; context arguments on later calls are
     * ignored because the existing instance is returned.
     */
    public static CwsServiceMgr getInstance(Context context) {
        if(DEBUG) Log.d(TAG, "Singleton CwsServiceMgr - getInstance");
        if (null == mInstance) {
            mInstance = new CwsServiceMgr(context);
        }
        return mInstance;
    }

    // Private constructor
    private CwsServiceMgr(Context context) {

        if(DEBUG) Log.d(TAG, "CwsServiceMgr constructor");

        // init
        mLastError = CSM_ERROR_NONE;

        mContext = context;

        // With a null context no receiver is registered, so the coexistence manager and AT sender
        // are never created and the related calls keep failing.
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BOOT_COMPLETED);
        if (null != mContext) {
            mContext.registerReceiver(mReceiver, intentFilter);
        }

        // The UICC manager receives the context through getInstance, while the context and modem
        // managers receive it through setContext below.
        mCsmContext     = CsmContext.getInstance();
        mCsmModemMgr    = CsmModemMgr.getInstance();
        mCsmUiccMgr     = CsmUiccMgr.getInstance(mContext);

        // propagate the context to all classes that need it
        if (null == mCsmContext) {
            Log.e(TAG,"mCsmContext is null");
            mLastError = CSM_ERROR_CONTEXT_NULL;
            // Each early return also skips the coexistence property read, so mCoexEnabled stays
            // false and no coexistence manager is created at boot.
            return;
        } else mCsmContext.setContext(mContext);

        if (null == mCsmModemMgr) {
            Log.e(TAG,"mCsmModemMgr is null");
            mLastError = CSM_ERROR_MODEM_MGR_NULL;
            return;
        } else mCsmModemMgr.setContext(mContext);

        if (null == mCsmUiccMgr) {
            Log.e(TAG,"mCsmUiccMgr is null");
            mLastError = CSM_ERROR_UICC_MGR_NULL;
            return;
        }

        //check coex property value to know if coex manager should be instantiated
        //(it is instantiated once boot is completed)
        mCoexState = SystemProperties.get(COEX_ENABLE_PROP);
        // Only the exact text 1, ignoring surrounding whitespace, enables coexistence; for example
        // " 1 " enables it, while "true" or "2" leaves it disabled.
        if (mCoexState.trim().equals("1")) {
            mCoexEnabled = true;
        }
    }

    /**
     * Performs the setup that waits for boot completion: the coexistence manager, pending intents
     * and the AT sender.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {

                //instanciate coexistence manager
                if (mCoexEnabled) {
                    if (DEBUG) Log.d(TAG, "CsmCoex is enabled (" + mCoexState + ")");
                    // A null result only records CSM_ERROR_COEX_MGR_NULL in the shared error, and
                    // getWifiSafeChannelBitmap then keeps returning 0.
                    mCsmCoexMgr = CsmCoexMgr.getInstance(mContext);
                    if (null == mCsmCoexMgr) {
                        Log.e(TAG,"mCsmCoexcMgr is null");
                        mLastError = CSM_ERROR_COEX_MGR_NULL;
                    }
                } else {
                    if (DEBUG) Log.d(TAG, "CsmCoex is disabled (" + mCoexState + ")" +
                            " or already instanciated");
                }

                //Handle intent that have been fired before manager initialisation
                if(DEBUG) Log.d(TAG, "Boot Completed - Broadcasting pending intents");
                // Intents queued before the manager was ready are sent now that boot has
                // completed.
                CsmUtil.csmBroadcastPendingIntents();

                // Initialize AT sender
                mAtMgr = CsmATCmdMgr.getInstance(mContext);
                if (null != mAtMgr) {
                    // ATSender is an inner class of CsmATCmdMgr, so each sender is tied to the
                    // mAtMgr instance that created it.
                    mAtSender = mAtMgr.new ATSender();
                }
            }
        }
    };

    /**
     * Returns false for any other UID and records CSM_ERROR_UID_NOT_AUTHORIZED, so each caller
     * only needs to return its own failure value.
     */
    private boolean csmIsAllowedUid(int uid) {
        if (DEBUG) Log.d(TAG, "Checking UID: " + uid);
        //Only allow SYSTEM_UID, NFC_UID, WIFI_UID
        if ( (uid != Process.SYSTEM_UID) &&
             (uid != Process.NFC_UID) &&
             (uid != Process.WIFI_UID) ) {
            Log.e(TAG, "Only SYSTEM_UID or NFC_UID or WIFI_UID can access this service");
            mLastError = CSM_ERROR_UID_NOT_AUTHORIZED;
            return false;
        }
        return true;
    }

    @Override
    public void csmRegisterCallback(int type, IBinder callback) throws RemoteException {
        // Reset first so that a successful call does not leave a stale code from an earlier call.
        mLastError = CSM_ERROR_NONE;

        // Check if requester is authorized to access the service
        int callingUid = Binder.getCallingUid();
        if (DEBUG) Log.d(TAG, "csmRegisterCallback - calling UID is: " + callingUid);
        if (!csmIsAllowedUid(callingUid)) {
            return;
        }

        // Interface use to broadcast notifications to the client
        ICsmModemMgrListener modemListener = null;
        if (DEBUG) Log.d(TAG, "csmRegisterCallback type: " + type);

        switch (type) {
            case CSM_MODEM_CALLBACK:
                if (DEBUG) Log.d(TAG, "Registering modem manager callbacks");
                // asInterface returns the local stub when the callback lives in this process and a
                // Proxy otherwise; a null binder yields a null listener, which is still passed to
                // addClient.
                modemListener = ICsmModemMgrListener.Stub.asInterface(callback);
                if (null != mCsmModemMgr) {
                    mCsmModemMgr.addClient(modemListener);
                } else {
                    mLastError = CSM_ERROR_MODEM_MGR_NULL;
                }
                break;

            // No break between the cases, so coexistence callbacks are rejected exactly like
            // unknown types.
            case CSM_COEX_CALLBACK:
            default:
                if (DEBUG) Log.d(TAG,"Not supported type");
                mLastError = CSM_ERROR_UNSUPPORTED_TYPE;
                break;
        }
    }

    @Override
    public void csmUnregisterCallback(int type, IBinder callback) throws RemoteException {
        if (DEBUG) Log.d(TAG, "csmUnregisterCallback type: " + type);
       mLastError = CSM_ERROR_NONE;

        // Check if requester is authorized to access the service
        int callingUid = Binder.getCallingUid();
        if (DEBUG) Log.d(TAG, "csmUnregisterCallback - calling UID is: " + callingUid);
        if (!csmIsAllowedUid(callingUid)) {
            return;
        }

        // Interface use to broadcast notifications to the client
        ICsmModemMgrListener modemListener = null;

        switch (type) {
            case CSM_MODEM_CALLBACK:
                if (DEBUG) Log.d(TAG, "Unregistering modem manager callbacks");
                // The listener is rebuilt from the binder, so removal relies on the modem manager
                // matching it against the listener added at registration.
                modemListener = ICsmModemMgrListener.Stub.asInterface(callback);
                if (null != mCsmModemMgr) {
                    mCsmModemMgr.removeClient(modemListener);
                } else {
                    mLastError = CSM_ERROR_MODEM_MGR_NULL;
                }
                break;

            case CSM_COEX_CALLBACK:
            default:
                if (DEBUG) Log.d(TAG,"Not supported type");
                mLastError = CSM_ERROR_UNSUPPORTED_TYPE;
                break;
        }
    }

    /**
     * Records the connection id and then locks the modem; mLastError tells the caller whether the
     * lock failed.
     */
    public void csmStart(byte id) {
        if(DEBUG) Log.d(TAG, "csmStart");
        mLastError = CSM_ERROR_NONE;

        // Check if requester is authorized to access the service
        int callingUid = Binder.getCallingUid();
        if (DEBUG) Log.d(TAG, "csmStart - calling UID is: " + callingUid);
        if (!csmIsAllowedUid(callingUid)) {
            return;
        }

        // Check contexts
        if (null == mCsmContext) {
            Log.e(TAG,"mCsmContext is null");
            mLastError = CSM_ERROR_CONTEXT_NULL;
            return;
        }

        if (null == mCsmModemMgr) {
            Log.e(TAG,"mCsmModemMgr is null");
            mLastError = CSM_ERROR_MODEM_MGR_NULL;
            return;
        }

        // Add connection to context
        mCsmContext.addConnection(id);

        // Lock coresident modem
        try {
            // The id was already added above, so if locking throws, the connection stays recorded
            // until csmStop removes it.
            mCsmModemMgr.lockModem();
        } catch (CsmException e) {
            Log.e(TAG,"lockModem exception");
            mLastError = CSM_ERROR_LOCK_MODEM_EXCEPTION;
        }
    }

    /**
     * Reverses csmStart: removes the id, and the modem is unlocked only when the context reports
     * no remaining CWS radio connection.
     */
    public void csmStop(byte id) {
        mLastError = CSM_ERROR_NONE;

        // Check if requester is authorized to access the service
        int callingUid = Binder.getCallingUid();
        if (DEBUG) Log.d(TAG, "csmStop - calling UID is: " + callingUid);
        if (!csmIsAllowedUid(callingUid)) {
            return;
        }

        if (null == mCsmContext) {
            Log.e(TAG,"mCsmContext is null");
            mLastError = CSM_ERROR_CONTEXT_NULL;
            return;
        }

        if (null == mCsmModemMgr) {
            Log.e(TAG,"mCsmModemMgr is null");
            mLastError = CSM_ERROR_MODEM_MGR_NULL;
            return;
        }

        // Remove connection from context
        mCsmContext.removeConnection(id);

        // Unlock coresident modem (if no more CWS radio connections)
        if (!mCsmContext.isAnyCwsRadioConnected()) {
            if(DEBUG) Log.d(TAG, "No more radio client connected - unlock modem");
            try {
                // If unlocking throws, the id has still been removed, so a repeated stop with the
                // same id depends on how the context handles an absent id.
                mCsmModemMgr.unlockModem();
            } catch (CsmException e) {
                Log.e(TAG,"unlockModem exception");
                mLastError = CSM_ERROR_UNLOCK_MODEM_EXCEPTION;
            }
        }
    }

    /**
     * Returns true on every failure path (unauthorized caller, missing manager, exception), so
     * callers must check getLastError to tell a real USIM from a failure.
     */
    public boolean uiccIsUsim() {
        mLastError = CSM_ERROR_NONE;

        // Check if requester is authorized to access the service
        int callingUid = Binder.getCallingUid();
        if (DEBUG) Log.d(TAG, "uiccIsUsim - calling UID is: " + callingUid);
        if (!csmIsAllowedUid(callingUid)) {
            return true;
        }

        if (null == mCsmUiccMgr) {
            Log.e(TAG,"mCsmUiccMgr is null");
            mLastError = CSM_ERROR_UICC_MGR_NULL;
            return true;
        }
        try {
            return mCsmUiccMgr.isUsim();
        } catch (CsmException e) {
            Log.e(TAG,"isUsim exception");
            mLastError = CSM_ERROR_IS_USIM_EXCEPTION;
            return true;
        }
    }

    /**
     * Opens the UICC channel identified by id; later APDU, read and select calls use the same id.
     */
    public void uiccBeginTransaction(byte id) {
        mLastError = CSM_ERROR_NONE;

        // Check if requester is authorized to access the service
        int callingUid = Binder.getCallingUid();
        if (DEBUG) Log.d(TAG, "uiccBeginTransaction - calling UID is: " + callingUid);
        if (!csmIsAllowedUid(callingUid)) {
            return;
        }

        if (null == mCsmUiccMgr) {
            Log.e(TAG,"mCsmUiccMgr is null");
            mLastError = CSM_ERROR_UICC_MGR_NULL;
            return;
        }
        try {
            mCsmUiccMgr.openChannel(id);
        } catch (CsmException e) {
            Log.e(TAG,"openChannel exception");
            mLastError = CSM_ERROR_OPEN_CHANNEL_EXCEPTION;
        }
    }

    /**
     * Closes the channel opened by uiccBeginTransaction for the same id.
     */
    public void uiccEndTransaction(byte id) {
        mLastError = CSM_ERROR_NONE;

        // Check if requester is authorized to access the service
        int callingUid = Binder.getCallingUid();
        if (DEBUG) Log.d(TAG, "uiccEndTransaction - calling UID is: " + callingUid);
        if (!csmIsAllowedUid(callingUid)) {
            return;
        }

        if (null == mCsmUiccMgr) {
            Log.e(TAG,"mCsmUiccMgr is null");
            mLastError = CSM_ERROR_UICC_MGR_NULL;
            return;
        }
        try {
          mCsmUiccMgr.closeChannel(id);
        } catch (CsmException e) {
            Log.e(TAG,"closeChannel exception");
            mLastError = CSM_ERROR_CLOSE_CHANNEL_EXCEPTION;
        }
    }

    /**
     * The instruction, the three parameters and the command bytes are passed through unchanged;
     * null is returned on rejection, missing manager or exception, and mLastError tells which.
     */
    public String uiccTransmitAPDU(byte id, int inst, int p1, int p2, int p3, byte[] command) {
        mLastError = CSM_ERROR_NONE;

        // Check if requester is authorized to access the service
        int callingUid = Binder.getCallingUid();
        if (DEBUG) Log.d(TAG, "uiccTransmitAPDU - calling UID is: " + callingUid);
        if (!csmIsAllowedUid(callingUid)) {
            return null;
        }

        if (null == mCsmUiccMgr) {
            Log.e(TAG,"mCsmUiccMgr is null");
            mLastError = CSM_ERROR_UICC_MGR_NULL;
            return null;
        }
        try {
            return mCsmUiccMgr.transmitAPDU(id, inst, p1, p2, p3, command);
        } catch (CsmException e) {
            Log.e(TAG,"transmitAPDU exception");
            mLastError = CSM_ERROR_TRANSMIT_APDU_EXCEPTION;
        }
        return null;
    }

    /**
     * Returns null on rejection, missing manager or exception, with the cause in mLastError.
     */
    public byte[] uiccReadBinary(byte id) {
        mLastError = CSM_ERROR_NONE;

        // Check if requester is authorized to access the service
        int callingUid = Binder.getCallingUid();
        if (DEBUG) Log.d(TAG, "uiccReadBinary - calling UID is: " + callingUid);
        if (!csmIsAllowedUid(callingUid)) {
            return null;
        }

        if (null == mCsmUiccMgr) {
            Log.e(TAG,"mCsmUiccMgr is null");
            mLastError = CSM_ERROR_UICC_MGR_NULL;
            return null;
        }
        try {
            return mCsmUiccMgr.readBinary(id);
        } catch (CsmException e) {
            Log.e(TAG,"readBinary exception");
            mLastError = CSM_ERROR_READ_BYNARY_EXCEPTION;
        }
        return null;
    }

    /**
     * false is also the failure value, so a false result is a real selection outcome only when
     * getLastError is CSM_ERROR_NONE.
     */
    public boolean uiccSelectEf(byte id, byte[] path) {
        mLastError = CSM_ERROR_NONE;

        // Check if requester is authorized to access the service
        int callingUid = Binder.getCallingUid();
        if (DEBUG) Log.d(TAG, "uiccSelectEf - calling UID is: " + callingUid);
        if (!csmIsAllowedUid(callingUid)) {
            return false;
        }

        if (null == mCsmUiccMgr) {
            Log.e(TAG,"mCsmUiccMgr is null");
            mLastError = CSM_ERROR_UICC_MGR_NULL;
            return false;
        }
        try {
            return mCsmUiccMgr.selectEf(id, path);
        } catch (CsmException e) {
            Log.e(TAG,"selectEf exception");
            mLastError = CSM_ERROR_SELECT_EF_EXCEPTION;
        }

        return false;
    }

    /**
     * The same false-on-failure rule applies: check getLastError before treating false as a
     * selection result.
     */
    public boolean uiccSelectAid(byte id, byte[] aid) {
        mLastError = CSM_ERROR_NONE;

        // Check if requester is authorized to access the service
        int callingUid = Binder.getCallingUid();
        if (DEBUG) Log.d(TAG, "uiccSelectAid - calling UID is: " + callingUid);
        if (!csmIsAllowedUid(callingUid)) {
            return false;
        }

        if (null == mCsmUiccMgr) {
            Log.e(TAG,"mCsmUiccMgr is null");
            mLastError = CSM_ERROR_UICC_MGR_NULL;
            return false;
        }
        try {
            return mCsmUiccMgr.selectAid(id, aid);
        } catch (CsmException e) {
            Log.e(TAG,"selectAid exception");
            mLastError = CSM_ERROR_SELECT_AID_EXCEPTION;
        }

        return false;
    }

    /**
     * Get channel bitmap indicating the safe channels for WIFI.
     *
     * @return bitmap for wifi safe channels
     */
    public int getWifiSafeChannelBitmap() {
        // Check if requester is authorized to access the service
        int callingUid = Binder.getCallingUid();
        if (DEBUG) Log.d(TAG, "getWifiSafeChannelBitmap - calling UID is: " + callingUid);
        if (!csmIsAllowedUid(callingUid)) {
            return 0;
        }

        // The coexistence manager exists only after boot completed with coexistence enabled, so 0
        // is returned before then or when it is disabled; mLastError is not reset here, so it may
        // still hold an earlier call's code.
        if(mCsmCoexMgr == null) return 0;
        else return mCsmCoexMgr.getWifiSafeChannelBitmap();
    }

    @Override
    public String atSendCmd(String command) {
        mLastError = CSM_ERROR_NONE;

        if (DEBUG) Log.d(TAG, "atSendCmd - command: " + command);

        // Check if requester is authorized to access the service
        int callingUid = Binder.getCallingUid();
        if (DEBUG) Log.d(TAG, "atSendCmd - calling UID is: " + callingUid);
        if (!csmIsAllowedUid(callingUid)) {
            return null;
        }

        // The sender check comes before the null-command check, so a null command sent before boot
        // completed reports CSM_ERROR_AT_SENDER_NOT_AVAILABLE rather than
        // CSM_ERROR_INVALID_PARAMETER.
        if (null == mAtSender) {
            Log.e(TAG, "atSendCmd - AT sender not available");
            mLastError = CSM_ERROR_AT_SENDER_NOT_AVAILABLE;
            return null;
        }

        if (null == command) {
            Log.e(TAG, "atSendCmd - wrong AT command");
            mLastError = CSM_ERROR_INVALID_PARAMETER;
            return null;
        }

        // The sender's response is returned as-is and mLastError stays CSM_ERROR_NONE, so any
        // failure reported by the sender shows up only in the returned text.
        String response = mAtSender.SendCmd(command);
        if (DEBUG) Log.d(TAG, "atSendCmd - response: " + response);
        return response;
    }

    /**
     * Get last error code.
     *
     * @return last error in case of failure or CSM_ERROR_NONE
     */
    public int getLastError() {
        // No UID check here: any caller can read the shared code, which reflects the most recent
        // call from any client.
        return mLastError;
    }
}
