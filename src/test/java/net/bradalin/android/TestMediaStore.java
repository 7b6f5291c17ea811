/*
 * Keeps entries in two maps keyed by entry address. insert numbers an entry under its collection
 * and gives it an empty temp file; openFile and delete reach that file; update merges values in.
 * query returns every entry whose address starts with the asked address, with only the asked
 * columns.
 */
package net.bradalin.android;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.BaseColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * The device's MediaStore, which Robolectric does not have: each entry inserted into a collection is
 * a file with its values; a query answers the entries under its address, with the asked columns.
 */
public class TestMediaStore extends ContentProvider {
    /**
     * Readable by tests, which can check what the app wrote.
     */
    public final Map<Uri, ContentValues> entries = new HashMap<Uri, ContentValues>();
    public final Map<Uri, File> files = new HashMap<Uri, File>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri entry = ContentUris.withAppendedId(uri, entries.size() + 1);
        try {
            files.put(entry, Files.createTempFile("media", null).toFile());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // A copy, so later changes to the caller's values do not reach the stored entry.
        entries.put(entry, new ContentValues(values));
        return entry;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // parseMode turns a mode string such as "rw" into the flags open takes, so the app's
        // writes land in the temp file.
        return ParcelFileDescriptor.open(files.get(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        entries.get(uri).putAll(values);
        return 1;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        files.remove(uri).delete();
        return entries.remove(uri) != null ? 1 : 0;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor rows = new MatrixCursor(projection);
        for (Map.Entry<Uri, ContentValues> entry : entries.entrySet()) {
            if (entry.getKey().toString().startsWith(uri.toString())) {
                MatrixCursor.RowBuilder row = rows.newRow();
                for (String column : projection) {
                    // _ID is not kept among the values; it is read back from the last segment of
                    // the entry's address.
                    row.add(column.equals(BaseColumns._ID) ? ContentUris.parseId(entry.getKey()) : entry.getValue().get(column));
                }
            }
        }
        return rows;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
