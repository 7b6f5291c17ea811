/*
 * A bound service that does no work of its own; binding to it logs the bind and returns an empty
 * Binder.
 */
package net.bradalin.android.foundation.util;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.Nullable;

public class KeepAliveService extends Service {
    private static final String TAG = KeepAliveService.class.getCanonicalName();

    public KeepAliveService() {
        super();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "KEEP ALIVE SERVICE BOUND");
        // The returned Binder has no methods of its own, so clients can only hold the connection.
        return new Binder();
    }
}
