/*
 * Keeps the offline roots and cache entries in two SQLite tables, each allowing one row per
 * mount_id and remote_path pair. The constructor opens the writable database at once, so onCreate
 * builds both tables the first time the helper is made. Callers then run their own queries through
 * db() and turn each result row into an OfflineRoot or CacheEntry with the two cursor2 helpers.
 */
package net.bradalin.android.app.saf;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Stores the offline roots (files and folders the user keeps offline, or the server pushes) and
 * the cache entries: remote files with their local copy, its hash at download, and two times:
 * last_sync, set while a local write waits to go up (0 when there is none), and synced, when an
 * offline sync pass last found the entry current.
 */
public class DocumentDB extends SQLiteOpenHelper {
    private static final String TAG = DocumentDB.class.getCanonicalName();

    private static final String DATABASE_NAME = "documents.db";
    /**
     * onUpgrade is empty, so raising this number alone would leave existing tables exactly as they
     * are.
     */
    private static final int DATABASE_VERSION = 1;

    static final String TABLE_ROOTS = "offline_root";
    static final String TABLE_ENTRIES = "cache_entry";

    /**
     * The UNIQUE pair turns a second row for the same remote path of a mount into a constraint
     * conflict, settled by whatever conflict mode the inserting call uses.
     */
    private static final String TABLE_ROOTS_CREATE = "" +
            "CREATE TABLE " + TABLE_ROOTS + " (" +
            "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "mount_id TEXT NOT NULL, " +
            "remote_path TEXT NOT NULL, " +
            "name TEXT NOT NULL, " +
            "is_dir INTEGER NOT NULL, " +
            "pushed INTEGER NOT NULL, " +
            "state INTEGER NOT NULL, " +
            "UNIQUE (mount_id, remote_path)" +
            ");";

    /**
     * last_sync and synced default to 0, so an insert that leaves them out starts with no pending
     * upload and no recorded sync pass; cursor2CacheEntry does not read either column.
     */
    private static final String TABLE_ENTRIES_CREATE = "" +
            "CREATE TABLE " + TABLE_ENTRIES + " (" +
            "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "mount_id TEXT NOT NULL, " +
            "remote_path TEXT NOT NULL, " +
            "local_path TEXT NOT NULL, " +
            "mime TEXT, " +
            "hash TEXT, " +
            "size INTEGER NOT NULL, " +
            "mtime INTEGER NOT NULL, " +
            "offline INTEGER NOT NULL, " +
            "last_sync INTEGER NOT NULL DEFAULT 0, " +
            "synced INTEGER NOT NULL DEFAULT 0, " +
            "UNIQUE (mount_id, remote_path)" +
            ");";

    public static class OfflineRoot {
        public int id;
        public String mountId;
        public String remotePath;
        public String name;
        public boolean isDir;
        public boolean pushed;
        public int state;
    }

    public static class CacheEntry {
        public int id;
        public String mountId;
        public String remotePath;
        public String localPath;
        public String mime;
        public String hash;
        public long size;
        public long mtime;
        public boolean offline;
    }

    private final SQLiteDatabase db;

    public DocumentDB(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        // Opening here creates or opens the file on the calling thread, running onCreate on first
        // use; this one handle is what db() returns to every caller.
        db = getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        Log.i(TAG, "Database create: version " + DATABASE_VERSION);
        database.execSQL(TABLE_ROOTS_CREATE);
        database.execSQL(TABLE_ENTRIES_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
    }

    public SQLiteDatabase db() {
        return db;
    }

    /**
     * Columns are looked up by name, so the cursor must sit on a row whose projection holds all
     * seven columns, or getColumnIndexOrThrow throws IllegalArgumentException; stored flags read
     * as true for any nonzero value.
     */
    public static OfflineRoot cursor2OfflineRoot(Cursor c) {
        OfflineRoot root = new OfflineRoot();
        root.id = c.getInt(c.getColumnIndexOrThrow("id"));
        root.mountId = c.getString(c.getColumnIndexOrThrow("mount_id"));
        root.remotePath = c.getString(c.getColumnIndexOrThrow("remote_path"));
        root.name = c.getString(c.getColumnIndexOrThrow("name"));
        root.isDir = c.getInt(c.getColumnIndexOrThrow("is_dir")) != 0;
        root.pushed = c.getInt(c.getColumnIndexOrThrow("pushed")) != 0;
        root.state = c.getInt(c.getColumnIndexOrThrow("state"));
        return root;
    }

    /**
     * Same rules as cursor2OfflineRoot; mime and hash can come back null because their columns
     * allow NULL.
     */
    public static CacheEntry cursor2CacheEntry(Cursor c) {
        CacheEntry e = new CacheEntry();
        e.id = c.getInt(c.getColumnIndexOrThrow("id"));
        e.mountId = c.getString(c.getColumnIndexOrThrow("mount_id"));
        e.remotePath = c.getString(c.getColumnIndexOrThrow("remote_path"));
        e.localPath = c.getString(c.getColumnIndexOrThrow("local_path"));
        e.mime = c.getString(c.getColumnIndexOrThrow("mime"));
        e.hash = c.getString(c.getColumnIndexOrThrow("hash"));
        e.size = c.getLong(c.getColumnIndexOrThrow("size"));
        e.mtime = c.getLong(c.getColumnIndexOrThrow("mtime"));
        e.offline = c.getInt(c.getColumnIndexOrThrow("offline")) != 0;
        return e;
    }
}
