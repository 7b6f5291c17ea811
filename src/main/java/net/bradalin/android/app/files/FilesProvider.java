/*
 * Defines the contract every file listing source follows, plus the value types passed between
 * sources and the UI. A provider supplies an FLocation describing itself, a FilesData snapshot
 * from get, later snapshots or errors through UpdateCallback, and a child provider for descending
 * into an entry. FFile is the common entry type. Static factories build it from server bundles,
 * shares, search hits or event-stream JSON, and it reads content through the app cache or the
 * server API. FilesData bundles a provider, its location, the current folder entry and its
 * entries, and edits to that list also call MetadataCache.invalidate.
 */
package net.bradalin.android.app.files;

import android.net.Uri;

import com.eclipsesource.json.JsonObject;

import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.app.saf.MetadataCache;
import net.bradalin.android.foundation.app.ABradalinApp;
import net.bradalin.android.foundation.util.PathUtils;
import net.bradalin.api.rest.v2.data.Bundle;
import net.bradalin.api.rest.v2.data.Files;
import net.bradalin.api.rest.v2.data.Mounts;
import net.bradalin.api.rest.v2.data.Permissions;
import net.bradalin.api.rest.v2.data.SearchResult;
import net.bradalin.api.rest.v2.data.Shared;
import net.bradalin.app.R;

public interface FilesProvider extends Serializable {
    public FLocation location();
    /**
     * In the shown implementations this returns the current snapshot, or null when none is
     * available yet, while cb receives later snapshots and errors.
     */
    public FilesData get(BradalinApp app, Sorter sorter, UpdateCallback cb);
    /**
     * Returns the provider for descending into file; implementations may reject entries, as
     * MountPathFilesProvider does for non-directories and entries from other mounts.
     */
    public FilesProvider child(FFile file);
    public Sorter sorter(String id);
    public boolean nativeSort();
    public boolean rememberSort();

    /**
     * Shared defaults: sorter passes the id to Sorter.get with false, nativeSort is false and
     * rememberSort is true; subclasses override only what differs.
     */
    public static abstract class BaseFilesProvider implements FilesProvider {
        @Override
        public Sorter sorter(String id) {
            return Sorter.get(id, false);
        }

        @Override
        public boolean nativeSort() {
            return false;
        }

        @Override
        public boolean rememberSort() {
            return true;
        }
    }

    /**
     * Content access for an entry: a file URI or stream from the local cache, or a stream straight
     * from the server.
     */
    public static interface FFileOps {
        public Uri cachedUri(ABradalinApp app, Files.DownloadOptions options) throws Exception;
        public InputStream cachedIfExists(ABradalinApp app, Files.DownloadOptions options) throws Exception;
        public InputStream cached(ABradalinApp app, Files.DownloadOptions options) throws Exception;
        public InputStream download(ABradalinApp app, Files.DownloadOptions options) throws Exception;
    }

    /**
     * One entry in a listing, identified by mount id plus path; the perm flags describe what the
     * entry's mount permits and stay false when a factory does not set them.
     */
    public static class FFile implements Serializable, FFileOps {
        private static final long serialVersionUID = 1L;
        private static final String TAG = FFile.class.getCanonicalName();

        public String name;
        public String path;
        public String mountId;

        public String mime;

        public boolean isDir;

        public Long size;
        public Long mtime;

        public boolean isMountRoot;
        public boolean isExport;
        public boolean isImport;

        public boolean permMount = false;
        public boolean permReceive = false;
        public boolean hasReceiver;
        public boolean permWrite = false;
        public boolean permLink = false;

        public boolean hasLink;

        public String bookmarkName;

        /**
         * Overwrites every FFile field of this entry with those of o and returns this, so it can
         * follow new FFile() in one expression; fields added by subclasses, such as
         * FFileDeleted.versionId, are not copied.
         */
        public FFile copy(FFile o) {
            this.name = o.name;
            this.path = o.path;
            this.mountId = o.mountId;
            this.mime = o.mime;
            this.isDir = o.isDir;
            this.size = o.size;
            this.mtime = o.mtime;
            this.isMountRoot = o.isMountRoot;
            this.isImport = o.isImport;
            this.isExport = o.isExport;
            this.hasLink = o.hasLink;
            this.hasReceiver = o.hasReceiver;
            this.bookmarkName = o.bookmarkName;
            this.permLink = o.permLink;
            this.permReceive = o.permReceive;
            this.permWrite = o.permWrite;
            this.permMount = o.permMount;

            return this;
        }

