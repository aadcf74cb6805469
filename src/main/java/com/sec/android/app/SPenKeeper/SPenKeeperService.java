/*
 * Hosts SPenKeeperMain, which does all the work through the receiver it registers in its
 * constructor. The service only creates it and keeps a reference, and it offers no binding.
 */
package com.sec.android.app.SPenKeeper;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.secutil.Log;

public class SPenKeeperService extends Service {
    SPenKeeperMain mSPenKeeperMain;

    @Override
    public void onCreate() {
        Log.secD("SPenKeeper", "SPenKeeperService : Enter onCreate()");
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.secD("SPenKeeper", "SPenKeeperService : Enter onStartCommand()");
        // The application context is passed, so the receiver and dialog do not depend on this
        // service's own context.
        mSPenKeeperMain = new SPenKeeperMain(getApplicationContext());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        Log.secD("SPenKeeper", "SPenKeeperService : Enter onDestroy()");
        mSPenKeeperMain = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
