package com.intel.cws.cwsservicemanager;

import static com.intel.cws.cwsservicemanager.TestPlatform.AID;
import static com.intel.cws.cwsservicemanager.TestPlatform.EF_CONTENT;
import static com.intel.cws.cwsservicemanager.TestPlatform.EF_PATH;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowServiceManager;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class CsmUiccMgrTest {
    private static final byte ID = 1;
    /**
     * The expected answer to a read is the file content followed by the two bytes 9000, as
     * lowercase hex.
     */
    private static final String READ = EF_CONTENT + "9000";

    private static byte[] bytes(String hex) {
        return CsmUtil.hexStringToByteArray(hex);
    }

    @Test
    public void cardTypeIsAskedAtStart() throws Exception {
        assertFalse(TestPlatform.startAndBoot(false, false, "BAND_LTE_7").uiccIsUsim());
    }

    @Test
    public void cardTypeIsAskedAgainWhenTheSimIsLoaded() throws Exception {
        // the OEM telephony service comes up after the app
        TestPlatform.reset(false, "BAND_LTE_7");
        // With OEM telephony unavailable while the app starts, the first card-type query cannot
        // reach the modem.
        ShadowServiceManager.setServiceAvailability("oemtelephony", false);
        ICwsServiceMgr service = TestPlatform.start(false);
        ShadowServiceManager.setServiceAvailability("oemtelephony", true);
        TestPlatform.broadcast(new Intent("android.intent.action.SIM_STATE_CHANGED")
                .putExtra("ss", "READY"));
        assertTrue(service.uiccIsUsim());

        TestPlatform.broadcast(new Intent("android.intent.action.SIM_STATE_CHANGED")
                .putExtra("ss", "LOADED"));
        assertFalse(service.uiccIsUsim());
        assertEquals(CwsServiceMgr.CSM_ERROR_NONE, service.getLastError());
    }

    @Test
    public void transactionOnA3gCard() throws Exception {
        transaction(true, ID);
    }

    @Test
    public void transactionOnA2gCardUsesItsClassBytes() throws Exception {
        // the 2G card answers only class bytes 0xA0 + channel
        transaction(false, ID);
    }

    @Test
    public void channelsFromFourTakeTheFurtherClassBytes() throws Exception {
        // channel 5 is 0x41; 0x05 would ask the card for secure messaging
        transaction(true, (byte) 5);
    }

    private void transaction(boolean usim, byte id) throws Exception {
        ICwsServiceMgr service = TestPlatform.startAndBoot(false, usim, "BAND_LTE_7");

        // Begins a transaction on every channel from 1 up to the one under test, so channel 5 is
        // only used after channels 1 to 4 are open.
        for (byte opened = 1; opened <= id; opened++) {
            service.uiccBeginTransaction(opened);
        }
        assertEquals(CwsServiceMgr.CSM_ERROR_NONE, service.getLastError());
        assertTrue(service.uiccSelectAid(id, bytes(AID)));
        assertTrue(service.uiccSelectEf(id, bytes(EF_PATH)));
        assertEquals(READ, CsmUtil.byteArrayToHexString(service.uiccReadBinary(id)));
        // `byteArrayToHexString` gives lowercase hex, as `hexConversion` shows, so the raw APDU
        // answer is lowercased to compare with `READ`.
        assertEquals(READ, service.uiccTransmitAPDU(id, 0xB0, 0, 0, 0, null).toLowerCase());
        assertEquals(CwsServiceMgr.CSM_ERROR_NONE, service.getLastError());
        service.uiccEndTransaction(id);
        assertEquals(CwsServiceMgr.CSM_ERROR_NONE, service.getLastError());
    }

    @Test
    public void basicChannelNeedsNoTransaction() throws Exception {
        ICwsServiceMgr service = TestPlatform.startAndBoot(false, true, "BAND_LTE_7");
        // No `uiccBeginTransaction` is called for this channel, yet select and read must succeed.
        byte basic = 0x20;

        assertTrue(service.uiccSelectAid(basic, bytes(AID)));
        assertTrue(service.uiccSelectEf(basic, bytes(EF_PATH)));
        assertEquals(READ, CsmUtil.byteArrayToHexString(service.uiccReadBinary(basic)));
    }

    @Test
    public void selectionsThatFindNothingAreFalse() throws Exception {
        ICwsServiceMgr service = TestPlatform.startAndBoot(false, true, "BAND_LTE_7");
        service.uiccBeginTransaction(ID);

        // Selections that match nothing return false without setting an error. Reading then gives
        // an empty array rather than null.
        assertFalse(service.uiccSelectAid(ID, bytes("a0000000000001")));
        assertFalse(service.uiccSelectEf(ID, new byte[0]));
        assertEquals(CwsServiceMgr.CSM_ERROR_NONE, service.getLastError());
        assertEquals(0, service.uiccReadBinary(ID).length);
    }

    @Test
    public void failedTransactionsReportTheirErrors() throws Exception {
        ICwsServiceMgr service = TestPlatform.startAndBoot(false, true, "BAND_LTE_7");

        // Ending a transaction that never began reports the close-channel error.
        service.uiccEndTransaction(ID);
        assertEquals(CwsServiceMgr.CSM_ERROR_CLOSE_CHANNEL_EXCEPTION, service.getLastError());

        service.uiccBeginTransaction(ID);
        // Instruction 0x01 makes the transmit fail: the result is null and the transmit error is
        // set.
        assertNull(service.uiccTransmitAPDU(ID, 0x01, 0, 0, 0, null));
        assertEquals(CwsServiceMgr.CSM_ERROR_TRANSMIT_APDU_EXCEPTION, service.getLastError());

        // channel 15 does not fit in a class byte
        for (byte id = 2; id <= 15; id++) {
            service.uiccBeginTransaction(id);
        }
        assertFalse(service.uiccSelectAid((byte) 15, bytes(AID)));
        assertEquals(CwsServiceMgr.CSM_ERROR_SELECT_AID_EXCEPTION, service.getLastError());
        assertFalse(service.uiccSelectEf((byte) 15, bytes(EF_PATH)));
        assertEquals(CwsServiceMgr.CSM_ERROR_SELECT_EF_EXCEPTION, service.getLastError());
        // A failing read gives null. That is different from the empty array returned when nothing
        // is selected.
        assertNull(service.uiccReadBinary((byte) 15));
        assertEquals(CwsServiceMgr.CSM_ERROR_READ_BYNARY_EXCEPTION, service.getLastError());
        service.uiccEndTransaction((byte) 15);
        assertEquals(CwsServiceMgr.CSM_ERROR_CLOSE_CHANNEL_EXCEPTION, service.getLastError());
    }

    @Test
    public void noTelephonyServiceMeansNoChannel() throws Exception {
        ICwsServiceMgr service = TestPlatform.startAndBoot(false, true, "BAND_LTE_7");
        // The telephony service is removed after boot, so opening the channel fails with the
        // open-channel error.
        ShadowServiceManager.setServiceAvailability("phone", false);

        service.uiccBeginTransaction(ID);
        assertEquals(CwsServiceMgr.CSM_ERROR_OPEN_CHANNEL_EXCEPTION, service.getLastError());
    }
}
