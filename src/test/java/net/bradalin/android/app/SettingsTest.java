/*
 * Robolectric tests that open the settings screen as the main list does, walk its rows by title,
 * and check the preferences, intents, dialogs, sync requests and server responses each row
 * produces. signedIn sets up the demo account through StandInApp and keeps the mount it returns,
 * whose id and name the checks compare against. The settings helper starts SettingsActivity from a
 * bare activity and builds it from the intent that start queued. tap, texts and nextStarted then
 * act on that screen and read it. Steps that end the process run inside restarting, which turns an
 * exit into a SecurityException and puts the previous security manager back afterwards.
 */
package net.bradalin.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ListView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import net.bradalin.android.HostAccountManager;
import net.bradalin.android.StandIn;
import net.bradalin.android.StandInApp;
import net.bradalin.android.TestMediaStore;
import net.bradalin.android.app.account.LoginActivity;
import net.bradalin.android.app.browser.SelectorActivity;
import net.bradalin.android.app.files.FilesProvider.FFile;
import net.bradalin.android.app.media.MediaStoreUtils;
import net.bradalin.android.app.settings.SettingsActivity;
import net.bradalin.android.app.settings.SettingsFragment;
import net.bradalin.android.app.util.MediaUploadProxyActivity;
import net.bradalin.api.rest.v2.data.Mounts;
import net.bradalin.app.R;

