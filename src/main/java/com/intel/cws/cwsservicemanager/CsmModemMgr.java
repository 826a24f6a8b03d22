/*
 * Tracks the modem's state for remote listeners and drives a connect-then-acquire sequence against
 * the modem status service. Status callbacks from ModemStatusManager are checked against the last
 * stored status and posted to mHandler. mHandler then updates the CsmContext modem connection and
 * calls each registered ICsmModemMgrListener. lockModem registers mReceiver and starts
 * connectAsync. Each async result becomes an internal broadcast intent, and its receipt starts the
 * next step or a retry, with failures delayed one second and capped per stage. setContext must be
 * called before lockModem, because without a context no receiver is registered and no result
 * intents are sent.
 */
package com.intel.cws.cwsservicemanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import com.intel.internal.telephony.AsyncOperationResultListener;
import com.intel.internal.telephony.MmgrClientException;
import com.intel.internal.telephony.ModemEventListener;
import com.intel.internal.telephony.ModemNotification;
import com.intel.internal.telephony.ModemNotificationArgs;
import com.intel.internal.telephony.ModemStatus;
import com.intel.internal.telephony.ModemStatusManager;

/**
 * Handle modem status: acquire / release of modem, and handle modem status
 * changes notification and broadcast them to the clients
 */
public class CsmModemMgr implements ModemEventListener {
    /**
     * RemoteCallbackList drops a listener on its own when the listener's process dies; mHandler
     * walks it between beginBroadcast and finishBroadcast.
     */
    private RemoteCallbackList<ICsmModemMgrListener> mClientList = new RemoteCallbackList<ICsmModemMgrListener>();
    private static final String TAG = "CWS_SERVICE_MGR";
    /**
     * Read once when the class loads, so changing the log level later does not turn the debug
     * lines on.
     */
    private static final boolean DEBUG = Log.isLoggable(TAG,
            android.util.Log.DEBUG);

    /**
     * These codes serve both as mHandler message what values and as the argument of
     * mmgrClbkModemUnavailable; only MSG_MODEM_UP reports the modem as available.
     */
    public static final int MSG_MODEM_UNKNOWN = 0;
    public static final int MSG_MODEM_UP = 1;
    public static final int MSG_MODEM_COLD_RESET = 2;
    public static final int MSG_MODEM_SHUTDOWN = 3;
    public static final int MSG_MODEM_DEAD = 4;
    public static final int MSG_MODEM_DOWN = 5;
    public static final int MSG_MODEM_CORE_DUMP = 6;
    public static final int MSG_MODEM_PLATFORM_REBOOT = 7;
    /**
     * Stored only by the constructor when no modem service exists and never posted to mHandler, so
     * clients see it only through addClient.
     */
    public static final int MSG_NO_MODEM = 8;

    // Server connection variables
    static final int MAX_NUM_OF_TENTATIVES = 30;
    /**
     * Milliseconds between a failed connect or acquire and its failure intent. With
     * MAX_NUM_OF_TENTATIVES at 30, a stage spends at least 30 seconds in these delays before
     * giving up.
     */
    static final int SLEEP_TIME_AFTER_EXCEPTION = 1000;
    /**
     * Consecutive failures of each stage: lockModem zeroes both, and a stage's success zeroes its
     * own counter.
     */
    private static int mModemManagerConnectionFailures = 0;
    private static int mModemManagerAcquisitionFailures = 0;

    // Internal state change intents
    private static final String CONNECT_SUCCESS_INTENT = "Modem Manager Connect Success";
    private static final String CONNECT_FAILURE_INTENT = "Modem Manager Connect Failure";
    private static final String ACQUIRE_SUCCESS_INTENT = "Modem Manager Acquire Success";
    private static final String ACQUIRE_FAILURE_INTENT = "Modem Manager Acquire Failure";

    private static final long MODEM_STATUS_TIMEOUT_MS = 2000L;

