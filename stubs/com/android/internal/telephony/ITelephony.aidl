// Stand-in for the platform's telephony interface, whose framework adds ICC basic channel access
// to stock Android's ITelephony; only the members that the service manager calls.
package com.android.internal.telephony;

interface ITelephony {
    boolean hasIccCard();
    String transmitIccBasicChannel(int cla, int command, int p1, int p2, int p3, String data);
    int getLastError();
}
