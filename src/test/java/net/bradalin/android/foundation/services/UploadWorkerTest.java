/*
 * Exercises the three UploadWorker entry points (a local path, a content Uri and a document tree
 * Uri) and the failure path, for a signed-in account with a fresh "/in" folder. A successful
 * upload is observed through ChangeMonitor's local broadcast, which the receiver records as
 * "mount:path:extra". The tests wait for the expected number of broadcasts and then read the
 * remote file back through the API. A failure is observed through the most recent notification
 * instead. The receiver is registered in setup and unregistered after each test.
 */
package net.bradalin.android.foundation.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.provider.DocumentsContract;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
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
import net.bradalin.android.TestDocuments;
import net.bradalin.android.foundation.util.ChangeMonitor;

@RunWith(RobolectricTestRunner.class)
public class UploadWorkerTest {
    @Rule
    public StandIn standIn = new StandIn();

    private BradalinApp app;
    private String mountId;
    /**
     * Each entry has the form mount id, destination path and source, separated by colons.
     */
    private final List<String> changes = new ArrayList<String>();
    private BroadcastReceiver receiver;

    @Before
    public void signIn() throws Exception {
        app = (BradalinApp) RuntimeEnvironment.getApplication();
        StandInApp.signIn(app, standIn, "demo@bradalin.test", "demo");
        mountId = app.api().mounts().get().mounts.get(0).id;
        // "/in" is the upload target for the successful tests; the failure test uses "/missing",
        // which is never created.
        app.api().mounts().mount(mountId).files().createFolder("/", "in");
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The extra holds the upload's source: the local absolute path or the Uri string,
                // as the assertions expect.
                changes.add(intent.getStringExtra(ChangeMonitor.ARG_MOUNT) + ":" + intent.getStringExtra(ChangeMonitor.ARG_PATH)
                        + ":" + intent.getStringExtra(ChangeMonitor.ARG_EXTRA));
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, new IntentFilter(ChangeMonitor.ACTION_CHANGE_BROADCAST));
    }

    @After
    public void unsubscribe() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    private String remote(String path) throws Exception {
        // Downloads the whole remote file and decodes it as UTF-8, so that the uploaded content
        // can be compared as a string.
        return new String(app.api().mounts().mount(mountId).files().download(path, null).downloadStream.readAllBytes(), StandardCharsets.UTF_8);
    }

    private Notification lastNotification() {
        List<Notification> all = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // Throws on an empty list, which is why the failure test checks the notification count
        // before calling this.
        return all.get(all.size() - 1);
    }

    @Test
    public void uploadsALocalFileAndBroadcastsItsSource() throws Exception {
        File local = new File(app.getTmpDir(), "notes.txt");
        Files.write(local.toPath(), "local notes".getBytes(StandardCharsets.UTF_8));

        UploadWorker.uploadFile(app, mountId, "/in", local.getAbsolutePath());

        StandInApp.await(() -> !changes.isEmpty());
        // The destination is the target folder plus the local file's name: "/in" + "/notes.txt".
        assertEquals(mountId + ":/in/notes.txt:" + local.getAbsolutePath(), changes.get(0));
        assertEquals("local notes", remote("/in/notes.txt"));
        assertEquals("notes.txt is uploaded", shadowOf(lastNotification()).getContentText());
    }

    @Test
    public void uploadsAContentUriUnderTheNameTheServerGives() throws Exception {
        // A one-byte photo.jpg created in advance makes the upload's name clash with an existing
        // file.
        app.api().mounts().mount(mountId).files().upload("/in", "photo.jpg", null, 1L, new ByteArrayInputStream(new byte[1]), null);
        Uri uri = Uri.parse("content://net.bradalin.test/photo.jpg");
        // Lets the content resolver open this Uri without any provider behind it.
        shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream("jpeg".getBytes(StandardCharsets.UTF_8)));

        UploadWorker.uploadUri(app, mountId, "/in", uri);

        StandInApp.await(() -> !changes.isEmpty());
        // The server gave the clashing upload the name "photo (1).jpg"; both the broadcast and the
        // download use that name, not the last segment of the Uri.
        assertEquals(mountId + ":/in/photo (1).jpg:" + uri, changes.get(0));
        assertEquals("jpeg", remote("/in/photo (1).jpg"));
    }

    @Test
    public void uploadsAPickedTreeAsAFolder() throws Exception {
        // TestDocuments.root is assigned before the provider is set up, and the tree is built
        // under a temporary directory.
        TestDocuments.root = Files.createTempDirectory("tree").toFile();
        File album = new File(TestDocuments.root, "album");
        new File(album, "2024").mkdirs();
        Files.write(new File(album, "cover.jpg").toPath(), "cover".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(album, "2024/a.jpg").toPath(), "a".getBytes(StandardCharsets.UTF_8));
        Robolectric.setupContentProvider(TestDocuments.class, TestDocuments.AUTHORITY);

        // The tree Uri names the document id "album", so the "album" folder becomes the root of
        // the uploaded tree.
        UploadWorker.uploadTreeUri(app, mountId, "/in", DocumentsContract.buildTreeDocumentUri(TestDocuments.AUTHORITY, "album"));

        // Waits for four change broadcasts; the tree holds two folders ("album" and "2024") and
        // two files.
        StandInApp.await(() -> changes.size() == 4);
        assertEquals("cover", remote("/in/album/cover.jpg"));
        assertEquals("a", remote("/in/album/2024/a.jpg"));
    }

    @Test
    public void aFailedUploadNotifiesWithTheFailIntent() throws Exception {
        File local = new File(app.getTmpDir(), "lost.txt");
        Files.write(local.toPath(), "x".getBytes(StandardCharsets.UTF_8));

        // "/missing" was never created, so this upload fails.
        UploadWorker.uploadFile(app, mountId, "/missing", local.getAbsolutePath());

        // The count is checked first because lastNotification indexes into the list and would
        // throw while it is empty.
        StandInApp.await(() -> shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size() > 0
                && "Upload failed".equals(shadowOf(lastNotification()).getContentTitle()));
        Notification failed = lastNotification();
        assertEquals(BrowserActivity.ACTION_UPLOAD_FAIL, shadowOf(failed.contentIntent).getSavedIntent().getAction());
        assertEquals(mountId, shadowOf(failed.contentIntent).getSavedIntent().getStringExtra(BrowserActivity.ARG_MOUNT));
        // A failed upload sends no change broadcast.
        assertTrue(changes.isEmpty());
    }
}