    // Keep track of previous modem status to filter duplicate notifications
    protected static int mPreviousModemStatus = MSG_MODEM_UNKNOWN;
    /**
     * Set by onModemDead and cleared by up, down, cold reset and shutdown events. While it is set,
     * connectAsync and acquireAsync return without starting an operation or sending an intent.
     */
    protected static boolean mModemOutOfOrder = false;
    protected ModemStatusManager mModemManager = null;
    /**
     * True from lockModem until unlockModem or a stage gives up; it keeps lockModem from
     * registering mReceiver a second time.
     */
    private boolean mModemLocked = false;

    private static CsmModemMgr mInstance = null;
    private CsmContext mCsmContext;
    private Context mContext;

    /**
     * Field initializers create the three Handlers before this body runs, so the constructing
     * thread must have a Looper. A failure in either call is only logged. If the manager instance
     * is never obtained, mModemManager stays null, and later connect, acquire and unlock calls
     * throw CsmException.
     */
    private CsmModemMgr() {
        try {
            if (DEBUG) {
                Log.d(TAG, "Creating CsmModemMgr");
            }
            mModemManager = ModemStatusManager.getInstance();
            mModemManager.subscribeToEvent(this, ModemStatus.ALL,
                    ModemNotification.ALL);
        } catch (MmgrClientException ex) {
            Log.e(TAG, "Failed to start MMGR");
        } catch (InstantiationException ex) {
            Log.e(TAG, "Neither MMGR or STMD are available on this board");
            mPreviousModemStatus = MSG_NO_MODEM;
        }
        mCsmContext = CsmContext.getInstance();
    }

    /**
     * Creates the instance on the first call and returns the same one afterwards; that first
     * caller's thread is the one whose Looper runs the handlers.
     */
    public static CsmModemMgr getInstance() {
        if (null == mInstance) {
            mInstance = new CsmModemMgr();
        }
        return mInstance;
    }

    public void setContext(Context context) {
        mContext = context;
    }

    /**
     * Registers the listener and at once reports the last stored status, so a new client need not
     * wait for the next change. MSG_MODEM_UP gives mmgrClbkModemAvailable; anything else gives
     * mmgrClbkModemUnavailable with that code. For example, the client gets 0 before any event, or
     * MSG_NO_MODEM when there is no modem service. A listener whose first call fails is
     * unregistered again.
     */
    public void addClient(ICsmModemMgrListener client) {
        if (DEBUG) {
            Log.d(TAG, "addClient");
        }
        if (null != client) {
            mClientList.register(client);

            try {
                // Broadcast current modem state to new client
                if (MSG_MODEM_UP == mPreviousModemStatus) {
                    client.mmgrClbkModemAvailable();
                    if (DEBUG) {
                        Log.d(TAG, "addClient client.mmgrClbkModemAvailable");
                    }
                } else {
                    if (DEBUG) {
                        Log.d(TAG, "addClient client.mmgrClbkModemUnavailable");
                    }
                    client.mmgrClbkModemUnavailable(mPreviousModemStatus);
                }
            } catch (RemoteException e) {
                mClientList.unregister(client);
                Log.e(TAG,
                        "Exception sending modem status: " + e.getMessage());
            }
        }
    }

    public void removeClient(ICsmModemMgrListener client) {
        if (null != client) {
            mClientList.unregister(client);
        }
    }

    /**
     * Acquire the modem
     */
    public void lockModem() {
        if (DEBUG) {
            Log.d(TAG, "lockModem");
        }

        // While locked, a second call does nothing, so only one receiver registration and one
        // connect chain exist.
        if (!mModemLocked) {
            mModemLocked = true;

            if (DEBUG) {
                Log.d(TAG, "Setting modem state to locked");
            }

            // Reset retries
            mModemManagerConnectionFailures = 0;
            mModemManagerAcquisitionFailures = 0;

            // mReceiver dispatches on exactly these four actions, and each stage's result reaches
            // it only as one of these broadcasts.
            IntentFilter filter = new IntentFilter(CONNECT_SUCCESS_INTENT);
            filter.addAction(CONNECT_FAILURE_INTENT);
            filter.addAction(ACQUIRE_SUCCESS_INTENT);
            filter.addAction(ACQUIRE_FAILURE_INTENT);
            // Without a context nothing is registered, yet connectAsync still starts; its result
            // intents are then not sent, so the chain ends after that first operation.
            if (null != mContext) {
                mContext.registerReceiver(mReceiver, filter);
            }
            connectAsync();
        }
    }

