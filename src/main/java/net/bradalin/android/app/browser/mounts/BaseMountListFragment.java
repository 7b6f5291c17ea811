/*
 * A RecyclerView fragment that shows mount rows: top-level entries, expandable groups and their
 * child rows, all built by a subclass from cached mount metadata. onStart calls listMounts, which
 * applies any cached root at once and registers a callback whose updates and errors are posted to
 * the main thread. setRoot rebuilds the shared items list through the abstract list method and
 * refreshes the adapter. Each row object binds its own views and handles its own taps, forwarding
 * browse or shared requests to the host activity, which must implement OnMountListItemClicked. The
 * root is saved in the instance state and rebuilt into rows in onCreate.
 */
package net.bradalin.android.app.browser.mounts;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import jp.wasabeef.recyclerview.animators.FlipInRightYAnimator;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.app.files.FilesProvider;
import net.bradalin.android.app.saf.MetadataCache;
import net.bradalin.android.app.util.BradalinFileIconCache;
import net.bradalin.android.foundation.util.ApiErrors;
import net.bradalin.android.foundation.util.BradalinActivity;
import net.bradalin.android.foundation.util.BradalinFragment;
import net.bradalin.api.rest.v2.data.Bookmarks;
import net.bradalin.api.rest.v2.data.Mounts;
import net.bradalin.app.R;

public abstract class BaseMountListFragment extends BradalinFragment<BradalinApp> {

    private static final String TAG = BaseMountListFragment.class.getName();

    /**
     * Host callbacks for taps on a row; the tapped row's icon and title views are passed along
     * with the target.
     */
    public interface OnMountListItemClicked {
        public void browse(FilesProvider files, ImageView iv, TextView tv);
        public void browse(Mounts.Mount mount, ImageView iv, TextView tv);

        public void browse(Mounts.Mount mount, String filesPath, ImageView iv, TextView tv);
        public void shared(ImageView iv, TextView tv);
    }

    /**
     * Optional host callbacks, fired from onStart and onStop only when the activity implements
     * this interface.
     */
    public interface OnMountListShow {
        public void onMountListShow();
        public void onMountListHide();
    }

    /**
     * One row of the list; getType must return one of the TYPE constants, because
     * onCreateViewHolder throws IllegalArgumentException for any other value.
     */
    protected interface MountListItem {
        public void onClick();
        public void bind(MountListViewHolder holder);
        public int getType();
    }

    /**
     * View types; onCreateViewHolder maps each one to its own row layout.
     */
    protected static final int TYPE_TOPLEVEL = 0;
    protected static final int TYPE_EXPANDABLE = 1;
    protected static final int TYPE_CHILD = 2;

    /**
     * Row whose title and icon come from resource ids; the layout actually inflated is chosen by
     * the adapter from getType.
     */
    protected abstract class ResourceMountListItem implements MountListItem {

        int titleId;
        int iconId;
        int layoutId;

        public ResourceMountListItem(int titleId, int iconId, int layoutId) {
            this.titleId = titleId;
            this.iconId = iconId;
            this.layoutId = layoutId;
        }

        /**
         * Expects the bound layout to contain views with the ids icon and title.
         */
        public void bind(MountListViewHolder holder) {
            View v = holder.itemView;

            ImageView icon = v.findViewById(R.id.icon);
            icon.setImageResource(iconId);

            TextView title = v.findViewById(R.id.title);
            title.setText(titleId);
        }
    }

    /**
     * Group row that starts collapsed, inserts its children into peers right after itself when
     * expanded and removes them when collapsed.
     */
    protected abstract class ExpandableItem extends ResourceMountListItem {

        boolean expanded;
        List<MountListItem> children;
        List<MountListItem> peers;

        public ExpandableItem(int titleId, int iconId, List<MountListItem> children, List<MountListItem> peers) {
            super(titleId, iconId, R.layout.item_mount_list_expandable);

            this.children = children;
            this.peers = peers;
            this.expanded = false;
        }

