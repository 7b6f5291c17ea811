/*
 * Presents a remote file service's mounts, bookmarks, folders and files to the Android Storage
 * Access Framework as one document root. Document IDs pack the package name, a mount ID and a
 * path, and DocumentLocation splits them apart again. Listing and lookup queries read
 * MetadataCache, which answers with cached data or null and calls back later. On null the cursor
 * goes back empty and flagged as loading, and the callback's notifyChange on its notification URI
 * lets the client query again. Plain reads stream through a pipe from a cached copy or a download;
 * other open modes fetch a cache file on the executor. Create, rename and delete run as remote
 * calls on that executor and block until they finish.
 */
package net.bradalin.android.app.saf;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Point;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.provider.DocumentsProvider;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.Future;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.app.files.FilesProvider;
import net.bradalin.android.app.util.BradalinFileIconCache;
import net.bradalin.android.app.util.Thumbnailer;
import net.bradalin.android.foundation.util.Cancellable;
import net.bradalin.android.foundation.util.IO;
import net.bradalin.android.foundation.util.BradalinContextCallable;
import net.bradalin.android.foundation.util.PathUtils;
import net.bradalin.api.rest.v2.data.Bookmarks;
import net.bradalin.api.rest.v2.data.Bundle;
import net.bradalin.api.rest.v2.data.Files;
import net.bradalin.api.rest.v2.data.Mounts;
import net.bradalin.api.rest.v2.data.SearchResult;
import net.bradalin.app.R;

public class BradalinDocumentProvider extends DocumentsProvider {
    private static final String TAG = BradalinDocumentProvider.class.getName();

    /**
     * Extra columns added to every root and document row by addMsOfficeColumns; the first two
     * carry the fixed strings below and the service-name column carries the app name.
     */
    private static final String COLUMN_MS_OFFICE_DOCTYPE = "com_microsoft_office_doctype";
    private static final String VALUE_MS_OFFICE_DOCTYPE = "<consumer>";
    private static final String COLUMN_MS_OFFICE_TERMSOFUSE = "com_microsoft_office_termsofuse";
    private static final String VALUE_MS_OFFICE_TERMSOFUSE = "<I agree to the terms located at http://go.microsoft.com/fwlink/p/?LinkId=528381>";
    private static final String COLUMN_MS_OFFICE_SERVICENAME = "com_microsoft_office_servicename";

    /**
     * Default root columns, used when queryRoots gets a null projection.
     */
    private static final String[] BRADALIN_ROOT_PROJECTION = new String[]{
            Root.COLUMN_ROOT_ID,
            Root.COLUMN_FLAGS,
            Root.COLUMN_ICON,
            Root.COLUMN_TITLE,
            Root.COLUMN_SUMMARY,
            Root.COLUMN_DOCUMENT_ID,
            COLUMN_MS_OFFICE_DOCTYPE,
            COLUMN_MS_OFFICE_TERMSOFUSE,
            COLUMN_MS_OFFICE_SERVICENAME
    };

    /**
     * Default document columns, used whenever a document query gets a null projection.
     */
    private static final String[] BRADALIN_DOCUMENT_PROJECTION = new String[]{
            Document.COLUMN_DOCUMENT_ID,
            Document.COLUMN_MIME_TYPE,
            Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_LAST_MODIFIED,
            Document.COLUMN_FLAGS,
            Document.COLUMN_SIZE,
            COLUMN_MS_OFFICE_DOCTYPE,
            COLUMN_MS_OFFICE_TERMSOFUSE,
            COLUMN_MS_OFFICE_SERVICENAME
    };

    /**
     * Requires the application object to be a BradalinApp, or the cast throws ClassCastException.
     */
    private BradalinApp app() {
        return (BradalinApp) getContext().getApplicationContext();
    }

    /**
     * Worker count for the ForkJoinPool built in onCreate.
     */
    private static int EXECUTOR_POOL_SIZE = 16;
    /**
     * Runs every remote create, rename, delete and fetch; callers block on the returned Future.
     */
    ExecutorService executor;
    /**
     * Holds local copies of remote files; each file from acquireFileRO or acquireFileRW is handed
     * back through releaseFile when its descriptor closes.
     */
    DocumentCache documentCache;
    /**
     * Serves cached root, folder and search metadata, returning null until the data is ready and
     * then calling the given UpdateCallback.
     */
    MetadataCache metadataCache;
    /**
     * Thread on which ParcelFileDescriptor close listeners run; Handler() binds to the looper of
     * the thread that runs onCreate.
     */
    Handler closeHandler;