    /**
     * Release the modem
     */
    public void unlockModem() {
        // The lock is cleared first, so a later lockModem can start a new sequence even if the
        // steps below fail.
        mModemLocked = false;

        try {
            // unregisterReceiver throws IllegalArgumentException when mReceiver is not registered,
            // for example after a stage gave up. That case is only logged, and the release still
            // runs.
            if (null != mContext) {
                mContext.unregisterReceiver(mReceiver);
            }
        } catch (IllegalArgumentException ex) {
            Log.e(TAG, "mReceiver is already unregistered");
        }

        // A release error is only logged. A null manager is thrown as CsmException, after the lock
        // flag and receiver have already been cleared.
        if (mModemManager != null) {
            try {
                mModemManager.releaseModem();
            } catch (MmgrClientException e) {
                Log.e(TAG, "Error during releaseModem: " + e);
            }
        } else {
            Log.e(TAG, "unlockModem - mModemManager is null");
            throw new CsmException("unlockModem - mModemManager is null");
        }

    }

    /**
     * Receiver for connect and acquire results
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent receivedIntent) {
            // Connect success starts the acquire stage, and acquire success ends the sequence.
            // Each failure retries the same stage until its counter reaches MAX_NUM_OF_TENTATIVES.
            String action = receivedIntent.getAction();
            if (CONNECT_SUCCESS_INTENT.equals(action)) {
                if (DEBUG) {
                    Log.d(TAG, "modemManagerConnectSuccessReceiver");
                }
                mModemManagerConnectionFailures = 0;
                acquireAsync();
            } else if (CONNECT_FAILURE_INTENT.equals(action)) {
                // For example, failures 1 through 29 call connectAsync again. The 30th fails the
                // 30 > 30 test, which gives 30 connect attempts in all.
                mModemManagerConnectionFailures++;
                if (DEBUG) {
                    Log.d(TAG, "modemManagerConnectFailureReceiver - "
                            + mModemManagerConnectionFailures);
                }
                // Try again, up to a limited number of retries
                if (MAX_NUM_OF_TENTATIVES > mModemManagerConnectionFailures) {
                    connectAsync();
                } else {
                    Log.e(TAG,
                            "connectAsync - retries exceed the failure limit");
                    // Connect gives up here; a later lockModem resets both counters and reconnects
                    // from the start.
                    mContext.unregisterReceiver(this);
                    mModemLocked = false;
                }
            } else if (ACQUIRE_SUCCESS_INTENT.equals(action)) {
                if (DEBUG) {
                    Log.d(TAG, "modemManagerAcquireSuccessReceiver");
                }
                // Acquisition is done; the receiver stays registered and the lock stays held until
                // unlockModem.
                mModemManagerAcquisitionFailures = 0;
            } else if (ACQUIRE_FAILURE_INTENT.equals(action)) {
                // Counts the same way as the connect stage, for 30 acquire attempts in all; a
                // failed acquire never goes back to reconnecting.
                mModemManagerAcquisitionFailures++;
                if (DEBUG) {
                    Log.d(TAG, "modemManagerAcquireFailureReceiver - "
                            + mModemManagerAcquisitionFailures);
                }
                // Try again, up to a limited number of retries
                if (MAX_NUM_OF_TENTATIVES > mModemManagerAcquisitionFailures) {
                    acquireAsync();
                } else {
                    Log.e(TAG,
                            "acquireAsync - retries exceed the failure limit");
                    // The receiver is unregistered along with the lock flag, so a later lockModem
                    // call registers it only once.
                    mContext.unregisterReceiver(this);
                    mModemLocked = false;
                }
            }
        }
    };

    /**
     * Broadcast Modem Status change to its clients.
     */
    private final Handler mHandler = new Handler() {
        // The loop index is kept as a field; messages run one at a time on the handler's Looper
        // thread, so calls do not overlap.
        int i;

        @Override
        public void handleMessage(Message msg) {
            // The event methods already stored this status when posting it. Storing it again keeps
            // the field equal to the status most recently delivered to clients.
            if (msg != null) {

                // Keep track of previous status
                mPreviousModemStatus = msg.what;

                // Update context with the modem connection type
                if (null != mCsmContext) {
                    // CSM_ID_MODEM is added only on modem up and removed on every listed
                    // down-type status. MSG_NO_MODEM matches no case and leaves the context
                    // unchanged.
                    switch (msg.what) {
                        case MSG_MODEM_DEAD:
                        case MSG_MODEM_DOWN:
                        case MSG_MODEM_COLD_RESET:
                        case MSG_MODEM_SHUTDOWN:
                        case MSG_MODEM_CORE_DUMP:
                        case MSG_MODEM_PLATFORM_REBOOT:
                        case MSG_MODEM_UNKNOWN:
                            mCsmContext.removeConnection(CsmContext.CSM_ID_MODEM);
                            break;

                        case MSG_MODEM_UP:
                            mCsmContext.addConnection(CsmContext.CSM_ID_MODEM);
                            break;

                        default:
                            super.handleMessage(msg);
                            break;
                    }
                }

                // beginBroadcast takes a snapshot of the listeners and must be matched by
                // finishBroadcast below, even when callbacks fail.
                int N = mClientList.beginBroadcast();

                for (i = 0; i < N; i++) {
                    try {
                        switch (msg.what) {
                            case MSG_MODEM_DEAD:
                            case MSG_MODEM_DOWN:
                            case MSG_MODEM_COLD_RESET:
                            case MSG_MODEM_SHUTDOWN:
                            case MSG_MODEM_CORE_DUMP:
                            case MSG_MODEM_PLATFORM_REBOOT:
                            case MSG_MODEM_UNKNOWN:
                                mClientList.getBroadcastItem(i)
                                        .mmgrClbkModemUnavailable(msg.what);
                                break;

                            case MSG_MODEM_UP:
                                mClientList.getBroadcastItem(i)
                                        .mmgrClbkModemAvailable();
                                break;

                            default:
                                // Codes with no case here reach no client.
                                super.handleMessage(msg);
                                break;
                        }
                    } catch (RemoteException e) {
                        // A listener whose call throws is removed. The snapshot keeps later
                        // indexes valid, so the loop goes on with the next listener.
                        mClientList.unregister(mClientList.getBroadcastItem(i));
                        Log.e(TAG, "Error during handleMessage with msg: "
                                + msg.what);
                    }
                }
                mClientList.finishBroadcast();
            }
        }
    };

