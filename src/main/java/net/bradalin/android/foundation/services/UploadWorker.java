package net.bradalin.android.foundation.services;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.LinkedList;
import java.util.Queue;

import net.bradalin.android.foundation.R;
import net.bradalin.android.foundation.app.ABradalinApp;
import net.bradalin.android.foundation.util.ApiErrors;
import net.bradalin.android.foundation.util.ChangeMonitor;
import net.bradalin.android.foundation.util.MimeUtils;
import net.bradalin.android.foundation.util.PathUtils;
import net.bradalin.android.foundation.util.TaskManager;
import net.bradalin.api.http.Request;
import net.bradalin.api.json.JsonException;
import net.bradalin.api.rest.v2.data.Files;

/**
 * Wraps sequential upload queue.
 */
public class UploadService extends Service {
    private static final int NOTIFICATION_ID = 42;
    private static final int FINISHED_NOTIFICATION_ID = 181;
    private static final long NOTIFY_THRESHOLD = 25;
    private static final String TAG = UploadService.class.getName();

    public static final String ACTION_UPLOAD_FILE = UploadService.class.getName() + ".ACTION_UPLOAD_FILE";
    public static final String ACTION_UPLOAD_TREE = UploadService.class.getName() + ".ACTION_UPLOAD_TREE";
    public static final String ACTION_CANCEL = UploadService.class.getName() + ".ACTION_CANCEL";

    public static final String ARG_MOUNT = UploadService.class.getName() + ".ARG_MOUNT";
    public static final String ARG_PATH = UploadService.class.getName() + ".ARG_PATH";
    public static final String ARG_SOURCE_URI = UploadService.class.getName() + ".ARG_SOURCE_URI";
    public static final String ARG_SOURCE_PATH = UploadService.class.getName() + ".ARG_SOURCE_PATH";

