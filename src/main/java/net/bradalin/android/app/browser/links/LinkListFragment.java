/*
 * Shows the user's links and receivers from the REST API in one RecyclerView, with two tabs that
 * switch which list the adapter reads. ListLinksTask fetches both kinds in the background, splits
 * them by type into the links and receivers lists and sorts each by name. The field current points
 * at whichever list is on screen, and the adapter, row binding and click handlers all read items
 * through it. Edits from LinkEditDialogFragment and deletions from RemoveLinkTask find the
 * affected item by id and notify the adapter only when its list is the one shown. Tapping a row
 * opens the browser at that link's parent folder.
 */
package net.bradalin.android.app.browser.links;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.bradalin.android.app.browser.AbstractListFragment;
import net.bradalin.android.app.browser.BrowserActivity;
import net.bradalin.android.app.files.FilesProvider;
import net.bradalin.android.app.util.SlidingItem;
import net.bradalin.android.app.util.SlidingItemAnimator;
import net.bradalin.android.app.util.SlidingItemGestureHandler;
import net.bradalin.android.foundation.util.BradalinActivity;
import net.bradalin.android.foundation.util.BradalinContextTask;
import net.bradalin.android.foundation.util.PathUtils;
import net.bradalin.api.rest.v2.data.BaseLink;
import net.bradalin.api.rest.v2.data.Links;
import net.bradalin.api.rest.v2.data.Mounts;
import net.bradalin.api.rest.v2.data.Receivers;
import net.bradalin.app.R;

/**
 * Fragment listing links and receivers; it is also the callback target handed to
 * LinkEditDialogFragment, so edits made there update these lists directly.
 */
