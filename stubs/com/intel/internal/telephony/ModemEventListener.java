// Stand-in for the platform's modem manager client library (not available on these machines).
package com.intel.internal.telephony;

/**
 * Subscriber to the modem manager's events.
 */
public interface ModemEventListener {
    void onModemUp();

    void onModemDown();

    void onModemDead();

    void onModemColdReset(ModemNotificationArgs args);

    void onModemCoreDump(ModemNotificationArgs args);

    void onPlatformReboot(ModemNotificationArgs args);

    void onModemShutdown(ModemNotificationArgs args);
}
