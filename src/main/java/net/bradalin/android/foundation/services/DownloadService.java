/*
 * Downloads files from mounts into a local download directory, one at a time. ACTION_DOWNLOAD
 * intents go through enqueue into dlQueue, and the first enqueue starts a Downloader thread. That
 * thread drains the queue, calling download and then success or failure for each item, and stops
 * the service when the queue is empty. dlQueue is the lock guarding the queue, the downloader
 * reference and current, which ACTION_CANCEL uses to clear pending items and flag the running
 * transfer. Progress flows through DownloadProgressListener into notify, which keeps one ongoing
 * notification up to date.
 */
package net.bradalin.android.foundation.services;

import android.app.DownloadManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.LinkedList;
import java.util.Queue;

import net.bradalin.android.foundation.R;
import net.bradalin.android.foundation.app.ABradalinApp;
import net.bradalin.android.foundation.util.ApiErrors;
import net.bradalin.android.foundation.util.Cancellable;
import net.bradalin.android.foundation.util.IO;
import net.bradalin.android.foundation.util.IdGenerator;
import net.bradalin.android.foundation.util.MimeUtils;
import net.bradalin.android.foundation.util.PathUtils;
import net.bradalin.android.foundation.util.Progressable;
import net.bradalin.api.rest.v2.data.Files;

public class DownloadService extends Service {
    private static final String TAG = DownloadService.class.getName();
    /**
     * Fixed id for the ongoing progress notification, so each update replaces it and cancel
     * removes it.
     */
    private static final int NOTIFICATION_ID = 42;

    public static final String ACTION_DOWNLOAD = DownloadService.class.getName() + ".ACTION_DOWNLOAD";
    public static final String ACTION_CANCEL = DownloadService.class.getName() + ".ACTION_CANCEL";
    public static final String ARG_MOUNT = DownloadService.class.getName() + ".ARG_MOUNT";
    public static final String ARG_PATH = DownloadService.class.getName() + ".ARG_PATH";
    public static final String ARG_OPEN = DownloadService.class.getName() + ".ARG_OPEN";
    public static final String ARG_DST = DownloadService.class.getName() + ".ARG_DST";

    private final static long NOTIFY_THRESHOLD = 25; // 25 ms

    private NotificationManager notificationManager;
    private ABradalinApp app;
    private Queue<Item> dlQueue = new LinkedList<Item>();
    private Thread downloader = null;
    private long lastNotification;
    private Item current;

    @Override
    public void onCreate() {
        super.onCreate();
        app = (ABradalinApp) getApplication();
        lastNotification = 0;
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    /**
     * Holding the dlQueue lock ties this check to the Downloader's exit, which nulls downloader
     * under the same lock. Either the running thread will still poll the new item, or it has
     * already quit and a new thread is started.
     */
    public void enqueue(String mount, String path, String dst, boolean open) {
        synchronized (dlQueue) {
            dlQueue.add(new Item(mount, path, dst, open));
            if (downloader == null) {
                downloader = new Thread(new Downloader());
                downloader.start();
            }
        }
    }

    protected void failure(String mount, String path) {
        PendingIntent pendingIntent = PendingIntent.getActivity(
            this, 0, app.downloadFailIntent(mount, path), 0);
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this);

        builder
            .setContentTitle(getResources().getString(R.string.download_note_failure_title))
            .setSmallIcon(R.drawable.ic_bar_download)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setOngoing(false)
            .setWhen(new Date().getTime())
            .setContentText(getResources().getString(R.string.download_note_failure, PathUtils.last(path)))
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
        ;

        // A generated id gives each failed download its own notification instead of replacing the
        // progress one.
        notificationManager.notify(IdGenerator.getInstance().generate(), builder.build());
    }

