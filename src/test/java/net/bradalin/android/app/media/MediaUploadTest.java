/*
 * Tests media auto-upload from end to end under Robolectric, starting from a signed-in demo mount.
 * The device has storage permission, a content-provider media store under the MediaStore
 * authority, a validated internet network, and upload settings aimed at /Photos. Each test inserts
 * a photo whose bytes are really on disk, switches upload on, and then drives one of three things:
 * the recent-media scan worker, the content-trigger job, or the upload worker. It then polls the
 * server's /Photos listing and the app's upload queue count until they settle. The last test edits
 * the app's SQLite upload table directly to use up a queued item's tries.
 */
package net.bradalin.android.app.media;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.Manifest;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.MediaStore;

import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.bradalin.android.StandIn;
import net.bradalin.android.StandInApp;
import net.bradalin.android.TestMediaStore;
import net.bradalin.android.app.BradalinApp;
import net.bradalin.api.rest.v2.RFiles;
import net.bradalin.api.rest.v2.data.Mounts;

@RunWith(RobolectricTestRunner.class)
public class MediaUploadTest {
    @Rule
    public StandIn standIn = new StandIn();

    private BradalinApp app;
    private RFiles files;
    private TestMediaStore media;

    /** Upload on to /Photos of the user's mount, with media access and working internet. */
    @Before
    public void uploadOn() throws Exception {
        // The mount created here supplies the files client that uploaded() lists and the
        // destination id saved to the prefs at the end of this method.
        app = (BradalinApp) RuntimeEnvironment.getApplication();
        Mounts.Mount mount = StandInApp.demo(app, standIn);
        files = app.api().mounts().mount(mount.id).files();
        // The permission is granted before any worker runs, so it is already in place when the
        // first scan happens.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // The provider is registered under MediaStore.AUTHORITY, so MediaStore URIs resolve to its
        // entries and files maps, which photo() then edits directly.
        media = Robolectric.setupContentProvider(TestMediaStore.class, MediaStore.AUTHORITY);
        // The device's network has working internet, which WorkManager waits for.
        android.net.ConnectivityManager network = app.getSystemService(android.net.ConnectivityManager.class);
        android.net.NetworkCapabilities internet = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
        shadowOf(internet).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(internet).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // Both INTERNET and VALIDATED are attached to the active network.
        shadowOf(network).setNetworkCapabilities(network.getActiveNetwork(), internet);
        app.prefs().setMediaUploadWifiOnly(false);
        app.prefs().setMediaUploadDestination(mount.id, "/Photos");
        // The last auto-upload time is set 60000 ms (one minute) in the past, so a photo whose
        // DATE_ADDED is now falls after it.
        app.prefs().setMediaAutouploadLast(System.currentTimeMillis() - 60000);
    }

