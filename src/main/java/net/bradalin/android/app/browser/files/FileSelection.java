/*
 * Tracks which files are selected while the browser's contextual mode is active, and keeps the
 * fragment's title bar and item views in step with it. start() and stop() hand this object to the
 * activity. onStart and onStop, the ContextualMode callbacks, toggle the started flag that view
 * holders read to show check marks. The list gesture handler is paused only while started in
 * "list" mode, and ending the mode clears the selection.
 */
package net.bradalin.android.app.browser.files;

import android.view.Menu;
import android.view.MenuInflater;

import androidx.appcompat.widget.Toolbar;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import net.bradalin.android.app.browser.BrowserActivity;
import net.bradalin.android.app.files.FilesProvider.FFile;

public abstract class FileSelection<F extends FileBrowserFragment>
        implements BrowserActivity.ContextualMode {
    private final static String TAG = FileSelection.class.getName();

    protected F frag;
    /**
     * Membership relies on FFile's equals and hashCode, and adding a file twice leaves one entry.
     */
    protected Set<FFile> selection;
    Toolbar contextbar;
    boolean started;

    public FileSelection(F frag) {
        this.frag = frag;
        this.selection = new HashSet<>();
    }

    public boolean isStarted() {
        return started;
    }

    @Override
    public void onStart(final MenuInflater inflater, Menu menu, Toolbar contextbar) {
        started = true;
        this.contextbar = contextbar;

        // Gestures in list mode are stopped here and restarted in onStop, so the two branches must
        // stay paired.
        if (this.frag.mode.equals("list")) {
            this.frag.listGestureHandler.stop();
        }

        this.frag.updateTitlebar();
        // Redraws every item so each holder picks up the started flag and shows its check box.
        this.frag.itemsChanged();
    }

    @Override
    public void onStop() {
        started = false;
        // Cleared before the redraw below, so no holder still shows a check.
        selection.clear();
        contextbar = null;

        if (this.frag.mode.equals("list")) {
            this.frag.listGestureHandler.start();
        }

        this.frag.updateTitlebar();
        this.frag.itemsChanged();
    }

    /**
     * Does nothing when the fragment has no activity, since getActivity then returns null.
     */
    public void start() {
        BrowserActivity activity = (BrowserActivity) frag.getActivity();
        if (activity != null) {
            activity.startContextualMode(this);
        }
    }

    public void stop() {
        BrowserActivity activity = (BrowserActivity) frag.getActivity();
        if (activity != null) {
            activity.stopContextualMode(this);
        }
    }

    public void onSelectionChanged() {
        frag.updateTitlebar();
    }

    public boolean isSelected(FFile file) {
        return selection.contains(file);
    }

    /**
     * A single change refreshes only that item; the bulk select and clear redraw all items.
     */
    public void select(FFile f) {
        selection.add(f);
        frag.itemChanged(f);
        onSelectionChanged();
    }

    public void deselect(FFile f) {
        selection.remove(f);
        frag.itemChanged(f);
        onSelectionChanged();
    }

    public void select(Collection<FFile> files) {
        selection.addAll(files);
        frag.itemsChanged();
        onSelectionChanged();
    }

    public void clear() {
        selection.clear();
        frag.itemsChanged();
        onSelectionChanged();
    }

    /**
     * Returns a new set, so callers can iterate or change it without touching the selection; the
     * FFile objects themselves are shared.
     */
    public Set<FFile> getSelection() {
        return new HashSet<FFile>(selection);
    }
}