    @Override
    public boolean onCreate() {
        // Shared pool for the blocking network tasks; each call waits for its task.
        executor = new ForkJoinPool(EXECUTOR_POOL_SIZE);
        // Created here so close callbacks are posted to the looper of the thread running onCreate.
        closeHandler = new Handler();
        // Both caches are per-application singletons, shared beyond this provider instance.
        documentCache = DocumentCache.getInstance(app());
        metadataCache = MetadataCache.getInstance(app());
        return true;
    }

    /**
     * Document IDs have the form packageName:mountId:path. The root is
     * identified by the prefix alone.
     *
     * @return document ID identifying our root.
     */

    private String getRootDocumentId() {
        return getDocumentIdPrefix();
    }

    /**
     * @param mountId
     * @param path
     * @return document ID identifying file on our SAF
     */

    public static String getDocumentId(Context c, String mountId, String path) {
        // A null path yields the mount's own ID, for example mount "m1" with a null path gives
        // "pkg:m1:", while path "/docs" gives "pkg:m1:/docs".
        return c.getPackageName() + ":" + mountId + ":" + (path != null ? path : "");
    }

    public static Uri getUri(Context c, String mountId, String path) {
        // Resolves the authority from a string resource, so the URI only reaches this provider if
        // that resource matches the provider's declared authority.
        return DocumentsContract.buildDocumentUri(c.getString(R.string.net_bradalin_app_config_saf_authority), getDocumentId(c, mountId, path));
    }

    private String getDocumentIdPrefix() {
        // The bare prefix, such as "pkg:", is also the root document's ID, because
        // DocumentLocation finds no mount in it.
        return getContext().getPackageName() + ":";
    }

    private String getDocumentId(String mountId, String path) {
        // Builds the same string as the static getDocumentId, using this provider's context for
        // the package name.
        return path != null ? getDocumentIdPrefix() + mountId + ":" + path : getDocumentIdPrefix() + mountId + ":";
    }

    public String getDocumentId(Bundle.BundleFile file, String mountId, String parentPath) {
        // The child's path is the parent path joined with the file name through PathUtils.join.
        return getDocumentId(mountId, PathUtils.join(parentPath, file.name));
    }

    @Override
    public boolean isChildDocument(String parentId, String childId) {
        // A prefix test on the ID string that ends at a path separator, so a parent of "pkg:m1:/a"
        // matches "pkg:m1:/a/b" but not "pkg:m1:/ab"; the root ID "pkg:" matches every document
        // of this package.
        return childId.startsWith(parentId) && (childId.length() == parentId.length() || parentId.endsWith(":")
                || parentId.endsWith("/") || childId.charAt(parentId.length()) == '/');
    }

    private DocumentLocation idToLocation(String documentId) {
        // Parsing happens in the DocumentLocation constructor; this wrapper adds nothing.
        return new DocumentLocation(documentId);
    }

    private Uri getChildDocumentsUri(DocumentLocation location) {
        // Child-listing URI for a location; cursors register it as their notification URI, and
        // notifyChildChange fires on it.
        return getChildDocumentsUri(location.id);
    }

    private Uri getChildDocumentsUri(String documentId) {
        return DocumentsContract.buildChildDocumentsUri(getContext().getString(R.string.net_bradalin_app_config_saf_authority), documentId);
    }

    private Uri getDocumentUri(String documentId) {
        return DocumentsContract.buildDocumentUri(getContext().getString(R.string.net_bradalin_app_config_saf_authority), documentId);
    }

    private Uri getDocumentUri(DocumentLocation location) {
        return getDocumentUri(location.id);
    }

    private void notifyChildChange(DocumentLocation location) {
        notifyChildChange(getChildDocumentsUri(location));
    }

    private void notifyChildChange(Uri uri) {
        // A null observer means every observer registered on this URI, including cursors with it
        // as notification URI, is told to refresh.
        getContext().getContentResolver().notifyChange(uri, null);
    }

    private void addMsOfficeColumns(MatrixCursor.RowBuilder row) {
        // RowBuilder.add by column name skips any column not in the cursor's projection, so these
        // values are dropped when a client asks for fewer columns.
        row.add(COLUMN_MS_OFFICE_DOCTYPE, VALUE_MS_OFFICE_DOCTYPE);
        row.add(COLUMN_MS_OFFICE_TERMSOFUSE, VALUE_MS_OFFICE_TERMSOFUSE);
        row.add(COLUMN_MS_OFFICE_SERVICENAME, app().getResources().getString(R.string.app_name));
    }

