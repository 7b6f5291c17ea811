/*
 * Keeps a SQLite queue of files waiting to upload, one row per local path, with a retry schedule
 * held in the "last" column as epoch seconds. addUpload inserts rows with "last" set to zero, so
 * they are due at once. getNextUploadEntry hands out the due, unfinished row with the smallest
 * "last" and moves that row's "last" forward by an exponential backoff. attemptUploadEntry raises
 * the backoff exponent, finishUploadEntry marks a row done, and removeDoneUploadEntries purges
 * finished rows. open() must run before any other query because the shared db field stays null
 * until then.
 */
package net.bradalin.android.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.Date;

public class BradalinDB extends SQLiteOpenHelper {
    private static final String TAG = BradalinDB.class.getCanonicalName();

    private static final String DATABASE_NAME = "bradalin.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on existing installs, so each new version
     * needs a matching step there.
     */
    private static final int DATABASE_VERSION = 6;

    // Upload table.
    private static final String TABLE_AUTO_UPLOAD = "upload";
    /**
     * Because both local_path and name are UNIQUE, two files with the same final path segment in
     * different folders cannot both be queued; the second insert is rejected and addUpload returns
     * false.
     */
    private static final String TABLE_AUTO_UPLOAD_CREATE = "" +
            "CREATE TABLE " + TABLE_AUTO_UPLOAD + " (" +
            "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "local_path TEXT NOT NULL UNIQUE, " +
            "name TEXT NOT NULL UNIQUE, " +
            "last INTEGER NOT NULL, " +
            "cnst TEXT DEFAULT NULL, " +
            "attempts INTEGER NOT NULL DEFAULT 0," +
            "done INTEGER NOT NULL DEFAULT 0," +
            "uri TEXT NOT NULL DEFAULT ''" +
            ");";

    private static final String COLUMN_AUTO_UPLOAD_ID = "id";
    private static final String COLUMN_AUTO_UPLOAD_PATH = "local_path";
    private static final String COLUMN_AUTO_UPLOAD_NAME = "name";
    private static final String COLUMN_AUTO_UPLOAD_LAST = "last";
    private static final String COLUMN_AUTO_UPLOAD_CONSTRAINT = "cnst";
    private static final String COLUMN_AUTO_UPLOAD_ATTEMPTS = "attempts";
    private static final String COLUMN_AUTO_UPLOAD_DONE = "done";
    private static final String COLUMN_AUTO_UPLOAD_URI = "uri";

    // Exponential backoff factor.
    private static final int BACKOFF_FACTOR = 60;