        /**
         * Builds an entry for a child of parentPath from a file-listing record; the permission
         * flags come from the caller, not from the record.
         */
        public static FFile fromFilesFile(String mountId, String parentPath, Files.File file, boolean permWrite, boolean permLink, boolean permReceive, boolean permMount) {
            FFile ffile = new FFile();
            ffile.name = file.name;
            // The path is derived from the parent path and the record name with PathUtils.join.
            ffile.path = PathUtils.join(parentPath, file.name);
            ffile.mountId = mountId;
            // Only the type "dir" marks a directory; any other type is treated as a file.
            ffile.isDir = file.type.equals("dir");
            ffile.mime = file.contentType;
            ffile.size = file.size;
            ffile.mtime = file.modified;
            ffile.isMountRoot = false;
            ffile.hasLink = false;
            ffile.hasReceiver = false;
            ffile.bookmarkName = null;
            ffile.permWrite = permWrite;
            ffile.permLink = permLink;
            ffile.permReceive = permReceive;
            ffile.permMount = permMount;

            return ffile;
        }

        /**
         * The path is used as given, so callers pass the entry's full path. fromBundle joins the
         * parent path and the name, while the folder's own entry gets the provider's path.
         */
        public static FFile fromBundleFile(String mountId, String path, Bundle.BundleFile file, MountPathFilesProvider fp) {
            FFile ffile = new FFile();
            ffile.name = file.name;
            ffile.path = path;
            ffile.mountId = mountId;
            ffile.isDir = file.type.equals("dir");
            ffile.mime = file.contentType;
            ffile.size = file.size;
            ffile.mtime = file.modified;
            // A non-null mount record marks the root of a mount. Its type then sets isExport or
            // isImport, and for any other type both stay false.
            ffile.isMountRoot = (file.mount != null);

            if (ffile.isMountRoot) {
                ffile.isExport = file.mount.type.equals("export");
                ffile.isImport = file.mount.type.equals("import");
            }

            ffile.hasLink = (file.link != null);
            ffile.hasReceiver = (file.receiver != null);
            if (file.bookmark != null) {
                ffile.bookmarkName = file.bookmark.name;
            }

            // With a null provider the permission flags keep their false defaults.
            if (fp != null) {
                ffile.permWrite = fp.permWrite;
                ffile.permLink = fp.permLink;
                ffile.permReceive = fp.permReceive;
                ffile.permMount = fp.permMount;
            }

            return ffile;
        }

        /**
         * Builds a top-level entry for a shared mount: the path is always "/", and the permissions
         * come from the mount's permission map.
         */
        public static FFile fromSharedFile(Shared.SharedFile file) {
            FFile ffile = new FFile();

            // An empty file name falls back to the mount's name.
            ffile.name = file.name.length() > 0 ? file.name : file.mount.name;
            ffile.path = "/";
            ffile.mountId = file.mount.id;
            ffile.isDir = file.type.equals("dir");
            ffile.mime = file.contentType;
            ffile.size = file.size;
            ffile.mtime = file.modified;
            ffile.isMountRoot = (file.mount != null);

            if (ffile.isMountRoot) {
                ffile.isExport = file.mount.type.equals("export");
                ffile.isImport = file.mount.type.equals("import");
            }

            ffile.hasLink = (file.link != null);
            ffile.hasReceiver = (file.receiver != null);
            // Boolean.TRUE.equals treats a missing key, a null value or false alike as no
            // permission.
            ffile.permWrite = Boolean.TRUE.equals(file.mount.permissions.get(Permissions.P.WRITE.toString()));
            ffile.permLink = Boolean.TRUE.equals(file.mount.permissions.get(Permissions.P.CREATE_LINK.toString()));
            ffile.permReceive = Boolean.TRUE.equals(file.mount.permissions.get(Permissions.P.CREATE_RECEIVER.toString()));
            ffile.permMount = Boolean.TRUE.equals(file.mount.permissions.get(Permissions.P.MOUNT.toString()));

            return ffile;
        }

