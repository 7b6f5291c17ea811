/*
 * Decides where the app starts. An https signup-activation link on the configured host, arriving
 * as a VIEW intent, is passed to AuthenticateActivity. Otherwise a background task checks that the
 * server is reachable and fetches the current user. If that succeeds, or fails only on IO,
 * BrowserActivity opens and this screen closes. If the server answers unauthorized, the app's auth
 * request runs on a separate thread, and the start is retried on the main thread once it succeeds.
 */
package net.bradalin.android.app.account;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.app.browser.BrowserActivity;
import net.bradalin.android.foundation.ui.MinimalProgressDialog;
import net.bradalin.android.foundation.util.ApiErrors;
import net.bradalin.android.foundation.util.ConnectivityChecker;
import net.bradalin.android.foundation.util.BradalinActivity;
import net.bradalin.android.foundation.util.BradalinContextTask;
import net.bradalin.api.rest.v2.data.Self;
import net.bradalin.app.R;

public class LoginActivity extends BradalinActivity<BradalinApp> {
    private static final String TAG = LoginActivity.class.getName();
    MinimalProgressDialog progress;

    Handler handler;
    /**
     * Set in onCreate only for a matching activation link. It is cleared once onResume forwards
     * it, so any later resume runs the normal start task instead of opening activation again.
     */
    String activationUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        progress = new MinimalProgressDialog(this);

        setContentView(R.layout.activity_login);
        handler = new Handler();

        Intent intent = getIntent();
        String action = intent.getAction();
        Uri uri = intent.getData();

        activationUrl = null;

        // All three parts must match: the scheme exactly "https", the host equal to the configured
        // signup host, and a path beginning with "/signup/activate". An http link, or a path such
        // as "/signup/other", leaves activationUrl null.
        if (Intent.ACTION_VIEW.equals(action) && uri != null && uri.getScheme().equals("https")
                && uri.getHost().equals(getResources().getString(R.string.net_bradalin_app_config_signup_link_host))
                && uri.getPath().startsWith("/signup/activate")) {

            this.activationUrl = uri.toString();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Every resume without a pending link starts a fresh StartTask, including the return from
        // AuthenticateActivity or from the auth screen.
        if (this.activationUrl == null) {
            startBradalinApp();

        } else {
            Intent intent = new Intent(this, AuthenticateActivity.class);
            intent.setAction(AuthenticateActivity.ACTION_ACTIVATE_URL);
            intent.putExtra(AuthenticateActivity.ARG_URL, this.activationUrl);
            this.startActivity(intent);
            this.activationUrl = null;
        }
    }

    private void startBradalinApp() {
        tasks().add(new StartTask(this)).execute();
    }

    @Override
    public void onPause() {
        // Dismissed here so the progress dialog is not left attached to a window that is leaving
        // the foreground.
        if(progress.isShowing()) {
            progress.dismiss();
        }

        super.onPause();
    }

    private static class StartTask extends BradalinContextTask<LoginActivity, Void, Self> {

        public StartTask(LoginActivity context) {
            super(context, context);

            this.showProgress = false;
        }

        @Override
        protected Self doWork(Void... args) throws Exception {
            LoginActivity activity = contextEx();
            // check for a valid http(s) endpoint,
            // may throw if not valid
            if(!ConnectivityChecker.checkHttpEndpoint(activity.app().getServer())) {
                throw new IOException("Server unreachable");
            }

            return activity.app().api().self().get();
        }

        @Override
        protected void onSuccess(Self result) {
            LoginActivity activity = contextEx();
            activity.startActivity(new Intent(activity, BrowserActivity.class));
            activity.finish();
        }

        @Override
        protected void onError(Exception exception) {
            final LoginActivity activity = contextEx();

            // An IO failure is no reason to stop: the browser opens anyway in offline mode.
            if (ApiErrors.cause(exception) == ApiErrors.IO) {
                Log.i(TAG, "IO error: going to offline mode.");

                activity.startActivity(new Intent(activity, BrowserActivity.class));
                activity.finish();

            } else if (ApiErrors.cause(exception) == ApiErrors.UNAUTHORIZED) {
                Log.i(TAG, "Unauthorized: need to authenticate.");

                // authRequest is called off the main thread. Its success path is posted to the
                // handler created in onCreate, so startBradalinApp and the task it starts begin on
                // the main thread again.
                new Thread() {
                    @Override
                    public void run() {
                        if (activity.app().authRequest(activity)) {
                            // success
                            activity.handler.post(new Runnable() {

                                @Override
                                public void run() {
                                    activity.startBradalinApp();
                                }

                            });

                        } else {
                            // user quit auth activity
                            activity.finish();
                        }
                    }
                }.start();

            } else {
                // Any failure that is neither IO nor unauthorized ends with a generic error toast
                // and closes the screen.
                activity.app().toast(activity, R.string.error_unknown);
                activity.finish();
            }
        }

    }

}
