package com.intel.cws.cwsservicemanager;

import android.app.Application;
import android.os.ServiceManager;
import android.util.Log;

/**
 * Persistent system application that creates the CWS service manager and publishes it.
 */
public class CwsServiceMgrApp extends Application {

    private static final String TAG = "CWS_SERVICE_MGR";
    static final String SERVICE_NAME = "cwsservicemgr";

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "Publishing " + SERVICE_NAME);
        // Clients look the service up under SERVICE_NAME; it is available once the app process has
        // been created.
        ServiceManager.addService(SERVICE_NAME, CwsServiceMgr.getInstance(this));
    }
}
