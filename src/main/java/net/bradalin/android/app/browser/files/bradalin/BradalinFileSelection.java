/*
 * Drives the browser fragment's contextual selection mode. On start it hides the fragment's own
 * actions and inflates the selection menu. Each selection change recomputes which items are
 * visible from the selected files' permission flags. A clicked item hands the selection to the
 * fragment's operations or dialogs and then ends the mode. Copy and move first store the selection
 * on the application object, then open a folder picker whose result returns under a request code.
 */
package net.bradalin.android.app.browser.files.bradalin;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import java.util.Set;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.app.browser.SelectorActivity;
import net.bradalin.android.app.browser.files.FileSelection;
import net.bradalin.android.app.files.FilesProvider;
import net.bradalin.app.R;

/**
 * Contextual selection mode for the Bradalin file browser: owns the selection menu items and shows
 * each one only when every selected file allows that action.
 */
public class BradalinFileSelection extends FileSelection<BradalinBrowserFragment> {
    private final static String TAG = "net.bradalin.android.app.browser.files.bradalin.BradalinFileSelection";

    /**
     * These menu references are only set once onStart has looked them up, and onSelectionChanged
     * dereferences them, so it must not run before onStart.
     */
    MenuItem renameItem;

    MenuItem downloadItem;
    MenuItem copyItem;
    MenuItem moveItem;
    MenuItem deleteItem;
    MenuItem copyOfflineItem;

    MenuItem receiveItem;
    MenuItem shareItem;

    public BradalinFileSelection(BradalinBrowserFragment frag) {
        super(frag);
    }

    @Override
    public void onStart(MenuInflater inflater, Menu menu, Toolbar bar) {
        super.onStart(inflater, menu, bar);

        // The fragment's own actions stay hidden for the whole mode and are restored in onStop
        // before the base class ends it.
        frag.hideActions();

        inflater.inflate(R.menu.files_selection_menu, menu);

        renameItem = menu.findItem(R.id.menu_rename);

        downloadItem = menu.findItem(R.id.menu_download);
        copyItem = menu.findItem(R.id.menu_copy);
        moveItem = menu.findItem(R.id.menu_move);
        deleteItem = menu.findItem(R.id.menu_delete);

        copyOfflineItem = menu.findItem(R.id.menu_copy_offline);

        receiveItem = menu.findItem(R.id.menu_receive);
        shareItem = menu.findItem(R.id.menu_share);
    }

    @Override
    public void onStop() {
        frag.showActions();

        super.onStop();
    }

    /**
     * Builds the picker title. With one file named report.txt it formats the single-file string
     * with that name. With three files it uses the plural string chosen for a count of 3,
     * formatted with 3.
     */
    private String getCopyTitle() {
        return (selection.size() == 1) ?
            frag.getResources().getString(R.string.copy_title_1, selection.iterator().next().name) :
            frag.getResources().getQuantityString(R.plurals.copy_title_M, selection.size(), selection.size());
    }

    /**
     * Same rule as getCopyTitle, using the move strings.
     */
    private String getMoveTitle() {
        return (selection.size() == 1) ?
            frag.getResources().getString(R.string.move_title_1, selection.iterator().next().name) :
            frag.getResources().getQuantityString(R.plurals.move_title_M, selection.size(), selection.size());
    }

    @Override
    public boolean onContextualItemClicked(MenuItem item) {
        Set<FilesProvider.FFile> fselection = getSelection();

        int id = item.getItemId();

        if (id == R.id.menu_download) {
            if (!fselection.isEmpty()) {
                frag.download(fselection);
            }
            stop();
        } else if (id == R.id.menu_copy) {
            if (!fselection.isEmpty()) {
                // The selection is stored on the application object before the picker starts,
                // since the picker call itself carries only the request code, button labels and
                // title.
                frag.app().setSelectedFiles(fselection);

                SelectorActivity.startForResult(frag,
                        BradalinBrowserFragment.REQ_COPY,
                        R.string.copy_btn_copy, R.string.copy_btn_cancel,
                        getCopyTitle());
            }

            stop();
        } else if (id == R.id.menu_move) {
            if (!fselection.isEmpty()) {
                frag.app().setSelectedFiles(fselection);

                SelectorActivity.startForResult(frag,
                        BradalinBrowserFragment.REQ_MOVE,
                        R.string.move_btn_move, R.string.move_btn_cancel,
                        getMoveTitle());
            }

            stop();
        } else if (id == R.id.menu_delete) {
            if (!fselection.isEmpty()) {
                frag.getOps().delete(fselection);
            }

            stop();
        } else if (id == R.id.menu_rename) {
            if (!fselection.isEmpty()) {
                // Rename, like receive and share below, acts only on the first element from the
                // set's iterator. The menu shows these items only when exactly one file is
                // selected.
                frag.openRenameDialog(fselection.iterator().next());
            }

            stop();
        } else if (id == R.id.menu_copy_offline) {
            if (!fselection.isEmpty()) {
                frag.getOps().markOffline(fselection);
            }

            stop();
        } else if (id == R.id.menu_select_all) {
            // Select all and deselect all keep the mode open. Every other handled item calls
            // stop() even when the selection is empty.
            select(frag.current().files);
        } else if (id == R.id.menu_deselect_all) {
            clear();
        } else if (id == R.id.menu_receive) {
            if (!fselection.isEmpty()) {
                frag.openShareReceiverDialog(fselection.iterator().next());
            }

            stop();
        } else if (id == R.id.menu_share) {
            if (!fselection.isEmpty()) {
                frag.openShareLinkDialog(fselection.iterator().next());
            }

            stop();
        } else {
            // Any other id returns false, reporting the click as not handled here.
            return false;
        }

        return true;
    }

    @Override
    public void onSelectionChanged() {
        super.onSelectionChanged();

        FilesProvider.FFile selected = selection.isEmpty() ? null : selection.iterator().next();

        // An empty selection leaves this true, but every item that reads it also requires a
        // non-empty selection. Example: with three files, one lacking permWrite, download, copy
        // and copy-offline stay visible while move and delete are hidden.
        boolean allPermWrite = true;

        for (FilesProvider.FFile file : selection) {
            allPermWrite = allPermWrite && file.permWrite;
        }

        downloadItem.setVisible(!selection.isEmpty());
        copyItem.setVisible(!selection.isEmpty());
        moveItem.setVisible(!selection.isEmpty() && allPermWrite);
        deleteItem.setVisible(!selection.isEmpty() && allPermWrite);

        copyOfflineItem.setVisible(!selection.isEmpty());

        // The size check short-circuits before selected is read, so the null chosen for an empty
        // selection is never dereferenced. Share needs a link or mount permission, and receive
        // needs a directory with permReceive.
        renameItem.setVisible(selection.size() == 1 && selected.permWrite);
        shareItem.setVisible(selection.size() == 1 && (selected.permLink || selected.permMount));
        receiveItem.setVisible(selection.size() == 1 && selected.isDir && selected.permReceive);
    }
}