public class LinkListFragment extends AbstractListFragment implements
    LinkEditDialogFragment.LinkEditCallbacks {
    /**
     * Argument key for the serialized Mounts that onCreate reads. The fragment's arguments must
     * carry it, because getMount searches these mounts for names and browse targets.
     */
    public static final String ARG_MOUNTS = LinkListFragment.class.getName()
            + ".ARG_MOUNTS";
    private static final String TAG = LinkListFragment.class.getCanonicalName();

    // -----------------------------------------------------------------------------------------
    // Member variables:
    // -----------------------------------------------------------------------------------------

    private Comparator<BaseLink> linkComparator = new Comparator<BaseLink>() {
        @Override
        public int compare(BaseLink lhs, BaseLink rhs) {
            // String.compareTo is case-sensitive, so for example "Zeta" sorts before "alpha"; a
            // null name on the left side throws.
            return lhs.name.compareTo(rhs.name);
        }
    };

    /**
     * Holds only Links.Link items, while receivers holds every other BaseLink. Both lists are
     * created once in onCreate and afterwards only cleared and refilled, so the identity checks
     * against current stay valid.
     */
    ArrayList<BaseLink> links;
    ArrayList<BaseLink> receivers;
    Mounts mounts;
    /**
     * links is still null when this initializer runs, so current holds null until onCreate sets it
     * to the new links list.
     */
    ArrayList<BaseLink> current = links;
    protected SlidingItemGestureHandler listGestureHandler;

    // -----------------------------------------------------------------------------------------
    // Constructors:
    // -----------------------------------------------------------------------------------------

    public LinkListFragment() {
        // Layout and empty-state resources; displayList and the list task pass the two empty-state
        // ids to emptySign.
        layoutId = R.layout.frag_link_list;
        emptyStringId = R.string.empty_links;
        emptyDrawableId = R.drawable.empty_links;
    }

    // -----------------------------------------------------------------------------------------
    // LinkEditDialogFragment.LinkEditCallbacks
    // -----------------------------------------------------------------------------------------

    @Override
    public void onLinkChanged(BaseLink link, FilesProvider.FFile mount) {
        // The runtime type picks the list, and the item is matched by id rather than by reference.
        // For example, if links has ids [a, b] and the edited link has id b, position 1 is
        // replaced.
        if (link instanceof net.bradalin.api.rest.v2.data.Links.Link) {
            int pos = linkIndex(link, links);
            if (pos >= 0) {
                links.set(pos, link);
                if (current == links) {
                    // Notifying only when this list is on screen keeps adapter positions
                    // consistent with the list it reads. A hidden list is refreshed in full by
                    // displayList when its tab is selected.
                    adapter.notifyItemChanged(pos);
                }
            }
        } else {
            int pos = linkIndex(link, receivers);
            if (pos >= 0) {
                receivers.set(pos, link);
                if (current == receivers) {
                    adapter.notifyItemChanged(pos);
                }
            }
        }
    }

    /**
     * Intentionally empty: changes are already applied through onLinkChanged.
     */
    @Override
    public void onLinkEditDone(BaseLink link, FilesProvider.FFile mount) {
    }

    @Override
    public void onLinkRemoved(BaseLink link, FilesProvider.FFile mount) {
        // Also reached from RemoveLinkTask.onSuccess with a null mount. If the id is no longer
        // present, for example after a reload, nothing changes.
        if (link instanceof net.bradalin.api.rest.v2.data.Links.Link) {
            int pos = linkIndex(link, links);
            if (pos >= 0) {
                links.remove(pos);
                if (current == links) {
                    adapter.notifyItemRemoved(pos);
                }
            }
        } else {
            int pos = linkIndex(link, receivers);
            if (pos >= 0) {
                receivers.remove(pos);
                if (current == receivers) {
                    adapter.notifyItemRemoved(pos);
                }
            }
        }
    }

    /**
     * Linear scan returning the first position whose id equals file.id, or -1 for an empty list or
     * no match. With ids [a, b, c] and file.id c, it returns 2.
     */
    private int linkIndex(BaseLink file, List<BaseLink> list) {
        int pos = 0;
        for (BaseLink link : list) {
            if (link.id.equals(file.id)) {
                return pos;
            }
            pos++;
        }
        return -1;
    }

    private void removeLink(BaseLink link) {
        // The link is the task's single argument; RemoveLinkTask.doWork reads it as args[0].
        tasks().add(new RemoveLinkTask(this)).execute(link);
    }

    // -----------------------------------------------------------------------------------------
    // Internal methods:
    // -----------------------------------------------------------------------------------------

    private void listLinks() {
        tasks.add(new LinkListFragment.ListLinksTask(this)).execute();
    }

    @Override
    protected void list() {
        // Reloading from the base class refetches both lists at once.
        listLinks();
    }

    private Mounts.Mount getMount(String mountId) {
        // Linear search by id; a null result makes the row click do nothing and makes getMountName
        // return "".
        for (Mounts.Mount mount : mounts.mounts) {
            if (mount.id.equals(mountId)) {
                return mount;
            }
        }
        return null;
    }

    private String getMountName(String mountId) {
        Mounts.Mount mount = getMount(mountId);
        return mount != null ? mount.name : "";
    }

    private void displayList(ArrayList<BaseLink> list) {
        // Returning early when the list is already shown avoids a needless full refresh.
        if (list == current) {
            return;
        }
        current = list;
        // A full refresh is needed because every position now refers to a different list.
        adapter.notifyDataSetChanged();
        if (adapter.getItemCount() == 0) {
            emptySign.show(emptyDrawableId, emptyStringId);
        } else {
            emptySign.hide();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        links = new ArrayList<>();
        receivers = new ArrayList<>();
        // Starts on links to match tab position 0.
        current = links;
        adapter = new LinkListAdapter();
        // getArguments() is null when no arguments were set, so the fragment must be created with
        // ARG_MOUNTS.
        mounts = (Mounts) getArguments().getSerializable(ARG_MOUNTS);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // listView exists only after super.onCreateView, so the gesture handler must be attached
        // after that call.
        listGestureHandler = new SlidingItemGestureHandler(listView);
        listGestureHandler.start();
        TabLayout tabs = view.findViewById(R.id.tabs);
        tabs.addOnTabSelectedListener(new TabLayout.BaseOnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Position 0 shows links and position 1 shows receivers; any other position is
                // ignored.
                switch (tab.getPosition()) {
                    case 0:
                        displayList(links);
                        break;
                    case 1:
                        displayList(receivers);
                        break;
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        return view;
    }

    private static class ListLinksTask extends BradalinContextTask<LinkListFragment, Void, List<BaseLink>> {
        public ListLinksTask(LinkListFragment context) {
            super(context, (BradalinActivity) context.getActivity());
            // The progress indicator appears only when the shown list is empty, as on the first
            // load; reloads over existing rows run without it.
            this.showProgress = context.current.isEmpty();
        }

        @Override
        protected List<BaseLink> doWork(Void... args) throws Exception {
            LinkListFragment context = contextEx();

            // The two requests run one after the other; an exception from either leaves doWork
            // without a result, so no partial data is applied.
            Links links = context.app().api().links().get();
            Receivers receivers = context.app().api().receivers().get();

            // Both kinds are merged into one result because the task returns a single value;
            // onSuccess separates them again by type.
            ArrayList<BaseLink> res = new ArrayList<>();
            res.addAll(links.links);
            res.addAll(receivers.receivers);

            return res;
        }

        @Override
        protected void onSuccess(List<BaseLink> res) {
            LinkListFragment context = contextEx();

            // Clearing in place, instead of assigning new lists, keeps current pointing at the
            // same object the tabs refer to.
            context.links.clear();
            context.receivers.clear();
            // Drains the list from the front by type: [L1, R1, L2] becomes links [L1, L2] and
            // receivers [R1].
            while (!res.isEmpty()) {
                BaseLink link = res.remove(0);
                if (link instanceof Links.Link) {
                    context.links.add(link);
                } else {
                    context.receivers.add(link);
                }
            }
            Collections.sort(context.links, context.linkComparator);
            Collections.sort(context.receivers, context.linkComparator);
            // Only the visible list decides whether the empty sign is shown.
            if (context.current.isEmpty()) {
                context.emptySign.show(context.emptyDrawableId, context.emptyStringId);
            } else {
                context.emptySign.hide();
            }
            context.adapter.notifyDataSetChanged();
        }

        @Override
        protected void onError(Exception e) {
            // On failure both lists are emptied, so the view never keeps stale rows after a failed
            // reload.
            Log.w(TAG, "Failed to fetch links and receivers.", e);

            LinkListFragment context = contextEx();
            context.app().toast(context.getActivity(), R.string.links_list_error);

            context.links.clear();
            context.receivers.clear();
            context.adapter.notifyDataSetChanged();
        }
    }

    private static class RemoveLinkTask extends
            BradalinContextTask<LinkListFragment, BaseLink, BaseLink> {

        public RemoveLinkTask(LinkListFragment context) {
            super(context, (BradalinActivity) context.getActivity());
            // A deletion always shows progress, because it is a single blocking server call.
            this.showProgress = true;
        }

        @Override
        protected BaseLink doWork(BaseLink... args) throws Exception {
            LinkListFragment context = contextEx();
            // The type selects the endpoint, links or receivers, under the item's own mount id.
            if (args[0] instanceof net.bradalin.api.rest.v2.data.Links.Link) {
                context.app()
                        .api()
                        .mounts()
                        .mount(args[0].mountId)
                        .links()
                        .link(args[0].id)
                        .delete();
            } else {
                context.app()
                        .api()
                        .mounts()
                        .mount(args[0].mountId)
                        .receivers()
                        .receiver(args[0].id)
                        .delete();
            }
            // The argument is passed through so that onSuccess knows which item to remove locally.
            return args[0];
        }

        @Override
        protected void onSuccess(BaseLink link) {
            LinkListFragment context = contextEx();
            // The local list changes only after the server delete succeeds, reusing the same
            // removal path as the edit dialog.
            context.onLinkRemoved(link, null);
        }

        @Override
        protected void onError(Exception e) {
            LinkListFragment context = contextEx();
            // On failure the list is left untouched and only a toast is shown.
            context.app().toast(context.getContext(),
                    R.string.links_list_delete_error);
        }
    }

    private int getIconForLink(BaseLink link) {
        return (link instanceof net.bradalin.api.rest.v2.data.Links.Link) ? R.drawable.ic_list_link
                : R.drawable.ic_list_receiver;
    }

    private String formatLinkLocation(BaseLink link) {
        // The mount name and path are joined with no separator: "Home" with "/docs/a.txt" gives
        // "Home/docs/a.txt". An unknown mount gives just the path.
        return getMountName(link.mountId) + link.path;
    }

    // -----------------------------------------------------------------------------------------
    // LinkListAdapter
    // -----------------------------------------------------------------------------------------

    protected class LinkListAdapter extends
            RecyclerView.Adapter<LinkViewHolder> {
        @Override
        public LinkViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            // attachToRoot is false because RecyclerView adds item views itself.
            View view = inflater.inflate(R.layout.item_link, parent, false);
            return new LinkViewHolder(view);
        }

        @Override
        public void onBindViewHolder(LinkViewHolder holder, int position) {
            // The holder reads its item from current at its own adapter position.
            holder.bind();
        }

        @Override
        public int getItemCount() {
            return current.size();
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public long getItemId(int position) {
            // Ids come from the item's hashCode, so two items with equal hashes share an id.
            return current.get(position).hashCode();
        }
    }

    // -----------------------------------------------------------------------------------------
    // LinkViewHolder
    // -----------------------------------------------------------------------------------------

    protected class LinkViewHolder extends RecyclerView.ViewHolder
            implements SlidingItem {
        ImageView icon;
        TextView name;
        TextView extra;
        ImageButton edit, ldel, rdel;

        SlidingItemAnimator slideDecor;

        public LinkViewHolder(View view) {
            super(view);

            this.icon = view.findViewById(R.id.icon);
            this.name = view.findViewById(R.id.name);
            this.extra = view.findViewById(R.id.extra);
            this.ldel = view.findViewById(R.id.delete_l);
            this.rdel = view.findViewById(R.id.delete_r);
            this.edit = view.findViewById(R.id.edit);

            edit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each click handler looks up the item by getAdapterPosition at click time,
                    // not at bind time, so it follows items inserted or removed since binding.
                    LinkEditDialogFragment dialog =
                            LinkEditDialogFragment.create(current.get(getAdapterPosition()),
                                    LinkListFragment.this);
                    showDialog(dialog, LinkEditDialogFragment.TAG);
                }
            });
            ldel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The left and right delete buttons, one for each slide direction, trigger the
                    // same removal.
                    removeLink(current.get(getAdapterPosition()));
                }
            });
            rdel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    removeLink(current.get(getAdapterPosition()));
                }
            });
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The row is ignored when the fragment has no activity or the link's mount is
                    // missing from the loaded mounts.
                    BaseLink link = current.get(getAdapterPosition());
                    Mounts.Mount mount = getMount(link.mountId);
                    BrowserActivity activity = (BrowserActivity) getActivity();

                    if (activity == null || mount == null) {
                        return;
                    }

                    // Opens the link's parent folder and passes its last path segment, presumably
                    // so that entry can be selected.
                    activity.browse(
                        mount,
                        PathUtils.parent(link.path),
                        PathUtils.last(link.path),
                        null,
                        null
                    );
                }
            });

            // Without an activity at construction, slideDecor stays null, and getSlideControls
            // returns null.
            if (getActivity() != null) {
                slideDecor = new SlidingItemAnimator(getActivity(), view);
            }
        }

        @Override
        public SlidingItemAnimator getSlideControls() {
            return slideDecor;
        }

        public void bind() {
            // When detached from the activity, binding is skipped and the row keeps its previous
            // content.
            if (getActivity() == null) {
                return;
            }
            BaseLink link = current.get(getAdapterPosition());
            icon.setImageResource(getIconForLink(link));
            name.setText(link.name);
            extra.setText(formatLinkLocation(link));
            slideDecor.bind();
        }

        @Override
        public boolean isSwipeAllowed() {
            // Every row may be swiped to reveal its delete buttons.
            return true;
        }
    }
}