/**
 * Account calls go through the HostAccountManager shadow, as in MainScreenTest.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostAccountManager.class)
public class SettingsTest {
    @Rule
    public StandIn standIn = new StandIn();

    private BradalinApp app;
    private Mounts.Mount mount;

    @Before
    public void signedIn() throws Exception {
        app = (BradalinApp) RuntimeEnvironment.getApplication();
        // The returned mount gives the ids and names that usage rows, the upload folder and
        // offline files are checked against.
        mount = StandInApp.demo(app, standIn);
    }

    /** Opens the settings as the main list's row does, from an activity. */
    private SettingsActivity settings() throws Exception {
        // The bare Activity only serves as the context for start. The intent it queues is taken
        // from the application's queue to build the SettingsActivity under test, so nothing else
        // may be started in between.
        SettingsActivity.start(Robolectric.buildActivity(Activity.class).setup().get(), app.api().mounts().get(), new HashMap<String, Object>());
        return Robolectric.buildActivity(SettingsActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
    }

    private static void tap(SettingsActivity settings, String title) throws Exception {
        // Rows are searched for in the list view of the SettingsFragment inside R.id.settings,
        // which is looked up through a supplier.
        StandInApp.tap(() -> ((SettingsFragment) settings.getSupportFragmentManager().findFragmentById(R.id.settings)).getListView(), title);
    }

    private static java.util.List<String> texts(SettingsActivity settings) {
        return StandInApp.texts(settings.findViewById(R.id.settings));
    }

    /**
     * Does not wait, and returns null when nothing has been started. That is why
     * deletesTheAccountOnTheServersPageAfterAOneTimeSignIn wraps it in StandInApp.await.
     */
    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void showsTheProfileAndTheUsageOfEachMount() throws Exception {
        SettingsActivity settings = settings();

        assertTrue(texts(settings).contains("Demo User"));
        assertTrue(texts(settings).contains("demo@bradalin.test"));
        // A usage row must start with the mount name and ": " and end with " of 1.0 GB used". The
        // full text list is the failure message.
        assertTrue(texts(settings).toString(), texts(settings).stream().anyMatch(t -> t.startsWith(mount.name + ": ") && t.endsWith(" of 1.0 GB used")));
        // The buy-space row must not be shown for this account.
        assertFalse(texts(settings).contains(app.getString(R.string.pref_buyspace)));
    }

    @Test
    public void opensTheServersPagesAndTheBugReportMail() throws Exception {
        SettingsActivity settings = settings();

        String[][] pages = {{app.getString(R.string.pref_tos), "/legal/tos"}, {app.getString(R.string.pref_privacy), "/legal/privacy"},
                {app.getString(R.string.pref_help), "/help/android"}};
        // For each row, the opened address must be the StandIn base plus the path, for example
        // base + /legal/tos, and a plain GET to it must answer 200.
        for (String[] page : pages) {
            tap(settings, page[0]);
            Uri opened = nextStarted().getData();
            assertEquals(standIn.base + page[1], opened.toString());
            assertEquals(200, ((HttpURLConnection) new URL(opened.toString()).openConnection()).getResponseCode());
        }

        // The bug report row opens a SENDTO mail intent addressed to the recipient string.
        tap(settings, app.getString(R.string.pref_bug));
        Intent mail = nextStarted();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:" + app.getString(R.string.bug_report_recipient), mail.getDataString());
    }

    @Test
    public void deletesTheAccountOnTheServersPageAfterAOneTimeSignIn() throws Exception {
        SettingsActivity settings = settings();

        tap(settings, app.getString(R.string.pref_delete_account));
        Intent[] opened = new Intent[1];
        StandInApp.await(() -> (opened[0] = nextStarted()) != null);

        // The opened address is a one-time sign-in link. Fetched without following redirects, it
        // must answer 302 with a Location pointing at the remove-account page for android.
        HttpURLConnection signIn = (HttpURLConnection) new URL(opened[0].getDataString()).openConnection();
        signIn.setInstanceFollowRedirects(false);
        assertEquals(302, signIn.getResponseCode());
        assertEquals(standIn.base + "/app/remove-account?platform=android", signIn.getHeaderField("Location"));
    }

    @Test
    public void sevenTapsOnAboutMakeAPowerUserWhoPicksTheUploadFolder() throws Exception {
        SettingsActivity settings = settings();
        // The About title is built from the app name, the installed version name, the description
        // and the server base, so tap can find the row by its full text.
        String about = app.getString(R.string.settings_about, app.getString(R.string.app_name),
                app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName, app.getString(R.string.app_desc), standIn.base);

        // Seven taps turn on power-user mode and finish this screen. The screen that replaces it
        // is built from the next started intent.
        for (int i = 0; i < 7; i++) {
            tap(settings, about);
        }
        assertTrue(app.prefs().isPowerUser());
        assertTrue(settings.isFinishing());

        // The restarted screen offers the upload folder, chosen in the selector.
        SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class, nextStarted()).setup().get();
        tap(again, app.getString(R.string.pref_media_upload));
        tap(again, app.getString(R.string.settings_select_location_title));
        Intent select = nextStarted();
        assertEquals(SelectorActivity.class.getName(), select.getComponent().getClassName());

        // A FFile for /Photos on the demo mount is handed back as the selector's result under
        // ARG_SELECTED. The mount id is saved at once, but the path text shows only after the main
        // looper runs.
        FFile docs = new FFile();
        docs.mountId = mount.id;
        docs.path = "/Photos";
        shadowOf(again).receiveResult(select, Activity.RESULT_OK, new Intent().putExtra(SelectorActivity.ARG_SELECTED, docs));
        assertEquals(mount.id, app.prefs().getMediaUploadMount());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(texts(again).contains("/Photos"));
    }

    @Test
    public void autoUploadTurnsOffWhenMediaAccessIsDeniedAndOnWhenGranted() throws Exception {
        SettingsActivity settings = settings();
        tap(settings, app.getString(R.string.pref_media_upload));

        // Why media access is needed is told first, as a rationale is due; then it is asked for.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, true);
        tap(settings, app.getString(R.string.media_upload_intro_enable));
        // The proxy shows the rationale dialog first, and confirming it leads to the permission
        // request.
        MediaUploadProxyActivity proxy = Robolectric.buildActivity(MediaUploadProxyActivity.class, nextStarted()).setup().get();
        assertEquals(app.getString(R.string.permission_explanation_media_upload),
                StandInApp.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).get(0));
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The request code is read back from the shadow instead of being assumed, then a denial
        // for READ_EXTERNAL_STORAGE is delivered. The proxy must turn auto upload off and finish.
        int request = shadowOf(proxy).getLastRequestedPermission().requestCode;
        proxy.onRequestPermissionsResult(request, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(app.prefs().isMediaUploadEnabled());
        assertTrue(proxy.isFinishing());

        // Granted, the folders with media can be left out.
        TestMediaStore media = Robolectric.setupContentProvider(TestMediaStore.class, MediaStore.AUTHORITY);
        photo(media, "Camera");
        photo(media, "Screenshots");
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // A fresh settings screen is opened after the grant.
        settings = settings();
        tap(settings, app.getString(R.string.pref_media_upload));
        tap(settings, app.getString(R.string.media_upload_intro_enable));
        assertTrue(app.prefs().isMediaUploadEnabled());
        proxy = Robolectric.buildActivity(MediaUploadProxyActivity.class, nextStarted()).setup().get();
        // With access already granted, the proxy finishes without asking.
        assertTrue(proxy.isFinishing());
        assertEquals(java.util.Collections.singleton("Screenshots"), app.prefs().getMediaUploadExcludeBuckets());

        tap(settings, app.getString(R.string.pref_exclude_buckets));
        ListView buckets = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Clicking item 0 and confirming changes the excluded set from {Screenshots} to {Camera,
        // Screenshots}, so item 0 is Camera and was unchecked.
        buckets.performItemClick(buckets.getChildAt(0), 0, 0);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(new java.util.HashSet<>(java.util.Arrays.asList("Camera", "Screenshots")), app.prefs().getMediaUploadExcludeBuckets());
    }

    /**
     * Inserts one image row. The file name is the entry count before the insert, so the third
     * insert into Camera gets /sdcard/DCIM/Camera/2.jpg, and repeated inserts into one bucket get
     * distinct paths. DATE_ADDED is in seconds.
     */
    private static void photo(TestMediaStore media, String bucket) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, "/sdcard/DCIM/" + bucket + "/" + media.entries.size() + ".jpg");
        values.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
        values.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, bucket);
        media.insert(MediaStoreUtils.getImageRootUri(), values);
    }

    @Test
    public void aConfirmedBackupQueuesAllMediaAndTheQueueIsCancelled() throws Exception {
        // The queue an older version left is rebuilt as the app opens it.
        app.bradalinDb.close();
        // The app's handle is closed first, then the file is opened directly. The upload table is
        // replaced with one whose local_path and name are each UNIQUE, and the file is marked as
        // version 3.
        android.database.sqlite.SQLiteDatabase old = android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("bradalin.db"), null);
        old.execSQL("DROP TABLE upload");
        old.execSQL("CREATE TABLE upload (id INTEGER PRIMARY KEY AUTOINCREMENT, local_path TEXT NOT NULL UNIQUE, name TEXT NOT NULL UNIQUE, last INTEGER NOT NULL)");
        old.setVersion(3);
        old.close();
        // The file is reopened only after the change, so the app finds version 3 when it opens it.
        app.bradalinDb.open();
        TestMediaStore media = Robolectric.setupContentProvider(TestMediaStore.class, MediaStore.AUTHORITY);
        photo(media, "Camera");
        // Two photos in the same bucket still get distinct paths because of the entry count in the
        // name.
        photo(media, "Camera");
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        SettingsActivity settings = settings();
        tap(settings, app.getString(R.string.pref_media_upload));

        tap(settings, app.getString(R.string.media_upload_intro_backup));
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The proxy intent is read from the settings activity's shadow, not from the application's
        // queue.
        Robolectric.buildActivity(MediaUploadProxyActivity.class, shadowOf(settings).getNextStartedActivity()).setup();
        StandInApp.await(() -> app.getMediaUploadCount() == 2);
        // The count 2 serves both as the plural quantity and as the format argument.
        String cancel = app.getResources().getQuantityString(R.plurals.settings_cancel_all_media_uploads, 2, 2);
        // The cancel row counts them (tap waits until it shows this title).
        tap(settings, cancel);
        assertEquals(0, app.getMediaUploadCount());
    }

    @Test
    public void theOfflineScreenCountsOfflineFilesSyncsAndRefreshes() throws Exception {
        // Creates /keep with the 3-byte a.txt and marks /keep as offline. It then marks / as a
        // pushed root and removes it. Nothing has synced yet, so the row first shows 0 files and 0
        // B.
        net.bradalin.api.rest.v2.RFiles files = app.api().mounts().mount(mount.id).files();
        files.createFolder("/", "keep");
        files.upload("/keep", "a.txt", "text/plain", 3L, new java.io.ByteArrayInputStream("one".getBytes()), null);
        net.bradalin.android.app.saf.OfflineSyncManager sync = net.bradalin.android.app.saf.OfflineSyncManager.getInstance(app);
        sync.saveOffline(mount.id, "/keep", "keep", true, false);
        // A folder the server pushed and the user turned down.
        sync.saveOffline(mount.id, "/", "all", true, true);
        sync.removeOfflineRoot(mount.id, "/");
        SettingsActivity settings = settings();
        tap(settings, app.getString(R.string.list_offline_files));
        assertTrue(texts(settings).contains(app.getResources().getQuantityString(R.plurals.settings_offline_count, 0, 0, "0 B")));

        String authority = app.getString(R.string.net_bradalin_app_config_saf_authority);
        // Without the create flag, this reads the existing status for the account and the SAF
        // authority.
        org.robolectric.shadows.ShadowContentResolver.Status requests = org.robolectric.shadows.ShadowContentResolver.getStatus(app.getAccount(), authority);
        int before = requests.syncRequests;
        tap(settings, app.getString(R.string.pref_offline_sync));
        // Tapping the sync row must add exactly one sync request.
        assertEquals(before + 1, requests.syncRequests);
        // The sync framework runs the pass asked for.
        new net.bradalin.android.app.sync.OfflineSyncAdapter(app, true).onPerformSync(app.getAccount(), new android.os.Bundle(), authority,
                null, new android.content.SyncResult());
        // After that pass the row shows one file, with its size written by
        // SizeFormatter.format(3).
        String one = app.getResources().getQuantityString(R.plurals.settings_offline_count, 1, 1,
                net.bradalin.android.foundation.util.SizeFormatter.format(3));
        StandInApp.await(() -> texts(settings).contains(one));

        tap(settings, app.getString(R.string.pref_offline_refresh));
        // Refreshing drops the / root from DocumentCache and asks for a second sync.
        assertNull(net.bradalin.android.app.saf.DocumentCache.getInstance(app).getOfflineRoot(mount.id, "/"));
        assertEquals(before + 2, requests.syncRequests);
    }

    @Test
    public void setsWifiOnlyAndLinkProtection() throws Exception {
        SettingsActivity settings = settings();
        tap(settings, app.getString(R.string.pref_media_upload));
        tap(settings, app.getString(R.string.media_upload_intro_wifi));
        // Wi-Fi-only and videos each read true before the tap, so one tap turns each off.
        assertFalse(app.prefs().isMediaUploadWifiOnly());
        tap(settings, app.getString(R.string.media_upload_intro_videos));
        assertFalse(app.prefs().isMediaUploadVideosEnabled());

        // Returns from the media upload sub-screen to the main settings list, where the link
        // protection row is.
        settings.getSupportFragmentManager().popBackStackImmediate();
        tap(settings, app.getString(R.string.pref_link_protection));
        tap(settings, app.getString(R.string.pref_protect_download_links));
        tap(settings, app.getString(R.string.pref_protect_upload_links));
        // One tap on each row turns both link protections on.
        assertTrue(app.prefs().isSecurityDlPassword());
        assertTrue(app.prefs().isSecurityUlPassword());
    }

    /** Runs a step that ends the process as the app's restart does, keeping this JVM. */
    private static void restarting(StandInApp.Step step) throws Exception {
        // The security manager in place before the step is restored in finally. checkPermission is
        // overridden to allow everything, because the default would refuse the test's other calls.
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                // Any exit call during the step throws here instead of stopping the JVM.
                throw new SecurityException("The process would end here.");
            }
        });
        try {
            step.run();
        } finally {
            System.setSecurityManager(before);
        }
    }

    @Test
    public void theAppRestartsInTheChosenLanguage() throws Exception {
        SettingsActivity settings = settings();
        tap(settings, app.getString(R.string.pref_language));
        ListView languages = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();

        restarting(() -> {
            // Item 0 is not picked here. Index 2 is the third language in the list, and the
            // asserts expect it to be sl.
            languages.performItemClick(languages.getChildAt(2), 2, 0);
            shadowOf(Looper.getMainLooper()).idle();
        });

        assertEquals("sl", app.prefs().getLanguage());
        Intent restart = nextStarted();
        assertEquals(LoginActivity.class.getName(), restart.getComponent().getClassName());
        // Only create runs, which is enough to read the locale that the activity's resources
        // received.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, restart).create().get();
        assertEquals("sl", login.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    @Test
    public void logoutSignsOutAndRestartsAtTheSignIn() throws Exception {
        // An offline root is saved first so the test can check that logout clears it.
        net.bradalin.android.app.saf.OfflineSyncManager.getInstance(app).saveOffline(mount.id, "/", "all", true, false);
        SettingsActivity settings = settings();

        restarting(() -> tap(settings, app.getString(R.string.pref_logout)));

        // After logout the account has no auth token of the app's type.
        assertNull(android.accounts.AccountManager.get(app).peekAuthToken(app.getAccount(), BradalinApp.AUTH_TOKEN_TYPE));
        Intent restart = nextStarted();
        assertEquals(LoginActivity.class.getName(), restart.getComponent().getClassName());
        assertFalse(net.bradalin.android.app.saf.DocumentCache.getInstance(app).hasOfflineRoots());
        // The restarted LoginActivity finds no token and must go on to AuthenticateActivity.
        Robolectric.buildActivity(LoginActivity.class, restart).setup();
        Intent[] next = new Intent[1];
        StandInApp.await(() -> (next[0] = nextStarted()) != null);
        assertEquals(net.bradalin.android.app.account.AuthenticateActivity.class.getName(), next[0].getComponent().getClassName());
    }
}
