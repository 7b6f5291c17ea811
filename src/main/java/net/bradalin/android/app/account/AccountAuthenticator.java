/*
 * Serves AccountManager requests for the app's accounts. Adding an account, updating credentials
 * and getting a token when none is stored all return the same sign-in Intent for
 * AuthenticateActivity, and that Intent carries the caller's response object. A stored token is
 * returned straight away in a result Bundle. Feature queries always answer false, and property
 * editing is refused.
 */
package net.bradalin.android.app.account;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import net.bradalin.android.foundation.app.ABradalinApp;

/**
 * The app's account type for AccountManager: a stored token is handed out as it is; without one,
 * adding an account or getting a token goes through sign-in in AuthenticateActivity.
 */
public class AccountAuthenticator extends AbstractAccountAuthenticator {
    private final Context context;

    public AccountAuthenticator(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Builds the result AccountManager expects when the user must act: a Bundle whose KEY_INTENT
     * is the sign-in Activity, with the response attached so that Activity can deliver the outcome
     * back to the caller.
     */
    private Bundle signIn(AccountAuthenticatorResponse response) {
        Intent intent = new Intent(context, AuthenticateActivity.class);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        Bundle result = new Bundle();
        result.putParcelable(AccountManager.KEY_INTENT, intent);
        return result;
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
                             String[] requiredFeatures, Bundle options) {
        return signIn(response);
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
        // The token is looked up under ABradalinApp.AUTH_TOKEN_TYPE whatever authTokenType the
        // caller asked for; peekAuthToken only reads the stored value and does not sign in.
        String token = AccountManager.get(context).peekAuthToken(account, ABradalinApp.AUTH_TOKEN_TYPE);

        if (token == null) {
            return signIn(response);
        }

        Bundle result = new Bundle();
        result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
        result.putString(AccountManager.KEY_AUTHTOKEN, token);
        return result;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        return authTokenType;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        return null;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
        return signIn(response);
    }

    /**
     * Answers false for any feature list, so a lookup that requires features matches no account of
     * this type.
     */
    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
        Bundle result = new Bundle();
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }
}
