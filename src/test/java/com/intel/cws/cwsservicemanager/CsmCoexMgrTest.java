package com.intel.cws.cwsservicemanager;

import static com.intel.cws.cwsservicemanager.TestPlatform.broadcast;
import static com.intel.cws.cwsservicemanager.TestPlatform.sent;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Bundle;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class CsmCoexMgrTest {
    // LTE active; Wi-Fi safe from 2440 to 2495 MHz, BT from 2402 to 2480 MHz
    private static final String REPORT = "+XNRTCWSI: 1,2440,2495,2402,2480,-1,-1,-1";
    // channels 1 to 8 to be avoided: their 20 MHz reach below 2440 MHz
    private static final int BAND_7_BITMAP = 0xff;

    private ICwsServiceMgr mService;

    /**
     * Boots a fresh service with coexistence on and the given modem band. It then starts each
     * radio and idles the looper, so the start effects finish before the test goes on.
     */
    private void start(String band, byte... radios) throws Exception {
        mService = TestPlatform.startAndBoot(true, true, band);
        for (byte radio : radios) {
            mService.csmStart(radio);
        }
        ShadowLooper.idleMainLooper();
    }

    private static void report(String coexInfo) {
        broadcast(new Intent("intel.intent.action.ACTION_COEX_INFO").putExtra("CoexInfo", coexInfo));
    }

    /**
     * Takes the newest intent of the action. It throws an index error if the service sent none,
     * which fails the test.
     */
    private static Bundle lastBundle(String action) {
        List<Intent> intents = sent(action);
        return intents.get(intents.size() - 1).getBundleExtra(CsmCoexMgr.COEX_SAFECHANNELS_EXTRA);
    }

    /**
     * The driver calls are expected as a pair, the RT coexistence mode and then the safe channels.
     * The two newest log lines are joined with "; " to compare them at once. The log needs at
     * least two entries.
     */
    private static String lastDriverCall() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("WifiManager");
        return logs.get(logs.size() - 2).msg + "; " + logs.get(logs.size() - 1).msg;
    }

    @Test
    public void band7ReportGivesTheWifiSafeChannels() throws Exception {
        start("BAND_LTE_7", CsmContext.CSM_ID_WIFI);
        report(REPORT);

        assertEquals(BAND_7_BITMAP, mService.getWifiSafeChannelBitmap());
        assertEquals(BAND_7_BITMAP,
                lastBundle(CsmCoexMgr.ACTION_COEX_SAFECHANNELS_INFO_WF).getInt("CoexSafechannelsWifi"));
        Bundle bt = lastBundle(CsmCoexMgr.ACTION_COEX_SAFECHANNELS_INFO);
        assertEquals(Arrays.asList(2402, 2480),
                Arrays.asList(bt.getInt("CoexMinFreqBt"), bt.getInt("CoexMaxFreqBt")));
        // 255 is the decimal form of 0xff. RT coexistence stays disabled because no Wi-Fi
        // connection exists yet.
        assertEquals("setRTCoexMode enable: 0 safe channels: 255; setSafeChannel: 255",
                lastDriverCall());
        // NRT reporting on, Wi-Fi active and safe
        assertEquals("+XNRTCWS: 1,1,1,0,0,0", mService.atSendCmd("AT+XNRTCWS?"));
    }

    @Test
    public void withoutBand7AllChannelsAreSafe() throws Exception {
        // A band other than 7 makes every channel safe, so the same report gives a bitmap of 0.
        start("BAND_LTE_3", CsmContext.CSM_ID_WIFI, CsmContext.CSM_ID_BT);
        report(REPORT);

        assertEquals(0, mService.getWifiSafeChannelBitmap());
        assertEquals(0,
                lastBundle(CsmCoexMgr.ACTION_COEX_SAFECHANNELS_INFO_WF).getInt("CoexSafechannelsWifi"));
        // Only RT control intents that carry a state extra are counted. The set must hold OFF
        // alone, so any other state in any of them fails the test.
        Set<Integer> rtStates = new HashSet<Integer>();
        for (Intent rt : sent(CsmCoexMgr.ACTION_COEX_RT_CONTROL)) {
            if (rt.hasExtra(CsmCoexMgr.COEX_RT_EXTRA_STATE)) {
                rtStates.add(rt.getIntExtra(CsmCoexMgr.COEX_RT_EXTRA_STATE, -1));
            }
        }
        assertEquals(Set.of(CsmCoexMgr.COEX_RT_STATE_OFF), rtStates);
        assertEquals("setRTCoexMode enable: 0 safe channels: 0; setSafeChannel: 0",
                lastDriverCall());
        assertEquals("+XNRTCWS: 1,1,1,0,1,1", mService.atSendCmd("AT+XNRTCWS?"));
    }

    @Test
    public void withoutRtCoexTheWifiBandwidthKeepsItsField() throws Exception {
        // Set before `start`, so the fresh managers see RT coexistence disabled.
        ShadowSystemProperties.override("persist.service.cwsmgr.nortcoex", "1");
        start("BAND_LTE_3", CsmContext.CSM_ID_WIFI, CsmContext.CSM_ID_BT);
        // another client left the modem at 40 MHz
        mService.atSendCmd("AT+XNRTCWS=2,,,1");
        report(REPORT);

        // NRT reporting on, Wi-Fi active at 20 MHz, BT active
        assertEquals("+XNRTCWS: 1,1,0,0,1,0", mService.atSendCmd("AT+XNRTCWS?"));
    }

    @Test
    public void reportsWithoutLteOrWithoutAllParametersChangeNothingUnsafe() throws Exception {
        start("BAND_LTE_7", CsmContext.CSM_ID_WIFI);
        report(REPORT);
        // This report moves the Wi-Fi lower bound to 2401 MHz and leaves out the last three
        // fields. The bitmap must stay at 0xff, so an incomplete report is not applied.
        report("+XNRTCWSI: 1,2401,2495,2402,2480");
        assertEquals(BAND_7_BITMAP, mService.getWifiSafeChannelBitmap());

        // A report with LTE inactive must clear the bitmap back to 0.
        report("+XNRTCWSI: 0,-1,-1,-1,-1,-1,-1,-1");
        assertEquals(0, mService.getWifiSafeChannelBitmap());
    }

    @Test
    public void configurationWaitsForTheModem() throws Exception {
        start("BAND_LTE_7", CsmContext.CSM_ID_WIFI);
        // Taking the modem down first means the report below arrives while the modem is
        // unavailable; the bitmap stays 0 until the modem is back up.
        CsmModemMgr.getInstance().onModemDown();
        ShadowLooper.idleMainLooper();
        report(REPORT);
        assertEquals(0, mService.getWifiSafeChannelBitmap());

        // Bringing the modem back up applies the held report, without it being sent again.
        CsmModemMgr.getInstance().onModemUp();
        ShadowLooper.idleMainLooper();
        assertEquals(BAND_7_BITMAP, mService.getWifiSafeChannelBitmap());
    }

    @Test
    public void connectionOnAnUnsafeChannelTurnsRtCoexOn() throws Exception {
        start("BAND_LTE_7", CsmContext.CSM_ID_WIFI);
        report(REPORT);
        NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                1, 0, true, NetworkInfo.State.CONNECTED);

        ScanResult ap = new ScanResult();
        ap.BSSID = "00:11:22:33:44:55";
        ap.frequency = 2412; // channel 1, unsafe
        WifiManager wifi = (WifiManager) TestPlatform.app.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setScanResults(Arrays.asList(ap));
        broadcast(new Intent("android.net.wifi.STATE_CHANGE")
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, connected)
                .putExtra(WifiManager.EXTRA_BSSID, ap.BSSID));
        // Connecting on channel 1, inside the unsafe 0xff set, enables RT coexistence and keeps
        // the same safe channels.
        assertEquals("setRTCoexMode enable: 1 safe channels: 255; setSafeChannel: 255",
                lastDriverCall());

        WifiP2pGroup group = new WifiP2pGroup();
        group.setFrequency(2462); // channel 11, safe
        broadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, connected)
                .putExtra(WifiP2pManager.EXTRA_WIFI_P2P_GROUP, group));
        // After the Wi-Fi Direct group connects on channel 11, outside the unsafe set, the
        // expected driver call disables RT coexistence again.
        assertEquals("setRTCoexMode enable: 0 safe channels: 255; setSafeChannel: 255",
                lastDriverCall());
        assertEquals("+XNRTCWS: 1,1,1,0,0,0", mService.atSendCmd("AT+XNRTCWS?"));
    }
}
