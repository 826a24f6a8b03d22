package com.intel.cws.cwsservicemanager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Process;

import com.android.internal.telephony.ITelephony;
import com.android.internal.telephony.SimCardStandIn;
import com.intel.internal.telephony.OemTelephony.IOemTelephony;
import com.intel.internal.telephony.OemTelephony.ModemStandIn;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSystemProperties;

/**
 * The run: plays the platform (property, modem, SIM, boot, Wi-Fi) and a client of the service,
 * and prints each call with its result and each broadcast that the service sent.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class CwsServiceMgrExample {

    /**
     * Channel number used for the whole UICC transaction below.
     */
    private static final byte APP_ID = 0x01;
    private static final String AID = "A0000000871002";
    private static final String EF_PATH = "6F07";
    private static final String EF_CONTENT = "0849021032547698";

    private ICwsServiceMgr mService;
    private Application mApp;
    /**
     * Index of the first entry in the application's recorded broadcast list that has not been
     * printed yet.
     */
    private int mBroadcastsShown;

    @Test
    public void run() throws Exception {
        // Platform: coexistence on, a 3G card with one application and one file, LTE band 7
        ShadowSystemProperties.override("persist.service.cwsmgr.coex", "1");
        ShadowServiceManager.addBinderService("oemtelephony", IOemTelephony.class,
                new ModemStandIn(true, "7", "BAND_LTE_7"));
        ShadowServiceManager.addBinderService("phone", ITelephony.class,
                new SimCardStandIn(true, Map.of(AID, "", EF_PATH, EF_CONTENT)));
        mApp = RuntimeEnvironment.getApplication();
        mService = ICwsServiceMgr.Stub.asInterface(CwsServiceMgr.getInstance(mApp));
        // The calling UID is set to system so that the calls below are served; an application UID
        // is refused, as shown further down.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);

        // The anonymous stub prints each modem status callback as it arrives, so callback lines
        // appear in the trace between the calls that cause them.
        ICsmModemMgrListener listener = new ICsmModemMgrListener.Stub() {
            public void mmgrClbkModemAvailable() {
                System.out.println("  client hears: mmgrClbkModemAvailable()");
            }

            public void mmgrClbkModemUnavailable(int reason) {
                System.out.println("  client hears: mmgrClbkModemUnavailable(" + reason + ")");
            }
        };
        mService.csmRegisterCallback(CwsServiceMgr.CSM_MODEM_CALLBACK, listener.asBinder());
        show("csmRegisterCallback(CSM_MODEM_CALLBACK)");
        // Before BOOT_COMPLETED the service has no AT sender; CwsServiceMgrTest expects null here,
        // with `CSM_ERROR_AT_SENDER_NOT_AVAILABLE`.
        show("atSendCmd(\"AT+XUICC?\") before boot", mService.atSendCmd("AT+XUICC?"));

        platform("BOOT_COMPLETED", new Intent(Intent.ACTION_BOOT_COMPLETED));
        platform("SIM LOADED", new Intent("android.intent.action.SIM_STATE_CHANGED")
                .putExtra("ss", "LOADED"));

        // Starting the first radio is what CsmModemMgrTest expects to make the listener hear
        // "available". `show` idles the looper first, so that line is printed before this call's
        // own line.
        mService.csmStart(CsmContext.CSM_ID_WIFI);
        show("csmStart(CSM_ID_WIFI)");
        show("uiccIsUsim()", mService.uiccIsUsim());

        // Clears the log so that `printLogs` below lists only the SIM traffic of this transaction.
        ShadowLog.clear();
        mService.uiccBeginTransaction(APP_ID);
        show("uiccBeginTransaction(1)");
        show("uiccSelectAid(1, " + AID + ")",
                mService.uiccSelectAid(APP_ID, CsmUtil.hexStringToByteArray(AID)));
        show("uiccSelectEf(1, " + EF_PATH + ")",
                mService.uiccSelectEf(APP_ID, CsmUtil.hexStringToByteArray(EF_PATH)));
        show("uiccReadBinary(1)", CsmUtil.byteArrayToHexString(mService.uiccReadBinary(APP_ID)));
        // Sends instruction 0xB0 with zero parameters and no data. The result is the raw answer as
        // a hex string, while `uiccReadBinary` returns bytes.
        show("uiccTransmitAPDU(1, READ BINARY)",
                mService.uiccTransmitAPDU(APP_ID, 0xB0, 0, 0, 0, null));
        // The card holds no such application; the UICC tests expect an unknown AID to select as
        // false without setting an error.
        show("uiccSelectAid(1, A0000000000000)",
                mService.uiccSelectAid(APP_ID, CsmUtil.hexStringToByteArray("A0000000000000")));
        mService.uiccEndTransaction(APP_ID);
        show("uiccEndTransaction(1)");
        printLogs("SimCardStandIn", "SIM received");

        show("atSendCmd(\"AT+XUICC?\")", mService.atSendCmd("AT+XUICC?"));
        show("atSendCmd(\"AT+CGMI\")", mService.atSendCmd("AT+CGMI"));
        // A null command comes back as null; CwsServiceMgrTest expects
        // `CSM_ERROR_INVALID_PARAMETER` for it.
        show("atSendCmd(null)", mService.atSendCmd(null));

        platform("+XNRTCWSI report (LTE active, Wi-Fi safe 2440-2495 MHz, BT safe 2402-2480 MHz)",
                new Intent("intel.intent.action.ACTION_COEX_INFO")
                        .putExtra("CoexInfo", "+XNRTCWSI: 1,2440,2495,2402,2480,-1,-1,-1"));
        show("getWifiSafeChannelBitmap()",
                "0x" + Integer.toHexString(mService.getWifiSafeChannelBitmap()));
        show("atSendCmd(\"AT+XNRTCWS?\")", mService.atSendCmd("AT+XNRTCWS?"));

        // The connect broadcast below carries only the BSSID. This scan list is the only place the
        // 2412 MHz frequency of that access point is given.
        ScanResult ap = new ScanResult();
        ap.BSSID = "00:11:22:33:44:55";
        ap.frequency = 2412;
        shadowOf((WifiManager) mApp.getSystemService(Context.WIFI_SERVICE))
                .setScanResults(Arrays.asList(ap));
        // Cleared so that `printLogs("WifiManager", ...)` shows only the driver calls this
        // connection triggers.
        ShadowLog.clear();
        NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                1, 0, true, NetworkInfo.State.CONNECTED);
        platform("Wi-Fi connected to " + ap.BSSID + " on 2412 MHz (channel 1)",
                new Intent("android.net.wifi.STATE_CHANGE")
                        .putExtra(WifiManager.EXTRA_NETWORK_INFO, connected)
                        .putExtra(WifiManager.EXTRA_BSSID, ap.BSSID));
        printLogs("WifiManager", "Wi-Fi driver");
        show("atSendCmd(\"AT+XNRTCWS?\")", mService.atSendCmd("AT+XNRTCWS?"));

        ShadowBinder.setCallingUid(Process.FIRST_APPLICATION_UID);
        // An application UID is refused, so this prints null with `CSM_ERROR_UID_NOT_AUTHORIZED`.
        // The UID is set back to system right after, so the remaining calls are served.
        show("atSendCmd(\"AT+XUICC?\") from UID " + Process.FIRST_APPLICATION_UID,
                mService.atSendCmd("AT+XUICC?"));
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);

        // Wi-Fi is the only radio started, so this is the last stop. CsmModemMgrTest expects the
        // last stop to tell the still-registered listener "unavailable 5".
        mService.csmStop(CsmContext.CSM_ID_WIFI);
        show("csmStop(CSM_ID_WIFI)");
        mService.csmUnregisterCallback(CwsServiceMgr.CSM_MODEM_CALLBACK, listener.asBinder());
        show("csmUnregisterCallback(CSM_MODEM_CALLBACK)");
    }

    /**
     * Prints every entry logged under `tag` since the last `ShadowLog.clear`, prefixed with the
     * role named in `who`.
     */
    private static void printLogs(String tag, String who) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            System.out.println("  " + who + ": " + item.msg);
        }
    }

    /**
     * Robolectric records the test's own broadcast in the same list as the service's. The counter
     * is stepped past it so that only intents the service sent are printed as service broadcasts.
     * Idling the looper lets the receivers run before the print.
     */
    private void platform(String event, Intent intent) {
        System.out.println("platform: " + event);
        mApp.sendBroadcast(intent);
        mBroadcastsShown++;
        ShadowLooper.idleMainLooper();
        showBroadcasts();
    }

    private void show(String call) throws Exception {
        show(call, "(void)");
    }

    /**
     * The looper is idled before printing, so queued callbacks and broadcasts caused by the call
     * appear in order. `getLastError` is read after the call it reports on.
     */
    private void show(String call, Object result) throws Exception {
        ShadowLooper.idleMainLooper();
        System.out.println(call + " -> " + result + "  [getLastError " + mService.getLastError()
                + "]");
        showBroadcasts();
    }

    // Every broadcast that the service sent since the last call
    private void showBroadcasts() {
        List<Intent> sent = shadowOf(mApp).getBroadcastIntents();
        // Works as a cursor because the recorded list only grows; each intent from the index
        // onward is printed once, and the index ends at the list size.
        for (; mBroadcastsShown < sent.size(); mBroadcastsShown++) {
            Intent intent = sent.get(mBroadcastsShown);
            System.out.println("  service broadcast: " + intent.getAction() + " "
                    + (intent.getExtras() == null ? "" : intent.getExtras()));
        }
    }
}
