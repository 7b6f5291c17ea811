package net.bradalin.android.app.media;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.util.Date;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.foundation.util.ChangeMonitor;
import net.bradalin.android.foundation.util.PathUtils;

/**
 * Watches MediaStore for new photos and videos, queues them for upload, and restarts the uploader
 * on a repeating alarm.
 */
public class MediaWatchService extends Service {
    private static final String TAG = MediaWatchService.class.getName();

    private interface MediaWatcher {
        void start();

        void stop();
    }

    /**
     * This order differs from MediaBackupTask: here DATA is at index 2.
     */
    private final static String[] IMAGE_PROJECTION = new String[]{
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DISPLAY_NAME,
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.TITLE,
            MediaStore.Images.Media.DATE_TAKEN,
    };

    private final static String[] VIDEO_PROJECTION = new String[]{
            MediaStore.Video.Media._ID,
            MediaStore.Video.Media.DISPLAY_NAME,
            MediaStore.Video.Media.DATA,
            MediaStore.Video.Media.TITLE,
            MediaStore.Video.Media.DATE_TAKEN,
    };

    /**
     * Both observers share one Handler, created on the thread that builds this watcher.
     */
    private class NougatMediaObserver implements MediaWatcher {
        BradalinApp app;

        ContentObserver imageObserver;
        ContentObserver videoObserver;
        Handler handler;

        public NougatMediaObserver(BradalinApp app) {
            this.app = app;
            this.handler = new Handler();
            imageObserver = new ContentObserver(handler) {
                @Override
                public void onChange(boolean selfChange, Uri uri) {
                    Log.i(TAG, "Detected image change: " + uri);

                    if (uri == null) {
                        return;
                    }

                    // Ignores change notifications for URIs outside the image collections.
                    if (!uri.toString().startsWith(MediaStore.Images.Media.INTERNAL_CONTENT_URI.toString()) && !uri.toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString())) {
                        return;
                    }


                    Cursor cur = null;
                    try {
                        // Only images taken in the last minute are queued: now minus 60 * 1000 ms.
                        // For example, now = 1,000,000 ms gives DATE_TAKEN > 940,000.
                        long last = new Date().getTime() - 60 * 1000;
                        cur = getContentResolver().query(uri, IMAGE_PROJECTION, MediaStore.Images.Media.DATE_TAKEN + ">" + last, null, null);
                        while (cur.moveToNext()) {
                            // Index 2 is DATA in IMAGE_PROJECTION.
                            int path_idx = 2;
                            String path = cur.getString(path_idx);
                            app.addMediaUpload(path);
                        }
                    } catch (SecurityException e) {
                        Log.w(TAG, "No access to media.", e);
                    } catch (Exception e) {
                        Log.w(TAG, "Failed to access change URI.", e);
                    } finally {
                        if (cur != null)
                            cur.close();
                    }
                }
            };

            videoObserver = new ContentObserver(handler) {
                @Override
                public void onChange(boolean selfChange, Uri uri) {
                    Log.i(TAG, "Detected video change: " + uri);

                    if (uri == null) {
                        return;
                    }

                    if (!uri.toString().startsWith(MediaStore.Video.Media.INTERNAL_CONTENT_URI.toString()) && !uri.toString().startsWith(MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString())) {
                        return;
                    }

                    Cursor cur = null;
                    try {
                        // Same one-minute window as for images, so only freshly taken videos are
                        // queued.
                        long last = new Date().getTime() - 60 * 1000;
                        cur = getContentResolver().query(uri, VIDEO_PROJECTION, MediaStore.Video.Media.DATE_TAKEN + ">" + last, null, null);
                        while (cur.moveToNext()) {
                            int path_idx = 2;
                            String path = cur.getString(path_idx);
                            app.addMediaUpload(path);
                        }
                    } catch (SecurityException e) {
                        Log.w(TAG, "No access to media.", e);
                    } catch (Exception e) {
                        Log.w(TAG, "Failed to access change URI.", e);
                    } finally {
                        if (cur != null)
                            cur.close();
                    }
                }
            };
        }