        public void setExpanded(boolean newExpanded) {
            expanded = newExpanded;

            // Finds this row in peers by identity (==, not equals); if it is absent, the flag
            // still changes but no list is touched.
            int found = -1;

            int pos = 0;
            for (MountListItem i : peers) {
                if (i == this) {
                    found = pos;
                    break;
                }
                pos += 1;
            }

            if (found == -1) {
                return;
            }

            // children are placed directly after this item
            if (expanded) {
                // Example: a group at position 2 with 3 children puts them at positions 3 to 5,
                // and every later row moves down by 3.
                peers.addAll(found + 1, children);
            } else {
                // removeAll drops every element of peers that matches a child, wherever it sits;
                // the removal notice below assumes they sat right after this row, as the insert
                // placed them.
                peers.removeAll(children);
            }

            // Adapter notices go out only when peers is the very list the adapter reads; any other
            // list is changed without a redraw.
            if (peers == items) {
                // The tapped row shows its new state too.
                adapter.notifyItemChanged(found);
                if (expanded) {
                    adapter.notifyItemRangeInserted(found + 1, children.size());
                } else {
                    adapter.notifyItemRangeRemoved(found + 1, children.size());
                }
            }
        }

        public void onClick() {
            setExpanded(!expanded);
        }

        public void bind(MountListViewHolder holder) {
            super.bind(holder);
            ImageView expand = holder.itemView.findViewById(R.id.expand);
            // The arrow reflects the current state; notifyItemChanged in setExpanded rebinds this
            // row so the arrow flips.
            if (!expanded) {
                expand.setImageResource(R.drawable.ic_list_arrow_drop_down);
            } else {
                expand.setImageResource(R.drawable.ic_list_arrow_drop_up);
            }
        }

        public int getType() {
            return TYPE_EXPANDABLE;
        }
    }

    /**
     * Top-level row whose tap goes to the host's shared callback; iv and tv are captured on bind
     * and stay null until the first bind.
     */
    protected class SharedItem extends ResourceMountListItem {

        ImageView iv;
        TextView tv;

        public SharedItem() {
            super(R.string.list_shared, R.drawable.ic_list_share, R.layout.item_mount_list_toplevel);
        }

        public void onClick() {
            onMountListItemClicked.shared(iv, tv);
        }

        public void bind(MountListViewHolder holder) {
            super.bind(holder);

            View v = holder.itemView;

            iv = v.findViewById(R.id.icon);
            tv = v.findViewById(R.id.title);
        }

        public int getType() {
            return TYPE_TOPLEVEL;
        }
    }

    /**
     * Top-level row for one mount, with its icon looked up from the mount by the icon cache.
     */
    protected class DeviceItem implements MountListItem {

        Mounts.Mount mount;

        ImageView iv;
        TextView tv;

        public DeviceItem(Mounts.Mount mount) {
            this.mount = mount;
        }

        public void bind(MountListViewHolder holder) {
            View v = holder.itemView;

            iv = v.findViewById(R.id.icon);
            iv.setImageResource(BradalinFileIconCache.getIconForMount(mount));

            tv = v.findViewById(R.id.title);
            tv.setText(mount.name);
        }

        public void onClick() {
            onMountListItemClicked.browse(mount, iv, tv);
        }

        public int getType() {
            return TYPE_TOPLEVEL;
        }
    }

    /**
     * Bookmarks group that also stores its open state in the app preferences on each tap.
     */
    protected class BookmarksItem extends ExpandableItem {

        public BookmarksItem(List<MountListItem> children, List<MountListItem> peers) {
            super(R.string.list_bookmarks, R.drawable.ic_list_bookmark, children, peers);
        }

        @Override
        public void onClick() {
            super.onClick();
            // Runs after super.onClick, so expanded already holds the toggled value that gets
            // stored.
            app().prefs().setBookmarksOpen(expanded);
        }
    }

    /**
     * Child row that asks the host to browse the bookmark's path inside its mount.
     */
    protected class BookmarkItem implements MountListItem {

        Bookmarks.Bookmark bookmark;
        Mounts.Mount mount;

        ImageView iv;
        TextView tv;

        public BookmarkItem(Bookmarks.Bookmark bookmark, Mounts.Mount mount) {
            this.bookmark = bookmark;
            this.mount = mount;
        }

