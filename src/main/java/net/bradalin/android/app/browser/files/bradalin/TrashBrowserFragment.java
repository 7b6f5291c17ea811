/*
 * Trash view of the file browser. It installs TrashFileSelection and its own BradalinFileOps in
 * onCreate and shows the trash menu. Tapping an entry never opens it; a tap only toggles the
 * entry's selection, and only while selection mode is active.
 */
package net.bradalin.android.app.browser.files.bradalin;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;

import net.bradalin.android.app.browser.files.FileBrowserFragment;
import net.bradalin.android.app.browser.files.dialogs.SortDialogFragment;
import net.bradalin.android.app.files.FilesProvider;
import net.bradalin.android.foundation.util.BradalinActivity;
import net.bradalin.app.R;

public class TrashBrowserFragment extends FileBrowserFragment implements BradalinActivity.BackHandler, SortDialogFragment.SortDialogCallbacks {
    private final static String TAG = "net.bradalin.android.app.browser.files.bradalin.TrashBrowserFragment";

    @Override
    public void onFileClick(FilesProvider.FFile item) {
        // Null taps and taps outside selection mode are ignored.
        if (item == null) return;

        if (listSelection != null && listSelection.isStarted()) {
            if (listSelection.isSelected(item)) {
                listSelection.deselect(item);
            } else {
                listSelection.select(item);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both are set in onCreate because TrashFileSelection reaches the ops through
        // frag.getOps() when recovering files.
        listSelection = new TrashFileSelection(this);

        ops = new BradalinFileOps(this);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.trash_browser_menu, menu);
    }
}