    private final Queue<Item> ulQueue = new LinkedList<Item>();
    private Thread uploader = null;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Runs on its own thread, because opening streams and querying the resolver may block;
     * onStartCommand runs on the main thread.
     */
    private void processUploadFile(final Intent intent) {
        new Thread() {
            @Override
            public void run() {
                String mount = intent.getStringExtra(ARG_MOUNT);
                String path = intent.getStringExtra(ARG_PATH);
                String name = null;
                String contentType = null;
                String extra = null;
                InputStream content = null;
                Long contentSize = null;

                try {
                    // A file path takes precedence over a URI when both are given. A path that is
                    // missing or not a regular file leaves content null, and the request is
                    // rejected below.
                    if (intent.hasExtra(ARG_SOURCE_PATH)) {
                        String src = intent.getStringExtra(ARG_SOURCE_PATH);
                        File f = new File(src);

                        if (f.exists() && f.isFile()) {
                            name = PathUtils.last(src);
                            contentType = MimeUtils.getMimeType(src);
                            contentSize = f.length();
                            content = new FileInputStream(f);
                            extra = src;
                        } else {
                            Log.w(TAG, "Source path "+src+" does not exist or is not a file.");
                        }
                    } else if (intent.hasExtra(ARG_SOURCE_URI)) {
                        Uri uri = intent.getParcelableExtra(ARG_SOURCE_URI);
                        ContentResolver resolver = getContentResolver();

                        // getType may return null, and then the upload goes without a content
                        // type.
                        contentType =  resolver.getType(uri);
                        content = resolver.openInputStream(uri);

                        Cursor cursor = resolver.query(uri, null, null, null, null);
                        try {
                            if (cursor != null && cursor.moveToFirst()) {
                                name = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                                // Size is left unknown for URI sources; only file paths supply a
                                // length.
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

                    // Name is not checked here. A path source always sets it, and a URI source
                    // sets it from the cursor, which may itself return null.
                    if (mount != null && path != null && content != null) {
                        enqueue(mount, path, name, contentType, contentSize, content, extra);
                    } else {
                        Log.w(TAG, "Bad upload request.");

                    }
                } catch (Exception e) {
                    Log.w(TAG, "Failed to start upload.", e);
                }
            }
        }.start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null || intent.getAction() == null) {
            Log.w(TAG, "No intent or no action.");
        } else {
            String action = intent.getAction();

            if (action.equals(ACTION_CANCEL)) {
                synchronized (ulQueue) {
                    // Cancel affects only the item being uploaded now; queued items still run.
                    // With no current item or no listener yet, the request is ignored.
                    if (current != null && current.listener != null) {
                        ChangeMonitor.broadcastCancel(this, current.mount,
                                PathUtils.join(current.path, current.name), current.extra);

                        current.listener.cancel();
                    }
                }
            } else if (action.equals(ACTION_UPLOAD_FILE)) {
                processUploadFile(intent);
            } else if (action.equals(ACTION_UPLOAD_TREE)) {
                final String mount = intent.getStringExtra(ARG_MOUNT);
                final String path = intent.getStringExtra(ARG_PATH);
                final Uri uri = intent.getParcelableExtra(ARG_SOURCE_URI);

                if (uri != null && mount != null && path != null) {
                    TaskManager.EXECUTOR_TREE.execute(new TreeUploader(uri, mount, path));
                } else {
                    Log.w(TAG, "Bad tree upload request.");
                }
            } else {
                Log.w(TAG, "Unknown action: "+action);
            }
        }

        // START_STICKY lets the system restart the service with a null intent, which the first
        // check logs and ignores.
        return START_STICKY;
    }

    private long lastNotification;
    private NotificationManager notificationManager;
    private ABradalinApp app;

    @Override
    public void onCreate() {
        super.onCreate();
        app = (ABradalinApp) getApplication();
        lastNotification = 0;
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
    }

    /**
     * Drops every queued item but not the one in flight, then refreshes the ongoing notification
     * (cancelled if nothing is left).
     */
    public void clear() {
        synchronized (ulQueue) {
            ulQueue.clear();
        }
        notify(null, null, null, 0);
    }

    public void enqueue(String mount, String path, String name, String contentType, Long contentSize, InputStream is, String extra) {
        synchronized (ulQueue) {
            Item i = new Item(mount, path, name, contentType, contentSize, is);
            i.extra = extra;

            // Duplicates are matched by mount, path and name (see Item.equals), including the item
            // being uploaded now. A rejected duplicate's stream is never read or closed here.
            if ((current != null && i.equals(current)) || ulQueue.contains(i)) {
                Log.w(TAG, "Upload item already enqueued: " + i);
            } else {
                ulQueue.add(i);
            }

            // One uploader thread drains the queue in order. The check runs under the same lock
            // the Uploader uses to null itself, so at most one thread uploads at a time.
            if (uploader == null) {
                uploader = new Thread(new Uploader());
                uploader.start();
            }
        }
    }

    protected void failure(Item item) {
        // Failure and success share one notification id, so each result replaces the previous one.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, FINISHED_NOTIFICATION_ID,
                app.uploadFailIntent(item.mount, item.path), PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);

        builder.setContentTitle(getResources().getString(R.string.upload_note_failure_title))
                .setSmallIcon(R.drawable.ic_bar_upload)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setOngoing(false)
                .setWhen(new Date().getTime())
                .setContentText(getResources().getString(R.string.upload_note_failure,
                        item.name))
                .setContentIntent(pendingIntent)
                .setCategory(NotificationCompat.CATEGORY_ERROR)
                .setAutoCancel(true);

        notificationManager.notify(FINISHED_NOTIFICATION_ID, builder.build());
    }

    protected void success(Item item) {
        PendingIntent defaultIntent = PendingIntent.getActivity(this, FINISHED_NOTIFICATION_ID,
                app.uploadOkIntent(item.mount, PathUtils.join(item.path, item.name)),
                PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);

        builder.setContentTitle(getResources().getString(R.string.upload_note_success_title))
                .setSmallIcon(R.drawable.ic_bar_upload)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setOngoing(false)
                .setWhen(new Date().getTime())
                .setContentText(getResources().getString(R.string.upload_note_success,
                        item.name))
                .setContentIntent(defaultIntent)
                .setCategory(NotificationCompat.CATEGORY_PROGRESS)
                .setAutoCancel(true);

        for (NotificationCompat.Action a : app.uploadOkActions(item.mount,
                PathUtils.join(item.path, item.name))) {
            builder.addAction(a);
        }

        // Tells listeners the uploaded file now exists, using the name returned by the server.
        ChangeMonitor.broadcastChange(this, item.mount, PathUtils.join(item.path, item.name),
                item.extra);

        notificationManager.notify(FINISHED_NOTIFICATION_ID, builder.build());
    }

    protected void notify(final String name, final String mount, final String path, final int percentage) {
        // This reads the queue size and current without taking the queue lock; callers include the
        // uploader thread and progress callbacks.
        if (ulQueue.size() <= 0 && current == null) {
            notificationManager.cancel(NOTIFICATION_ID);
        } else {
            long now = new Date().getTime();
            // Progress updates closer together than NOTIFY_THRESHOLD milliseconds (25) are
            // dropped. The empty-queue cancel above is never throttled, so the ongoing
            // notification always goes away.
            if (now - lastNotification >= NOTIFY_THRESHOLD) {
                lastNotification = now;

                NotificationCompat.Builder builder = new NotificationCompat.Builder(this);

                Intent targetIntent = new Intent(this, UploadService.class);
                targetIntent.setAction(ACTION_CANCEL);

                PendingIntent cancelIntent = PendingIntent.getService(
                        this, 0, targetIntent, 0);

                // The count covers waiting items plus the one in flight, e.g. 3 queued + 1 current
                // = 4.
                int q = ulQueue.size() + (current != null ? 1 : 0);

                String title = getResources().getQuantityString(
                        R.plurals.upload_note_title, q, q);
                String content;

                if (name != null) {
                    content = getResources().getString(R.string.upload_note_current, name);
                } else {
                    content = getResources().getString(R.string.upload_note_waiting);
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
                                getResources().getString(R.string.notification_action_cancel),
                                cancelIntent);

                // Without a current name the progress bar is removed, and only the waiting text
                // shows.
                if (name != null) {
                    builder.setProgress(100, percentage, false);
                } else {
                    builder.setProgress(0, 0, false);
                }

                notificationManager.notify(NOTIFICATION_ID, builder.build());
            }
        }
    }

    protected void upload(Item item) throws IOException, JsonException {
        Files.UploadOptions options = new Files.UploadOptions();

        // The listener is kept on the item so ACTION_CANCEL can reach the upload in progress
        // through current.listener.
        options.callback = item.listener = new UploadProgressListener(item);

        Files.File result = app
                .api()
                .mounts()
                .mount(item.mount)
                .files()
                .upload(item.path, item.name, item.contentType, item.contentSize , item.source, options);

        // The stored name is replaced with the one the server returns, which may differ from the
        // requested name. Success notifications and change broadcasts then point at the real
        // remote file.
        item.name = result.name;
    }

    /**
     * Creates the folder at path only when info reports cause 4. Any other error is rethrown. An
     * existing non-folder entry raises IOException.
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
            // cause 4: the path does not exist yet
            if (ApiErrors.cause(ex) != 4) {
                throw ex;
            }
        }

        // Only the last path segment is created, so the parent must already exist. TreeUploader
        // calls this top-down, so each level's parent is created first.
        if (f == null) {
            String parent = PathUtils.parent(path);
            String name = PathUtils.last(path);

            app
                    .api()
                    .mounts()
                    .mount(mount)
                    .files()
                    .createFolder(parent, name);

            ChangeMonitor.broadcastChange(this, mount, path, null);
        } else if (!f.type.equals("dir")) {
            throw new IOException(
                    "Path already exists and is not a folder: " + path);
        }
    }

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
         * Recursively walks one directory level. The folder is ensured before children are
         * enqueued or descended into. Any failure skips the rest of this level and its subfolders,
         * but not sibling levels above.
         */
        private void uploadLevel(ContentResolver resolver, Uri treeUri, Uri uri, String mount, String path) {
            Cursor cursor = resolver.query(uri, null, null, null, null);

            if (cursor != null) {
                try {
                    // This request only checks the session. A cause-1 failure raises the auth
                    // notice, and the walk continues anyway.
                    try {
                        app
                                .api()
                                .self()
                                .get();
                    } catch (Exception ex) {
                        if (ApiErrors.cause(ex) == 1) {
                            app.authFailNotify();
                        }
                    }

                    ensureDir(mount, path);


                    while (cursor.moveToNext()) {
                        String mime = cursor.getString(cursor.getColumnIndex(DocumentsContract.Document.COLUMN_MIME_TYPE));
                        String id = cursor.getString(cursor.getColumnIndex(DocumentsContract.Document.COLUMN_DOCUMENT_ID));
                        String name = cursor.getString(cursor.getColumnIndex(DocumentsContract.Document.COLUMN_DISPLAY_NAME));

                        if (mime.equals(DocumentsContract.Document.MIME_TYPE_DIR)) {
                            Uri iuri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, id);

                            String childPath = PathUtils.join(path, name);

                            uploadLevel(resolver, treeUri, iuri, mount, childPath);
                        } else {
                            Uri iuri = DocumentsContract.buildDocumentUriUsingTree(treeUri, id);

                            // Streams are opened now but read only when the uploader reaches the
                            // item. Many open streams can therefore build up for a large tree.
                            enqueue(mount, path, name, mime, null,
                                    getContentResolver().openInputStream(iuri), null);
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

            // Reads the display name of the picked root, so the tree is placed under path/<root
            // name> remotely.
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
                        // The finally below still closes the cursor before this return takes
                        // effect.
                        return;
                    }
                } finally {
                    cursor.close();
                }

                uploadLevel(resolver, root,
                        DocumentsContract.buildChildDocumentsUriUsingTree(root,
                                DocumentsContract.getTreeDocumentId(root)),
                        mount, PathUtils.join(path, name));
            }
        }
    }

