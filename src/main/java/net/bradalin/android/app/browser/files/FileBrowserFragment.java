/*
 * Shows one provider's file listing in a RecyclerView, either as a list or as a two-column grid,
 * and keeps a back stack of the folders shown before. listFiles asks current.provider for data. A
 * result it returns at once is applied directly. Later updates and errors are posted to the main
 * thread and go through updateFiles or updateFilesError. setCurrent then applies the listing:
 * empty sign, sorter, the view mode saved for its location, title, quota warnings and scroll
 * position. The adapter reads current.files directly, so every change to that list must be
 * followed by an adapter notification. Lifecycle order matters: onCreate restores state,
 * onCreateView builds the views, and onStart wires the activity and lists files.
 */
package net.bradalin.android.app.browser.files;

import android.content.BroadcastReceiver;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.app.browser.BaseBrowserActivity;
import net.bradalin.android.app.browser.files.dialogs.FileInfoDialogFragment;
import net.bradalin.android.app.browser.files.dialogs.SortDialogFragment;
import net.bradalin.android.app.files.FilesProvider;
import net.bradalin.android.app.files.Sorter;
import net.bradalin.android.app.util.EmptySign;
import net.bradalin.android.app.util.SlidingItemGestureHandler;
import net.bradalin.android.app.util.TransitionTarget;
import net.bradalin.android.foundation.app.ABradalinApp;
import net.bradalin.android.foundation.ui.FrameItemDecoration;
import net.bradalin.android.foundation.util.ApiErrors;
import net.bradalin.android.foundation.util.ChangeMonitor;
import net.bradalin.android.foundation.util.BradalinActivity;
import net.bradalin.android.foundation.util.BradalinFragment;
import net.bradalin.android.timeago.TimeAgo;
import net.bradalin.app.R;

