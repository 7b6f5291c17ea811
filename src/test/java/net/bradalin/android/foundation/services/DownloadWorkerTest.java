/*
 * Exercises DownloadWorker for a signed-in account, with a test media provider registered under
 * MediaStore.AUTHORITY so that the worker's inserts land in TestMediaStore's entries and files
 * maps. One test uploads a file, downloads it and checks the finished notification, the entry's
 * display name, its cleared pending flag and the written bytes. The other downloads a path that
 * was never uploaded and checks the failure notification, the target of its intent, that no entry
 * is left and that no ongoing notification remains. Both tests wait for notifications, because the
 * worker posts them asynchronously.
 */
package net.bradalin.android.foundation.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.bradalin.android.StandIn;
import net.bradalin.android.StandInApp;
import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.app.browser.BrowserActivity;
import net.bradalin.android.TestMediaStore;

@RunWith(RobolectricTestRunner.class)
public class DownloadWorkerTest {
    @Rule
    public StandIn standIn = new StandIn();

    private BradalinApp app;
    private String mountId;
    private TestMediaStore media;

    @Before
    public void signIn() throws Exception {
        app = (BradalinApp) RuntimeEnvironment.getApplication();
        StandInApp.signIn(app, standIn, "demo@bradalin.test", "demo");
        mountId = app.api().mounts().get().mounts.get(0).id;
        // The provider is set up after sign-in but before any download, so every MediaStore insert
        // made by the worker goes to this instance.
        media = Robolectric.setupContentProvider(TestMediaStore.class, MediaStore.AUTHORITY);
    }

    /**
     * The Robolectric shadow keeps every posted notification, so the tests can find one by its
     * title among progress and result notices.
     */
    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void downloadsAFileIntoDownloadsAndNotifies() throws Exception {
        byte[] content = "report body".getBytes(StandardCharsets.UTF_8);
        // The length is the UTF-8 byte count of the content, 11 bytes for "report body".
        app.api().mounts().mount(mountId).files().upload("/", "report.txt", "text/plain", (long) content.length, new ByteArrayInputStream(content), null);

        DownloadWorker.download(app, mountId, "/report.txt", null, false);

        StandInApp.await(() -> notifications().stream().anyMatch(n -> "Download finished".equals(shadowOf(n).getContentTitle())));
        // The notice opens the file through an intent that no other app can change.
        assertTrue(shadowOf(notifications().stream().filter(n -> "Download finished".equals(shadowOf(n).getContentTitle())).findFirst().get().contentIntent).isImmutable());
        // Takes the first key; the test expects the download to have created exactly one entry.
        Uri entry = media.entries.keySet().iterator().next();
        assertEquals("report.txt", media.entries.get(entry).getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        // IS_PENDING 0 means the entry was published after the bytes were written; 1 would leave
        // it hidden from other apps.
        assertEquals(Integer.valueOf(0), media.entries.get(entry).getAsInteger(MediaStore.MediaColumns.IS_PENDING));
        assertEquals("report body", new String(Files.readAllBytes(media.files.get(entry).toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void aFailedDownloadRemovesItsEntryAndNotifiesWithTheFailIntent() throws Exception {
        // "/gone.txt" was never uploaded, so the download fails on the server side.
        DownloadWorker.download(app, mountId, "/gone.txt", null, false);

        StandInApp.await(() -> notifications().stream().anyMatch(n -> "Download failed".equals(shadowOf(n).getContentTitle())));
        Notification failed = notifications().stream().filter(n -> "Download failed".equals(shadowOf(n).getContentTitle())).findFirst().get();
        // The text is built from the file name only, without the leading slash of the path.
        assertEquals("gone.txt could not be downloaded", shadowOf(failed).getContentText());
        assertEquals(BrowserActivity.class.getName(), shadowOf(failed.contentIntent).getSavedIntent().getComponent().getClassName());
        // No MediaStore entry is left behind for the failed file.
        assertEquals(0, media.entries.size());
        // Its progress bar is gone with it.
        assertTrue(notifications().stream().noneMatch(n -> (n.flags & Notification.FLAG_ONGOING_EVENT) != 0));
    }
}