    public BradalinDB(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Fresh installs get the current schema directly and never pass through onUpgrade.
     */
    @Override
    public void onCreate(SQLiteDatabase database) {
        Log.i(TAG, "Database create: version " + DATABASE_VERSION);
        database.execSQL(TABLE_AUTO_UPLOAD_CREATE);
    }

    @Override
    public void onUpgrade(
            SQLiteDatabase database, int oldVersion, int newVersion) {
        Log.i(TAG, "Database upgrade: version " + oldVersion + " -> " + newVersion);

        // Versions 3 and older are rebuilt from scratch, which drops every pending upload row;
        // the rebuilt table is of the current version, so the later steps are skipped.
        if (oldVersion <= 3 && newVersion > oldVersion) {
            database.execSQL("DROP TABLE " + TABLE_AUTO_UPLOAD);
            database.execSQL(TABLE_AUTO_UPLOAD_CREATE);
            oldVersion = newVersion;
        }

        // Each step sets oldVersion to the version it produced, so one call chains steps: a
        // version 4 database gets the done column here and then the uri column below.
        if (oldVersion == 4 && newVersion >= 5) {
            database.execSQL("ALTER TABLE " + TABLE_AUTO_UPLOAD + " ADD COLUMN " + COLUMN_AUTO_UPLOAD_DONE + " INTEGER NOT NULL DEFAULT 0;");
            oldVersion = 5;
        }

        // Rows that exist before this step get the default empty uri.
        if (oldVersion == 5 && newVersion >= 6) {
            database.execSQL("ALTER TABLE " + TABLE_AUTO_UPLOAD + " ADD COLUMN " + COLUMN_AUTO_UPLOAD_URI + " TEXT NOT NULL DEFAULT '';");
        }
    }

    /**
     * Plain snapshot of one row filled by getNextUploadEntry; changing its fields does not write
     * back, and its id is what attemptUploadEntry expects.
     */
    public static class UploadEntry {
        public int id;
        public String srcPath;
        public String srcUri;
        public String constraint;
        public int attempts;

        @Override
        public String toString() {
            return "UploadEntry[" + id + ":" + srcPath + "]";
        }
    }

    /**
     * Null until open() is called; every query method below reads it.
     */
    private SQLiteDatabase db;

    public void open() {
        db = getWritableDatabase();
    }

    /**
     * The stored name is the text after the last '/', for example "/sdcard/DCIM/a.jpg" gives
     * "a.jpg"; split drops trailing empty pieces, so "/a/b/" gives "b".
     */
    public boolean addUpload(String srcPath, String srcUri, String constraint) {
        ContentValues values = new ContentValues();
        String[] sep = srcPath.split("/");
        values.put(COLUMN_AUTO_UPLOAD_PATH, srcPath);
        values.put(COLUMN_AUTO_UPLOAD_URI, srcUri);
        values.put(COLUMN_AUTO_UPLOAD_NAME, sep[sep.length - 1]);
        // new Date(0) is the epoch, so the value is 0 seconds: the new row is due immediately and
        // sorts ahead of every rescheduled row.
        values.put(COLUMN_AUTO_UPLOAD_LAST, (int) (new Date(0).getTime() / 1000));
        values.put(COLUMN_AUTO_UPLOAD_CONSTRAINT, constraint);
        values.put(COLUMN_AUTO_UPLOAD_ATTEMPTS, 0);
        values.put(COLUMN_AUTO_UPLOAD_DONE, 0);

        try {
            // SQLiteDatabase.insert returns -1 instead of throwing when a constraint fails, such
            // as a duplicate path or name, so that case also yields false.
            return db.insert(TABLE_AUTO_UPLOAD, null, values) != -1;
        }
        catch (Exception e) {
            Log.w(TAG, "Failed to add upload entry.", e);
            return false;
        }
    }

    /**
     * Matches the exact path string against rows whether or not they are done, so a finished row
     * still counts until it is removed.
     */
    public boolean hasUploadEntry(String path) {
        String[] args = new String[] { path };
        Cursor cursor = null;

        boolean retval;

        try {
            cursor = db.query(
                TABLE_AUTO_UPLOAD,
                new String[] { COLUMN_AUTO_UPLOAD_ID },
                COLUMN_AUTO_UPLOAD_PATH + " = ?",
                args, null, null, null);

            if (cursor == null) {
                retval = false;
            }
            else {
                retval = cursor.moveToFirst();
            }
        }
        catch (Exception e) {
            Log.w(TAG, "Failed to get upload entry with path " + path, e);
            retval = false;
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return retval;
    }

    /**
     * Sets the earliest time, in seconds, at which getNextUploadEntry may return this row again;
     * failures are only logged, so the row stays due at its old time.
     */
    private void timestampUploadEntry(int uploadEntryId, int newLast) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_AUTO_UPLOAD_LAST, newLast);

        try {
            db.update(TABLE_AUTO_UPLOAD, values,
                          COLUMN_AUTO_UPLOAD_ID + " = " + uploadEntryId, null);
        }
        catch (Exception e) {
            Log.w(TAG, "Failed to timestamp upload entry.", e);
        }
    }

