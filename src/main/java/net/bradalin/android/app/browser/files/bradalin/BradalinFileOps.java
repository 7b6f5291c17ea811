/*
 * Sends the file browser's actions (create folder, delete, recover, bookmark, rename, bulk delete,
 * move, copy, mark offline) to the server API through task objects bound to the fragment. Each
 * public method returns early if the fragment has no activity. Otherwise it builds a task,
 * registers it with tasks(), and executes it with its arguments either packed into an array or
 * held in task fields. Each task's doWork makes the API calls; onSuccess shows a snackbar and
 * refreshes or edits the listing, and onError shows a toast or, for copy and move conflicts, a
 * dialog. Bulk delete, copy and move only submit server jobs, so their success messages report a
 * start, not completion.
 */
package net.bradalin.android.app.browser.files.bradalin;

import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.app.browser.files.FileBrowserFragment;
import net.bradalin.android.app.browser.files.FileOps;
import net.bradalin.android.app.browser.files.dialogs.ConflictDialogFragment;
import net.bradalin.android.app.files.DeletedFilesProvider;
import net.bradalin.android.app.files.FilesProvider;
import net.bradalin.android.app.saf.OfflineSyncManager;
import net.bradalin.android.foundation.app.ABradalinApp;
import net.bradalin.android.foundation.util.ChangeMonitor;
import net.bradalin.android.foundation.util.IBradalinActivity;
import net.bradalin.android.foundation.util.BradalinContextTask;
import net.bradalin.android.foundation.util.PathUtils;
import net.bradalin.api.http.errors.HttpException;
import net.bradalin.api.rest.v2.RFiles;
import net.bradalin.api.rest.v2.data.Bookmarks;
import net.bradalin.api.rest.v2.data.Jobs;
import net.bradalin.api.rest.v2.data.Mounts;
import net.bradalin.app.R;

/**
 * Every operation is handled by a nested task class, and the outer methods only guard, package
 * arguments and launch.
 */
public class BradalinFileOps extends FileOps {
    /**
     * Log tag used by the onError handlers when they call Log.w.
     */
    private static final String TAG = BradalinFileOps.class.getName();

    /**
     * Copies only mountId and path into the job API's location type. Move and copy therefore build
     * their destination paths themselves from the file name.
     */
    private static Jobs.JobMountPath file2JobMountPath(final FilesProvider.FFile file) {
        Jobs.JobMountPath jobMountPath = new Jobs.JobMountPath();

        jobMountPath.mountId = file.mountId;
        jobMountPath.path = file.path;

        return jobMountPath;
    }

    /**
     * The fragment is kept by the FileOps base as frag. Every operation reads frag.getActivity(),
     * and every task constructor casts that activity to IBradalinActivity.
     */
    public BradalinFileOps(FileBrowserFragment f) {
        super(f);
    }

    @Override
    public void markOffline(Set<FilesProvider.FFile> files) {
        // Each public method starts with the same guard, so nothing runs while the fragment has no
        // activity. The task constructors would otherwise receive a null activity in their cast.
        if (frag.getActivity() == null) return;

        // The set is wrapped in a one-element array because doWork takes varargs and reads only
        // args[0].
        tasks().add(new MarkOfflineTask(frag))
                .execute(new Set[]{files});
    }

    @Override
    public void copy(Set<FilesProvider.FFile> files, FilesProvider.FFile dstFile, String ifExists) {
        if (frag.getActivity() == null) return;

        // Copy and move keep their inputs in task fields and execute with no params, so their
        // doWork ignores its Void arguments.
        tasks().add(new CopyFilesJobTask(frag, files, dstFile, ifExists))
                .execute();
    }

    @Override
    public void move(Set<FilesProvider.FFile> files, FilesProvider.FFile dstFile, String ifExists) {
        if (frag.getActivity() == null) return;

        tasks().add(new MoveFilesJobTask(frag, files, dstFile, ifExists))
                .execute();
    }

    @Override
    public void delete(Set<FilesProvider.FFile> files) {
        if (frag.getActivity() == null) return;

        // Bulk delete submits one server job for the whole set, unlike delete(FFile), which
        // deletes directly and can offer undo.
        tasks().add(new DeleteFilesJobTask(frag))
                .execute(new Set[]{files});
    }

