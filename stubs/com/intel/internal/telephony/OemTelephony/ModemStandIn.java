// Stand-in for the modem behind the platform's OEM telephony service (no modem on these
// machines). It answers the AT commands that the service manager sends from the card type and
// the network registration that the host gives it, and keeps the NRT coexistence settings that it
// is sent.
package com.intel.internal.telephony.OemTelephony;

/**
 * Modem answering AT+XUICC?, AT+XREG?, AT+XNRTCWS=... and AT+XNRTCWS?; anything else is ERROR.
 */
public class ModemStandIn extends IOemTelephony.Stub {
    private static final String NRT_SET = "AT+XNRTCWS=";

    private final boolean mUsim;
    private final String mAct;
    private final String mBand;
    // NRT reporting, then Wi-Fi active, safe RX and bandwidth, then BT active and safe RX
    private final int[] mNrt = new int[6];

    /**
     * @param usim true for a 3G (USIM) card, false for a 2G (SIM) card
     * @param act access technology of the registration, "7" for E-UTRAN
     * @param band band of the registration, for example "BAND_LTE_7"
     */
    public ModemStandIn(boolean usim, String act, String band) {
        mUsim = usim;
        mAct = act;
        mBand = band;
    }

    @Override
    public synchronized String sendAtCommand(String command) {
        // Commands match only as exact upper-case strings, while a V.250 modem accepts them in any
        // letter case.
        if ("AT+XUICC?".equals(command)) {
            return "+XUICC: " + (mUsim ? 1 : 0);
        }
        if ("AT+XREG?".equals(command)) {
            return "+XREG: 0,1," + mAct + "," + mBand;
        }
        if ("AT+XNRTCWS?".equals(command)) {
            StringBuilder response = new StringBuilder("+XNRTCWS: ").append(mNrt[0]);
            for (int i = 1; i < mNrt.length; i++) {
                response.append(',').append(mNrt[i]);
            }
            return response.toString();
        }
        if (command != null && command.startsWith(NRT_SET)) {
            return setNrt(command.substring(NRT_SET.length()).split(",", -1));
        }
        return "ERROR";
    }

    private String setNrt(String[] fields) {
        int[] nrt = mNrt.clone();
        try {
            int mode = Integer.parseInt(fields[0].trim());
            if (mode < 0 || mode > 2 || fields.length > nrt.length) {
                return "ERROR";
            }
            if (mode < 2) {
                nrt[0] = mode;
            }
            for (int i = 1; i < fields.length; i++) {
                if (!fields[i].trim().isEmpty()) {
                    nrt[i] = Integer.parseInt(fields[i].trim());
                }
            }
        } catch (NumberFormatException e) {
            return "ERROR";
        }
        System.arraycopy(nrt, 0, mNrt, 0, nrt.length);
        return "OK";
    }
}
