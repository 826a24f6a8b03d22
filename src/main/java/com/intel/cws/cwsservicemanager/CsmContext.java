/*
 * Tracks which radios are connected as bit flags in a single byte held by a singleton, and
 * announces every change with a broadcast intent. addConnection and removeConnection set or clear
 * bits and then send the new mask as an extra, but only after setContext has supplied a Context.
 * Queries and updates synchronize on the instance, so each broadcast carries the mask produced by
 * that change.
 */
package com.intel.cws.cwsservicemanager;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class CsmContext {

    private static final String TAG = "CWS_SERVICE_MGR";

    private static final boolean DEBUG = Log.isLoggable(TAG,
            Log.DEBUG);

    /**
     * Bit mask of the CSM_ID_* flags, e.g. WIFI plus BT gives 1 | 4 = 5.
     */
    private byte mConnectionState = 0;

    /**
     * Each id is a distinct power of two, so ids can be combined with OR and passed together to
     * addConnection or removeConnection.
     */
    public static final byte CSM_ID_WIFI = 1;
    public static final byte CSM_ID_GPS = 2;
    public static final byte CSM_ID_BT = 4;
    public static final byte CSM_ID_NFC = 8;
    public static final byte CSM_ID_MODEM = 16;
    public static final byte CSM_ID_WIFI_OFFLOAD = 32;

    public static final String CSM_CONNECTION_UPDATE_INTENT = "CSM Connection Update Intent";
    public static final String CSM_CONNECTION_CHANGED = "CSM Connections Changed";

    private static CsmContext mInstance;
    private static Context mContext;

    private CsmContext() {
        if (DEBUG) Log.d(TAG, "Creating CsmContext");
    }

    public static CsmContext getInstance() {
        if (null == mInstance) {
            mInstance = new CsmContext();
        }

        return mInstance;
    }
    
    /**
     * Until this is called, changes to the mask are not broadcast.
     */
    public void setContext(Context context) {
        mContext = context;
    }

    public synchronized boolean isWifiConnected() {
        if (0 != (mConnectionState & CSM_ID_WIFI)) {
            return true;
        } else {
            return false;
        }
    }

    public synchronized boolean isGpsConnected() {
        if (0 != (mConnectionState & CSM_ID_GPS)) {
            return true;
        } else {
            return false;
        }
    }

    public synchronized boolean isBtConnected() {
        if (0 != (mConnectionState & CSM_ID_BT)) {
            return true;
        } else {
            return false;
        }
    }

    public synchronized boolean isNfcConnected() {
        if (0 != (mConnectionState & CSM_ID_NFC)) {
            return true;
        } else {
            return false;
        }
    }

    public synchronized boolean isModemAvailable() {
        if (0 != (mConnectionState & CSM_ID_MODEM)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Ignores only the modem bit: mask 16 gives false, while 17 (modem plus WIFI) or 32
     * (WIFI_OFFLOAD) gives true.
     */
    public synchronized boolean isAnyCwsRadioConnected() {
        if (0 != (mConnectionState & ~CSM_ID_MODEM)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * A bit that is already set leaves the mask unchanged, but the broadcast is still sent.
     */
    public synchronized void addConnection(byte id) {
        mConnectionState |= id;
        
        notifyConnectionChange();
    }

    public synchronized void removeConnection(byte id) {
        // Clears the given bits, e.g. mask 21 with id 16 becomes 21 & ~16 = 5.
        mConnectionState &= ~id;
        
        notifyConnectionChange();
    }

    private void notifyConnectionChange() {
        
        Intent i = new Intent();
        i.setAction(CSM_CONNECTION_UPDATE_INTENT);
        // The extra is the byte mask itself, so receivers decode it with the CSM_ID_* flags.
        i.putExtra(CSM_CONNECTION_CHANGED, mConnectionState);
        
        if (null != mContext) {
            CsmUtil.csmBroadcastIntent(i, mContext);
        }
    }

}