    @Override
    public void rename(FilesProvider.FFile file, String newName) {
        if (frag.getActivity() == null) return;

        // The new name travels as params[0], while the file to rename is held by the task.
        tasks().add(new RenameTask(frag, file))
                .execute(new String[]{newName});
    }

    @Override
    public void toggleBookmark() {
        if (frag.getActivity() == null) return;

        // No arguments are passed: the task reads the fragment's current folder to decide whether
        // to create or remove a bookmark.
        tasks().add(new ToggleBookmarkTask(frag))
                .execute();
    }

    @Override
    public void recoverDeletedVersion(String mountId, String path, String versionId) {
        if (frag.getActivity() == null) return;

        // Order matters: doWork reads mountId, path and versionId from positions 0, 1 and 2.
        tasks().add(new RecoverDeletedVersionTask(frag))
                .execute(new String[]{mountId, path, versionId});
    }

    @Override
    public void recoverTrash(DeletedFilesProvider.FFileDeleted deleted) {
        if (frag.getActivity() == null) return;

        // Wraps the single entry in a set so both recoverTrash overloads share RecoverDeletedTask.
        Set<DeletedFilesProvider.FFileDeleted> deletedFiles = new HashSet<>();
        deletedFiles.add(deleted);

        tasks().add(new RecoverDeletedTask(frag))
                .execute(new Set[]{deletedFiles});
    }

    @Override
    public void recoverTrash(Set<DeletedFilesProvider.FFileDeleted> deletedFiles) {
        if (frag.getActivity() == null) return;

        tasks().add(new RecoverDeletedTask(frag))
                .execute(new Set[]{deletedFiles});
    }

    @Override
    public void delete(FilesProvider.FFile file) {
        if (frag.getActivity() == null) return;

        // The file goes in as params[0]. Its identity is later used to find it in the listing for
        // removal.
        tasks().add(new DeleteFileTask(frag))
                .execute(new FilesProvider.FFile[]{file});
    }

    @Override
    public void createFolder(FilesProvider.FFile file, String name) {
        if (frag.getActivity() == null) return;

        // The folder name is params[0], and the parent directory is held by the task.
        tasks().add(new CreateFolderTask(frag, file))
                .execute(new String[]{name});
    }

    /**
     * Creates a folder named params[0] inside parent, using parent's mount and path. The Boolean
     * result is always TRUE and onSuccess ignores it.
     */
    protected static class CreateFolderTask extends BradalinContextTask<FileBrowserFragment, String, Boolean> {
        FilesProvider.FFile parent;

        CreateFolderTask(FileBrowserFragment frag, FilesProvider.FFile parent) {
            super(frag, (IBradalinActivity)frag.getActivity());

            this.parent = parent;
        }

        @Override
        protected Boolean doWork(String... params) throws Exception {
            String name = params[0];

            contextEx().app().api().mounts().mount(parent.mountId).files().createFolder(parent.path, name);

            return Boolean.TRUE;
        }

        @Override
        protected void onSuccess(Boolean result) {
            FileBrowserFragment frag = contextEx();

            frag.snack(frag.app().getResources().getString(R.string.create_folder_done));
            // The listing is reloaded rather than patched, so the new folder appears as the server
            // reports it.
            frag.listFiles();
        }

        @Override
        protected void onError(Exception e) {
            FileBrowserFragment frag = contextEx();

            frag.app().toast(frag.getActivity(), R.string.create_folder_failed);
        }
    }

    /**
     * Deletes one file directly and collects what an undo needs: the file, its mount and the
     * deleted version.
     */
    protected static class DeleteFileTask extends BradalinContextTask<FileBrowserFragment, FilesProvider.FFile, DeleteUndoData> {
        public DeleteFileTask(FileBrowserFragment frag) {
            super(frag, (IBradalinActivity)frag.getActivity());
        }

        @Override
        protected DeleteUndoData doWork(final FilesProvider.FFile... params) throws Exception {
            FilesProvider.FFile file = params[0];

            // The mount is fetched before the delete. Its origin later decides whether an undo
            // action is offered.
            final Mounts.Mount mount = contextEx().app().api().mounts().mount(file.mountId).get();
            final RFiles.DeleteResult deleteResult = contextEx().app().api().mounts().mount(file.mountId).files().delete(file.path, null);

            DeleteUndoData deleteUndoData = new DeleteUndoData();
            deleteUndoData.file = file;
            deleteUndoData.mount = mount;
            // The version reported by the delete result is the one an undo recovers.
            deleteUndoData.version = deleteResult.version;
            return deleteUndoData;
        }

