/*
 * Shows the files kept for offline use and lets the user drop them. Each list row or grid cell
 * gets a popup with delete and info actions. Deletes from that popup and from multi-selection go
 * through the OfflineFileOps and OfflineFileSelection set in onCreate. While started, the fragment
 * listens for file changes, relists when a change touches the folder on screen, and asks the sync
 * manager for an offline sync.
 */
package net.bradalin.android.app.browser.files.offline;

import android.content.BroadcastReceiver;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.PopupMenu;

import net.bradalin.android.app.browser.files.FileBrowserFragment;
import net.bradalin.android.app.browser.files.FileGridViewHolder;
import net.bradalin.android.app.browser.files.FileListViewHolder;
import net.bradalin.android.app.browser.files.FileViewHolder;
import net.bradalin.android.app.browser.files.dialogs.SortDialogFragment;
import net.bradalin.android.app.files.FilesProvider;
import net.bradalin.android.app.saf.OfflineSyncManager;
import net.bradalin.android.foundation.util.ChangeMonitor;
import net.bradalin.android.foundation.util.BradalinActivity;
import net.bradalin.android.foundation.util.PathUtils;
import net.bradalin.app.R;

public class OfflineBrowserFragment extends FileBrowserFragment
        implements
            BradalinActivity.BackHandler,
            SortDialogFragment.SortDialogCallbacks {

    private static final String TAG = OfflineBrowserFragment.class.getName();

    private BroadcastReceiver changeReceiver;

    /**
     * Builds the popup for one holder and makes a tap on its actions view open it. Delete goes
     * through ops, which onCreate sets to OfflineFileOps, so it drops the offline entry and
     * relists. Any other id returns false and is left unhandled.
     */
    protected PopupMenu setupActionsMenu(View actions, FileViewHolder holder) {
        final PopupMenu actionsMenu = new PopupMenu(getActivity(), actions);

        actionsMenu.inflate(R.menu.offline_item_actions_menu);

        actionsMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                if (menuItem.getItemId() == R.id.menu_delete) {
                    ops.delete(holder.getItem());
                    return true;
                } else if (menuItem.getItemId() == R.id.menu_info) {
                    openFileInfoDialog(holder.getItem());
                    return true;
                } else {
                    return false;
                }
            }
        });

        actions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                actionsMenu.show();
            }
        });

        return actionsMenu;
    }

    @Override
    protected FileViewHolder createListItemHolder(FileBrowserFragment frag, ViewGroup parent,
                                                  LayoutInflater inflater) {
        return new OfflineFileListViewHolder(
                inflater.inflate(R.layout.item_file_list, parent, false));
    }

    @Override
    protected FileViewHolder createGridItemHolder(FileBrowserFragment frag, ViewGroup parent,
                                                  LayoutInflater inflater) {
        return new OfflineFileGridViewHolder(
                inflater.inflate(R.layout.item_file_grid, parent, false));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Replaces the base ops and selection after super.onCreate, so item popups and selection
        // mode use the offline delete behaviour.
        this.ops = new OfflineFileOps(this);
        this.listSelection = new OfflineFileSelection(this);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Subscribed here and released in onStop, so relisting happens only while the fragment is
        // started.
        changeReceiver = ChangeMonitor.subscribeChanges(getActivity(), new ChangeMonitor.ChangeCallback() {
            @Override
            public void onChange(String mountId, String path) {
                String parent = PathUtils.parent(path);

                // current or its location may still be null before anything has been listed. A
                // change counts when the mount matches and the shown path starts with the changed
                // entry's parent. For example, if parent returns /a/b, a view of /a/b or /a/b/x
                // relists, but a view of /a does not.
                if (current != null
                        && current.here != null
                        && mountId.equals(current.here.mountId)
                        && current.here.path.startsWith(parent)) {
                    listFiles();
                }
            }
        });

        // Asks for an offline sync each time the fragment starts.
        OfflineSyncManager.getInstance(app).requestOfflineSync();
    }

    @Override
    public void onStop() {
        if (changeReceiver != null) {
            ChangeMonitor.unsubscribe(getActivity(), changeReceiver);
        }

        super.onStop();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Drops any items already in the menu, so only the offline browser menu shows.
        menu.clear();

        inflater.inflate(R.menu.offline_browser_menu, menu);
    }

    @Override
    public boolean onFileLongClick(FilesProvider.FFile entry) {
        // Read-only entries never reach the base handler and are reported as unhandled.
        if (entry.permWrite) {
            return super.onFileLongClick(entry);
        } else {
            return false;
        }
    }

    protected class OfflineFileListViewHolder extends FileListViewHolder {
        /**
         * Field initializers run after super(...) returns, so this uses the actions view the base
         * holder set up.
         */
        protected PopupMenu actionsMenu =
                OfflineBrowserFragment.this.setupActionsMenu(actions, this);

        public OfflineFileListViewHolder(View v) {
            super(OfflineBrowserFragment.this, v);
        }

        @Override
        public void fixActions() {
            // Selection may not exist yet. Hiding the button while selecting keeps the per-item
            // popup out of multi-select, and INVISIBLE keeps the row's layout space.
            if (listSelection != null && listSelection.isStarted()) {
                actions.setVisibility(View.INVISIBLE);
            } else {
                actions.setVisibility(View.VISIBLE);
            }
        }
    }

    protected class OfflineFileGridViewHolder extends FileGridViewHolder {
        protected PopupMenu actionsMenu =
                OfflineBrowserFragment.this.setupActionsMenu(actions, this);

        public OfflineFileGridViewHolder(View v) {
            super(OfflineBrowserFragment.this, v);
        }

        @Override
        public void fixActions() {
            if (listSelection != null && listSelection.isStarted()) {
                // GONE, unlike the list's INVISIBLE, frees the button's space in the grid cell.
                actions.setVisibility(View.GONE);
            } else {
                actions.setVisibility(View.VISIBLE);
            }
        }
    }
}
