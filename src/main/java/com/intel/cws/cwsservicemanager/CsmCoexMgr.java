/*
 * Tracks LTE, Wifi and Bluetooth coexistence state and keeps the modem, the Wifi driver and
 * listening applications in step with it. A singleton, built on the first getInstance call with a
 * non-null context, registers a broadcast receiver whose onReceive handler drives everything.
 * Modem reports arrive as text and are parsed into mNRTInfo, while client state and Wifi or P2P
 * connection changes update the active-radio flags and the current Wifi channel; each path ends in
 * configureCoex or subscribeToNRTEvents. configureCoex asks the modem whether LTE band 7 is in
 * use, then either marks both radios fully safe or derives a Wifi channel bitmap and a Bluetooth
 * range from the modem report, and broadcasts them and pushes them to WifiManager.
 * subscribeToNRTEvents reads what the modem currently holds into mNRTState and sends only the AT
 * parameters that differ, and work needing the modem is deferred through mNeedConfigureCoex until
 * the modem is reported up.
 */
package com.intel.cws.cwsservicemanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNative;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Bundle;
import android.os.SystemProperties;
import android.util.Log;

import java.util.Arrays;
import java.util.BitSet;
import java.util.List;

/**
 * Implements internal CSM Coex logic.
 */

public class CsmCoexMgr {

    /**
    * Invoked during initialization to determine whether RT Coex should be used
    * The command to disable RT Coex is:
    * adb shell setprop persist.service.cwsmgr.nortcoex 1
    * (or 0 to reactivate RT Coex)
    *@hide
    */
    private static boolean mCoexDisableRT = false;
    /**
     * Read once in the constructor; only the trimmed value "1" sets mCoexDisableRT. That makes
     * setRTCoexMode return true without calling WifiManager, makes subscribeToNRTEvents leave the
     * Wifi safe-RX field empty, and makes it report the Bluetooth RT state as off.
     */
    private static final String COEX_DISABLE_RT_PROP = "persist.service.cwsmgr.nortcoex";
    /**
    * Intent broadcasted to application to indicates Coex safe channels
    * may have been updated. The bundle contains an integer representing
    * the bitmap for safe channels.
    * @hide
    */
    public static final String ACTION_COEX_SAFECHANNELS_INFO_WF =
        "intel.intent.action.ACTION_COEX_SAFECHANNELS_INFO_WF";

    /**
    * @hide
    */
    public static final String COEX_SAFECHANNELS_EXTRA = "CoexSafechannels";
    /**
     * Key inside the bundle stored under COEX_SAFECHANNELS_EXTRA; its value is a 14-bit channel
     * bitmap in which a clear bit marks a usable channel, so 0 means every channel is free.
     */
    public static final String COEX_SAFECHANNELS_WIFI_KEY = "CoexSafechannelsWifi";

    /**
    * Intent broadcasted to application to indicates Coex safe channels
    * may have been updated. The bundle contains two integers representing
    * the min and max frequencies of safe channels.
    * @hide
    */
    public static final String ACTION_COEX_SAFECHANNELS_INFO =
        "intel.intent.action.ACTION_COEX_SAFECHANNELS_INFO";

    /**
     * Bluetooth bundle keys carry the safe receive range in MHz; when band 7 is not in use they
     * carry the full 2402 to 2480 band.
     */
    public static final String COEX_SAFECHANNELS_BT_MIN_KEY = "CoexMinFreqBt";
    public static final String COEX_SAFECHANNELS_BT_MAX_KEY = "CoexMaxFreqBt";

    /**
    * Intent broadcasted to application to indicates Coex Real Time protection
    * state may have been updated. The bundle contains an integer representing
    * the state of Real Time protection.
    * @hide
    */
    public static final String COEX_RT_EXTRA_STATE = "CoexRtState";
    public static final int COEX_RT_STATE_OFF = 0;         // Real Time protection is off
    public static final int COEX_RT_STATE_ON = 1;          // Real Time protection is on
    /**
     * Broadcast with COEX_RT_EXTRA_STATE; a Bluetooth safe-RX value of IS_SAFE is reported as
     * COEX_RT_STATE_OFF, so the two scales run in opposite directions.
     */
    public static final String ACTION_COEX_RT_CONTROL =
        "intel.intent.action.ACTION_COEX_RT_CONTROL";

    //AT strings
    static final String NRT_MODEM_CMD             = "AT+XNRTCWS=";
    /**
     * Query whose reply, once "OK" is stripped, parses into "+XNRTCWS" followed by the values
     * listed under the query parameter indices.
     */
    static final String NRT_MODEM_QUERY_CMD       = "AT+XNRTCWS?";
    /**
     * Every set command starts with this prefix, and subscribeToNRTEvents appends commas so that a
     * single value lands in a chosen field. For example NRT_ENABLE_CMD + ",,,," + 1 gives
     * "AT+XNRTCWS=2,,,,1", which sets only the fifth field, the same index the query reports as
     * Bluetooth active.
     */
    static final String NRT_ENABLE_CMD            = NRT_MODEM_CMD + "2";
    static final String NRT_MODEM_URC             = "+XNRTCWSI";
    static final String NRT_MODEM_QUERY_RESP      = "+XNRTCWS";

    //AT NRT-URC values
    static final int NRT_MODEM_URC_NR_PARAMS                = 9;
    /**
     * Indices into the parsed unsolicited report, where index 0 holds the report name;
     * NRT_MODEM_URC_NR_PARAMS counts that name too, so a valid report has exactly 9 tokens with
     * values at indices 1 to 8.
     */
    static final int NRT_MODEM_URC_PARAM_LTE_ACTIVE         = 1;
    static final int NRT_MODEM_URC_PARAM_WLAN_SAFERXMIN     = 2;
    static final int NRT_MODEM_URC_PARAM_WLAN_SAFERXMAX     = 3;
    static final int NRT_MODEM_URC_PARAM_BT_SAFERXMIN       = 4;
    static final int NRT_MODEM_URC_PARAM_BT_SAFERXMAX       = 5;
    static final int NRT_MODEM_URC_PARAM_LTE_SPS_PERIOD     = 6;
    static final int NRT_MODEM_URC_PARAM_LTE_SPS_DURATION   = 7;
    static final int NRT_MODEM_URC_PARAM_LTE_SPS_INITAL_OFFSET   = 8;

    //AT NRT Query parameters
    static final int NRT_MODEM_NRT_QUERY_PARAMS             = 7;
    /**
     * Accepted token counts for the query reply, name included; the 8-token form adds the Wifi
     * centre frequency at index 7.
     */
    static final int NRT_MODEM_NRT_QUERY_PARAMS_2             = 8;  //Response Frequency received

    //AT NRT Query parameters values
    static final int NRT_MODEM_URC_PARAM_NRT_ACTIVE           = 1;
    /**
     * The set commands built in subscribeToNRTEvents use these same positions, so Wifi activity
     * goes in the second field, Wifi safe RX in the third, bandwidth in the fourth, Bluetooth
     * activity in the fifth and Bluetooth safe RX in the sixth.
     */
    static final int NRT_MODEM_URC_PARAM_WLAN_ACTIVE          = 2;
    static final int NRT_MODEM_URC_PARAM_WLAN_SAFERX         = 3;
    static final int NRT_MODEM_URC_PARAM_WLAN_BANDWIDTH         = 4;
    static final int NRT_MODEM_URC_PARAM_BT_ACTIVE            = 5;
    static final int NRT_MODEM_URC_PARAM_BT_SAFERX           = 6;
    static final int NRT_MODEM_URC_PARAM_WLAN_CENTER_FREQ         = 7; //Response Frequency received

    /**
     * Used by isLteBand7AccordingToXreg. A reply counts as band 7 only when it starts with
     * RESP_NETWORK_REGISTRATION_CMD, carries E_UTRAN_ACT at MODEM_ACT_POS and carries LTE_BAND_7
     * at MODEM_BAND_POS.
     */
    static final String READ_NETWORK_REGISTRATION_CMD     = "AT+XREG?";
    static final String RESP_NETWORK_REGISTRATION_CMD     = "+XREG";
    static final String E_UTRAN_ACT                       = "7";
    static final String LTE_BAND_7                        = "BAND_LTE_7";
    static final String MODEM_DEVICE_DIAG_METRICS         = "+XMETRIC";


    /**
     * Token positions in a parsed modem reply; callers compare position 0 against the expected
     * reply name.
     */
    static final int MODEM_CMD_POS = 0;
    static final int MODEM_ACT_POS = 3;
    static final int MODEM_BAND_POS = 4;
    /**
     * Replies are compared to MODEM_CMD_SUCCESS after trim, so only a bare "OK" counts as success;
     * getResponse returns MODEM_CMD_FAILURE until a report has arrived.
     */
    static final String MODEM_CMD_SUCCESS = "OK";
    static final String MODEM_CMD_FAILURE = "ERROR";

