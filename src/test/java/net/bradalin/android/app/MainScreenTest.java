package net.bradalin.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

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
import net.bradalin.android.app.account.AuthenticateActivity;
import net.bradalin.android.app.account.LoginActivity;
import net.bradalin.android.app.account.ProfileSwitchActivity;
import net.bradalin.android.app.browser.BrowserActivity;
import net.bradalin.app.R;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostAccountManager.class)
public class MainScreenTest {
    @Rule
    public StandIn standIn = new StandIn();

    private BradalinApp app;

    @Before
    public void signedIn() throws Exception {
        app = (BradalinApp) RuntimeEnvironment.getApplication();
        StandInApp.account(app, standIn, "demo@bradalin.test", "demo");
    }

    private String nextStarted() throws Exception {
        Intent[] next = new Intent[1];
        StandInApp.await(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return next[0].getComponent().getClassName();
    }

    @Test
    public void aLaterStartGoesStraightToTheMainList() throws Exception {
        Robolectric.buildActivity(LoginActivity.class).setup();

        assertEquals(BrowserActivity.class.getName(), nextStarted());
    }

    @Test
    public void aRevokedTokenBringsTheSignInBack() throws Exception {
        standIn.server.store().revokeTokens("demo@bradalin.test");

        Robolectric.buildActivity(LoginActivity.class).setup();

        assertEquals(AuthenticateActivity.class.getName(), nextStarted());
    }

    @Test
    public void anUnreachableServerOpensTheMainListOffline() throws Exception {
        app.setServer("http://localhost:1");
        Robolectric.buildActivity(LoginActivity.class).setup();
        assertEquals(BrowserActivity.class.getName(), nextStarted());

        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class).setup().get();

        StandInApp.await(() -> StandInApp.texts(browser.getWindow().getDecorView())
                .contains(app.getString(R.string.files_list_error_offline_only)));
    }

    @Test
    public void aProfileFileSwitchesTheServer() throws Exception {
        File profile = new File(app.getCacheDir(), "server.bradalin");
        Files.write(profile.toPath(), ("{\"base\": \"" + standIn.base + "/other\", \"name\": \"Other\", \"version\": 1}")
                .getBytes(StandardCharsets.UTF_8));
        Intent open = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(profile), ProfileSwitchActivity.MIME_BRADALIN_PROFILE);

        Robolectric.buildActivity(ProfileSwitchActivity.class, open).setup();
        StandInApp.await(() -> ShadowDialog.getLatestDialog() != null);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(standIn.base + "/other", app.getServer());
        assertEquals("Other", app.getAppName());
        assertTrue(app.getAccount() != null);
        assertEquals(LoginActivity.class.getName(), nextStarted());
    }
}
