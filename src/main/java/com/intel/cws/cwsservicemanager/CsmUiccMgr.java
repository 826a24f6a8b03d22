/*
 * Manages access to the SIM card by building command APDUs and sending them through the telephony
 * service's basic-channel transmit call, while tracking which logical channel each caller id uses.
 * One instance, created lazily by getInstance, sends an AT command to the modem to decide whether
 * the card is 3G or 2G. That flag selects the CLA coding and the P2 of select commands. Callers
 * open a channel with openChannel, then use selectAid, selectEf, readBinary or transmitAPDU, and
 * finally release it with closeChannel. Each of these looks up the caller's channel in the shared
 * map and turns it into a CLA through getCla.
 */
package com.intel.cws.cwsservicemanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;

import com.android.internal.telephony.ITelephony;
import com.intel.internal.telephony.OemTelephony.IOemTelephony;

import java.util.HashMap;

/**
 *
 * class CsmUiccMgr  
 *
 */
public class CsmUiccMgr {
    private static final String TAG = "CWS_SERVICE_MGR";
    /**
     * DEBUG is read once when the class loads, so changing the log level later does not turn the
     * debug traces on until the process restarts.
     */
    private static final boolean DEBUG = Log.isLoggable(TAG, Log.DEBUG);

    /**
     * Initial capacity of the channel map; 19 - 13 evaluates to 6.
     */
    private static final int INITIAL_SUPPORTED_CHANNELS = 19 - 13;

    /**
     * Instruction bytes; getCla sorts them into groups that decide how the channel is coded into
     * CLA, and any instruction not listed there makes getCla return -1.
     */
    private static final int INS_SELECT_FILE = 0xA4;
    private static final int INS_READ_BINARY = 0xB0;
    private static final int INS_STATUS = 0xF2;
    private static final int INS_UPDATE_BYNARY = 0xD6;
    private static final int INS_READ_RECORD = 0xB2;
    private static final int INS_UPDATE_RECORD = 0xDC;
    private static final int INS_SEARCH_RECORD = 0xA2;
    private static final int INS_INCREASE = 0x32;
    private static final int INS_RETRIEVE_DATA = 0xCB;
    private static final int INS_SET_DATA = 0xDB;
    private static final int INS_VERIFY = 0x20;
    private static final int INS_CHANGE_PIN = 0x24;
    private static final int INS_DISABLE_PIN = 0x26;
    private static final int INS_ENABLE_PIN = 0x28;
    private static final int INS_UNBLOCK_PIN = 0x2C;
    private static final int INS_DEACTIVATE_FILE = 0x04;
    private static final int INS_ACTIVATE_FILE = 0x44;
    private static final int INS_AUTHENTICATE_1 = 0x88;
    private static final int INS_AUTHENTICATE_2 = 0x89;
    private static final int INS_GET_CHALLENGE = 0x84;
    private static final int INS_TERMINAL_CAPACITY = 0xAA;
    private static final int INS_TERMINAL_PROFILE = 0x10;
    private static final int INS_ENVELOPE = 0xC2;
    private static final int INS_FETCH = 0x12;
    private static final int INS_TERMINAL_RESPONSE = 0x14;
    private static final int INS_MANAGE_CHANNEL = 0x70;
    private static final int INS_MANAGE_SECURE_CHANNEL = 0x73;
    private static final int INS_TRANSACT_DATA = 0x75;
    private static final int INS_GET_RESPONSE = 0xC0;

    /**
     * P1 values for MANAGE CHANNEL: the open value asks the card for a new channel, the close
     * value closes the channel named in P2.
     */
    private static final int P1_OPEN_CHANNEL = 0x00;
    private static final int P1_CLOSE_CHANNEL = 0x80;
    private static final int P1_SELECT_BY_DF_NAME = 0x04;
    private static final int P1_SELECT_FROM_CURRENT_DF = 0x09;
    /**
     * P2 for SELECT depends on the card type read by checkIfUsim: 0x0C on a 3G card, 0x00 on a 2G
     * card.
     */
    private static final int P2_SELECT_FILE_BEGIN_NO_INFO_3G = 0x0C;
    private static final int P2_SELECT_FILE_BEGIN_NO_INFO_2G = 0x00;
    private static final int P2_USIM = 0x04;

