/*
 * Works as a short-lived proxy screen that obtains storage and, on Android Q and later,
 * media-location permission before media upload or backup is switched on. One of the static
 * launchers starts it with an extra that selects auto-upload or backup. onCreate then either finds
 * the permissions already granted and finishes at once, or requests them, directly or after an
 * explanation dialog. In the second case onRequestPermissionsResult does the follow-up work and
 * always finishes. Both paths update the app's media backup and upload preferences and may start
 * MediaBackupWorker.
 */
package net.bradalin.android.app.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.app.media.MediaBackupWorker;
import net.bradalin.android.app.media.MediaStoreUtils;
import net.bradalin.android.foundation.util.BradalinActivity;
import net.bradalin.android.foundation.util.PermissionExplanationDialogFragment;
import net.bradalin.app.R;

public class MediaUploadProxyActivity extends BradalinActivity<BradalinApp> implements PermissionExplanationDialogFragment.PermissionDialogCallbacks {
    private static final String TAG = MediaUploadProxyActivity.class.getName();

    /**
     * Intent extra that holds REQ_AUTOUPLOAD or REQ_BACKUP; the same value is reused as the
     * permission request code.
     */
    private static final String ARG_REQ = TAG + ".ARG_REQ";

    /**
     * Boolean intent extra that makes ACCESS_MEDIA_LOCATION part of the "already granted" check;
     * only requestPermissionsForMediaUploadWithLocation sets it.
     */
    private static final String ARG_REQ_MEDIA_LOCATION = TAG + ".ARG_REQ_MEDIA_LOCATION";

    private static final int REQ_AUTOUPLOAD = 1;
    private static final int REQ_BACKUP = 2;

    /**
     * An absent intent or a missing extra falls back to auto-upload, so a bare launch behaves like
     * requestPermissionsForMediaUpload.
     */
    private int getRequestType() {
        Intent intent = getIntent();
        if (intent != null) {
            return intent.getIntExtra(ARG_REQ, REQ_AUTOUPLOAD);
        }

        return REQ_AUTOUPLOAD;
    }

    private boolean getForceRequestLocation() {
        Intent intent = getIntent();
        if (intent != null) {
            return intent.getBooleanExtra(ARG_REQ_MEDIA_LOCATION, false);
        }

        return false;
    }

    /**
     * The request type doubles as the request code, which is how onRequestPermissionsResult tells
     * the two flows apart. On Q and later, location is requested even when the force flag is off.
     */
    private void requestMediaPermissions(int requestType) {
        // need to register for ACCESS_MEDIA_LOCATION permission to get exif data on API Q
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ActivityCompat.requestPermissions(this, new String[] {
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.ACCESS_MEDIA_LOCATION,
            }, requestType);
        } else {
            ActivityCompat.requestPermissions(this, new String[] {
                    Manifest.permission.READ_EXTERNAL_STORAGE,
            }, requestType);
        }
    }

    @Override
    public void onPermissionExplanationConfirmed(int requestCode) {
        int requestType = getRequestType();

        requestMediaPermissions(requestType);
    }

    /**
     * Returns true only when the caller may proceed now. Location counts as granted unless the
     * force extra is set, so on a plain launch storage alone decides. On false a request or dialog
     * is already in flight and the activity must stay open for the result.
     */
    private boolean requestEnableMediaUploadPermissions(int requestType) {
        boolean readExternal = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        boolean readMediaLocation = !getForceRequestLocation() || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_MEDIA_LOCATION) == PackageManager.PERMISSION_GRANTED;

        if (!readExternal || !readMediaLocation) {
            // The rationale decision looks only at READ_EXTERNAL_STORAGE, even when location is
            // the permission that is missing.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                requestMediaPermissions(requestType);
            } else {
                PermissionExplanationDialogFragment.create(
                        R.string.permission_explanation_media_upload,
                        REQ_AUTOUPLOAD).show(getSupportFragmentManager(), PermissionExplanationDialogFragment.TAG);
            }

            return false;
        }

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQ_AUTOUPLOAD) {
            // Only the first result is checked, which is READ_EXTERNAL_STORAGE in both request
            // arrays, so a denied location grant does not block the flow. An empty array, as after
            // an interrupted request, counts as denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                MediaStoreUtils.onMediaAccessGranted(app());

                if (app().prefs().isMediaBackupEnabled()) {
                    MediaBackupWorker.start(app);
                }
            } else {
                // Denial turns off both features, not just the one that was requested.
                app().prefs().setMediaBackupEnabled(false);
                app().prefs().setMediaUploadEnabled(false);
            }
        } else if (requestCode == REQ_BACKUP) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                MediaStoreUtils.onMediaAccessGranted(app());

                app().prefs().setMediaBackupEnabled(true);

                MediaBackupWorker.start(app);
            } else {
                app().prefs().setMediaBackupEnabled(false);
                app().prefs().setMediaUploadEnabled(false);
            }
        }

        // Runs for every request code, so the proxy never outlives one permission round.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int requestType = getRequestType();

        // In both branches finish() is reached only when permissions are already held; otherwise
        // the activity waits for onRequestPermissionsResult.
        if (requestType == REQ_AUTOUPLOAD) {
            if (requestEnableMediaUploadPermissions(requestType)) {
                MediaStoreUtils.onMediaAccessGranted(app());

                if (app().prefs().isMediaBackupEnabled()) {
                    MediaBackupWorker.start(app);
                }

                finish();
            }
        } else if (requestType == REQ_BACKUP) {
            if (requestEnableMediaUploadPermissions(requestType)) {
                app.prefs().setMediaBackupEnabled(true);

                MediaBackupWorker.start(app);

                finish();
            }
        } else {
            Log.w(TAG, "Unknown media upload request: " + requestType);
            finish();
        }
    }

    public static void requestPermissionsForMediaUpload(Context context) {
        Intent intent = new Intent(context, MediaUploadProxyActivity.class);

        // Starting an activity from a non-Activity context such as a service or the application
        // requires FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        intent.putExtra(ARG_REQ, REQ_AUTOUPLOAD);

        context.startActivity(intent);
    }

    /**
     * Same as requestPermissionsForMediaUpload, except storage access alone is not enough to skip
     * the request; ACCESS_MEDIA_LOCATION must also be granted.
     */
    public static void requestPermissionsForMediaUploadWithLocation(Context context) {
        Intent intent = new Intent(context, MediaUploadProxyActivity.class);

        if (!(context instanceof Activity)) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        intent.putExtra(ARG_REQ, REQ_AUTOUPLOAD);
        intent.putExtra(ARG_REQ_MEDIA_LOCATION, true);

        context.startActivity(intent);
    }

    /**
     * Grant here switches backup on, whereas the auto-upload flow only starts the worker when
     * backup is already enabled.
     */
    public static void requestPermissionForMediaBackup(Context context) {
        Intent intent = new Intent(context, MediaUploadProxyActivity.class);
        intent.putExtra(ARG_REQ, REQ_BACKUP);

        context.startActivity(intent);
    }
}
