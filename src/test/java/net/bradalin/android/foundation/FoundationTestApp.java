package net.bradalin.android.foundation;

import android.content.Intent;

import androidx.core.app.NotificationCompat;

import net.bradalin.android.foundation.app.ABradalinApp;

/**
 * The foundation's hooks as an app fills them, for the foundation tests: outcome intents that
 * carry what they were made for, and no constraint on uploads but the one a test sets.
 */
public class FoundationTestApp extends ABradalinApp {
    public static final String EXTRA_ID = "id";
    public String refusedConstraint;

    private Intent intent(String action, String id) {
        return new Intent(action).putExtra(EXTRA_ID, id);
    }

    @Override
    public Intent downloadFailIntent(String filePaths, String msg) {
        return intent("downloadFail", filePaths + ":" + msg);
    }

    @Override
    public boolean isConstrainedUploadAllowed(String uploadId) {
        return !uploadId.equals(refusedConstraint);
    }

    @Override
    public boolean isDoubleUploadAllowed(String uploadId) {
        return uploadId == null;
    }

    @Override
    public Intent uploadFailIntent(String uploadId, String msg) {
        return intent("uploadFail", uploadId + ":" + msg);
    }

    @Override
    public Intent uploadOkIntent(String uploadId, String path) {
        return intent("uploadOk", uploadId + ":" + path);
    }

    @Override
    public NotificationCompat.Action[] uploadOkActions(String uploadId, String path) {
        return new NotificationCompat.Action[0];
    }
}
