/*
 * Groups the file operations the browser fragment can request behind one type that holds the
 * fragment: copy, move, delete, rename, offline marking, bookmarking, folder creation, and
 * recovery from trash or of deleted versions. Every operation here throws
 * IllegalArgumentException, so a call succeeds only on a subclass that overrides it. app() and
 * tasks() give such code the fragment's application and task manager.
 */
package net.bradalin.android.app.browser.files;

import java.util.Set;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.app.files.DeletedFilesProvider;
import net.bradalin.android.app.files.FilesProvider.FFile;
import net.bradalin.android.foundation.util.TaskManager;

public class FileOps {
    private final static String TAG = FileOps.class.getName();

    /**
     * The app and task manager are read through this fragment on every call, not cached.
     */
    protected FileBrowserFragment frag;

    public BradalinApp app() {
        return frag.app();
    }

    public TaskManager tasks() {
        return frag.tasks();
    }

    public FileOps(FileBrowserFragment frag) {
        this.frag = frag;
    }

    public void markOffline(Set<FFile> files) {
        throw new IllegalArgumentException("Operation not supported.");
    }

    public void copy(Set<FFile> files, FFile path, String newname) {
        throw new IllegalArgumentException("Operation not supported.");
    }

    public void move(Set<FFile> files, FFile path, String newname) {
        throw new IllegalArgumentException("Operation not supported.");
    }

    /**
     * Bulk delete of a set; the single-file delete below is a separate overload, so each must be
     * overridden on its own.
     */
    public void delete(final Set<FFile> files) {
        throw new IllegalArgumentException("Operation not supported.");
    }

    public void rename(FFile file, String newname) {
        throw new IllegalArgumentException("Operation not supported.");
    }

    public void toggleBookmark() {
        throw new IllegalArgumentException("Operation not supported.");
    }


    /**
     * Takes the file, version and target path as plain strings, not FFile objects.
     */
    public void recoverDeletedVersion(String fileId, String versionId, String targetPath) {
        throw new IllegalArgumentException("Operation not supported.");
    }

    /**
     * Restores one trashed entry; the Set overload below handles several.
     */
    public void recoverTrash(DeletedFilesProvider.FFileDeleted fileDeleted) {
        throw new IllegalArgumentException("Operation not supported.");
    }

    public void recoverTrash(Set<DeletedFilesProvider.FFileDeleted> filesDeleted) {
        throw new IllegalArgumentException("Operation not supported.");
    }

    public void delete(FFile file) {
        throw new IllegalArgumentException("Operation not supported.");
    }

    public void createFolder(FFile path, String name) {
        throw new IllegalArgumentException("Operation not supported.");
    }
}