    private void mountToRow(Mounts.Mount mount, MatrixCursor.RowBuilder row) {
        // Each mount shows as a folder whose ID ends in "/", for example "pkg:m1:/".
        row.add(Document.COLUMN_DOCUMENT_ID, getDocumentId(mount.id, "/"));
        row.add(Document.COLUMN_DISPLAY_NAME, mount.name);
        row.add(Document.COLUMN_SIZE, 0L);
        // Read-only mounts report no flags, so the client offers no create action inside them.
        if (mount.canWrite) {
            row.add(Document.COLUMN_FLAGS, Document.FLAG_DIR_SUPPORTS_CREATE);
        } else {
            row.add(Document.COLUMN_FLAGS, 0);
        }
        row.add(Document.COLUMN_MIME_TYPE, Document.MIME_TYPE_DIR);

        addMsOfficeColumns(row);
    }

    private void bookmarkToRow(Bookmarks.Bookmark bookmark, MatrixCursor.RowBuilder row) {
        // strip trailing slashes from the bookmark path
        row.add(Document.COLUMN_DOCUMENT_ID, getDocumentId(bookmark.mountId, bookmark.path.replaceAll("/+$", "")));
        row.add(Document.COLUMN_DISPLAY_NAME, bookmark.name);
        row.add(Document.COLUMN_SIZE, 0L);
        row.add(Document.COLUMN_FLAGS, Document.FLAG_DIR_SUPPORTS_CREATE);
        row.add(Document.COLUMN_MIME_TYPE, Document.MIME_TYPE_DIR);

        addMsOfficeColumns(row);
    }

    /**
     * Requires hit.mount to be filled in first, since the flags read hit.mount.canWrite;
     * querySearchDocuments sets it just before calling.
     */
    private void hitToDocument(SearchResult.SearchHit hit, MatrixCursor.RowBuilder row) {
        row.add(Document.COLUMN_DOCUMENT_ID, getDocumentId(hit.mountId, hit.path));
        row.add(Document.COLUMN_DISPLAY_NAME, hit.name);
        row.add(Document.COLUMN_LAST_MODIFIED, hit.modified);
        row.add(Document.COLUMN_SIZE, hit.size);

        int document_flags = 0;
        // Writable mounts allow rename, delete and write on the hit; otherwise the hit is
        // read-only apart from thumbnails.
        if (hit.mount.canWrite) {
            document_flags |= Document.FLAG_SUPPORTS_RENAME | Document.FLAG_SUPPORTS_DELETE | Document.FLAG_SUPPORTS_WRITE;
        }
        // Thumbnail support is decided from the file name alone, without fetching anything.
        if (Thumbnailer.isThumbnailable(hit.name)) {
            document_flags |= Document.FLAG_SUPPORTS_THUMBNAIL;
        }

        // The icon comes from the app's icon cache, using a file wrapper built from the search
        // hit.
        FilesProvider.FFile ffile = FilesProvider.FFile.fromSearchHit(hit, hit.mount);
        row.add(Document.COLUMN_ICON, app().icons().getSmall(ffile));
        row.add(Document.COLUMN_FLAGS, document_flags);
        row.add(Document.COLUMN_MIME_TYPE, hit.contentType);

        addMsOfficeColumns(row);
    }

    /**
     * Fills one row from a folder listing entry. The mount comes from the bundle's own file, so a
     * null mount simply leaves out the write and create flags.
     */
    private void fileToDocument(Bundle bundle, Bundle.BundleFile file, String mountId, String parentPath, MatrixCursor.RowBuilder row) {
        Mounts.Mount mount = bundle.file.mount;

        // A null parent path stands for the mount's top folder, so the ID becomes the mount ID
        // with path "/".
        row.add(Document.COLUMN_DOCUMENT_ID, parentPath != null ? getDocumentId(file, mountId, parentPath) : getDocumentId(mountId, "/"));
        row.add(Document.COLUMN_DISPLAY_NAME, file.name);
        row.add(Document.COLUMN_LAST_MODIFIED, file.modified);
        row.add(Document.COLUMN_SIZE, file.size);

        int document_flags = 0;
        String type;

        // Folders get only the create flag and a fixed folder icon; all other types are treated as
        // files.
        if (file.type.equals("dir")) {
            if (mount != null && mount.canWrite) {
                document_flags |= Document.FLAG_DIR_SUPPORTS_CREATE;
            }
            type = Document.MIME_TYPE_DIR;
            row.add(Document.COLUMN_ICON, R.drawable.ic_list_folder);
        } else {
            if (mount != null && mount.canWrite) {
                document_flags |= Document.FLAG_SUPPORTS_RENAME | Document.FLAG_SUPPORTS_DELETE | Document.FLAG_SUPPORTS_WRITE;
            }

            if (Thumbnailer.isThumbnailable(file.name)) {
                document_flags |= Document.FLAG_SUPPORTS_THUMBNAIL;
            }

            // The server's content type is reported as is for files.
            type = file.contentType;

            FilesProvider.FFile ffile = FilesProvider.FFile.fromBundleFile(mountId, PathUtils.join(parentPath, file.name), file, null);
            row.add(Document.COLUMN_ICON, app().icons().getSmall(ffile));

        }

        row.add(Document.COLUMN_FLAGS, document_flags);
        row.add(Document.COLUMN_MIME_TYPE, type);

        addMsOfficeColumns(row);
    }

