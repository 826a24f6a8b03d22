// Stand-in for the platform's OEM telephony service interface (not available on these machines).
package com.intel.internal.telephony.OemTelephony;

/**
 * OEM telephony service: passes AT commands to the modem.
 */
interface IOemTelephony {
    String sendAtCommand(String command);
}
