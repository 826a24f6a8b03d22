/*
 * Checks the service facade: startup through the app and boot, the coexistence property, callback
 * registration, AT commands, the caller UID check, the AT receiver and the hex helpers. Most tests
 * boot through `TestPlatform.startAndBoot`. The startup test splits reset, start and boot to
 * observe the service before BOOT_COMPLETED. Each call is followed by `getLastError` to check the
 * error code the service recorded for it.
 */
package com.intel.cws.cwsservicemanager;

import static com.intel.cws.cwsservicemanager.TestPlatform.broadcast;
import static com.intel.cws.cwsservicemanager.TestPlatform.connectionStates;
import static com.intel.cws.cwsservicemanager.TestPlatform.sent;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Process;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class CwsServiceMgrTest {
    private static final String COEX_INFO = "intel.intent.action.ACTION_COEX_INFO";
    private static final String REPORT = "+XNRTCWSI: 1,2440,2495,2402,2480,-1,-1,-1";

    @Test
    public void appStartsTheServiceAndBootCompletesIt() throws Exception {
        TestPlatform.reset(true, "BAND_LTE_7");
        // `start` is the first call to `getApplication`, so the lazily loaded app is created here,
        // and it is the service's own application class.
        ICwsServiceMgr service = TestPlatform.start(true);
        assertTrue(TestPlatform.app instanceof CwsServiceMgrApp);

        assertNull(service.atSendCmd("AT+XUICC?"));
        assertEquals(CwsServiceMgr.CSM_ERROR_AT_SENDER_NOT_AVAILABLE, service.getLastError());
        // Before boot, radio starts broadcast no connection state.
        service.csmStart(CsmContext.CSM_ID_WIFI);
        service.csmStart(CsmContext.CSM_ID_GPS);
        assertTrue(connectionStates().isEmpty());

        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // queued in order, then the modem comes up once the queued connect result is out
        assertEquals(Arrays.asList((byte) 1, (byte) 3, (byte) 19), connectionStates());
        assertEquals("+XUICC: 1", service.atSendCmd("AT+XUICC?"));
        broadcast(new Intent(COEX_INFO).putExtra("CoexInfo", REPORT));
        assertTrue(service.getWifiSafeChannelBitmap() != 0);
    }

    @Test
    public void coexistenceStaysOffUnlessThePropertyIsOne() throws Exception {
        // Coexistence is off, so a report leaves the bitmap at 0 and no Wi-Fi safe-channel intent
        // is sent.
        ICwsServiceMgr service = TestPlatform.startAndBoot(false, true, "BAND_LTE_7");
        service.csmStart(CsmContext.CSM_ID_WIFI);
        broadcast(new Intent(COEX_INFO).putExtra("CoexInfo", REPORT));

        assertEquals(0, service.getWifiSafeChannelBitmap());
        assertTrue(sent(CsmCoexMgr.ACTION_COEX_SAFECHANNELS_INFO_WF).isEmpty());
    }

    @Test
    public void modemCallbackClientHearsTheStatusAndCoexCallbackIsRefused() throws Exception {
        ICwsServiceMgr service = TestPlatform.startAndBoot(false, true, "BAND_LTE_7");
        TestPlatform.Listener listener = new TestPlatform.Listener();

        service.csmRegisterCallback(CwsServiceMgr.CSM_MODEM_CALLBACK, listener.asBinder());
        // Registration alone, with no radio started, gives the listener one immediate status.
        assertEquals(Arrays.asList("unavailable 0"), listener.heard);
        assertEquals(CwsServiceMgr.CSM_ERROR_NONE, service.getLastError());

        // Only the modem callback type is supported. Registering or unregistering the coex type
        // sets `CSM_ERROR_UNSUPPORTED_TYPE`.
        service.csmRegisterCallback(CwsServiceMgr.CSM_COEX_CALLBACK, listener.asBinder());
        assertEquals(CwsServiceMgr.CSM_ERROR_UNSUPPORTED_TYPE, service.getLastError());
        service.csmUnregisterCallback(CwsServiceMgr.CSM_COEX_CALLBACK, listener.asBinder());
        assertEquals(CwsServiceMgr.CSM_ERROR_UNSUPPORTED_TYPE, service.getLastError());

        service.csmUnregisterCallback(CwsServiceMgr.CSM_MODEM_CALLBACK, listener.asBinder());
        // After unregistering, a radio start no longer reaches the listener, so its record stays
        // at one entry.
        service.csmStart(CsmContext.CSM_ID_WIFI);
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("unavailable 0"), listener.heard);
    }

    @Test
    public void atCommandsReachTheModem() throws Exception {
        ICwsServiceMgr service = TestPlatform.startAndBoot(false, false, "BAND_LTE_7");

        assertEquals("+XUICC: 0", service.atSendCmd("AT+XUICC?"));
        assertEquals("ERROR", service.atSendCmd("AT+UNKNOWN"));
        assertEquals(CwsServiceMgr.CSM_ERROR_NONE, service.getLastError());
        assertNull(service.atSendCmd(null));
        assertEquals(CwsServiceMgr.CSM_ERROR_INVALID_PARAMETER, service.getLastError());
    }

    @Test
    public void onlySystemNfcAndWifiUidsAreServed() throws Exception {
        ICwsServiceMgr service = TestPlatform.startAndBoot(false, true, "BAND_LTE_7");
        TestPlatform.Listener listener = new TestPlatform.Listener();
        // From an application UID every call is refused with `CSM_ERROR_UID_NOT_AUTHORIZED`. No
        // callback, connection state, read or AT answer gets through, and `uiccIsUsim` answers
        // true.
        ShadowBinder.setCallingUid(Process.FIRST_APPLICATION_UID);
        int refused = CwsServiceMgr.CSM_ERROR_UID_NOT_AUTHORIZED;

        service.csmRegisterCallback(CwsServiceMgr.CSM_MODEM_CALLBACK, listener.asBinder());
        assertEquals(refused, service.getLastError());
        assertTrue(listener.heard.isEmpty());
        service.csmStart(CsmContext.CSM_ID_WIFI);
        assertEquals(refused, service.getLastError());
        assertTrue(connectionStates().isEmpty());
        assertTrue(service.uiccIsUsim());
        assertEquals(refused, service.getLastError());
        assertFalse(service.uiccSelectAid((byte) 1, CsmUtil.hexStringToByteArray(TestPlatform.AID)));
        assertEquals(refused, service.getLastError());
        assertNull(service.uiccReadBinary((byte) 1));
        assertNull(service.uiccTransmitAPDU((byte) 1, 0xB0, 0, 0, 0, null));
        assertNull(service.atSendCmd("AT+XUICC?"));
        assertEquals(refused, service.getLastError());

        // The same query is served for each of the NFC, Wi-Fi and system UIDs.
        for (int uid : new int[] {Process.NFC_UID, Process.WIFI_UID, Process.SYSTEM_UID}) {
            ShadowBinder.setCallingUid(uid);
            assertEquals("+XUICC: 1", service.atSendCmd("AT+XUICC?"));
        }
    }

    @Test
    public void atReceiverKeepsTheLastCoexInfo() throws Exception {
        TestPlatform.startAndBoot(false, true, "BAND_LTE_7");
        // A receiver made outside the service answers "ERROR" until a report arrives, then keeps
        // the latest report text.
        CsmATCmdMgr.ATReceiver receiver = new CsmATCmdMgr.ATReceiver(TestPlatform.app);
        assertEquals("ERROR", receiver.getResponse());

        broadcast(new Intent(COEX_INFO).putExtra("CoexInfo", REPORT));
        assertEquals(REPORT, receiver.getResponse());
    }

    @Test
    public void hexConversion() {
        assertArrayEquals(new byte[] {(byte) 0x90, 0x00}, CsmUtil.hexStringToByteArray("9000"));
        // A trailing odd digit is dropped: "0aF" gives the single byte 0x0A. A non-hex pair throws
        // `NumberFormatException`, and null maps to null in both directions.
        assertArrayEquals(new byte[] {0x0A}, CsmUtil.hexStringToByteArray("0aF"));
        assertNull(CsmUtil.hexStringToByteArray(null));
        assertEquals("0aff00", CsmUtil.byteArrayToHexString(new byte[] {0x0A, (byte) 0xFF, 0}));
        assertNull(CsmUtil.byteArrayToHexString(null));
        try {
            CsmUtil.hexStringToByteArray("zz");
            throw new AssertionError("non-hex pair accepted");
        } catch (NumberFormatException expected) {
        }
    }
}
