/*
 * Drives first-run sign-in, sign-up, the Google hand-off, a denied login, an activation link and
 * the profile switch, each against its own server. Screens are built one at a time: a test reads
 * the intent a screen started from Robolectric's shadows, builds the target with it, and feeds
 * results back with receiveResult. The login WebView loads nothing. Instead, each test calls its
 * WebViewClient with the address the page would end at, using a grant code fetched over HTTP from
 * the server.
 */
package net.bradalin.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import net.bradalin.android.HostAccountManager;
import net.bradalin.android.StandIn;
import net.bradalin.android.StandInApp;
import net.bradalin.android.app.account.AuthenticateActivity;
import net.bradalin.android.app.account.LoginActivity;
import net.bradalin.android.app.account.ProfileSwitchActivity;
import net.bradalin.android.app.browser.BrowserActivity;
import net.bradalin.android.app.intro.IntroActivity;
import net.bradalin.app.R;

/**
 * The KEY_ACCOUNT_AUTHENTICATOR_RESPONSE extra checked in firstStart is the one HostAccountManager
 * adds when it starts the authenticator's screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostAccountManager.class)
public class AppStartTest {
    /**
     * A new server with default data before each test, stopped after it.
     */
    @Rule
    public StandIn standIn = new StandIn();

    /**
     * A one-slot array lets the await lambdas store the intent they found, since a lambda cannot
     * assign a local.
     */
    private final Intent[] next = new Intent[1];

    /** A first start from the launcher, on the stand-in's server: the sign-in it opens, with its intro. */
    private ActivityController<AuthenticateActivity> firstStart(BradalinApp app) throws Exception {
        // Must come before the first screen, as it would in a new process.
        StandInApp.startProviders();
        app.setServer(standIn.base);

        Robolectric.buildActivity(LoginActivity.class).setup();

        // The start comes through authenticator work posted to the main looper, so await idles the
        // looper until the start appears.
        StandInApp.await(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(AuthenticateActivity.class.getName(), next[0].getComponent().getClassName());
        assertTrue(next[0].hasExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE));
        // Built with that same intent, so the screen holds the response it must answer on.
        return Robolectric.buildActivity(AuthenticateActivity.class, next[0]).setup();
    }

    /** The main list that a finished sign-in opens, once it shows its rows. */
    private BrowserActivity mainList(BradalinApp app) throws Exception {
        // Each await pass pops one started intent; any that is not BrowserActivity is dropped and
        // the next one is checked.
        StandInApp.await(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null
                && next[0].getComponent().getClassName().equals(BrowserActivity.class.getName()));
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, next[0]).setup().get();
        // Waits for a row's text, so callers get a filled list rather than an empty one.
        StandInApp.await(() -> StandInApp.texts(browser.findViewById(R.id.list)).contains("Shared with me"));
        return browser;
    }

    @Test
    public void aFirstStartSignsInThroughTheIntroAndTheLoginPage() throws Exception {
        BradalinApp app = (BradalinApp) RuntimeEnvironment.getApplication();
        ActivityController<AuthenticateActivity> authenticate = firstStart(app);
        // AuthenticateActivity opens the intro for a result as soon as it is set up.
        ShadowActivity.IntentForResult intro = shadowOf(authenticate.get()).getNextStartedActivityForResult();
        assertEquals(IntroActivity.class.getName(), intro.intent.getComponent().getClassName());

        // The intro's "Sign in" opens the login page; the user signs in there and the page ends
        // at the redirect address with the code, as the WebView reports it to its client.
        shadowOf(authenticate.get()).receiveResult(intro.intent, AuthenticateActivity.RESULT_LOGIN, null);
        WebView web = authenticate.get().findViewById(R.id.login_web);
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(standIn.base + "/oauth2/auth?"));
        // A real grant code from the server, so the app's exchange of it for a token succeeds.
        String code = standIn.grantCode("demo@bradalin.test", "demo");
        // Ends the page as the server's redirect would, with the code in the query.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, StandIn.REDIRECT_URI + "?code=" + code);

        BrowserActivity browser = mainList(app);
        // The sign-in left an account whose user data, and the app's user name, come from the
        // server.
        Account account = AccountManager.get(app).getAccounts()[0];
        assertEquals("demo@bradalin.test", AccountManager.get(app).getUserData(account, "user.email"));
        assertEquals("Demo User", app.getUserName());
        assertTrue(StandInApp.texts(browser.findViewById(R.id.list)).contains("Bradalin"));
    }

    @Test
    public void anAccountCreatedOnTheSignUpPageSignsInToTheMainList() throws Exception {
        BradalinApp app = (BradalinApp) RuntimeEnvironment.getApplication();
        ActivityController<AuthenticateActivity> authenticate = firstStart(app);
        ShadowActivity.IntentForResult intro = shadowOf(authenticate.get()).getNextStartedActivityForResult();
        // The intro is built here so that its button sets the result code handed back next.
        IntroActivity introScreen = Robolectric.buildActivity(IntroActivity.class, intro.intent).setup().get();
        introScreen.findViewById(R.id.btn_create_account).performClick();
        shadowOf(authenticate.get()).receiveResult(intro.intent, shadowOf(introScreen).getResultCode(), null);

        // The sign-up page the web view loads, answered by this test's stand-in: an empty field or
        // a taken e-mail is refused there, a good form goes on to the login restart.
        WebView web = authenticate.get().findViewById(R.id.login_web);
        URL page = new URL(shadowOf(web).getLastLoadedUrl());
        // The same path is fetched from the server directly, since the shadow WebView loads
        // nothing.
        assertEquals(200, ((HttpURLConnection) new URL(standIn.base + page.getPath()).openConnection()).getResponseCode());
        // %40 is the form encoding of @; the demo address is refused as taken.
        String taken = new String(standIn.post(page.getPath(), "name=Demo&email=demo%40bradalin.test&password=x").getInputStream().readAllBytes());
        assertTrue(taken.contains("This e-mail is taken."));
        String empty = new String(standIn.post(page.getPath(), "name=New+User&email=new%40bradalin.test&password=").getInputStream().readAllBytes());
        assertTrue(empty.contains("Fill in every field."));
        String done = standIn.post(page.getPath(), "name=New+User&email=new%40bradalin.test&password=secret").getHeaderField("Location");
        // done may be relative: new URL(page, done) resolves it against the page, so a Location of
        // /x becomes the base address plus /x. A true return means the client took the address
        // over from the WebView.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, new URL(page, done).toString()));

        // The sign-in page follows; the new user signs in there and reaches the main list.
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(standIn.base + "/oauth2/auth?"));
        // The new account signs in with the password the form set.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, StandIn.REDIRECT_URI + "?code=" + standIn.grantCode("new@bradalin.test", "secret"));
        assertTrue(StandInApp.texts(mainList(app).findViewById(R.id.list)).contains("Bradalin"));
        assertEquals("New User", app.getUserName());
    }

    /**
     * AuthenticateActivity started directly, without the account response extra; the intro is
     * skipped by answering it RESULT_LOGIN.
     */
    private AuthenticateActivity loginPage() throws Exception {
        Intent signIn = new Intent(RuntimeEnvironment.getApplication(), AuthenticateActivity.class);
        ActivityController<AuthenticateActivity> authenticate = Robolectric.buildActivity(AuthenticateActivity.class, signIn).setup();
        ShadowActivity.IntentForResult intro = shadowOf(authenticate.get()).getNextStartedActivityForResult();
        shadowOf(authenticate.get()).receiveResult(intro.intent, AuthenticateActivity.RESULT_LOGIN, null);
        return authenticate.get();
    }

    @Test
    public void theLoginPageHandsGoogleSignInToPlayServices() throws Exception {
        AuthenticateActivity authenticate = loginPage();
        WebView web = authenticate.findViewById(R.id.login_web);

        // true means the app takes this address away from the WebView. a%2Bb%26c is a+b&c encoded.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://accounts.google.com/o/oauth2/auth?state=a%2Bb%26c"));

        Intent google = shadowOf(authenticate).getNextStartedActivityForResult().intent;
        assertEquals("com.google.android.gms.auth.GOOGLE_SIGN_IN", google.getAction());
        // Signed in, the page's state goes back to the server as it came.
        shadowOf(authenticate).receiveResult(google, android.app.Activity.RESULT_OK, new Intent()
                .putExtra("googleSignInStatus", com.google.android.gms.common.api.Status.RESULT_SUCCESS)
                .putExtra("googleSignInAccount", com.google.android.gms.auth.api.signin.GoogleSignInAccount.createDefault()));
        // The state must come back decoding to a+b&c, so it was neither lost nor encoded twice.
        assertEquals("a+b&c", Uri.parse(shadowOf(web).getLastLoadedUrl()).getQueryParameter("state"));
    }

    @Test
    public void aDeniedLoginEndsWithTheFailureToast() throws Exception {
        AuthenticateActivity authenticate = loginPage();
        WebView web = authenticate.findViewById(R.id.login_web);

        // An error takes the place of a code on the redirect address.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, StandIn.REDIRECT_URI + "?error=access_denied"));
        // Runs posted work, so the toast has been shown by the time it is read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(authenticate.getString(R.string.error_authentication_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anActivationLinkOpensTheSignInDirectly() throws Exception {
        BradalinApp app = (BradalinApp) RuntimeEnvironment.getApplication();
        String link = "https://localhost/signup/activate?token=t1";

        // No server or providers are set up here; only the routing from the link to the sign-in
        // screen is checked.
        Robolectric.buildActivity(LoginActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup();

        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(AuthenticateActivity.ACTION_ACTIVATE_URL, next.getAction());
        AuthenticateActivity authenticate = Robolectric.buildActivity(AuthenticateActivity.class, next).setup().get();
        WebView web = authenticate.findViewById(R.id.login_web);
        // The link already has a query, so the platform marker is added with &.
        assertEquals(link + "&platform=android", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void aLongPressOnTheIntroLogoSwitchesTheServerProfile() throws Exception {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();

        intro.findViewById(R.id.logo).performLongClick();

        // The start is read from the intro's own started intents.
        assertEquals(ProfileSwitchActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
    }
}
