/*
 * Shows the user's recently changed files as one flat list, taken from MetadataCache.recent. get
 * returns what the cache already holds, or null, and hands any later result to the callback; both
 * paths go through filesFromSearch. That method also stores the result's mount map, which child
 * later uses to open a MountPathFilesProvider on the chosen file's mount and path, so a list must
 * be loaded before child is called.
 */
package net.bradalin.android.app.files;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.app.saf.MetadataCache;
import net.bradalin.api.rest.v2.data.Mounts.Mount;
import net.bradalin.api.rest.v2.data.SearchResult;
import net.bradalin.app.R;

public class RecentFilesProvider extends FilesProvider.BaseFilesProvider implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final String RECENT_MOUNT_ID = "recent";

    private static final String TAG = RecentFilesProvider.class.getCanonicalName();

    String name;
    int limit;

    /**
     * Replaced on each filesFromSearch call and null until the first one, so child depends on a
     * list having been loaded.
     */
    public Map<String, Mount> mounts;

    public RecentFilesProvider(String name, int limit) {
        this.name = name;
        this.limit = limit;
    }

    /**
     * Creates a list of files based on a search result and memorizes the mounts to allow to switch to a mount or path
     * provider
     */
    public FilesData filesFromSearch(BradalinApp app, SearchResult result) {
        FFile parent = new FFile();
        parent.name = app.getResources().getString(R.string.list_recent_files);
        parent.path = "/";
        parent.isDir = true;

        List<FFile> files = FFile.fromSearch(result);

        mounts = result.mounts;

        // remove files for which we do not have a mount
        List<FFile> filtered = new ArrayList<>();
        // Entries whose mountId is missing from the result's mount map are dropped, so every
        // listed file can later be opened through child.
        for (FFile file : files) {
            Mount mount = mounts.get(file.mountId);

            if (mount != null) {
                filtered.add(file);
            }
        }

        return new FilesData(this, location(), parent, filtered);
    }

    @Override
    public FilesData get(final BradalinApp app, final Sorter sorter, final UpdateCallback cb) {
        // The callback can fire after this method returns with fresher data; each call rebuilds
        // the list and overwrites mounts.
        SearchResult result = MetadataCache.getInstance(app).recent(new MetadataCache.UpdateCallback<SearchResult>() {
            @Override
            public void onUpdate(SearchResult result) {
                cb.onUpdate(filesFromSearch(app, result));
            }

            @Override
            public void onError(Exception e) {
                cb.onError(e);
            }
        });

        // Null means nothing is cached yet; the caller then waits for onUpdate or onError.
        if (result == null) {
            return null;
        }

        return filesFromSearch(app, result);
    }

    @Override
    public FLocation location() {
        FLocation location = new FLocation();
        location.id = RECENT_MOUNT_ID;
        location.name = name;
        location.icon = R.drawable.ic_bar_schedule;
        location.emptyTextId = R.string.empty_files_recent;
        return location;
    }

    @Override
    public FilesProvider child(FFile file) {
        // find mount by ID
        Mount mount = mounts.get(file.mountId);

        return new MountPathFilesProvider(mount, file.path);
    }

    @Override
    public Sorter sorter(String order) {
        // The default is newest first, with mix set so that folders are not grouped ahead of
        // files.
        if (order == null)
            return Sorter.get(Sorter.SORT_ATTRIBUTE_TIME, Sorter.DIR_DESCENDING, true);
        return Sorter.get(order, true);
    }

    @Override
    public String toString() {
        return RECENT_MOUNT_ID;
    }
}
