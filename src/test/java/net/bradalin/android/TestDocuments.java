/*
 * Serves a folder tree to the app's content resolver. query reads the document id from the address
 * and returns either that file's own row or one row per entry of its folder. openFile opens the
 * file with that id for reading. Tests set root before the provider is queried.
 */
package net.bradalin.android;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

/**
 * A folder offered as a document tree, as another app's documents provider offers the tree that
 * the user picks; it answers the tree's document and children addresses (Robolectric's resolver
 * cannot query a DocumentsProvider). Document ids are paths below root.
 */
public class TestDocuments extends ContentProvider {
    public static final String AUTHORITY = "net.bradalin.test.documents";
    /**
     * Static, so the test and the provider instance built by Robolectric see the same folder.
     */
    public static File root;

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * Folders get the directory MIME type and anything else a generic binary type; the display
     * name is the last part of the id.
     */
    private static void row(MatrixCursor cursor, String id) {
        File f = new File(root, id);
        cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, id).add(Document.COLUMN_DISPLAY_NAME, f.getName())
                .add(Document.COLUMN_MIME_TYPE, f.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream");
    }

    /** content://authority/tree/{tree}/document/{id}[/children] */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> segments = uri.getPathSegments();
        // For .../tree/t/document/a/children the segments are tree, t, document, a and children.
        // Index 3 is therefore the id, and a fifth segment asks for the children.
        String id = segments.get(3);
        MatrixCursor cursor = new MatrixCursor(new String[]{Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
                Document.COLUMN_MIME_TYPE});
        if (segments.size() > 4) {
            for (String name : new File(root, id).list()) {
                // Child ids extend the parent's id, so ids stay paths below root: child b of a
                // gets id a/b.
                row(cursor, id + "/" + name);
            }
        } else {
            row(cursor, id);
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Opened read-only whatever mode is asked.
        return ParcelFileDescriptor.open(new File(root, uri.getPathSegments().get(3)), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