    /**
     * Builds the top-level listing under the root: device mounts, then import mounts, then
     * bookmarks, in that order.
     */
    protected Cursor queryToplevel(DocumentLocation location, KMatrixCursor result) {
        // Set before any rows so that a later root update can notify this exact cursor.
        result.setNotificationUri(getContext().getContentResolver(), getChildDocumentsUri(location));

        // The callback fires when root data arrives or changes; notifying the cursor's own URI
        // lets the client query again and see the rows.
        MetadataCache.Root root = metadataCache.root(new MetadataCache.UpdateCallback<MetadataCache.Root>() {
            @Override
            public void onUpdate(MetadataCache.Root root) {
                notifyChildChange(result.getNotificationUri());
            }

            @Override
            public void onError(Exception e) {
                Log.w(TAG, "Root update failed.", e);
            }
        });

        // No cached root yet, so an empty cursor with the loading flag is returned and the update
        // callback fills in later.
        if (root == null) {
            result.setLoading(true);
            return result;
        }

        Mounts mounts = root.mounts;
        Bookmarks bookmarks = root.bookmarks;

        List<Mounts.Mount> devices = new ArrayList<>();
        List<Mounts.Mount> imports = new ArrayList<>();

        // Mounts whose type is neither "device" nor "import" are left out of the listing.
        for (Mounts.Mount mount : mounts.mounts) {
            if (mount.type.equals("device")) {
                devices.add(mount);
            } else if (mount.type.equals("import")) {
                imports.add(mount);
            }
        }

        for (Mounts.Mount device : devices) {
            MatrixCursor.RowBuilder row = result.newRow();
            mountToRow(device, row);
            // Mount icons are chosen per mount by BradalinFileIconCache.
            row.add(Document.COLUMN_ICON, BradalinFileIconCache.getIconForMount(device));
        }

        for (Mounts.Mount import_ : imports) {
            MatrixCursor.RowBuilder row = result.newRow();
            mountToRow(import_, row);
            row.add(Document.COLUMN_ICON, BradalinFileIconCache.getIconForMount(import_));
        }

        for (Bookmarks.Bookmark bookmark : bookmarks.bookmarks) {
            MatrixCursor.RowBuilder row = result.newRow();
            bookmarkToRow(bookmark, row);
            row.add(Document.COLUMN_ICON, R.drawable.ic_list_bookmark);
        }

        return result;
    }

    /**
     * Lists one folder of a mount from the cached bundle for the parent's path, one row per entry.
     */
    protected Cursor queryChildren(DocumentLocation parent, KMatrixCursor result) {
        result.setNotificationUri(getContext().getContentResolver(), getChildDocumentsUri(parent));

        Bundle bundle = metadataCache.file(parent.mountId, parent.path, new MetadataCache.UpdateCallback<Bundle>() {
            @Override
            public void onUpdate(Bundle bundle) {
                notifyChildChange(result.getNotificationUri());
            }

            @Override
            public void onError(Exception e) {
                Log.w(TAG, "Query children update failed.", e);
            }
        });

        // Nothing cached for this folder yet: an empty loading cursor now, with the callback
        // notifying once the bundle is fetched.
        if (bundle == null) {
            result.setLoading(true);
            return result;
        }

        for (Bundle.BundleFile file : bundle.files) {
            MatrixCursor.RowBuilder row = result.newRow();
            // The parent path is passed so each child's ID is the parent path joined with the
            // entry name.
            fileToDocument(bundle, file, parent.mountId, parent.path, row);
        }

        return result;
    }

