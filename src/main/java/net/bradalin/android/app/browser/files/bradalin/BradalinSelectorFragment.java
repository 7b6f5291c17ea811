/*
 * Folder-picker variant of the file browser. Its options menu offers only creating a folder, which
 * goes through its own BradalinFileOps into the folder being shown. While started, it reloads the
 * listing whenever a change is reported on the shown folder's mount at or above its path.
 */
package net.bradalin.android.app.browser.files.bradalin;

import android.content.BroadcastReceiver;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import net.bradalin.android.app.browser.files.FileBrowserFragment;
import net.bradalin.android.app.browser.files.dialogs.CreateFolderDialogFragment;
import net.bradalin.android.foundation.util.ChangeMonitor;
import net.bradalin.android.foundation.util.PathUtils;
import net.bradalin.app.R;

public class BradalinSelectorFragment extends FileBrowserFragment implements CreateFolderDialogFragment.CreateFolderDialogCallbacks {
    private final static String TAG = "net.bradalin.android.app.browser.files.bradalin.BradalinSelectorFragment";

    protected BradalinFileOps ops;

    private BroadcastReceiver changeReceiver;

    @Override
    public void onStart() {
        super.onStart();

        // The subscription lasts from onStart to onStop, so changes are only acted on while the
        // fragment is started.
        changeReceiver = ChangeMonitor.subscribeChanges(getActivity(), new ChangeMonitor.ChangeCallback() {
            @Override
            public void onChange(String mountId, String path) {
                String parent = PathUtils.parent(path);

                if (current == null || current.here == null) return;

                // A change counts when it is on the same mount and the shown path starts with the
                // changed path's parent. Example: a change at /a/b has parent /a, so viewing /a or
                // /a/c reloads the list, while viewing /x does not.
                if (current.here.mountId.equals(mountId) && current.here.path.startsWith(parent)) {
                    listFiles();
                }
            }
        });
    }

    @Override
    public void onStop() {
        if (changeReceiver != null) {
            ChangeMonitor.unsubscribe(getActivity(), changeReceiver);
        }

        super.onStop();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created in onCreate so getOps and the create-folder callback have an instance before the
        // menu can be used.
        ops = new BradalinFileOps(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first drops any items already added, leaving only the selector menu.
        menu.clear();
        inflater.inflate(R.menu.selector_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.menu_create_folder) {
            CreateFolderDialogFragment
                .create("", this)
                .show(getFragmentManager(), CreateFolderDialogFragment.TAG);

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateFolderDialogOk(String name) {
        ops.createFolder(current.here, name);
    }

    @Override
    public void onCreateFolderDialogCancel() {
    }

    @Override
    public BradalinFileOps getOps() {
        return ops;
    }
}
