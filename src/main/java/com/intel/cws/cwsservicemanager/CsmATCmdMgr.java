/*
 * Sends AT commands to the modem through the "oemtelephony" binder service with a two-second wait
 * per command, collects unsolicited coexistence info from broadcasts, and splits responses into
 * fields. The singleton constructor acquires the service handle, retrying while it is not yet
 * registered, and each ATSender reads that shared handle through its outer instance. Failures are
 * reported by returning the "ERROR" string instead of throwing. ATReceiver registers for the
 * ACTION_COEX_INFO broadcast when constructed and keeps the newest payload, which ATParser can
 * then split on colons and commas.
 */
package com.intel.cws.cwsservicemanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;

import com.intel.internal.telephony.OemTelephony.IOemTelephony;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Classes encapsulating AT command handling
 */
public class CsmATCmdMgr {

    private static final String TAG = "CWS_SERVICE_MGR-ATMgr";

    /**
     * Evaluated once when the class loads, so raising the log level afterwards does not enable
     * these debug messages.
     */
    private static final boolean DEBUG = Log.isLoggable(TAG,
            Log.DEBUG);

    private IOemTelephony mOemPhoneService = null;
    /**
     * Sentinel returned by SendCmd and getResponse in place of a real modem reply.
     */
    static final String MODEM_CMD_FAILURE = "ERROR";
    /**
     * After the first lookup fails, the loop makes up to five more lookups and sleeps
     * SLEEP_ONE_SEC after each miss, so a missing service blocks construction for about five
     * seconds.
     */
    static final int MAX_GETSERVICE_RETRIES = 5;
    static final int SLEEP_ONE_SEC = 1000;

    private static CsmATCmdMgr mInstance = null;
    private Context myContext = null;

    private CsmATCmdMgr(Context context) {
        myContext = context;
        mOemPhoneService = IOemTelephony.Stub
                .asInterface(ServiceManager.getService("oemtelephony"));

        if (mOemPhoneService == null) {
            // wait for service
            for (int i = MAX_GETSERVICE_RETRIES; i > 0; --i) {
                mOemPhoneService = IOemTelephony.Stub
                        .asInterface(ServiceManager.getService("oemtelephony"));
                if (mOemPhoneService == null) {
                    try {
                        if (DEBUG) Log.d(TAG,
                                "Telephony service not ready, sleeping");
                        Thread.sleep(SLEEP_ONE_SEC);
                    } catch (InterruptedException e) {
                        Log.e(TAG,
                                "Interrupted exception was trown, restoring interrupt\n");
                        // With the flag restored, any later Thread.sleep in this loop throws at
                        // once, so the remaining retries run back to back without waiting.
                        Thread.currentThread().interrupt();
                    }
                } else {
                    // service was found
                    break;
                }
            }

            // The handle stays null, and SendCmd then returns MODEM_CMD_FAILURE without contacting
            // the modem.
            if (mOemPhoneService == null) {
                Log.e(TAG, "Failed to acquire IOemTelephony interface handle\n");
            }
        }
    }

    /**
     * Only the context from the first call is used; later calls return the existing instance and
     * ignore their argument.
     */
    public static CsmATCmdMgr getInstance(Context context) {

        if (mInstance != null) {
            return mInstance;
        } else {
            mInstance = new CsmATCmdMgr(context);
        }

        return mInstance;
    }

    /**
     * Inner class, so it is created from a manager instance, e.g. getInstance(ctx).new ATSender(),
     * and uses that instance's service handle.
     */
    public class ATSender {

        public ATSender() {
        }

