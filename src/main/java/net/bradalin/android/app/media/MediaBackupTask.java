/*
 * Queues the device's photos and videos for upload on a background thread. It walks images first,
 * then videos, each in ascending DATE_TAKEN order, and saves the stage and the last queued date in
 * preferences so an interrupted run resumes where it stopped. The synchronized static start and
 * stop methods keep at most one task in the instance slot, run on a single-thread executor. The
 * end method clears that slot when the task finishes or is cancelled. Finishing the video stage
 * resets the stage and date and switches the backup off.
 */
package net.bradalin.android.app.media;

import android.Manifest;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import net.bradalin.android.app.BradalinApp;

public class MediaBackupTask extends AsyncTask<Void, Void, Boolean> {
    private static final String TAG = MediaBackupTask.class.getName();

    /**
     * Non-null from start until end runs, so start calls made while a task is running are ignored.
     */
    private static MediaBackupTask instance = null;
    private static Executor executor = Executors.newSingleThreadExecutor();

    private final static String[] IMAGE_PROJECTION = new String[]{
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DISPLAY_NAME,
            MediaStore.Images.Media.DATE_TAKEN,
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.TITLE,
    };

    private final static String[] VIDEO_PROJECTION = new String[]{
            MediaStore.Video.Media._ID,
            MediaStore.Video.Media.DISPLAY_NAME,
            MediaStore.Video.Media.DATE_TAKEN,
            MediaStore.Video.Media.DATA,
            MediaStore.Video.Media.TITLE,
    };

    BradalinApp app;
    /**
     * Volatile because stop sets it from the caller's thread while the worker reads it between
     * cursor rows.
     */
    volatile boolean canceled;

    public static synchronized void start(BradalinApp app) {
        if (instance == null) {
            instance = new MediaBackupTask(app);
            instance.executeOnExecutor(executor);
        }
    }

    private static synchronized void end() {
        instance = null;
    }

    /**
     * Only raises the flag and does not call AsyncTask.cancel. The worker sees the flag at the
     * next row and returns false, so end is reached through onPostExecute.
     */
    public static synchronized void stop() {
        if (instance != null) {
            instance.cancel();
        }
    }

    private MediaBackupTask(BradalinApp app) {
        this.app = app;
        this.canceled = false;
    }

    /**
     * Returns true only when every row was queued. Cancellation or any exception returns false,
     * leaving the saved date at the last row queued. The cursor is closed here in every case, so
     * callers must not use it again.
     */
    private boolean processCursor(Cursor cur) {
        try {
            while (cur.moveToNext()) {
                if (canceled) {
                    return false;
                }

                // Both projections put DATA at index 3 and DATE_TAKEN at index 2, so the same
                // indices serve images and videos.
                int path_idx = 3;
                int date_idx = 2;
                String path = cur.getString(path_idx);
                long date = cur.getLong(date_idx);

                app.addMediaUpload(path);
                // The progress mark is saved after each row, in date order, so a restart queries
                // only rows with DATE_TAKEN greater than the last one queued.
                app.prefs().setMediaBackupLast(date);
            }
            return true;
        } catch (SecurityException e) {
            Log.w(TAG, "No access to media.", e);
        } catch (Exception e) {
            Log.w(TAG, "Failed to access change URI.", e);
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        return false;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {

        if (!app.prefs().isMediaBackupEnabled()) {
            return false;
        }

        // Resume point: for example, a saved stage of "video" with a last date of 1500 skips the
        // image block and queries only videos with DATE_TAKEN > 1500.
        long last = app.prefs().getMediaBackupLast();
        String step = app.prefs().getMediaBackupStage();

        Log.i(TAG, "Starting media backup task: " + step + "," + last);

        if (ContextCompat.checkSelfPermission(app, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(app, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            Log.w(TAG, "No permissions to access media.");
            return false;
        }

        Cursor cursor;

        if (step.equals("image")) {
            cursor = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_PROJECTION, MediaStore.Images.Media.DATE_TAKEN + " > " + last, null, MediaStore.Images.Media.DATE_TAKEN + " ASC");
            Log.i(TAG, "Backing up images: " + cursor.getCount());

            if (processCursor(cursor)) {
                step = "video";
                // The date is reset before the stage is saved, so the video query starts from the
                // earliest video rather than from the last image's date.
                last = 0;
                app.prefs().setMediaBackupLast(last);
                app.prefs().setMediaBackupStage(step);
            } else {
                return false;
            }
        }

        if (step.equals("video")) {
            cursor = app.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, VIDEO_PROJECTION, MediaStore.Video.Media.DATE_TAKEN + " > " + last, null, MediaStore.Video.Media.DATE_TAKEN + " ASC");
            Log.i(TAG, "Backing up videos: " + cursor.getCount());

            if (processCursor(cursor)) {
                last = 0;
                step = "image";
                app.prefs().setMediaBackupLast(last);
                app.prefs().setMediaBackupStage(step);
                // With backup disabled, later runs return false at the first check until the flag
                // is enabled again.
                app.prefs().setMediaBackupEnabled(false);
                return true;
            } else {
                return false;
            }
        }

        // Reached only when the saved stage is neither "image" nor "video".
        return false;
    }

    @Override
    protected void onCancelled() {
        end();
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        end();
    }

    protected void cancel() {
        canceled = true;
    }
}