        @Override
        protected void onSuccess(final DeleteUndoData result) {
            final FileBrowserFragment frag = contextEx();
            // indexOf uses FFile equality on the fragment's current list. It gives -1 if the
            // listing changed while the delete ran.
            int idx = frag.current().files.indexOf(result.file);

            if (idx < 0) {
                // maybe files have changed
                frag.listFiles();
            } else {
                // The item is removed from the data before notifyItemRemoved with the same index,
                // so the adapter sees the shortened list.
                frag.current().remove(frag.app(), idx);
                frag.adapter().notifyItemRemoved(idx);
            }

            ABradalinApp.SnackAction undoAction = null;

            // Undo is offered only when the mount's origin is "hosted" and the delete returned a
            // version; otherwise the snackbar has no action. Example: origin "hosted" and version
            // "v2" make the Undo click call recoverDeletedVersion(mountId, path, "v2").
            if (result.mount.origin.equals("hosted") && result.version != null) {
                undoAction = new ABradalinApp.SnackAction() {
                    @Override
                    public String name() {
                        return frag.getResources().getString(R.string.snack_action_undo);
                    }

                    @Override
                    public void onClick(View v) {
                        // The click goes through frag.getOps(), so it uses whatever operations
                        // object the fragment holds at click time.
                        frag.getOps().recoverDeletedVersion(result.file.mountId, result.file.path, result.version);
                    }
                };
            }

            frag.snack(frag.getResources().getString(R.string.delete_single_done), undoAction);
        }

        @Override
        protected void onError(Exception e) {
            FileBrowserFragment frag = contextEx();
            frag.app().toast(frag.getActivity(), R.string.delete_single_fail);
        }
    }

    /**
     * Carries the result of DeleteFileTask.doWork to its onSuccess: the file to locate in the
     * list, the mount for the origin check, and the version for undo.
     */
    private static class DeleteUndoData {
        FilesProvider.FFile file;
        Mounts.Mount mount;
        String version;
    }

    /**
     * Restores trashed entries by recovering each one's recorded version, one request per entry.
     * It returns the same set so onSuccess can announce each path.
     */
    protected static class RecoverDeletedTask extends BradalinContextTask<FileBrowserFragment, Set<DeletedFilesProvider.FFileDeleted>, Set<DeletedFilesProvider.FFileDeleted>> {
        public RecoverDeletedTask(FileBrowserFragment frag) {
            super(frag, (IBradalinActivity)frag.getActivity());
        }

        @Override
        protected Set<DeletedFilesProvider.FFileDeleted> doWork(Set<DeletedFilesProvider.FFileDeleted>... args) throws Exception {
            Set<DeletedFilesProvider.FFileDeleted> deletedFiles = args[0];

            // Requests run one after another. If one throws, the rest are skipped, while those
            // already recovered stay recovered.
            for (DeletedFilesProvider.FFileDeleted deleted : deletedFiles) {
                contextEx().app().api().mounts().mount(deleted.mountId).files().versions().recover(deleted.path, deleted.versionId);
            }

            return args[0];
        }

        @Override
        protected void onSuccess(Set<DeletedFilesProvider.FFileDeleted> deletedFiles) {
            FileBrowserFragment frag = contextEx();

            for (DeletedFilesProvider.FFileDeleted deleted : deletedFiles) {
                // Each restored mount/path pair is announced through ChangeMonitor before the
                // listing reloads.
                ChangeMonitor.broadcastChange(frag.getActivity(), deleted.mountId, deleted.path);
            }

            frag.snack(frag.getResources().getString(R.string.undelete_done));

            frag.listFiles();
        }

        @Override
        protected void onError(Exception e) {
            Log.w(TAG, "Failed to undelete.", e);

            FileBrowserFragment frag = contextEx();
            frag.app().toast(frag.getActivity(), R.string.undelete_fail);

            // The listing is reloaded even on failure, because entries recovered before the
            // exception are already restored.
            frag.listFiles();
        }
    }

