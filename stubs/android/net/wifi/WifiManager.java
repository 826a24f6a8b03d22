// Stand-in for the platform's Wi-Fi manager, whose framework adds the coexistence calls
// setRTCoexMode and setSafeChannel to stock Android's WifiManager. Those two stand for the Wi-Fi
// driver: they log what they are given and report success.
package android.net.wifi;

import android.content.Context;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import java.util.List;

public class WifiManager {
    private static final String TAG = "WifiManager";

    public static final String EXTRA_NETWORK_INFO = "networkInfo";
    public static final String EXTRA_BSSID = "bssid";

    private final Context mContext;
    private final IWifiManager mService;

    /**
     * The looper is dropped here, while stock Android's WifiManager keeps it to deliver its
     * callbacks.
     */
    public WifiManager(Context context, IWifiManager service, Looper looper) {
        mContext = context;
        mService = service;
    }

    public List<ScanResult> getScanResults() {
        try {
            return mService.getScanResults(mContext.getOpPackageName(),
                    mContext.getAttributionTag()).getList();
        } catch (RemoteException e) {
            throw e.rethrowFromSystemServer();
        }
    }

    /**
     * @param enable 1 turns real-time coexistence protection on, 0 off
     * @param safeChannels bitmap of the Wi-Fi channels to avoid
     */
    public boolean setRTCoexMode(int enable, int safeChannels) {
        Log.i(TAG, "setRTCoexMode enable: " + enable + " safe channels: " + safeChannels);
        return true;
    }

    public boolean setSafeChannel(int safeChannel) {
        Log.i(TAG, "setSafeChannel: " + safeChannel);
        return true;
    }
}