    private class UploadProgressListener implements Request.TransferCallback {
        private int lastProgress = 0;
        private boolean cancelled = false;
        private Item item;

        public UploadProgressListener(Item item) {
            this.item = item;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        @Override
        public void progress(Long transferred, Long total) {
            if (transferred == null || total == null) {
                // With an unknown total, a fixed 50% is shown so the bar still appears.
                UploadService.this.notify(item.name, item.mount, item.path, 50);
            } else {
                // Percent is rounded from bytes, e.g. 512 of 2048 gives 25. Updates are sent at 0%
                // and on each whole-percent step; notify then also throttles by time.
                int currentProgress = (int) Math.round(((double)transferred) * 100.0 / (double)total);
                if (currentProgress == 0 || currentProgress - lastProgress >= 1) {
                    lastProgress = currentProgress;
                    UploadService.this.notify(item.name, item.mount, item.path, currentProgress);
                }
            }
        }

        public void cancel() {
            cancelled = true;
        }
    }

    private class Item {
        public String mount;
        public String path;
        public InputStream source;
        public String name;
        public String contentType;
        public Long contentSize;
        public String extra;

        public UploadProgressListener listener;

        public Item(String mount, String path, String name, String contentType, Long contentSize, InputStream source) {
            this.mount = mount;
            this.path = path;
            this.source = source;
            this.name = name;
            this.contentType = contentType;
            this.contentSize = contentSize;

            this.listener = null;
        }