    //Wifi parameters
    static final int       WIFI_LOW_FREQ        = 2401;    //Low Wifi Frequency in MHz
    /**
     * Inclusive range accepted by the frequency-to-channel lookups and used as the clamp in
     * frequencyToWifiChannelBitmap; isLteBand7Used also treats a safe range spanning 2401 to 2495
     * as covering all of Wifi.
     */
    static final int       WIFI_HI_FREQ         = 2495;    //High Wifi Frequency in MHz
    /**
     * Fourteen channels map to bits 0 to 13 of the safe-channel bitmap, hence the 0x3fff mask;
     * WIFI_NROF_CHANS - 4 = 10 is the step that configureCoex passes to the bitmap conversion.
     */
    static final int       WIFI_NROF_CHANS      = 14;
    static final int       WIFI_LOWER_CHANNEL   = 1;
    static final int       WIFI_UPPER_CHANNEL   = 14;
    /**
     * Bitmap value meaning no channel needs to be avoided; setSafe stores it, and configureCoex
     * broadcasts it when band 7 is not in use.
     */
    static final int       WIFI_ALL_SAFECHANNELS   = 0;
    static final int       WIFI_RX_MIN = 2400;
    static final int       WIFI_RX_MAX = 2499;

    //BT parameters
    static final int       BT_LOW_FREQ       = 2402;      //Low BT Frequency in MHz
    /**
     * Full Bluetooth band edges, used by setSafe and as the safe range broadcast when band 7 is
     * not in use.
     */
    static final int       BT_HI_FREQ        = 2480;      //High BT Frequency in MHz

    /**
     * Logging tag for app
     */
    private static final String TAG = "CWS_SERVICE_MGR-CoexMgr";

    /**
     * Evaluated once at class load, so changing the log level afterwards does not turn on the
     * messages guarded by DEBUG.
     */
    private static final boolean DEBUG = Log.isLoggable(TAG, Log.DEBUG);

    /**
     * Singleton slot written by getInstance and never cleared, so the instance built from the
     * first context is the one kept.
     */
    private static CsmCoexMgr mInstance = null;

    private WifiManager mWifiManager = null;
    /**
     * Created at the end of the constructor; its constructor registers the receiver, so the
     * manager reacts to broadcasts as soon as getInstance returns.
     */
    public CoexBroadcastReceiver mCoexReceiver = null;
    public CsmATCmdMgr mATMgr  = null;
    /**
     * Parser and sender are inner instances of the shared CsmATCmdMgr; every modem exchange in
     * this class goes through mSender.SendCmd and mParser.parseString.
     */
    public CsmATCmdMgr.ATParser mParser = null;
    public CsmATCmdMgr.ATSender mSender = null;
    private Context mContext = null;
    private WifiNative mWifiNative = null;
    private String mResponse;
    /**
     * Plain int flags: mWifiActive and mBtActive are compared against IS_ENABLED, and mIsModemUp
     * against IS_UP.
     */
    private int IS_ENABLED=1;
    private int IS_DISABLED=0;
    private int IS_UP=1;
    private int IS_DOWN=0;
    /**
     * Stays down until a client-state broadcast carries the modem bit; while it is down,
     * configureCoex only sets mNeedConfigureCoex.
     */
    private int mIsModemUp = IS_DOWN;
    /**
     * Set when configureCoex was skipped because the modem was down; the client-state handler
     * replays configureCoex once the modem is up.
     */
    private boolean mNeedConfigureCoex = false;
    /**
     * Wifi safe-channel bitmap last applied or broadcast. -1 means unknown, which
     * getWifiSafeChannelBitmap reports as 0 and which the band-7 path of configureCoex treats as
     * changed.
     */
    private int mSafeChannels = -1;
    /**
     * Bluetooth safe range last broadcast; -1 in either field forces the next known range to be
     * broadcast in the band-7 path.
     */
    private int mBTSafeRxMin = -1;
    private int mBTSafeRxMax = -1;
    /**
     * Desired radio activity taken from the client-state broadcast; subscribeToNRTEvents sends
     * these values to the modem when they differ from mNRTState.
     */
    private int mWifiActive = IS_DISABLED;
    private int mBtActive = IS_DISABLED;
    /**
     * Tri-state for mWifiSafeRx and mBtSafeRx; IS_UNKNOWN suppresses the matching safe-RX command
     * in subscribeToNRTEvents and the RT mode call in configureCoex.
     */
    private int IS_SAFE = 1;
    private int IS_NOT_SAFE = 0;
    private int IS_UNKNOWN = -1;
    private int mWifiSafeRx = IS_UNKNOWN;
    private int mBtSafeRx = IS_UNKNOWN;
    /**
     * Centre frequency in MHz for each Wifi channel, indexed by channel minus one: index 5 holds
     * channel 6 at 2437, and index 13 holds channel 14 at 2484.
     */
    private int mWifiCenterFreq[] =
            { 2412, 2417, 2422, 2427, 2432, 2437, 2442, 2447, 2452, 2457, 2462, 2467, 2472, 2484 };
    static final int           WLAN_BANDWIDTH_20MHZ = 0;
    static final int           WLAN_BANDWIDTH_40MHZ = 1;
    static final int           WLAN_BANDWIDTH_80MHZ = 2;
    /**
     * Sent as the bandwidth field of the Wifi set commands; nothing shown here changes it from
     * WLAN_BANDWIDTH_20MHZ.
     */
    private int mWifiBandwidth = WLAN_BANDWIDTH_20MHZ;

    // Radio selection bits for reset() and setSafe()
    private static final int WIFI = 1;
    /**
     * WIFI is 1 and BT is 2, so WIFI_BT is 3, and passing it to reset or setSafe acts on both
     * radios.
     */
    private static final int BT   = 1 << 1;
    private static final int WIFI_BT = WIFI | BT;

    /**
     * Three-way result, so that isLteBand7Used can fall back to the modem report when the
     * registration query gives no answer.
     */
    private enum isBand7Res { BAND7, NOT_BAND7, ERROR }

    /**
     * Latest values from the modem's unsolicited report. Each field starts at -1, meaning not yet
     * reported, and doBroadcastWork overwrites a field only when the report carries something
     * other than -1.
     */
    private class NRTInfo {
        private int lteActive = -1;               //Indicates if the modem connection is LTE or 3G
        private int wlanSafeRxMin = -1;           //Min wifi safe RX  frequency in MHZ
        private int wlanSafeRxMax = -1;           //Max Wifi safe RX frequency in MHZ
        private int btSafeRxMin = -1;             //Min BT safe RX  frequency in Mhz
        private int btSafeRxMax = -1;             //Max BT  safe RX frequency in MHZ
        private int lteSpsPeriodicity = -1;       //LTE Semi-Persistent Scheduling periodicity
        private int lteSpsDuration  = -1;         //LTE Semi-Persistent Scheduling duration
        private int lteSpsInitialOffset = -1;     //LTE Semi-persistent Scheduling intial offset

        public NRTInfo()
        {
            if (DEBUG) Log.d(TAG,"NRTInfo constructor");
        }
        private void dumpValues()
        {
            Log.i(TAG,"lteActive " + lteActive);
            Log.i(TAG,"wlanSafeRxMin " + wlanSafeRxMin);
            Log.i(TAG,"wlanSafeRxMax " + wlanSafeRxMax);
            Log.i(TAG,"btSafeRxMin " + btSafeRxMin);
            Log.i(TAG,"btSafeRxMax " + btSafeRxMax);
            Log.i(TAG,"lteSpsPeriodicity " + lteSpsPeriodicity);
            Log.i(TAG,"lteSpsDuration " + lteSpsDuration);
            Log.i(TAG,"lteSpsInitialOffset " + lteSpsInitialOffset);
        }
        /**
         * Clears the frequency and scheduling fields but keeps lteActive, so the LTE-off value
         * that triggers this reset in doBroadcastWork survives it.
         */
        public void reset()
        {
            wlanSafeRxMin = -1;
            wlanSafeRxMax = -1;
            btSafeRxMin = -1;
            btSafeRxMax = -1;
            lteSpsPeriodicity = -1;
            lteSpsDuration = -1;
            lteSpsInitialOffset = -1;
        }
    }

    // Parameters currently set in the modem, as returned by the NRT query
    private class NRTState {
        /**
         * Filled by subscribeToNRTEvents from the query reply. The fields are -1 until a query
         * succeeds, so the first comparisons against the desired activity differ and those
         * commands are sent.
         */
        private int active = -1;               //NRT reporting state
        private int wlanActive = -1;           //Wifi active state
        private int wlanSafeRx = -1;           //Wifi safe RX state
        private int wlanBandwidth = -1;
        private int btActive = -1;             //BT active state
        private int btSafeRx = -1;             //BT safe RX state
        private int wlanCenterFreq = -1;

