/*
 * Builds the rows of the main mount list from the cached root metadata. Device mounts come first,
 * then the shared row and the bookmarks header, with its children when it is stored as open.
 * Recent and deleted files follow in every case. The rows that need the mounts, and the one-time
 * intro dialog, are added only when root and its mounts are present. Row clicks are forwarded to
 * the host activity through OnExtendedMountListItemClicked, together with the row's icon and title
 * views.
 */
package net.bradalin.android.app.browser.mounts;

import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.bradalin.android.app.intro.MediaUploadIntroDialogFragment;
import net.bradalin.android.app.saf.MetadataCache;
import net.bradalin.android.app.settings.SettingsActivity;
import net.bradalin.api.rest.v2.data.Bookmarks;
import net.bradalin.api.rest.v2.data.Mounts;
import net.bradalin.app.R;

/**
 * The main screen's list: the mounts, what is shared with the user and the bookmarks, then
 * recent files, deleted files, jobs, links, connecting another cloud, and the settings. On the
 * first run with the mounts known it offers the media upload intro.
 */
public class MainMountListFragment extends BaseMountListFragment {
    /**
     * The host activity must implement these callbacks; extended() casts to this interface, so a
     * host without it fails with ClassCastException on the first click.
     */
    public interface OnExtendedMountListItemClicked {
        void deleted(ImageView iv, TextView tv);

        void recent(ImageView iv, TextView tv);

        void jobs(Mounts mounts, ImageView iv, TextView tv);

        void links(Mounts mounts, ImageView iv, TextView tv);

        void connect(String cloud, String origin);
    }

    /** The clouds another account of which can be connected, as display name and origin. */
    private static final int[] CLOUD_NAMES = {R.string.cloud_dropbox, R.string.cloud_googledrive, R.string.cloud_onedrive};
    /**
     * Entry i of CLOUD_NAMES, CLOUD_ORIGINS and CLOUD_ICONS describes one cloud, so the three
     * arrays must keep the same length and order; list() loops over CLOUD_ORIGINS.length and uses
     * the same index for the other two.
     */
    private static final String[] CLOUD_ORIGINS = {"dropbox", "googledrive", "onedrive"};
    private static final int[] CLOUD_ICONS = {R.drawable.ic_list_dropbox, R.drawable.ic_list_google_drive, R.drawable.ic_list_onedrive};

    private OnExtendedMountListItemClicked extended() {
        return (OnExtendedMountListItemClicked) getActivity();
    }

    /** A top-level row with a resource title and icon whose click runs an action. */
    protected abstract class ActionItem extends ResourceMountListItem {
        /**
         * Views of the holder this item was last bound to, which are handed to the click
         * callbacks; they stay null until bind has run.
         */
        ImageView iv;
        TextView tv;

        public ActionItem(int titleId, int iconId) {
            super(titleId, iconId, R.layout.item_mount_list_toplevel);
        }

        @Override
        public void bind(MountListViewHolder holder) {
            super.bind(holder);
            iv = holder.itemView.findViewById(R.id.icon);
            tv = holder.itemView.findViewById(R.id.title);
        }

        @Override
        public int getType() {
            return TYPE_TOPLEVEL;
        }
    }

    protected class CloudItem extends ActionItem {
        final String origin;

        public CloudItem(int titleId, int iconId, String origin) {
            super(titleId, iconId);
            this.origin = origin;
        }

        @Override
        public int getType() {
            // Shown as a child row under the connect-cloud group, not as a top-level row.
            return TYPE_CHILD;
        }

        @Override
        public void onClick() {
            // Passes the display name resolved from titleId, not the resource id, along with the
            // origin key.
            extended().connect(getString(titleId), origin);
        }
    }

    /** Null when the mounts are not known, as after an offline start. */
    @Override
    protected List<MountListItem> list(final MetadataCache.Root root) {
        final List<MountListItem> list = new ArrayList<>();

        if (root != null && root.mounts != null) {
            List<DeviceItem> devices = new ArrayList<>();
            for (Mounts.Mount mount : root.mounts.mounts) {
                // Only mounts of type "device" get a row here; for example, types device, device
                // and other give two DeviceItems, which are sorted before they are added.
                if (mount.type.equals("device")) {
                    devices.add(new DeviceItem(mount));
                }
            }
            Collections.sort(devices, new DeviceItemComparator());
            list.addAll(devices);
        }

        list.add(new SharedItem());

        if (root != null && root.bookmarks != null && root.bookmarks.bookmarks != null) {
            List<MountListItem> bookmarks = new ArrayList<>();
            for (Bookmarks.Bookmark bookmark : root.bookmarks.bookmarks) {
                // A bookmark whose mount is not among the known mounts is dropped, so the header
                // may have fewer children than root.bookmarks holds.
                Mounts.Mount mount = root.findMount(bookmark.mountId);
                if (mount != null) {
                    bookmarks.add(new BookmarkItem(bookmark, mount));
                }
            }
            BookmarksItem bookmarksItem = new BookmarksItem(bookmarks, list);
            list.add(bookmarksItem);
            // When the stored preference says the group is open, the header is marked expanded and
            // its children are placed right after it.
            if (app().prefs().isBookmarksOpen()) {
                bookmarksItem.expanded = true;
                list.addAll(bookmarks);
            }
        }

        list.add(new ActionItem(R.string.list_recent_files, R.drawable.ic_bar_schedule) {
            @Override
            public void onClick() {
                extended().recent(iv, tv);
            }
        });
        list.add(new ActionItem(R.string.list_deleted_files, R.drawable.ic_action_delete) {
            @Override
            public void onClick() {
                extended().deleted(iv, tv);
            }
        });

        // Jobs, links, connect-cloud, settings and the intro dialog need the mounts, so they are
        // left out when root or its mounts are missing; the anonymous rows below capture root and
        // read root.mounts when clicked.
        if (root != null && root.mounts != null) {
            list.add(new ActionItem(R.string.list_jobs, R.drawable.ic_list_jobs) {
                @Override
                public void onClick() {
                    extended().jobs(root.mounts, iv, tv);
                }
            });
            list.add(new ActionItem(R.string.list_links, R.drawable.ic_list_link) {
                @Override
                public void onClick() {
                    extended().links(root.mounts, iv, tv);
                }
            });

            List<MountListItem> clouds = new ArrayList<>();
            for (int i = 0; i < CLOUD_ORIGINS.length; i++) {
                clouds.add(new CloudItem(CLOUD_NAMES[i], CLOUD_ICONS[i], CLOUD_ORIGINS[i]));
            }
            list.add(new ExpandableItem(R.string.list_connect_cloud, R.drawable.ic_list_places, clouds, list) {
            });

            list.add(new ActionItem(R.string.settings_title, R.drawable.ic_bar_more) {
                @Override
                public void onClick() {
                    SettingsActivity.start(getActivity(), root.mounts, root.cfg);
                }
            });

            // The first-run flag is cleared before the dialog is shown, so it is offered only
            // once; the tag lookup stops a rebuild of the list from adding a second copy while one
            // is still attached.
            if (app().prefs().isFirstTimer() && getParentFragmentManager().findFragmentByTag(MediaUploadIntroDialogFragment.TAG) == null) {
                app().prefs().setFirstTimer(false);
                showDialog(MediaUploadIntroDialogFragment.create(root.mounts, root.cfg), MediaUploadIntroDialogFragment.TAG);
            }
        }

        return list;
    }
}