    @Override
    public Cursor queryRoots(String[] projection) throws FileNotFoundException {
        MatrixCursor result = new MatrixCursor(projection != null ? projection : BRADALIN_ROOT_PROJECTION);
        MatrixCursor.RowBuilder row = result.newRow();

        row.add(Root.COLUMN_ROOT_ID, getContext().getPackageName());
        row.add(Root.COLUMN_ICON, R.drawable.ic_launcher);
        // The root advertises child checks, search and create; isChildDocument and
        // querySearchDocuments serve the first two.
        row.add(Root.COLUMN_FLAGS, Root.FLAG_SUPPORTS_IS_CHILD | Root.FLAG_SUPPORTS_SEARCH | Root.FLAG_SUPPORTS_CREATE);
        row.add(Root.COLUMN_DOCUMENT_ID, getRootDocumentId());
        row.add(Root.COLUMN_TITLE, getContext().getResources().getString(R.string.app_name));
        row.add(Root.COLUMN_SUMMARY, getContext().getResources().getString(R.string.app_desc));

        addMsOfficeColumns(row);

        return result;
    }

    @Override
    public Cursor queryChildDocuments(String documentId, String[] projection, String sortOrder) throws FileNotFoundException {
        // A root ID such as "pkg:" has no mount part, which selects the top-level listing; any ID
        // with a mount lists that folder.
        DocumentLocation location = idToLocation(documentId);
        KMatrixCursor result = new KMatrixCursor(projection != null ? projection : BRADALIN_DOCUMENT_PROJECTION);

        if (location.mountId == null) {
            queryToplevel(location, result);
        } else {
            queryChildren(location, result);
        }

        return result;
    }

    @Override
    public Cursor querySearchDocuments(String rootId, String query, String[] projection) throws FileNotFoundException {
        KMatrixCursor result = new KMatrixCursor(projection != null ? projection : BRADALIN_DOCUMENT_PROJECTION);
        // Search results share one notification URI built from a pseudo mount "search" with path
        // "/", that is the children of "pkg:search:/".
        result.setNotificationUri(getContext().getContentResolver(), getChildDocumentsUri(getDocumentId("search", "/")));

        // Results are cached per query string; null means the search is still running and the
        // callback notifies later.
        SearchResult searchResult = metadataCache.search(query, new MetadataCache.UpdateCallback<SearchResult>() {
            @Override
            public void onUpdate(SearchResult searchResult) {
                notifyChildChange(result.getNotificationUri());
            }

            @Override
            public void onError(Exception e) {
                Log.w(TAG, "Search result update failed.", e);
            }
        });

        if (searchResult == null) {
            result.setLoading(true);
            return result;
        }

        for (SearchResult.SearchHit hit : searchResult.hits) {
            // Folders in the hits are skipped; search returns files only.
            if (!hit.type.equals("dir")) {
                MatrixCursor.RowBuilder row = result.newRow();
                // Looks up each hit's mount in the result's mount map by mount ID before the row
                // is built.
                hit.mount = searchResult.mounts.get(hit.mountId);
                hitToDocument(hit, row);
            }
        }

        return result;
    }

