/*
 * Keeps a device-side offline copy of chosen remote files and directories ("offline roots") in
 * step with the server, and lists that copy as FFileOffline items for the "offline" view. A pass
 * runs through syncOffline. It may first refresh server-pushed roots and ask the user about roots
 * in the ASK state. It then builds a plan in the SyncController: uploads of pending local writes
 * first, then a walk of each SYNC root comparing the remote listing with the cache entries. The
 * plan is a queue of SyncItem commands run in order, with canSync checked before each step, and
 * the controller's byte counters drive progress. After a pass with no counted error, entries the
 * cache reports as synced before the pass began are deleted. One shared instance is created lazily
 * by getInstance.
 */
package net.bradalin.android.app.saf;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.app.files.FilesProvider.FFile;
import net.bradalin.android.app.files.OfflineFilesProvider.FFileOffline;
import net.bradalin.android.app.sync.ConfirmSyncActivity;
import net.bradalin.android.foundation.util.ApiErrors;
import net.bradalin.android.foundation.util.ChangeMonitor;
import net.bradalin.android.foundation.util.Hasher;
import net.bradalin.android.foundation.util.PathUtils;
import net.bradalin.api.json.JsonException;
import net.bradalin.api.rest.v2.data.Files;
import net.bradalin.api.rest.v2.data.Mounts;
import net.bradalin.app.R;

public class OfflineSyncManager {
    /**
     * Per-pass state shared by planning and execution. start must run before syncOffline, because
     * canSync and the plan methods write to result and syncPlan.
     */
    public static final class SyncController {
        /**
         * Progress is scaled to 0..PROGRESS_MAX, so 250 of 1000 planned bytes gives 250000.
         */
        public static final int PROGRESS_MAX = 1000000;

        /**
         * Read by canSync between steps, so a cancel takes effect at the next check, not in the
         * middle of an item.
         */
        boolean cancel;
        SyncResult result;
        ArrayList<SyncItem> syncPlan;
        long syncedBytes;
        long plannedBytes;

        /**
         * Resets counters and creates a fresh plan list and result holder for a new pass.
         */
        public void start(SyncResult result) {
            this.cancel = false;
            this.result = result;
            this.syncPlan = new ArrayList<SyncItem>();
            this.syncedBytes = 0;
            this.plannedBytes = 0;
        }

        /**
         * Drops the result reference, so start has to be called again before the next pass.
         */
        public void stop() {
            this.syncPlan.clear();
            this.result = null;
        }

        public void cancel() {
            cancel = true;
        }

        public boolean isCancelled() {
            return cancel;
        }

        /**
         * Returns 0 when nothing is planned, which avoids dividing by zero. syncedBytes grows by
         * the same sizes that were added to plannedBytes, so a finished plan yields PROGRESS_MAX.
         */
        public int getProgress() {
            if (plannedBytes == 0)
                return 0;

            return (int) (syncedBytes * PROGRESS_MAX / plannedBytes);
        }
    }

    private static final String TAG = OfflineSyncManager.class.getName();

    /**
     * Thrown whenever canSync fails, to unwind planning or execution. syncOffline catches it
     * without counting an error.
     */
    private static final class SyncDisallowedException extends Exception {
        public SyncDisallowedException() {

        }
    }

    /**
     * One planned step. Only some fields are set for each cmd: L_ADD uses mountId, path and file;
     * L_UPDATE uses cacheEntry and file; L_REMOVE uses mountId and path; L_ROOT_REMOVE uses root;
     * R_UPDATE uses cacheEntry.
     */
    private static class SyncItem {
        public enum SyncCmd {
            L_REMOVE, // remove path from offline cache

            L_UPDATE, // replace cache entry content

            L_ADD, // add new cache entry [path, rt]

            L_ROOT_REMOVE, // remove an 'offline' root entry

            R_UPDATE // update remote path from cache entry
        }

        SyncCmd cmd;
        DocumentDB.OfflineRoot root;
        String mountId;
        String path;
        Files.File file;
        DocumentDB.CacheEntry cacheEntry;

        @Override
        public String toString() {
            return "SyncItem[" + cmd + "," + root + "," + mountId + "," + path
                    + "," + file + "," + cacheEntry + "]";
        }
    }

    /**
     * Value is in seconds (86400), which is the unit addPeriodicSync expects.
     */
    private final static long SYNC_PERIOD = 60 * 60 * 24; // once a day

    /**
     * START is sent before a non-empty plan runs, UPDATE is sent as items finish, and STOP is sent
     * at the end of a pass that reaches planning.
     */
    public static final String ACTION_OFFLINE_SYNC_START = OfflineSyncManager.class.getName() + ".ACTION_OFFLINE_SYNC_START";
    public static final String ACTION_OFFLINE_SYNC_UPDATE = OfflineSyncManager.class.getName() + ".ACTION_OFFLINE_SYNC_UPDATE";
    public static final String ACTION_OFFLINE_SYNC_STOP = OfflineSyncManager.class.getName() + ".ACTION_OFFLINE_SYNC_STOP";