        public NRTState()
        {
            if (DEBUG) Log.d(TAG,"NRTState constructor");
        }
        private void dumpValues()
        {
            Log.i(TAG,"active " + active);
            Log.i(TAG,"wlanActive " + wlanActive);
            Log.i(TAG,"wlanSafeRx " + wlanSafeRx);
            Log.i(TAG,"wlanBandwidth " + wlanBandwidth);
            Log.i(TAG,"btActive " + btActive);
            Log.i(TAG,"btSafeRx " + btSafeRx);
            Log.i(TAG,"wlanCenterFreq " + wlanCenterFreq);
        }
    }

    private NRTInfo mNRTInfo = null;
    private NRTState mNRTState = null;

    /**
     * Reads the RT property, builds the NRT holders and AT helpers, fetches WifiManager and
     * finally builds the receiver. mContext must be set before CoexBroadcastReceiver is built
     * because its constructor registers with it. A failed WifiManager lookup is only logged, since
     * setRTCoexMode and setSafeChannel retry it.
     */
    private CsmCoexMgr(Context context) {
        if (DEBUG) Log.d(TAG, "CsmCoexMgr constructor");
        String coexRTState = SystemProperties.get(COEX_DISABLE_RT_PROP);
        if (coexRTState.trim().equals("1"))
            mCoexDisableRT = true;
        mNRTInfo = new NRTInfo();
        mNRTState = new NRTState();
        mContext = context;

        mATMgr = CsmATCmdMgr.getInstance(mContext);
        mParser = mATMgr.new ATParser();
        mSender = mATMgr.new ATSender();

        if (null != mContext)
        {
            try
            {
                mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
                if (mWifiManager == null) {
                    if (DEBUG) Log.d(TAG, "CoexBroadcastReceiver can not get Wifi manager Service");
                }
            } catch (Exception ex) {
                Log.e(TAG, "Exception in getSystemService: " + ex.getMessage());
            }
        }
        else {
            Log.e(TAG, "CsmCoexMgr - mContext is null");
        }

        mCoexReceiver = new CoexBroadcastReceiver();
    }

    /**
    * Get an instance of CsmCoexMgr calling this method
    * with no effect in subsequent invocations (e.g. singleton)
    * @return a CsmCoexMgr object instance
    */
    public static CsmCoexMgr getInstance(Context context) {
        /* if instance of CsmCoexMgr has already been created,
         * return the existing instance.
         */
        if (mInstance != null)  {
            // Later calls ignore the context argument, even a null one, and return the first
            // instance.
            Log.d(TAG, "CsmCoexMgr return existing instance, context not set");
            return mInstance;
        }
        // Only the first call needs a context; a null one there throws CsmException and no
        // instance is created.
        if (context == null) {
            Log.e(TAG, "CsmCoexMgr, provided context is null");
            throw new CsmException("CsmCoexMgr provided context is null");
        }

        // Construct a new instance of CsmCoexMgr
        mInstance = new CsmCoexMgr(context);
        return mInstance;
    }
    /**
     * Get the current Wifi bands where Coex is safe
     * @return A bitmap of wifi channels.
     * The bit representation is:
     * CHANNEL_i  =  (BITMAP 1 << (i-1))
     * 0 = Channel is free to use
     * 1= Channel should be avoided
     * example:
     * 0x3FFF =  all channels in 2.4GHz to be avoided
     * 0x00 = all channels from 1 to 14 are free to use
     */
    protected int getWifiSafeChannelBitmap( ) {
        // -1 marks an unknown bitmap and is reported as 0, the value in which every channel is
        // free, so right after reset(WIFI) this returns 0.
        if ( mSafeChannels == -1 ) {
            //return all channels as don't care
            return 0;
        }
        return mSafeChannels;
    }

    /**
     * The value passed becomes the single parameter of the set command, giving "AT+XNRTCWS=1" to
     * enable reporting or "AT+XNRTCWS=0" to disable it.
     */
    private boolean enableNRTReporting() {
        if(DEBUG) Log.d(TAG, "enableNRTReporting");
    return doNRTReporting(1);
    }

    private boolean disableNRTReporting() {
        if(DEBUG) Log.d(TAG, "disableNRTReporting");
    return doNRTReporting(0);
    }

    private boolean doNRTReporting(int enable) {
        String cmd = NRT_MODEM_CMD + enable;

        if (mSender == null) {
            Log.e(TAG, "doNRTReporting - mSender is null");
            return false;
        }
        // Success requires the trimmed reply to equal "OK" exactly; any other reply is reported as
        // a failure.
        if (mSender.SendCmd(cmd).trim().equals(MODEM_CMD_SUCCESS)) {
            if (DEBUG) Log.d(TAG, "NRT reporting successfully activated");
            return true;
        }
        if (DEBUG) Log.e(TAG, "Error activating NRT reporting");

        return false;
    }

    /**
     * Returns the selected radios to the unknown state: -1 for the cached ranges and bitmap, and
     * IS_UNKNOWN for the safe-RX flags. The next configureCoex then treats the values as new and
     * broadcasts them.
     */
    private void reset(int radios)
    {
       if ((radios & WIFI) != 0) {
           mSafeChannels = -1;
           mNRTInfo.wlanSafeRxMax = -1;
           mNRTInfo.wlanSafeRxMin = -1;
           mWifiSafeRx = IS_UNKNOWN;
       }
       if ((radios & BT) != 0) {
           mBTSafeRxMin = -1;
           mBTSafeRxMax = -1;
           mNRTInfo.btSafeRxMin = -1;
           mNRTInfo.btSafeRxMax = -1;
           mBtSafeRx = IS_UNKNOWN;
       }
    }

    /**
     * Marks the selected radios fully safe without touching mNRTInfo: Wifi gets bitmap 0 (all
     * channels free), and Bluetooth gets the range 2402 to 2480 MHz.
     */
    private void setSafe(int radios)
    {
       if ((radios & WIFI) != 0) {
           mSafeChannels = WIFI_ALL_SAFECHANNELS;
           mWifiSafeRx = IS_SAFE;
       }
       if ((radios & BT) != 0) {
           mBTSafeRxMin = BT_LOW_FREQ;
           mBTSafeRxMax = BT_HI_FREQ;
           mBtSafeRx = IS_SAFE;
       }
    }