    /**
     * The increment runs inside SQLite as "attempts + 1", so no read of the old value is needed;
     * the new count becomes the backoff exponent the next time getNextUploadEntry returns this
     * row.
     */
    public synchronized void attemptUploadEntry(int uploadEntryId) {
        Object[] args = new Object[] { (long) uploadEntryId };

        try {
            db.execSQL("UPDATE " + TABLE_AUTO_UPLOAD + " SET " +
                           COLUMN_AUTO_UPLOAD_ATTEMPTS + " = " + COLUMN_AUTO_UPLOAD_ATTEMPTS + " + 1" +
                           " WHERE " + COLUMN_AUTO_UPLOAD_ID + " = ?;", args);
        }
        catch (Exception e) {
            Log.w(TAG, "Failed to attempt upload entry.", e);
        }
    }

    /**
     * Matches on either local_path or uri, so a caller holding only one of them can finish the
     * row. The new "last" is the finish time in seconds, which removeDoneUploadEntries compares
     * against. An empty argument matches every row whose uri is still the default ''.
     */
    public synchronized void finishUploadEntry(String uriOrPath) {
        String[] args = new String[] { uriOrPath, uriOrPath };

        ContentValues values = new ContentValues();
        values.put(COLUMN_AUTO_UPLOAD_DONE, 1);
        values.put(COLUMN_AUTO_UPLOAD_LAST, new Date().getTime() / 1000);

        try {
            db.update(TABLE_AUTO_UPLOAD, values,
                COLUMN_AUTO_UPLOAD_PATH + " = ? OR " + COLUMN_AUTO_UPLOAD_URI + " = ?",
                args);
        }
        catch (Exception e) {
            Log.w(TAG, "Failed to mark upload entry as finished.", e);
        }
    }

