/*
 * Signs a user in to the app's server through an OAuth page in a WebView, and stores the result as
 * an Android account. It can hand Google pages off to native Google Sign-In. onCreate restores the
 * Google client state and reads the config values. It then either loads a start URL directly or
 * launches IntroActivity, whose result picks the login or the signup page. The installed
 * WebViewClient watches navigation for intent links, Google pages, a restart prefix and the OAuth
 * redirect URI; finishLogin turns the redirect into a code for LoginAsync. LoginAsync exchanges
 * the code off the UI thread, and its onSuccess or onError writes the authenticator result and
 * finishes the activity.
 */
package net.bradalin.android.app.account;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.animation.Animator;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URLEncoder;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.app.intro.IntroActivity;
import net.bradalin.android.foundation.app.ABradalinApp;
import net.bradalin.android.foundation.ui.MinimalProgressDialog;
import net.bradalin.android.foundation.util.IBradalinActivity;
import net.bradalin.android.foundation.util.BradalinContextTask;
import net.bradalin.android.foundation.util.LocaleUtils;
import net.bradalin.android.foundation.util.TaskManager;
import net.bradalin.android.foundation.util.WebViewUtils;
import net.bradalin.api.json.JsonException;
import net.bradalin.api.rest.v2.data.Self;
import net.bradalin.app.R;

/**
 * The activity is its own Google client listener: the client built in onCreate reports failures
 * and connections back to onConnectionFailed and onConnected here. IBradalinActivity exposes app()
 * and tasks(), which LoginAsync uses.
 */
