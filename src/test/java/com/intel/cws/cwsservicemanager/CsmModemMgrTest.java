/*
 * Checks how the modem manager reports modem status to a registered `ICsmModemMgrListener` and
 * which connection states it broadcasts. Every test boots a fresh service without coexistence and
 * registers `mListener` first. Modem events are fed straight into `CsmModemMgr` or caused through
 * `csmStart` and `csmStop`. After idling the looper, the test compares the listener's record and
 * the connection-state broadcasts.
 */
package com.intel.cws.cwsservicemanager;

import static com.intel.cws.cwsservicemanager.TestPlatform.connectionStates;
import static org.junit.Assert.assertEquals;

import com.intel.internal.telephony.ModemNotificationArgs;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class CsmModemMgrTest {
    private final TestPlatform.Listener mListener = new TestPlatform.Listener();
    private ICwsServiceMgr mService;

    @Before
    public void setUp() throws Exception {
        mService = TestPlatform.startAndBoot(false, true, "BAND_LTE_7");
        mService.csmRegisterCallback(CwsServiceMgr.CSM_MODEM_CALLBACK, mListener.asBinder());
        // Registration reports the current status at once; clearing it leaves only what each test
        // causes.
        mListener.heard.clear();
    }

    @Test
    public void startLocksTheModemAndTheLastStopUnlocksIt() throws Exception {
        mService.csmStart(CsmContext.CSM_ID_WIFI);
        mService.csmStart(CsmContext.CSM_ID_BT);
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("available"), mListener.heard);

        mService.csmStop(CsmContext.CSM_ID_WIFI);
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("available"), mListener.heard);
        mService.csmStop(CsmContext.CSM_ID_BT);
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("available", "unavailable 5"), mListener.heard);
        assertEquals(CwsServiceMgr.CSM_ERROR_NONE, mService.getLastError());
        // The whole sequence of connection states broadcast since boot, in sending order.
        assertEquals(Arrays.asList((byte) 1, (byte) 5, (byte) 21, (byte) 20, (byte) 16, (byte) 0),
                connectionStates());
    }

    @Test
    public void modemEventsReachTheClientsOnceEach() {
        CsmModemMgr modem = CsmModemMgr.getInstance();
        ModemNotificationArgs args = new ModemNotificationArgs();
        // Ten events give seven notifications. The repeated up and the second of the back-to-back
        // shutdowns are heard once. The first shutdown, which comes before any up, is not heard.
        // The reasons 2, 6, 7, 3, 4 and 5 follow cold reset, core dump, reboot, shutdown, dead and
        // down in that order.
        modem.onModemShutdown(args);
        modem.onModemUp();
        modem.onModemUp();
        modem.onModemColdReset(args);
        modem.onModemCoreDump(args);
        modem.onPlatformReboot(args);
        modem.onModemShutdown(args);
        modem.onModemShutdown(args);
        modem.onModemDead();
        modem.onModemDown();
        ShadowLooper.idleMainLooper();

        assertEquals(Arrays.asList("available", "unavailable 2", "unavailable 6", "unavailable 7",
                "unavailable 3", "unavailable 4", "unavailable 5"), mListener.heard);
    }

    @Test
    public void deadModemIsNotConnectedOrAcquired() throws Exception {
        CsmModemMgr.getInstance().onModemDead();
        ShadowLooper.idleMainLooper();
        // With the modem marked dead, the start must neither make the modem available nor add
        // connection states beyond 0 and 1.
        mService.csmStart(CsmContext.CSM_ID_WIFI);
        ShadowLooper.idleMainLooper();

        assertEquals(Arrays.asList("unavailable 4"), mListener.heard);
        assertEquals(Arrays.asList((byte) 0, (byte) 1), connectionStates());
    }
}
