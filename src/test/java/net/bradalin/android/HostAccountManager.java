/*
 * Replaces AccountManager's addAccount and getAuthToken in Robolectric tests. Each call builds a
 * Future, posts the authenticator call to the main looper and returns at once. The authenticator's
 * reply either completes the Future directly, or, when it holds an intent and an activity was
 * given, starts that intent carrying a second response object. The started screen later completes
 * the Future through that object. The main looper must run before any Future can finish.
 */
package net.bradalin.android;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;

import net.bradalin.android.app.account.AccountAuthenticatorService;

/**
 * The device's AccountManager service as Android runs it, which Robolectric's AccountManager
 * fakes: adding an account and getting a token go to the app's authenticator (its bound service),
 * and an intent it answers with is started from the caller's activity, whose result completes the
 * call. Accounts and tokens stay in Robolectric's store.
 */
@Implements(AccountManager.class)
public class HostAccountManager extends ShadowAccountManager {
    /**
     * One call into the bound authenticator, given the response object it must answer on.
     */
    interface Call {
        void run(IAccountAuthenticator authenticator, IAccountAuthenticatorResponse response) throws Exception;
    }

    /**
     * Completed from either response object; the first completion wins and later ones are ignored,
     * as CompletableFuture does.
     */
    private static class Future extends CompletableFuture<Bundle> implements AccountManagerFuture<Bundle> {
        @Override
        public Bundle getResult() throws AuthenticatorException {
            try {
                // A failure from onError or from the binding step arrives as an ExecutionException
                // and is rethrown wrapped in AuthenticatorException.
                return get();
            } catch (InterruptedException | ExecutionException e) {
                throw new AuthenticatorException(e);
            }
        }

        @Override
        public Bundle getResult(long timeout, TimeUnit unit) throws AuthenticatorException {
            // Goes through the untimed path, so its errors are wrapped the same way.
            return getResult();
        }
    }

    private AccountManagerFuture<Bundle> viaAuthenticator(final Activity activity, Call call) {
        final Future future = new Future();
        // Handed to the started screen inside the intent; that screen's outcome lands here and
        // ends the call.
        final AccountAuthenticatorResponse caller = new AccountAuthenticatorResponse(new IAccountAuthenticatorResponse.Stub() {
            @Override
            public void onResult(Bundle value) {
                future.complete(value);
            }

            @Override
            public void onRequestContinued() {
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                future.completeExceptionally(new AuthenticatorException(errorMessage));
            }
        });
        IAccountAuthenticatorResponse response = new IAccountAuthenticatorResponse.Stub() {
            @Override
            public void onResult(Bundle value) {
                // An intent in the reply means the authenticator wants a screen shown. Without an
                // activity to start it from, the bundle holding the intent is itself the result,
                // left for the caller to handle.
                final Intent intent = value.getParcelable(AccountManager.KEY_INTENT);
                if (intent != null && activity != null) {
                    // The started screen reads this extra and reports to caller, not to response.
                    intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, caller);
                    activity.startActivity(intent);
                } else {
                    future.complete(value);
                }
            }

            @Override
            public void onRequestContinued() {
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                future.completeExceptionally(new AuthenticatorException(errorMessage));
            }
        };
        // The system binds the authenticator's service and calls it from its own thread; here the
        // main thread, where Robolectric runs services.
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                // The system service calls the authenticator, with the permission the app lacks.
                Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
                // A new service is set up on every call, and its binder is wrapped as the
                // interface the system would use.
                IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(
                        Robolectric.setupService(AccountAuthenticatorService.class).onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)));
                call.run(authenticator, response);
            } catch (Exception e) {
                // Errors from binding or from the call end the Future instead of escaping the
                // posted task.
                future.completeExceptionally(e);
            }
        });
        // Returned before the posted work has run.
        return future;
    }

    @Implementation
    @Override
    protected AccountManagerFuture<Bundle> addAccount(String accountType, String authTokenType, String[] requiredFeatures,
                                                      Bundle options, Activity activity, AccountManagerCallback<Bundle> callback, Handler handler) {
        // activity decides whether an intent in the reply is started or handed back in the result.
        return viaAuthenticator(activity, (authenticator, response) ->
                authenticator.addAccount(response, accountType, authTokenType, requiredFeatures, options));
    }

    @Implementation
    @Override
    protected AccountManagerFuture<Bundle> getAuthToken(Account account, String authTokenType, Bundle options, Activity activity,
                                                        AccountManagerCallback<Bundle> callback, Handler handler) {
        // Same route as addAccount, with getAuthToken as the call.
        return viaAuthenticator(activity, (authenticator, response) ->
                authenticator.getAuthToken(response, account, authTokenType, options));
    }
}
