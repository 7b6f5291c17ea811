/*
 * Uploads the app's cached SAF documents in the background. Each start with a non-null intent
 * spawns a new thread that calls DocumentCache.pushUpstream for the BradalinApp instance, then
 * stops the service with that start's id. A start made while an upload runs spawns its own thread,
 * and the service ends only when the stop for the latest start id runs. Binding is not supported.
 */
package net.bradalin.android.app.saf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import net.bradalin.android.app.BradalinApp;

public class SafPushService extends Service {
    private static final String TAG = SafPushService.class.getName();
    private static final int CACHE_MAX_SIZE = 32 * 1024 * 1024; // 32M

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            Application application = getApplication();
            if (application != null && application instanceof BradalinApp) {
                final BradalinApp app = (BradalinApp) application;

                new Thread() {
                    @Override
                    public void run() {
                        Log.i(TAG, "SAF document upload service starting.");
                        DocumentCache.getInstance(app).pushUpstream();
                        Log.i(TAG, "SAF document upload service done.");
                        // Stopping only after pushUpstream returns, and only if no later start came,
                        // keeps the service alive for the whole upload.
                        SafPushService.this.stopSelf(startId);
                    }
                }.start();
            } else {
                Log.w(TAG, "No app or app not instance of BradalinApp. Not starting SAF document upload service.");
            }
        }
        // Not sticky, so if the process is killed mid-upload the system does not recreate the
        // service until something starts it again.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