    private static final byte[] USIM_REQUEST = {
        0x3F, 0x00
    };
    /**
     * Status word that checkForApduError accepts as success, compared with the last two bytes of a
     * response.
     */
    private static final byte[] GOOD_RESPONSE = {
        (byte)0x90, 0x00
    };

    /**
     * Service names looked up through ServiceManager; each binder is fetched on first use and
     * cached in mPhone or mOemPhone.
     */
    private static final String TELEPHONY_INTERFACE_NAME = "phone";
    private static final String OEM_TELEPHONY_INTERFACE_NAME = "oemtelephony";
    private ITelephony mPhone = null;
    private IOemTelephony mOemPhone = null;
    /**
     * Maps a caller id to its logical channel number. Keys are Byte because the byte arguments
     * autobox, so a key boxed as another type would never match. A value of 0 means the basic
     * channel, and an id with no entry also falls back to channel 0 in transmitAPDU.
     */
    private HashMap mMapChannels = new HashMap(INITIAL_SUPPORTED_CHANNELS);
    private static CsmUiccMgr mInstance = null;
    /**
     * Card type flag; it stays true until checkIfUsim reads a 2G answer, and it keeps its previous
     * value when the AT query fails or returns something unexpected.
     */
    private boolean mIs3G = true;
    private Context mContext = null;
    private BroadcastReceiver mSimStatusReceiver = null;


    /**
     *  class CsmUiccMgr Constructor
     *  @param  context - Application object
     */
    private CsmUiccMgr(Context context) {

        if (DEBUG) Log.d(TAG, "Creating CsmUiccMgr");


        // The card type is checked first; a failure to reach the OEM telephony service is only
        // logged, which leaves mIs3G at true.
        try {
            checkIfUsim();
        } catch (CsmException ex) {
            Log.e(TAG, "mSimStatusReceiver - error checking SIM type");
        }


		// Without a context no receiver is registered, so the card type and channel map are never
		// refreshed when the SIM changes.
		if (null != context) {
            mContext = context;

            mSimStatusReceiver = new BroadcastReceiver () {
                public void onReceive(Context c, Intent receivedIntent) {
                    String action = receivedIntent.getAction();

                    if (DEBUG) Log.d(TAG, "mSimStatusReceiver - action: " + action);

                    // The filter already limits delivery to this action; any other intent that
                    // reaches onReceive is ignored here.
                    if (!action.equals("android.intent.action.SIM_STATE_CHANGED")) {
                        if (DEBUG) Log.d(TAG, "mSimStatusReceiver - wrong action received");                    
                        return;
                    }

                    
                    // The state is read from the extra keyed "ss"; an intent without it is logged
                    // and ignored.
                    String currentSimState = receivedIntent.getStringExtra("ss");
                    if (null == currentSimState) {
                        Log.e(TAG, "mSimStatusReceiver - not possible to get the string");                    
                        return;
                    }

                    if (DEBUG) Log.d(TAG, "mSimStatusReceiver-currentSimState:" + currentSimState);

                    // Only the LOADED state triggers work. The card type is read again and the map
                    // is reset, so every caller id except 0x20 loses its channel. Those ids fall
                    // back to the basic channel until they call openChannel again.
                    if ("LOADED".equals(currentSimState)) {
                        try {
                            checkIfUsim();
                        } catch (CsmException ex) {
                            Log.e(TAG, "mSimStatusReceiver - error checking SIM type");
                        }

                        mMapChannels.clear();
                        mMapChannels.put((byte) 0x20, new Integer(0));
                    }
                }
            };
            if (DEBUG) Log.d(TAG, "Registering for SIM status change");
            IntentFilter simIntentFilter = new IntentFilter("android.intent.action.SIM_STATE_CHANGED");
            mContext.registerReceiver(mSimStatusReceiver, simIntentFilter);
        }
        // Binds id 0x20 to channel 0 whether or not a context was given; closeChannel resets this
        // entry to 0 instead of removing it.
        mMapChannels.put((byte) 0x20, new Integer(0));
    }    