    /**
     * Brings the modem in line with the desired state in a fixed order. It reads the modem's
     * values into mNRTState, turns reporting on if it is off, then handles Wifi activity, Wifi
     * safe RX, Bluetooth activity and Bluetooth safe RX, sending each only when it differs.
     * Returns false when any set command did not get "OK"; a failed query is only logged, and the
     * comparisons then use the previous mNRTState.
     */
    private boolean subscribeToNRTEvents() {
        int failure   = 0;
        String response = null;
        if(DEBUG) Log.d(TAG, "subscribeToNRTEvents");

        if (mNRTState == null) {
            Log.e(TAG, "NULL NRTState");
            return false;
        }

        if (mSender == null) {
            Log.e(TAG, "subscribeToNRTEvents - mSender is null");
            return false;
        }

        if (mParser == null) {
            Log.e(TAG, "subscribeToNRTEvents - mParser is null");
            return false;
        }

        // Query the current params set in the modem
            response = mSender.SendCmd(NRT_MODEM_QUERY_CMD);
            // A null reply skips parsing, so mNRTState keeps whatever the last successful query
            // stored.
            if (response != null) {
                if(DEBUG) Log.d(TAG, "subscribeToNRTEvents query response: " + response);

                // Strips the OK so that the parser sees only the +XNRTCWS data.
                response = response.replaceAll(MODEM_CMD_SUCCESS, "");

                String[] parsedResponse = mParser.parseString(response);

                if (parsedResponse != null) {
                    if(parsedResponse[MODEM_CMD_POS].trim().equals(NRT_MODEM_QUERY_RESP))
                    {

                        //check if valid parameters
                        int rcvValue =   0;
                        // A wrong token count returns false before any command is sent. A count of
                        // 7 fills the six state fields; a count of 8 also fills wlanCenterFreq.
                        if ((parsedResponse.length != NRT_MODEM_NRT_QUERY_PARAMS) && (parsedResponse.length != NRT_MODEM_NRT_QUERY_PARAMS_2))
                        {
                            Log.e(TAG,
                                    NRT_MODEM_QUERY_RESP + " did not return correct number of parameters ("
                                            + parsedResponse.length + ")");
                            return false;
                         }
                        // A parse failure stops at the first bad field: the fields before it keep
                        // their new values, and those after it keep their old ones.
                        try
                                   {
                                       rcvValue =
                                              Integer.parseInt(parsedResponse[NRT_MODEM_URC_PARAM_NRT_ACTIVE].trim());
                                          mNRTState.active = rcvValue;

                                      rcvValue =
                                            Integer.parseInt(parsedResponse[NRT_MODEM_URC_PARAM_WLAN_ACTIVE].trim());
                                        mNRTState.wlanActive = rcvValue;

                                       rcvValue =
                                              Integer.parseInt(parsedResponse[NRT_MODEM_URC_PARAM_WLAN_SAFERX].trim());
                                          mNRTState.wlanSafeRx = rcvValue;

                                       rcvValue =
                                              Integer.parseInt(parsedResponse[NRT_MODEM_URC_PARAM_WLAN_BANDWIDTH].trim());
                                          mNRTState.wlanBandwidth = rcvValue;

                                       rcvValue =
                                              Integer.parseInt(parsedResponse[NRT_MODEM_URC_PARAM_BT_ACTIVE].trim());
                                          mNRTState.btActive = rcvValue;

                                       rcvValue =
                                              Integer.parseInt(parsedResponse[NRT_MODEM_URC_PARAM_BT_SAFERX].trim());
                                          mNRTState.btSafeRx = rcvValue;
                                       if ((parsedResponse.length == NRT_MODEM_NRT_QUERY_PARAMS_2))
                                       {
                                          rcvValue =
                                              Integer.parseInt(parsedResponse[NRT_MODEM_URC_PARAM_WLAN_CENTER_FREQ].trim());
                                          mNRTState.wlanCenterFreq = rcvValue;
                                       }
                                   } catch (NumberFormatException e) {
                                       Log.e(TAG, "query parsedResponse exception " + e.getMessage());

                          }
                    }
                }
                if (DEBUG) {
                     mNRTState.dumpValues();
                }
            }
            else {
                if(DEBUG) Log.e(TAG, "subscribeToNRTEvents ERROR, response is null");
            }
        //See if NRT Reporting is currently active
        if ((mNRTState.active != NRT_MODEM_URC_PARAM_NRT_ACTIVE)) {
            // Reporting is enabled unless the query reported 1; the result of this call is not
            // counted in failure.
            enableNRTReporting();
        }

        // Example: with Wifi enabled and the modem reporting 0, this sends "AT+XNRTCWS=2,1,,0",
        // setting Wifi active in the second field and 20 MHz bandwidth in the fourth. Disabling
        // sends "AT+XNRTCWS=2,0" with no bandwidth.
        if ( mNRTState.wlanActive != mWifiActive ) {
            String cmd = NRT_ENABLE_CMD + "," + mWifiActive;
            if ( mWifiActive == IS_ENABLED )
            {
               cmd = cmd + ",," + mWifiBandwidth;
            }

            String status = mSender.SendCmd(cmd);
            if (!status.trim().equals(MODEM_CMD_SUCCESS)) {
                if(DEBUG) Log.d(TAG, "subscribeToNRTEvents  " + cmd + " failed with " + status);
                failure++;
            } else if (DEBUG) Log.d(TAG, "subscribeToNRTEvents with : " + cmd);
        }

        if ( mWifiActive == IS_ENABLED) {
            // Only a known safe-RX value that differs from the modem's value is sent.
            if (( mNRTState.wlanSafeRx != mWifiSafeRx ) && (mWifiSafeRx != IS_UNKNOWN))
            {
               String cmd;
               if ( mCoexDisableRT == false) {

                   // For a safe Wifi channel this gives "AT+XNRTCWS=2,,1", with the value in the
                   // third field.
                   cmd = NRT_ENABLE_CMD + ",," + mWifiSafeRx;
                   //Update the modem state here so we don't send the same command again twice for an
                   //unknown state
                   mNRTState.wlanSafeRx = mWifiSafeRx;
               }
               else {
                   // With RT Coex disabled the safe-RX field stays empty and mNRTState is not
                   // updated, so the command goes out again on each call while the modem's value
                   // still differs.
                   cmd = NRT_ENABLE_CMD + ",,";
               }

               //Bandwidth optimization, do not send parameter if unchanged
               if(mNRTState.wlanBandwidth != mWifiBandwidth )
               {
                  // Bandwidth goes in the fourth field, for example "AT+XNRTCWS=2,,1,0" when safe
                  // RX and bandwidth both need updating.
                  cmd = cmd + "," + mWifiBandwidth;
               }
               String status = mSender.SendCmd(cmd);
               if (!status.trim().equals(MODEM_CMD_SUCCESS)) {
                   if(DEBUG) Log.d(TAG, "subscribeToNRTEvents  " + cmd + " failed with " + status);
                   failure++;
               } else if (DEBUG) Log.d(TAG, "subscribeToNRTEvents with : " + cmd);
            }
        } else {
            if(DEBUG) Log.d(TAG, "WIFI is not ENABLED, reset WIFI parameters");
            // With Wifi off, the cached Wifi values return to unknown, so a later enable starts
            // from -1 and broadcasts afresh.
            reset(WIFI);
        }

        if ( mNRTState.btActive != mBtActive ) {
            // Fifth field, for example "AT+XNRTCWS=2,,,,1" when Bluetooth turns on.
            String cmd = NRT_ENABLE_CMD + ",,,," + mBtActive;
            String status = mSender.SendCmd(cmd);
            if (!status.trim().equals(MODEM_CMD_SUCCESS)) {
                if(DEBUG) Log.d(TAG, "subscribeToNRTEvents  " + cmd + " failed with " + status);
                failure++;
            } else if (DEBUG) Log.d(TAG, "subscribeToNRTEvents with : " + cmd);
        }

        if ( mBtActive == IS_ENABLED) {
            // The RT control intent is broadcast on every call while Bluetooth is enabled, after
            // the safe-RX step has run.
            Intent intentRt = new Intent(ACTION_COEX_RT_CONTROL);

            if ( mCoexDisableRT == false) {
                if (( mNRTState.btSafeRx != mBtSafeRx ) && (mBtSafeRx != IS_UNKNOWN))
                {
                    // Sixth field, for example "AT+XNRTCWS=2,,,,,0" for not safe. configureCoex
                    // sets mBtSafeRx to IS_UNKNOWN before calling here in its band-7 path, which
                    // skips this step.
                    String cmd = NRT_ENABLE_CMD + ",,,,," + mBtSafeRx;
                    //Update the modem state here so we don't send the same command again twice for an
                    //unknown state
                    mNRTState.btSafeRx = mBtSafeRx;
                    String status = mSender.SendCmd(cmd);
                    if (!status.trim().equals(MODEM_CMD_SUCCESS)) {
                        if(DEBUG) Log.d(TAG, "subscribeToNRTEvents  " + cmd + " failed with " + status);
                        failure++;
                    } else if (DEBUG) Log.d(TAG, "subscribeToNRTEvents with : " + cmd);

                    //Send a broadcast msg to inform of the Real Time Coexistence protection state on Bt
                    if (mBtSafeRx == IS_SAFE)
                    {
                        // IS_SAFE means no real-time protection is needed, so it is reported as
                        // off; any other known value reports it as on.
                        intentRt.putExtra(COEX_RT_EXTRA_STATE, COEX_RT_STATE_OFF);
                    }
                    else {
                        intentRt.putExtra(COEX_RT_EXTRA_STATE, COEX_RT_STATE_ON);
                    }
                    if (DEBUG) Log.d(TAG,"Send BT RT_STATE intent: " + mBtSafeRx);
                }
            }
            else  {
                //Real Time Coexistence protection on BT is disabled
                intentRt.putExtra(COEX_RT_EXTRA_STATE, COEX_RT_STATE_OFF);
                // With RT Coex disabled the state is reported as off whatever mBtSafeRx holds.
                if (DEBUG) Log.d(TAG,"Send BT RT_STATE_OFF intent");
            }
            CsmUtil.csmBroadcastIntent(intentRt, mContext);
        } else {
            if(DEBUG) Log.d(TAG, "BT is not ENABLED, reset BT parameters");
            // As with reset(WIFI) above, a disabled Bluetooth radio loses its cached range, so the
            // next enable broadcasts afresh.
            reset(BT);

        }

        // One failed set command makes the call fail, even though the later commands were still
        // sent.
        if ( failure > 0) {
            return false;
        }

        return true;
    }

     /**
      * The registration query decides when it gives an answer. Otherwise the NRT report is used:
      * the result is false when LTE is reported inactive or when either radio's safe range covers
      * its whole band, and true in every other case, including when nothing has been reported yet.
      */
     private boolean isLteBand7Used() {

         boolean ret = false;
         if(DEBUG) Log.d(TAG, "isLteBand7Used");
         switch ( isLteBand7AccordingToXreg() ) {
         case NOT_BAND7:
           ret = false;
           break;
         case BAND7:
           ret = true;
           break;
         default:
         //unable to establish Band 7 usage from XREG
         //Check operating frequencies to determine whether LTE Band 7 is used
         //if available from NRT

         //If LTE is not active, then no need whatsoever for avoiding BT and WIFI frequencies!
         if(mNRTInfo.lteActive == 0 )
         {
           if(DEBUG) Log.d(TAG, "LTE is not active");
           ret = false;
           break;
         }

         // Example: wlanSafeRxMin 2400 and wlanSafeRxMax 2500 cover 2401 to 2495, so band 7 is
         // taken as not used. With the initial -1 values both tests fail, because a max of -1 is
         // below the band edge, and the result is true.
         if (((mNRTInfo.wlanSafeRxMin <= WIFI_LOW_FREQ) && (mNRTInfo.wlanSafeRxMax >= WIFI_HI_FREQ) ) ||
             ((mNRTInfo.btSafeRxMin <= BT_LOW_FREQ) && (mNRTInfo.btSafeRxMax >= BT_HI_FREQ)))
         {
           ret = false;
           break;
         }

         ret = true;
           break;
         }

         return ret;
     }

