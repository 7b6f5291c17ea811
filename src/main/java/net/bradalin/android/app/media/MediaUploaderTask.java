/*
 * Drains the app's media upload queue and hands each queued local file to UploadService. For each
 * entry it checks whether the file is already on the remote mount, makes sure the destination
 * folder exists, and then starts the upload. Before each network step it checks cancellation, and
 * it stops on the first entry where upload is no longer allowed. An unauthorized error on the
 * presence check triggers an auth-failure notice and ends the run. The static start and stop
 * methods keep at most one running task on a single-thread executor.
 */
package net.bradalin.android.app.media;

import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.app.BradalinDB;
import net.bradalin.android.app.Preferences;
import net.bradalin.android.foundation.services.UploadService;
import net.bradalin.android.foundation.util.ApiErrors;
import net.bradalin.android.foundation.util.PathUtils;
import net.bradalin.api.rest.v2.data.Files;

public class MediaUploaderTask extends AsyncTask<Void, Void, Boolean> {
    private static final String TAG = MediaUploaderTask.class.getName();

    /**
     * Holds the running task until end clears it, which blocks a second concurrent task.
     */
    private static MediaUploaderTask instance = null;
    private static Executor executor = Executors.newSingleThreadExecutor();

    BradalinApp app;
    volatile boolean canceled;

    public static synchronized void start(BradalinApp app) {
        if (instance == null) {
            instance = new MediaUploaderTask(app);
            instance.executeOnExecutor(executor);
        }
    }

    private static synchronized void end() {
        instance = null;
    }

    public static synchronized void stop() {
        if (instance != null) {
            instance.cancel();
        }
    }

    private MediaUploaderTask(BradalinApp app) {
        this.app = app;
        this.canceled = false;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        if (!app.isMediaUploadAllowed()) {
            return false;
        }

        if (canceled) {
            return false;
        }

        // The loop ends when getNextMediaUpload returns null or a check returns false. Entries are
        // removed here only for missing local files and files already present remotely.
        while (true) {
            BradalinDB.UploadEntry e = app.getNextMediaUpload();
            if (e == null) {
                break;
            }

            if (!app.isMediaUploadAllowed()) {
                return false;
            }

            if (canceled) {
                return false;
            }

            String path = e.srcPath;
            File f = new File(path);
            // A path that no longer exists, or is not a regular file, is dropped from the queue
            // rather than retried.
            if (!f.exists() || !f.isFile()) {
                app.removeMediaUpload(path);
                continue;
            }

            String dstMount = ((Preferences) app.getPrefs()).getMediaUploadMount();
            String dstPath = ((Preferences) app.getPrefs()).getMediaUploadPath();

            try {
                // The remote name is the local file's last path segment placed inside the
                // configured destination path.
                String remotePath = PathUtils.join(dstPath, PathUtils.last(path));
                Files.File remoteFile = app.api().mounts().mount(dstMount).files().info(remotePath);
                if (remoteFile != null) {
                    // file already uploaded
                    app.removeMediaUpload(path);
                    continue;
                }
            } catch (Exception ex) {
                if (ApiErrors.cause(ex) == ApiErrors.UNAUTHORIZED) {
                    app.authFailNotifyAsync();
                    return false;
                } else if (ApiErrors.cause(ex) != ApiErrors.NOTFOUND) {
                    Log.w(TAG, "Failed to check remote media presence.", ex);
                    continue;
                }
            }

            if (canceled) {
                return false;
            }

            try {
                // The result is unused. The call only detects a missing destination, which is then
                // created from its parent path and last segment.
                app.api().mounts().mount(dstMount).files().info(dstPath);
            } catch (Exception ex) {
                if (ApiErrors.cause(ex) == ApiErrors.UNAUTHORIZED) {
                    // Unlike the earlier check, an unauthorized error here notifies but does not
                    // return, so the upload below still starts.
                    app.authFailNotifyAsync();
                } else if (ApiErrors.cause(ex) == ApiErrors.NOTFOUND) {
                    String parentPath = PathUtils.parent(dstPath);
                    String dstName = PathUtils.last(dstPath);
                    try {
                        app.api().mounts().mount(dstMount).files().createFolder(parentPath, dstName);
                    } catch (Exception exx) {
                        Log.w(TAG, "Failed to create remote destination folder.", exx);
                        continue;
                    }
                } else {
                    Log.w(TAG, "Failed to check remote destination presence.", ex);
                    continue;
                }
            }

            if (canceled) {
                return false;
            }

            // The upload runs in UploadService. This task neither waits for it nor removes the
            // queue entry.
            Intent i = new Intent(app, UploadService.class);
            i.setAction(UploadService.ACTION_UPLOAD_FILE);
            i.putExtra(UploadService.ARG_MOUNT, dstMount);
            i.putExtra(UploadService.ARG_PATH, dstPath);
            i.putExtra(UploadService.ARG_SOURCE_PATH, path);
            app.startService(i);
        }

        return true;
    }

    @Override
    protected void onCancelled() {
        end();
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        end();
    }

    /**
     * Only sets the flag, which doInBackground checks before the loop, before each entry, before
     * the destination check and before starting the upload.
     */
    protected void cancel() {
        canceled = true;
    }
}