    /**
     *  Get or create CsmUiccMgr instance
     *  @param  context - Application object
     *  @return CsmUiccMgr instance
     */
    public static CsmUiccMgr getInstance(Context context) {

        // The context is used only on the first call; later calls return the existing instance and
        // ignore their argument.
        if (null == mInstance) {
            mInstance = new CsmUiccMgr(context);            
        }

        return mInstance;
    }  


    /**
     *  Get Telephony Interface
     *  @throws CsmException - Impossible to get tel interface
     *  @return ITelephony object
     */
    private ITelephony getTelephonyInterface() throws CsmException {
        ITelephony phone = null;
        // checkService returns null when the service is not registered, and the generated
        // asInterface returns null for a null binder, so a missing service ends in CsmException.
        phone = ITelephony.Stub.asInterface(ServiceManager.checkService(TELEPHONY_INTERFACE_NAME));
        if (null == phone) {
            Log.e(TAG, "Impossible to get Telephony Interface");
            throw new CsmException("Impossible to get Telephony Interface");
        }
        return phone;
    }

    /**
     *  Get OemTelephony Interface
     *  @throws CsmException - Impossible to get oem tel interface
     *  @return IOemTelephony object
     */
    private IOemTelephony getOemTelephonyInterface() throws CsmException {
        IOemTelephony oemPhone = null;
        // Same lookup as getTelephonyInterface, for the OEM service that accepts raw AT command
        // strings.
        oemPhone = IOemTelephony.Stub.asInterface(ServiceManager.checkService(OEM_TELEPHONY_INTERFACE_NAME));
        if (null == oemPhone) {
            Log.e(TAG, "Impossible to get oem Telephony Interface");
            throw new CsmException("Impossible to get oem Telephony Interface");
        }

        return oemPhone;
    }


    /**
     *  Check if UICC or ICC active 
     *  @throws CsmException
     */
    private void checkIfUsim() throws CsmException {
        String atResponse;

        // The OEM binder is fetched once and reused; when the service is absent,
        // getOemTelephonyInterface throws CsmException out of this method.
        if (null == mOemPhone) {
            mOemPhone = getOemTelephonyInterface();
        }
    	
        try {
            atResponse = mOemPhone.sendAtCommand("AT+XUICC?");
        } catch (RemoteException e) {
            Log.e(TAG, "isUsim - RemoteException - sendAtCommand failed : " + e.getMessage());
            // A failed remote call returns quietly and keeps the previous value of mIs3G.
            return;
        }

        if (DEBUG) Log.d(TAG, "AT+XUICC? = |" + atResponse + "|");

        // The reply is matched by substring: one containing "+XUICC: 0" sets 2G and one containing
        // "+XUICC: 1" sets 3G, with "0" tested first.
        if (atResponse.contains("+XUICC: 0")) {
            if (DEBUG) Log.d(TAG, "2G SIM detected");
            mIs3G = false;
        } else if (atResponse.contains("+XUICC: 1")) {
            if (DEBUG) Log.d(TAG, "3G USIM detected");
            mIs3G = true;
        } else {
            Log.e(TAG, "Unexpected response from AT+XUICC command : " + atResponse);
        }
    }

    /**
     *  return usim status
     *  @return boolean
     */
    public boolean isUsim() {
        // Returns the cached flag without querying the card again.
        return mIs3G;
    }


