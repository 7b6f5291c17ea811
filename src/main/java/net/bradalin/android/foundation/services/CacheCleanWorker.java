package net.bradalin.android.foundation.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import net.bradalin.android.foundation.app.ABradalinApp;

/**
 * Started service that trims the cache and temp directories down to CACHE_MAX_SIZE on a background
 * thread, then stops.
 */
public class CleanerService extends Service {
    private static final String TAG = CleanerService.class.getName();
    private static final int CACHE_MAX_SIZE = 32 * 1024 * 1024; // 32M

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent does no work, and START_NOT_STICKY means the service is not restarted
        // after being killed.
        if (intent != null) {
            new Thread() {
                @Override
                public void run() {
                    Log.i(TAG, "CleanerService starting.");
                    ABradalinApp app = (ABradalinApp) getApplication();
                    // Both roots are trimmed together against one 32 MiB limit (32 * 1024 * 1024 =
                    // 33554432 bytes).
                    app.cleanCachedFiles(new String[]{app.cache().getRoot(), app.getTmpDir()}, CACHE_MAX_SIZE);
                    Log.i(TAG, "CleanerService done.");
                    CleanerService.this.stopSelf();
                }
            }.start();
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