    /** A photo the camera has just saved. */
    private Uri photo() throws Exception {
        ContentValues values = new ContentValues();
        // DATE_ADDED is stored in seconds, which is why the millisecond clock is divided by 1000.
        values.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
        values.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, "Camera");
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "IMG_1.jpg");
        Uri photo = media.insert(MediaStoreUtils.getImageRootUri(), values);
        // The provider makes a backing file for each inserted row. Writing the four bytes of
        // "jpeg" into it gives the upload its content, and those four bytes are the size the first
        // test expects.
        Files.write(media.files.get(photo).toPath(), "jpeg".getBytes());
        // DATA can only be filled after insert, because the backing file's path is known only once
        // the row exists.
        media.entries.get(photo).put(MediaStore.Images.Media.DATA, media.files.get(photo).getAbsolutePath());
        return photo;
    }

    private int uploaded() {
        try {
            // Any IOException from the listing counts as zero, so StandInApp.await keeps polling
            // instead of failing.
            return files.list("/Photos").files.size();
        } catch (java.io.IOException e) {
            return 0;
        }
    }

    @Test
    public void aNewPhotoIsQueuedUploadedToTheChosenFolderAndLeavesTheQueue() throws Exception {
        photo();

        // Upload is turned on; the scan of recent media runs as at the app's start.
        app.prefs().setMediaUploadEnabled(true);
        MediaScanRecentWorker.start(app);

        // The test first waits for the file to appear, then checks its size: 4 bytes, from "jpeg".
        StandInApp.await(() -> uploaded() == 1);
        assertEquals(4L, (long) files.list("/Photos").files.get(0).size);
        // Whether the queue has drained is checked separately, since the file can appear on the
        // server before its queue entry is removed.
        StandInApp.await(() -> app.getMediaUploadCount() == 0);
    }

    /** The watch's job that the work manager left with the system, waiting for a media change. */
    private android.app.job.JobInfo watch() {
        // The watch is found as the first pending job that has trigger content URIs; if no job has
        // them, the method returns null.
        for (android.app.job.JobInfo job : app.getSystemService(android.app.job.JobScheduler.class).getAllPendingJobs()) {
            if (job.getTriggerContentUris() != null) {
                return job;
            }
        }
        return null;
    }

    @Test
    public void aPhotoTheMediaStoreReportsIsUploadedAndTheWatchIsSetAgain() throws Exception {
        app.prefs().setMediaUploadEnabled(true);
        // Turning upload on should, by itself, lead to the watch being scheduled, so the test
        // waits for it before building a change.
        StandInApp.await(() -> watch() != null);
        android.app.job.JobInfo watch = watch();
        Uri photo = photo();

        // The system runs the watch's job with the changed photo's address.
        android.app.job.JobParameters change = org.robolectric.util.ReflectionHelpers.callConstructor(android.app.job.JobParameters.class,
                from(android.os.IBinder.class, null), from(String.class, null), from(int.class, watch.getId()),
                from(android.os.PersistableBundle.class, watch.getExtras()), from(android.os.Bundle.class, new android.os.Bundle()),
                from(android.content.ClipData.class, null), from(int.class, 0), from(boolean.class, false),
                from(boolean.class, false), from(boolean.class, false), from(Uri[].class, new Uri[] { photo }),
                from(String[].class, new String[] { MediaStore.AUTHORITY }), from(android.net.Network.class, null));
        // The service is built and then bound before onStartJob, the same order in which the
        // system binds and then starts a job.
        androidx.work.impl.background.systemjob.SystemJobService system =
                Robolectric.buildService(androidx.work.impl.background.systemjob.SystemJobService.class).create().get();
        system.onBind(new android.content.Intent());
        system.onStartJob(change);

        StandInApp.await(() -> uploaded() == 1);
        // The watch must come back under a different job id than the one that just fired, which
        // shows it was scheduled again.
        StandInApp.await(() -> watch() != null && watch().getId() != watch.getId());
    }

    @Test
    public void aPhotoThatFailsToUploadStaysQueuedAndWaitsBeforeItsNextTryUntilItsTriesAreUsed() throws Exception {
        // Its file is there, but the media store can no longer hand out its content.
        Uri photo = photo();
        // DATA now points at an empty temp file, and the provider's own backing file is removed,
        // so the row still exists but its content cannot be opened.
        java.io.File kept = Files.createTempFile("kept", ".jpg").toFile();
        media.entries.get(photo).put(MediaStore.Images.Media.DATA, kept.getAbsolutePath());
        media.files.remove(photo).delete();

        app.prefs().setMediaUploadEnabled(true);
        MediaScanRecentWorker.start(app);

        // An earliest queue timestamp more than 30000 ms ahead of now shows that a wait was set
        // after the failed try.
        StandInApp.await(() -> app.getEarliestMediaUploadTimestamp() > System.currentTimeMillis() + 30000);
        // The pause lets any run still in progress finish before the test checks that one item is
        // still queued and nothing reached the server.
        Thread.sleep(500);
        assertEquals(1, app.getMediaUploadCount());
        assertEquals(0, uploaded());

        // Its ten tries have failed and its wait is over: the next run gives it up.
        android.database.sqlite.SQLiteDatabase db = app.openOrCreateDatabase("bradalin.db", 0, null);
        // Every row is set to ten attempts and a last try of zero, so its wait is over and the
        // next run finds all its tries used.
        db.execSQL("UPDATE upload SET attempts = 10, last = 0");
        db.close();
        MediaUploadWorker.start(app);
        StandInApp.await(() -> app.getMediaUploadCount() == 0);
        // The item that was given up leaves the queue without ever being uploaded.
        assertEquals(0, uploaded());
    }
}