    /**
     *  Open a channel for the connected application
     *  @param  id - application ID
     *  @throws CsmException- error opening channel
     */
    public void openChannel(byte id) throws CsmException {        
        // The open command is sent with a CLA built for channel 0, so it travels on the basic
        // channel; P2 and P3 stay 0 and no data is sent.
        int channel = 0;
        int cla = 0;
        int ins = INS_MANAGE_CHANNEL;
        int p1 = P1_OPEN_CHANNEL;
        int p2 = 0;
        int p3 = 0;
        String data = null;


        if (DEBUG) Log.d(TAG, "Uicc openChannel - id: " + id);

        // An id already mapped to a non-zero channel returns at once without asking the card. An
        // entry of 0, such as the one for 0x20, does not count as open, so a new channel is
        // requested.
        Integer currentChannel = (Integer) mMapChannels.get(id);
        if ((null != currentChannel) && (0 != currentChannel.intValue())) {
            if (DEBUG) Log.d(TAG, "Uicc openChannel - Logical channel already open");
            return;            
        }

        // With channel 0 and MANAGE CHANNEL this yields 0x00 on a 3G card and 0xA0 on a 2G card.
        cla = getCla(cla, ins, mIs3G);

        if (0 > cla) {
            Log.e(TAG, "Uicc openChannel - invalid cla: " + cla);
            throw new CsmException("Error getting the cla");
        }
        if (DEBUG) Log.d(TAG, "Uicc openChannel - cla: " + cla);
                            

        try {
            if (null == mPhone) {
                mPhone = getTelephonyInterface();
            }

            if (null == mPhone) {
                Log.e(TAG, "Uicc openChannel - mPhone is null.");
                throw new CsmException("Uicc openChannel - mPhone is null");
            }

            if (DEBUG) Log.d(TAG, "Uicc openChannel - hasIccCard(): " + mPhone.hasIccCard());

            // The header fields are passed separately and the body as a hex string; the card's
            // answer comes back as a hex string ending with the status word.
            String response = mPhone.transmitIccBasicChannel(cla, ins, p1, p2, p3, data);
            // Each pair of hex digits becomes one byte, so "019000" becomes {0x01, 0x90, 0x00}; a
            // null response gives null, which is rejected below.
            byte[] byteResponse = CsmUtil.hexStringToByteArray(response);
            


            if (null == byteResponse) {
                Log.e(TAG, "Error converting the received response into byte array");
                throw new CsmException("Error converting the received response into byte array");
            }

            if (DEBUG) Log.d(TAG, "transmitIccBasicChannel (" + byteResponse.length + "):" + response);

            // checkForApduError returns true on success, so the negation means any status other
            // than 90 00.
            if (!checkForApduError(byteResponse)) {
                if (DEBUG) Log.d(TAG, "Uicc openChannel - bad response");
                throw new CsmException("Error opening the channel");
            } else if (DEBUG) Log.d(TAG, "Uicc openChannel - good response");

            // The first byte of a successful open response is the new channel number. For "019000"
            // the id is mapped to channel 1, and later commands for that id use CLA 0x01 on a 3G
            // card or 0xA1 on a 2G card.
            channel = byteResponse[0];
            if (0 == channel) {
                // A channel of 0 cannot be stored as an open channel, since 0 marks the basic
                // channel in the map, so it is reported together with the phone's last error.
                Log.e(TAG, "Uicc openChannel - new error: " + mPhone.getLastError());
                throw new CsmException("Uicc openChannel - new error: " + mPhone.getLastError());
            }
        } catch (RemoteException e) {
            Log.e(TAG, "Uicc openChannel - RemoteException: " + e.getMessage());
            // Remote failures are rethrown as CsmException, so callers of this method see only
            // that exception type.
            throw new CsmException("Uicc openChannel - RemoteException: " + e.getMessage());
        }

        if (0 != channel) {
            // The map changes only after the card accepted the command, so a failed open leaves
            // any previous entry untouched.
            mMapChannels.put(id, new Integer(channel));
        } else {
            Log.e(TAG, "Uicc openChannel - Unable to open a channel");
            throw new CsmException("Uicc openChannel - Unable to open a channel");    
        }
    }