    /**
     * Undo path for a single delete. It takes mountId, path and versionId in that order and
     * returns the string from recover, which onSuccess does not use.
     */
    protected static class RecoverDeletedVersionTask extends BradalinContextTask<FileBrowserFragment, String, String> {
        public RecoverDeletedVersionTask(FileBrowserFragment frag) {
            super(frag, (IBradalinActivity)frag.getActivity());
        }

        @Override
        protected String doWork(String... args) throws Exception {
            FileBrowserFragment frag = contextEx();

            String mountId = args[0];
            String path = args[1];
            String versionId = args[2];

            return frag.app().api().mounts().mount(mountId).files().versions().recover(path, versionId);
        }

        @Override
        protected void onSuccess(String version) {
            FileBrowserFragment frag = contextEx();
            frag.snack(frag.getResources().getString(R.string.delete_single_undo_done));
            frag.listFiles();
        }

        @Override
        protected void onError(Exception e) {
            Log.w(TAG, "Failed to undelete.", e);

            FileBrowserFragment frag = contextEx();
            frag.app().toast(frag.getActivity(), R.string.delete_single_undo_fail);
        }
    }

    /**
     * Toggles a bookmark on the fragment's current folder. A null bookmarkName means not
     * bookmarked, so it creates one named after the folder; otherwise it deletes by mount and
     * path. The returned string tells onSuccess which branch ran: the name on create, "" on
     * remove.
     */
    protected static class ToggleBookmarkTask extends BradalinContextTask<FileBrowserFragment, Void, String> {
        public ToggleBookmarkTask(FileBrowserFragment frag) {
            super(frag, (IBradalinActivity)frag.getActivity());
        }

        @Override
        protected String doWork(Void... params) throws Exception {
            FileBrowserFragment frag = contextEx();

            // The choice is made from local folder state, not by asking the server.
            if (frag.current().here.bookmarkName == null) {
                Bookmarks.Bookmark bookmark = new Bookmarks.Bookmark();
                bookmark.mountId = frag.current().here.mountId;
                bookmark.name = frag.current().here.name;
                bookmark.path = frag.current().here.path;

                frag.app().api().self().bookmarks().create(bookmark);

                // Example: an unbookmarked folder "Docs" returns "Docs", so onSuccess sets
                // bookmarkName to "Docs" and shows the create message.
                return bookmark.name;
            } else {
                frag.app().api().self().bookmarks().delete(frag.current().here.mountId, frag.current().here.path);

                return "";
            }
        }

        @Override
        protected void onSuccess(String name) {
            FileBrowserFragment frag = contextEx();
            // A non-empty name means a bookmark was created; an empty string means one was
            // removed.
            if (name.length() > 0) {
                frag.current().here.bookmarkName = name;
                frag.snack(frag.getResources().getString(R.string.bookmark_create_done));
            } else {
                frag.current().here.bookmarkName = null;
                frag.snack(frag.getResources().getString(R.string.bookmark_remove_done));
            }
            // Local bookmark state changes only after the server call succeeds, and the title bar
            // is then redrawn from it.
            frag.updateTitlebar();
        }

        @Override
        protected void onError(Exception e) {
            Log.w(TAG, "Failed to create bookmark.", e);

            FileBrowserFragment frag = contextEx();
            frag.app().toast(frag.getActivity(), R.string.bookmark_toggle_fail);
        }
    }

    /**
     * Renames the given file to params[0] within its own mount, then reloads the listing on
     * success.
     */
    protected static class RenameTask extends BradalinContextTask<FileBrowserFragment, String, Boolean> {
        FilesProvider.FFile file;

        public RenameTask(FileBrowserFragment frag, FilesProvider.FFile file) {
            super(frag, (IBradalinActivity)frag.getActivity());
            this.file = file;
        }

        @Override
        protected Boolean doWork(String... params) throws Exception {
            String name = params[0];
            // The API takes the file's current path plus the new name, not a full target path.
            contextEx().app().api().mounts().mount(file.mountId).files().rename(file.path, name);
            return true;
        }

        @Override
        protected void onSuccess(Boolean result) {
            FileBrowserFragment frag = contextEx();
            frag.snack(frag.getResources().getString(R.string.files_rename_done));
            frag.listFiles();
        }

