/*
 * Drives the app's document provider through the ContentResolver, as the system picker would.
 * Setup signs in to a demo mount, creates /docs/notes.txt on the server and starts the provider
 * under the configured authority. Queries go through column(), which asks again until the cursor
 * no longer carries EXTRA_LOADING. Content comes back through pipes that the static read() drains.
 * Writes are pushed to the server by running the offline sync adapter by hand. Document ids are
 * always built with the provider's getDocumentId, so the tests match the ids it issues without
 * depending on their format.
 */
package net.bradalin.android.app.saf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.SyncResult;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.bradalin.android.StandIn;
import net.bradalin.android.StandInApp;
import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.app.sync.OfflineSyncAdapter;
import net.bradalin.api.rest.v2.RFiles;
import net.bradalin.api.rest.v2.data.Mounts;
import net.bradalin.app.R;

/** The system's file picker, through the content resolver, as it calls the app's document provider. */
@RunWith(RobolectricTestRunner.class)
public class DocumentProviderTest {
    @Rule
    public StandIn standIn = new StandIn();

    private BradalinApp app;
    private Mounts.Mount mount;
    private RFiles files;
    private String authority;
    private ContentResolver resolver;

    @Before
    public void signedIn() throws Exception {
        app = (BradalinApp) RuntimeEnvironment.getApplication();
        mount = StandInApp.demo(app, standIn);
        files = app.api().mounts().mount(mount.id).files();
        files.createFolder("/", "docs");
        // The declared length of 5 bytes matches "notes".
        files.upload("/docs", "notes.txt", "text/plain", 5L, new ByteArrayInputStream("notes".getBytes()), null);
        // The authority is read from the same resource string the provider is configured with, so
        // every URI built here reaches it.
        authority = app.getString(R.string.net_bradalin_app_config_saf_authority);
        StandInApp.startDocumentProvider(app);
        resolver = app.getContentResolver();
    }

    private String id(String path) {
        return BradalinDocumentProvider.getDocumentId(app, mount.id, path);
    }

    /** A column of the rows a query answers once they have loaded (the picker asks again when told of a change). */
    private List<String> column(Uri uri, String column) throws Exception {
        List<String> values = new ArrayList<>();
        // await runs the whole query again each time; a cursor still marked as loading is thrown
        // away rather than read.
        StandInApp.await(() -> {
            try (Cursor cursor = resolver.query(uri, null, new Bundle(), null)) {
                if (cursor.getExtras().getBoolean(DocumentsContract.EXTRA_LOADING)) {
                    return false;
                }
                // The list is emptied before it is filled, so it holds the rows of exactly one
                // query.
                values.clear();
                while (cursor.moveToNext()) {
                    values.add(cursor.getString(cursor.getColumnIndexOrThrow(column)));
                }
                return true;
            }
        });
        return values;
    }

    private String read(String path) throws Exception {
        // The document is opened read-only, and its bytes are decoded as UTF-8.
        return new String(read(resolver.openFileDescriptor(DocumentsContract.buildDocumentUri(authority, id(path)), "r")), StandardCharsets.UTF_8);
    }

    /**
     * What the provider's writer sends down a pipe. Robolectric's pipes are one file, so it waits
     * for the writer to have written before it reads.
     */
    private static byte[] read(ParcelFileDescriptor pipe) throws Exception {
        StandInApp.await(() -> pipe.getStatSize() > 0);
        // A nonzero size only shows that writing has started; the pause lets the writer finish
        // before the pipe is drained.
        Thread.sleep(100);
        try (InputStream in = new ParcelFileDescriptor.AutoCloseInputStream(pipe)) {
            return in.readAllBytes();
        }
    }

    @Test
    public void listsTheRootMountsAndBookmarksAndFolders() throws Exception {
        net.bradalin.api.rest.v2.data.Bookmarks.Bookmark bookmark = new net.bradalin.api.rest.v2.data.Bookmarks.Bookmark();
        bookmark.mountId = mount.id;
        bookmark.path = "/docs/";
        bookmark.name = "Docs";
        app.api().self().bookmarks().create(bookmark);
        // The first row of the roots query gives the root document's id, which the children query
        // below is built on.
        String rootId = column(DocumentsContract.buildRootsUri(authority), DocumentsContract.Root.COLUMN_DOCUMENT_ID).get(0);

        Uri top = DocumentsContract.buildChildDocumentsUri(authority, rootId);
        // The root the provider cached as it started is refreshed on each query, as the picker asks again.
        StandInApp.await(() -> column(top, Document.COLUMN_DISPLAY_NAME).equals(List.of(mount.name, "Docs")));
        // The mount is listed as its "/" path and the bookmark as /docs.
        assertEquals(List.of(id("/"), id("/docs")), column(top, Document.COLUMN_DOCUMENT_ID));

        assertEquals(List.of("docs"), column(DocumentsContract.buildChildDocumentsUri(authority, id("/")), Document.COLUMN_DISPLAY_NAME));
        assertEquals(List.of("notes.txt"), column(DocumentsContract.buildChildDocumentsUri(authority, id("/docs")), Document.COLUMN_DISPLAY_NAME));
        // A query on the document URI itself gives one row, so the list has a single element.
        assertEquals(List.of("text/plain"), column(DocumentsContract.buildDocumentUri(authority, id("/docs/notes.txt")), Document.COLUMN_MIME_TYPE));
    }

