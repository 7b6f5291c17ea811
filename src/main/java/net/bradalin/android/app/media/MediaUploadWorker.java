/*
 * WorkManager worker that drains the app's media upload queue. start enqueues a one-time request
 * tagged with the class name, optionally delayed until a timestamp, and stop cancels all work with
 * that tag. The request needs an unmetered network when the wifi-only pref is set, and any
 * connection otherwise. doWork takes entries from the app one by one and drops, skips or uploads
 * each. It then schedules itself again for the earliest remaining upload timestamp.
 */
package net.bradalin.android.app.media;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.File;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.app.BradalinDB;
import net.bradalin.android.foundation.services.UploadWorker;
import net.bradalin.android.foundation.util.ApiErrors;
import net.bradalin.android.foundation.util.PathUtils;

public class MediaUploadWorker extends Worker {
    private static final String TAG = MediaUploadWorker.class.getName();
    public static final String CONSTRAINT_MEDIA_UPLOAD = MediaUploadWorker.class.getName() + ".CONSTRAINT_MEDIA_UPLOAD";

    /**
     * Entries that reach this many attempts are removed through finishMediaUpload without another
     * upload.
     */
    private static final int MAX_UPLOAD_ATTEMPTS = 10;

    BradalinApp app;
    /**
     * The delay is timestamp minus now, clamped to 0. A timestamp 5000 ms ahead waits 5000 ms; a
     * past one runs as soon as the constraints allow. An IllegalStateException from WorkManager is
     * logged and swallowed.
     */
    public static void start(BradalinApp app, long timestamp) {
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(app.prefs().isMediaUploadWifiOnly() ? NetworkType.UNMETERED : NetworkType.CONNECTED)
                .build();
        long now = new Date().getTime();
        long delay = timestamp - now;

        if (delay < 0) {
            delay = 0;
        }

        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(MediaUploadWorker.class)
                .addTag(TAG)
                .setConstraints(constraints)
                .setInitialDelay(delay, TimeUnit.MILLISECONDS)
                .build();
        try {
            WorkManager.getInstance(app).enqueue(request);
        } catch (IllegalStateException e) {
            Log.w(TAG, "Work manager not initialized properly.", e);
        }
    }

    public static void start(BradalinApp app) {
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(app.prefs().isMediaUploadWifiOnly() ? NetworkType.UNMETERED : NetworkType.CONNECTED)
                .build();
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(MediaUploadWorker.class)
                .addTag(TAG)
                .setConstraints(constraints)
                .build();
        try {
            WorkManager.getInstance(app).enqueue(request);
        } catch (IllegalStateException e) {
            Log.w(TAG, "Work manager not initialized properly.", e);
        }
    }

    public static void stop(BradalinApp app) {
        try {
            WorkManager.getInstance(app).cancelAllWorkByTag(TAG);
        } catch (IllegalStateException e) {
            Log.w(TAG, "Work manager not initialized properly.", e);
        }
    }

    /**
     * The application context is cast to BradalinApp, so the worker only runs inside that
     * application.
     */
    public MediaUploadWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        this.app = (BradalinApp) context.getApplicationContext();
    }

    @NonNull
    @Override
    public Result doWork() {
        // The loop ends only when getNextMediaUpload returns null. Every continue goes straight
        // back to it, so that method decides which entry comes next.
        while (true) {
            BradalinDB.UploadEntry entry = app.getNextMediaUpload();
            if (entry == null) {
                break;
            }

            // An entry whose constraint is not allowed is skipped without being finished, so it
            // stays queued.
            if (entry.constraint != null && !app.isConstrainedUploadAllowed(entry.constraint)) {
                continue;
            }

            if (entry.attempts >= MAX_UPLOAD_ATTEMPTS) {
                Log.w(TAG, "Media upload " + entry.srcPath + " failed " + entry.attempts + " times. Giving up.");
                app.finishMediaUpload(entry.srcPath);
                continue;
            }

            String srcPath = entry.srcPath;
            File srcFile = new File(srcPath);

            // A missing local file or a non-file path removes the entry without uploading.
            if (!(srcFile.exists() && srcFile.isFile())) {
                Log.w(TAG, "Can't access " + srcPath);
                app.finishMediaUpload(srcPath);
                continue;
            }

            String mount = app.prefs().getMediaUploadMount();
            String path = app.prefs().getMediaUploadPath();

            try {
                // The remote target is the upload folder joined with the source file name. If info
                // returns something, the file is already there and the entry is finished. NOTFOUND
                // falls through to the upload. UNAUTHORIZED triggers an auth notice and also falls
                // through. Any other error skips the entry for now.
                String remotePath = PathUtils.join(path, PathUtils.last(srcPath));
                if (app.api().mounts().mount(mount).files().info(remotePath) != null) {
                    app.finishMediaUpload(srcPath);
                    continue;
                }
            } catch (Exception e) {
                if (ApiErrors.cause(e) == ApiErrors.UNAUTHORIZED) {
                    app.authFailNotifyAsync();
                } else if (ApiErrors.cause(e) != ApiErrors.NOTFOUND) {
                    Log.w(TAG, "Failed to check remote media presence.", e);
                    continue;
                }
            }

            try {
                // This checks that the destination folder exists. On NOTFOUND the folder is
                // created under its parent using the last path segment, and a creation failure
                // skips the entry.
                app.api().mounts().mount(mount).files().info(path);
            } catch (Exception e) {
                if (ApiErrors.cause(e) == ApiErrors.UNAUTHORIZED) {
                    app.authFailNotifyAsync();
                } else if (ApiErrors.cause(e) != ApiErrors.NOTFOUND) {
                    Log.w(TAG, "Failed to check remote destination presence.", e);
                    continue;
                } else {
                    String parentPath = PathUtils.parent(path);
                    String filename = PathUtils.last(path);

                    try {
                        app.api().mounts().mount(mount).files().createFolder(parentPath, filename);
                    } catch (Exception e2) {
                        Log.w(TAG, "Failed to create remote destination folder.", e2);
                        continue;
                    }
                }
            }

            // The attempt is recorded before the upload starts, so it counts toward
            // MAX_UPLOAD_ATTEMPTS.
            app.attemptUploadEntry(entry.id);

            Uri contentUri = Uri.parse(entry.srcUri);

            // The content URI is handed over, not the file path, together with the entry's
            // constraint.
            UploadWorker.uploadUri(app, mount, path, contentUri, entry.constraint);
        }

        // A negative value means nothing is left to schedule. Otherwise the next run is delayed
        // until that time. Success is returned either way.
        long nextTimestamp = app.getEarliestMediaUploadTimestamp();

        if (nextTimestamp >= 0) {
            start(app, nextTimestamp);
        }

        return Result.success();
    }
}