        @Override
        protected void onError(Exception e) {
            Log.w(TAG, "Failed to rename file.", e);

            FileBrowserFragment frag = contextEx();
            frag.app().toast(frag.getActivity(), R.string.files_rename_failed);
        }
    }

    /**
     * Submits a server job that removes all given files in one call.
     */
    protected static class DeleteFilesJobTask extends BradalinContextTask<FileBrowserFragment, Set<FilesProvider.FFile>, Boolean> {
        public DeleteFilesJobTask(FileBrowserFragment frag) {
            super(frag, (IBradalinActivity)frag.getActivity());
        }

        @Override
        protected Boolean doWork(Set<FilesProvider.FFile>... args) throws Exception {
            Set<FilesProvider.FFile> files = args[0];
            List<Jobs.JobMountPath> jobMountPaths = new ArrayList<>();

            for (FilesProvider.FFile f : files) {
                jobMountPaths.add(file2JobMountPath(f));
            }

            // Success means the job was accepted. onSuccess therefore reports a start and does not
            // reload or remove items.
            contextEx().app().api().jobs().files().remove(jobMountPaths);

            return true;
        }

        @Override
        protected void onSuccess(Boolean ok) {
            FileBrowserFragment frag = contextEx();

            frag.snack(frag.getResources().getString(R.string.files_delete_started));
        }

        @Override
        protected void onError(Exception e) {
            Log.w(TAG, "Failed to start delete job.", e);

            FileBrowserFragment frag = contextEx();
            frag.app().toast(frag.getActivity(), R.string.files_delete_failed);
        }
    }

    /**
     * Submits one server move job for all files into dst, passing ifExists through unchanged.
     */
    protected static class MoveFilesJobTask extends BradalinContextTask<FileBrowserFragment, Void, Boolean> {
        Set<FilesProvider.FFile> files;
        FilesProvider.FFile dst;
        String ifExists;

        public MoveFilesJobTask(FileBrowserFragment frag, Set<FilesProvider.FFile> files, FilesProvider.FFile dst, String ifExists) {
            super(frag, (IBradalinActivity)frag.getActivity());
            this.files = files;
            this.dst = dst;
            this.ifExists = ifExists;
        }

        @Override
        protected Boolean doWork(Void... params) throws Exception {
            // Builds one source/destination pair per file. The destination keeps dst's mount and
            // the file's own name.
            List<Jobs.JobMountPathPair> jobMountPathPairs = new ArrayList<>(files.size());

            for (FilesProvider.FFile f : files) {
                Jobs.JobMountPathPair jobMountPathPair = new Jobs.JobMountPathPair();

                jobMountPathPair.src = file2JobMountPath(f);
                jobMountPathPair.dst = new Jobs.JobMountPath();
                jobMountPathPair.dst.mountId = dst.mountId;
                // Example: moving file "a.txt" into folder dst with path "/docs" sets the target
                // to PathUtils.join("/docs", "a.txt") on dst.mountId.
                jobMountPathPair.dst.path = PathUtils.join(dst.path, f.name);

                jobMountPathPairs.add(jobMountPathPair);
            }

            // The whole batch goes in one request, so a rejection applies to every file.
            contextEx().app().api().jobs().files().move(jobMountPathPairs, ifExists);

            return true;
        }

        @Override
        protected void onSuccess(Boolean ok) {
            FileBrowserFragment frag = contextEx();

            frag.snack(frag.getResources().getString(R.string.files_move_started));
        }

        @Override
        protected void onError(Exception e) {
            FileBrowserFragment frag = contextEx();


            // On a conflict, the files are stored on the app as the selection and a
            // ConflictDialogFragment opens with OP_MOVE and dst. The user's choice can then act on
            // the same files. Only errors that are neither Conflict nor NoContent are logged.
            if (e instanceof HttpException.Conflict) {
                frag.app().setSelectedFiles(files);

                ConflictDialogFragment confirm =
                        ConflictDialogFragment.create(frag, ConflictDialogFragment.OP_MOVE, dst);
                confirm.show(frag.getFragmentManager(), ConflictDialogFragment.TAG);

            } else if (e instanceof HttpException.NoContent) {
                // NoContent gets its own message, separate from a general failure.
                frag.app().toast(frag.getActivity(), R.string.files_move_none);
            } else {
                Log.w(TAG, "Failed to start move job.", e);

                frag.app().toast(frag.getActivity(), R.string.files_move_failed);
            }
        }
    }

