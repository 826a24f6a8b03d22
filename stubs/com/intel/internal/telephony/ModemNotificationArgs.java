// Stand-in for the platform's modem manager client library (not available on these machines).
package com.intel.internal.telephony;

/**
 * Arguments that come with a modem notification.
 */
public class ModemNotificationArgs {
}