    /**
     *  Close a channel for a given aplication
     *  @param  id - application ID
     *  @throws CsmException- error closing channel
     */
    public void closeChannel(byte id) throws CsmException {
        int channel = 0;
        int cla = 0;
        int ins = INS_MANAGE_CHANNEL;
        int p1 = P1_CLOSE_CHANNEL;
        int p2 = 0;
        int p3 = 0;
        String data = null;

        // Unlike transmitAPDU, an id with no entry is an error here rather than a fallback to the
        // basic channel.
        Integer integerChannel = (Integer) mMapChannels.get(id);
        if (null == integerChannel) {
            Log.e(TAG, "Uicc closeChannel - channel not open");
            throw new CsmException("Uicc closeChannel - channel not open");
        }
        channel = integerChannel.intValue();       
 
        // getCla rejects channel 15 and above and returns -1 for them.
        cla = getCla(channel, ins, mIs3G);
        if (0 > cla) {
            Log.e(TAG, "Uicc closeChannel - invalid cla");
            throw new CsmException("Error getting the cla");
        }        
        // P2 of the close command names the channel to close, for example channel 2 gives P2 = 2.
        p2 = channel;
                            

        if (DEBUG) Log.d(TAG, "Uicc closeChannel - channel: " + cla);

        try {
            if (null == mPhone) {
                mPhone = getTelephonyInterface();
            }

            // The close command uses a CLA that codes the channel being closed. For example,
            // channel 5 on a 3G card gives CLA 0x41, P1 0x80 and P2 5.
            String response = mPhone.transmitIccBasicChannel(cla, ins, p1, p2, p3, data);
            byte[] byteResponse = CsmUtil.hexStringToByteArray(response);
            
            if (null == byteResponse) {
                Log.e(TAG, "Error converting the received response into byte array");
                throw new CsmException("Error converting the received response into byte array");
            }

            if (DEBUG) Log.d(TAG, "transmitIccBasicChannel (" + byteResponse.length + "):" + response);

            // The mapping is kept while the card keeps the channel open.
            if (!checkForApduError(byteResponse)) {
                Log.e(TAG, "Uicc closeChannel - bad response");
                throw new CsmException("Error closing the channel");
            }
        } catch (RemoteException e) {
            Log.e(TAG, "Uicc closeChannel - RemoteException: " + e.getMessage());
            throw new CsmException("Uicc closeChannel - RemoteException: " + e.getMessage());
        }

        if (0x20 != id) { // remove mapping if it is not a basic channel
            mMapChannels.remove(id);
        } else {  // if basic channel, set mapping to 0
            if (DEBUG) Log.d(TAG, "Basic channel is not removed from mMapChannels");
            mMapChannels.put(id, new Integer(0));
        }
    }

    

    /**
     *  Transmit the command to UICC 
     *  @param  id - caller ID
     *  @param  inst - instruction 
     *  @param  p1 - first instruction parameter
     *  @param  p2 - second instruction parameter
     *  @param  p3 - third instruction parameter
     *  @param  command - command to transmit
     *  @return response to the command
     */
    public String transmitAPDU(byte id, int inst, int p1, int p2, int p3, byte[] command) throws CsmException {
        int cla = 0;
        int channel = 0;
        
        // An id without an entry keeps channel 0, so the command goes on the basic channel; no
        // open is attempted.
        Integer integerChannel = (Integer) mMapChannels.get(id);
        if (null == integerChannel) {
            if (DEBUG) Log.d(TAG, "Uicc transmitAPDU - channel not open, using basic channel");
        } else 
            channel = integerChannel.intValue();

        // inst must be one of the instructions listed in getCla; any other value ends in
        // CsmException before anything is sent.
        cla = getCla(channel, inst, mIs3G);

        if (0 > cla) {
            Log.e(TAG, "Uicc transmitAPDU - invalid cla");
            throw new CsmException("Uicc transmitAPDU - invalid cla");
        }

        // A null command becomes null data; readBinary passes null here.
        String data = CsmUtil.byteArrayToHexString(command);

        if (DEBUG) Log.d(TAG, "Uicc transmitAPDU - channel: " + cla);

        try {            
            if (null == mPhone) {
                mPhone = getTelephonyInterface();
            }
            // The raw hex response is returned without checking the status word; the methods in
            // this class that call it check it themselves.
            String response = mPhone.transmitIccBasicChannel(cla, inst, p1, p2, p3, data);
            if (DEBUG) Log.d(TAG, "transmitIccBasicChannel: " + response);
            return response;
        } catch (RemoteException e) {
            Log.e(TAG, "Uicc transmitAPDU - RemoteException: " + e.getMessage());
            throw new CsmException("Uicc transmitAPDU - RemoteException");
        }

    }
    