    /**
     * Mirrors MoveFilesJobTask but submits a copy job and uses copy messages and OP_COPY.
     */
    protected static class CopyFilesJobTask extends BradalinContextTask<FileBrowserFragment, Void, Boolean> {
        Set<FilesProvider.FFile> files;
        FilesProvider.FFile dst;
        String ifExists;

        public CopyFilesJobTask(FileBrowserFragment frag, Set<FilesProvider.FFile> files, FilesProvider.FFile dst, String ifExists) {
            super(frag, (IBradalinActivity)frag.getActivity());
            this.files = files;
            this.dst = dst;
            this.ifExists = ifExists;
        }

        @Override
        protected Boolean doWork(Void... params) throws Exception {
            List<Jobs.JobMountPathPair> jobMountPathPairs = new ArrayList<>(files.size());

            for (FilesProvider.FFile f : files) {
                Jobs.JobMountPathPair jobMountPathPair = new Jobs.JobMountPathPair();

                jobMountPathPair.src = file2JobMountPath(f);
                jobMountPathPair.dst = new Jobs.JobMountPath();
                jobMountPathPair.dst.mountId = dst.mountId;
                // The target path is built as in move: the destination folder path joined with the
                // source file's name.
                jobMountPathPair.dst.path = PathUtils.join(dst.path, f.name);

                jobMountPathPairs.add(jobMountPathPair);
            }

            contextEx().app().api().jobs().files().copy(jobMountPathPairs, ifExists);

            return true;
        }

        @Override
        protected void onSuccess(Boolean ok) {
            FileBrowserFragment frag = contextEx();

            frag.snack(frag.getResources().getString(R.string.files_copy_started));
        }

        @Override
        protected void onError(Exception e) {
            FileBrowserFragment frag = contextEx();

            // Copy conflicts follow the same path as move conflicts, with OP_COPY instead of
            // OP_MOVE.
            if (e instanceof HttpException.Conflict) {
                frag.app().setSelectedFiles(files);

                ConflictDialogFragment confirm =
                        ConflictDialogFragment.create(frag, ConflictDialogFragment.OP_COPY, dst);
                confirm.show(frag.getFragmentManager(), ConflictDialogFragment.TAG);
            } else if (e instanceof HttpException.NoContent) {
                frag.app().toast(frag.getActivity(), R.string.files_copy_none);
            } else {
                Log.w(TAG, "Failed to start copy job.", e);

                frag.app().toast(frag.getActivity(), R.string.files_copy_failed);
            }
        }
    }

    /**
     * Saves each given file or folder for offline use through OfflineSyncManager, one call per
     * file.
     */
    protected static class MarkOfflineTask extends BradalinContextTask<FileBrowserFragment, Set<FilesProvider.FFile>, Boolean> {
        public MarkOfflineTask(FileBrowserFragment frag) {
            super(frag, (IBradalinActivity)frag.getActivity());
        }

        protected void markOffline(FileBrowserFragment frag, FilesProvider.FFile file) throws Exception {
            // Passes the file's mount, path, name and directory flag. The final argument is always
            // false here.
            OfflineSyncManager.getInstance(frag.app())
                    .saveOffline(file.mountId, file.path, file.name, file.isDir, false);
        }

        @Override
        protected Boolean doWork(Set<FilesProvider.FFile>... args) throws Exception {
            FileBrowserFragment frag = contextEx();
            Set<FilesProvider.FFile> files = args[0];

            // Files are handled in order. An exception stops the loop, so earlier files may
            // already be saved when onError reports failure.
            for (FilesProvider.FFile file : files) {
                markOffline(frag, file);
            }

            return true;
        }

        @Override
        protected void onSuccess(Boolean ok) {
            FileBrowserFragment frag = contextEx();
            // The message reports the offline copy as started, not finished.
            frag.snack(frag.getResources().getString(R.string.files_copy_offline_started));
        }

        @Override
        protected void onError(Exception e) {
            Log.w(TAG, "Failed to mark files offline.", e);

            FileBrowserFragment frag = contextEx();
            frag.app().toast(frag.getActivity(), R.string.files_copy_offline_failed);
        }
    }
}