    @Test
    public void findsFilesButNotFolders() throws Exception {
        // The query "o" matches both "docs" and "notes.txt" by name, yet only the file is expected
        // back.
        Uri search = DocumentsContract.buildSearchDocumentsUri(authority, app.getPackageName(), "o");

        assertEquals(List.of(id("/docs/notes.txt")), column(search, Document.COLUMN_DOCUMENT_ID));
    }

    @Test
    public void readsAFileAndPushesWhatIsWrittenBack() throws Exception {
        assertEquals("notes", read("/docs/notes.txt"));

        // Mode "wt" truncates the file, so the seven new bytes replace the old five instead of
        // overwriting part of them.
        try (OutputStream out = resolver.openOutputStream(DocumentsContract.buildDocumentUri(authority, id("/docs/notes.txt")), "wt")) {
            out.write("changed".getBytes(StandardCharsets.UTF_8));
        }
        // The provider hears of the close on its handler.
        StandInApp.await(() -> DocumentCache.getInstance(app).hasWritesToSync());
        // The sync pass the provider asks for sends the change up.
        new OfflineSyncAdapter(app, true).onPerformSync(app.getAccount(), new Bundle(), authority, null, new SyncResult());

        // The size is 7 because that is the length of "changed"; reading the file back afterwards
        // shows the provider serves the new content.
        StandInApp.await(() -> files.info("/docs/notes.txt").size == 7L);
        assertEquals("changed", read("/docs/notes.txt"));
    }

    @Test
    public void createsRenamesAndDeletesDocuments() throws Exception {
        Uri docs = DocumentsContract.buildDocumentUri(authority, id("/docs"));
        // The picker offers these where the mount's flags allow them, in a folder below its root too.
        int writable = Document.FLAG_SUPPORTS_RENAME | Document.FLAG_SUPPORTS_DELETE | Document.FLAG_SUPPORTS_WRITE;
        // The mask keeps only these three bits, so the equality requires all three to be set on
        // notes.txt, the only child of /docs at this point.
        assertEquals(writable, Integer.parseInt(column(DocumentsContract.buildChildDocumentsUri(authority, id("/docs")), Document.COLUMN_FLAGS).get(0)) & writable);

        Uri made = DocumentsContract.createDocument(resolver, docs, "text/plain", "todo.txt");
        Uri folder = DocumentsContract.createDocument(resolver, docs, Document.MIME_TYPE_DIR, "old");
        assertEquals(id("/docs/todo.txt"), DocumentsContract.getDocumentId(made));
        StandInApp.await(() -> files.list("/docs").files.size() == 3);

        // Renaming returns a new URI whose id follows the new path.
        Uri renamed = DocumentsContract.renameDocument(resolver, folder, "older");
        assertEquals(id("/docs/older"), DocumentsContract.getDocumentId(renamed));
        DocumentsContract.deleteDocument(resolver, made);

        // Names are sorted before comparing, so the server's listing order does not matter.
        StandInApp.await(() -> files.list("/docs").files.stream().map(f -> f.name).sorted().toList().equals(List.of("notes.txt", "older")));
        // What the server refuses reaches the client: a taken name, a document already gone.
        assertThrows(FileNotFoundException.class, () -> DocumentsContract.createDocument(resolver, docs, Document.MIME_TYPE_DIR, "older"));
        assertThrows(FileNotFoundException.class, () -> DocumentsContract.renameDocument(resolver, renamed, "notes.txt"));
        assertThrows(FileNotFoundException.class, () -> DocumentsContract.deleteDocument(resolver, made));
    }

    @Test
    public void givesThumbnailsOfPictures() throws Exception {
        byte[] png = java.util.Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGP4z8AAAAMBAQDJ/pLvAAAAAElFTkSuQmCC");
        files.upload("/docs", "dot.png", "image/png", (long) png.length, new ByteArrayInputStream(png), null);
        Uri dot = DocumentsContract.buildDocumentUri(authority, id("/docs/dot.png"));
        // The test waits until the uploaded image appears in a document query before reading its
        // flags.
        StandInApp.await(() -> column(dot, Document.COLUMN_FLAGS).size() == 1);
        assertTrue((Integer.parseInt(column(dot, Document.COLUMN_FLAGS).get(0)) & Document.FLAG_SUPPORTS_THUMBNAIL) != 0);

        Bundle size = new Bundle();
        // A 64 by 64 size hint is passed the way the picker asks for thumbnails.
        size.putParcelable(ContentResolver.EXTRA_SIZE, new Point(64, 64));
        byte[] thumbnail = read(resolver.openTypedAssetFileDescriptor(dot, "image/*", size).getParcelFileDescriptor());
        // Only the first four bytes are compared: 0x89 followed by "PNG", the start of every PNG
        // file.
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, java.util.Arrays.copyOf(thumbnail, 4));
    }
}
