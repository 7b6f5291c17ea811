/*
 * Downloads one file from an API mount into the device's Downloads area as a WorkManager job, with
 * progress, success and failure notifications. download packs the mount, path, destination name
 * and open flag into Data and enqueues unique work named from all of them. A repeat request for
 * the same file while the first is still queued or running is therefore dropped. doWork checks the
 * action and builds an Item and a FileDownloader. That downloader pings the API, then streams the
 * file through MediaStore on Android 10 and later, or before that into the app's external files
 * dir plus a DownloadManager entry. Progress updates one notification per work name; success
 * cancels it and may open the file, while failure replaces it with a failure notice.
 */
package net.bradalin.android.foundation.services;

import android.app.DownloadManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.core.app.NotificationCompat;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ForegroundInfo;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

import net.bradalin.android.foundation.R;
import net.bradalin.android.foundation.app.ABradalinApp;
import net.bradalin.android.foundation.util.AndroidCompatibility;
import net.bradalin.android.foundation.util.ApiErrors;
import net.bradalin.android.foundation.util.Cancellable;
import net.bradalin.android.foundation.util.IO;
import net.bradalin.android.foundation.util.MimeUtils;
import net.bradalin.android.foundation.util.PathUtils;
import net.bradalin.android.foundation.util.Progressable;
import net.bradalin.api.rest.v2.data.Files;

public class DownloadWorker extends Worker {
    private static final String TAG = DownloadWorker.class.getName();

    /**
     * Channel id used for every notification this worker posts: progress, completion and failure.
     */
    public static final String NOTIFICATION_CHANNEL_DOWNLOAD = DownloadWorker.class.getName() + ".DOWNLOAD_CHANNEL";

    /**
     * Each key is the class name plus a distinct suffix.
     */
    public static final String ACTION_DOWNLOAD = DownloadWorker.class.getName() + ".ACTION_DOWNLOAD";
    public static final String ARG_ACTION = DownloadWorker.class.getName() + ".ARG_ACTION";
    public static final String ARG_MOUNT = DownloadWorker.class.getName() + ".ARG_MOUNT";
    public static final String ARG_PATH = DownloadWorker.class.getName() + ".ARG_PATH";
    public static final String ARG_OPEN = DownloadWorker.class.getName() + ".ARG_OPEN";
    public static final String ARG_DST = DownloadWorker.class.getName() + ".ARG_DST";

    private ABradalinApp app;
    private NotificationManager notificationManager;

    /**
     * One download request. When dst is null and a path is given, dst falls back to
     * PathUtils.last(path); the all-null Item used for the placeholder notification keeps dst
     * null.
     */
    private static class Item {
        public String mount;
        public String path;
        public String dst;
        public boolean open;
        public String workName;

        public Item(String mount, String path, String dst, boolean open, String workName) {
            this.mount = mount;
            this.path = path;
            this.dst = dst;
            if (this.dst == null && path != null) {
                this.dst = PathUtils.last(path);
            }
            this.open = open;
            this.workName = workName;
        }
    }

    private class FileDownloader implements Progressable, Cancellable {
        Item item;

        /**
         * Starts at -1 so the first computed percentage, even 0, is reported.
         */
        int lastProgress;
        long total;
        boolean cancelled;

        public FileDownloader(Item item) {
            this.item = item;
            this.lastProgress = -1;
            this.total = 0;
            this.cancelled = false;
        }

        /**
         * Worked example: total 2,000,000 and downloaded 1,234,567 gives 61.73, which rounds to
         * 62. It is posted only if it is at least one point above the last posted value, which
         * caps updates at about 101. With total 0 (unknown length) nothing is posted, and the
         * indeterminate bar set by download stays.
         */
        @Override
        public void progress(long downloaded) {
            if (total > 0) {
                int progress = (int)Math.round(downloaded * 100.0 / total);

                if (progress - lastProgress >= 1) {
                    lastProgress = progress;

                    DownloadWorker.this.progress(item, progress);
                }
            }
        }

        /**
         * Maps to the worker's stopped state, for example after the notification's cancel action;
         * this object is passed to IO.copy as its Cancellable.
         */
        @Override
        public boolean isCancelled() {
            return DownloadWorker.this.isStopped();
        }

