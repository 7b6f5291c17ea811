/*
 * Runs as WorkManager periodic work. schedule enqueues a single uniquely named request. Each run
 * passes the cache root and temp directory to the app's cleanCachedFiles with a 32 MiB limit, then
 * reports success.
 */
package net.bradalin.android.foundation.services;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.TimeUnit;

import net.bradalin.android.foundation.app.ABradalinApp;

/**
 * Periodic work that trims the cache and temp directories down to CACHE_MAX_SIZE, once every
 * ABradalinApp.CACHE_CLEANER_PERIOD.
 */
public class CacheCleanWorker extends Worker {
    private static final String TAG = CacheCleanWorker.class.getName();
    private static final int CACHE_MAX_SIZE = 32 * 1024 * 1024; // 32M

    public CacheCleanWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        Log.i(TAG, "CacheCleanWorker starting.");
        // Relies on the application context being an ABradalinApp; any other application class
        // makes this cast throw.
        ABradalinApp app = (ABradalinApp) getApplicationContext();
        // 32 * 1024 * 1024 = 33,554,432 bytes is passed as the size limit together with both
        // directories.
        app.cleanCachedFiles(new String[]{app.cache().getRoot(), app.getTmpDir()}, CACHE_MAX_SIZE);
        Log.i(TAG, "CacheCleanWorker done.");
        return Result.success();
    }

    /** Keeps an already scheduled cleaner as it is. */
    public static void schedule(Context context) {
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(CacheCleanWorker.class,
                ABradalinApp.CACHE_CLEANER_PERIOD, TimeUnit.MILLISECONDS).addTag(TAG).build();

        try {
            // The unique name is TAG, so repeated calls leave one periodic request; the period
            // constant is read as milliseconds.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(TAG, ExistingPeriodicWorkPolicy.KEEP, request);
        } catch (IllegalStateException e) {
            // getInstance throws IllegalStateException when WorkManager is not initialised;
            // scheduling is then skipped and only logged.
            Log.w(TAG, "Work manager not initialized properly.", e);
        }
    }
}