    protected void notify(String filename, int percentage) {
        if (dlQueue.size() == 0 && current == null) {
            notificationManager.cancel(NOTIFICATION_ID);
        } else if (current != null) {
            long now = new Date().getTime();
            // A call arriving within 25 ms of the last shown update is dropped, whatever its
            // percentage.
            if (now - lastNotification >= NOTIFY_THRESHOLD) {
                lastNotification = now;

                Intent targetIntent = new Intent(this, DownloadService.class);
                targetIntent.setAction(DownloadService.ACTION_CANCEL);
                final PendingIntent cancelIntent =
                    PendingIntent.getService(this, 0, targetIntent, 0);

                final NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
                // Counts queued plus running downloads for the plural title: two queued and one
                // running gives 3.
                int q = dlQueue.size() + (current != null ? 1 : 0);

                builder
                    .setContentTitle(getResources().getQuantityString(R.plurals.download_note_title, q, q))
                    .setSmallIcon(R.drawable.ic_bar_download)
                    .setPriority(NotificationCompat.PRIORITY_LOW)
                    .setOngoing(true)
                    .setWhen(new Date().getTime())
                    .addAction(android.R.drawable.ic_menu_close_clear_cancel,
                        getResources().getString(R.string.notification_action_cancel),
                        cancelIntent)
                ;

                if (filename != null) {
                    builder.setContentText(getResources().getString(R.string.download_note_current, filename));
                    builder.setProgress(100, percentage, false);
                } else {
                    builder.setContentText(getResources().getString(R.string.download_note_waiting));
                    builder.setProgress(0, 0, false);
                }

                notificationManager.notify(NOTIFICATION_ID, builder.build());
            }
        }
    }

    /**
     * Registers the finished file with DownloadManager, so it shows in the system downloads list
     * with its own completion notification; the MIME type is taken from the local path.
     */
    protected void success(String localPath, boolean open) {
        File localFile = new File(localPath);
        String name = localFile.getName();
        String mime = MimeUtils.getMimeType(localPath);

        DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);

        long id = dm.addCompletedDownload(name,
            getResources().getString(R.string.download_note_success, name),
            true, mime, localPath, localFile.length(), true);

