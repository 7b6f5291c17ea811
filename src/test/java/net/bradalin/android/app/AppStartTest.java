package net.bradalin.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import net.bradalin.android.HostAccountManager;
import net.bradalin.android.StandIn;
import net.bradalin.android.StandInApp;
import net.bradalin.android.app.account.AuthenticateActivity;
import net.bradalin.android.app.account.LoginActivity;
import net.bradalin.android.app.intro.IntroActivity;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostAccountManager.class)
public class AppStartTest {
    @Rule
    public StandIn standIn = new StandIn();

    @Test
    public void aFirstStartWithoutAccountSignsInThroughTheIntro() throws Exception {
        BradalinApp app = (BradalinApp) RuntimeEnvironment.getApplication();
        StandInApp.startProviders();
        app.setServer(standIn.base);

        Robolectric.buildActivity(LoginActivity.class).setup();

        Intent[] next = new Intent[1];
        StandInApp.await(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(AuthenticateActivity.class.getName(), next[0].getComponent().getClassName());
        assertTrue(next[0].hasExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE));

        AuthenticateActivity authenticate = Robolectric.buildActivity(AuthenticateActivity.class, next[0]).setup().get();
        Intent intro = shadowOf(authenticate).getNextStartedActivityForResult().intent;
        assertEquals(IntroActivity.class.getName(), intro.getComponent().getClassName());
    }
}
