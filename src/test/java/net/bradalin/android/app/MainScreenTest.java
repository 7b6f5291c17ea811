/*
 * Robolectric tests that drive the app's start screen, main list and related screens against the
 * server held by the StandIn rule, and check which activity or fragment each user action leads to.
 * The signedIn hook runs before each test, so every test starts with the demo account signed in.
 * Most tests build an activity and act on it as a user would, by tapping list rows by title,
 * clicking dialog buttons or sending broadcasts. They then read the next started intent through
 * nextStarted, or wait for a condition with StandInApp.await. Dialogs and posted work are driven
 * by idling the main looper between steps.
 */
package net.bradalin.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import net.bradalin.android.HostAccountManager;
import net.bradalin.android.StandIn;
import net.bradalin.android.StandInApp;
import net.bradalin.android.app.account.AuthenticateActivity;
import net.bradalin.android.app.account.LoginActivity;
import net.bradalin.android.app.account.ProfileSwitchActivity;
import net.bradalin.android.app.browser.BrowserActivity;
import net.bradalin.android.app.browser.files.FileBrowserFragment;
import net.bradalin.android.app.intro.MediaUploadIntroDialogFragment;
import net.bradalin.android.app.settings.SettingsActivity;
import net.bradalin.android.app.util.ConnectivityReceiver;
import net.bradalin.app.R;