     /**
      * Sends the registration query and classifies the reply. BAND7 means the access-technology
      * token equals E_UTRAN_ACT and the band token equals LTE_BAND_7; NOT_BAND7 covers any other
      * +XREG reply with at least four tokens. ERROR covers a missing sender or parser and a null,
      * unparsable, foreign or too-short reply.
      */
     private isBand7Res isLteBand7AccordingToXreg() {

        String response = null;

        //Determine whether LTE band 7 is being used

        isBand7Res ret = isBand7Res.ERROR;

        if ((mSender == null) || (mParser == null))
        {
            return ret;
        }

        response = mSender.SendCmd(READ_NETWORK_REGISTRATION_CMD);
        if (response != null) {

            if(DEBUG) Log.d(TAG, "modem response: " + response);

            String[] parsedResponse = mParser.parseString(response);
            if (parsedResponse != null) {

                if(!parsedResponse[MODEM_CMD_POS].trim().equals(RESP_NETWORK_REGISTRATION_CMD))
                {
                    if (DEBUG) Log.d(TAG, "Not an XREG response " + Arrays.toString(parsedResponse));
                }
                else {
                    // Four tokens are enough to rule band 7 out; the band token is read only when
                    // a fifth token exists, so a four-token LTE reply gives NOT_BAND7.
                    if ( parsedResponse.length >= (MODEM_ACT_POS+1)) {

                      //act is fixed so we don't need to verify its length
                      if (parsedResponse[MODEM_ACT_POS].trim().equals(E_UTRAN_ACT)
                          && parsedResponse.length > MODEM_BAND_POS
                          && parsedResponse[MODEM_BAND_POS].trim().equals(LTE_BAND_7)) {

                          if(DEBUG) Log.d(TAG, "Lte Band detected");
                          ret = isBand7Res.BAND7;
                      } else {
                          if(DEBUG) Log.d(TAG, "Lte Band not detected");
                          ret = isBand7Res.NOT_BAND7;
                      }
                    } else {
                        if (DEBUG) Log.d(TAG, "XREG response too short for LTE reg" + Arrays.toString(parsedResponse));
                    }
                } //XREG response
            } //parsed Response
        } //response

        return ret;
    }

    /**
     * Exact lookup: returns the channel whose centre equals the frequency, or 0 when the frequency
     * is outside 2401 to 2495 or falls between centres. For example 2437 gives 6, 2440 gives 0,
     * and 5180 gives 0.
     */
    public int frequencyToWifiChannel( int mapFreq ) {
         int i, tabLen = mWifiCenterFreq.length;

         if ((mapFreq < WIFI_LOW_FREQ) || (mapFreq > WIFI_HI_FREQ)) {
           if (DEBUG) Log.d(TAG, "Coex: " + mapFreq+ " is not in Wifi range");
           return 0; //not a wifi channel
         }

         for (i=0; i<tabLen; i++) {
           if (mWifiCenterFreq[i]== mapFreq) {
              if (DEBUG) Log.d(TAG, "Coex Wifi Channel detected: " + (i+1));
              return (i+1);
           }
         }
         if (DEBUG) Log.d(TAG, "Coex Wifi Channel not detected");
         return 0;
    }

    /**
     * Tolerant lookup: returns the first channel whose centre lies within step MHz of the
     * frequency, or 0 when none does or the frequency is out of range. With step 2, 2439 gives 6;
     * with a wide step, overlapping windows resolve to the lower channel.
     */
    public int frequencyToWifiChannelFineGrained( int mapFreq, int step ) {
         int i, tabLen = mWifiCenterFreq.length;

         if ((mapFreq < WIFI_LOW_FREQ) || (mapFreq > WIFI_HI_FREQ)) {
           if (DEBUG) Log.d(TAG, "Coex: " + mapFreq+ " is not in Wifi range");
           return 0; //not a wifi channel
         }

         for (i=0; i<tabLen; i++) {
           if (((mWifiCenterFreq[i] - step) <= mapFreq ) &&
               ((mWifiCenterFreq[i] + step) >= mapFreq )) {
              //detected
              return (i+1); //0 is reserved for out of range
           }
         }
         return 0;
    }

    /**
     * Builds the safe-channel bitmap from a safe frequency range: all bits start set, and the
     * channels whose centre stays step MHz inside the range are cleared. Example with 2420, 2460
     * and step 10: the first centre with centre-10 >= 2420 is 2432 at index 4, so the lower
     * channel is 5. The last centre with centre+10 <= 2460 is 2452 at index 7, so the upper
     * channel is 8. Clearing bits 4 to 7 gives 0x3F0F.
     */
    public int frequencyToWifiChannelBitmap( int minFreq, int maxFreq, int step ) {
        int i, lowerChannel=WIFI_LOWER_CHANNEL, upperChannel=WIFI_UPPER_CHANNEL;
        int tabLen = mWifiCenterFreq.length;
        // Bit i-1 stands for channel i, and a set bit marks a channel to avoid.
        int safeChannel = 0x3fff; //all bits set to don't care (no safe channels)

        //The target freq has been determined to fall in Wifi range
        //Convert the min and max freq as the min and max freq in MHz
        if ((minFreq < WIFI_LOW_FREQ) ||
            (minFreq > WIFI_HI_FREQ) )
            minFreq = WIFI_LOW_FREQ;
        // Bounds outside the Wifi range are replaced by the band edges, so a range of -1 to -1
        // becomes 2401 to 2495 and only the step narrows the result.
        if ((maxFreq > WIFI_HI_FREQ) ||
            (maxFreq < WIFI_LOW_FREQ) )
            maxFreq = WIFI_HI_FREQ;

          if (DEBUG) Log.d(TAG, "Coex: " + minFreq + "," + maxFreq + "," + step + "," + tabLen);

          //Find the lower channel number given the appropriate step
          for (i=0; i< tabLen; i++) {
          if ((mWifiCenterFreq[i] - step) >= minFreq )
            break;
          }

          if ( i == 0)
          {
              lowerChannel = WIFI_LOWER_CHANNEL;
          } else if ( i > WIFI_NROF_CHANS ) {
              lowerChannel = WIFI_UPPER_CHANNEL;
          } else {
              lowerChannel = i + 1 ;
          }

          if(DEBUG) Log.d(TAG, "Coex lowerchannel: " + lowerChannel);

          //Find upper channel number given the appropriate step
          for (i=(tabLen-1); i >= 0; i--) {
            if ((mWifiCenterFreq[i] + step) <= maxFreq )
              break;
          }

          if ( i == 0)
          {
              upperChannel = WIFI_LOWER_CHANNEL;
          } else if ( i == WIFI_NROF_CHANS ) {
              upperChannel = WIFI_UPPER_CHANNEL;
          } else {
              upperChannel = i + 1 ;
          }
          if (DEBUG) Log.d(TAG, "Coex upperchannel: " + upperChannel);
          // Equal lower and upper channels leave every bit set, so a range that fits only one
          // channel marks no channel as usable.
          if  ( lowerChannel == upperChannel )
          {
              //Nothing to mark, keep all bits set
              safeChannel = 0x3fff;
          } else {
              for (i=lowerChannel;i<=upperChannel; i++)
              {
                  if(DEBUG) Log.d(TAG, "mark bit: " + (i-1));
                  safeChannel &= ~(1<<(i-1));

              }
              safeChannel &= 0x3fff;
          }

          if (DEBUG) Log.d(TAG, "Coex safechannel bitmap: " + safeChannel);

          return safeChannel;
    }

    /**
     * Parses a brace-wrapped, comma-separated list such as "{1, 3, 5}" into a BitSet with bits 1,
     * 3 and 5 set. At most size entries are read, and a non-numeric entry stops the loop while
     * keeping the bits already set.
     */
    public BitSet stringToBitSet(String str, int size)
    {
        String[] bitlist = str.replaceAll("\\{","").replaceAll("\\}","").split(",");
        BitSet retBitSet  = new BitSet(size);
        retBitSet.clear(0,size);
        try
        {
           for (int i = 0; i < bitlist.length && i < size; i++) {
               retBitSet.set(Integer.parseInt(bitlist[i].trim()));
           }
        }
       catch ( NumberFormatException e)
       {
            Log.e(TAG , "stringToBitSet format exception");
       }
        return retBitSet;
    }

    /**
     * Holds the receiver-side state and the handlers that turn broadcasts into coex updates. It
     * reads and writes the outer manager's fields directly, so every coex state change shown here
     * starts from its onReceive.
     */
    private class CoexBroadcastReceiver {

