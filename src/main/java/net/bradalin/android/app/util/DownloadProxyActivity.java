/*
 * Takes a set of files and an open flag from intent extras and queues one DownloadWorker download
 * for each file, then finishes. Before Android Q it must first hold the write-storage permission.
 * The path is onCreate, then checkStoragePermission. When the permission is missing, it either
 * shows an explanation dialog, whose confirmation calls onPermissionExplanationConfirmed to issue
 * the request, or it requests directly. onRequestPermissionsResult then downloads only if the
 * permission was granted. The static download helpers build and start the intent that carries the
 * files.
 */
package net.bradalin.android.app.util;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.app.files.FilesProvider.FFile;
import net.bradalin.android.foundation.services.DownloadWorker;
import net.bradalin.android.foundation.util.BradalinActivity;
import net.bradalin.android.foundation.util.PermissionExplanationDialogFragment;
import net.bradalin.app.R;

public class DownloadProxyActivity extends BradalinActivity<BradalinApp>
        implements PermissionExplanationDialogFragment.PermissionDialogCallbacks {

    /**
     * Request code shared by the explanation dialog and the permission request, so both callbacks
     * can recognise this flow.
     */
    private static final int REQ_PM_EXTERNAL_STORAGE = 181;
    private static final String ARG_FILES = DownloadProxyActivity.class.getName() + ".ARG_FILES";
    private static final String ARG_OPEN = DownloadProxyActivity.class.getName() + ".ARG_OPEN";

    /**
     * Returns an empty set when the intent or the extra is missing, so download then does nothing.
     * The cast relies on the static helpers having stored a HashSet of FFile.
     */
    @SuppressWarnings("unchecked")
    private Set<FFile> getFiles() {
        Intent intent = getIntent();
        if (intent == null) {
            return new HashSet<>();
        }
        Serializable files = intent.getSerializableExtra(ARG_FILES);
        if (files == null) {
            return new HashSet<>();
        }
        return (Set<FFile>)files;
    }

    private boolean shouldOpen() {
        Intent intent = getIntent();
        if (intent == null) {
            return false;
        }
        return intent.getBooleanExtra(ARG_OPEN, false);
    }

    @Override
    public void onPermissionExplanationConfirmed(int requestCode) {
        // Confirmation of a dialog for any other request code is ignored.
        if (requestCode == REQ_PM_EXTERNAL_STORAGE) {
            ActivityCompat.requestPermissions(
                    this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    REQ_PM_EXTERNAL_STORAGE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQ_PM_EXTERNAL_STORAGE) {
            // An empty result array is treated as a denial, and nothing is downloaded.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                download();
            }
        }
        // The activity finishes whether or not permission was granted, and also for unrelated
        // request codes.
        finish();
    }

    private boolean checkStoragePermission() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // When Android reports that a rationale should be shown, the explanation dialog comes
            // first and the actual request waits for the user's confirmation.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                PermissionExplanationDialogFragment
                        .create(R.string.permission_explanation_storage, REQ_PM_EXTERNAL_STORAGE)
                        .show(getSupportFragmentManager(), PermissionExplanationDialogFragment.TAG);
            } else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        REQ_PM_EXTERNAL_STORAGE);
            }
            // False means the download is deferred to the permission callbacks and the activity
            // stays open until they finish it.
            return false;
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // From Q onward the permission check is skipped entirely. Otherwise, when the permission
        // is not yet held, neither download nor finish happens here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || checkStoragePermission()) {
            download();
            finish();
        }
    }

    private void download() {
        for (FFile file : getFiles()) {
            // Directories are saved as archives under the name plus ".zip", so a folder named
            // Photos becomes Photos.zip.
            if (file.isDir) {
                DownloadWorker.download(app, file.mountId, file.path, file.name + ".zip", shouldOpen());
            } else {
                DownloadWorker.download(app, file.mountId, file.path, file.name, shouldOpen());
            }
        }
    }

    /**
     * The single file is wrapped in a HashSet so that getFiles can read it back exactly like a
     * multi-file request.
     */
    public static void download(Context context, FFile file, boolean open) {
        Intent intent = new Intent(context, DownloadProxyActivity.class);
        HashSet<FFile> files = new HashSet<>();
        files.add(file);
        intent.putExtra(ARG_FILES, files);
        intent.putExtra(ARG_OPEN, open);
        context.startActivity(intent);
    }

    public static void download(Context context, Set<FFile> files, boolean open) {
        Intent intent = new Intent(context, DownloadProxyActivity.class);
        // Copying into a HashSet makes the extra Serializable whatever Set implementation the
        // caller passed, and it matches the cast in getFiles.
        HashSet<FFile> hs = new HashSet<>();
        hs.addAll(files);
        intent.putExtra(ARG_FILES, hs);
        intent.putExtra(ARG_OPEN, open);
        context.startActivity(intent);
    }

}