/**
 * Runs under Robolectric with HostAccountManager installed as a shadow, so account calls the app
 * makes during these tests go through it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostAccountManager.class)
public class MainScreenTest {
    /**
     * Supplies the server store and base address that tests reach through standIn.server and
     * standIn.base.
     */
    @Rule
    public StandIn standIn = new StandIn();

    private BradalinApp app;

    @Before
    public void signedIn() throws Exception {
        app = (BradalinApp) RuntimeEnvironment.getApplication();
        StandInApp.startProviders();
        StandInApp.account(app, standIn, "demo@bradalin.test", "demo");
    }

    /**
     * Returns the class name of the next activity the application was asked to start, waiting
     * until one is queued. The one-element array lets the lambda keep the intent it found, because
     * a lambda cannot assign a local variable. Robolectric removes each intent from its queue as
     * it is read, so two calls in a row return two successive starts.
     */
    private String nextStarted() throws Exception {
        Intent[] next = new Intent[1];
        StandInApp.await(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return next[0].getComponent().getClassName();
    }

    @Test
    public void aLaterStartGoesStraightToTheMainList() throws Exception {
        // The account added in signedIn is enough for LoginActivity to skip the sign-in.
        Robolectric.buildActivity(LoginActivity.class).setup();

        assertEquals(BrowserActivity.class.getName(), nextStarted());
    }

    @Test
    public void aRevokedTokenBringsTheSignInBack() throws Exception {
        // The demo account's tokens are revoked on the server store before LoginActivity starts,
        // so the saved account no longer passes and the sign-in screen comes back.
        standIn.server.store().revokeTokens("demo@bradalin.test");

        Robolectric.buildActivity(LoginActivity.class).setup();

        assertEquals(AuthenticateActivity.class.getName(), nextStarted());
    }

    @Test
    public void anUnreachableServerOpensTheMainListOffline() throws Exception {
        // Port 1 on localhost is an address where no server answers, so every request fails to
        // connect, yet the saved account still leads to BrowserActivity.
        app.setServer("http://localhost:1");
        Robolectric.buildActivity(LoginActivity.class).setup();
        assertEquals(BrowserActivity.class.getName(), nextStarted());

        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class).setup().get();

        // The browser's whole view tree is read again on each check until the offline-only error
        // text shows up.
        StandInApp.await(() -> StandInApp.texts(browser.getWindow().getDecorView())
                .contains(app.getString(R.string.files_list_error_offline_only)));
    }

    /** The main list's row with this title, scrolled to and tapped as a user does. */
    private static void tap(BrowserActivity browser, String title) throws Exception {
        // The RecyclerView is the first child of the R.id.list container and is handed over as a
        // supplier, not as a value.
        StandInApp.tap(() -> (RecyclerView) ((ViewGroup) browser.findViewById(R.id.list)).getChildAt(0), title);
    }

    /**
     * Returns the fragment now in the R.id.list container, which shows the screen a tap opened.
     */
    private static Fragment shown(BrowserActivity browser) {
        return browser.getSupportFragmentManager().findFragmentById(R.id.list);
    }

    @Test
    public void eachRowOfTheMainListOpensItsScreen() throws Exception {
        // With the first-timer flag cleared, the list opens without the media upload intro that
        // theFirstRunOffersTheMediaUploadIntro waits for.
        app.prefs().setFirstTimer(false);
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class).setup().get();
        // Each pair holds a row title and the simple class name of the fragment it must open. The
        // Bradalin row and the recent files row both expect BradalinBrowserFragment.
        String[][] rows = {{"Bradalin", "BradalinBrowserFragment"}, {app.getString(R.string.list_shared), "ShareBrowserFragment"},
                {app.getString(R.string.list_recent_files), "BradalinBrowserFragment"}, {app.getString(R.string.list_deleted_files), "TrashBrowserFragment"},
                {app.getString(R.string.list_jobs), "JobListFragment"}, {app.getString(R.string.list_links), "LinkListFragment"}};
        for (String[] row : rows) {
            tap(browser, row[0]);
            // The row title is the failure message, so a failure names the row that opened the
            // wrong fragment.
            assertEquals(row[0], row[1], shown(browser).getClass().getSimpleName());
            // Returns to the main list before the next row is tapped, because the next title is
            // looked for in the list container.
            browser.getSupportFragmentManager().popBackStackImmediate();
        }

        // The settings row starts an activity instead of swapping the fragment.
        tap(browser, app.getString(R.string.settings_title));
        assertEquals(SettingsActivity.class.getName(), nextStarted());
    }

    @Test
    public void theFirstRunOffersTheMediaUploadIntro() throws Exception {
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class).setup().get();

        // The first-timer flag is left set here, and by the time the dialog is found under its tag
        // the flag has been cleared.
        StandInApp.await(() -> browser.getSupportFragmentManager().findFragmentByTag(MediaUploadIntroDialogFragment.TAG) != null);
        assertFalse(app.prefs().isFirstTimer());

        // Its switches become the upload settings, and media access is asked for.
        shadowOf(Looper.getMainLooper()).idle();
        // After one click each, enable ends on and videos ends off. So enable starts off and
        // videos starts on.
        android.app.AlertDialog intro = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        intro.findViewById(R.id.media_upload_enable).performClick();
        intro.findViewById(R.id.media_upload_videos).performClick();
        intro.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(app.prefs().isMediaUploadEnabled());
        assertFalse(app.prefs().isMediaUploadVideosEnabled());
        // Confirming the intro also starts MediaUploadProxyActivity.
        assertEquals(net.bradalin.android.app.util.MediaUploadProxyActivity.class.getName(), nextStarted());
    }

    @Test
    public void theAppTellsWhenTheServerIsOutOfReachAndSyncsWhenItIsBack() throws Exception {
        app.prefs().setOfflineSyncWifiOnly(false);
        List<String> told = new ArrayList<>();
        android.content.IntentFilter reach = new android.content.IntentFilter(ConnectivityReceiver.ACTION_SERVER_INACCESSIBLE);
        reach.addAction(ConnectivityReceiver.ACTION_SERVER_ACCESSIBLE);
        // Records the action of each local broadcast for the two reachability actions in arrival
        // order, so the test can check both their order and their count.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(app).registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(android.content.Context context, Intent intent) {
                told.add(intent.getAction());
            }
        }, reach);
        android.net.ConnectivityManager network = app.getSystemService(android.net.ConnectivityManager.class);
        // The connected network info is kept so it can be put back later to bring the connection
        // back.
        android.net.NetworkInfo connected = network.getActiveNetworkInfo();

        // With no active network, one CONNECTIVITY_ACTION broadcast must give exactly one
        // inaccessible notice.
        shadowOf(network).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
        StandInApp.await(() -> told.equals(List.of(ConnectivityReceiver.ACTION_SERVER_INACCESSIBLE)));

        String authority = app.getString(R.string.net_bradalin_app_config_saf_authority);
        // The third argument creates the status for this account and authority if none exists. Its
        // syncRequests counter is read before reconnecting, so the test can check that exactly one
        // sync request is added.
        org.robolectric.shadows.ShadowContentResolver.Status requests = org.robolectric.shadows.ShadowContentResolver.getStatus(app.getAccount(), authority, true);
        int before = requests.syncRequests;
        shadowOf(network).setActiveNetworkInfo(connected);
        app.sendBroadcast(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
        // Expects told to be exactly [INACCESSIBLE, ACCESSIBLE].
        StandInApp.await(() -> told.size() == 2 && told.get(1).equals(ConnectivityReceiver.ACTION_SERVER_ACCESSIBLE));
        assertEquals(before + 1, requests.syncRequests);
    }

    @Test
    public void aConnectedCloudComesBackThroughTheCallbackAndOpens() throws Exception {
        app.prefs().setFirstTimer(false);
        // The controller is kept so the callback intent can be delivered to this same activity
        // later.
        ActivityController<BrowserActivity> controller = Robolectric.buildActivity(BrowserActivity.class).setup();
        BrowserActivity browser = controller.get();
        tap(browser, app.getString(R.string.list_connect_cloud));
        tap(browser, app.getString(R.string.cloud_dropbox));

        // The browser signs in with the one-time token and connects; the server ends at the
        // app's callback address.
        Intent[] opened = new Intent[1];
        // The started intent's data holds the address of the server's sign-in and connect flow.
        StandInApp.await(() -> (opened[0] = shadowOf(app).getNextStartedActivity()) != null);
        String url = opened[0].getData().toString();
        String cookie = null;
        while (url.startsWith("http")) {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setInstanceFollowRedirects(false);
            if (cookie != null) {
                c.setRequestProperty("Cookie", cookie);
            }
            if (c.getHeaderField("Set-Cookie") != null) {
                cookie = c.getHeaderField("Set-Cookie").split(";")[0];
            }
            url = c.getHeaderField("Location");
        }
        assertTrue(url, url.startsWith("bradalin://connectcloud/callbacks/place-connect?result=ok&cloud=dropbox&mount="));

        // The callback URL reaches the running browser as a VIEW intent. It must then open a
        // FileBrowserFragment, and the server must list two mounts.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        StandInApp.await(() -> shown(browser) instanceof FileBrowserFragment);
        assertEquals(2, app.api().mounts().get().mounts.size());
    }

    @Test
    public void aProfileFileSwitchesTheServer() throws Exception {
        File profile = new File(app.getCacheDir(), "server.bradalin");
        // The profile points at /other under the StandIn base, with the name Other and version 1,
        // and is opened with the profile MIME type.
        Files.write(profile.toPath(), ("{\"base\": \"" + standIn.base + "/other\", \"name\": \"Other\", \"version\": 1}")
                .getBytes(StandardCharsets.UTF_8));
        Intent open = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(profile), ProfileSwitchActivity.MIME_BRADALIN_PROFILE);

        ActivityController<ProfileSwitchActivity> controller = Robolectric.buildActivity(ProfileSwitchActivity.class, open).setup();
        StandInApp.await(() -> ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog);
        // The user leaves the app and comes back to the question.
        controller.pause().stop().restart().start().resume();
        assertFalse(controller.get().isFinishing());
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // After the user confirms, the server address and the app name come from the profile, an
        // account still exists, and LoginActivity starts next.
        assertEquals(standIn.base + "/other", app.getServer());
        assertEquals("Other", app.getAppName());
        assertTrue(app.getAccount() != null);
        assertEquals(LoginActivity.class.getName(), nextStarted());
    }
}