    /**
     * Connection operation: Asynchronous call to connect to the MMGR server
     */
    private Handler mConnectFailureHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            // Runs SLEEP_TIME_AFTER_EXCEPTION after a connect error and turns it into
            // CONNECT_FAILURE_INTENT for mReceiver; the message's what value is ignored.
            if (DEBUG) {
                Log.d(TAG, "mConnectFailureHandler - sending intent with delay");
            }
            // Send failure intent
            Intent i = new Intent();
            i.setAction(CONNECT_FAILURE_INTENT);
            if (null != mContext) {
                CsmUtil.csmBroadcastIntent(i, mContext);
            }
        }
    };

    /**
     * Starts one asynchronous connect. The listener never retries by itself: success is broadcast
     * at once, and an error reaches mReceiver only through the delayed failure handler.
     */
    private void connectAsync() throws CsmException {
        if (DEBUG) {
            Log.d(TAG, "connectAsync");
        }

        // When the modem is dead, nothing starts and no intent follows, so the sequence stops with
        // mModemLocked still true until unlockModem.
        if (mModemOutOfOrder) {
            if (DEBUG) {
                Log.d(TAG, "Modem Out Of Order - avoid connection");
            }
            return;
        }
        // CsmException must be unchecked, since lockModem and onReceive declare no throws clause;
        // a null manager therefore propagates to their callers.
        if (null != mModemManager) {
            mModemManager.connectAsync("CSM Client",
                    new AsyncOperationResultListener() {

                        @Override
                        public void onOperationError(Exception ex) {
                            // fail to connect. Intent to handler implemented to
                            // avoid loop in failures
                            Log.e(TAG,
                                    "Error during connectAsync - "
                                            + ex.toString());
                            mConnectFailureHandler.sendEmptyMessageDelayed(1,
                                    SLEEP_TIME_AFTER_EXCEPTION);
                        }

                        @Override
                        public void onOperationComplete() {
                            if (DEBUG) {
                                Log.d(TAG, "connectAsync - onOperationComplete");
                            }

                            // Send success intent
                            Intent i = new Intent();
                            i.setAction(CONNECT_SUCCESS_INTENT);
                            if (null != mContext) {
                                CsmUtil.csmBroadcastIntent(i, mContext);
                            }
                        }
                    });
        } else {
            Log.e(TAG, "connectAsync - mModemManager is null");
            throw new CsmException("connectAsync - mModemManager is null");
        }
    }

    /**
     * Connection operation: Asynchronous call to acquire modem
     */
    private Handler mAcquireFailureHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            if (DEBUG) {
                Log.d(TAG, "mAcquireFailureHandler - sending intent with delay");
            }
            // Send failure intent
            Intent i = new Intent();
            i.setAction(ACQUIRE_FAILURE_INTENT);
            if (null != mContext) {
                CsmUtil.csmBroadcastIntent(i, mContext);
            }
        }
    };

    /**
     * Same pattern as connectAsync for the acquire stage: success sends ACQUIRE_SUCCESS_INTENT,
     * and an error goes through mAcquireFailureHandler after one second.
     */
    private void acquireAsync() throws CsmException {
        if (DEBUG) {
            Log.d(TAG, "acquireAsync");
        }

        if (mModemOutOfOrder) {
            if (DEBUG) {
                Log.d(TAG, "Modem Out Of Order - avoid acquire");
            }
            return;
        }

        if (null != mModemManager) {
            mModemManager
                    .acquireModemAsync(new AsyncOperationResultListener() {

                        @Override
                        public void onOperationError(Exception ex) {
                            // fail to acquire. Intent to handler implemented to
                            // avoid loop in failures
                            Log.e(TAG,
                                    "Error during acquireModemAsync - "
                                            + ex.toString());
                            mAcquireFailureHandler.sendEmptyMessageDelayed(1,
                                    SLEEP_TIME_AFTER_EXCEPTION);
                        }

                        @Override
                        public void onOperationComplete() {
                            if (DEBUG) {
                                Log.d(TAG,
                                        "acquireModemAsync - onOperationComplete");
                            }

                            // Send success intent
                            Intent i = new Intent();
                            i.setAction(ACQUIRE_SUCCESS_INTENT);
                            if (null != mContext) {
                                CsmUtil.csmBroadcastIntent(i, mContext);
                            }
                        }
                    });
        } else {
            Log.e(TAG, "acquireAsync - mModemManager is null");
            throw new CsmException("acquireAsync - mModemManager is null");
        }
    }

    /**
     * The event callbacks are synchronized, so each compare and store of mPreviousModemStatus
     * happens as one step. Storing the status before mHandler runs filters a repeat that arrives
     * while the first message is still queued. Down also clears the out-of-order flag, which
     * allows connect and acquire again.
     */
    @Override
    public synchronized void onModemDown() {
        if (DEBUG) {
            Log.d(TAG, "EVENT_MODEM_DOWN");
        }
        if (DEBUG) {
            Log.d(TAG, "value of mPreviousModemStatus " + mPreviousModemStatus);
        }
        mModemOutOfOrder = false;
        if (MSG_MODEM_DOWN != mPreviousModemStatus) {
            mHandler.sendEmptyMessage(MSG_MODEM_DOWN);
            mPreviousModemStatus = MSG_MODEM_DOWN;
        }
    }

    /**
     * For example, the events UP, UP, DOWN post two messages, UP then DOWN; the second UP matches
     * the stored status and is dropped.
     */
    @Override
    public synchronized void onModemUp() {
        if (DEBUG) {
            Log.d(TAG, "EVENT_MODEM_UP");
        }
        if (MSG_MODEM_UP != mPreviousModemStatus) {
            mHandler.sendEmptyMessage(MSG_MODEM_UP);
            mPreviousModemStatus = MSG_MODEM_UP;
        }
        mModemOutOfOrder = false;
    }

    /**
     * Sets the out-of-order flag after posting, so later connect or acquire calls start nothing
     * until an up, down, cold reset or shutdown event clears it.
     */
    @Override
    public synchronized void onModemDead() {
        if (DEBUG) {
            Log.d(TAG, "EVENT_MODEM_DEAD");
        }
        if (MSG_MODEM_DEAD != mPreviousModemStatus) {
            mHandler.sendEmptyMessage(MSG_MODEM_DEAD);
            mPreviousModemStatus = MSG_MODEM_DEAD;
        }
        mModemOutOfOrder = true;
    }

    @Override
    public synchronized void onModemColdReset(ModemNotificationArgs args) {
        if (DEBUG) {
            Log.d(TAG, "EVENT_MODEM_COLD_RESET");
        }
        mModemOutOfOrder = false;
        if (MSG_MODEM_COLD_RESET != mPreviousModemStatus) {
            mHandler.sendEmptyMessage(MSG_MODEM_COLD_RESET);
            mPreviousModemStatus = MSG_MODEM_COLD_RESET;
        }
    }

    /**
     * Core dump and platform reboot leave mModemOutOfOrder unchanged; both remove the modem
     * connection and report the modem unavailable.
     */
    @Override
    public synchronized void onModemCoreDump(ModemNotificationArgs args) {
        if (DEBUG) {
            Log.d(TAG, "EVENT_MODEM_CORE_DUMP");
        }
        if (MSG_MODEM_CORE_DUMP != mPreviousModemStatus) {
            mHandler.sendEmptyMessage(MSG_MODEM_CORE_DUMP);
            mPreviousModemStatus = MSG_MODEM_CORE_DUMP;
        }
    }

    @Override
    public synchronized void onPlatformReboot(ModemNotificationArgs args) {
        if (DEBUG) {
            Log.d(TAG, "EVENT_PLATFORM_REBOOT");
        }
        if (MSG_MODEM_PLATFORM_REBOOT != mPreviousModemStatus) {
            mHandler.sendEmptyMessage(MSG_MODEM_PLATFORM_REBOOT);
            mPreviousModemStatus = MSG_MODEM_PLATFORM_REBOOT;
        }
    }

    /**
     * While the stored status is still MSG_MODEM_UNKNOWN, a shutdown is dropped without being
     * stored. Clients therefore keep seeing code 0, and every such shutdown is ignored until
     * another event arrives; after that, shutdowns are filtered like the other events.
     */
    @Override
    public synchronized void onModemShutdown(ModemNotificationArgs args) {
        if (DEBUG) {
            Log.d(TAG, "EVENT_MODEM_SHUTDOWN");
        }
        mModemOutOfOrder = false;
        if (MSG_MODEM_UNKNOWN != mPreviousModemStatus) {
            // Avoid duplicate events
            if (MSG_MODEM_SHUTDOWN != mPreviousModemStatus) {
                mHandler.sendEmptyMessage(MSG_MODEM_SHUTDOWN);
                mPreviousModemStatus = MSG_MODEM_SHUTDOWN;
            }
        } else {
            // Avoid the first EVENT_MODEM_SHUTDOWN notification
            if (DEBUG) {
                Log.d(TAG, "First event: EVENT_MODEM_SHUTDOWN not notified");
            }
        }
    }
}
