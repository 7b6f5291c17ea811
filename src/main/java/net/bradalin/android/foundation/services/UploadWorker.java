/*
 * Queues and runs background uploads to a mount's file API through WorkManager. The static entry
 * points build input Data and enqueue one unique work per mount, path and source. doWork reads the
 * action and either opens one source through processUploadFile or walks a document tree with
 * TreeUploader, handing each Item to uploadItem. uploadItem sets the shared current field, which
 * notify and onStopped read, and calls upload with an UploadProgressListener that drives the
 * ongoing progress notification. It then posts a success or failure notice and clears current; for
 * trees, ensureDir makes each folder before its files are sent.
 */
package net.bradalin.android.foundation.services;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import net.bradalin.android.foundation.R;
import net.bradalin.android.foundation.app.ABradalinApp;
import net.bradalin.android.foundation.util.AndroidCompatibility;
import net.bradalin.android.foundation.util.ApiErrors;
import net.bradalin.android.foundation.util.ChangeMonitor;
import net.bradalin.android.foundation.util.MimeUtils;
import net.bradalin.android.foundation.util.PathUtils;
import net.bradalin.api.http.Request;
import net.bradalin.api.json.JsonException;
import net.bradalin.api.rest.v2.data.Files;

/**
 * Uploads one file, content URI or document tree per work request, each as WorkManager work of its
 * own; an upload of the same source to the same place is not queued twice unless the app allows
 * double uploads for its constraint tag.
 */
public class UploadWorker extends Worker {
    /**
     * Fixed id of the ongoing progress notification, so each progress post replaces the previous
     * one and cancel(NOTIFICATION_ID) removes it.
     */
    private static final int NOTIFICATION_ID = 42;
    /**
     * Fixed id shared by the success and failure notices and their PendingIntents, so a newer
     * outcome notice replaces the earlier one.
     */
    private static final int FINISHED_NOTIFICATION_ID = 181;
    /**
     * Minimum gap in milliseconds between progress posts, compared against Date times in notify;
     * updates arriving sooner are dropped.
     */
    private static final long NOTIFY_THRESHOLD = 25;
    private static final String TAG = UploadWorker.class.getName();

    public static final String NOTIFICATION_CHANNEL_UPLOAD = UploadWorker.class.getName() + ".UPLOAD_CHANNEL";

    /**
     * Values stored under ARG_ACTION; doWork matches them with equals, so any other string is an
     * unknown action.
     */
    public static final String ACTION_UPLOAD_FILE = UploadWorker.class.getName() + ".ACTION_UPLOAD_FILE";
    public static final String ACTION_UPLOAD_TREE = UploadWorker.class.getName() + ".ACTION_UPLOAD_TREE";
    public static final String ARG_ACTION = UploadWorker.class.getName() + ".ARG_ACTION";

    /**
     * Input keys; when both ARG_SOURCE_PATH and ARG_SOURCE_URI are present, processUploadFile uses
     * the path.
     */
    public static final String ARG_MOUNT = UploadWorker.class.getName() + ".ARG_MOUNT";
    public static final String ARG_PATH = UploadWorker.class.getName() + ".ARG_PATH";
    public static final String ARG_SOURCE_URI = UploadWorker.class.getName() + ".ARG_SOURCE_URI";
    public static final String ARG_SOURCE_PATH = UploadWorker.class.getName() + ".ARG_SOURCE_PATH";
    public static final String ARG_CONSTRAINT = UploadWorker.class.getName() + ".ARG_CONSTRAINT";