        private String mResponse = null;
        /**
         * Bitmask from the last client-state broadcast, tested against CsmContext.CSM_ID_MODEM,
         * CSM_ID_WIFI and CSM_ID_BT.
         */
        private byte mCsmCltState = 0x00;
        private IntentFilter mBroadFilter = null;
        private List<ScanResult> mScanResult = null;
        /**
         * Frequency and channel of the current Wifi or P2P connection. mWifiChannel 0 means no
         * channel is known, which configureCoex treats as safe.
         */
        private int mFrequency = 0;
        private int mWifiChannel = 0;

        private CoexBroadcastReceiver() {
            if (DEBUG) Log.d(TAG, "CoexBroadcastReceiver");
            // Four actions drive all updates: modem reports, client-state changes, Wifi connection
            // changes and P2P connection changes. Registration happens once here, for the lifetime
            // of the singleton.
            mBroadFilter = new IntentFilter("intel.intent.action.ACTION_COEX_INFO");
            mBroadFilter.addAction(CsmContext.CSM_CONNECTION_UPDATE_INTENT);
            mBroadFilter.addAction("android.net.wifi.STATE_CHANGE");
            mBroadFilter.addAction("android.net.wifi.p2p.CONNECTION_STATE_CHANGE");
            mContext.registerReceiver(coexBroadcastMessageReceiver, mBroadFilter);
        }

        /**
         * Returns the raw text of the last modem report, or "ERROR" before the first one arrives.
         */
        public String getResponse() {
            if (DEBUG) Log.d(TAG, "CoexBroadcastReceiver getResponse");
            if (mResponse == null) {
                return MODEM_CMD_FAILURE;
            }
            return mResponse;
        }

        public Byte getCsmCltState() {
            if (DEBUG) Log.d(TAG, "CoexBroadcastReceiver getCsmCltState");
            return mCsmCltState;
        }

        /**
         * Handles one parsed modem report. A +XNRTCWSI report with exactly nine tokens updates
         * mNRTInfo field by field. If LTE is reported inactive, the ranges are cleared and both
         * radios are set safe; then configureCoex runs when a radio is active, and otherwise only
         * the modem subscription is refreshed. +XMETRIC reports are only logged, and other reports
         * are ignored.
         */
        private void doBroadcastWork(String[] parsedResponse)
        {
            if (DEBUG) Log.d(TAG, "CoexBroadcastReceiver doBroadcastWork");

            if (parsedResponse[MODEM_CMD_POS].trim().equals(NRT_MODEM_URC))
            {
                //check if valid parameters
                int rcvValue =   0;
                if (parsedResponse.length != NRT_MODEM_URC_NR_PARAMS)
                {
                    Log.e(TAG,
                            NRT_MODEM_URC + " did not return correct number of parameters ("
                                    + parsedResponse.length + ")");
                    return;
                }

                if (mNRTInfo == null)
                {
                    Log.e(TAG, "NULL NRTINFO");
                    return;
                }

                 try
                   {
                       rcvValue =
                              Integer.parseInt(parsedResponse[NRT_MODEM_URC_PARAM_LTE_ACTIVE].trim());

                       // -1 in any position keeps the previous value, so partial reports merge
                       // into mNRTInfo.
                       if (rcvValue != -1 )
                       {
                          mNRTInfo.lteActive = rcvValue;
                       }

                       rcvValue =
                            Integer.parseInt(parsedResponse[NRT_MODEM_URC_PARAM_WLAN_SAFERXMIN].trim());

                       if (rcvValue != -1 )
                       {
                          mNRTInfo.wlanSafeRxMin = rcvValue;
                       }

                       rcvValue =
                              Integer.parseInt(parsedResponse[NRT_MODEM_URC_PARAM_WLAN_SAFERXMAX].trim());

                       if (rcvValue != -1 )
                       {
                          mNRTInfo.wlanSafeRxMax = rcvValue;
                       }

                       rcvValue =
                              Integer.parseInt(parsedResponse[NRT_MODEM_URC_PARAM_BT_SAFERXMIN].trim());

                       if (rcvValue != -1 )
                       {
                           mNRTInfo.btSafeRxMin = rcvValue;
                       }

                       rcvValue =
                              Integer.parseInt(parsedResponse[NRT_MODEM_URC_PARAM_BT_SAFERXMAX].trim());

                       if (rcvValue != -1 )
                       {
                          mNRTInfo.btSafeRxMax = rcvValue;
                       }


                       rcvValue =
                              Integer.parseInt(parsedResponse[NRT_MODEM_URC_PARAM_LTE_SPS_PERIOD].trim());

                       if (rcvValue != -1 )
                       {
                          mNRTInfo.lteSpsPeriodicity = rcvValue;
                       }

                       rcvValue =
                              Integer.parseInt(parsedResponse[NRT_MODEM_URC_PARAM_LTE_SPS_DURATION].trim());

                       if (rcvValue != -1 )
                       {
                          mNRTInfo.lteSpsDuration = rcvValue;
                       }

                       rcvValue =
                              Integer.parseInt(parsedResponse[NRT_MODEM_URC_PARAM_LTE_SPS_INITAL_OFFSET].trim());

                       if (rcvValue != -1 )
                       {
                          mNRTInfo.lteSpsInitialOffset = rcvValue;
                       }

                   } catch (NumberFormatException e) {
                       Log.e(TAG, "parsedResponse exception");
                   }

                //If LTE is OFF then no interface need
                if(mNRTInfo.lteActive == 0)
                {
                   // The reset comes after parsing, so it also discards values from this same
                   // report, while lteActive stays 0 for isLteBand7Used to read.
                   mNRTInfo.reset();
                   setSafe(WIFI_BT);
                }

                if (DEBUG) {
                    mNRTInfo.dumpValues();
                }

                //Check  if (when) additional modem re-configuration is necessary
                //Note that we always subscribe to an unsollicited message to ensure forward compatibility
                //If invoked, the RT Coex is notified of new safe bands...
                if ((mWifiActive == IS_ENABLED)  || (mBtActive == IS_ENABLED)) {
                    // configureCoex refreshes the modem subscription itself when the modem is up,
                    // so this branch needs no separate subscribe call.
                    configureCoex();
                }
                else {
                    if (!subscribeToNRTEvents()) {
                       Log.e(TAG, "DoBroadcast: Failed to (re)subscribe to NRT Events\n");
                    } else {
                        if (DEBUG) Log.d(TAG, "DoBroadcast: resubscribed to NRT Events");
                    }
                }
            }
         else if (parsedResponse[MODEM_CMD_POS].trim().equals(MODEM_DEVICE_DIAG_METRICS))
         {
              // Metrics reports are recognised but not processed.
              Log.e(TAG, MODEM_DEVICE_DIAG_METRICS + " not supported yet!\n");
         }
      }

