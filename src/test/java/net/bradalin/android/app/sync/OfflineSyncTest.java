/*
 * Tests offline folders through the sync adapter. Setup signs in the demo account and creates
 * /keep on the server. put() uploads text into it, syncPass() runs one adapter pass, and local()
 * reads the cached copy that DocumentCache maps from a remote path, or returns null when there is
 * no entry. The tests follow a kept folder through edits, new files, deletions and its own
 * removal. They show that a folder the server pushes waits for ConfirmSyncActivity before anything
 * is fetched. They also bind OfflineSyncService the way the system does, stall the server from
 * another thread, and cancel the pass from its notification.
 */
package net.bradalin.android.app.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SyncResult;
import android.os.Bundle;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.bradalin.android.StandIn;
import net.bradalin.android.StandInApp;
import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.app.saf.DocumentCache;
import net.bradalin.android.app.saf.DocumentDB;
import net.bradalin.android.app.saf.OfflineSyncManager;
import net.bradalin.api.rest.v2.RFiles;
import net.bradalin.api.rest.v2.data.Files.UploadOptions;
import net.bradalin.app.R;

@RunWith(RobolectricTestRunner.class)
public class OfflineSyncTest {
    @Rule
    public StandIn standIn = new StandIn();

    private BradalinApp app;
    private String mountId;
    private RFiles files;

    @Before
    public void signedIn() throws Exception {
        app = (BradalinApp) RuntimeEnvironment.getApplication();
        StandInApp.account(app, standIn, "demo@bradalin.test", "demo");
        mountId = app.api().mounts().get().mounts.get(0).id;
        files = app.api().mounts().mount(mountId).files();
        files.createFolder("/", "keep");
    }

    private void put(String name, String content, boolean overwrite) throws Exception {
        byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
        UploadOptions options = new UploadOptions();
        // With overwrite set, a second upload of the same name replaces the file; without it, the
        // server keeps both, as ApiTest shows with "notes (1).txt".
        options.forceOverwrite = overwrite;
        files.upload("/keep", name, "text/plain", (long) bytes.length, new ByteArrayInputStream(bytes), options);
    }

    /** A pass as the sync framework runs it through the adapter. */
    private void syncPass() {
        new OfflineSyncAdapter(app, true).onPerformSync(app.getAccount(), new Bundle(),
                app.getString(R.string.net_bradalin_app_config_saf_authority), null, new SyncResult());
    }

