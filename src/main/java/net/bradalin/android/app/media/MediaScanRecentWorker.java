/*
 * Background work that scans MediaStore for recent upload candidates and queues them, started as
 * one unique WorkManager job.
 */
package net.bradalin.android.app.media;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import net.bradalin.android.app.BradalinApp;

/**
 * Queues the media taken since the last scan, such as while the app was not running.
 */
public class MediaScanRecentWorker extends Worker {
	private static final String TAG = MediaScanRecentWorker.class.getName();
	BradalinApp app;

	public static void start(final BradalinApp app) {
		final OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(MediaScanRecentWorker.class)
				.addTag(TAG)
				.build();

		try {
			// With KEEP, a call made while this work is still enqueued or running keeps the
			// existing request and drops the new one, so repeated starts never run scans side by
			// side. If WorkManager is not initialized, the exception is logged instead of thrown.
			WorkManager.getInstance(app).enqueueUniqueWork(TAG, ExistingWorkPolicy.KEEP, work);
		} catch (IllegalStateException e) {
			Log.w(TAG, "Work manager not initialized properly.", e);
		}
	}

	public MediaScanRecentWorker(@NonNull final Context context, @NonNull final WorkerParameters workerParams) {
		super(context, workerParams);
		app = (BradalinApp) context.getApplicationContext();
	}

	@NonNull
	@Override
	public Result doWork() {
		MediaStoreUtils.enqueueMediaForUpload(app, MediaStoreUtils.scanRecentMediaForUploadCandidates(app));

		return Result.success();
	}
}
