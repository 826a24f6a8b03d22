package com.intel.cws.cwsservicemanager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Process;

import com.android.internal.telephony.ITelephony;
import com.android.internal.telephony.SimCardStandIn;
import com.intel.internal.telephony.ModemStatusManager;
import com.intel.internal.telephony.OemTelephony.IOemTelephony;
import com.intel.internal.telephony.OemTelephony.ModemStandIn;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSystemProperties;

/**
 * The host's part in the tests: the managers' singletons and flags reset (Robolectric keeps them
 * from test to test), the stand-in services, the app's start and the platform's broadcasts.
 */
final class TestPlatform {
    static final String AID = "a0000000871002";
    static final String EF_PATH = "6f07";
    static final String EF_CONTENT = "0849021032547698";
    /**
     * Maps each selectable path to its content; the application AID maps to an empty content.
     */
    static final Map<String, String> FILES = Map.of(AID, "", EF_PATH, EF_CONTENT);

    /**
     * Set by `start`; `broadcast` and `sent` need it, so they must only be used after `start`.
     */
    static Application app;

    private TestPlatform() {
    }

    /** Resets the managers and registers the modem and the SIM with the host. */
    static void reset(boolean usim, String band) throws Exception {
        // Each manager's `mInstance` is set to null so that the next `getInstance` builds a new
        // one for this test.
        for (Class<?> c : new Class<?>[] {CwsServiceMgr.class, CsmContext.class,
                CsmModemMgr.class, CsmUiccMgr.class, CsmCoexMgr.class, CsmATCmdMgr.class}) {
            setStatic(c, "mInstance", null);
        }
        setStatic(ModemStatusManager.class, "sInstance", null);
        setStatic(CwsServiceMgr.class, "mCoexEnabled", false);
        setStatic(CsmCoexMgr.class, "mCoexDisableRT", false);
        setStatic(CsmUtil.class, "mIsBootCompleted", false);
        ((List<?>) getStatic(CsmUtil.class, "mIntents")).clear();
        CsmModemMgr.mPreviousModemStatus = CsmModemMgr.MSG_MODEM_UNKNOWN;
        CsmModemMgr.mModemOutOfOrder = false;
        ShadowServiceManager.addBinderService("oemtelephony", IOemTelephony.class,
                new ModemStandIn(usim, "7", band));
        ShadowServiceManager.addBinderService("phone", ITelephony.class,
                new SimCardStandIn(usim, FILES));
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
    }

    /** Starts the app with the coexistence property and returns the service as a client sees it. */
    static ICwsServiceMgr start(boolean coex) {
        // The property is set before the app and the service are created, so both start with this
        // test's coexistence setting.
        ShadowSystemProperties.override("persist.service.cwsmgr.coex", coex ? "1" : "0");
        app = RuntimeEnvironment.getApplication();
        return ICwsServiceMgr.Stub.asInterface(CwsServiceMgr.getInstance(app));
    }

    static ICwsServiceMgr startAndBoot(boolean coex, boolean usim, String band) throws Exception {
        reset(usim, band);
        ICwsServiceMgr service = start(coex);
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        return service;
    }

    static void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        // Idling runs the receivers, so the broadcast's effects are finished when this returns.
        ShadowLooper.idleMainLooper();
    }

    static List<Intent> sent(String action) {
        // The looper is idled first so pending sends are recorded. The result keeps sending order
        // and includes broadcasts sent by the tests themselves.
        ShadowLooper.idleMainLooper();
        List<Intent> sent = new ArrayList<Intent>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                sent.add(intent);
            }
        }
        return sent;
    }

    /** Connection states broadcast so far, in order. */
    static List<Byte> connectionStates() {
        List<Byte> states = new ArrayList<Byte>();
        for (Intent intent : sent(CsmContext.CSM_CONNECTION_UPDATE_INTENT)) {
            // -1 stands for an update intent without the state extra.
            states.add(intent.getByteExtra(CsmContext.CSM_CONNECTION_CHANGED, (byte) -1));
        }
        return states;
    }

    /** A modem client that writes down what it hears. */
    static class Listener extends ICsmModemMgrListener.Stub {
        final List<String> heard = new ArrayList<String>();

        @Override
        public void mmgrClbkModemAvailable() {
            heard.add("available");
        }

        @Override
        public void mmgrClbkModemUnavailable(int reason) {
            heard.add("unavailable " + reason);
        }
    }

    private static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field field = c.getDeclaredField(name);
        field.setAccessible(true);
        // A null target addresses the static field; a `false` argument is unboxed for boolean
        // fields.
        field.set(null, value);
    }

    private static Object getStatic(Class<?> c, String name) throws Exception {
        Field field = c.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }
}
