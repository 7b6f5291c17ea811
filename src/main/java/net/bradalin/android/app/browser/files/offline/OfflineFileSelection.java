/*
 * Runs multi-selection in the offline browser, adding the offline selection menu and handling
 * delete, select all and deselect all.
 */
package net.bradalin.android.app.browser.files.offline;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import net.bradalin.android.app.browser.files.FileSelection;
import net.bradalin.app.R;

public class OfflineFileSelection extends FileSelection<OfflineBrowserFragment> {
    private static final String TAG = OfflineFileSelection.class.getName();

    public OfflineFileSelection(OfflineBrowserFragment frag) {
        super(frag);
    }

    @Override
    public boolean onContextualItemClicked(MenuItem menuItem) {
        int id = menuItem.getItemId();

        if (id == R.id.menu_delete) {
            // Deletes the whole selection through the fragment's ops, then stop() leaves selection
            // mode.
            frag.getOps().delete(getSelection());
            stop();

            return true;
        } else if (id == R.id.menu_select_all) {
            select(frag.current().files);
            return true;
        } else if (id == R.id.menu_deselect_all) {
            // Clears the chosen items but stays in selection mode.
            clear();
            return true;
        }

        return false;
    }

    @Override
    public void onStart(MenuInflater inflater, Menu menu, Toolbar toolbar) {
        super.onStart(inflater, menu, toolbar);

        // Inflated after super.onStart, so the offline items are added to the menu it prepared.
        inflater.inflate(R.menu.offline_selection_menu, menu);
    }
}