    /**
     * SYNC roots are listed and synced. IGNORE roots stay as rows but are hidden and skipped,
     * which lets a pushed root keep the user's refusal. ASK roots make a pass open the
     * confirmation activity.
     */
    public final static int OFFLINE_ROOT_STATE_SYNC = 0;
    public final static int OFFLINE_ROOT_STATE_IGNORE = 1;
    public final static int OFFLINE_ROOT_STATE_ASK = 2;

    private static OfflineSyncManager instance = null;

    BradalinApp app;
    Handler notificationHandler;
    DocumentDB db;
    DocumentCache cache;

    /**
     * The app argument only matters on the first call; later calls return the existing instance.
     */
    public static synchronized OfflineSyncManager getInstance(BradalinApp app) {
        if (instance == null) {
            instance = new OfflineSyncManager(app);
        }
        return instance;
    }

    private OfflineSyncManager(BradalinApp app) {
        this.app = app;
        this.cache = DocumentCache.getInstance(app);
        // Bound to the main looper so that toasts requested from the sync thread run on the UI
        // thread.
        this.notificationHandler = new Handler(Looper.getMainLooper());
    }

    private void postNotification(final String msg) {
        this.notificationHandler.post(new Runnable() {
            @Override
            public void run() {
                app.toast(app, msg);
            }
        });
    }

    /**
     * Maps a cache entry to a read-only file item with every permission and flag false. The name
     * is the last path segment, or "/" when PathUtils.last yields null.
     */
    public static FFileOffline cacheEntry2FFileOffline(DocumentDB.CacheEntry cacheEntry) {
        FFileOffline f = new FFileOffline();

        f.name = PathUtils.last(cacheEntry.remotePath);
        if (f.name == null) {
            f.name = "/";
        }
        f.path = cacheEntry.remotePath;
        f.mountId = cacheEntry.mountId;
        f.mime = cacheEntry.mime;
        f.isDir = false;
        f.size = cacheEntry.size;
        f.mtime = cacheEntry.mtime;
        f.hasReceiver = false;
        f.hasLink = false;
        f.isMountRoot = false;
        f.bookmarkName = null;
        f.localPath = cacheEntry.localPath;
        f.permReceive = false;
        f.permLink = false;
        f.permWrite = false;

        return f;
    }

    /**
     * A synthetic directory with no local file behind it. Its size and mtime are zero.
     */
    private FFileOffline createOfflineDir(String mountId, String path, String name) {
        FFileOffline f = new FFileOffline();

        f.name = name;
        f.path = path;
        f.mountId = mountId;
        f.mime = "application/directory";
        f.isDir = true;
        f.size = f.mtime = 0L;
        f.hasReceiver = false;
        f.hasLink = false;
        f.isMountRoot = false;
        f.bookmarkName = null;
        f.localPath = "";
        f.permReceive = false;
        f.permLink = false;
        f.permWrite = false;

        return f;
    }

    /**
     * Same as an inner directory, except it is marked writable.
     */
    private FFileOffline createOfflineRootDir(String mountId, String path, String name) {
        FFileOffline f = createOfflineDir(mountId, path, name);
        f.permWrite = true;
        return f;
    }

    /**
     * Returns null for roots not in the SYNC state. It also returns null for a file root that has
     * no cache entry yet, so the top listing leaves such roots out. The shown name comes from
     * root.name, not from the path.
     */
    private FFileOffline offlineRoot2FFileOffline(Cursor cursor) {
        DocumentDB.OfflineRoot root = cache.cursor2OfflineRoot(cursor);
        if (root.state != OFFLINE_ROOT_STATE_SYNC) {
            return null;
        }

        FFileOffline f = null;

        if (root.isDir) {
            f = createOfflineRootDir(root.mountId, root.remotePath, root.name);
        } else {
            DocumentDB.CacheEntry cacheEntry = cache.getCacheEntryByRemote(root.mountId, root.remotePath);
            if (cacheEntry != null) {
                f = cacheEntry2FFileOffline(cacheEntry);
                f.name = root.name;
                f.permWrite = true;
            }
        }

        return f;
    }

    /**
     * Asks for a pass only while the app allows offline sync.
     */
    public void onConnectivityEstablished() {
        if (app.isOfflineSyncAllowed()) {
            requestOfflineSync();
        }
    }

    /**
     * Repeatedly takes the entry returned by getCacheEntryToUpload and queues an R_UPDATE for it,
     * checking canSync before each one. The loop ends only when that call returns null.
     */
    public synchronized void planUpstreamPush(SyncController syncController) throws SyncDisallowedException {
        DocumentDB.CacheEntry cacheEntry;

        while ((cacheEntry = cache.getCacheEntryToUpload()) != null) {
            // TODO: avoid endless failure on one cacheEntry. add failure delay,
            // but
            // no failed cacheEntry can crash the service.
            if (!canSync(syncController)) {
                throw new SyncDisallowedException();
            }

            planRemoteUpdate(syncController, cacheEntry);
        }
    }