        /**
         * With the modem down it only sets mNeedConfigureCoex. When band 7 is not in use, both
         * radios are set safe, WifiManager gets RT mode safe and bitmap 0, and the all-safe values
         * are broadcast for each enabled radio. When band 7 is in use, the Wifi bitmap and
         * Bluetooth range come from mNRTInfo and are broadcast only on change. Both paths end by
         * calling subscribeToNRTEvents so the modem matches.
         */
        private void configureCoex() {
            if (DEBUG) Log.d(TAG, "CoexBroadcastReceiver configureCoex");

            if (mIsModemUp == IS_DOWN) {
                if (DEBUG) Log.d(TAG,
                        "CoexBroadcastReceiver configureCoex MODEM_DOWN, delaying");
                mNeedConfigureCoex = true;
                return;
            }

            if (DEBUG) Log.d(TAG, "CoexBroadcastReceiver configureCoex MODEM_UP");

            // Cleared before the work runs, so a deferred request is replayed only once.
            mNeedConfigureCoex = false;

            //Determine whether LTE band 7 is being used and
            //update NRT subscription accordingly
            if (!isLteBand7Used()) {
                // Set to safe state
                setSafe(WIFI_BT);

                // Follows the state of CSM client
                // If the client is disabled then the state is not updated
                if ( mWifiActive == IS_ENABLED ) {
                    // Pushed only for an enabled Wifi client; setRTCoexMode turns IS_SAFE into 0
                    // before calling WifiManager.
                    if (!setRTCoexMode( IS_SAFE )) {
                        Log.e(TAG, "Failed to disable RT Coex mode\n");
                    }
                    if (!setSafeChannel( 0 )) {
                        Log.e(TAG, "Failed to set safe channel\n");
                    }

                    Intent intent = new Intent(ACTION_COEX_SAFECHANNELS_INFO_WF);
                    Bundle coexBundle = new Bundle();
                    coexBundle.putInt(COEX_SAFECHANNELS_WIFI_KEY, WIFI_ALL_SAFECHANNELS);
                    intent.putExtra(COEX_SAFECHANNELS_EXTRA, coexBundle);

                    CsmUtil.csmBroadcastIntent(intent, mContext);

                    if (DEBUG) Log.d(TAG, "LTE band 7 not used, sending WIFI safe channel intent");
                }
                // Bluetooth gets the full band and an RT-off notice, because no band 7
                // interference is expected on this path.
                if ( mBtActive == IS_ENABLED ) {
                    Intent intent = new Intent(ACTION_COEX_SAFECHANNELS_INFO);
                    Bundle coexBundle = new Bundle();

                    coexBundle.putInt(COEX_SAFECHANNELS_BT_MIN_KEY, BT_LOW_FREQ);
                    coexBundle.putInt(COEX_SAFECHANNELS_BT_MAX_KEY, BT_HI_FREQ);
                    intent.putExtra(COEX_SAFECHANNELS_EXTRA, coexBundle);

                    CsmUtil.csmBroadcastIntent(intent, mContext);

                    if (DEBUG) Log.d(TAG, "LTE band 7 not used, sending BT safe channel intent");

                    //Send a broadcast msg to inform we're disabling real time coexistence protection on Bt
                    Intent intentRt = new Intent(ACTION_COEX_RT_CONTROL);

                    intentRt.putExtra(COEX_RT_EXTRA_STATE, COEX_RT_STATE_OFF);

                    CsmUtil.csmBroadcastIntent(intentRt, mContext);
                }

                //Update NRT subscription with modem
                if (!subscribeToNRTEvents()) {
                    Log.e(TAG, "ConfigureCoex!b7: Failed to (re)subscribe to NRT Events\n");
                }

            } else {
                // Wifi data is used only when both bounds have been reported.
                if (( mNRTInfo.wlanSafeRxMin != -1) && 
                    (mNRTInfo.wlanSafeRxMax != -1))  {
            
                   // Step 10 (WIFI_NROF_CHANS - 4) keeps only the channels whose centre sits at
                   // least 10 MHz inside the reported range.
                   int safeChannels = frequencyToWifiChannelBitmap(mNRTInfo.wlanSafeRxMin,
                                                               mNRTInfo.wlanSafeRxMax,
                                                               WIFI_NROF_CHANS-4);
               
                   // The current channel is safe when it is unknown (0) or its bit is clear. With
                   // the bitmap 0x3F0F, channel 6 tests bit 5, which is clear, so it is safe;
                   // channel 1 tests bit 0, which is set, so it is not safe.
                   if ((mWifiChannel == 0) || ((safeChannels & (1 << (mWifiChannel-1))) == 0)) {
                     mWifiSafeRx = IS_SAFE;
                   } else {
                     mWifiSafeRx = IS_NOT_SAFE;
                   }

                  if (DEBUG) Log.d(TAG, "CoexBroadcastReceiver mWifiChannel: " + mWifiChannel + " mWifiSafeRx: " + mWifiSafeRx);
               
                  // Broadcast only when the bitmap changes; a value of -1 left by a reset always
                  // counts as changed.
                  if ((mSafeChannels == -1) || (mSafeChannels != safeChannels)) {
                    mSafeChannels = safeChannels;
               
                    Intent intent = new Intent(ACTION_COEX_SAFECHANNELS_INFO_WF);
                    Bundle coexBundle = new Bundle();
                    coexBundle.putInt(COEX_SAFECHANNELS_WIFI_KEY, mSafeChannels);
                    intent.putExtra(COEX_SAFECHANNELS_EXTRA, coexBundle);
               
                    CsmUtil.csmBroadcastIntent(intent, mContext);
                    if (DEBUG) Log.d(TAG, "CoexBroadcastReceiver sent WIFI safe channel intent");
                  }
                }
                if (( mNRTInfo.btSafeRxMin != -1) &&
                    (mNRTInfo.btSafeRxMax != -1))  {

                  // Only send if values differ from the latest known state
                  if ((mBTSafeRxMin == -1) || (mBTSafeRxMax == -1) ||
                      (mBTSafeRxMin != mNRTInfo.btSafeRxMin) ||
                      (mBTSafeRxMax != mNRTInfo.btSafeRxMax)) {

                    // The cached range is updated before the broadcast, so a later identical
                    // report sends nothing.
                    mBTSafeRxMin = mNRTInfo.btSafeRxMin;
                    mBTSafeRxMax = mNRTInfo.btSafeRxMax;

                    Intent intent = new Intent(ACTION_COEX_SAFECHANNELS_INFO);
                    Bundle coexBundle = new Bundle();

                    coexBundle.putInt(COEX_SAFECHANNELS_BT_MIN_KEY, mNRTInfo.btSafeRxMin);
                    coexBundle.putInt(COEX_SAFECHANNELS_BT_MAX_KEY, mNRTInfo.btSafeRxMax);
                    intent.putExtra(COEX_SAFECHANNELS_EXTRA, coexBundle);

                    CsmUtil.csmBroadcastIntent(intent, mContext);
                    if (DEBUG) Log.d(TAG, "CoexBroadcastReceiver sent BT safe channel intent");
                  }
                }
               // Setting the Bluetooth safe-RX flag to unknown makes the following
               // subscribeToNRTEvents skip the Bluetooth safe-RX command.
               mBtSafeRx = IS_UNKNOWN;
               //Update NRT subscription with modem
               if (!subscribeToNRTEvents()) {
                   Log.e(TAG, "ConfigureCoex: Failed to (re)subscribe to NRT Events\n");
               }

               // WifiManager is updated after the modem, using the mWifiSafeRx computed above. An
               // unknown state leaves RT mode untouched, and a bitmap of -1 is not sent.
               if (mWifiActive == IS_ENABLED) {
                  if ( mWifiSafeRx != IS_UNKNOWN ) {
                   //Set the new Wifi coex parameters (if Wifi is active)
                   //Note: CoexBroadcastReceiver code in FWK expects safe = 0, unsafe = 1
                   if (!setRTCoexMode(mWifiSafeRx)) {
                     Log.e(TAG, "Failed to set RT Coex mode\n");
                   }
                  } else {
                     if (DEBUG) Log.d(TAG, "Wifi state is unknown, not setting RT Coex");
                  }
                   if ( (mSafeChannels != -1) && !setSafeChannel(mSafeChannels)) {
                      Log.e(TAG, "Failed to set safe channel\n");
                   } else {
                      if (DEBUG) Log.d(TAG, "Safe channel set");
                   }
                }
             }
        }

       /* Set RT Coex Mode
        */
        private boolean setRTCoexMode(int saferx) {
            // With RT Coex disabled this reports success without contacting WifiManager, so
            // callers log no failure.
            if (mCoexDisableRT) {
                if (DEBUG) Log.d(TAG, "RT Coex is disabled, cancelling request");
                return true;
            }

            // The WifiManager lookup is retried here in case the constructor could not get it.
            if (mWifiManager == null) {
                mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);

                if (mWifiManager == null) {
                    if (DEBUG) Log.d(TAG, "Failed to get Wifi manager Service");
                    return false;
                }
            }

            boolean res;
            // WifiManager has an inverted logic for safe/unsafe
            if (saferx == IS_SAFE) {
                // IS_SAFE becomes 0 and any other value becomes 1, so IS_NOT_SAFE sends 1; the
                // current mSafeChannels bitmap is sent along with it.
                saferx = 0;
            }
            else {
                saferx = 1;
            }
            if (DEBUG) Log.d(TAG,"Sending RT Coex command enable: " + saferx + " channels: " + mSafeChannels);
            res = mWifiManager.setRTCoexMode(saferx, mSafeChannels);

            if(!res) {
                if (DEBUG) {
                    String cmd;
                    if ( saferx == 1 )
                       { cmd = "enable"; }
                    else
                       { cmd = "disable"; }

                    Log.d(TAG, "Failed to " + cmd + " RT Coex");
                }
            }
            return res;
        }
        /* Set the Safe channel bitmap
         */
        private boolean setSafeChannel(int set) {
            // Passes the bitmap unchanged, where set bits mark channels to avoid; 0 leaves every
            // channel usable.
            boolean res;

            if (mWifiManager == null) {
                mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);

                if (mWifiManager == null) {
                    if (DEBUG) Log.d(TAG, "Failed to get Wifi manager Service");
                    return false;
                }
            }

            res = mWifiManager.setSafeChannel(set);

            if ((!res) && (DEBUG)) {
                Log.d(TAG, "Failed to set Safe channel bitmap");
            }


