/*
 * Runs a one-time WorkManager job that scans all media and enqueues it for upload while the backup
 * preference is set. start enqueues a single unique job and stop cancels it by tag; both log and
 * carry on if WorkManager is not initialized. doWork clears the backup flag after scanning, so the
 * full scan happens once each time backup is enabled.
 */
package net.bradalin.android.app.media;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.ArrayList;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.app.util.MediaUploadProxyActivity;

public class MediaBackupWorker extends Worker {
	private static final String TAG = MediaBackupWorker.class.getName();
	BradalinApp app;

	public static final String CONSTRAINT_MEDIA_BACKUP = MediaBackupWorker.class.getName() + ".CONSTRAINT_MEDIA_BACKUP";

	/**
	 * With the KEEP policy, a new request is dropped if work under this name is already pending or
	 * running.
	 */
	public static void start(final BradalinApp app) {
		final OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(MediaBackupWorker.class)
				.addTag(TAG)
				.build();

		try {
			WorkManager.getInstance(app).enqueueUniqueWork(TAG, ExistingWorkPolicy.KEEP, work);
		} catch (IllegalStateException e) {
			Log.w(TAG, "Work manager not initialized properly.", e);
		}
	}

	public static void stop(final BradalinApp app) {
		try {
			WorkManager.getInstance(app).cancelAllWorkByTag(TAG);
		} catch (IllegalStateException e) {
			Log.w(TAG, "Work manager not initialized properly.", e);
		}
	}

	public MediaBackupWorker(@NonNull final Context context, @NonNull final WorkerParameters workerParams) {
		super(context, workerParams);
		// Assumes the application context is a BradalinApp; otherwise the cast throws.
		app = (BradalinApp) context.getApplicationContext();
	}

	@Override
	public Result doWork() {
		if (!app.prefs().isMediaBackupEnabled()) {
			return Result.failure();
		}

		// Without read access the job requests permissions and fails, leaving the backup flag set
		// so a later run can retry.
		if (ContextCompat.checkSelfPermission(app, READ_EXTERNAL_STORAGE) != PERMISSION_GRANTED) {
			Log.w(TAG, "No permissions to access media: attempting to reauthorize.");
			MediaUploadProxyActivity.requestPermissionsForMediaUpload(app);
			return Result.failure();
		}

		app.resetMediaUploads();
		final ArrayList<MediaStoreUtils.MediaData> mediaCandidates = MediaStoreUtils.scanAllMediaForUploadCandidates(app);

		// Clearing the flag before enqueuing makes the backup one-shot: a later run fails at the
		// first check until backup is enabled again.
		app.prefs().setMediaBackupEnabled(false);

		MediaStoreUtils.enqueueMediaForUpload(app, mediaCandidates);

		return Result.success();
	}
}
