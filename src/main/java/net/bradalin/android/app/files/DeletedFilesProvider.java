/*
 * Shows the trash as a flat, read-only listing. get asks MetadataCache for the Trash, and
 * filesFromTrash turns each trash record into an FFileDeleted under a synthetic root entry.
 * Records are kept only when their mount id appears in the trash's mount map. filesFromTrash
 * stores that map in mounts, so child can later open a MountPathFilesProvider at the entry's path
 * on that mount. The deleted entries refuse to be downloaded or read from the cache.
 */
package net.bradalin.android.app.files;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.app.saf.MetadataCache;
import net.bradalin.android.foundation.app.ABradalinApp;
import net.bradalin.api.rest.v2.data.Files;
import net.bradalin.api.rest.v2.data.Mounts;
import net.bradalin.api.rest.v2.data.Trash;
import net.bradalin.app.R;

public class DeletedFilesProvider extends FilesProvider.BaseFilesProvider implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final String TAG = DeletedFilesProvider.class.getCanonicalName();

    public static final String DELETED_MOUNT_ID = "deleted";

    /**
     * Display name given at construction; location() uses it as the location name.
     */
    String name;
    /**
     * Mount map from the latest Trash seen by filesFromTrash, replaced on every call and read by
     * child, so child needs a get or an update to have run first.
     */
    Map<String, Mounts.Mount> mounts;

    public DeletedFilesProvider(String name) {
        this.name = name;
    }

    /**
     * Builds the listing for one Trash snapshot; it serves both the value get returns and each
     * callback update, so both paths yield the same shape.
     */
    private FilesProvider.FilesData filesFromTrash(final BradalinApp app, final Trash trash) {
        // Synthetic root entry for the trash view: a directory at path "/", named from a string
        // resource.
        FilesProvider.FFile here = new FilesProvider.FFile();
        here.name = app.getResources().getString(R.string.list_deleted_files);
        here.path = "/";
        here.isDir = true;

        List<FilesProvider.FFile> files = DeletedFilesProvider.fromTrash(trash);

        mounts = trash.mounts;

        List<FilesProvider.FFile> filesWithMounts = new ArrayList<>();

        // Only keep files whose mount is known, so child() can resolve it.
        for (FilesProvider.FFile file : files) {
            if (mounts.get(file.mountId) != null) {
                filesWithMounts.add(file);
            }
        }

        return new FilesProvider.FilesData(this, location(), here, filesWithMounts);
    }

    @Override
    public FilesProvider.FilesData get(final BradalinApp app, Sorter sorter, final FilesProvider.UpdateCallback cb) {
        // The cache returns the Trash it holds now, possibly null, and reports later results or
        // failures through this callback, which rebuilds the listing and forwards it to cb.
        Trash trash = MetadataCache.getInstance(app).trash(new MetadataCache.UpdateCallback<Trash>() {
            @Override
            public void onUpdate(Trash trash) {
                cb.onUpdate(filesFromTrash(app, trash));
            }

            @Override
            public void onError(Exception e) {
                cb.onError(e);
            }
        });

        // With nothing cached, null is returned and the caller gets the listing only through cb.
        if (trash == null) {
            return null;
        }

        return filesFromTrash(app, trash);
    }

    @Override
    public Sorter sorter(String id) {
        // A null id selects a default sorter keyed on "time"; since mtime holds the deletion time,
        // that orders entries by when they were deleted. Other ids are passed with true, where the
        // base class passes false.
        return (id == null) ? Sorter.get("time", -1, true) : Sorter.get(id, true);
    }

    @Override
    public FilesProvider.FLocation location() {
        FilesProvider.FLocation location = new FilesProvider.FLocation();

        // The fixed id makes every trash location equal under FLocation.equals, which compares ids
        // only.
        location.id = DELETED_MOUNT_ID;
        location.name = name;
        location.icon = R.drawable.ic_action_delete;
        location.emptyImageId = R.drawable.empty_deleted_files;
        location.emptyTextId = R.string.empty_files_deleted;

        return location;
    }

    @Override
    public FilesProvider child(FilesProvider.FFile file) {
        // Looks the mount up in the map from the last listing; that listing dropped entries
        // without a known mount, so its entries resolve to a mount here.
        Mounts.Mount mount = mounts.get(file.mountId);

        return new MountPathFilesProvider(mount, file.path);
    }

    /**
     * Trash entry that carries the server's versionId and throws IOException from cached, download
     * and cachedIfExists; cachedUri is inherited from FFile unchanged.
     */
    public static class FFileDeleted extends FilesProvider.FFile implements Serializable {
        private static final long serialVersionUID = 1L;

        public String versionId;

        @Override
        public InputStream cached(ABradalinApp app, Files.DownloadOptions options) throws Exception {
            throw new IOException("Deleted files can not be downloaded.");
        }

        @Override
        public InputStream download(ABradalinApp app, Files.DownloadOptions options) throws Exception {
            throw new IOException("Deleted files can not be downloaded.");
        }

        @Override
        public InputStream cachedIfExists(ABradalinApp app, Files.DownloadOptions options) throws Exception {
            throw new IOException("Deleted files can not be downloaded.");
        }
    };

    /**
     * Copies name, path, mount, content type and size from the trash record and stores the
     * deletion time in mtime. It marks the entry as a plain file with no link, receiver or
     * bookmark; the permission flags keep their false defaults.
     */
    public static FFileDeleted fromTrashFile(Trash.TrashFile file) {
        FFileDeleted ffile = new FFileDeleted();
        ffile.name = file.name;
        ffile.path = file.path;
        ffile.mountId = file.mountId;
        ffile.isDir = false;
        ffile.mime = file.contentType;
        ffile.size = file.size;
        ffile.mtime = file.deleted;
        ffile.isMountRoot = false;
        ffile.hasReceiver = false;
        ffile.hasLink = false;
        ffile.bookmarkName = null;
        ffile.versionId = file.versionId;

        return ffile;
    }

    /**
     * Converts every trash record in order without filtering; filesFromTrash drops the ones whose
     * mount is unknown.
     */
    public static List<FilesProvider.FFile> fromTrash(Trash trash) {
        List<FilesProvider.FFile> files = new ArrayList<FilesProvider.FFile>();

        for (Trash.TrashFile file : trash.files) {
            files.add(DeletedFilesProvider.fromTrashFile(file));
        }

        return files;
    }

    /**
     * Returns the same fixed id as location().id.
     */
    public String toString() {
        return DELETED_MOUNT_ID;
    }
}