public class AuthenticateActivity extends AccountAuthenticatorActivity
        implements GoogleApiClient.OnConnectionFailedListener,
        GoogleApiClient.ConnectionCallbacks,
        IBradalinActivity {

    private static final String TAG = AuthenticateActivity.class.getName();

    /**
     * One request code serves both the sign-in intent and connection-failure resolution.
     * onActivityResult treats it as Google sign-in only while isGoogleSignInEnabled() is true.
     */
    public static final int REQ_GOOGLE_SIGN_IN = 42;
    /**
     * IntroActivity answers REQ_INTRO_COMMAND with this code or RESULT_LOGIN; any other result
     * code cancels the authentication.
     */
    public static final int RESULT_CREATE_ACCOUNT = 101;
    public static final int RESULT_LOGIN = 102;

    public static final int REQ_INTRO_COMMAND = 181;

    // Google Sign-In Client Connection state bundle keys
    private static final String KEY_GAC_IS_RESOLVING = "gac_is_resolving";
    /**
     * These keys are written and read only while Google sign-in is enabled; see
     * onSaveInstanceState and onCreate.
     */
    private static final String KEY_GAC_SHOULD_RESOLVE = "gac_should_resolve";
    private static final String KEY_GAC_ENABLED = "gac_enabled";
    private static final String KEY_GAC_STATE = "gac_state";


    /**
     * All of these are assigned in onCreate, before any page load or Google callback can read
     * them.
     */
    BradalinApp app;
    MinimalProgressDialog progress;
    WebView web;
    /**
     * Config regex that must match the whole finished URL, because String.matches is used; a
     * partial match does not count.
     */
    String loginre;
    /**
     * While the last finished page matched this, links to Google pages stay in the WebView instead
     * of starting native sign-in.
     */
    String simobilre;
    /**
     * URL prefix that restarts a forced login; an empty config string turns the check off through
     * the length test.
     */
    String loginrestart;
    boolean loginforce;
    /**
     * Holds LoginAsync tasks; onPause cancels everything it holds.
     */
    TaskManager tasks = new TaskManager();

    GoogleApiClient gac;
    /**
     * Set only after a resolution prompt has actually started, so onConnectionFailed does not open
     * a second one.
     */
    boolean gacIsResolving;
    /**
     * onConnectionFailed tries a resolution only while this is true; it is restored from saved
     * state or reset to false, and cleared by onConnected or by an unresolvable failure.
     */
    boolean gacShouldResolve;
    String gacState; // state is set when Google login page is loaded.
    boolean gacEnabled; // gacEnabled=false after a permanent connection failure.

    /**
     * When the launching intent has this action, the ARG_URL extra replaces the default auth URL
     * for the first load.
     */
    public static final String ACTION_ACTIVATE_URL = AuthenticateActivity.class.getName() + ".ACTION_ACTIVATE_URL";
    public static final String ARG_URL = AuthenticateActivity.class.getName() + ".ARG_URL"; 

    /**
     * Read once by loadLoginWebView and then set to null, so later reloads fall back to the
     * default auth URL.
     */
    String startUrl;

    private static final String URL_LOGIN_ERROR_RE = ".*/error/user/.*";

    public AuthenticateActivity() {

    }

    @Override
    public ABradalinApp app() {
        return app;
    }

    @Override
    public TaskManager tasks() {
        return tasks;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context is wrapped by LocaleUtils.onAttach before anything else uses it, so
        // every getResources() call in this class goes through the wrapped context.
        super.attachBaseContext(LocaleUtils.onAttach(newBase));
    }

    protected boolean isGoogleSignInEnabled() {
        // Both the runtime flag and the build-time config switch must be true; onCreate sets
        // gacEnabled to true first, so at start-up only the config decides.
        return gacEnabled && getResources().getBoolean(R.bool.net_bradalin_app_config_googlesignin);
    }

    protected void loadLoginWebView(boolean force) {
        // The dialog is not shown while the activity is finishing, and a failure to show it is
        // ignored so the page load still happens.
        if (!progress.isShowing() && !isFinishing()) {
            try {
                progress.show();
            } catch (Exception e) {

            }
        }

        String url;
        if (startUrl != null) {
            url = startUrl + "&platform=android";
            startUrl = null;
        } else {
            // Uses the out-of-band redirect URI; the code comes back as a navigation starting with
            // ABradalinApp.OAUTH_REDIRECT_URI, which shouldOverrideUrlLoading catches.
            url = app.getServer() + "/oauth2/auth?redirect_uri=urn:ietf:wg:oauth:2.0:oob&response_type=code&client_id=" + app.getClientId() + "&scope=private&platform=android";
        }
        // The flag is added last, so the default URL ends in "...&platform=android&force=true".
        if (force) {
            url += "&force=true";
        }
        web.loadUrl(url);
    }

    protected void loadSignupWebView() {
        if (!progress.isShowing()) {
            try {
                progress.show();
            } catch (Exception e) {
            }
        }
        // The signup URL comes straight from resources, with no platform or force parameter added.
        web.loadUrl(getResources().getString(R.string.net_bradalin_app_config_create_account_url));
    }

    protected void loadGoogleWebView(String serverAuthCode, String state) {
        if (!progress.isShowing()) {
            try {
                progress.show();
            } catch (Exception e) {
            }
        }

        // Encode the auth code for use in the URL.
        try {
            // If encoding throws, the raw code is used unchanged in the URL.
            serverAuthCode = URLEncoder.encode(serverAuthCode, "UTF-8");
        } catch (Exception e) {
            Log.w(TAG, "GAC: auth code encoding failed.", e);
        }
    
        // Passes the Google server auth code to the server's callback, so the server finishes the
        // Google login inside the WebView.
        String url = app.getServer() + "/login/google/callback?code=" + serverAuthCode + "&native=true";
        if (state != null) {
            // State is added only when one was captured from the Google URL, and it is encoded
            // with Uri.encode.
            url += "&state=" + Uri.encode(state);
        }
        // The WebView stays hidden while the callback loads; the installed client's onPageFinished
        // shows it when a page that needs the user arrives.
        web.setVisibility(View.INVISIBLE);
        web.loadUrl(url);
    }

    /**
     * Returns false when the URL has no state parameter or it cannot be read. The WebView then
     * loads the Google page itself instead of using native sign-in.
     */
    protected boolean startNativeGoogleLogin(String url) {
        // Setup gacState before starting Google sign-in.
        try {
            Uri base = Uri.parse(url);
            String state = base.getQueryParameter("state");
            if (state == null) {
                return false;
            }
            this.gacState = state;
        } catch (Exception e) {
            Log.w(TAG, "GAC: state decoding failed.", e);
            this.gacState = null;
            // Abort login.
            return false;
        }

        if (!progress.isShowing()) {
            try {
                progress.show();
            } catch (Exception e) {
            }
        }

        // The WebView slides away while the native Google sign-in screen is in front.
        hideWebView();

        // gac is built only when isGoogleSignInEnabled() was true in onCreate; both callers check
        // the same condition first.
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(this.gac);
        // The result comes back through onActivityResult under REQ_GOOGLE_SIGN_IN.
        startActivityForResult(signInIntent, REQ_GOOGLE_SIGN_IN);

        return true;
    }

    /**
     * Every path returns true, so the caller marks authComplete and its client ignores all later
     * onPageFinished calls.
     */
    protected boolean finishLogin(String url) {
        if (url.contains("?code=")) {
            Uri base = Uri.parse("http://localhost/" + url.substring(ABradalinApp.OAUTH_REDIRECT_URI.length()));
            String code = base.getQueryParameter("code");
            if (code != null) {
                LoginAsync login = new LoginAsync(this);
                // The task is registered with tasks, so onPause cancels it.
                tasks.add(login).execute(code);
            }
            hideWebView();
            return true;
        } else if (url.contains("error=access_denied")) {
            app.toastBg(this, R.string.error_authentication_failed);
            hideWebView();
            CookieManager.getInstance().removeAllCookie();
            return true;
        }
        // Other redirect URLs are still swallowed and end page handling for this client.
        return true;
    }

    /**
     * Handles "intent:" links by starting a matching app, or by loading its browser_fallback_url.
     * It returns true when an app is started or the fallback is loaded. When nothing matches and
     * there is no fallback, it returns false after stopLoading, so the WebView continues with its
     * default handling.
     */
    private boolean overrideIntentLoad(String url) {
        // Only intent-scheme links are handled; every other URL returns false at once.
        if (url.startsWith("intent:")) {
            try {
                Context context = web.getContext();
                Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                if (intent != null) {
                    // Requires the BROWSABLE category and removes any explicit component or
                    // selector, so only activities that accept browsable intents can resolve the
                    // link.
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    intent.setSelector(null);
                    // Stops the current load before choosing between starting an app and loading
                    // the fallback.
                    web.stopLoading();

                    PackageManager packageManager = context.getPackageManager();
                    // MATCH_DEFAULT_ONLY matches the resolution that startActivity will use for an
                    // implicit intent.
                    ResolveInfo info = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
                    if (info != null) {
                        context.startActivity(intent);
                        return true;
                    } else {
                        String fallbackUrl = intent.getStringExtra("browser_fallback_url");
                        if (fallbackUrl != null) {
                            // The fallback URL is loaded in this WebView rather than handed to
                            // another app.
                            web.loadUrl(fallbackUrl);
                            return true;
                        }
                    }
                }
            } catch (URISyntaxException ex) {
                // A link that cannot be parsed falls through to return false.
                Log.w(TAG, "Failed to parse intent.", ex);
            }
        }
        return false;
    }

    /**
     * Installs a fresh client each time it is called, so showOnNextPage, authComplete and
     * simobilLogin start false again.
     */
    protected void prepareLoginWebView() {
        web.setVerticalScrollBarEnabled(true);
        web.setHorizontalScrollBarEnabled(true);

        web.getSettings().setDomStorageEnabled(true);
        web.getSettings().setJavaScriptEnabled(true);

        web.setWebViewClient(new WebViewClient() {

            // Set after a forced reload, so the next finished page is shown whatever its URL.
            boolean showOnNextPage = false;
            boolean authComplete = false;
            boolean simobilLogin = false;

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Once the redirect has been handled, the WebView stays hidden while LoginAsync
                // runs.
                if (authComplete) {
                    return;
                }
                if (showOnNextPage) {
                    showOnNextPage = false;
                    showWebView();
                } else {
                    if (url.matches(loginre)) {
                        simobilLogin = false;
                        // With loginforce set, the first login page is replaced by a forced load,
                        // and showOnNextPage shows that reloaded page even though it matches
                        // loginre again, which prevents an endless reload.
                        if (loginforce) {
                            loadLoginWebView(true);
                            showOnNextPage = true;
                        } else {
                            showWebView();
                        }
                    } else if (url.matches(simobilre)) {
                        // A page matching simobilre is not shown here; the WebView keeps its
                        // current visibility.
                        simobilLogin = true;
                    } else {
                        // Any other page is shown; server error pages also get a failure toast.
                        showWebView();
                        if (url.matches(URL_LOGIN_ERROR_RE)) {
                            app.toastBg(AuthenticateActivity.this, R.string.error_authentication_failed);
                        }
                    }
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                Log.w(TAG, "Login SSL error: " + error.getPrimaryError());
                // Cancelling stops the load on any SSL error, with no way for the user to proceed.
                handler.cancel();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.w(TAG, "Login error: " + errorCode + ", " + description + ", " + failingUrl);
                // A network error hides the page and shows a toast, but the activity stays open.
                hideWebView();
                app.toastBg(AuthenticateActivity.this, R.string.error_network_failed);
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The order of checks matters: intent links first, then Google pages, then the
                // restart prefix, and finally the OAuth redirect.
                if (overrideIntentLoad(url)) {
                    // Intercept intent: links and forward them to apps who can handle them.
                    return true;
                } else if (isGoogleSignInEnabled() && url.contains("accounts.google.com") && !simobilLogin) {
                    // If startNativeGoogleLogin returns false, the WebView loads the Google page
                    // itself.
                    return startNativeGoogleLogin(url);
                } else if (loginrestart.length() > 0 && url.startsWith(loginrestart)) {
                    // A restart URL is replaced by a forced login load.
                    loadLoginWebView(true);
                    return true;
                } else if (url.startsWith(ABradalinApp.OAUTH_REDIRECT_URI)) {
                    // authComplete is set from the return value, which is always true for a
                    // redirect URL.
                    authComplete = finishLogin(url);
                    return authComplete;
                }
                return false;
            }
        });
    }

    /**
     * The signup client has no redirect handling, so a signup flow reaches login completion only
     * after the restart prefix switches to the login client.
     */
    protected void prepareSignupWebView() {
        web.setVerticalScrollBarEnabled(true);
        web.setHorizontalScrollBarEnabled(true);

        web.getSettings().setDomStorageEnabled(true);
        web.getSettings().setJavaScriptEnabled(true);

        web.setWebViewClient(new WebViewClient() {

            boolean simobilLogin = false;

            @Override
            public void onPageFinished(WebView view, String url) {
                // Unlike the login client, every finished page is shown; the regexes only update
                // simobilLogin.
                if (url.matches(loginre)) {
                    simobilLogin = false;
                } else if (url.matches(simobilre)) {
                    simobilLogin = true;
                }
                showWebView();
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                Log.w(TAG, "Login SSL error: " + error.getPrimaryError());
                handler.cancel();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.w(TAG, "Login error: " + errorCode + ", " + description + ", " + failingUrl);
                hideWebView();
                app.toastBg(AuthenticateActivity.this, R.string.error_network_failed);
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (overrideIntentLoad(url)) {
                    // Intercept intent: links and forward them to apps who can handle them.
                    return true;
                } else if (isGoogleSignInEnabled() && url.contains("accounts.google.com") && !simobilLogin) {
                    return startNativeGoogleLogin(url);
                } else if (loginrestart.length() > 0 && url.startsWith(loginrestart)) {
                    // The login client is installed before the forced load, so the redirect from
                    // that load is caught by finishLogin.
                    prepareLoginWebView();
                    loadLoginWebView(true);
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Starts the WebView one view-height below its place and slides it up over 200 ms. The
     * visibility check keeps repeated calls from restarting the slide, and clearing the listener
     * keeps this animation from running the hide listener.
     */
    protected void showWebView() {
        progress.hide();
        if (web.getVisibility() != View.VISIBLE) {
            web.setTranslationY(web.getHeight());
            web.setVisibility(View.VISIBLE);
            web.animate()
                .translationY(0)
                .setDuration(200)
                .setListener(null)
                .start();
        }
    }

    /**
     * Slides the WebView down one view-height over 200 ms and makes it INVISIBLE only when the
     * slide ends; the progress dialog is hidden either way.
     */
    protected void hideWebView() {
        progress.hide();
        web.animate()
            .translationY(web.getHeight())
            .setDuration(200)
            .setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    web.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            })
            .start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (isGoogleSignInEnabled() && requestCode == REQ_GOOGLE_SIGN_IN) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);

            // A null result is treated the same as a failed one.
            final boolean gacConnectionFailed = result == null || !result.isSuccess();

            if (gacConnectionFailed) {
                // Sign-in failed or was canceled by the user.
                app().toast(this, R.string.error_authentication_failed);
                // The activity finishes after a failed sign-in without loading the server
                // callback.
                finish();
            } else {
                GoogleSignInAccount account = result.getSignInAccount();
                // The server auth code exists because requestServerAuthCode was set in onCreate
                // with the server client id.
                String serverAuthCode = account.getServerAuthCode();
                // Load URL with code and state to do authentication with the Bradalin server.
                loadGoogleWebView(serverAuthCode, this.gacState);
            }
        } else if (requestCode == REQ_INTRO_COMMAND) {
            // The intro screen's result decides which client and page are loaded.
            if (resultCode == RESULT_CREATE_ACCOUNT) {
                prepareSignupWebView();
                loadSignupWebView();
            } else if (resultCode == RESULT_LOGIN) {
                prepareLoginWebView();
                loadLoginWebView(getResources().getBoolean(R.bool.net_bradalin_app_config_loginforce));
            } else {
                // Any other intro result, including a cancel, reports ERROR_CODE_CANCELED to the
                // AccountManager caller and finishes.
                Intent result = new Intent();
                Bundle extras = new Bundle();
                extras.putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_CANCELED);
                extras.putString(AccountManager.KEY_ERROR_MESSAGE, getResources().getString(R.string.error_authentication_failed));
                result.putExtras(extras);
                // AccountAuthenticatorActivity hands this bundle to the AccountManager response
                // when the activity finishes.
                setAccountAuthenticatorResult(extras);
                setResult(RESULT_OK, result);
                finish();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Google client state is saved only while sign-in is enabled, which matches the condition
        // onCreate uses to restore it.
        if (isGoogleSignInEnabled()) {
            savedInstanceState.putBoolean(KEY_GAC_IS_RESOLVING, gacIsResolving);
            savedInstanceState.putBoolean(KEY_GAC_SHOULD_RESOLVE, gacShouldResolve);
            if (gacState != null) {
                savedInstanceState.putString(KEY_GAC_STATE, gacState);
            } else {
                // Removes any earlier state value, so a restore reads null instead of an old
                // value.
                savedInstanceState.remove(KEY_GAC_STATE);
            }
            savedInstanceState.putBoolean(KEY_GAC_ENABLED, gacEnabled);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getResources().getBoolean(R.bool.net_bradalin_app_config_debugwebview)) {
            // The config switch turns on WebView debugging, which is a process-wide setting.
            WebView.setWebContentsDebuggingEnabled(true);
        }

        setContentView(R.layout.activity_authenticate);

        web = findViewById(R.id.login_web);

        // The user agent is adjusted before any page is loaded.
        WebViewUtils.fixUserAgent(web);

        app = (BradalinApp) getApplication();

        // Reset before the restore, so isGoogleSignInEnabled() depends only on config until saved
        // state or a connection failure changes it.
        gacEnabled = true;
        if (isGoogleSignInEnabled()) {
            // Each missing key falls back to the default it had in a fresh start: false, false,
            // null, and gacEnabled stays true.
            if (savedInstanceState != null && savedInstanceState.containsKey(KEY_GAC_IS_RESOLVING)) {
                gacIsResolving = savedInstanceState.getBoolean(KEY_GAC_IS_RESOLVING);
            } else {
                gacIsResolving = false;
            }
            if (savedInstanceState != null && savedInstanceState.containsKey(KEY_GAC_SHOULD_RESOLVE)) {
                gacShouldResolve = savedInstanceState.getBoolean(KEY_GAC_SHOULD_RESOLVE);
            } else {
                gacShouldResolve = false;
            }
            if (savedInstanceState != null && savedInstanceState.containsKey(KEY_GAC_STATE)) {
                gacState = savedInstanceState.getString(KEY_GAC_STATE);
            } else {
                gacState = null;
            }
            if (savedInstanceState != null && savedInstanceState.containsKey(KEY_GAC_ENABLED)) {
                gacEnabled = savedInstanceState.getBoolean(KEY_GAC_ENABLED);
            }
        }

        Intent intent = getIntent();

        String action = intent.getAction();
        // ARG_URL is read only for this action; any other launch uses the intro screen.
        if (ACTION_ACTIVATE_URL.equals(action)) {
            startUrl = intent.getStringExtra(ARG_URL);
        }

        // The dialog is created before the first load, because every load method calls
        // progress.isShowing().
        progress = new MinimalProgressDialog(this);

        loginre = getResources().getString(R.string.net_bradalin_app_config_loginregexp);
        // This value is fixed in code, while loginre and loginrestart come from config.
        simobilre = "^https://login.operator.example/.*";
        loginrestart =  getResources().getString(R.string.net_bradalin_app_config_loginrestart);

        loginforce = getResources().getBoolean(R.bool.net_bradalin_app_config_loginforce);

        if (isGoogleSignInEnabled()) {
            // Asks Google for a server auth code for the configured server client id, with email
            // and profile scopes; loadGoogleWebView sends that code to the server.
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .requestScopes(new Scope("email"), new Scope("profile"))
                    .requestServerAuthCode(getResources().getString(R.string.net_bradalin_app_config_google_server_client_id))
                    .build();

            gac = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addScope(new Scope("profile"))
                    .addScope(new Scope("email"))
                    .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                    .build();
        }

        // Each start clears the WebView cookies, so an earlier web session is never reused.
        CookieManager.getInstance().removeAllCookie();

        // A start URL goes straight to the login client and skips the intro screen.
        if (startUrl != null) {
                prepareLoginWebView();
                loadLoginWebView(getResources().getBoolean(R.bool.net_bradalin_app_config_loginforce));
        } else {
            Intent command = new Intent(this, IntroActivity.class);
            startActivityForResult(command, REQ_INTRO_COMMAND);
        }
    }

    @Override
    public void onBackPressed() {
        // navigate back using the app UI
        if (web.getVisibility() == View.VISIBLE) {
            hideWebView();
        }

        Intent command = new Intent(this, IntroActivity.class);
        startActivityForResult(command, REQ_INTRO_COMMAND);
    }

    @Override
    public void onPause() {
        // Dismissing the dialog here means it is never left attached to a paused window.
        if (progress.isShowing()) {
            progress.dismiss();
        }

        // Any running LoginAsync is cancelled whenever the activity pauses, including when another
        // activity covers it.
        tasks.cancel();

        super.onPause();
    }

    /**
     * These codes mean Google sign-in cannot run on this device, so onConnectionFailed falls back
     * to password login instead of finishing.
     */
    private boolean isPermanentConnectionError(ConnectionResult result) {
        // IMPORTANT: If the error code is here, it means the connection to GAC cannot be established
        // on this device. In other words, using Google account for login cannot work on this device.
        int code = result.getErrorCode();
        return code == ConnectionResult.SERVICE_MISSING
            || code == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
            || code == ConnectionResult.SERVICE_DISABLED
            || code == ConnectionResult.SERVICE_INVALID
            || code == ConnectionResult.DEVELOPER_ERROR
            || code == ConnectionResult.API_UNAVAILABLE
            || code == ConnectionResult.SERVICE_UPDATING
            || code == ConnectionResult.SERVICE_MISSING_PERMISSION;
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // Resolve the failure by starting Activity for result REQ_GOOGLE_SIGN_IN to show
        // the sign-in prompt. Inner calls after that are disabled by gacIsResolving flag.
        if (!gacIsResolving && gacShouldResolve) {
            // Three outcomes: show a resolution prompt, fall back to password login on a permanent
            // error, or finish after a toast. When the resolve conditions are not met, the
            // activity simply hides the page and finishes.
            if (result.hasResolution()) {
                try {
                    // This shows the sign-in prompt.
                    result.startResolutionForResult(this, REQ_GOOGLE_SIGN_IN);
                    // Set only after the prompt started; if sending fails the flag stays false, so
                    // a later failure can try again.
                    gacIsResolving = true;
                } catch (IntentSender.SendIntentException e) {
                    // The intent was canceled before it was sent.
                    Log.w(TAG, "GAC: Failed to resolve connection result.", e);
                }
            } else if (isPermanentConnectionError(result)) {
                Log.w(TAG, "GAC: permanent connection error: " + result.getErrorCode());
                // No sign-in can be shown on this device.
                // Do not allow GAC for this app and continue with
                // password login.
                gacEnabled = false;
                // Continue with password login.
                loadLoginWebView(false);
                showWebView();
            } else {
                app.toastBg(this, R.string.error_authentication_failed);
                // Stop further connection attempts.
                gacShouldResolve = false;
                hideWebView();
                finish();
            }
        } else {
            hideWebView();
            finish();
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        // A successful connection ends the resolve cycle and drops the captured state.
        gacShouldResolve = false;
        gacState = null;
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // do nothing
    }

    /**
     * Carries the token and the Self profile from doWork to onSuccess.
     */
    private static class LoginResult {
        String token;
        Self info;

        public LoginResult(final String token, final Self info) {
            this.token = token;
            this.info = info;
        }
    }

    /**
     * Runs the code exchange away from the UI thread; onError and onSuccess reach the activity
     * through contextEx().
     */
    private static class LoginAsync extends BradalinContextTask<AuthenticateActivity, String, LoginResult> {
        public LoginAsync(AuthenticateActivity context) {
            super(context, context);
        }

        @Override
        protected LoginResult doWork(String... args) throws IOException, JsonException {
            // The only argument is the code that finishLogin read from the redirect URL.
            String code = args[0];
            ABradalinApp app = contextEx().app();
            // The profile is fetched only after a token is obtained; a null token throws, so
            // onError reports it like any other failure.
            String token = app.exchangeCodeForRefreshToken(code);
            if (token != null) {
                Self self = app.api().self().get();
                return new LoginResult(token, self);
            }
            // A missing token fails the login like any other error.
            throw new IOException("No token for the code.");
        }

        @Override
        protected void onError(Exception e) {
            Log.w(TAG, "Login failed.", e);

            // Reports a canceled result to AccountManager, hides the page and finishes, so a
            // failed exchange never leaves the activity open.
            AuthenticateActivity activity = contextEx();

            Intent result = new Intent();
            Bundle extras = new Bundle();
            extras.putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_CANCELED);
            extras.putString(AccountManager.KEY_ERROR_MESSAGE, activity.getResources().getString(R.string.error_authentication_failed));
            result.putExtras(extras);
            activity.setAccountAuthenticatorResult(extras);
            activity.setResult(RESULT_OK, result);
            activity.hideWebView();
            activity.finish();
        }

        @Override
        protected void onSuccess(LoginResult loginResult) {
            AuthenticateActivity activity = contextEx();

            Account account = null;
            AccountManager am = (AccountManager) activity.getSystemService(Context.ACCOUNT_SERVICE);
            // Reuses the first existing account of this type; a new one is created only when none
            // exists.
            Account[] accounts = am.getAccountsByType(activity.app.getAccountType());
            if (accounts.length > 0) {
                account = accounts[0];
            }
            if (account == null) {
                String email = loginResult.info.email;
                // An empty or null email falls back to the app name as the account name.
                if (email == null || email.length() == 0) {
                    email = activity.getResources().getString(R.string.app_name);
                }
                account = new Account(email, activity.app.getAccountType());
                am.addAccountExplicitly(account, null, null);
                // The Account used below is the one returned by app.getAccount(), not the local
                // object just added.
                account = activity.app.getAccount();
            }

            BradalinApp app = activity.app;

            final String lastId = app.prefs().getLoginAccountUserId();

            // User settings and media uploads are reset only when an earlier user id exists and
            // differs; a first login resets nothing.
            if (lastId != null) {
                if (!loginResult.info.id.equals(lastId)) {
                    Log.i(TAG, "Logging in as a new user " + loginResult.info.id + " (previously " + lastId + "): resetting user settings.");
                    app.resetUserSettings();
                    // remove media uploads from other users
                    app.resetMediaUploads();
                }
            }

            // Stores the id so the next login can be compared against this one.
            app.prefs().setLoginAccountUserId(loginResult.info.id);

            am.setUserData(account, ABradalinApp.AUTH_USER_EMAIL, loginResult.info.email);
            am.setUserData(account, ABradalinApp.AUTH_USER_ID, loginResult.info.id);
            // Joins the two name parts with one space, for example "Ana" and "Kos" give "Ana Kos".
            am.setUserData(account, ABradalinApp.AUTH_USER_NAME, loginResult.info.firstName + " " + loginResult.info.lastName);
            am.setAuthToken(account, ABradalinApp.AUTH_TOKEN_TYPE, loginResult.token);

            Intent result = new Intent();
            Bundle extras = new Bundle();
            // The token is put under both the standard AccountManager key and the app's own key.
            extras.putString(AccountManager.KEY_ACCOUNT_NAME, loginResult.info.email);
            extras.putString(AccountManager.KEY_ACCOUNT_TYPE, activity.app.getAccountType());
            extras.putString(AccountManager.KEY_AUTHTOKEN, loginResult.token);
            extras.putString(ABradalinApp.KEY_BRADALIN_AUTHTOKEN, loginResult.token);

            result.putExtras(extras);
            // Sets the authenticator result before finish(), so the AccountManager caller gets the
            // new account and token.
            activity.setAccountAuthenticatorResult(extras);
            activity.setResult(RESULT_OK, result);
            activity.finish();
        }
    }
}