        /**
         * Builds an entry from a search hit. Permissions come from the mount passed in, which must
         * be non-null, and stay false when that mount has no permission map.
         */
        public static FFile fromSearchHit(SearchResult.SearchHit hit, Mounts.Mount mount) {
            FFile ffile = new FFile();
            ffile.name = hit.name;
            ffile.path = hit.path;
            ffile.mountId = hit.mountId;
            ffile.isDir = hit.type.equals("dir");
            ffile.mime = hit.contentType;
            ffile.size = hit.size;
            ffile.mtime = hit.modified;
            ffile.isMountRoot = (hit.mount != null);

            if (ffile.isMountRoot) {
                ffile.isExport = hit.mount.type.equals("export");
                ffile.isImport = hit.mount.type.equals("import");
            }

            ffile.hasLink = (hit.link != null);
            ffile.hasReceiver = hit.receiver != null;
            ffile.bookmarkName = null;

            if (mount.permissions != null) {
                ffile.permWrite = Boolean.TRUE.equals(mount.permissions.get(Permissions.P.WRITE.toString()));
                ffile.permLink = Boolean.TRUE.equals(mount.permissions.get(Permissions.P.CREATE_LINK.toString()));
                ffile.permReceive = Boolean.TRUE.equals(mount.permissions.get(Permissions.P.CREATE_RECEIVER.toString()));
                ffile.permMount = Boolean.TRUE.equals(mount.permissions.get(Permissions.P.MOUNT.toString()));
            }

            return ffile;
        }

        /**
         * Builds an entry from an event-stream JSON object. The getters for name, type,
         * contentType, size and modified are called without null checks, so each key must be
         * present; the permission flags stay false.
         */
        public static FFile fromEventStreamMessage(JsonObject obj, String mountId, String path) {
            FFile ffile = new FFile();

            ffile.name = obj.get("name").asString();
            ffile.path = path;
            ffile.mountId = mountId;
            ffile.isDir = obj.get("type").asString().equals("dir");
            ffile.mime = obj.get("contentType").asString();
            ffile.size = obj.get("size").asLong();
            ffile.mtime = obj.get("modified").asLong();
            ffile.isMountRoot = false;
            ffile.hasLink = false;
            ffile.hasReceiver = false;
            ffile.bookmarkName = null;

            return ffile;
        }

        /**
         * Same as the variant above, except that the mount id and all four permission flags are
         * taken from the provider fp.
         */
        public static FFile fromEventStreamMessage(JsonObject obj, String path, MountPathFilesProvider fp) {
            FFile ffile = new FFile();

            ffile.name = obj.get("name").asString();
            ffile.path = path;
            ffile.mountId = fp.mountId;
            ffile.isDir = obj.get("type").asString().equals("dir");
            ffile.mime = obj.get("contentType").asString();
            ffile.size = obj.get("size").asLong();
            ffile.mtime = obj.get("modified").asLong();
            ffile.isMountRoot = false;
            ffile.hasLink = false;
            ffile.hasReceiver = false;
            ffile.bookmarkName = null;
            ffile.permLink = fp.permLink;
            ffile.permReceive = fp.permReceive;
            ffile.permWrite = fp.permWrite;
            ffile.permMount = fp.permMount;

            return ffile;
        }

        /**
         * Builds one entry per bundle file, in bundle order, giving each the path joined from path
         * and its name.
         */
        public static List<FFile> fromBundle(String mountId, String path, Bundle bundle, MountPathFilesProvider fp) {
            List<FFile> files = new ArrayList<FFile>();

            for (Bundle.BundleFile file : bundle.files) {
                files.add(FFile.fromBundleFile(mountId, PathUtils.join(path, file.name), file, fp));
            }

            return files;
        }

        /**
         * Pairs each hit with the mount found under its mount id in the result's mount map, which
         * fromSearchHit needs in order to read permissions.
         */
        public static List<FFile> fromSearch(SearchResult searchResult) {
            List<FFile> files = new ArrayList<FFile>();

            for (SearchResult.SearchHit hit : searchResult.hits) {
                files.add(FFile.fromSearchHit(hit, searchResult.mounts.get(hit.mountId)));
            }

            return files;
        }

        /**
         * cachedUri and cached unbox size and mtime, so both must be non-null. Mount id, path,
         * size, mtime and the optional thumbnail size together select the cache entry.
         */
        public Uri cachedUri(ABradalinApp app, Files.DownloadOptions options) throws Exception {
            return Uri.fromFile(app.cache().getFile(
                    this.mountId, this.path, this.size.longValue(), this.mtime.longValue(),
                    options != null ? options.thumbnailSize : null));
        }

        /**
         * Passes size and mtime boxed; a null options means no thumbnail size.
         */
        public InputStream cachedIfExists(ABradalinApp app, Files.DownloadOptions options) throws Exception {
            return app.cache().getIfExists(
                    this.mountId, this.path, this.size, this.mtime,
                    options != null ? options.thumbnailSize : null);
        }