    public void requestOfflineSync() {
        // A sync is requested only when the push feature is configured, any offline root exists,
        // or local writes are waiting. Otherwise nothing is scheduled.
        if (app.getResources().getBoolean(R.bool.net_bradalin_app_config_offlinepush) || cache.hasOfflineRoots() || cache.hasWritesToSync()) {
            String authority = app.getResources().getString(R.string.net_bradalin_app_config_saf_authority);

            Bundle extras = new Bundle();
            // Flagged manual and expedited, so the sync framework runs it promptly instead of
            // waiting for its own schedule.
            extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
            extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);

            ContentResolver.requestSync(app.getAccount(), authority, extras);
        }
    }

    /**
     * Runs in one transaction. A new root is added with state ASK when pushed and SYNC otherwise.
     * An existing root is changed only if it was IGNORE, which revives it. A root already in SYNC
     * or ASK leaves result false. Only a true result triggers a sync request and a change
     * broadcast.
     */
    public boolean saveOffline(String mountId, String path, String name, boolean isDir, boolean pushed) {
        boolean result = false;

        cache.beginTransaction();
        try {
            DocumentDB.OfflineRoot root = cache.getOfflineRoot(mountId, path);

            if (root == null) {
                result = cache.addOfflineRoot(mountId, path, name, isDir, pushed, pushed ? OFFLINE_ROOT_STATE_ASK : OFFLINE_ROOT_STATE_SYNC);

                Account account = app.getAccount();
                String authority = app.getResources().getString(R.string.net_bradalin_app_config_saf_authority);

                // Turns on automatic and daily periodic sync for the account. Re-adding a periodic
                // sync with the same empty extras updates the existing schedule rather than
                // creating a second one.
                ContentResolver.setSyncAutomatically(account, authority, true);
                ContentResolver.addPeriodicSync(app.getAccount(), authority, new Bundle(), SYNC_PERIOD);
            } else {
                if (root.state == OFFLINE_ROOT_STATE_IGNORE) {
                    cache.updateOfflineRoot(root.id, name, isDir, pushed, pushed ? OFFLINE_ROOT_STATE_ASK : OFFLINE_ROOT_STATE_SYNC);
                    result = true;
                }
            }
            cache.setTransactionSuccessful();
        } finally {
            cache.endTransaction();
        }

        if (result) {
            requestOfflineSync();
            ChangeMonitor.broadcastChange(app, "offline", "/");
        }

        return result;
    }

    /**
     * Builds the top "offline" listing, one item per displayable root.
     */
    private List<FFile> getOfflineFilesTop() {
        Cursor cursor = cache.getOfflineRootsCursor();
        ArrayList<FFile> files = new ArrayList<FFile>();

        try {
            while (cursor.moveToNext()) {
                FFileOffline f = offlineRoot2FFileOffline(cursor);
                if (f != null) {
                    files.add(f);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return files;
    }

    /**
     * Groups the cache entries under path into its immediate children. Example: for path "/a" with
     * entries "/a/x.txt", "/a/b/c.txt" and "/a/b/d.txt", the result is x.txt as a file and b once
     * as a synthetic directory. Duplicates collapse on the HashMap key, and the result order is
     * not defined.
     */
    private List<FFile> getOfflineFilesAt(String mountId, String path) {
        Cursor cursor = cache.getOfflineCursor(mountId, path);
        HashMap<String, FFile> items = new HashMap<String, FFile>();

        try {
            while (cursor.moveToNext()) {
                DocumentDB.CacheEntry cacheEntry = cache.cursor2CacheEntry(cursor);

                // Relies on every entry from getOfflineCursor having remotePath start with path.
                String remainPath = cacheEntry.remotePath.substring(path.length());
                ArrayList<String> pathItems = PathUtils.split(remainPath);
                // Assumes the remainder splits into at least one segment.
                String pathItem = pathItems.get(0);

                // A single segment means the entry sits directly in path. More segments mean it
                // lies in a subdirectory, shown only by its first segment.
                if (pathItems.size() == 1) {
                    items.put(pathItem, cacheEntry2FFileOffline(cacheEntry));
                } else {
                    FFile f = createOfflineDir(mountId, PathUtils.join(path, pathItem), pathItem);
                    items.put(pathItem, f);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return new ArrayList<FFile>(items.values());
    }

    public List<FFile> getOfflineFiles(String mountId, String path) {
        // "offline" is the virtual top level that lists the roots. Any other id is treated as a
        // real mount to list inside.
        if (mountId.equals("offline")) {
            return getOfflineFilesTop();
        } else {
            return getOfflineFilesAt(mountId, path);
        }
    }

    /**
     * Builds a directory item for a location in the offline view. The top level gets the localized
     * title and path "/", and the name argument is not used there. Any other mount gets the
     * "offline:" prefix, the same namespace used in the change broadcasts.
     */
    public FFile getOfflineFile(String mountId, String path, String name) {
        FFile f = new FFileOffline();

        if (mountId.equals("offline")) {
            f.mountId = "offline";
            f.name = app.getResources().getString(R.string.list_offline_files);
            f.path = "/";
            f.isDir = true;
        } else {
            f.mountId = "offline:" + mountId;
            f.name = name;
            f.path = path;
            f.isDir = true;
        }

        return f;
    }

    /**
     * Cache files under the root are not deleted here; only the root row changes. The change
     * broadcast is sent even when no root matched.
     */
    public void removeOfflineRoot(String mountId, String path) {
        DocumentDB.OfflineRoot root = cache.getOfflineRoot(mountId, path);

        if (root != null) {
            removeOfflineRoot(root);
        }

        ChangeMonitor.broadcastChange(app, "offline", "/");
    }

    /**
     * Pushed roots are set to IGNORE rather than deleted. updatePushedOfflineRoots keeps an
     * existing root's state, so the server list does not bring the root back to SYNC or ASK.
     */
    private void removeOfflineRoot(DocumentDB.OfflineRoot root) {
        if (root.pushed) {
            cache.updateOfflineRoot(root.id, root.name, root.isDir, root.pushed, OFFLINE_ROOT_STATE_IGNORE);
        } else {
            cache.removeOfflineRootById(root.id);
        }
    }

    /**
     * Used during a pass: deletes the root's local entries and counts them, then removes or
     * ignores the root row.
     */
    private void removeOfflineRoot(SyncController syncController, DocumentDB.OfflineRoot root) {
        removeOfflineTree(syncController, root.mountId, root.remotePath);
        removeOfflineRoot(root);
    }

    /**
     * Deletes every IGNORE row. A pushed root removed this way is re-added as ASK the next time
     * updatePushedOfflineRoots sees its mount id.
     */
    public void purgeIgnoredOfflineRoots() {
        Cursor cursor = cache.getOfflineRootsCursor();
        try {
            while (cursor.moveToNext()) {
                DocumentDB.OfflineRoot root = cache.cursor2OfflineRoot(cursor);
                if (root.state == OFFLINE_ROOT_STATE_IGNORE) {
                    cache.removeOfflineRootById(root.id);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Reads the mount ids listed under "extra"/"offlineMountIds" in the app config. Each id gets
     * its own transaction: an existing "/" root is refreshed with the mount's name and type,
     * marked pushed, and keeps its state; a missing one is added as ASK. Afterwards, pushed roots
     * whose mount is no longer listed are deleted. Any failure, including a bad cast or a network
     * error, is logged and swallowed, so the pass continues with the roots it already has.
     */
    private void updatePushedOfflineRoots() {
        try {
            Map<String, Object> apiConfig = this.app.api().self().appConfig().get();

            if (apiConfig.containsKey("extra")) {
                Map<String, Object> extra = (Map<String, Object>) apiConfig.get("extra");

                if (extra.containsKey("offlineMountIds")) {
                    final ArrayList<String> offlineMountIds = (ArrayList<String>) extra.get("offlineMountIds");

                    for (String mountId : offlineMountIds) {
                        this.cache.beginTransaction();
                        try {
                            DocumentDB.OfflineRoot root = this.cache.getOfflineRoot(mountId, "/");
                            Mounts.Mount mount = this.app.api().mounts().mount(mountId).get();

                            if (root != null && mount != null) {
                                this.cache.updateOfflineRoot(root.id, mount.name, mount.isDir, true, root.state);
                            } else if (mount != null) {
                                this.cache.addOfflineRoot(mountId, "/", mount.name, mount.isDir, true, OFFLINE_ROOT_STATE_ASK);
                            } else {
                                Log.w(TAG, "Unknown server-side offline root mount ID " + mountId);
                            }
                            this.cache.setTransactionSuccessful();
                        } finally {
                            this.cache.endTransaction();
                        }
                    }

                    this.cache.beginTransaction();
                    Cursor cursor = null;
                    try {
                        cursor = this.cache.getOfflineRootsCursor();
                        while (cursor.moveToNext()) {
                            DocumentDB.OfflineRoot root = this.cache.cursor2OfflineRoot(cursor);
                            // Matches on mountId alone, so a pushed root at any path of an
                            // unlisted mount is deleted.
                            if (root.pushed && !offlineMountIds.contains(root.mountId)) {
                                cache.removeOfflineRootById(root.id);
                            }
                        }
                        this.cache.setTransactionSuccessful();
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                        this.cache.endTransaction();
                    }
                }
            }

            // Sent whether or not the config contained the pushed-root list.
            this.app.broadcastAggregated(ACTION_OFFLINE_SYNC_UPDATE);

        } catch (final Exception e) {
            Log.w(TAG, "Failed to update pushed offline items.", e);
        }
    }

    /**
     * Removes the row and file of each entry the cache reports as synced before the cutoff, and
     * broadcasts a change for each one.
     */
    private void removeOfflineSyncedBefore(SyncController syncController, Date syncedBy) {
        long time = syncedBy.getTime();
        Cursor cursor = null;

        try {
            cursor = cache.getOfflineSyncedBeforeCursor(syncedBy);
            while (cursor.moveToNext()) {
                DocumentDB.CacheEntry ce = cache.cursor2CacheEntry(cursor);
                cache.removeCacheEntryAndFile(ce.id, new File(ce.localPath));
                ChangeMonitor.broadcastChange(app, "offline:" + ce.mountId, ce.remotePath);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Deletes every cache entry the cache returns for this mount and path, together with its file.
     * Each one counts as a delete in the result, so result must be set.
     */
    private void removeOfflineTree(SyncController syncController, String mountId, String path) {
        Cursor cursor = null;

        try {
            cursor = cache.getOfflineCursor(mountId, path);
            while (cursor.moveToNext()) {
                DocumentDB.CacheEntry ce = cache.cursor2CacheEntry(cursor);
                cache.removeCacheEntryAndFile(ce.id, new File(ce.localPath));
                syncController.result.stats.numDeletes++;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Sums file sizes recursively, with one info call per node and one list call per directory.
     * Example: a directory holding files of 10 and 20 bytes gives 30. Any API error propagates to
     * the caller.
     */
    private long getOfflineRootSize(String mountId, String path) throws IOException, JsonException {
        Files.File f = this.app.api().mounts().mount(mountId).files().info(path);

        if (f.type.equals("dir")) {
            Files files = this.app.api().mounts().mount(mountId).files().list(path);
            long size = 0;
            for (Files.File c : files.files) {
                size += this.getOfflineRootSize(mountId, PathUtils.join(path, c.name));
            }
            return size;
        } else {
            return f.size;
        }
    }

    private long getOfflineRootSize(DocumentDB.OfflineRoot root) throws IOException, JsonException {
        return this.getOfflineRootSize(root.mountId, root.remotePath);
    }

    /**
     * Collects every ASK root together with its remote size. A root whose size cannot be computed
     * is logged and left out. It returns true only when the confirmation activity was started,
     * which makes syncOffline end the pass before any planning.
     */
    private boolean checkForRootsToAsk(SyncController syncController) {
        Cursor cursor = this.cache.getOfflineRootsCursor();
        try {
            try {
                ArrayList<ConfirmSyncActivity.Sync> syncs = new ArrayList<ConfirmSyncActivity.Sync>();
                while (cursor.moveToNext()) {
                    DocumentDB.OfflineRoot root = this.cache.cursor2OfflineRoot(cursor);
                    if (root.state == OFFLINE_ROOT_STATE_ASK) {
                        try {
                            long size = this.getOfflineRootSize(root);

                            syncs.add(new ConfirmSyncActivity.Sync(root.id, root.name, size));

                        } catch (final Exception e) {
                            Log.w(TAG, "Failed to compute size for offline root " + root);
                        }
                    }
                }

                if (syncs.size() > 0) {
                    ConfirmSyncActivity.start(this.app, syncs);
                    return true;
                }
            } catch (final Exception e) {
                Log.w(TAG, "Offline sync failed.", e);
                if (ApiErrors.cause(e) == ApiErrors.UNAUTHORIZED) {
                    this.app.authFailNotify();
                    syncController.result.stats.numAuthExceptions++;
                } else {
                    syncController.result.stats.numIoExceptions++;
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return false;
    }

    /**
     * Carries out one planned command. An IOException from a download propagates and aborts the
     * rest of the plan.
     */
    private void executeSyncItem(SyncController syncController, SyncItem item) throws IOException {
        if (item.cmd == SyncItem.SyncCmd.L_REMOVE) {
            removeOfflineTree(syncController, item.mountId, item.path);

            ChangeMonitor.broadcastChange(app, "offline:" + item.mountId, item.path);
            app.broadcastAggregated(ACTION_OFFLINE_SYNC_UPDATE);
        } else if (item.cmd == SyncItem.SyncCmd.L_UPDATE) {
            DocumentDB.CacheEntry oldCacheEntry = item.cacheEntry;
            Files.File remoteFile = item.file;

            File oldCacheFile = new File(oldCacheEntry.localPath);
            // The cache file is fetched with the remote size and mtime, as L_ADD does, and the
            // entry is then updated with them. When the resulting path differs, the old file is
            // deleted after the entry points to the new one.
            File cacheFile = this.cache.cache.getFile(oldCacheEntry.mountId, oldCacheEntry.remotePath, remoteFile.size,
                    remoteFile.modified, null);

            this.cache.updateCacheEntry(oldCacheEntry.id, remoteFile.size, remoteFile.modified, remoteFile.contentType, cacheFile);

            if (!cacheFile.getAbsolutePath().equals(oldCacheFile.getAbsolutePath())) {
                this.cache.removeCacheFile(oldCacheFile);
            }

            // Advances by item.file.size, the same amount planLocalUpdate added to plannedBytes.
            syncController.syncedBytes += item.file.size;
            syncController.result.stats.numUpdates++;

            ChangeMonitor.broadcastChange(app, "offline:" + oldCacheEntry.mountId, oldCacheEntry.remotePath);
            app.broadcastAggregated(ACTION_OFFLINE_SYNC_UPDATE);
        } else if (item.cmd == SyncItem.SyncCmd.L_ADD) {
            Files.File remoteFile = item.file;

            // The file is fetched before the entry is added. If adding fails, the fetched file is
            // deleted and the IOException ends the plan, so syncOffline counts an IO error and
            // skips the old-entry cleanup.
            File cacheFile = this.cache.cache.getFile(item.mountId, item.path, remoteFile.size, remoteFile.modified, null);

            // Counted before the entry is added, so failed adds still advance progress.
            syncController.syncedBytes += item.file.size;

            if (!this.cache.addCacheEntry(item.mountId, item.path, remoteFile.size, remoteFile.modified, remoteFile.contentType, cacheFile, false, true)) {
                this.cache.removeCacheFile(cacheFile);
                throw new IOException("Failed to add entry to cache.");
            }

            syncController.result.stats.numInserts++;

            ChangeMonitor.broadcastChange(app, "offline:" + item.mountId, item.path);
            app.broadcastAggregated(ACTION_OFFLINE_SYNC_UPDATE);
        } else if (item.cmd == SyncItem.SyncCmd.L_ROOT_REMOVE) {
            removeOfflineRoot(syncController, item.root);

            ChangeMonitor.broadcastChange(app, "offline", "/");
            app.broadcastAggregated(ACTION_OFFLINE_SYNC_UPDATE);
        } else if (item.cmd == SyncItem.SyncCmd.R_UPDATE) {
            // Uploads a locally changed cache file to its remote path, overwriting what is there.
            DocumentDB.CacheEntry cacheEntry = item.cacheEntry;

            String parentPath = PathUtils.parent(cacheEntry.remotePath);
            String name = PathUtils.last(cacheEntry.remotePath);

            if (name == null) {
                name = "/";
            }

            File file = new File(cacheEntry.localPath);

            // A local file that no longer exists cannot be uploaded, so its entry is dropped
            // instead.
            if (!file.exists()) {
                cache.removeCacheEntryAndFile(cacheEntry.id, file);
            } else {
                try {
                    String hash = Hasher.hashFile(file);

                    // When the file's hash equals the stored hash, setLastSyncByID(…, 0) is
                    // applied before the upload. The upload is attempted either way.
                    if (hash.equals(cacheEntry.hash)) {
                        cache.setLastSyncByID(cacheEntry.id, 0);
                    }
                } catch (IOException e) {
                    Log.w(TAG, "Hashing local file failed. Schedule upload just in case.", e);
                }

                try {
                    Files.UploadOptions options = new Files.UploadOptions();
                    options.forceOverwrite = true;

                    app.api().mounts().mount(cacheEntry.mountId).files()
                            .upload(parentPath, name, cacheEntry.mime, file.length(), new FileInputStream(file), options);

                    postNotification(app.getResources().getString(R.string.document_cache_upload_ok, name));

                    cache.setLastSyncByID(cacheEntry.id, 0);

                    syncController.result.stats.numInserts++;
                } catch (final Exception e) {
                    Log.w(TAG, "Failed to upload file to " + cacheEntry.mountId + ":" + cacheEntry.remotePath, e);
                    if (ApiErrors.cause(e) == ApiErrors.UNAUTHORIZED) {
                        app.authFailNotify();
                        syncController.result.stats.numAuthExceptions++;
                    } else if ((ApiErrors.cause(e) == ApiErrors.CONFLICT || ApiErrors.cause(e) == ApiErrors.BADREQUEST) && !cacheEntry.offline) {
                        postNotification(app.getResources().getString(R.string.document_cache_upload_failed_permanent, name));

                        cache.removeCacheEntryAndFile(cacheEntry.id, file);

                        syncController.result.stats.numIoExceptions++;
                    } else {
                        postNotification(app.getResources().getString(R.string.document_cache_upload_failed_transient, name));

                        cache.setLastSyncByID(cacheEntry.id, 0);

                        syncController.result.stats.numIoExceptions++;
                    }
                }
            }

            // Progress advances by the planned size in every branch, including a missing file or a
            // failed upload, so the totals still match plannedBytes.
            syncController.syncedBytes += item.cacheEntry.size;
        }
    }

    /**
     * Runs items from the front in planning order, so uploads go before root changes. canSync is
     * checked before each item, and a failure leaves the remaining items in the list.
     */
    private void executeSyncPlan(SyncController syncController) throws IOException, SyncDisallowedException {
        while (syncController.syncPlan.size() > 0) {
            if (!canSync(syncController)) {
                throw new SyncDisallowedException();
            }

            executeSyncItem(syncController, syncController.syncPlan.remove(0));
        }
    }

    private void planLocalAdd(SyncController syncController, String mountId, String path, Files.File file) {
        SyncItem item = new SyncItem();
        item.cmd = SyncItem.SyncCmd.L_ADD;
        item.mountId = mountId;
        item.path = path;
        item.file = file;

        // Planned bytes are the remote size, which L_ADD later adds back to syncedBytes.
        syncController.plannedBytes += file.size;

        syncController.syncPlan.add(item);
    }

    /**
     * Skips the download when the local file exists as a regular file, its length equals the
     * recorded size, and the recorded size and mtime equal the remote ones. In that case it only
     * calls touchOfflineCacheEntry. Example: local, recorded and remote sizes all 500 with equal
     * mtimes means touch only; a different remote mtime queues an L_UPDATE.
     */
    private void planLocalUpdate(SyncController syncController, DocumentDB.CacheEntry cacheEntry, Files.File file) throws IOException {
        File f = new File(cacheEntry.localPath);

        if (f.exists() && f.isFile() && f.length() == cacheEntry.size && cacheEntry.size == file.size.longValue() && cacheEntry.mtime == file.modified.longValue()) {
            this.cache.touchOfflineCacheEntry(cacheEntry.id);
        } else {
            SyncItem item = new SyncItem();
            item.cmd = SyncItem.SyncCmd.L_UPDATE;
            item.cacheEntry = cacheEntry;
            item.file = file;

            syncController.plannedBytes += file.size;

            syncController.syncPlan.add(item);
        }
    }

    /**
     * Removals carry no bytes, so they do not affect progress.
     */
    private void planLocalRemove(SyncController syncController, String mountId, String path) {
        SyncItem item = new SyncItem();
        item.cmd = SyncItem.SyncCmd.L_REMOVE;
        item.mountId = mountId;
        item.path = path;

        syncController.syncPlan.add(item);
    }

    /**
     * The whole root is queued as one item; the tree deletion happens when it executes.
     */
    private void planLocalRootRemove(SyncController syncController, DocumentDB.OfflineRoot root) {
        SyncItem item = new SyncItem();
        item.cmd = SyncItem.SyncCmd.L_ROOT_REMOVE;
        item.root = root;

        syncController.syncPlan.add(item);
    }

    /**
     * Planned bytes are the entry's recorded size, which R_UPDATE adds back to syncedBytes when it
     * runs.
     */
    private void planRemoteUpdate(SyncController syncController, DocumentDB.CacheEntry cacheEntry) {
        SyncItem item = new SyncItem();
        item.cmd = SyncItem.SyncCmd.R_UPDATE;
        item.cacheEntry = cacheEntry;

        syncController.plannedBytes += cacheEntry.size;

        syncController.syncPlan.add(item);
    }

    /**
     * Walks the remote tree depth-first. Directories are listed and recursed into. A file is
     * compared with the cache entries found for its path: none queues an L_ADD, the entry at
     * exactly this path gets the update check, and any other entry returned is queued for removal.
     * Cache entries under a directory that no longer appear in its listing get no item here.
     */
    private void planOfflineTreeSync(SyncController syncController, String mountId, String path, Files.File remoteFile) throws Exception {
        if (!canSync(syncController)) {
            throw new SyncDisallowedException();
        }

        if (remoteFile.type.equals("dir")) {
            Files files = this.app.api().mounts().mount(mountId).files().list(path);

            for (Files.File f : files.files) {
                String childPath = PathUtils.join(path, f.name);

                try {
                    planOfflineTreeSync(syncController, mountId, childPath, f);
                } catch (Exception e) {
                    // A child that vanished between the parent listing and its own lookup is
                    // planned for removal. Any other error abandons the whole root.
                    if (ApiErrors.cause(e) == ApiErrors.NOTFOUND) {
                        planLocalRemove(syncController, mountId, childPath);
                    } else {
                        throw e;
                    }

                }
            }
        } else {
            Cursor cursor = this.cache.getOfflineCursor(mountId, path);

            try {
                if (cursor.moveToNext()) {
                    if (!canSync(syncController)) {
                        throw new SyncDisallowedException();
                    }

                    while (true) {
                        DocumentDB.CacheEntry cacheEntry = this.cache.cursor2CacheEntry(cursor);

                        if (cacheEntry.remotePath.equals(path)) {
                            planLocalUpdate(syncController, cacheEntry, remoteFile);
                        } else {
                            planLocalRemove(syncController, cacheEntry.mountId, cacheEntry.remotePath);
                        }

                        if (!cursor.moveToNext()) {
                            break;
                        }
                    }
                } else {
                    planLocalAdd(syncController, mountId, path, remoteFile);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    /**
     * Plans each SYNC root in turn. A root missing on the server is removed. Auth and other
     * failures are counted and the next root is tried. SyncDisallowedException is rethrown so the
     * whole pass stops.
     */
    private void planOfflineRootSync(SyncController syncController) throws SyncDisallowedException {
        Cursor cursor = this.cache.getOfflineRootsCursor();
        try {
            while (cursor.moveToNext()) {
                if (!canSync(syncController)) {
                    throw new SyncDisallowedException();
                }

                DocumentDB.OfflineRoot root = this.cache.cursor2OfflineRoot(cursor);
                if (root.state == OFFLINE_ROOT_STATE_SYNC) {
                    try {
                        Files.File remoteFile = this.app.api().mounts().mount(root.mountId).files().info(root.remotePath);

                        // True when exactly one side says directory. For example, a remote "dir"
                        // recorded locally as a file means the root is removed.
                        if (remoteFile.type.equals("dir") ^ root.isDir) {
                            // TODO: don't delete offline root, but remove its
                            // content
                            Log.w(TAG, "Directory/file mismatch between offline and remote. Removing.");
                            planLocalRootRemove(syncController, root);
                        } else {
                            planOfflineTreeSync(syncController, root.mountId, root.remotePath, remoteFile);
                        }
                    } catch (final SyncDisallowedException e) {
                        throw e;
                    } catch (final Exception e) {
                        if (ApiErrors.cause(e) == ApiErrors.NOTFOUND) {
                            planLocalRootRemove(syncController, root);
                        } else if (ApiErrors.cause(e) == ApiErrors.UNAUTHORIZED) {
                            app.authFailNotify();
                            syncController.result.stats.numAuthExceptions++;
                        } else {
                            Log.w(TAG, "Failed to sync root " + root, e);
                            syncController.result.stats.numIoExceptions++;
                        }
                    }
                }
            }

            app.broadcastAggregated(ACTION_OFFLINE_SYNC_UPDATE);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Cancellation fails without a delay. Disallowed sync sets result.delayUntil to the current
     * Date.getTime() plus 300000 before failing.
     */
    private boolean canSync(SyncController syncController) {
        if (syncController.isCancelled()) {
            return false;
        }

        if (!app.isOfflineSyncAllowed()) {
            syncController.result.delayUntil = new Date().getTime() + 5 * 60 * 1000;
            return false;
        }

        return true;
    }

    /**
     * Runs one full pass using the controller's state, which start must have prepared.
     */
    public void syncOffline(SyncController syncController) {
        if (!canSync(syncController)) {
            // Early returns here and at the ASK check send no STOP or final UPDATE broadcast.
            return;
        }

        if (this.app.getResources().getBoolean(R.bool.net_bradalin_app_config_offlinepush)) {
            this.updatePushedOfflineRoots();
        }
        // Taken before planning, and used as the cutoff for removeOfflineSyncedBefore.
        Date syncedBy = new Date();

        if (checkForRootsToAsk(syncController)) {
            return;
        }

        try {

            // Uploads are planned first so they run before any local cache changes from the root
            // walk.
            planUpstreamPush(syncController);
            planOfflineRootSync(syncController);

            if (syncController.syncPlan.size() > 0) {
                app.broadcastImmediate(ACTION_OFFLINE_SYNC_START);
                executeSyncPlan(syncController);
                syncController.syncPlan.clear();
            }

            // Runs only after the plan finished without an exception or a counted error; a
            // cancelled or failed pass leaves older entries in place instead of deleting files the
            // pass never reached.
            if (!syncController.result.hasError()) {
                removeOfflineSyncedBefore(syncController, syncedBy);
            }

            // Runs only when no exception escaped planning or execution.
            cache.purgeCache();
        } catch (final SyncDisallowedException e) {
            // ignore
        } catch (final Exception e) {
            Log.w(TAG, "Offline sync failed.", e);
            if (ApiErrors.cause(e) == ApiErrors.UNAUTHORIZED) {
                app.authFailNotify();
                syncController.result.stats.numAuthExceptions++;
            } else {
                syncController.result.stats.numIoExceptions++;
            }
        }

        // Drops any pending aggregated UPDATE and sends one immediately, then STOP, so listeners
        // see the final state last.
        app.cancelBroadcastAggregated(ACTION_OFFLINE_SYNC_UPDATE);
        app.broadcastImmediate(ACTION_OFFLINE_SYNC_UPDATE);

        app.broadcastImmediate(ACTION_OFFLINE_SYNC_STOP);
    }
}
