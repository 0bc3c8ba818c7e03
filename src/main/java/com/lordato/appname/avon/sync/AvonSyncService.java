/*
 * Hosts one AvonSyncAdapter shared by every instance of this service and gives its binder to the
 * sync framework.
 */
package com.lordato.appname.avon.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class AvonSyncService extends Service {
    private static final String TAG = "Avon Sync Service";
    private static final Object sSyncAdapterLock = new Object();
    private static AvonSyncAdapter sAvonSyncAdapter = null;


    @Override
    public void onCreate() {
        Log.d(TAG, "On Create - Avon Sync Service");
        // The lock makes concurrent creations build the adapter only once. It is built on the
        // application context, so it is not tied to this service instance.
        synchronized (sSyncAdapterLock) {
            if (sAvonSyncAdapter == null) {
                sAvonSyncAdapter = new AvonSyncAdapter(getApplicationContext(), true, true);
            }
        }
    }
    @Override
    public IBinder onBind(Intent intent) {
        return sAvonSyncAdapter.getSyncAdapterBinder();
    }
}
