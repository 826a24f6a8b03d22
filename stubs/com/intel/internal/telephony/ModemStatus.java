// Stand-in for the platform's modem manager client library (not available on these machines).
package com.intel.internal.telephony;

/**
 * Modem statuses a subscriber can ask to hear about.
 */
public enum ModemStatus {
    ALL
}
