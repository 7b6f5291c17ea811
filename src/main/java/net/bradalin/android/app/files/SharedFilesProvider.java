/*
 * Lists the files and folders shared with the user, taken from MetadataCache.shared. Each shared
 * entry is kept in a map keyed by its mount id, so that child can open a MountPathFilesProvider at
 * the root of that entry's mount. get returns the cached list, or null, right away, and later
 * updates arrive through the callback; both paths go through filesFromShared.
 */
package net.bradalin.android.app.files;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.app.saf.MetadataCache;
import net.bradalin.api.rest.v2.data.Shared;
import net.bradalin.app.R;

public class SharedFilesProvider extends FilesProvider.BaseFilesProvider implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final String SHARED_MOUNT_ID = "shared";

    private static final String TAG = SharedFilesProvider.class.getCanonicalName();

    String name;

    /**
     * Keyed by mount id; filled by filesFromShared and never cleared, so entries from earlier
     * loads stay in it.
     */
    HashMap<String, Shared.SharedFile> sharedFiles;

    public SharedFilesProvider(String name) {
        this.name = name;

        sharedFiles = new HashMap<String, Shared.SharedFile>();
    }

    /**
     * Creates a list of files based on a shared result and memorizes the shared files to allow to switch to a mount
     * provider
     */
    public FilesData filesFromShared(BradalinApp app, Shared shared) {
        FFile parent = new FFile();
        parent.name = app.getResources().getString(R.string.list_shared);
        parent.path = "/";
        parent.isDir = true;

        List<FFile> files = new ArrayList<FFile>();

        for (Shared.SharedFile sharedFile : shared.files) {
            // Two shared entries with the same mount id keep only the last one seen.
            sharedFiles.put(sharedFile.mount.id, sharedFile);
            FFile sharedFileFF = FFile.fromSharedFile(sharedFile);
            files.add(sharedFileFF);
        }

        return new FilesData(this, location(), parent, files);
    }

    @Override
    public FilesData get(final BradalinApp app, final Sorter sorter, final UpdateCallback cb) {
        Shared shared = MetadataCache.getInstance(app).shared(new MetadataCache.UpdateCallback<Shared>() {
            @Override
            public void onUpdate(Shared shared) {
                cb.onUpdate(filesFromShared(app, shared));
            }

            @Override
            public void onError(Exception e) {
                cb.onError(e);
            }
        });

        // Null means nothing is cached yet; the list then arrives through onUpdate.
        if (shared == null) {
            return null;
        }

        return filesFromShared(app, shared);
    }

    @Override
    public FLocation location() {
        FLocation location = new FLocation();
        location.id = SHARED_MOUNT_ID;
        location.name = name;
        location.icon = R.drawable.ic_bar_share;
        location.emptyImageId = R.drawable.empty_shared_files;
        location.emptyTextId = R.string.empty_files_shared;
        return location;
    }

    @Override
    public FilesProvider child(FFile file) {
        // Looks up the entry by the file's mountId and always opens that mount at "/", whatever
        // path the file has; a list must have been loaded first so the key exists.
        return new MountPathFilesProvider(sharedFiles.get(file.mountId).mount, "/");
    }

    @Override
    public Sorter sorter(String order) {
        if (order == null)
            return Sorter.get(Sorter.SORT_ATTRIBUTE_TIME, Sorter.DIR_DESCENDING, true);
        return Sorter.get(order, true);
    }

    @Override
    public String toString() {
        return SHARED_MOUNT_ID;
    }
}
