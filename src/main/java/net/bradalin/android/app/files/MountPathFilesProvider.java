/*
 * Lists one folder on one mount. get asks MetadataCache for the folder's Bundle and turns it into
 * the folder's own entry plus one entry per file, passing this provider to the factories so the
 * entries carry its permissions. The public constructor reads id, name, icon, permissions and
 * quota from a Mounts.Mount. child copies all of that through the copy constructor and changes
 * only the path, so descending needs no mount record. location() exposes the quota figures and
 * picks the empty and error artwork by the mount's icon.
 */
package net.bradalin.android.app.files;

import java.io.Serializable;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.app.saf.MetadataCache;
import net.bradalin.android.app.util.BradalinFileIconCache;
import net.bradalin.api.rest.v2.data.Bundle;
import net.bradalin.api.rest.v2.data.Mounts;
import net.bradalin.api.rest.v2.data.Permissions;
import net.bradalin.app.R;

public class MountPathFilesProvider extends FilesProvider.BaseFilesProvider implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * These public fields are read directly by FFile.fromBundleFile and fromEventStreamMessage.
     */
    public String mountId;
    public String name;
    public String path;
    public int icon;

    public boolean permWrite = false;
    public boolean permReceive = false;
    public boolean permLink = false;
    public boolean permMount;

    public boolean almostOverQuota;
    public boolean overQuota;
    public long total;
    public long used;

    /**
     * A null permission map leaves all four flags false, and missing quota values become 0 or
     * false.
     */
    public MountPathFilesProvider(Mounts.Mount mount, String path) {
        // The icon comes from BradalinFileIconCache for this mount; location() later compares it
        // with the service icons to choose artwork.
        this(mount.id, mount.name, path, BradalinFileIconCache.getSmallIconForMount(mount));

        if (mount.permissions != null) {
            permWrite = Boolean.TRUE.equals(mount.permissions.get(Permissions.P.WRITE.toString()));
            permLink = Boolean.TRUE.equals(mount.permissions.get(Permissions.P.CREATE_LINK.toString()));
            permReceive = Boolean.TRUE.equals(mount.permissions.get(Permissions.P.CREATE_RECEIVER.toString()));
            permMount = Boolean.TRUE.equals(mount.permissions.get(Permissions.P.MOUNT.toString()));
        }

        this.total = mount.spaceTotal != null ? mount.spaceTotal : 0;
        this.used = mount.spaceUsed != null ? mount.spaceUsed : 0;
        this.overQuota = mount.overQuota != null ? mount.overQuota : false;
        this.almostOverQuota = mount.almostOverQuota != null ? mount.almostOverQuota : false;
    }

    private MountPathFilesProvider(String mountId, String name, String path, int icon) {
        this.name = name;
        this.mountId = mountId;
        this.path = path;
        this.icon = icon;

        this.permWrite = false;
        this.permReceive = false;
        this.permLink = false;
    }

    /**
     * Copy used by child: name, mount, icon, permissions and quota all carry over, and child then
     * replaces the path.
     */
    private MountPathFilesProvider(MountPathFilesProvider other) {
        this.name = other.name;
        this.mountId = other.mountId;
        this.path = other.path;
        this.icon = other.icon;

        this.permWrite = other.permWrite;
        this.permLink = other.permLink;
        this.permReceive = other.permReceive;
        this.permMount = other.permMount;

        this.overQuota = other.overQuota;
        this.almostOverQuota = other.almostOverQuota;
        this.total = other.total;
        this.used = other.used;
    }

    @Override
    public FilesProvider.FilesData get(final BradalinApp app, Sorter sorter, final FilesProvider.UpdateCallback cb) {
        // The cache returns its current Bundle, possibly null, and sends later results or failures
        // to this callback, which builds the same snapshot as the synchronous path below.
        Bundle bundle = MetadataCache.getInstance(app).file(this.mountId, this.path, new MetadataCache.UpdateCallback<Bundle>() {
            @Override
            public void onUpdate(Bundle bundle) {
                cb.onUpdate(new FilesProvider.FilesData(MountPathFilesProvider.this,
                        MountPathFilesProvider.this.location(),
                        FilesProvider.FFile.fromBundleFile(MountPathFilesProvider.this.mountId,
                                MountPathFilesProvider.this.path,
                                bundle.file,
                                MountPathFilesProvider.this),
                        FilesProvider.FFile.fromBundle(MountPathFilesProvider.this.mountId,
                                MountPathFilesProvider.this.path,
                                bundle,
                                MountPathFilesProvider.this)));
            }

            @Override
            public void onError(Exception e) {
                cb.onError(e);
            }
        });

        // Nothing cached yet: return null and let cb deliver the listing.
        if (bundle == null) {
            return null;
        };

        // bundle.file describes the folder itself and becomes here at this provider's path, while
        // bundle.files become the entries.
        return new FilesProvider.FilesData(this, location(),
                FilesProvider.FFile.fromBundleFile(this.mountId, this.path, bundle.file, this),
                FilesProvider.FFile.fromBundle(this.mountId, this.path, bundle, this));
    }

    @Override
    public FilesProvider.FLocation location() {
        FilesProvider.FLocation location = new FilesProvider.FLocation();

        // Same string as toString, so providers at the same mount and path yield equal locations.
        location.id = this.mountId + ":" + this.path;
        location.name = this.name;
        location.icon = this.icon;

        location.almostOverQuota = this.almostOverQuota;
        location.overQuota = this.overQuota;
        location.total = this.total;
        location.used = this.used;

        // Pick empty/error artwork matching the mount's backing service.
        if (this.icon == R.drawable.ic_bar_dropbox) {
            location.emptyImageId = R.drawable.empty_folder_dropbox;
            location.errorImageId = R.drawable.empty_folder_error_dropbox;
        } else if (this.icon == R.drawable.ic_bar_amazon) {
            location.emptyImageId = R.drawable.empty_folder_amazon;
            location.errorImageId = R.drawable.empty_folder_error_amazon;
        } else if (this.icon == R.drawable.ic_bar_google_drive) {
            location.emptyImageId = R.drawable.empty_folder_googledrive;
            location.errorImageId = R.drawable.empty_folder_error_googledrive;
        } else if (this.icon == R.drawable.ic_bar_onedrive) {
            location.emptyImageId = R.drawable.empty_folder_onedrive;
            location.errorImageId = R.drawable.empty_folder_error_onedrive;
        } else {
            location.emptyImageId = R.drawable.empty_folder_bradalin;
            location.errorImageId = R.drawable.empty_folder_error_bradalin;
        }


        location.emptyTextId = R.string.empty_files;

        return location;
    }

    @Override
    public FilesProvider child(FFile file) {
        // Only directories on this same mount can be opened; any other entry throws
        // IllegalArgumentException.
        if (!file.isDir) {
            throw new IllegalArgumentException("File is not a directory.");
        }

        if (!file.mountId.equals(this.mountId)) {
            throw new IllegalArgumentException("File belongs to another mount.");
        }

        // For example, a provider at "/" opening an entry at "/docs" returns a copy with the same
        // mount, icon, permissions and quota and the path "/docs".
        MountPathFilesProvider fp = new MountPathFilesProvider(this);
        fp.path = file.path;

        return fp;
    }

    /**
     * Matches location().id, mountId:path.
     */
    public String toString() {
        return this.mountId + ":" + this.path;
    }
}