        @Override
        public void start() {
            Log.i(TAG, "Registering content observer for: " + MediaStore.Images.Media.INTERNAL_CONTENT_URI);
            getContentResolver().registerContentObserver(MediaStore.Images.Media.INTERNAL_CONTENT_URI, true, imageObserver);

            // The external URI is registered only when it differs from the internal one, so the
            // same observer is not registered twice for one URI.
            if (!MediaStore.Images.Media.INTERNAL_CONTENT_URI.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)) {
                Log.i(TAG, "Registering content observer for: " + MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, imageObserver);
            }

            Log.i(TAG, "Registering content observer for: " + MediaStore.Video.Media.INTERNAL_CONTENT_URI);
            getContentResolver().registerContentObserver(MediaStore.Video.Media.INTERNAL_CONTENT_URI, true, videoObserver);

            if (!MediaStore.Video.Media.INTERNAL_CONTENT_URI.equals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI)) {
                Log.i(TAG, "Registering content observer for: " + MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
                getContentResolver().registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, videoObserver);
            }
        }

        @Override
        public void stop() {
            getContentResolver().unregisterContentObserver(imageObserver);
            getContentResolver().unregisterContentObserver(videoObserver);
        }
    }

    // periodic check that restarts the media uploader
    private static final String ACTION_UPLOAD_CHECK = TAG + ".ACTION_UPLOAD_CHECK";
    private PendingIntent checkIntent;

    UploadReceiver uploadReceiver = new UploadReceiver();
    MediaWatcher watcher;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The lock guards watcher and checkIntent against onDestroy. The watcher is created once
        // and reused across repeated start commands.
        synchronized (this) {
            if (watcher == null) {
                Log.i(TAG, "Starting media content observer.");
                watcher = new NougatMediaObserver((BradalinApp) getApplication());
                watcher.start();
            }

            Intent i = new Intent(this, MediaWatchService.class);
            i.setAction(ACTION_UPLOAD_CHECK);

            // The same request code and FLAG_UPDATE_CURRENT reuse one PendingIntent, so each start
            // replaces the alarm instead of adding another.
            checkIntent = PendingIntent.getService(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);

            AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
            // About every minute of elapsed time, the alarm restarts this service, and each start
            // launches the uploader again.
            am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, 60 * 1000, 60 * 1000, checkIntent);
        }

        BradalinApp app = (BradalinApp) getApplication();

        // Runs on every start command, including alarm ticks. Repeated calls are meant to reach
        // MediaUploaderTask.start(), which ignores them while a task is running.
        app.startMediaUploaderTask();

        // Asks the system to recreate the service after it is killed, so watching resumes.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        IntentFilter filter = new IntentFilter();
        filter.addAction(ChangeMonitor.ACTION_CHANGE_BROADCAST);
        filter.addAction(ChangeMonitor.ACTION_CANCEL_BROADCAST);
        LocalBroadcastManager.getInstance(this).registerReceiver(uploadReceiver, filter);
    }

    @Override
    public void onDestroy() {
        synchronized (this) {
            if (watcher != null) {
                watcher.stop();
                watcher = null;
            }

            if (checkIntent != null) {
                AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
                am.cancel(checkIntent);
                checkIntent = null;
            }
        }

        LocalBroadcastManager.getInstance(this).unregisterReceiver(uploadReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    protected class UploadReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            BradalinApp app = (BradalinApp) getApplication();

            String changeMount = intent.getStringExtra(ChangeMonitor.ARG_MOUNT);
            String changePath = intent.getStringExtra(ChangeMonitor.ARG_PATH);
            String localPath = intent.getStringExtra(ChangeMonitor.ARG_EXTRA);

            // Only broadcasts that carry the mount, remote path and local source path are handled.
            if (changeMount == null || changePath == null || localPath == null) {
                return;
            }

            String changeDir = PathUtils.parent(changePath);

            // Only files that land directly in the configured media folder on the configured mount
            // count as uploaded media.
            if (!changeMount.equals(app.prefs().getMediaUploadMount()) || !changeDir.equals(app.prefs().getMediaUploadPath())) {
                return;
            }

            // The upload is confirmed, so its queue entry is removed by local path.
            app.removeMediaUpload(localPath);
        }
    }
}
