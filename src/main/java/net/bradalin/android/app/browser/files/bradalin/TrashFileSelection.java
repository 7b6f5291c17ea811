/*
 * Selection mode for the trash view. On start it adds the trash selection menu. On undelete it
 * gathers the selected entries, passes them to the fragment's recoverTrash and ends the mode.
 * Select all and deselect all change the selection without ending it.
 */
package net.bradalin.android.app.browser.files.bradalin;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import java.util.HashSet;
import java.util.Set;

import net.bradalin.android.app.browser.files.FileSelection;
import net.bradalin.android.app.files.DeletedFilesProvider;
import net.bradalin.android.app.files.FilesProvider;
import net.bradalin.app.R;

public class TrashFileSelection extends FileSelection<TrashBrowserFragment> {
    private final static String TAG = "net.bradalin.android.app.browser.files.bradalin.TrashFileSelection";

    public TrashFileSelection(TrashBrowserFragment frag) {
        super(frag);
    }

    @Override
    public boolean onContextualItemClicked(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.menu_undelete) {
            Set<DeletedFilesProvider.FFileDeleted> files = new HashSet<DeletedFilesProvider.FFileDeleted>();

            for (FilesProvider.FFile file : getSelection()) {
                // Every selected entry must be a DeletedFilesProvider.FFileDeleted; any other
                // FFile makes this cast throw ClassCastException.
                files.add((DeletedFilesProvider.FFileDeleted) file);
            }

            frag.getOps().recoverTrash(files);

            stop();
        } else if (id == R.id.menu_select_all) {
            select(frag.current().files);
        } else if (id == R.id.menu_deselect_all) {
            clear();
        } else {
            // Any other id returns false, reporting the click as not handled here.
            return false;
        }

        return true;
    }

    @Override
    public void onStart(MenuInflater inflater, Menu menu, Toolbar bar) {
        super.onStart(inflater, menu, bar);

        inflater.inflate(R.menu.trash_selection_menu, menu);
    }
}