public abstract class FileBrowserFragment extends BradalinFragment<BradalinApp>
        implements BradalinActivity.BackHandler, SortDialogFragment.SortDialogCallbacks,
        ChangeMonitor.MountRemovedCallback, TransitionTarget {
    private static final String TAG = FileBrowserFragment.class.getName();

    /**
     * Created in onCreate on the context's main looper; provider callbacks are posted through it
     * so view updates run on the main thread.
     */
    protected Handler mainThread;

    /**
     * Reads current.files live without a copy, so adapter positions are exactly the indexes of
     * current.files.
     */
    public class FileListAdapter extends RecyclerView.Adapter<FileViewHolder> {
        @Override
        public FileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());

            return createFileViewHolder(FileBrowserFragment.this, viewType, parent, inflater);
        }

        @Override
        public void onBindViewHolder(FileViewHolder holder, int position) {
            // The item is assigned before bind() so that bind works on this position's file.
            holder.item = current.files.get(position);

            holder.bind();
        }

        @Override
        public int getItemCount() {
            return current.files.size();
        }

        @Override
        public long getItemId(int position) {
            // The stable id is derived from the file's hashCode.
            return current.files.get(position).hashCode();
        }

        @Override
        public void onViewAttachedToWindow(FileViewHolder holder) {
            super.onViewAttachedToWindow(holder);

            // Refreshes icon and actions each time a holder reappears, since the file's state may
            // have changed while the holder was detached.
            holder.fixIcon();
            holder.fixActions();
        }

        @Override
        public int getItemViewType(int position) {
            // Only "list" gives TYPE_LIST; any other mode, such as "gallery", gives TYPE_GRID.
            if (mode.equals("list")) {
                return TYPE_LIST;
            } else {
                return TYPE_GRID;
            }
        }

    }

    protected static final int TYPE_LIST = 0;
    protected static final int TYPE_GRID = 1;

    /**
     * Bundle keys are prefixed with the class name so they cannot clash with keys from other
     * components.
     */
    protected static final String STATE_PROVIDERS = FileBrowserFragment.class.getName() + ".STATE_PROVIDERS";
    protected static final String STATE_PROVIDER = FileBrowserFragment.class.getName() + ".STATE_PROVIDER";

    public static final String ARG_PROVIDER = FileBrowserFragment.class.getName() + ".ARG_PROVIDER";
    public static final String ARG_FILE = FileBrowserFragment.class.getName() + ".ARG_FILE";

    protected RecyclerView listView;
    protected EmptySign emptySign;
    protected Toolbar titlebar;
    protected TextView title;
    protected ImageButton home;

    protected FileListAdapter adapter;

    /**
     * The listing currently shown; history holds the listings shown before it, pushed each time a
     * folder is entered.
     */
    protected FilesProvider.FilesData current;
    protected Stack<FilesProvider.FilesData> history;

    /**
     * Either "list" or "gallery"; it starts as "list" in onCreate and is changed only through
     * setViewMode.
     */
    protected String mode;

    protected FileSelection listSelection;
    protected SlidingItemGestureHandler listGestureHandler;

    /**
     * Taken from ARG_FILE and used once: updateFiles scrolls to the matching name and then clears
     * it.
     */
    protected String fileToShow;

    protected TimeAgo timeAgo;

    protected View frame;
    protected FrameItemDecoration frameItemDecoration;

    protected Sorter sorter;

    protected FileOps ops;

    protected BroadcastReceiver mountRemovedReceiver;

    /**
     * Refreshes only holders that are bound right now; positions that are off screen return null
     * here and get refreshed in onViewAttachedToWindow instead.
     */
    protected void itemsChanged() {
        for (int i = 0; i < current.files.size(); i++) {
            FileViewHolder holder = (FileViewHolder) listView.findViewHolderForAdapterPosition(i);

            if (holder != null) {
                holder.fixIcon();
                holder.fixActions();
            }
        }
    }

    /**
     * Linear search by path that returns -1 when absent. For example, files [a, b, c] and b's path
     * give 1.
     */
    protected int pathPosition(String path) {
        int position = 0;

        for (FilesProvider.FFile file : current.files) {
            if (file.path.equals(path)) {
                return position;
            }

            position++;
        }

        return -1;
    }

    protected void itemChanged(String path) {
        int position = pathPosition(path);

        if (position >= 0) {
            FileViewHolder holder = (FileViewHolder) listView.findViewHolderForAdapterPosition(position);

            if (holder != null) {
                holder.fixIcon();
                holder.fixActions();
            }
        }
    }

    /**
     * Copies the new fields into the matching instance already in the list, so the adapter keeps
     * the same object, and then refreshes its row by path.
     */
    protected void itemChanged(FilesProvider.FFile newFile) {
        for (FilesProvider.FFile file : current.files) {
            if (file.equals(newFile)) {
                file.copy(newFile);

                itemChanged(newFile.path);

                break;
            }
        }
    }

    /**
     * Finds the first file that newFile sorts before. For sorted [a, c, e] and a new d: d is after
     * a (position 1), after c (position 2), and before e, so the loop breaks and d goes in at 2.
     * An equal file found before that point aborts the insert.
     */
    protected void itemInserted(FilesProvider.FFile newFile) {
        int position = 0;

        for (FilesProvider.FFile file : current.files) {
            if (file.equals(newFile)) {
                return;
            }

            if (sorter.compare(newFile, file) < 0) {
                break;
            }

            position++;
        }

        // checkIfEmpty runs before the notification so the empty sign is hidden once the first
        // item arrives.
        current.add(app, position, newFile);

        checkIfEmpty();
        adapter.notifyItemInserted(position);
    }

    /**
     * Does nothing when the path is not in the current listing.
     */
    protected void itemRemoved(String path) {
        int position = pathPosition(path);

        if (position >= 0) {
            current.remove(app, position);

            checkIfEmpty();
            adapter.notifyItemRemoved(position);
        }
    }

    /**
     * The current listing is pushed before switching, so that back or the home button can return
     * to it; listFiles then fetches the child's contents.
     */
    protected void list(FilesProvider.FFile file) {
        history.push(current);

        FilesProvider provider = current.provider.child(file);

        if (provider != null) {
            setCurrent(new FilesProvider.FilesData(provider));

            listFiles();
        }
    }

    /**
     * Returns early when onCreateView has not run yet, because setViewMode can be called from
     * onStart before the views exist.
     */
    private void updateForListViewMode() {
        if (listView == null) {
            return;
        }

        if (mode.equals("list")) {
            listView.setLayoutManager(new LinearLayoutManager(getActivity()));
            listView.removeItemDecoration(frameItemDecoration);

            // The sliding gesture is enabled only in list mode and only while no selection is
            // active; grid mode always stops it.
            if (listSelection == null || !listSelection.isStarted()) {
                listGestureHandler.start();
            }
        } else {
            listView.setLayoutManager(new GridLayoutManager(getActivity(), 2, RecyclerView.VERTICAL, false));

            listView.addItemDecoration(frameItemDecoration);

            listGestureHandler.stop();
        }

        updateCurrentScrollPos();
    }

    /**
     * Ignores a repeated mode and any value other than "list" or "gallery", so a bad stored
     * preference leaves the mode unchanged.
     */
    private void setViewMode(String newMode) {
        if (mode.equals(newMode)) {
            return;
        }

        if (!newMode.equals("list") && !newMode.equals("gallery")) {
            return;
        }

        mode = newMode;

        // The mode is stored per location id, so each location reopens in its own mode.
        app().prefs().setViewMode(current.location.id, newMode);

        if (getActivity() != null) {
            // Rebuilding the menu makes onPrepareOptionsMenu run again, which flips the toggle
            // item.
            getActivity().invalidateOptionsMenu();
        }

        updateForListViewMode();
    }

    private void updateViewModeMenuItem(Menu menu) {
        MenuItem viewModeItem = menu.findItem(R.id.menu_viewmode);

        if (viewModeItem != null) {
            // The item offers the other mode: in list mode it shows the tile title and icon, in
            // grid mode the list ones.
            if (mode.equals("list")) {
                viewModeItem.setTitle(R.string.menu_viewmode_tile);
                viewModeItem.setIcon(R.drawable.ic_bar_view_tile);
            } else {
                viewModeItem.setTitle(R.string.menu_viewmode_list);
                viewModeItem.setIcon(R.drawable.ic_bar_view_list);
            }
        }
    }

    private void toggleViewMode() {
        if (mode.equals("list")) {
            setViewMode("gallery");
        } else {
            setViewMode("list");
        }
    }

    protected FileViewHolder createFileViewHolder(FileBrowserFragment fragment, int viewType, ViewGroup parent, LayoutInflater inflater) {

        switch (viewType) {
            case TYPE_LIST:
                return createListItemHolder(fragment, parent, inflater);

            case TYPE_GRID:
                return createGridItemHolder(fragment, parent, inflater);

            // An unknown view type falls back to a list row.
            default:
                return createListItemHolder(fragment, parent, inflater);
        }
    }

    protected FileViewHolder createListItemHolder(FileBrowserFragment fragment, ViewGroup parent, LayoutInflater inflater) {
        // attachToRoot is false because RecyclerView attaches item views itself.
        return new FileListViewHolder(fragment, inflater.inflate(R.layout.item_file_list, parent, false));
    }

    protected FileViewHolder createGridItemHolder(FileBrowserFragment fragment, ViewGroup parent, LayoutInflater inflater) {
        return new FileGridViewHolder(fragment, inflater.inflate(R.layout.item_file_grid, parent, false));
    }

    public void updateTitlebar() {
        if (getActivity() == null) return;

        // During selection the home icon is hidden and the title shows the count. Otherwise it
        // shows the location icon and the folder name.
        if (listSelection != null && listSelection.isStarted()) {
            home.setVisibility(View.GONE);

            // The size is passed twice: once to pick the plural form and once as the format
            // argument.
            title.setText(getResources().getQuantityString(R.plurals.selection_items, listSelection.getSelection().size(), listSelection.getSelection().size()));
        } else {
            home.setVisibility(View.VISIBLE);

            home.setImageResource(current.location.icon);

            if (current.here != null) {
                // An empty folder name is shown as the location name instead.
                if (current.here.name.length() == 0) {
                    title.setText(current.location.name);
                } else {
                    title.setText(current.here.name);
                }
            }
        }
    }

    protected void checkIfEmpty() {
        if (current.files.size() == 0) {
            emptySign.show(current.location.emptyImageId, current.location.emptyTextId);
        } else {
            emptySign.hide();
        }
    }

    /**
     * When here is null the listing is not loaded yet, so the empty sign is hidden rather than
     * shown for a list that is merely unfetched.
     */
    protected void setCurrent(FilesProvider.FilesData files) {
        current = files;

        if (current.here != null) {
            if (current.files == null) {
                current.files = new ArrayList<FilesProvider.FFile>();
            }

            checkIfEmpty();
        } else {
            emptySign.hide();
        }

        // A remembered sort goes through setSorter, which either re-lists or sorts and notifies;
        // otherwise the adapter is notified here, so a notification happens on both paths.
        if (current.provider.rememberSort()) {
            String sort = app().prefs().getFileComparatorDescription(files.location.id);

            setSorter(current.provider.sorter(sort));
        } else {
            adapter.notifyDataSetChanged();
        }

        // Applied after the data so the location's saved mode is used, with the current mode as
        // default; scrolling comes last, once the layout manager and data are settled.
        setViewMode(app().prefs().getViewMode(current.location.id, mode));
        updateTitlebar();

        if (this.current.location.overQuota) {
            snack(getResources().getString(R.string.warning_over_quota));
        } else if (this.current.location.almostOverQuota) {
            snack(getResources().getString(R.string.warning_almost_over_quota));
        }

        scrollToCurrentPosition();
    }

    protected void setSorter(Sorter newSorter) {
        sorter = newSorter;

        // With native sorting the provider must re-list in the new order; otherwise the list is
        // re-sorted locally and every row rebound.
        if (current.provider.nativeSort()) {
            listFiles();
        } else {
            current.files = sorter.sort(current.files);

            adapter.notifyDataSetChanged();
        }
    }

    protected void onFilesListed() {
    }

    protected void updateFiles(FilesProvider.FilesData files) {
        setCurrent(files);

        // Scrolls to the first file whose name matches. fileToShow is cleared whether or not a
        // match was found, so only the first listing uses it.
        if (fileToShow != null) {
            int i = 0;

            for (FilesProvider.FFile file : files.files) {
                if (file.name.equals(fileToShow)) {
                    listView.smoothScrollToPosition(i);
                    break;
                }

                i++;
            }

            fileToShow = null;
        }

        onFilesListed();
    }

    /**
     * Unauthorized errors start an auth request with no toast. IO errors toast a network message
     * and leave the empty sign alone. Any other error toasts a generic message and shows the error
     * image only for a loaded, empty folder.
     */
    protected void updateFilesError(Exception e) {
        Log.w(TAG, "Failed to list files from " + current.provider, e);

        if (ApiErrors.cause(e) == ApiErrors.UNAUTHORIZED) {
            app().authRequestAsync(getActivity());
        } else {
            int errorMessage;

            if (ApiErrors.cause(e) == ApiErrors.IO) {
                errorMessage = R.string.error_network_failed;
            } else {
                errorMessage = R.string.files_list_error;

                if (current.here != null && current.files.size() == 0) {
                    emptySign.show(current.location.errorImageId, 0);
                } else {
                    emptySign.hide();
                }
            }

            app().toast(getActivity(), errorMessage);
        }
    }

    public void listFiles() {
        // The provider may return data at once and may also deliver updates or errors later
        // through the callback.
        FilesProvider.FilesData immediate = current.provider.get(app, sorter, new FilesProvider.UpdateCallback() {
            @Override
            public void onUpdate(final FilesProvider.FilesData files) {
                mainThread.post(new RunWhenAttached() {
                    @Override
                    public void work() {
                        // Results for a location other than the current one are dropped, and the
                        // current scroll position is carried over so a refresh does not jump to
                        // the top.
                        if ((files != null && current == null) || (current.location.equals(files.location))) {
                            files.scrollPos = current.scrollPos;

                            updateFiles(files);
                        }
                    }
                });
            }

            @Override
            public void onError(final Exception e) {
                mainThread.post(new RunWhenAttached() {
                    @Override
                    public void work() {
                        updateFilesError(e);
                    }
                });
            }
        });

        if (immediate != null) {
            // Same carry-over of the scroll position for data returned at once.
            immediate.scrollPos = current.scrollPos;

            updateFiles(immediate);
        }
    }

    /**
     * Loaded means a listing exists and has a resolved here entry.
     */
    protected boolean isLoaded() {
        return current != null && current.here != null;
    }

    OnFileOpenCallback onFileOpenCallback;

    /**
     * While a selection is active a click toggles the file's membership. Otherwise a directory is
     * entered, and any other file is handed with the whole current list to the activity's
     * callback, if the activity implements it.
     */
    public void onFileClick(net.bradalin.android.app.files.FilesProvider.FFile file) {
        if (file == null) {
            return;
        }

        if (listSelection != null && listSelection.isStarted()) {
            if (listSelection.isSelected(file)) {
                listSelection.deselect(file);
            } else {
                listSelection.select(file);
            }
        } else {
            if (file.isDir) {
                list(file);
            } else {
                if (onFileOpenCallback != null) {
                    if (current != null) {
                        onFileOpenCallback.onFileOpen(current.files, file);
                    }
                }
            }
        }
    }

    /**
     * A long click starts the selection with this file and returns true. If a selection is already
     * running it changes nothing but still consumes the click. It returns false when there is no
     * selection object.
     */
    public boolean onFileLongClick(net.bradalin.android.app.files.FilesProvider.FFile file) {
        if (file == null) {
            return false;
        }

        if (listSelection == null) {
            return false;
        }

        if (!listSelection.isStarted()) {
            listSelection.start();
            listSelection.select(file);
        }

        return true;
    }

    @Override
    public void onStart() {
        super.onStart();

        BradalinActivity a = ((BradalinActivity) getActivity());

        a.setBackHandler(this);

        if (a instanceof OnFileOpenCallback) {
            onFileOpenCallback = (OnFileOpenCallback) a;
        }

        // Re-applies a loaded listing so the title, empty sign and scroll position reflect it in
        // the views created by onCreateView.
        if (isLoaded()) {
            setCurrent(current);
        }

        BaseBrowserActivity browserActivity = BaseBrowserActivity.class.cast(a);

        // The activity toolbar's navigation icon pops the fragment back stack; onStop clears both
        // the icon and the listener.
        browserActivity.getToolbar().setNavigationIcon(R.drawable.ic_bar_home);
        browserActivity.getToolbar().setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                browserActivity.getSupportFragmentManager().popBackStack();
            }
        });

        // The receiver is kept so onStop can unsubscribe it; listFiles then refreshes on every
        // start.
        mountRemovedReceiver = ChangeMonitor.subscribeMountRemoved(a, this);

        listFiles();
    }

    @Override
    public void onStop() {
        // Undoes what onStart set up before calling super.
        BradalinActivity a = ((BradalinActivity) getActivity());

        if (mountRemovedReceiver != null) {
            ChangeMonitor.unsubscribe(a, mountRemovedReceiver);
            mountRemovedReceiver = null;
        }

        a.setBackHandler(null);

        BaseBrowserActivity browserActivity = BaseBrowserActivity.class.cast(a);

        browserActivity.getToolbar().setNavigationIcon(null);
        browserActivity.getToolbar().setNavigationOnClickListener(null);

        super.onStop();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        updateViewModeMenuItem(menu);
    }

    @Override
    public void onSortDialogOk(String attribute, int dir) {
        // The preference call returns the stored sort description, which the provider turns into a
        // Sorter.
        String sort = app().prefs().setFileComparatorDescription(current.location.id, attribute, dir);

        FilesProvider provider = current.provider;

        setSorter(provider.sorter(sort));
    }

    @Override
    public void onSortDialogCancel() {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_viewmode) {
            toggleViewMode();
        } else if (item.getItemId() == R.id.menu_sort) {
            // The dialog opens with the current sorter's attribute and direction.
            showDialog(SortDialogFragment.create(sorter.attribute(), sorter.dir(), this), SortDialogFragment.TAG);
        } else if (item.getItemId() == R.id.menu_select) {
            listSelection.start();
        } else if (item.getItemId() == R.id.menu_select_all) {
            // Starts a selection and selects every file in the current listing.
            listSelection.start();
            listSelection.select(current.files);
        } else {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mainThread = new Handler(getContext().getMainLooper());

        // Set before any setViewMode call, because setViewMode compares against it.
        mode = "list";

        timeAgo = new TimeAgo(getActivity());

        // Two density-independent pixels converted to pixels from the system display metrics; at
        // density 3.0 this gives 6.
        int space = (int) (2.0f * Resources.getSystem().getDisplayMetrics().density);

        frameItemDecoration = new FrameItemDecoration(getActivity(), R.drawable.item_grid_border, space);

        adapter = new FileListAdapter();

        if (savedInstanceState != null) {
            // Checked with instanceof before the unchecked cast.
            if (savedInstanceState.getSerializable(STATE_PROVIDERS) instanceof Stack<?>) {
                // noinspection unchecked
                history = (Stack<FilesProvider.FilesData>) savedInstanceState.getSerializable(STATE_PROVIDERS);
            }

            // Restored state wins; otherwise the listing is built from the ARG_PROVIDER argument.
            current = (FilesProvider.FilesData) savedInstanceState.getSerializable(STATE_PROVIDER);
        }

        if (history == null) {
            history = new Stack<>();
        }

        if (current == null) {
            current = new FilesProvider.FilesData((FilesProvider) getArguments().getSerializable(ARG_PROVIDER));
        }

        // Guarantees a non-null list, since the adapter and itemsChanged read current.files
        // directly.
        if (current.files == null) {
            current.files = new ArrayList<>();
        }

        if (current == null || current.provider == null) {
            sorter = Sorter.DEFAULT_SORTER;
        } else {
            sorter = current.provider.sorter(null);
        }

        // Read from the arguments on every creation, including recreation from saved state.
        fileToShow = getArguments().getString(ARG_FILE);

        setHasOptionsMenu(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putSerializable(STATE_PROVIDERS, history);

        // Only a loaded listing is saved; an unloaded one is rebuilt from ARG_PROVIDER on restore.
        if (current != null && current.here != null) {
            outState.putSerializable(STATE_PROVIDER, current);
        }
    }

    /**
     * Records the first fully visible item. A result of -1, meaning no item is fully visible,
     * keeps the stored position. GridLayoutManager is tested first because it is a subclass of
     * LinearLayoutManager.
     */
    protected void updateCurrentScrollPos() {
        if (current != null) {
            RecyclerView.LayoutManager layoutManager = listView.getLayoutManager();
            int pos = -1;

            if (layoutManager instanceof GridLayoutManager) {
                pos = ((GridLayoutManager) layoutManager).findFirstCompletelyVisibleItemPosition();
            } else if (layoutManager instanceof LinearLayoutManager) {
                pos = ((LinearLayoutManager) layoutManager).findFirstCompletelyVisibleItemPosition();
            }

            if (pos >= 0) {
                current.scrollPos = pos;
            }
        }
    }

    /**
     * An offset of 0 puts the remembered item at the top edge.
     */
    protected void scrollToCurrentPosition() {
        if (current != null && current.scrollPos >= 0) {
            RecyclerView.LayoutManager layoutManager = listView.getLayoutManager();

            if (layoutManager instanceof GridLayoutManager) {
                ((GridLayoutManager) layoutManager).scrollToPositionWithOffset(current.scrollPos, 0);
            } else if (layoutManager instanceof LinearLayoutManager) {
                ((LinearLayoutManager) layoutManager).scrollToPositionWithOffset(current.scrollPos, 0);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // These are the fragment arguments; ARG_ICON and ARG_TITLE prefill the header before any
        // data arrives.
        Bundle state = getArguments();

        View layout = inflater.inflate(R.layout.frag_file_list, container, false);

        listView = layout.findViewById(R.id.filelist);
        frame = layout.findViewById(R.id.frame);

        listGestureHandler = new SlidingItemGestureHandler(listView);

        // Applies the layout manager for the current mode before the adapter is attached.
        updateForListViewMode();

        listView.setAdapter(adapter);

        listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // The position is recorded only when scrolling comes to rest.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    updateCurrentScrollPos();
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            }
        });

        emptySign = new EmptySign(layout);

        titlebar = layout.findViewById(R.id.titlebar);
        titlebar.setNavigationIcon(null);

        home = layout.findViewById(R.id.home);
        // Transition names let the icon and title take part in shared-element transitions.
        home.setTransitionName(TRANSITION_ICON);

        if (state.containsKey(ARG_ICON)) {
            home.setImageResource(state.getInt(ARG_ICON));
        }

        title = layout.findViewById(R.id.title);
        title.setTransitionName(TRANSITION_TEXT);
        if (state.containsKey(ARG_TITLE)) {
            title.setText(state.getCharSequence(ARG_TITLE));
        }

        // Jump back to the root of the history
        home.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pops every entry and keeps the last one popped, which is the bottom of the
                // stack; with an empty history nothing changes.
                FilesProvider.FilesData files = null;

                while (!history.isEmpty()) {
                    files = history.pop();
                }

                if (files != null) {
                    setCurrent(files);

                    listFiles();
                }
            }
        });

        if (current != null) {
            scrollToCurrentPosition();
        }

        return layout;
    }

    @Override
    public boolean onBackPressed() {
        // Returning false at the bottom of the history lets the activity handle back itself.
        if (history.empty()) {
            return false;
        } else {
            setCurrent(history.pop());

            listFiles();

            return true;
        }
    }

    public void snack(String message) {
        app().snack(getActivity(), message, 0);
    }

    public void snack(String message, ABradalinApp.SnackAction action) {
        app().snack(getActivity(), message, 0, action);
    }

    public FileOps getOps() {
        return ops;
    }

    public FilesProvider.FilesData current() {
        return current;
    }

    public FileListAdapter adapter() {
        return adapter;
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onMountRemoved(String locationId) {
        listFiles();
    }

    public interface OnFileOpenCallback {
        void onFileOpen(List<net.bradalin.android.app.files.FilesProvider.FFile> files, net.bradalin.android.app.files.FilesProvider.FFile file);
    }

    public void openFileInfoDialog(FilesProvider.FFile file) {
        showDialog(FileInfoDialogFragment.create(file, this), FileInfoDialogFragment.TAG);
    }
}