        public String SendCmd( final String cmd) {

            String modemResponse = MODEM_CMD_FAILURE;
            FutureTask<String> task = null;
            // The binder call runs on its own thread so the caller waits at most two seconds for a
            // modem reply.
            final Long TIMEOUT = 2L; /* 2 seconds*/


            if (mOemPhoneService == null){
                if (DEBUG) Log.d(TAG, "ATSendCmd OemPhoneService handle is null");
                return modemResponse;
            }

            if (cmd == null) {
                if (DEBUG) Log.d(TAG, "ATSendCmd is null");
                return modemResponse;
            }

            if (DEBUG) Log.d(TAG, "ATSendCmd: " + cmd);

            try {
                task = new FutureTask<String>(new Callable<String>() {
                    public String call() throws Exception {
                        if (DEBUG) Log.d(TAG, "Threaded ATSendCmd send: " + cmd);
                        String response = MODEM_CMD_FAILURE;
                        try {
                              // A RemoteException is caught here, so the task returns "ERROR"
                              // rather than failing; ExecutionException below only comes from
                              // other exceptions, such as a runtime exception thrown by the call.
                              response = mOemPhoneService.sendAtCommand(cmd);
                        } catch (RemoteException e) {
                            Log.e(TAG, "ATSendCmd: " + e.getMessage());
                        }

                        if (DEBUG) Log.d(TAG, "Threaded ATSendCmd response: " + response);

                        return response;
                    }
                });

                new Thread(task).start();
                // Blocks the calling thread for up to TIMEOUT seconds; on interrupt, failure or
                // timeout modemResponse keeps its initial "ERROR" value.
                modemResponse = task.get(TIMEOUT, TimeUnit.SECONDS);

            } catch (InterruptedException e) {
                Log.e(TAG, "Interruption while ATSendCmd: " + e.getMessage());
                Thread.currentThread().interrupt();
            } catch (ExecutionException e) {
                Log.e(TAG, "Execution exception while ATSendCmd: " + e.getMessage());
            } catch (TimeoutException e) {
                Log.e(TAG, "Timeout while ATSendCmd: " + e.getMessage());
            }
            if (DEBUG) Log.d(TAG, "ATSendCmd get modem response: " + modemResponse);
            return modemResponse;
        }
    }

    /*
     * ATReceiver creates IntentFilter for modem unsolicited responses
     */
    public static class ATReceiver extends Handler {
        private String response = null;
        private IntentFilter modemFilter = null;

        public ATReceiver(Context context) {
            if (DEBUG) Log.d(TAG, "ATReceiver constructor, context " + context);
            modemFilter = new IntentFilter(
                    "intel.intent.action.ACTION_COEX_INFO");
            // Instance field initializers run before the constructor body, so modemURCReceiver,
            // declared further down, is already set here.
            context.registerReceiver(modemURCReceiver, modemFilter);
        }

        /**
         * Returns the CoexInfo extra from the newest broadcast, or "ERROR" when none has arrived
         * or that broadcast carried no such extra.
         */
        public String getResponse() {
            if (DEBUG) Log.d(TAG, "ATReceiver getResponse");
            if (response == null) {
                   return MODEM_CMD_FAILURE;
            } else {
                return response;
            }
        }
        //Private BroadcastReceiver for modem unsolicited responses
        private final BroadcastReceiver modemURCReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (DEBUG) Log.d(TAG, "ATReceiver BroadcastReceiver got: " + intent);
                if ("intel.intent.action.ACTION_COEX_INFO".equals(intent
                        .getAction())) {
                    // Overwrites the previous value, so only the most recent coexistence report is
                    // kept.
                    response = intent.getStringExtra("CoexInfo");
                    if (DEBUG) Log.d(TAG, "ATReceiver got : " + response);
                }
            }
        };
    }

    /*
     * Class for parsing modem responses
     */
    public class ATParser {

        public ATParser() {
        }
        /*
         * Splits AT command response into String array
         * For example splitting +XCOAPI:1,0 response
         * will give String array {+XCOAPI, 1, 0}
         */
        public String[] parseString(String atResponse) {

            String[] atValues = null;

            if (atResponse == null) {
               return atValues;
            }
            // For example "+XCOAPI:1,0" gives {"+XCOAPI", "1", "0"}; String.split drops trailing
            // empty fields, so "+X:1," gives {"+X", "1"}, and text with no separator gives a
            // one-element array.
            atValues = atResponse.split("[:,]");

            return atValues;
        }
    }

}
