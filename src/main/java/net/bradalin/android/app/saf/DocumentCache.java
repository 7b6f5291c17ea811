package net.bradalin.android.app.saf;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.foundation.cache.BradalinCache;
import net.bradalin.android.foundation.tasks.Executors;
import net.bradalin.android.foundation.util.Cancellable;
import net.bradalin.android.foundation.util.Hasher;
import net.bradalin.api.http.errors.CancelledException;

/**
 * Local copies of remote documents, for the document provider and for offline sync: the offline
 * roots and cache entries of DocumentDB, with their files in a cache of their own. A document
 * opened for writing is marked for upload when it is released changed, and a sync is requested.
 */
public class DocumentCache {
    private static DocumentCache instance;

    private final BradalinApp app;
    private final SQLiteDatabase db;
    public final BradalinCache cache;
    /** Local files handed out for writing and not released yet. */
    private final Set<String> writing = new HashSet<String>();

    /** Entries with a write to send up that the current planning round has handed out. */
    private final Set<Integer> planned = new HashSet<Integer>();

    private DocumentCache(BradalinApp app) throws IOException {
        this.app = app;
        this.db = new DocumentDB(app).db();
        this.cache = new BradalinCache(app, "documents", Executors.EXECUTOR_SAF);
    }

    public static synchronized DocumentCache getInstance(BradalinApp app) {
        if (instance == null || instance.app != app) {
            try {
                instance = new DocumentCache(app);
            } catch (IOException e) {
                throw new IllegalStateException("Cannot create the document cache.", e);
            }
        }
        return instance;
    }

    public void beginTransaction() {
        db.beginTransaction();
    }

    public void setTransactionSuccessful() {
        db.setTransactionSuccessful();
    }

    public void endTransaction() {
        db.endTransaction();
    }