        public void bind(MountListViewHolder holder) {
            View v = holder.itemView;

            iv = v.findViewById(R.id.icon);
            iv.setImageResource(R.drawable.ic_list_folder_open);

            tv = v.findViewById(R.id.title);
            tv.setText(bookmark.name);
        }

        public void onClick() {
            onMountListItemClicked.browse(mount, bookmark.path, iv, tv);
        }

        public int getType() {
            return TYPE_CHILD;
        }
    }

    /**
     * The holder keeps the row last bound to it so a tap reaches that row; taps before any bind
     * are ignored.
     */
    protected class MountListViewHolder
            extends RecyclerView.ViewHolder {

        MountListItem item = null;

        public MountListViewHolder(View view) {
            super(view);

            view.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (item != null) {
                        item.onClick();
                    }
                }
            });
        }

    }

    protected class MountListAdapter
            extends RecyclerView.Adapter<MountListViewHolder> {

        /**
         * Inflates the layout for the view type without attaching it; RecyclerView attaches the
         * view itself.
         */
        public MountListViewHolder onCreateViewHolder(
                ViewGroup parent, int viewType) {

            int layoutId;

            switch (viewType) {
                case TYPE_TOPLEVEL:
                    layoutId = R.layout.item_mount_list_toplevel;
                    break;

                case TYPE_EXPANDABLE:
                    layoutId = R.layout.item_mount_list_expandable;
                    break;

                case TYPE_CHILD:
                    layoutId = R.layout.item_mount_list_child;
                    break;

                default:
                    throw new IllegalArgumentException(
                            "Unknown view type: " + viewType);
            }

            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(layoutId, parent, false);

            return new MountListViewHolder(view);
        }

        @Override
        public void onBindViewHolder(MountListViewHolder holder, int pos) {
            // The item is set before bind so the click listener and the bound views refer to the
            // same row.
            holder.item = items.get(pos);
            holder.item.bind(holder);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public long getItemId(int pos) {
            // Ids come from each row object's hashCode, so an id follows the object rather than
            // its position.
            return items.get(pos).hashCode();
        }

        @Override
        public int getItemViewType(int pos) {
            return items.get(pos).getType();
        }

    }

    /**
     * Orders device rows by origin: origins found in ORIGIN_RANKS sort in array order, any other
     * origin sorts after all of them.
     */
    protected static class DeviceItemComparator implements Comparator<DeviceItem> {

        private final static String[] ORIGIN_RANKS = {
                "hosted",
                "dropbox",
                "googledrive",
                "onedrive",
                "clouddrive",
                "desktop"
        };

        /**
         * Linear scan; for example "dropbox" gets 1, "desktop" 5, and an unlisted origin gets 6,
         * the array length.
         */
        private int toRank(DeviceItem item) {
            int rank = 0;

            while (rank < ORIGIN_RANKS.length) {
                if (item.mount.origin.equals(ORIGIN_RANKS[rank])) {
                    break;
                }

                rank += 1;
            }

            return rank;
        }

        public int compare(DeviceItem a, DeviceItem b) {
            // Ranks lie between 0 and 6, so the difference cannot overflow.
            return toRank(a) - toRank(b);
        }

    }

    /**
     * Created in onCreateView, which runs before onStart, so listMounts and setRoot find it set.
     */
    protected MountListAdapter adapter;

    /**
     * Handler on the main looper; cache callbacks are posted through it before touching the list
     * or adapter.
     */
    protected Handler mainThread;

    /**
     * The single list the adapter reads; setRoot replaces it and expandable rows insert into and
     * remove from it.
     */
    protected List<MountListItem> items;
    protected MetadataCache.Root mountsData;

    /**
     * Taken from the activity in onCreate; the cast throws ClassCastException if the host does not
     * implement the interface.
     */
    private OnMountListItemClicked onMountListItemClicked;

    /**
     * Bundle key prefixed with the class name.
     */
    private static final String STATE_MOUNTS_DATA = BaseMountListFragment.class.getName() + ".STATE_MOUNTS_DATA";

    @Override
    public void onStart() {
        super.onStart();

        FragmentActivity activity = getActivity();

        if (activity instanceof OnMountListShow) {
            ((OnMountListShow) activity).onMountListShow();
        }

        // Runs on each start, so cached data shows at once and a fresh result can arrive through
        // the callback.
        listMounts();
    }

    @Override
    public void onStop() {
        FragmentActivity activity = getActivity();
        // The host is told before super.onStop, while getActivity still returns it.
        if (activity instanceof OnMountListShow) {
            ((OnMountListShow) activity).onMountListHide();
        }

        super.onStop();
    }

    @Override
    public void onResume() {
        // Each resume hides the action bar home icon; the host must be a BradalinActivity or the
        // cast throws.
        super.onResume();

        ((BradalinActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(false);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        // Saving the root lets a recreated fragment rebuild its rows in onCreate without waiting
        // for the cache.
        bundle.putSerializable(STATE_MOUNTS_DATA, mountsData);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mainThread = new Handler(getContext().getMainLooper());

        onMountListItemClicked = (OnMountListItemClicked) getActivity();

        // On recreation, rows are rebuilt from the saved root before any view exists; the adapter
        // reads them once it is created.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(STATE_MOUNTS_DATA)) {
                mountsData = (MetadataCache.Root) savedInstanceState.getSerializable(STATE_MOUNTS_DATA);

                if (mountsData != null) {
                    items = list(mountsData);
                }
            }
        }

        // Keeps items non-null, so getItemCount works even when nothing was saved or the saved
        // root was null.
        if (items == null) {
            items = new ArrayList<>();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout's root view must be a RecyclerView, because it is cast directly.
        RecyclerView lv = (RecyclerView) inflater.inflate(R.layout.frag_mount_list, container, false);

        lv.setLayoutManager(new LinearLayoutManager(getActivity()));

        adapter = new MountListAdapter();

        lv.setItemAnimator(new FlipInRightYAnimator());

        lv.setAdapter(adapter);

        return lv;
    }

    /**
     * A null root is passed on to list, as setRootError does after an IO failure;
     * notifyDataSetChanged redraws every row without per-row animations.
     */
    private void setRoot(MetadataCache.Root root) {
        mountsData = root;

        items = list(mountsData);

        adapter.notifyDataSetChanged();
    }

    public void setRootError(Exception error) {
        // The cause decides the reaction. IO shows the offline notice and clears the root
        // through setRoot(null). UNAUTHORIZED asks the user to sign in again. Anything else is
        // logged and shown as a generic error.
        if (ApiErrors.cause(error) == ApiErrors.IO) {
            app.snack(getActivity(), R.string.files_list_error_offline_only);

            setRoot(null);
        } else if (ApiErrors.cause(error) == ApiErrors.UNAUTHORIZED) {
            app().authRequestAsync(getActivity());
        } else {
            Log.w(TAG, "Failed to fetch mounts.", error);

            app().toast(getActivity(), R.string.list_mounts_error);
        }
    }

    /**
     * A root the cache returns synchronously is applied at once; later updates and errors come
     * through the callback, wrapped in RunWhenAttached and posted to the main thread, where work
     * applies them.
     */
    public void listMounts() {
        MetadataCache.Root cached = MetadataCache.getInstance(app).root(new MetadataCache.UpdateCallback<MetadataCache.Root>() {
            @Override
            public void onUpdate(MetadataCache.Root root) {
                mainThread.post(new RunWhenAttached() {
                    @Override
                    public void work() {
                        setRoot(root);
                    }
                });
            }

            @Override
            public void onError(Exception error) {
                mainThread.post(new RunWhenAttached() {
                    @Override
                    public void work() {
                        setRootError(error);
                    }
                });
            }
        });

        // With nothing cached, the list keeps its current rows until the callback delivers a root
        // or an error.
        if (cached != null) {
            setRoot(cached);
        }
    }

    /**
     * Subclasses build the rows from the root, must accept null after an IO error, and hand each
     * ExpandableItem the returned list as its peers so toggles update the adapter.
     */
    protected abstract List<MountListItem> list(MetadataCache.Root root);

}
