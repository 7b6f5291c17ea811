/*
 * Runs a search through MetadataCache.search and lists the matching files. The caller fills query,
 * mountId, path, limit and mimeType before calling get. get turns the current Sorter into a sort
 * field and direction for the search query, so the results come back already ordered, and
 * nativeSort and rememberSort report this to the rest of the app. As with the recent list,
 * filesFromSearch keeps the result's mount map so that child can open a MountPathFilesProvider for
 * the chosen file.
 */
package net.bradalin.android.app.files;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.app.saf.MetadataCache;
import net.bradalin.api.rest.v2.RSearch.QueryParameters;
import net.bradalin.api.rest.v2.data.Mounts.Mount;
import net.bradalin.api.rest.v2.data.SearchResult;
import net.bradalin.app.R;

public class SearchFilesProvider extends FilesProvider.BaseFilesProvider implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final String SEARCH_MOUNT_ID = "search";

    private static final String TAG = SearchFilesProvider.class.getCanonicalName();

    String name;

    /**
     * Overwritten by every filesFromSearch call; child needs it to be set.
     */
    public Map<String, Mount> mounts;

    public String query;
    public String mountId;
    public String path;
    public int limit;
    public String mimeType;

    /**
     * Argument keys are prefixed with the full class name.
     */
    public final static String ARG_MOUNT = SearchFilesProvider.class.getName()+".ARG_MOUNT";
    public final static String ARG_PATH = SearchFilesProvider.class.getName()+".ARG_PATH";

    public SearchFilesProvider(String name) {
        this.name = name;
    }

    /**
     * Creates a list of files based on a search result and memorizes the mounts to allow to switch to a mount or path
     * provider
     */
    public FilesData filesFromSearch(BradalinApp app, SearchResult result) {
        FFile parent = new FFile();
        parent.name = name;
        parent.path = "/";
        parent.isDir = true;
        // The parent carries the searched mount id, unlike the recent list, whose parent has none.
        parent.mountId = mountId;

        List<FFile> files = FFile.fromSearch(result);

        mounts = result.mounts;

        // remove files for which we do not have a mount
        List<FFile> filtered = new ArrayList<>();
        // Hits whose mount is missing from the result are dropped so child never looks up an
        // absent mount.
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
        String sortField = null;
        String sortDirection = null;
        // Example: a descending size sorter sends "size" with "desc", and a name sorter sends
        // "name.raw". The none attribute, or any unknown one, leaves both fields null, so no order
        // is requested.
        if (sorter != null) {
            String attribute = sorter.attribute();
            if (attribute.equals(Sorter.SORT_ATTRIBUTE_NAME)) {
                sortField = "name.raw";
            } else if (attribute.equals(Sorter.SORT_ATTRIBUTE_SIZE)) {
                sortField = "size";
            } else if (attribute.equals(Sorter.SORT_ATTRIBUTE_TIME)) {
                sortField = "mtime";
            }
            if (sortField != null) {
                int dir = sorter.dir();
                // Any direction other than DIR_ASCENDING, including zero, is sent as "desc".
                if (dir == Sorter.DIR_ASCENDING) {
                    sortDirection = "asc";
                } else {
                    sortDirection = "desc";
                }
            }
        }
        QueryParameters parameters = new QueryParameters();
        parameters.query = query;
        parameters.mountId = mountId;
        parameters.path = path;
        parameters.limit = limit;
        parameters.sortField = sortField;
        parameters.sortDir = sortDirection;
        parameters.mimeType = mimeType;

        // May return cached results right away and deliver a fresh result later through the
        // callback; both are converted by filesFromSearch.
        SearchResult result = MetadataCache.getInstance(app).search(parameters, new MetadataCache.UpdateCallback<SearchResult>() {
            @Override
            public void onUpdate(SearchResult result) {
                cb.onUpdate(filesFromSearch(app, result));
            }

            @Override
            public void onError(Exception e) {
                cb.onError(e);
            }
        });

        // Null means no cached result yet, so the caller must wait for the callback.
        if (result == null) {
            return null;
        }

        return filesFromSearch(app, result);
    }

    @Override
    public FLocation location() {
        FLocation location = new FLocation();
        location.id = SEARCH_MOUNT_ID;
        location.name = name;
        location.icon = R.drawable.ic_bar_search;
        location.emptyTextId = R.string.empty_files_search;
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
        if (order == null)
            return Sorter.get(Sorter.SORT_ATTRIBUTE_NONE, Sorter.DIR_DESCENDING, true);
        return Sorter.get(order, true);
    }

    @Override
    public boolean nativeSort() {
        // Ordering comes from the search query built in get, not from sorting the list locally.
        return true;
    }

    @Override
    public boolean rememberSort() {
        // The chosen order applies to this search only and is not kept for later lists.
        return false;
    }

    @Override
    public String toString() {
        return SEARCH_MOUNT_ID;
    }
}