    private static String[] args(Object... values) {
        String[] args = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            args[i] = String.valueOf(values[i]);
        }
        return args;
    }

    // Offline roots

    public DocumentDB.OfflineRoot cursor2OfflineRoot(Cursor cursor) {
        return DocumentDB.cursor2OfflineRoot(cursor);
    }

    private static ContentValues rootValues(String name, boolean isDir, boolean pushed, int state) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("is_dir", isDir ? 1 : 0);
        values.put("pushed", pushed ? 1 : 0);
        values.put("state", state);
        return values;
    }

    public boolean addOfflineRoot(String mountId, String path, String name, boolean isDir, boolean pushed, int state) {
        ContentValues values = rootValues(name, isDir, pushed, state);
        values.put("mount_id", mountId);
        values.put("remote_path", path);
        return db.insert(DocumentDB.TABLE_ROOTS, null, values) != -1;
    }

    public void updateOfflineRoot(int id, String name, boolean isDir, boolean pushed, int state) {
        db.update(DocumentDB.TABLE_ROOTS, rootValues(name, isDir, pushed, state), "id = ?", args(id));
    }

    public void removeOfflineRootById(int id) {
        db.delete(DocumentDB.TABLE_ROOTS, "id = ?", args(id));
    }

    public DocumentDB.OfflineRoot getOfflineRoot(String mountId, String path) {
        try (Cursor c = db.query(DocumentDB.TABLE_ROOTS, null, "mount_id = ? AND remote_path = ?", args(mountId, path), null, null, null)) {
            return c.moveToFirst() ? DocumentDB.cursor2OfflineRoot(c) : null;
        }
    }

    public Cursor getOfflineRootsCursor() {
        return db.query(DocumentDB.TABLE_ROOTS, null, null, null, null, null, "id");
    }

    public boolean hasOfflineRoots() {
        return DatabaseUtils.queryNumEntries(db, DocumentDB.TABLE_ROOTS) > 0;
    }

    /** The user's answer for a root the server pushed: keep it in sync, or ignore it. */
    public void confirmOfflineRoot(int id, boolean confirmed) {
        ContentValues values = new ContentValues();
        values.put("state", confirmed ? OfflineSyncManager.OFFLINE_ROOT_STATE_SYNC : OfflineSyncManager.OFFLINE_ROOT_STATE_IGNORE);
        db.update(DocumentDB.TABLE_ROOTS, values, "id = ?", args(id));
        if (confirmed) {
            OfflineSyncManager.getInstance(app).requestOfflineSync();
        }
    }

    // Cache entries

    public DocumentDB.CacheEntry cursor2CacheEntry(Cursor cursor) {
        return DocumentDB.cursor2CacheEntry(cursor);
    }

    private DocumentDB.CacheEntry first(Cursor c) {
        try {
            return c.moveToFirst() ? DocumentDB.cursor2CacheEntry(c) : null;
        } finally {
            c.close();
        }
    }

    public DocumentDB.CacheEntry getCacheEntryByRemote(String mountId, String path) {
        return first(db.query(DocumentDB.TABLE_ENTRIES, null, "mount_id = ? AND remote_path = ?", args(mountId, path), null, null, null));
    }

    /**
     * The oldest entry whose local write waits to go up and that this round of planning has not
     * handed out yet, or null, which ends the round: a sync pass plans each write once.
     */
    public synchronized DocumentDB.CacheEntry getCacheEntryToUpload() {
        try (Cursor c = db.query(DocumentDB.TABLE_ENTRIES, null, "last_sync > 0", null, null, null, "last_sync")) {
            while (c.moveToNext()) {
                DocumentDB.CacheEntry entry = DocumentDB.cursor2CacheEntry(c);
                if (planned.add(entry.id)) {
                    return entry;
                }
            }
        }
        planned.clear();
        return null;
    }

    public boolean hasWritesToSync() {
        return DatabaseUtils.queryNumEntries(db, DocumentDB.TABLE_ENTRIES, "last_sync > 0") > 0;
    }

    /** Offline entries at path or below it. */
    public Cursor getOfflineCursor(String mountId, String path) {
        String prefix = path.endsWith("/") ? path : path + "/";
        return db.query(DocumentDB.TABLE_ENTRIES, null,
                "mount_id = ? AND offline = 1 AND (remote_path = ? OR substr(remote_path, 1, ?) = ?)",
                args(mountId, path, prefix.length(), prefix), null, null, "remote_path");
    }

    /** Offline entries that no sync pass found current since syncedBy. */
    public Cursor getOfflineSyncedBeforeCursor(Date syncedBy) {
        return db.query(DocumentDB.TABLE_ENTRIES, null, "offline = 1 AND synced < ?", args(syncedBy.getTime()), null, null, null);
    }

    private static String hash(File file) {
        try {
            return Hasher.hashFile(file);
        } catch (IOException e) {
            return null;
        }
    }

    /** Records a local copy; written marks it for upload, offline keeps it with its offline root. */
    public boolean addCacheEntry(String mountId, String path, Long size, Long mtime, String mime, File file, boolean written, boolean offline) {
        ContentValues values = new ContentValues();
        values.put("mount_id", mountId);
        values.put("remote_path", path);
        values.put("local_path", file.getAbsolutePath());
        values.put("mime", mime);
        values.put("hash", hash(file));
        values.put("size", size);
        values.put("mtime", mtime);
        values.put("offline", offline ? 1 : 0);
        values.put("last_sync", written ? System.currentTimeMillis() : 0);
        values.put("synced", System.currentTimeMillis());
        return db.insertWithOnConflict(DocumentDB.TABLE_ENTRIES, null, values, SQLiteDatabase.CONFLICT_REPLACE) != -1;
    }

    public void updateCacheEntry(int id, Long size, Long mtime, String mime, File file) {
        ContentValues values = new ContentValues();
        values.put("size", size);
        values.put("mtime", mtime);
        values.put("mime", mime);
        values.put("local_path", file.getAbsolutePath());
        values.put("hash", hash(file));
        values.put("synced", System.currentTimeMillis());
        db.update(DocumentDB.TABLE_ENTRIES, values, "id = ?", args(id));
    }

    private void setTime(int id, String column, long time) {
        ContentValues values = new ContentValues();
        values.put(column, time);
        db.update(DocumentDB.TABLE_ENTRIES, values, "id = ?", args(id));
    }

    /** 0 when nothing waits to go up. */
    public void setLastSyncByID(int id, long time) {
        setTime(id, "last_sync", time);
    }

    /** The sync pass found the entry current. */
    public void touchOfflineCacheEntry(int id) {
        setTime(id, "synced", System.currentTimeMillis());
    }

    public void removeCacheFile(File file) {
        file.delete();
    }

    public void removeCacheEntryAndFile(int id, File file) {
        db.delete(DocumentDB.TABLE_ENTRIES, "id = ?", args(id));
        removeCacheFile(file);
    }

    public long getOfflineFilesCount() {
        return DatabaseUtils.queryNumEntries(db, DocumentDB.TABLE_ENTRIES, "offline = 1");
    }

    public long getOfflineFilesSize() {
        return DatabaseUtils.longForQuery(db, "SELECT COALESCE(SUM(size), 0) FROM " + DocumentDB.TABLE_ENTRIES + " WHERE offline = 1", null);
    }

    /** Drops the copies that only served a document read and are not open for writing. */
    public synchronized void purgeCache() {
        try (Cursor c = db.query(DocumentDB.TABLE_ENTRIES, null, "offline = 0 AND last_sync = 0", null, null, null, null)) {
            while (c.moveToNext()) {
                DocumentDB.CacheEntry entry = DocumentDB.cursor2CacheEntry(c);
                if (!writing.contains(entry.localPath)) {
                    removeCacheEntryAndFile(entry.id, new File(entry.localPath));
                }
            }
        }
    }

    /** Everything goes: roots, entries and their files (at logout). */
    public synchronized void purgeDocuments() {
        try (Cursor c = db.query(DocumentDB.TABLE_ENTRIES, null, null, null, null, null, null)) {
            while (c.moveToNext()) {
                removeCacheFile(new File(DocumentDB.cursor2CacheEntry(c).localPath));
            }
        }
        db.delete(DocumentDB.TABLE_ENTRIES, null, null);
        db.delete(DocumentDB.TABLE_ROOTS, null, null);
        writing.clear();
    }

    // Documents opened through the provider

    /** The local copy of a document, fetched when missing or out of date. */
    public File acquireFileRO(String mountId, String path, Long size, Long mtime, String mime, Cancellable cancellable) throws IOException {
        DocumentDB.CacheEntry entry = getCacheEntryByRemote(mountId, path);
        if (entry != null && entry.size == size && entry.mtime == mtime && new File(entry.localPath).isFile()) {
            return new File(entry.localPath);
        }
        if (cancellable.isCancelled()) {
            throw new CancelledException();
        }
        File file = cache.getFile(mountId, path, size, mtime, null);
        if (entry != null) {
            updateCacheEntry(entry.id, size, mtime, mime, file);
        } else {
            addCacheEntry(mountId, path, size, mtime, mime, file, false, false);
        }
        return file;
    }

    /** As acquireFileRO, for a client that may write it; releaseFile then sends the change up. */
    public synchronized File acquireFileRW(String mountId, String path, Long size, Long mtime, String mime, Cancellable cancellable) throws IOException {
        File file = acquireFileRO(mountId, path, size, mtime, mime, cancellable);
        writing.add(file.getAbsolutePath());
        return file;
    }

    public synchronized void releaseFile(File file) {
        if (!writing.remove(file.getAbsolutePath())) {
            return;
        }
        try (Cursor c = db.query(DocumentDB.TABLE_ENTRIES, null, "local_path = ?", args(file.getAbsolutePath()), null, null, null)) {
            if (c.moveToFirst()) {
                DocumentDB.CacheEntry entry = DocumentDB.cursor2CacheEntry(c);
                String hash = hash(file);
                if (hash == null || !hash.equals(entry.hash)) {
                    setLastSyncByID(entry.id, System.currentTimeMillis());
                    OfflineSyncManager.getInstance(app).requestOfflineSync();
                }
            }
        }
    }
}