        @Override
        public boolean equals(Object o) {
            // A null name, path or mount throws NullPointerException, because equals is called on
            // this item's field of the other object. URI sources with no cursor row get the name
            // "unnamed", so name is normally set. hashCode joins the same three fields, which
            // keeps it consistent with equals.
            return o instanceof Item && ((Item) o).name.equals(name) && ((Item) o).path.equals(path)
                    && ((Item) o).mount.equals(mount);
        }

        @Override
        public int hashCode() {
            return (mount + ":" + PathUtils.join(path, name)).hashCode();
        }

        @Override
        public String toString() {
            return "Upload: " + name + "->(" + mount + ":" + path + ")";
        }
    }

    private Item current;

    private class Uploader implements Runnable {
        public void run() {
            while (true) {
                // Each pass clears current, then takes the next item under the queue lock. An
                // empty queue resets uploader to null and stops the service while the lock is
                // still held, so enqueue never sees a live but finishing thread. A later enqueue
                // starts a new Uploader.
                current = null;
                synchronized (ulQueue) {
                    try {
                        current = ulQueue.poll();
                    } catch (Exception ex) {
                        Log.w(TAG, "Unexpected exception.", ex);
                    }

                    if (current == null) {
                        uploader = null;
                        stopSelf();
                        return;
                    }

                }

                // Checks the session before each item. A cause-1 failure raises the auth notice,
                // but the upload is still attempted.
                try {
                    app.api().self().get();
                } catch (Exception ex) {
                    if (ApiErrors.cause(ex) == 1) {
                        app.authFailNotify();
                    }
                }

                // Any failure is logged and reported, and the loop moves on; a failed item is
                // never retried.
                try {
                    upload(current);
                    success(current);
                } catch (Exception ex) {
                    Log.w(TAG, "Failed to upload " + current, ex);
                    failure(current);
                }

                // current is cleared under the lock so that cancel and enqueue see a consistent
                // state.
                synchronized (ulQueue) {
                    current = null;
                }

                UploadService.this.notify(null, null, null, 0);
            }
        }
    }
}