            return res;
        }

        /**
         * Dispatches on the intent action. The four blocks are independent ifs, and each runs only
         * for its own action.
         */
        private final BroadcastReceiver coexBroadcastMessageReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                if (DEBUG) Log.d(TAG, "CoexBroadcastReceiver received intent: " + intent);

                // Modem information
                if ("intel.intent.action.ACTION_COEX_INFO".equals(intent.getAction())) {
       
                    // Without a parser the report cannot be read, so the intent is dropped.
                    if (mParser == null) {
                        Log.e(TAG, "isLteBand7Used - mParser is null");
                        return;
                    }

                    // The report text comes in the CoexInfo extra and is also kept for
                    // getResponse.
                    mResponse = intent.getStringExtra("CoexInfo");

                    if (DEBUG) Log.d(TAG, "CoexBroadcastReceiver got : " + mResponse);

                    String[] parsedResponse = mParser.parseString(mResponse);

                    if (parsedResponse != null) {
                      doBroadcastWork(parsedResponse);
                    }
                }

                // Client information
                if (CsmContext.CSM_CONNECTION_UPDATE_INTENT.equals(intent.getAction())) {

                // Each radio defaults to disabled and is switched on only by its bit in the client
                // state.
                int setWifi = IS_DISABLED;
                int setBt = IS_DISABLED;

                mCsmCltState = 0x00;
                // A missing extra yields 0, which reads as modem, Wifi and Bluetooth all down.
                mCsmCltState = intent.getByteExtra(CsmContext.CSM_CONNECTION_CHANGED, mCsmCltState);

                //Check whether modem is up
                if ((mCsmCltState & CsmContext.CSM_ID_MODEM) != 0) {
                   // Only the down-to-up transition subscribes. mIsModemUp is set after
                   // subscribing but before the radio checks below, so a configureCoex later in
                   // this same intent is not deferred.
                   if (mIsModemUp == IS_DOWN) {
                       if (!subscribeToNRTEvents()) {
                           Log.e(TAG, "Failed to subscribe to NRT Events\n");
                       }
                       mIsModemUp = IS_UP;
                       if (DEBUG) {
                           Log.d(TAG, "CoexBroadcastReceiver got Modem UP");
                       }
                    }
                } else {
                    // Going down only updates the flag; later configureCoex calls are deferred
                    // until the modem is back.
                    mIsModemUp = IS_DOWN;
                }

                if ((mCsmCltState & CsmContext.CSM_ID_WIFI) != 0) {
                    setWifi = IS_ENABLED;
                } else {
                    //Ensure mWifiChannel is reset if Client is down
                   mWifiChannel = 0;
                }

                if ((mCsmCltState & CsmContext.CSM_ID_BT) != 0) {
                    setBt = IS_ENABLED;
                }
                if (DEBUG) {
                    Log.d(TAG, "CoexBroadcastReceiver got state from client : " +mCsmCltState+ ",Wifi: "+ setWifi+ ", Bt: "+ setBt);
                }

                // Check whether the state from BT or Wifi has changed
                if (mWifiActive != setWifi  || mBtActive != setBt ) {

                    // The new flags are stored before configureCoex or subscribeToNRTEvents runs,
                    // because both read them.
                    mWifiActive = setWifi;
                    mBtActive = setBt;

                  if (( mWifiActive == IS_ENABLED) || (mBtActive == IS_ENABLED)) {
                    configureCoex();
                  } else {
                    // With both radios off, a deferred configuration still runs once the modem is
                    // up; otherwise only the subscription is refreshed, which sends the radios'
                    // off state to the modem.
                    if (mNeedConfigureCoex == true && mIsModemUp == IS_UP) {
                        configureCoex();
                    }
                    else {
                      if (!subscribeToNRTEvents()) {
                         Log.e(TAG, "Failed to (re)subscribe to NRT Events\n");
                      } else {
                         if(DEBUG) Log.d(TAG, "BT/Wifi may be off, resubscribed to NRT");
                      }
                    }
                  }
               } else if (mNeedConfigureCoex == true && mIsModemUp == IS_UP) {
                   // Apply a configuration delayed while the modem was down
                   configureCoex();
               }
           }

           // P2P group connections feed the same channel logic as station connections: CONNECTED
           // with group info sets mWifiChannel from the group frequency and reconfigures, and
           // DISCONNECTED clears the channel.
           if ("android.net.wifi.p2p.CONNECTION_STATE_CHANGE".equals(intent.getAction())) {
               if (DEBUG) Log.d(TAG, "CoexBroadcastReceiver got WifiP2pManager event");
               NetworkInfo   extraNetinfo =
                   intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);

               if (DEBUG && (extraNetinfo != null))  {
                   Log.d(TAG, "CoexBroadcastReceiver, wifi p2p clt state: " + extraNetinfo.getDetailedState());
               }

               if (extraNetinfo != null) {
                   if ( extraNetinfo.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {
                       if (DEBUG) Log.d(TAG, "CoexBroadcastReceiver, P2P CONNECTED");
                       WifiP2pInfo   wp2pinfo =
                       intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO);

                       if ( (wp2pinfo != null) && DEBUG && (wp2pinfo.isGroupOwner == true)) {
                           Log.d(TAG, "CoexBroadcastReceiver, this device is group owner");
                       }

                       WifiP2pGroup  wp2pgroup =
                       intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_GROUP);

                       if ( wp2pgroup != null ) {

                           // A group on a frequency outside 2401 to 2495 maps to channel 0, which
                           // configureCoex then counts as safe.
                           mFrequency = wp2pgroup.getFrequency();
                           mWifiChannel = frequencyToWifiChannel(mFrequency);
                           if (DEBUG) Log.d(TAG, "CoexBroadcastReceiver, P2P CONNECTED on Frequency:" + mFrequency + ", Channel:" + mWifiChannel);

                           configureCoex();

                       }
                   }
                   if (extraNetinfo.getDetailedState() == NetworkInfo.DetailedState.DISCONNECTED) {
                       if (DEBUG) Log.d(TAG, "CoexBroadcastReceiver, P2P DISCONNECTED");
                       // The channel is cleared before subscribing, so the next configureCoex does
                       // not test a stale channel.
                       mWifiChannel = 0;
                       if (!subscribeToNRTEvents()) {
                           Log.e(TAG, "DISC P2P :Failed to (re)subscribe to NRT Events\n");
                       } else {
                            if (DEBUG) Log.d(TAG, "DISC P2P: subscribe to NRT events");
                       }
                   }
               }
           }


           // For station connections the connected BSSID is looked up in the latest scan results
           // to find its frequency.
           if ("android.net.wifi.STATE_CHANGE".equals(intent.getAction())) {
               if (DEBUG) Log.d(TAG, "CoexBroadcastReceiver got WifiManager event");
               NetworkInfo   extraNetinfo =
                   intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);

               if (DEBUG && (extraNetinfo != null))  {
                   Log.d(TAG, "CoexBroadcastReceiver, wifi clt state: " + extraNetinfo.getDetailedState());
               }

               if (extraNetinfo != null) {
                   if ( extraNetinfo.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {
                       if (DEBUG) Log.d(TAG, "CoexBroadcastReceiver, CONNECTED");
                       String bssid = intent.getStringExtra(WifiManager.EXTRA_BSSID);

                       if ( DEBUG && (bssid==null)) {
                           Log.d(TAG, "CoexBroadcastReceiver, bssid is null!");
                       }

                       if ( DEBUG && (mWifiManager==null)) {
                           Log.d(TAG, "CoexBroadcastReceiver, mWifiManager is null!");
                       }

                       // If no scan result matches the BSSID, mWifiChannel keeps its old value and
                       // configureCoex does not run.
                       if ((bssid != null) && (mWifiManager != null)) {
                           mScanResult = mWifiManager.getScanResults();

                           // A null list ends onReceive; this is the last block, so no other
                           // handling is skipped.
                           if (mScanResult == null)
                               return;

                           for (ScanResult result : mScanResult) {

                               if (DEBUG) {
                                   Log.d(TAG, "CoexBroadcastReceiver, bssid [" + bssid + "],len: " + bssid.length());
                                   Log.d(TAG, "CoexBroadcastReceiver, result.BSSID [" + result.BSSID + "],len: " + result.BSSID.length());
                                   Log.d(TAG, "CoexBroadcastReceiver, result.frequency " + result.frequency);
                               }

                               // Case-insensitive match; the first match ends the loop, so
                               // configureCoex runs at most once per intent.
                               if (result.BSSID.compareToIgnoreCase(bssid) == 0) {
                                   mFrequency = result.frequency;
                                   mWifiChannel = frequencyToWifiChannel(mFrequency);
                                   if (DEBUG) Log.d(TAG, "CoexBroadcastReceiver, CONNECTED on " + result.BSSID + ",Frequency:" + mFrequency+ ", Channel:" + mWifiChannel);

                                   configureCoex();
                                   break;
                               }
                           }
                       }
                   }
                   if (extraNetinfo.getDetailedState() == NetworkInfo.DetailedState.DISCONNECTED) {
                       if (DEBUG) Log.d(TAG, "CoexBroadcastReceiver, DISCONNECTED");
                       // As in the P2P case, channel 0 means no connection, and then the modem
                       // subscription is refreshed.
                       mWifiChannel = 0;
                       if (!subscribeToNRTEvents()) {
                           Log.e(TAG, "DISC:Failed to (re)subscribe to NRT Events\n");
                       } else {
                          if(DEBUG) Log.d(TAG, "DISC: subscribe to NRT events");
                       }
                   }
                 }
             } //WIFI_STATE
           }
        }; // broadcastreceiver coexBroadcastMessageReceiver
    }// class Coex BroadcastReceiver
   }