    /**
     *  Select AID requested 
     *  @param  id - caller ID
     *  @param  path - AID to select 
     *  @return true is the application is found
     */
    public boolean selectAid(byte id, byte[] path) throws CsmException {
        int ins = INS_SELECT_FILE;
        int p1 = P1_SELECT_BY_DF_NAME;
        int p2 = 0;
        byte[] command = path;
        // P3 is the AID length in bytes, e.g. a 7-byte AID gives P3 = 7.
        int p3 = command.length;


        if (DEBUG) Log.d(TAG, "selectUiccPkcs15 - " + id);

        // prepare p2
        if (mIs3G) {
            p2 = P2_SELECT_FILE_BEGIN_NO_INFO_3G;
        } else {
            p2 = P2_SELECT_FILE_BEGIN_NO_INFO_2G;
        }
            

        // Sent on the channel mapped to id, or on the basic channel if the id has none.
        String response = transmitAPDU(id, ins, p1, p2, p3, command);
        byte[] byteResponse = CsmUtil.hexStringToByteArray(response);

        // A missing response yields false here, while selectEf throws for the same case.
        if (null == byteResponse) {
            Log.e(TAG, "Error converting the received response into byte array");
            return false;
        }        

        // Any status other than 90 00, for example 6A 82, makes this return false.
        if (checkForApduError(byteResponse)) {
            if (DEBUG) Log.d(TAG, "selectUiccPkcs15 - good response: " + response);
            return true;
        } else {
            if (DEBUG) Log.d(TAG, "selectUiccPkcs15 - bad response: " + response);
            return false;
        }
        
    }

    /**
     *  Select EF requested 
     *  @param  id - caller ID
     *  @param  aid - EF specific to select
     *  @return true if the EF is found
     */
    public boolean selectEf(byte id, byte[] aid) throws CsmException {
        int ins = INS_SELECT_FILE;
        // The select is made relative to the current DF, so its result depends on what was
        // selected before on the same channel.
        int p1 = P1_SELECT_FROM_CURRENT_DF;
        int p2 = 0;
        int p3 = aid.length;    
        
        if (DEBUG) Log.d(TAG, "selectUiccFile - " + id + " - " + aid);
                               
        // An empty path returns false before anything is sent to the card.
        if (0 == aid.length) {
            return false;
        }

        // prepare p2
        if (mIs3G) {
            p2 = P2_SELECT_FILE_BEGIN_NO_INFO_3G;
        } else {
            p2 = P2_SELECT_FILE_BEGIN_NO_INFO_2G;
        }

        String response = transmitAPDU(id, ins, p1, p2, p3, aid);
        byte[] byteResponse = CsmUtil.hexStringToByteArray(response);
        if(null == byteResponse) {
            Log.e(TAG, "Error converting the received response into byte array");            
            // Unlike selectAid, a missing response is thrown as an exception rather than returned
            // as false.
            throw new CsmException("Uicc selectEf - Error converting into byte array");
        }


        if (checkForApduError(byteResponse)) {
            if (DEBUG) Log.d(TAG, "selectUiccFile - good response: " + response);
            return true;
        } else {
            if (DEBUG) Log.d(TAG, "selectUiccFile - bad response: " + response);
            return false;
        }
        
    }

    
    /**
     *  Read binary 
     *  @param  id - caller ID
     *  @return content read, empty array on error
     */
    public byte[] readBinary(byte id) throws CsmException {
        // P1 and P2 form offset 0, and P3 of 0 asks the card for the maximum short length.
        int ins = INS_READ_BINARY;
        int p1 = 0;
        int p2 = 0;
        int p3 = 0x0;
        byte[] byteResponse = new byte[0];

        if (DEBUG) Log.d(TAG, "readUiccFile - " + id);

        String response = transmitAPDU(id, ins, p1, p2, p3, null);
        byteResponse = CsmUtil.hexStringToByteArray(response);

        if (null == byteResponse) {
            Log.e(TAG, "readBinary - byteResponse is null");

            // Errors give an empty array rather than null, so callers test the length.
            return new byte[0];
        }

        // On success the whole response is returned, including the trailing 90 00, so a 4-byte
        // file comes back as 6 bytes.
        if (checkForApduError(byteResponse)) {
            if (DEBUG) Log.d(TAG, "readBinary - good response: " + response);
            return byteResponse;
        } else {
            if (DEBUG) Log.d(TAG, "readBinary - bad response: " + response);
            return new byte[0];
        }

    }
    


