// Stand-in for the SIM card behind the platform's telephony service (no card on these machines).
// It holds the files that the host gives it and answers APDUs on logical channels.
package com.android.internal.telephony;

import android.util.Log;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Card answering MANAGE CHANNEL, SELECT and READ BINARY with their status words.
 */
public class SimCardStandIn extends ITelephony.Stub {
    private static final String TAG = "SimCardStandIn";

    private final boolean mUsim;
    private final Map<String, String> mFiles = new HashMap<String, String>();
    // open channel -> content of its selected file (null while nothing is selected)
    private final Map<Integer, String> mChannels = new TreeMap<Integer, String>();
    private int mLastError = 0x9000;

    /**
     * @param usim true for a 3G (USIM) card, false for a 2G (SIM) card
     * @param files AID or path in hex -> content in hex
     */
    public SimCardStandIn(boolean usim, Map<String, String> files) {
        mUsim = usim;
        for (Map.Entry<String, String> file : files.entrySet()) {
            mFiles.put(file.getKey().toLowerCase(Locale.ROOT), file.getValue());
        }
        mChannels.put(0, null);
    }

    @Override
    public boolean hasIccCard() {
        return true;
    }

    @Override
    public synchronized String transmitIccBasicChannel(int cla, int command, int p1, int p2,
            int p3, String data) {
        String response = process(cla, command, p1, p2, data);
        Log.i(TAG, String.format("APDU %02X %02X %02X %02X %02X %s -> %s", cla, command, p1, p2,
                p3, data == null ? "" : data, response));
        return response;
    }

    private String process(int cla, int command, int p1, int p2, String data) {
        // 3G: channels 0 to 3 in bits 1-2, where bits 3-4 ask for secure messaging, which this
        // card lacks; channels 4 to 19 as 0x40 + channel - 4
        if (mUsim && (cla & 0x40) == 0 && (cla & 0x0C) != 0) {
            return answer("", 0x6882);
        }
        int channel = !mUsim ? cla - 0xA0 : (cla & 0x40) != 0 ? 4 + (cla & 0x0F) : cla & 0x03;
        if (channel < 0 || channel > 0x0F) {
            return answer("", 0x6E00);
        }
        if (!mChannels.containsKey(channel)) {
            return answer("", 0x6881);
        }
        switch (command) {
            case 0x70: // MANAGE CHANNEL
                if (p1 == 0x80) {
                    if (p2 != 0) {
                        mChannels.remove(p2);
                    }
                    return answer("", 0x9000);
                }
                int free = 1;
                while (mChannels.containsKey(free)) {
                    free++;
                }
                mChannels.put(free, null);
                return answer(String.format("%02X", free), 0x9000);
            case 0xA4: // SELECT
                String content = data == null ? null : mFiles.get(data.toLowerCase(Locale.ROOT));
                if (content == null) {
                    return answer("", 0x6A82);
                }
                mChannels.put(channel, content);
                return answer("", 0x9000);
            case 0xB0: // READ BINARY
                String selected = mChannels.get(channel);
                // Offset P1-P2 and length P3 are ignored, so the whole file comes back; an ISO
                // 7816-4 card reads P3 bytes from that offset.
                return selected == null ? answer("", 0x6986) : answer(selected, 0x9000);
            default:
                return answer("", 0x6D00);
        }
    }

    @Override
    public synchronized int getLastError() {
        return mLastError;
    }

    private String answer(String data, int statusWord) {
        mLastError = statusWord;
        return data + String.format("%04X", statusWord);
    }
}
