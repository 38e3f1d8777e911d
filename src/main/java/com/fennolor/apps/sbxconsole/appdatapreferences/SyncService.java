/*
 * Bound service the sync framework connects to; it creates one SyncAdapter shared by every
 * instance of the service and returns its binder.
 */
package com.fennolor.apps.sbxconsole.appdatapreferences;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class SyncService extends Service {
    private static final Object lock = new Object();
    private static SyncAdapter syncAdapter = null;

    @Override
    public IBinder onBind(Intent intent) {
        return syncAdapter.getSyncAdapterBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The static lock and null check build the adapter only once per process; onBind relies on
        // the service lifecycle running onCreate first.
        synchronized (lock) {
            if (syncAdapter == null) {
                syncAdapter = new SyncAdapter(getApplicationContext(), getApplication(), true);
            }
        }
    }

}