    @Override
    public Cursor queryDocument(String documentId, String[] projection) throws FileNotFoundException {
        DocumentLocation location = idToLocation(documentId);
        KMatrixCursor result = new KMatrixCursor(projection != null ? projection : BRADALIN_DOCUMENT_PROJECTION);
        result.setNotificationUri(getContext().getContentResolver(), getDocumentUri(location));

        if (location.mountId != null) {
            // Where the parent equals the path itself the ID names the mount's top, which is
            // described from the root's mount list instead of a bundle.
            String parentPath = PathUtils.parent(location.path);

            if (!parentPath.equals(location.path)) {
                // Fetches the bundle for the document's own path; the row is then built from
                // bundle.file, the document itself.
                Bundle bundle = metadataCache.file(location.mountId, location.path, new MetadataCache.UpdateCallback<Bundle>() {
                    @Override
                    public void onUpdate(Bundle bundle) {
                        notifyChildChange(result.getNotificationUri());
                    }

                    @Override
                    public void onError(Exception e) {
                        Log.w(TAG, "Query document update failed.", e);
                    }
                });

                if (bundle == null) {
                    result.setLoading(true);
                    return result;
                }

                MatrixCursor.RowBuilder row = result.newRow();
                fileToDocument(bundle, bundle.file, location.mountId, parentPath, row);
            } else {
                MetadataCache.Root root = metadataCache.root(new MetadataCache.UpdateCallback<MetadataCache.Root>() {
                    @Override
                    public void onUpdate(MetadataCache.Root root) {
                        notifyChildChange(result.getNotificationUri());
                    }

                    @Override
                    public void onError(Exception e) {
                        Log.w(TAG, "Root update failed.", e);
                    }
                });
                if (root == null) {
                    result.setLoading(true);
                    return result;
                }

                // Finds the mount whose ID matches the document's mount and returns a single row
                // for it.
                for (Mounts.Mount mount : root.mounts.mounts) {
                    if (mount.id.equals(location.mountId)) {
                        mountToRow(mount, result.newRow());
                        return result;
                    }
                }

                // No mount with that ID exists in the current root data.
                throw new IllegalArgumentException("Bad location to query: " + location);
            }

        } else {
            // No mount in the ID means the root itself, described with fixed values and the app
            // name.
            MatrixCursor.RowBuilder row = result.newRow();
            row.add(Document.COLUMN_DOCUMENT_ID, getRootDocumentId());
            row.add(Document.COLUMN_DISPLAY_NAME, getContext().getResources().getString(R.string.app_name));
            row.add(Document.COLUMN_LAST_MODIFIED, 0L);
            row.add(Document.COLUMN_SIZE, 0L);
            row.add(Document.COLUMN_ICON, R.drawable.ic_launcher);
            row.add(Document.COLUMN_FLAGS, Document.FLAG_DIR_SUPPORTS_CREATE);
            row.add(Document.COLUMN_MIME_TYPE, Document.MIME_TYPE_DIR);

            addMsOfficeColumns(row);
        }

        return result;
    }

    @Override
    public AssetFileDescriptor openDocumentThumbnail(String documentId, Point sizeHint, CancellationSignal signal) throws FileNotFoundException {
        DocumentLocation location = idToLocation(documentId);

        // getDocumentType resolves the MIME type through this provider's document query, so an
        // uncached document may cost a metadata lookup.
        ParcelFileDescriptor descriptor = openPipeHelper(getDocumentUri(documentId), getDocumentType(documentId), null, location, new TThumbPumpWriter(sizeHint));
        return new AssetFileDescriptor(descriptor, 0L, AssetFileDescriptor.UNKNOWN_LENGTH);
    }

    @Override
    public ParcelFileDescriptor openDocument(final String documentId, String mode, CancellationSignal signal) throws FileNotFoundException {
        DocumentLocation location = idToLocation(documentId);
        int parsedMode = ParcelFileDescriptor.parseMode(mode);

        if (mode.equals("r")) {
            return openPipeHelper(getDocumentUri(documentId), getDocumentType(documentId), null, location, new TReadPumpWriter());
        }

        // Any mode containing "w", such as "w", "rw" or "wt", asks the cache for a writable copy;
        // other non-"r" modes ask for a read-only one.
        boolean openRW = mode.contains("w");
        // Lets the cache stop a long fetch when the client's CancellationSignal fires; with no
        // signal the fetch never counts as cancelled.
        Cancellable c = new Cancellable() {
            @Override
            public boolean isCancelled() {
                return signal != null && signal.isCanceled();
            }
        };

        Future<File> future = executor.submit(new TFetchDocument(BradalinDocumentProvider.this, location, openRW, c));

        // Blocks the calling binder thread until the fetch finishes. Any failure, including
        // cancellation, reaches the client as FileNotFoundException.
        try {
            File f = future.get();
            // Hands the cache file back to the document cache when the client closes the
            // descriptor, so every acquired file is released exactly once through this listener.
            return ParcelFileDescriptor.open(f, parsedMode, closeHandler, new ParcelFileDescriptor.OnCloseListener() {
                @Override
                public void onClose(IOException e) {
                    documentCache.releaseFile(f);
                }
             });
        } catch (Exception e) {
            throw (FileNotFoundException) new FileNotFoundException(e.getMessage()).initCause(e);
        }
    }

    /** Waits for a remote change and hands its failure to the client as FileNotFoundException. */
    private static void complete(Future<?> future) throws FileNotFoundException {
        try {
            future.get();
        } catch (Exception e) {
            throw (FileNotFoundException) new FileNotFoundException(e.getMessage()).initCause(e);
        }
    }

    @Override
    public String createDocument(String parentDocumentId, String mimeType, String displayName) throws FileNotFoundException {
        DocumentLocation location = new DocumentLocation(parentDocumentId);

        // Blocks until the server has created the folder or empty file.
        complete(executor.submit(new TCreateDocument(this, location, mimeType, displayName)));

        // The new ID is the parent path joined with the requested display name, for example parent
        // "pkg:m1:/docs" and name "a.txt" give an ID under "/docs" ending in "a.txt".
        String documentId = getDocumentId(location.mountId, PathUtils.join(location.path, displayName));
        return documentId;
    }