    public UploadWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);

        // The cast requires the application class to be an ABradalinApp; otherwise construction
        // throws ClassCastException.
        app = (ABradalinApp) getApplicationContext();
        // Zero lets the first progress update pass the NOTIFY_THRESHOLD check at once.
        lastNotification = 0;
        notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private ContentResolver getContentResolver() {
        return app.getContentResolver();
    }

    /**
     * Opens the source of an upload request: a file path, or a content URI, through the app's
     * stream cache when the caller opened it there. Returns null for a bad request.
     */
    private Item processUploadFile(final Data args) {
        String mount = args.getString(ARG_MOUNT);
        String path = args.getString(ARG_PATH);
        String name = null;
        String contentType = null;
        String extra = null;
        InputStream content = null;
        Long contentSize = null;

        try {
            // A local path takes precedence; when it is set, the URI argument is ignored.
            if (args.getString(ARG_SOURCE_PATH) != null) {
                String src = args.getString(ARG_SOURCE_PATH);
                File f = new File(src);

                // A missing path or a directory leaves content null, which falls through to the
                // bad-request branch below.
                if (f.exists() && f.isFile()) {
                    name = PathUtils.last(src);
                    contentType = MimeUtils.getMimeType(src);
                    // Local files pass their length to the upload; URI sources below leave the
                    // size null.
                    contentSize = f.length();
                    content = new FileInputStream(f);
                    // extra carries the source path to the change and cancel broadcasts.
                    extra = src;
                } else {
                    Log.w(TAG, "Source path "+src+" does not exist or is not a file.");
                }
            } else if (args.getString(ARG_SOURCE_URI) != null) {
                Uri uri = Uri.parse(args.getString(ARG_SOURCE_URI));
                ContentResolver resolver = getContentResolver();
                // The cache is keyed by the URI string, the same form uploadUri stores in
                // ARG_SOURCE_URI.
                ABradalinApp.StreamCacheEntry cached = app.getUriStream(uri.toString());
                extra = uri.toString();

                // A stream the caller opened when it asked for the upload is used as it
                // was cached, with its name, type and size.
                if (cached != null) {
                    // The entry is removed before use, so a later request for the same URI does
                    // not get this stream; uploadItem closes it.
                    app.removeUriStream(uri.toString());
                    return new Item(mount, path, cached.name, cached.contentType, cached.size, cached.stream, extra);
                }

                // Without a cache entry the URI is opened here with the worker's own permissions;
                // a failure to open throws and is logged by the catch below.
                contentType =  resolver.getType(uri);
                content = resolver.openInputStream(uri);

                // The display name comes from the first row of the query; a null or empty cursor
                // names the upload "unnamed".
                Cursor cursor = resolver.query(uri, null, null, null, null);
                try {
                    if (cursor != null && cursor.moveToFirst()) {
                        name = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                        contentSize = null;
                    } else {
                        name = "unnamed";
                        contentSize = null;
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }

            // All three are required; mount and path come straight from the input data, and
            // content is null whenever no source could be opened.
            if (mount != null && path != null && content != null) {
                return new Item(mount, path, name, contentType, contentSize, content, extra);
            } else {
                Log.w(TAG, "Bad upload request.");

            }
        } catch (Exception e) {
            // Any exception while opening or querying is logged and ends as a null result, which
            // doWork reports as failure.
            Log.w(TAG, "Failed to start upload.", e);
        }
        // A stream opened for a request that is not taken is closed again.
        if (content != null) {
            try {
                content.close();
            } catch (IOException e) {
                // ignore
            }
        }
        return null;
    }

    @NonNull
    @Override
    public Result doWork() {
        Data args = getInputData();
        String action = args.getString(ARG_ACTION);
        String constraint = args.getString(ARG_CONSTRAINT);

        // Work whose constraint the app no longer allows (media upload switched off, a network it
        // may not use) is dropped; the media queue asks for it again.
        if (constraint != null && !app.isConstrainedUploadAllowed(constraint)) {
            Log.w(TAG, "Upload not allowed now: " + constraint);
            return Result.failure();
        }

        // A single file succeeds only when opening and uploading both succeed; otherwise the work
        // ends as failure and WorkManager does not retry it.
        if (ACTION_UPLOAD_FILE.equals(action)) {
            Item item = processUploadFile(args);
            return item != null && uploadItem(item) ? Result.success() : Result.failure();
        } else if (ACTION_UPLOAD_TREE.equals(action)) {
            final String mount = args.getString(ARG_MOUNT);
            final String path = args.getString(ARG_PATH);
            final String uri = args.getString(ARG_SOURCE_URI);

            // A tree upload reports success once the walk returns; failures of single files show
            // only in their own notices and logs.
            if (uri != null && mount != null && path != null) {
                new TreeUploader(Uri.parse(uri), mount, path).run();
                return Result.success();
            } else {
                Log.w(TAG, "Bad tree upload request.");
            }
        } else {
            Log.w(TAG, "Unknown action: "+action);
        }

        // Missing arguments and unknown actions end here as failure.
        return Result.failure();
    }

    @Override
    public void onStopped() {
        // A stop (the notification's cancel action) ends the upload in progress; its listener
        // sees the stop through isStopped.
        if (current != null) {
            // The cancel broadcast names the full destination, path joined with name, plus the
            // source string in extra.
            ChangeMonitor.broadcastCancel(app, current.mount,
                    PathUtils.join(current.path, current.name), current.extra);
        }
    }

    /**
     * Time of the last progress post in milliseconds; only notify reads and writes it.
     */
    private long lastNotification;
    private NotificationManager notificationManager;
    private ABradalinApp app;

    /**
     * Checks the session, then uploads one item and tells its outcome. Any failure is logged and
     * reported; a failed item is never retried.
     */
    private boolean uploadItem(Item item) {
        // current is set before any network call so notify and onStopped see the item being sent.
        current = item;

        // Checks the session before each item. An UNAUTHORIZED failure raises the auth notice,
        // but the upload is still attempted.
        try {
            app.api().self().get();
        } catch (Exception ex) {
            if (ApiErrors.cause(ex) == ApiErrors.UNAUTHORIZED) {
                app.authFailNotify();
            }
        }

        try {
            // success runs only when upload returns without throwing.
            upload(item);
            success(item);
            return true;
        } catch (Exception ex) {
            Log.w(TAG, "Failed to upload " + item, ex);
            failure(item);
            return false;
        } finally {
            try {
                // The source is closed on every path, so uploadItem takes ownership of the stream
                // it is given.
                item.source.close();
            } catch (IOException e) {
                // The stream was read or dropped already.
            }
            // Clearing current before this notify call makes it cancel the ongoing notification
            // instead of posting one.
            current = null;
            notify(null, null, null, 0);
        }
    }

    /**
     * Posts a dismissable notice whose tap opens the app's failure screen for the destination
     * folder item.path, not the file.
     */
    protected void failure(Item item) {
        PendingIntent pendingIntent = PendingIntent.getActivity(app, FINISHED_NOTIFICATION_ID,
                app.uploadFailIntent(item.mount, item.path), AndroidCompatibility.mutablePendingIntent());

        NotificationCompat.Builder builder = new NotificationCompat.Builder(app, NOTIFICATION_CHANNEL_UPLOAD);

        builder.setContentTitle(app.getResources().getString(R.string.upload_note_failure_title))
                .setSmallIcon(R.drawable.ic_bar_upload)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setOngoing(false)
                .setWhen(new Date().getTime())
                .setContentText(app.getResources().getString(R.string.upload_note_failure,
                        item.name))
                .setContentIntent(pendingIntent)
                .setCategory(NotificationCompat.CATEGORY_ERROR)
                .setAutoCancel(true);

        notificationManager.notify(FINISHED_NOTIFICATION_ID, builder.build());
    }

    /**
     * The tap intent and extra actions target the uploaded file, path joined with item.name, which
     * upload has replaced with the server's name.
     */
    protected void success(Item item) {
        PendingIntent defaultIntent = PendingIntent.getActivity(app, FINISHED_NOTIFICATION_ID,
                app.uploadOkIntent(item.mount, PathUtils.join(item.path, item.name)),
                AndroidCompatibility.mutablePendingIntent());

        NotificationCompat.Builder builder = new NotificationCompat.Builder(app, NOTIFICATION_CHANNEL_UPLOAD);

        builder.setContentTitle(app.getResources().getString(R.string.upload_note_success_title))
                .setSmallIcon(R.drawable.ic_bar_upload)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setOngoing(false)
                .setWhen(new Date().getTime())
                .setContentText(app.getResources().getString(R.string.upload_note_success,
                        item.name))
                .setContentIntent(defaultIntent)
                .setCategory(NotificationCompat.CATEGORY_PROGRESS)
                .setAutoCancel(true);

        for (NotificationCompat.Action a : app.uploadOkActions(item.mount,
                PathUtils.join(item.path, item.name))) {
            builder.addAction(a);
        }

        // Listeners hear of the new file before the notice is posted; extra is the local path or
        // URI string, or null for files from a tree.
        ChangeMonitor.broadcastChange(app, item.mount, PathUtils.join(item.path, item.name),
                item.extra);

        notificationManager.notify(FINISHED_NOTIFICATION_ID, builder.build());
    }

    /**
     * Draws the ongoing notification for the item in progress, or removes it when current is null;
     * mount and path are not read here.
     */
    protected void notify(final String name, final String mount, final String path, final int percentage) {
        // The ongoing notification shows only while an item is uploading.
        if (current == null) {
            notificationManager.cancel(NOTIFICATION_ID);
        } else {
            long now = new Date().getTime();
            // Example: with the last post at 1000 ms, an update at 1020 ms is dropped and one at
            // 1025 ms is posted.
            if (now - lastNotification >= NOTIFY_THRESHOLD) {
                lastNotification = now;

                NotificationCompat.Builder builder = new NotificationCompat.Builder(app, NOTIFICATION_CHANNEL_UPLOAD);

                // The cancel action stops this work through WorkManager, which calls onStopped and
                // makes isStopped return true for the listener.
                PendingIntent cancelIntent = WorkManager.getInstance(app).createCancelPendingIntent(getId());

                // The count covers the work waiting for its turn plus the one in flight.
                int q = 1;

                String title = app.getResources().getQuantityString(
                        R.plurals.upload_note_title, q, q);
                String content;

                // A name marks an item in transfer; without one the waiting text is shown.
                if (name != null) {
                    content = app.getResources().getString(R.string.upload_note_current, name);
                } else {
                    content = app.getResources().getString(R.string.upload_note_waiting);
                }

                builder
                        .setContentTitle(title)
                        .setContentText(content)
                        .setSmallIcon(R.drawable.ic_bar_upload)
                        .setPriority(NotificationCompat.PRIORITY_LOW)
                        .setOngoing(true)
                        .setCategory(NotificationCompat.CATEGORY_PROGRESS)
                        .setWhen(new Date().getTime())
                        .addAction(android.R.drawable.ic_menu_close_clear_cancel,
                                app.getResources().getString(R.string.notification_action_cancel),
                                cancelIntent);

                // A named item gets a determinate bar out of 100; setProgress(0, 0, false) shows
                // no bar.
                if (name != null) {
                    builder.setProgress(100, percentage, false);
                } else {
                    builder.setProgress(0, 0, false);
                }

                notificationManager.notify(NOTIFICATION_ID, builder.build());
            }
        }
    }

    /**
     * Sends the whole stream in one call; the listener is kept on the item and in the options, and
     * the name the server returns replaces item.name.
     */
    protected void upload(Item item) throws IOException, JsonException {
        Files.UploadOptions options = new Files.UploadOptions();

        options.callback = item.listener = new UploadProgressListener(item);

        Files.File result = app
                .api()
                .mounts()
                .mount(item.mount)
                .files()
                .upload(item.path, item.name, item.contentType, item.contentSize , item.source, options);

        item.name = result.name;
    }

    /**
     * Makes sure path is a folder on the mount: creates it when info fails with NOTFOUND, accepts
     * an existing dir, and throws for another type or any other error. Only the last element is
     * created; TreeUploader calls it top-down, so each parent is handled before its children.
     */
    protected void ensureDir(String mount, String path) throws IOException, JsonException {
        Files.File f = null;
        try {
            f = app
                    .api()
                    .mounts()
                    .mount(mount)
                    .files()
                    .info(path);
        } catch (IOException ex) {
            // NOTFOUND: the path does not exist yet
            if (ApiErrors.cause(ex) != ApiErrors.NOTFOUND) {
                throw ex;
            }
        }

        if (f == null) {
            String parent = PathUtils.parent(path);
            String name = PathUtils.last(path);

            app
                    .api()
                    .mounts()
                    .mount(mount)
                    .files()
                    .createFolder(parent, name);

            // A new folder is announced with a null extra, since it has no local source.
            ChangeMonitor.broadcastChange(app, mount, path, null);
        } else if (!f.type.equals("dir")) {
            throw new IOException(
                    "Path already exists and is not a folder: " + path);
        }
    }

    /**
     * Walks a picked document tree depth-first inside one work, mirroring folders with ensureDir
     * and uploading each file in turn; the DocumentsContract tree calls need API 21.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private class TreeUploader implements Runnable {
        Uri root;
        String mount;
        String path;

        public TreeUploader(Uri root, String mount, String path) {
            this.root = root;
            this.mount = mount;
            this.path = path;
        }

        /**
         * Handles one directory: uri lists a document's children, and treeUri keeps the tree grant
         * for building child URIs. Any exception in a level, from ensureDir or opening a file,
         * stops the rest of that level and its unvisited subfolders, while the calling level goes
         * on with its next entry.
         */
        private void uploadLevel(ContentResolver resolver, Uri treeUri, Uri uri, String mount, String path) {
            Cursor cursor = resolver.query(uri, null, null, null, null);

            if (cursor != null) {
                try {
                    // This request only checks the session. An UNAUTHORIZED failure raises the
                    // auth notice, and the walk continues anyway.
                    try {
                        app
                                .api()
                                .self()
                                .get();
                    } catch (Exception ex) {
                        if (ApiErrors.cause(ex) == ApiErrors.UNAUTHORIZED) {
                            app.authFailNotify();
                        }
                    }

                    // The folder is made before its entries are read, so the files and subfolders
                    // below have a parent on the server.
                    ensureDir(mount, path);


                    while (cursor.moveToNext()) {
                        String mime = cursor.getString(cursor.getColumnIndex(DocumentsContract.Document.COLUMN_MIME_TYPE));
                        String id = cursor.getString(cursor.getColumnIndex(DocumentsContract.Document.COLUMN_DOCUMENT_ID));
                        String name = cursor.getString(cursor.getColumnIndex(DocumentsContract.Document.COLUMN_DISPLAY_NAME));

                        // Directories recurse with the path extended by their display name; files
                        // are uploaded into the current path.
                        if (mime.equals(DocumentsContract.Document.MIME_TYPE_DIR)) {
                            Uri iuri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, id);

                            String childPath = PathUtils.join(path, name);

                            uploadLevel(resolver, treeUri, iuri, mount, childPath);
                        } else {
                            // Opening a file needs a document URI, not the children URI used for
                            // listing.
                            Uri iuri = DocumentsContract.buildDocumentUriUsingTree(treeUri, id);

                            // Each file is opened and uploaded in turn as the walk reaches it.
                            uploadItem(new Item(mount, path, name, mime, null,
                                    getContentResolver().openInputStream(iuri), null));
                        }
                    }
                } catch (Exception ex) {
                    Log.w(TAG, "Failed to copy a subtree @ " + uri, ex);
                } finally {
                    cursor.close();
                }
            }
        }

        @Override
        public void run() {
            ContentResolver resolver = getContentResolver();

            // The root document is queried only for its display name, which becomes the top folder
            // under path.
            Uri uri = DocumentsContract.buildDocumentUriUsingTree(root,
                    DocumentsContract.getTreeDocumentId(root));

            Cursor cursor = resolver.query(uri, null, null, null, null);

            if (cursor == null) {
                Log.w(TAG, "Failed to get subtree root name.");

            } else {
                String name;
                try {
                    if (cursor.moveToFirst()) {
                        name = cursor.getString(cursor.getColumnIndex(DocumentsContract.Document.COLUMN_DISPLAY_NAME));
                    } else {
                        Log.w(TAG, "Failed to get subtree root name.");
                        // A root with no row ends the walk with nothing uploaded; doWork still
                        // reports success.
                        return;
                    }
                } finally {
                    cursor.close();
                }

                // The walk starts from the root's children. Example: a root named Photos under
                // /backup uploads into /backup/Photos.
                uploadLevel(resolver, root,
                        DocumentsContract.buildChildDocumentsUriUsingTree(root,
                                DocumentsContract.getTreeDocumentId(root)),
                        mount, PathUtils.join(path, name));
            }
        }
    }

    /**
     * Bridges transfer callbacks to the progress notification and to cancellation.
     */
    private class UploadProgressListener implements Request.TransferCallback {
        private int lastProgress = 0;
        private volatile boolean cancelled = false;
        private Item item;

        public UploadProgressListener(Item item) {
            this.item = item;
        }

        @Override
        public boolean isCancelled() {
            // Either cancel() or a WorkManager stop makes the transfer see itself as cancelled.
            return cancelled || UploadWorker.this.isStopped();
        }

        @Override
        public void progress(Long transferred, Long total) {
            // With an unknown transferred or total count, the bar shows a fixed 50 percent.
            if (transferred == null || total == null) {
                UploadWorker.this.notify(item.name, item.mount, item.path, 50);
            } else {
                // Example: 512 of 2048 bytes gives round(25.0) = 25 percent.
                int currentProgress = (int) Math.round(((double)transferred) * 100.0 / (double)total);
                // Only a rise of at least one whole percent, or the zero start, is passed on;
                // notify then applies its own time gate.
                if (currentProgress == 0 || currentProgress - lastProgress >= 1) {
                    lastProgress = currentProgress;
                    UploadWorker.this.notify(item.name, item.mount, item.path, currentProgress);
                }
            }
        }

        public void cancel() {
            cancelled = true;
        }
    }

    /**
     * One upload: destination mount and folder, file name and type, optional size, the open source
     * stream until uploadItem closes it, and extra, the source string for broadcasts.
     */
    private class Item {
        public String mount;
        public String path;
        public InputStream source;
        public String name;
        public String contentType;
        public Long contentSize;
        public String extra;

        public UploadProgressListener listener;

        public Item(String mount, String path, String name, String contentType, Long contentSize, InputStream source, String extra) {
            this.mount = mount;
            this.path = path;
            this.source = source;
            this.name = name;
            this.contentType = contentType;
            this.contentSize = contentSize;
            this.extra = extra;

            this.listener = null;
        }

        @Override
        public boolean equals(Object o) {
            // Two items are equal when they share mount, folder and name; the source, type and
            // size are not compared.
            return o instanceof Item && ((Item) o).name.equals(name) && ((Item) o).path.equals(path)
                    && ((Item) o).mount.equals(mount);
        }

        @Override
        public int hashCode() {
            // Built from the same three fields as equals; for mount m, path /a and name b it
            // hashes "m:" plus the joined path.
            return (mount + ":" + PathUtils.join(path, name)).hashCode();
        }

        @Override
        public String toString() {
            return "Upload: " + name + "->(" + mount + ":" + path + ")";
        }
    }

    /**
     * The item being uploaded, or null; volatile because onStopped can run on another thread than
     * doWork.
     */
    private volatile Item current;

    /** Uploads the file at localPath into mount:path; the change broadcast carries localPath. */
    public static void uploadFile(Context context, String mount, String path, String localPath) {
        // No constraint tag is passed, so while one upload of this file to this place is pending,
        // a repeat request is dropped under KEEP.
        enqueue(context, new Data.Builder().putString(ARG_ACTION, ACTION_UPLOAD_FILE).putString(ARG_MOUNT, mount)
                .putString(ARG_PATH, path).putString(ARG_SOURCE_PATH, localPath).build(), localPath, null);
    }

    /**
     * Same as the five-argument form with no constraint tag.
     */
    public static void uploadUri(Context context, String mount, String path, Uri uri) {
        uploadUri(context, mount, path, uri, null);
    }

    /**
     * Opens the URI now, while the caller still holds its read grant, into the app's stream cache;
     * constraintTag names the app rule (isConstrainedUploadAllowed, isDoubleUploadAllowed) it is
     * under, or is null.
     */
    public static void uploadUri(Context context, String mount, String path, Uri uri, String constraintTag) {
        ((ABradalinApp) context.getApplicationContext()).cacheUriStream(uri);

        // The stream was cached just above, so the worker can still read the URI after the
        // caller's grant ends.
        Data.Builder args = new Data.Builder().putString(ARG_ACTION, ACTION_UPLOAD_FILE).putString(ARG_MOUNT, mount)
                .putString(ARG_PATH, path).putString(ARG_SOURCE_URI, uri.toString());
        if (constraintTag != null) {
            args.putString(ARG_CONSTRAINT, constraintTag);
        }
        // The work name uses the URI string as its source, so the same URI to the same destination
        // maps to the same unique work.
        enqueue(context, args.build(), uri.toString(), constraintTag);
    }

    /** Uploads a picked document tree as a folder of that name under mount:path. */
    public static void uploadTreeUri(Context context, String mount, String path, Uri uri) {
        // The tree URI is not cached; the worker opens documents through the tree grant when it
        // runs.
        enqueue(context, new Data.Builder().putString(ARG_ACTION, ACTION_UPLOAD_TREE).putString(ARG_MOUNT, mount)
                .putString(ARG_PATH, path).putString(ARG_SOURCE_URI, uri.toString()).build(), uri.toString(), null);
    }

    /**
     * One unique work per source and destination: while it is queued or running, the same upload
     * is kept as it is, unless the app allows double uploads for the tag, when it runs again after.
     */
    private static void enqueue(Context context, Data args, String source, String constraintTag) {
        ABradalinApp app = (ABradalinApp) context.getApplicationContext();
        // Example: mount home, path /docs and source /sdcard/a.txt give
        // "upload:home:/docs:/sdcard/a.txt".
        String workName = "upload:" + args.getString(ARG_MOUNT) + ":" + args.getString(ARG_PATH) + ":" + source;
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(UploadWorker.class)
                .addTag(TAG)
                .setInputData(args)
                .build();

        try {
            // APPEND_OR_REPLACE chains the new request after an unfinished one, or replaces one
            // that failed or was cancelled; KEEP drops the new request while an unfinished one
            // exists.
            WorkManager.getInstance(context).enqueueUniqueWork(workName,
                    app.isDoubleUploadAllowed(constraintTag) ? ExistingWorkPolicy.APPEND_OR_REPLACE : ExistingWorkPolicy.KEEP,
                    request);
        } catch (IllegalStateException e) {
            // getInstance throws IllegalStateException when WorkManager is not set up; the request
            // is then only logged and not queued.
            Log.w(TAG, "Work manager not initialized properly.", e);
        }
    }
}