        if (open) {
            Uri uri = dm.getUriForDownloadedFile(id);
            Intent openIntent = new Intent(Intent.ACTION_VIEW);
            openIntent.setDataAndType(uri, mime);
            // NEW_TASK is needed to start an activity from a Service context, and the grant flags
            // let the viewer open the DownloadManager URI. A missing viewer is only logged.
            openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                Intent.FLAG_GRANT_READ_URI_PERMISSION |
                                Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            try {
                startActivity(openIntent);
            } catch (Exception ex) {
                Log.w(TAG, "Failed to open " + uri, ex);
            }
        }
    }

    protected String download(Item item) throws IOException {
        String name = PathUtils.last(item.path);

        notify(name, 0);

        String downloadLocation = app.getSomeDownloadDir();
        File f = new File(downloadLocation);
        if (!f.exists()) {
            f.mkdirs();
        }
        String localPath = downloadLocation + File.separator + item.dst;
        // dst comes from the start intent, so it is resolved canonically and must stay under the
        // download directory. A dst of "../x" resolves outside it, and the item fails before any
        // network request.
        if (!isInsideDir(f, new File(localPath))) {
            throw new IOException("Download destination outside of download directory: " + item.dst);
        }

        Files.DownloadResult result =
            app.api().mounts().mount(item.mount).files().download(item.path, null);
        // A missing content length gives total 0, and the listener then never reports progress.
        item.listener = new DownloadProgressListener(name, result.contentLength != null ? result.contentLength : 0);

        FileOutputStream out = new FileOutputStream(localPath);

        // The listener is passed both as the progress sink and as the Cancellable that
        // ACTION_CANCEL flags.
        IO.copy(out, result.downloadStream, item.listener, item.listener);
        result.close();

        return localPath;
    }

    private static boolean isInsideDir(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        String target = file.getCanonicalPath();
        // Appending the separator keeps sibling directories out: with base /data/dl, /data/dl2/a
        // starts with "/data/dl" but not with "/data/dl/".
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.startsWith(prefix);
    }

    private class Item {
        public String mount;
        public String path;
        public String dst;
        public boolean open;
        DownloadProgressListener listener;

        public Item(String mount, String path, String dst, boolean open) {
            this.mount = mount;
            this.path = path;
            this.dst = dst;
            // Without an explicit destination, the local name is PathUtils.last(path), the same
            // name the notifications show.
            if (dst == null) {
                this.dst = PathUtils.last(path);
            }
            this.open = open;
            this.listener = null;
        }
    }

    private class Downloader implements Runnable {
        @Override
        public void run() {
            for (;;) {
                current = null;
                synchronized (dlQueue) {
                    try {
                        current = dlQueue.poll();
                    } catch (Exception ex) {
                        Log.w(TAG, "Unexpected exception in Downloader thread.", ex);
                    }
                    if (current == null) {
                        // Clearing downloader under the lock lets the next enqueue start a fresh
                        // thread; stopSelf() ends the service regardless of pending start ids.
                        downloader = null;
                        stopSelf();
                        return;
                    }
                }

                try {
                    // Probes the session first so an authentication failure (UNAUTHORIZED) raises
                    // the auth notification. The download is still attempted either way.
                    app.api().self().get();
                } catch (Exception ex) {
                    if (ApiErrors.cause(ex) == ApiErrors.UNAUTHORIZED) {
                        app.authFailNotify();
                    }
                }

                // Any exception here, including the path check, API errors and I/O errors, yields
                // a failure notification, and the loop moves on to the next item.
                try {
                    String localPath = download(current);
                    success(localPath, current.open);
                } catch (Exception ex) {
                    Log.w(TAG, "Failed to download " + current.mount + ":" + current.path, ex);
                    failure(current.mount, current.path);
                }

                synchronized (dlQueue) {
                    // Cleared under the lock so a concurrent cancel cannot flag the listener of a
                    // finished item.
                    current = null;
                }
                // With an empty queue this removes the progress notification; otherwise nothing is
                // posted until the next item's download calls notify.
                DownloadService.this.notify(null, 0);
            }
        }
    }

    private class DownloadProgressListener implements Cancellable, Progressable {
        private int lastProgress = 0;
        /**
         * volatile because cancel() runs on the main thread from onStartCommand while the download
         * thread reads the flag.
         */
        private volatile boolean cancelled = false;
        private String name;
        private long total;

        public DownloadProgressListener(String name, long total) {
            this.name = name;
            this.total = total;
        }

        @Override
        public void progress(long progress) {
            if (total > 0) {
                // Rounds to whole percent: 3 of 200 bytes gives round(1.5) = 2.
                int currentProgress = (int) Math.round(100.0 * progress / total);

                if (currentProgress - lastProgress >= 1) {
                    lastProgress = currentProgress;
                    DownloadService.this.notify(name, currentProgress);
                }
            }
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        public void cancel() {
            cancelled = true;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            // A null intent, as on a sticky restart, carries no request; START_STICKY keeps the
            // service eligible for restart.
            return START_STICKY;
        }

        String action = intent.getAction();

        if (action == null) {
            return START_STICKY;
        }

        if (action.equals(ACTION_DOWNLOAD)) {
            String mount = intent.getStringExtra(ARG_MOUNT);
            String path = intent.getStringExtra(ARG_PATH);
            String dst = intent.getStringExtra(ARG_DST);
            boolean openDownloaded = intent.getBooleanExtra(ARG_OPEN, false);

            if (mount == null || path == null) {
                Log.w(TAG, "Bad download request.");
            } else {
                enqueue(mount, path, dst, openDownloaded);
            }
        } else if (action.equals(ACTION_CANCEL)) {
            // If download has not yet assigned current.listener, only the pending items are
            // cleared and the current item keeps running.
            synchronized (dlQueue) {
                dlQueue.clear();
                if (current != null && current.listener != null) {
                    current.listener.cancel();
                }
            }
        }

        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
