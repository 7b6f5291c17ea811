/*
 * Browses shares. Tapping a folder asks the current provider for a child provider and hands it to
 * the hosting activity's browse callback, while tapping a file falls through to the base
 * behaviour. Selection mode and file operations are switched off, and the options menu adds only
 * sorting. Rows use their own view holder, whose action button appears only on mount-root entries
 * and opens the internal share dialog for that entry's mount.
 */
package net.bradalin.android.app.browser.files.bradalin;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.app.browser.files.FileBrowserFragment;
import net.bradalin.android.app.browser.files.FileListViewHolder;
import net.bradalin.android.app.browser.files.FileViewHolder;
import net.bradalin.android.app.browser.files.dialogs.SortDialogFragment;
import net.bradalin.android.app.browser.mounts.BaseMountListFragment;
import net.bradalin.android.app.files.FilesProvider;
import net.bradalin.android.app.share.ShareInternalDialogFragment;
import net.bradalin.android.foundation.util.BradalinActivity;
import net.bradalin.app.R;

public class ShareBrowserFragment extends FileBrowserFragment implements BradalinActivity.BackHandler, SortDialogFragment.SortDialogCallbacks {
    private final static String TAG = "net.bradalin.android.app.browser.files.bradalin.ShareBrowserFragment";

    protected BaseMountListFragment.OnMountListItemClicked onMountListItemClicked;

    @Override
    public void onFileClick(FilesProvider.FFile item) {
        if (item.isDir) {
            // When child() returns null the tap does nothing.
            FilesProvider newProvider = current.provider.child(item);

            if (newProvider != null) {
                onMountListItemClicked.browse(newProvider, null, null);
            }
        } else {
            super.onFileClick(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Clearing these after super.onCreate turns off selection mode and file operations for
        // this browser.
        listSelection = null;
        ops = null;

        // The browse callback is only set when the activity implements the interface; otherwise
        // the field stays null.
        if (getActivity() instanceof BaseMountListFragment.OnMountListItemClicked) {
            onMountListItemClicked = (BaseMountListFragment.OnMountListItemClicked) getActivity();
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.menu_sort) {
            // The dialog is seeded with the current sort attribute and direction and reports back
            // through this fragment's SortDialogCallbacks.
            SortDialogFragment
                .create(sorter.attribute(), sorter.dir(), this)
                .show(getFragmentManager(), SortDialogFragment.TAG);

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.share_browser_menu, menu);
    }

    @Override
    protected FileViewHolder createListItemHolder(FileBrowserFragment frag, ViewGroup parent, LayoutInflater inflater) {
        return new ShareListViewHolder(inflater.inflate(R.layout.item_file_list, parent, false));
    }

    protected class ShareListViewHolder extends FileListViewHolder {
        public ShareListViewHolder(View v) {
            super(ShareBrowserFragment.this, v);

            // item is read at click time, so the dialog targets the entry bound to this row when
            // tapped, not the one bound when the holder was created.
            actions.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ShareInternalDialogFragment
                        .create(item.mountId)
                        .show(getFragmentManager(), ShareInternalDialogFragment.TAG);
                }
            });
            actions.setImageResource(R.drawable.ic_action_rename);
            // Hidden by default; fixActions decides visibility for each bound item.
            actions.setVisibility(View.INVISIBLE);
        }

        @Override
        protected void fixActions() {
            super.fixActions();

            // INVISIBLE rather than GONE keeps the button's space, so rows line up whether or not
            // the entry is a mount root.
            if (item.isMountRoot) {
                actions.setVisibility(View.VISIBLE);
            } else {
                actions.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        protected void fixIcon() {
            // Replaces the base icon logic with the small icon that the application's icons()
            // source returns for this item.
            icon.setImageBitmap(frag.app().icons().getSmall(item));
        }
    }
}