    /**
     * Counts only unfinished rows, including those still waiting out their backoff; returns 0 when
     * the query fails.
     */
    public synchronized long getUploadEntryCount() {
        long count;
        Cursor cursor = null;

        try {
            cursor = db.rawQuery("SELECT COUNT(" + COLUMN_AUTO_UPLOAD_ID + ") FROM " + TABLE_AUTO_UPLOAD + " WHERE " + COLUMN_AUTO_UPLOAD_DONE + " = 0", null);

            if (cursor != null && cursor.moveToFirst()) {
                count = cursor.getLong(0);
            } else {
                count = 0;
            }
        } catch (Exception e) {
            Log.w(TAG, "Failed to get upload entry count.", e);
            count = 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return count;
    }

    /**
     * Deletes by exact path whatever the row's done state.
     */
    public synchronized void removeUploadEntry(String path) {
        String[] args = new String[] { path };

        try {
            db.delete(TABLE_AUTO_UPLOAD, COLUMN_AUTO_UPLOAD_PATH + " = ?",
                          args);
        }
        catch (Exception e) {
            Log.w(TAG, "Failed to remove upload entry.", e);
        }
    }

    public synchronized void finishAllUploadEntries() {
        ContentValues values = new ContentValues();
        values.put(COLUMN_AUTO_UPLOAD_DONE, 1);
        values.put(COLUMN_AUTO_UPLOAD_LAST, new Date().getTime() / 1000);

        try {
            // The "1 = 1" clause matches every row, so rows already done also get a fresh "last".
            db.update(TABLE_AUTO_UPLOAD, values,
                    "1 = 1",
                    null);
        }
        catch (Exception e) {
            Log.w(TAG, "Failed to mark upload entry as finished.", e);
        }
    }

    /**
     * ts is in milliseconds and is divided by 1000 to match the seconds in "last"; for example ts
     * 5999 becomes 5 and removes done rows finished at second 5 or earlier.
     */
    public synchronized void removeDoneUploadEntries(long ts) {
        try {
            db.delete(TABLE_AUTO_UPLOAD, COLUMN_AUTO_UPLOAD_DONE + " = 1 AND " + COLUMN_AUTO_UPLOAD_LAST + " <= " + ts / 1000,
                    null);
        }
        catch (Exception e) {
            Log.w(TAG, "Failed to remove upload entry.", e);
        }
    }

    /**
     * Returns the smallest "last" among unfinished rows, in milliseconds, which is when the next
     * row becomes due; it may lie in the future for rows in backoff, is 0 when a never-fetched row
     * exists, and is -1 when nothing is pending or the query fails.
     */
    public synchronized long getEarliestTimestamp() {
        long retval;

        Cursor cursor = null;

        try {
            cursor = db.query(
                    TABLE_AUTO_UPLOAD, new String[] { COLUMN_AUTO_UPLOAD_LAST },
                    COLUMN_AUTO_UPLOAD_DONE + " = 0", null, null, null, COLUMN_AUTO_UPLOAD_LAST + " ASC");

            if (cursor == null || !cursor.moveToFirst()) {
                retval = -1L;
            }
            else {
                retval = cursor.getLong(0) * 1000L;
            }
        }
        catch (Exception e) {
            Log.w(TAG, "Failed to get earliest timestamp.", e);
            retval = -1L;
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return retval;
    }

    /**
     * Picks the unfinished row whose "last" has passed, oldest first, and returns null when none
     * is due or the query fails.
     */
    public synchronized UploadEntry getNextUploadEntry() {
        UploadEntry entry = null;
        Cursor cursor = null;

        int nowSeconds = (int) (new Date().getTime() / 1000);

        try {
            cursor = db.query(TABLE_AUTO_UPLOAD, new String[] {
                    COLUMN_AUTO_UPLOAD_ID,
                    COLUMN_AUTO_UPLOAD_PATH,
                    COLUMN_AUTO_UPLOAD_CONSTRAINT,
                    COLUMN_AUTO_UPLOAD_ATTEMPTS,
                    COLUMN_AUTO_UPLOAD_URI
                },
                COLUMN_AUTO_UPLOAD_LAST + " <= " + nowSeconds + " AND " +
                    COLUMN_AUTO_UPLOAD_DONE + " = 0",
                null, null, null, COLUMN_AUTO_UPLOAD_LAST + " ASC");

            if (cursor != null && cursor.moveToFirst()) {
                entry = new UploadEntry();
                entry.id = cursor.getInt(0);
                entry.srcPath = cursor.getString(1);
                entry.constraint = cursor.getString(2);
                entry.attempts = cursor.getInt(3);
                entry.srcUri = cursor.getString(4);
            }
        }
        catch (Exception e) {
            Log.w(TAG, "Failed to get next upload entry.", e);
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // The row is rescheduled as soon as it is handed out, at now + 2^attempts × 60 seconds, so
        // it is not returned again before that even if the caller never reports back. For example
        // attempts 0 gives 60 s and attempts 3 gives 480 s. attempts is not incremented here; that
        // happens only in attemptUploadEntry.
        if (entry != null) {
            timestampUploadEntry(entry.id, (int) (new Date().getTime() / 1000 +
                                                      (long) Math.pow(2., entry.attempts) * BACKOFF_FACTOR));
        }

        return entry;
    }

    /**
     * Dumps every row, done or not, ordered by "last"; the cursor indexes below follow the column
     * order of this projection.
     */
    public void logAllUploadEntries() {
        Log.i(TAG, "Logging upload entries.");

        Cursor cursor = null;
        try {
            cursor = db.query(TABLE_AUTO_UPLOAD,
                new String[] {
                    COLUMN_AUTO_UPLOAD_ID,
                    COLUMN_AUTO_UPLOAD_PATH,
                    COLUMN_AUTO_UPLOAD_CONSTRAINT,
                    COLUMN_AUTO_UPLOAD_ATTEMPTS,
                    COLUMN_AUTO_UPLOAD_LAST,
                    COLUMN_AUTO_UPLOAD_DONE,
                    COLUMN_AUTO_UPLOAD_URI
                },
                null, null, null, null, COLUMN_AUTO_UPLOAD_LAST + " ASC");

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    Log.i(TAG, "Upload entry: " + cursor.getInt(0) + ", " + cursor.getString(1) + ", " + cursor.getString(2) + ", " + cursor.getInt(3) + ", " + cursor.getLong(4) + ", " + cursor.getInt(5) + ", " + cursor.getString(6));
                } while(cursor.moveToNext());
            }
        }
        catch (Exception e) {
            Log.w(TAG, "Failed to get next upload entry.", e);
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
