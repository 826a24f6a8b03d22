package com.intel.cws.cwsservicemanager;

/**
 * Binder interface of CwsServiceMgr. Each call records its outcome in getLastError().
 */
interface ICwsServiceMgr {
    void csmRegisterCallback(int type, IBinder callback);
    void csmUnregisterCallback(int type, IBinder callback);
    void csmStart(byte id);
    void csmStop(byte id);
    boolean uiccIsUsim();
    void uiccBeginTransaction(byte id);
    void uiccEndTransaction(byte id);
    String uiccTransmitAPDU(byte id, int inst, int p1, int p2, int p3, in byte[] command);
    byte[] uiccReadBinary(byte id);
    boolean uiccSelectEf(byte id, in byte[] path);
    boolean uiccSelectAid(byte id, in byte[] aid);
    int getWifiSafeChannelBitmap();
    String atSendCmd(String command);
    int getLastError();
}