    /**
     *  Check if APDU error 
     *  @param  receivedResponse - array to check
     *  @return true if good response
     */
    private static boolean checkForApduError(byte[] receivedResponse) {

        byte sw1 = 0;
        byte sw2 = 0;
        int length = receivedResponse.length;

        // Responses shorter than two bytes carry no status word and count as failure.
        if (2 > length) {
            // too short
            if (DEBUG) Log.d(TAG, "checkForApduError - array too short");
            return false;
        }


        // The status word is taken from the end, so any data before it is ignored: {0x01, 0x90,
        // 0x00} passes and {0x6A, 0x82} fails.
        sw1 = receivedResponse[length -2];
        sw2 = receivedResponse[length -1];
        if (DEBUG) Log.d(TAG, "checkForApduError - SW1: " + sw1 + " - SW2: " + sw2);

        // Both sides are signed bytes, since GOOD_RESPONSE is a byte array too, so 0x90 matches
        // without masking.
        if (GOOD_RESPONSE[0] == sw1 && GOOD_RESPONSE[1] == sw2) {
            if (DEBUG) Log.d(TAG, "checkForApduError - positive returned code");
            return true;
        } 

        if (DEBUG) Log.d(TAG, "checkForApduError - negative returned code");
        return false;
    }

    /**
     *  Get cla value 
     *  @param  channel - selected channel
     *  @param  ins - selected instruction
     *  @param  is3G - 3G flag
     *  @return cla value
     */
    private int getCla(int channel, int ins, boolean is3G) {
        // -1 is the only error value; each caller in this class treats a negative result as
        // failure and throws.
        if (0xF <= channel) {
            Log.e(TAG, "Uicc getCla - channel out of range");
            return -1;
        }

        // A 2G card uses 0xA0 plus the channel for every instruction, e.g. channel 2 gives 0xA2,
        // before the instruction groups are consulted.
        if (false == is3G) {
            if (DEBUG) Log.d(TAG, "getCla - 2G SIM");
            return channel + 0xA0;            
        }

        // On a 3G card, channels 4 and above take the further interindustry coding,
        // 0x40 + channel - 4.
        if (4 <= channel) {
            channel = 0x40 + channel - 4;
        }
        
        switch (ins) {
            case INS_DEACTIVATE_FILE:
            case INS_VERIFY:
            case INS_CHANGE_PIN:
            case INS_DISABLE_PIN:
            case INS_ENABLE_PIN:
            case INS_UNBLOCK_PIN:
            case INS_ACTIVATE_FILE:
            case INS_MANAGE_CHANNEL:    
            case INS_MANAGE_SECURE_CHANNEL:
            case INS_TRANSACT_DATA:
            case INS_GET_CHALLENGE:
            case INS_AUTHENTICATE_1:
            case INS_AUTHENTICATE_2:
            case INS_SEARCH_RECORD:
            case INS_SELECT_FILE:   
            case INS_READ_BINARY:   
            case INS_READ_RECORD:   
            case INS_GET_RESPONSE:
            case INS_UPDATE_BYNARY:
            case INS_UPDATE_RECORD: 
                // Interindustry commands carry the channel in the low bits with no extra flag, so
                // channel 3 gives cla 3 and channel 5 gives 0x41.
                return channel;

            case INS_INCREASE:
            case INS_TERMINAL_CAPACITY:
            case INS_RETRIEVE_DATA:
            case INS_SET_DATA:
            case INS_STATUS:
                 // These proprietary commands set bit 0x80, so channel 2 gives 0x82 and channel 5
                 // gives 0xC1.
                 return channel + 0x80;

            // These four get a fixed 0x80 whatever the channel, so on a 3G card they always go to
            // the basic channel.
            case INS_TERMINAL_PROFILE:
            case INS_FETCH:
            case INS_TERMINAL_RESPONSE:
            case INS_ENVELOPE:            
                return 0x80;

            default:            
                Log.e(TAG, "Uicc getCla - inst not supported");
        }     
        
        // Reached only from the default branch, for an instruction that none of the groups lists.
        return -1;
    }


}