        @RequiresApi(29)
        protected Uri downloadQAndLater() throws IOException {
            String dst = item.dst;
            String mimeType = MimeUtils.getMimeType(dst);
            ContentResolver resolver = app.getContentResolver();
            ContentValues contentValues = new ContentValues();
            contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, dst);
            contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + File.separator + app.getAppName());
            // IS_PENDING 1 keeps the entry hidden from other apps until the content is written.
            contentValues.put(MediaStore.MediaColumns.IS_PENDING, 1);
            contentValues.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
            contentValues.put(MediaStore.MediaColumns.OWNER_PACKAGE_NAME, app.getPackageName());
            Uri fileUri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues);

            OutputStream out = null;
            Files.DownloadResult res = null;
            try {
                // The descriptor is opened inside the try, so failing to open it also deletes the
                // inserted row.
                ParcelFileDescriptor parcelFd = resolver.openFileDescriptor(fileUri, "w");
                out = new ParcelFileDescriptor.AutoCloseOutputStream(parcelFd);
                res = app.api().mounts().mount(item.mount).files().download(item.path, null);
                // A missing content length leaves total at 0, which turns off percentage updates.
                total = res.contentLength != null ? res.contentLength : 0;
                IO.copy(out, res.downloadStream, this, this);

                // The same ContentValues object is reused, so it is cleared first; the update then
                // changes only IS_PENDING.
                contentValues.clear();
                contentValues.put(MediaStore.MediaColumns.IS_PENDING, 0);
                resolver.update(fileUri, contentValues, null, null);
                // The completion notification is posted only on this path; before Q the
                // DownloadManager entry is the visible result instead.
                notifyDownloaded(item, fileUri);
            } catch (IOException e) {
                resolver.delete(fileUri, null, null);
                throw e;
            } finally {
                // Both streams are closed whether or not the copy succeeded; an error while
                // closing the output is ignored so the download stream is still closed.
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        // ignore
                    }
                }
                if (res != null) {
                    res.close();
                }
            }

            return fileUri;
        }

        /**
         * Writes into Downloads/<app name> under the app's external files dir, creating the
         * directories when they are absent, and uses dst directly as the file name.
         */
        protected Uri downloadBeforeQ() throws IOException {
            String dst = item.dst;
            String mimeType = MimeUtils.getMimeType(dst);
            String localPath = app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + File.separator + app.getAppName();
            File localDir = new File(localPath);
            if (!localDir.exists()) {
                localDir.mkdirs();
            }

            localPath += File.separator + item.dst;

            FileOutputStream out = null;
            Files.DownloadResult res = null;
            File localFile = new File(localPath);

            try {
                res = app.api().mounts().mount(item.mount).files().download(item.path, null);
                total = res.contentLength != null ? res.contentLength : 0;
                out = new FileOutputStream(localPath);

                IO.copy(out, res.downloadStream, this, this);

                // Registers the finished file with DownloadManager as not media-scannable and with
                // the system completion notification shown, and returns the content Uri for that
                // entry.
                DownloadManager downloadManager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);

                long downloadedId = downloadManager.addCompletedDownload(dst,
                        app.getResources().getString(R.string.download_note_success, dst),
                        false,
                        mimeType,
                        localPath,
                        localFile.length(),
                        true);

                return downloadManager.getUriForDownloadedFile(downloadedId);
            } catch (IOException e) {
                // A partially written file is deleted before the IOException is rethrown.
                localFile.delete();
                throw e;
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        // ignore
                    }
                }
                if (res != null) {
                    res.close();
                }
            }
        }

        /**
         * Shows an indeterminate bar (-1) before the size is known, then picks the storage path by
         * SDK level.
         */
        protected Uri download() throws IOException {
            DownloadWorker.this.progress(item, -1);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                return downloadQAndLater();
            }
            else {
                return downloadBeforeQ();
            }
        }

        /**
         * If the API ping fails it matters only when the cause is UNAUTHORIZED, which raises the
         * app's auth notice; otherwise the error is ignored and the download goes ahead. Any
         * exception from the download, not only IOException, is logged, posts the failure notice
         * and returns Result.failure, which tells WorkManager not to retry.
         */
        public Result run() {
            try {
                // touch self
                app.api().self().get();
            } catch (Exception e) {
                if (ApiErrors.cause(e) == ApiErrors.UNAUTHORIZED) {
                    app.authFailNotify();
                }
            }

            try {
                Uri uri = download();
                DownloadWorker.this.success(item, uri);
                return Result.success();
            } catch (Exception e) {
                Log.w(TAG, "Failed to download " + item.mount + ":" + item.path, e);
                DownloadWorker.this.failure(item);
                return Result.failure();
            }
        }
    }

    /**
     * A missing open flag defaults to false. The work name comes from the same Data, so
     * notification ids match those used by getForegroundInfoAsync.
     */
    private FileDownloader processDownloadFile(Data args) {
        String mount = args.getString(ARG_MOUNT);
        String path = args.getString(ARG_PATH);
        String dst = args.getString(ARG_DST);
        boolean open = args.getBoolean(ARG_OPEN, false);

        return new FileDownloader(new Item(mount, path, dst, open, workName(args)));
    }

    public DownloadWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);

        app = (ABradalinApp)getApplicationContext();
        notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Example: mount "m", path "/a/b.txt", no dst, open false gives
     * "download:<action>:m:/a/b.txt:null:false", because absent strings concatenate as "null".
     * This name serves both as the unique work name and as the base of the notification ids.
     */
    private static String workName(Data args) {
        return "download:" + args.getString(ARG_ACTION) + ":" + args.getString(ARG_MOUNT) + ":" + args.getString(ARG_PATH)  + ":" + args.getString(ARG_DST)  + ":" + args.getBoolean(ARG_OPEN, false);
    }

    /**
     * Hashing the name plus a suffix gives the same id for the same work every time, so progress
     * updates replace one notification while the finished notice uses a separate id.
     */
    private int progressNotificationId(String workName) {
        return (workName + ":progress").hashCode();
    }

    private int finishedNotificationId(String workName) {
        return (workName + ":finished").hashCode();
    }


    /**
     * Completes at once with a placeholder notification under the progress id, so later progress
     * calls update that same notification; the returned string only labels the future for
     * debugging.
     */
    @NonNull
    @Override
    public ListenableFuture<ForegroundInfo> getForegroundInfoAsync() {
        return CallbackToFutureAdapter.getFuture(new CallbackToFutureAdapter.Resolver<ForegroundInfo>() {
            @Nullable
            @Override
            public Object attachCompleter(@NonNull CallbackToFutureAdapter.Completer<ForegroundInfo> completer) throws Exception {
                completer.set(createEmptyNotification(workName(getInputData())));
                return "Foreground download service.";
            }
        });
    }


    /**
     * Posts directly through NotificationManager, replacing the notification that has the same
     * progress id.
     */
    protected void progress(Item item, int progress) {
        ForegroundInfo info = createNotification(item, progress);
        notificationManager.notify(info.getNotificationId(), info.getNotification());
    }

    protected ForegroundInfo createEmptyNotification(String workName) {
        return createNotification(new Item(null, null, null, false, workName), 0);
    }

    /**
     * The cancel action uses WorkManager's cancel intent for this work id, which stops the worker
     * so isCancelled turns true during the copy.
     */
    protected ForegroundInfo createNotification(Item item, int progress) {
        Context context = app;

        WorkManager wm = WorkManager.getInstance(context);
        PendingIntent intent = wm.createCancelPendingIntent(getId());

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_DOWNLOAD);

        builder
                .setContentTitle(app.getResources().getString(R.string.download_note_title))
                .setSmallIcon(R.drawable.ic_bar_download)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setOngoing(true)
                .setWhen((new Date()).getTime())
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, app.getResources().getString(R.string.notification_action_cancel), intent)
                ;

        if (item != null && item.dst != null) {
            builder.setContentText(app.getResources().getString(R.string.download_note_current, item.dst));
        }

        // For example, 62 draws a bar at 62 of 100, while the -1 from download shows an
        // indeterminate bar.
        if (progress >= 0) {
            builder.setProgress(100, progress, false);
        }
        else {
            builder.setProgress(0, 0, true);
        }

        return new ForegroundInfo(progressNotificationId(item.workName), builder.build());
    }

    /**
     * The open intent is started from the application context, which is why createOpenIntent sets
     * FLAG_ACTIVITY_NEW_TASK; a failure such as no app for the type is only logged.
     */
    protected void success(Item item, Uri uri) {
        notificationManager.cancel(progressNotificationId(item.workName));
        if (item.open && uri != null) {
            try {
                app.startActivity(createOpenIntent(item, uri));
            } catch (Exception e) {
                Log.w(TAG, "Failed to open " + uri, e);
            }
        }
    }

    /**
     * The MIME type comes from the dst file name, and the grant flags let the chosen viewer read
     * and write the content Uri.
     */
    protected Intent createOpenIntent(Item item, Uri uri) {
        String mimeType = MimeUtils.getMimeType(item.dst);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, mimeType);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);

        return intent;
    }

    protected void notifyDownloaded(Item item, Uri uri) {
        // The view intent is implicit and grants access to the file, so it is sealed as it is.
        PendingIntent dIntent = PendingIntent.getActivity(app, 0, createOpenIntent(item, uri), PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(app, NOTIFICATION_CHANNEL_DOWNLOAD);

        builder
                .setContentTitle(app.getResources().getString(R.string.download_note_success_title))
                .setSmallIcon(R.drawable.ic_bar_download)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setOngoing(false)
                .setWhen((new Date()).getTime())
                .setContentText(app.getResources().getString(R.string.download_note_success, item.dst))
                .setContentIntent(dIntent)
                .setAutoCancel(true)
                ;

        notificationManager.notify(finishedNotificationId(item.workName), builder.build());
    }

    protected void failure(Item item) {
        // Clears the progress notification, as success does.
        notificationManager.cancel(progressNotificationId(item.workName));
        // Tapping the failure notice opens the app's download-fail intent for this mount and path.
        PendingIntent dIntent = PendingIntent.getActivity(app, 0, app.downloadFailIntent(item.mount, item.path), AndroidCompatibility.mutablePendingIntent());

        NotificationCompat.Builder builder = new NotificationCompat.Builder(app, NOTIFICATION_CHANNEL_DOWNLOAD);

        builder
            .setContentTitle(app.getResources().getString(R.string.download_note_failure_title))
            .setSmallIcon(R.drawable.ic_bar_download)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setOngoing(false)
            .setWhen((new Date()).getTime())
            .setContentText(app.getResources().getString(R.string.download_note_failure, item.dst))
            .setContentIntent(dIntent)
            .setAutoCancel(true)
            ;

        // Uses the same finished id as the success notice, so a later result for the same work
        // name replaces the earlier one.
        notificationManager.notify(finishedNotificationId(item.workName), builder.build());
    }

    @NonNull
    @Override
    public Result doWork() {
        Data args = getInputData();
        String action = args.getString(ARG_ACTION);

        if (action.equals(ACTION_DOWNLOAD)) {
            return processDownloadFile(args).run();
        }
        else {
            Log.w(TAG, "Unknown download action: " + action);

            return Result.failure();
        }
    }

    /**
     * Runs expedited while quota allows and otherwise as normal work. With KEEP, a request whose
     * name matches a pending or running job is dropped. If WorkManager is not ready, getInstance
     * throws IllegalStateException, which is logged, and the request is lost.
     */
    static public void download(Context context, Data args) {
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(DownloadWorker.class)
            .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
            .addTag(TAG)
            .setInputData(args)
            .build();

        try {
            WorkManager.getInstance(context).enqueueUniqueWork(workName(args), ExistingWorkPolicy.KEEP, request);
        }
        catch (IllegalStateException e) {
            Log.w(TAG, "Work manager not initialized properly.", e);
        }
    }

    /**
     * dst and open are stored only when set. Absent keys read back as null and false, so workName
     * is identical either way; for example, open false omitted still yields ":false".
     */
    static public void download(Context context, String mount, String path, String dst, boolean open) {
        Data.Builder builder = new Data.Builder()
            .putString(ARG_ACTION, ACTION_DOWNLOAD)
            .putString(ARG_MOUNT, mount)
            .putString(ARG_PATH, path)
            ;

        if (dst != null) {
            builder.putString(ARG_DST, dst);
        }
        if (open) {
            builder.putBoolean(ARG_OPEN, open);
        }

        download(context, builder.build());
    }
}