    @Override
    public String renameDocument(String documentId, String displayName) throws FileNotFoundException {
        DocumentLocation location = new DocumentLocation(documentId);
        // The parent is taken before renaming, since the new ID keeps the same folder with only
        // the last name changed.
        String parent = PathUtils.parent(location.path);

        complete(executor.submit(new TRenameDocument(this, location, displayName)));

        // The renamed document keeps its mount and parent folder; only the final path element is
        // replaced by displayName.
        String newDocumentId = getDocumentId(location.mountId, PathUtils.join(parent, displayName));
        return newDocumentId;
    }

    @Override
    public void deleteDocument(String documentId) throws FileNotFoundException {
        DocumentLocation location = new DocumentLocation(documentId);

        // Returns once the delete has happened; a failure reaches the client.
        complete(executor.submit(new TDeleteDocument(this, location)));
    }

    /**
     * Remote delete of the file at the location's path on its mount; run on the executor through
     * BradalinContextCallable.
     */
    private static class TDeleteDocument extends BradalinContextCallable<BradalinDocumentProvider, Void> {
        DocumentLocation location;

        public TDeleteDocument(BradalinDocumentProvider ctx, DocumentLocation location) {
            super(ctx);
            this.location = location;
        }

        @Override
        protected Void work() throws Exception {
            // The second argument to delete is passed as null.
            contextEx().app().api().mounts().mount(location.mountId).files().delete(location.path, null);
            return null;
        }
    }

    /**
     * Remote rename of the file at the location's path to a new name within the same folder.
     */
    private static class TRenameDocument extends BradalinContextCallable<BradalinDocumentProvider, Void> {
        DocumentLocation location;
        String newName;

        public TRenameDocument(BradalinDocumentProvider ctx, DocumentLocation location, String newName) {
            super(ctx);
            this.location = location;
            this.newName = newName;
        }

        @Override
        protected Void work() throws Exception {
            contextEx().app().api().mounts().mount(location.mountId).files().rename(location.path, newName);
            return null;
        }
    }

    /**
     * Creates either a folder or an empty file under the parent location, depending on the
     * requested MIME type.
     */
    private static class TCreateDocument extends BradalinContextCallable<BradalinDocumentProvider, Void> {
        DocumentLocation location;
        String mimeType;
        String name;

        public TCreateDocument(BradalinDocumentProvider ctx, DocumentLocation location, String mimeType, String name) {
            super(ctx);
            this.location = location;
            this.name = name;
            this.mimeType = mimeType;
        }

        @Override
        protected Void work() throws Exception {
            // Only the directory MIME type makes a folder; any other type, including null, becomes
            // a file upload.
            if (Document.MIME_TYPE_DIR.equals(mimeType)) {
                contextEx().app().api().mounts().mount(location.mountId).files().createFolder(location.path, name);
            } else {
                // other types are created as an empty upload
                Files.UploadOptions uopts = new Files.UploadOptions();
                // The upload has length zero and an empty stream, with forceOverwrite set in the
                // options.
                uopts.forceOverwrite = true;
                contextEx().app().api().mounts().mount(location.mountId).files().upload(location.path, name, mimeType, 0L, new ByteArrayInputStream(new byte[0]), uopts);
            }

            return null;
        }
    }

    /**
     * Resolves a document to a local cache file for openDocument, using the file's current size,
     * modification time and content type from the server.
     */
    private static class TFetchDocument extends BradalinContextCallable<BradalinDocumentProvider, File> {
        DocumentLocation location;
        boolean writeMode;
        Cancellable cancellable;

        public TFetchDocument(BradalinDocumentProvider ctx, DocumentLocation location, boolean writeMode, Cancellable cancellable) {
            super(ctx);
            this.location = location;
            this.writeMode = writeMode;
            this.cancellable = cancellable;
        }