        public InputStream cached(ABradalinApp app, Files.DownloadOptions options) throws Exception {
            return app.cache().get(
                    this.mountId, this.path, this.size.longValue(), this.mtime.longValue(),
                    options != null ? options.thumbnailSize : null);
        }

        /**
         * Skips the cache and opens the download stream through the API for this entry's mount and
         * path.
         */
        public InputStream download(ABradalinApp app, Files.DownloadOptions options) throws Exception {
            return app.api().mounts().mount(this.mountId).files().download(this.path, options).downloadStream;
        }

        /**
         * Two entries are equal when path, mount id, size and mtime all match, so an entry whose
         * size or mtime changed differs from its older copy; name and flags are ignored.
         */
        @Override
        public boolean equals(Object other) {
            if (other == null) {
                return false;
            }

            if (!(other instanceof FFile)) {
                return false;
            }

            FFile otherFile = (FFile)other;

            if (other == null || !(other instanceof FFile)) {
                return false;
            }

            return (otherFile.path.equals(this.path) &&
                    otherFile.mountId.equals(this.mountId) &&
                    Objects.equals(otherFile.size, this.size) &&
                    Objects.equals(otherFile.mtime, this.mtime));
        }

        @Override
        public String toString() {
            return this.mountId + ":" + this.path;
        }

        /**
         * Hashes the mountId:path string; entries that are equal share mount id and path, so they
         * also share a hash.
         */
        @Override
        public int hashCode() {
            return this.toString().hashCode();
        }
    }

    /**
     * Describes where a listing is: an id, a display name, an icon, quota figures and resource ids
     * for the empty and error views. Equality and the hash use only the id.
     */
    public static class FLocation implements Serializable {
        private static final long serialVersionUID = 1L;

        public String id;
        public String name;
        public int icon;

        public boolean almostOverQuota = false;
        public boolean overQuota = false;
        public long total = 0;
        public long used = 0;

        public int emptyTextId = 0;
        public int emptyImageId = 0;
        /**
         * The error artwork defaults to the generic image; MountPathFilesProvider.location
         * replaces it per service.
         */
        public int errorImageId = R.drawable.empty_folder_error_bradalin;

        public String toString() {
            return id;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;

            if (o == null || getClass() != o.getClass()) return false;

            FLocation fLocation = (FLocation) o;

            return Objects.equals(id, fLocation.id);
        }

        @Override
        public int hashCode() {
            return Objects.hash(id);
        }
    }

    /**
     * One snapshot of a listing: the provider that produced it, its location, the folder's own
     * entry and the folder's entries.
     */
    public static class FilesData implements Serializable {
        private static final long serialVersionUID = 1L;

        public FilesProvider provider;
        public FLocation location;
        public FFile here;
        /**
         * Transient, so a deserialized FilesData has a null list; only provider, location, here
         * and scrollPos survive serialization.
         */
        public transient List<FFile> files;
        public int scrollPos = 0;

        /**
         * Empty snapshot for provider, with its current location, no folder entry and an empty
         * mutable list.
         */
        public FilesData(FilesProvider provider) {
            this.provider = provider;
            this.location = provider.location();
            this.here = null;
            this.files = new ArrayList<FFile>();
            this.scrollPos = 0;
        }

        /**
         * Stores files as given without copying, so add and remove change the caller's list too.
         */
        public FilesData(FilesProvider provider, FLocation location, FFile here, List<FFile> files) {
            this.provider = provider;
            this.location = location;
            this.here = here;
            this.files = files;
            this.scrollPos = 0;
        }

        /**
         * Inserts at position, shifting later entries, then invalidates MetadataCache for the new
         * entry's mount and path; a position outside 0 to size throws IndexOutOfBoundsException.
         */
        public void add(BradalinApp app, int position, FFile file) {
            this.files.add(position, file);

            MetadataCache.getInstance(app).invalidate(file.mountId, file.path);
        }

        /**
         * Reads the entry before removing it, so its mount and path are still at hand for the
         * invalidate call; a null entry at that position is removed without invalidating.
         */
        public void remove(BradalinApp app, int position) {
            FFile file = this.files.get(position);

            this.files.remove(position);

            if (file != null) {
                MetadataCache.getInstance(app).invalidate(file.mountId, file.path);
            }
        }
    }

    /**
     * Receives the snapshots and failures a provider's get produces after it has returned.
     */
    public static interface UpdateCallback {
        public abstract void onUpdate(FilesData data);
        public abstract void onError(Exception e);
    }
}
