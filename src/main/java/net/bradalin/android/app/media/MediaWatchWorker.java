package net.bradalin.android.app.media;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.ArrayList;

import net.bradalin.android.app.BradalinApp;

/**
 * Runs when MediaStore reports a change under the image or video root (Nougat and up), queues the
 * changed media that are upload candidates, then waits for the next change.
 */
public class MediaWatchWorker extends Worker {
	private static final String TAG = MediaWatchWorker.class.getName();
	BradalinApp app;

	public static void start(final BradalinApp app) {
		final Constraints constraints = new Constraints.Builder()
				.addContentUriTrigger(MediaStoreUtils.getImageRootUri(), true)
				.addContentUriTrigger(MediaStoreUtils.getVideoRootUri(), true)
				.build();
		final OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(MediaWatchWorker.class)
				.setConstraints(constraints)
				.addTag(TAG)
				.build();

		try {
			// REPLACE re-arms the trigger when a run starts watching again.
			WorkManager.getInstance(app).enqueueUniqueWork(TAG, ExistingWorkPolicy.REPLACE, work);
		} catch (IllegalStateException e) {
			Log.w(TAG, "Work manager not initialized properly.", e);
		}
	}

	public static void stop(final BradalinApp app) {
		try {
			WorkManager.getInstance(app).cancelUniqueWork(TAG);
		} catch (IllegalStateException e) {
			Log.w(TAG, "Work manager not initialized properly.", e);
		}
	}

	public MediaWatchWorker(@NonNull final Context context, @NonNull final WorkerParameters workerParams) {
		super(context, workerParams);
		app = (BradalinApp) context.getApplicationContext();
	}

	@NonNull
	@Override
	public Result doWork() {
		final ArrayList<Uri> uris = new ArrayList<>(getTriggeredContentUris());

		MediaStoreUtils.enqueueMediaForUpload(app, MediaStoreUtils.scanUrisForUploadCandidates(app, uris));

		// A content trigger fires once, so the watch is set up again for the next change.
		start(app);

		return Result.success();
	}
}