        @Override
        protected File work() throws Exception {
            // Fresh metadata is fetched on every open, so the cache can tell whether its copy
            // still matches the remote file.
            Bundle bundle = contextEx().app().api().mounts().mount(location.mountId).bundle(location.path);

            if (!bundle.file.mount.canWrite) {
                Log.w(TAG, "Attempting to open read-only file " + location.mountId + ":" + location.path + " for writing.");
                throw new RuntimeException("Attempting to open read-only file for writing.");
            }

            // Write mode asks for a writable copy, otherwise a read-only one; both pass the
            // cancellable so the client can stop the fetch.
            return writeMode ?
                    contextEx().documentCache.acquireFileRW(location.mountId, location.path, bundle.file.size, bundle.file.modified, bundle.file.contentType, cancellable) :
                    contextEx().documentCache.acquireFileRO(location.mountId, location.path, bundle.file.size, bundle.file.modified, bundle.file.contentType, cancellable);
        }
    }

    /**
     * Copies a thumbnail file into the pipe given by openPipeHelper, sized from the width of the
     * size hint.
     */
    private class TThumbPumpWriter implements PipeDataWriter<DocumentLocation> {
        Point sizeHint;

        public TThumbPumpWriter(Point sizeHint) {
            this.sizeHint = sizeHint;
        }

        @Override
        public void writeDataToPipe(ParcelFileDescriptor output, Uri uri, String mimeType, android.os.Bundle opts, DocumentLocation location) {
            try {
                // Size and modification time from the bundle key the thumbnail, so a changed file
                // gets a new thumbnail file.
                Bundle bundle = app().api().mounts().mount(location.mountId).bundle(location.path);

                File thumb = Thumbnailer.getFile(location.mountId, location.path, bundle.file.size, bundle.file.modified, Thumbnailer.getStringSize(sizeHint.x), app().cache());
                InputStream in = new FileInputStream(thumb);
                // The input stream is always closed; the pipe's write end is closed by
                // openPipeHelper once this method returns.
                try {
                    OutputStream out = new FileOutputStream(output.getFileDescriptor());
                    IO.copy(out, in);
                } finally {
                    in.close();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Streams a file into the pipe for read-only opens, preferring the local cache over a
     * download.
     */
    private class TReadPumpWriter implements PipeDataWriter<DocumentLocation> {
        @Override
        public void writeDataToPipe(ParcelFileDescriptor output, Uri uri, String mimeType, android.os.Bundle opts, DocumentLocation location) {
            try {
                Bundle bundle = app().api().mounts().mount(location.mountId).bundle(location.path);

                // The cached copy is used only if it exists for this mount and path with matching
                // size and modification time; otherwise null comes back.
                InputStream in = documentCache.cache.getIfExists(location.mountId, location.path, bundle.file.size, bundle.file.modified, null);
                // On a cache miss the file is downloaded with default options and streamed
                // straight through.
                if (in == null) {
                    Files.DownloadOptions dopts = new Files.DownloadOptions();
                    in = app().api().mounts().mount(location.mountId).files().download(location.path, dopts).downloadStream;
                }

                try {
                    OutputStream out = new FileOutputStream(output.getFileDescriptor());
                    IO.copy(out, in);
                } finally {
                    in.close();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * A MatrixCursor whose extras carry the SAF loading, info and error flags, letting a query
     * return before its data is ready.
     */
    private static class KMatrixCursor extends MatrixCursor {
        /**
         * One extras bundle per cursor, kept for the cursor's lifetime and returned by getExtras.
         */
        android.os.Bundle bundle = new android.os.Bundle();

        public KMatrixCursor(String[] columnNames) {
            super(columnNames);
        }

        @Override
        public android.os.Bundle getExtras() {
            return bundle;
        }

        public void setLoading(boolean state) {
            // Clients read EXTRA_LOADING from the extras to show progress while the cursor is
            // empty.
            bundle.putBoolean(DocumentsContract.EXTRA_LOADING, state);
        }

        public void setInfo(String info) {
            bundle.putString(DocumentsContract.EXTRA_INFO, info);
        }

        public void setError(String error) {
            bundle.putString(DocumentsContract.EXTRA_ERROR, error);
        }
    }


    /**
     * Parsed document ID: the original string plus mount ID and path, both null for the root.
     */
    private class DocumentLocation {
        String id;
        String mountId;
        String path;

        public DocumentLocation(String documentId) {
            id = documentId;

            // A limit of three keeps any colons inside the path, so "pkg:m1:/a:b" gives mount "m1"
            // and path "/a:b"; "pkg:" splits into only two parts and leaves both fields null.
            String[] parts = documentId.split(":", 3);
            if (parts.length < 3) {
                mountId = null;
                path = null;
            } else {
                mountId = parts[1];
                path = parts[2];
            }
        }

        @Override
        public String toString() {
            // Returns the raw ID, which is what appears in error messages such as the bad-location
            // exception.
            return id;
        }
    }
}
