/*
 * Android service that hands AccountManager the binder of one AccountAuthenticator, created in
 * onCreate so it exists before any onBind call.
 */
package net.bradalin.android.app.account;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Binds AccountManager to the app's AccountAuthenticator (res/xml/authenticator.xml).
 */
public class AccountAuthenticatorService extends Service {
    private AccountAuthenticator authenticator;

    @Override
    public void onCreate() {
        super.onCreate();
        authenticator = new AccountAuthenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return authenticator.getIBinder();
    }
}
