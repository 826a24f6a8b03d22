package com.intel.cws.cwsservicemanager;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;

/**
 *
 * class CsmUtil  
 *
 */
public class CsmUtil {
    private static final String TAG = "CWS_SERVICE_MGR";
    private static final boolean DEBUG = Log.isLoggable(TAG, Log.DEBUG);

    private static boolean mIsBootCompleted = false;



    /**
     *  class CsmIntent used to store external intents 
     *
     */
    private static class CsmIntent {
        private Context mContext = null;
        private Intent mIntent = null;
    }

    private static ArrayList<CsmIntent> mIntents = new ArrayList<CsmIntent>();



    /**
     *  Convert hex String to Byte Array
     *  @param      s - String to convert
     *  @return     Array of bytes
     */
    public static byte[] hexStringToByteArray(String s) {

        if (null == s) {
            return null;
        }

        // An odd length drops the last character, and a non-hex pair throws NumberFormatException;
        // for example "9000" gives {0x90, 0x00}.
        byte[] b = new byte[s.length() / 2];

        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }

        return b;
    }


    /**
     *  Convert Byte Array to String 
     *  @param      b - Byte Array to convert
     *  @return     String result
     */
    public static String byteArrayToHexString(byte[] b) {

        if (null == b) {
            return null;
        }

        StringBuffer s = new StringBuffer();

        for (int i = 0 ; i < b.length ; i++) {
            // Adding 256 forces three hex digits so that dropping the first leaves exactly two,
            // for example byte 0x0A gives "10a" and then "0a".
            s.append( Integer.toHexString( 256 + ( b[i] & 0xff) ).substring(1) );
        }

        return s.toString();
    }


    /**
     *  Broadcast Intents from Service Manager 
     *  @param      intent - Intent to broadcast
     *  @param      context - context used to broadcast
     */
    public static void csmBroadcastIntent(Intent intent, Context context) {
        if ((null == context) || (null == intent)) {
            Log.e(TAG, "csmBroadcastIntent - invalid parameter");
            return;
        }

        synchronized(mIntents) {
            // Until csmBroadcastPendingIntents runs, intents are queued with their context instead
            // of being sent; the shared lock keeps an intent from being queued after the flag
            // flips but never sent.
            if (mIsBootCompleted) {
                context.sendBroadcast(intent);
            } else {
                if (DEBUG) Log.d(TAG, "Boot not completed - storing intent: " + intent.getAction());
                CsmIntent csmIntent = new CsmIntent();
                csmIntent.mContext = context;
                csmIntent.mIntent = intent;
                mIntents.add(csmIntent);
            }
        }
    }


    /**
     *  Broadcast Pending Intents from Service Manager 
     */
    public static void csmBroadcastPendingIntents() {
        synchronized(mIntents) {
            int size = mIntents.size();
            // The flag is set under the same lock before draining, so intents arriving afterwards
            // are sent at once and ordering against the queue is kept.
            mIsBootCompleted = true;

            if (DEBUG) Log.d(TAG, "csmBroadcastPendingIntents: " + size);
            for (int i = 0; i < size; i++) {
                CsmIntent currentCsmIntent = mIntents.get(i);
                try {
                    if (DEBUG) Log.d(TAG, "Broadcasting intent: " + currentCsmIntent.mIntent.getAction());
                    currentCsmIntent.mContext.sendBroadcast(currentCsmIntent.mIntent);
                } catch (NullPointerException ex) {
                    Log.e(TAG, "NullPointerException in csmBroadcastPendingIntents - " + ex);
                }
            }
            mIntents.clear();
        }

    }    



} // end of CsmUtil class