    private String local(String path) throws Exception {
        DocumentDB.CacheEntry entry = DocumentCache.getInstance(app).getCacheEntryByRemote(mountId, path);
        // A missing cache entry gives null; otherwise the cached file's bytes are decoded as
        // UTF-8.
        return entry == null ? null : new String(Files.readAllBytes(new File(entry.localPath).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void keepsAFolderOfflineAndFollowsItsChanges() throws Exception {
        put("a.txt", "one", false);
        // saveOffline only registers /keep; nothing is fetched until the pass that follows.
        OfflineSyncManager.getInstance(app).saveOffline(mountId, "/keep", "keep", true, false);

        syncPass();
        assertEquals("one", local("/keep/a.txt"));

        // The short wait makes the rewrite of a.txt happen strictly later than the copy just
        // cached.
        Thread.sleep(20);
        put("a.txt", "second", true);
        put("b.txt", "new", false);
        syncPass();
        assertEquals("second", local("/keep/a.txt"));
        assertEquals("new", local("/keep/b.txt"));

        files.delete("/keep/b.txt", null);
        syncPass();
        // After a server-side delete, the next pass removes the cache entry.
        assertNull(local("/keep/b.txt"));

        // A kept folder removed on the server is dropped, with its files.
        files.delete("/keep", null);
        syncPass();
        assertNull(DocumentCache.getInstance(app).getOfflineRoot(mountId, "/keep"));
        assertNull(local("/keep/a.txt"));
    }

    @Test
    public void aFolderTheServerPushesIsKeptOnceTheUserAgrees() throws Exception {
        put("a.txt", "one", false);
        // The server's store marks this mount as offline for the account, without the app asking
        // for it.
        standIn.server.store().pushOfflineMount("demo@bradalin.test", mountId);

        syncPass();
        // The pass starts the confirm activity instead of fetching anything.
        android.content.Intent ask = org.robolectric.Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(ConfirmSyncActivity.class.getName(), ask.getComponent().getClassName());
        assertNull(local("/keep/a.txt"));

        org.robolectric.android.controller.ActivityController<ConfirmSyncActivity> controller = org.robolectric.Robolectric.buildActivity(ConfirmSyncActivity.class, ask).setup();
        ConfirmSyncActivity confirm = controller.get();
        // Idling the main looper lets the dialog appear before the lifecycle is cycled.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        // The user leaves and comes back to the question, which still waits for its answer.
        controller.pause().stop().restart().start().resume();
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(confirm.isFinishing());
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(confirm.isFinishing());

        // Only after the user agrees does the next pass fetch the folder.
        syncPass();
        assertEquals("one", local("/keep/a.txt"));
    }

    @Test
    public void theSyncNotificationShowsWhileAPassRunsAndItsCancelEndsThePass() throws Exception {
        // Twenty files give a pass enough work that it can be stopped partway through.
        for (int i = 0; i < 20; i++) {
            put(i + ".txt", "file " + i, false);
        }
        OfflineSyncManager.getInstance(app).saveOffline(mountId, "/keep", "keep", true, false);
        // The sync framework holds the documents provider of the sync's authority while it syncs.
        StandInApp.startDocumentProvider(app);
        // The service is built before binding, so the adapter it creates exists in its static
        // field when the helper thread starts reading it.
        OfflineSyncService service = org.robolectric.Robolectric.buildService(OfflineSyncService.class).create().get();
        android.app.NotificationManager notifications = app.getSystemService(android.app.NotificationManager.class);

        // The sync framework (the system) binds the service and starts a pass through its adapter.
        // Once the pass has fetched a file the server stalls, until the user has cancelled.
        java.util.concurrent.CountDownLatch stalled = new java.util.concurrent.CountDownLatch(1);
        java.util.concurrent.CountDownLatch cancelled = new java.util.concurrent.CountDownLatch(1);
        // This thread spins on the adapter's progress, reading the service's static adapter field
        // by reflection. Holding the store's monitor is what stalls the server.
        new Thread(() -> {
            while (((OfflineSyncAdapter) org.robolectric.util.ReflectionHelpers.getStaticField(OfflineSyncService.class, "adapter")).getProgress() == 0) {
                Thread.yield();
            }
            synchronized (standIn.server.store()) {
                stalled.countDown();
                try {
                    cancelled.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }).start();
        // The binder call is made with the system uid as the caller, as it would be when the sync
        // framework calls.
        org.robolectric.shadows.ShadowBinder.setCallingUid(android.os.Process.SYSTEM_UID);
        java.util.concurrent.CountDownLatch finished = new java.util.concurrent.CountDownLatch(1);
        // The ISyncContext given here counts down finished when the adapter reports onFinished,
        // which is what lets the test wait for the pass to end.
        android.content.ISyncAdapter.Stub.asInterface(service.onBind(new android.content.Intent("android.content.SyncAdapter")))
                .startSync(new android.content.ISyncContext.Stub() {
                    @Override
                    public void sendHeartbeat() {
                    }

                    @Override
                    public void onFinished(SyncResult result) {
                        finished.countDown();
                    }
                }, app.getString(R.string.net_bradalin_app_config_saf_authority), app.getAccount(), new Bundle());
        StandInApp.await(() -> org.robolectric.Shadows.shadowOf(notifications).getAllNotifications().size() == 1);
        android.app.Notification shown = org.robolectric.Shadows.shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(1000000, shown.extras.getInt(android.app.Notification.EXTRA_PROGRESS_MAX));

        assertEquals(app.getString(R.string.sync_cancel), shown.actions[0].title);

        // Cancel is tapped; the system hands its intent to the running service.
        StandInApp.await(() -> stalled.getCount() == 0);
        shown.actions[0].actionIntent.send();
        // Sending the action only records a started service; the test hands that intent to the
        // running service by hand.
        service.onStartCommand(org.robolectric.Shadows.shadowOf(app).getNextStartedService(), 0, 1);
        // Releasing the stall lets the pass see the cancel and stop.
        cancelled.countDown();

        assertTrue(finished.await(10, java.util.concurrent.TimeUnit.SECONDS));
        // The notification is gone once the pass has ended.
        StandInApp.await(() -> org.robolectric.Shadows.shadowOf(notifications).getAllNotifications().isEmpty());
        int fetched = 0;
        for (int i = 0; i < 20; i++) {
            fetched += local("/keep/" + i + ".txt") == null ? 0 : 1;
        }
        // Some files, but not all twenty, are cached: the pass did run, and it was cut short.
        assertTrue(fetched > 0 && fetched < 20);
    }
}
