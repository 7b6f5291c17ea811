/*
 * Wraps the app's default SharedPreferences with typed getters and setters for base URL, language,
 * app name and a legacy refresh token. Getters fall back to resource defaults when a key is
 * absent, and setters write with apply, so changes are visible in memory at once and reach disk
 * asynchronously.
 */
package net.bradalin.android.foundation.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import net.bradalin.android.foundation.R;

public class Preferences {
    protected Context ctx;
    protected SharedPreferences prefs;

    /**
     * A non-null listener is registered immediately; null skips registration.
     */
    public Preferences(Context ctx, SharedPreferences.OnSharedPreferenceChangeListener prefsListener) {
        this.ctx = ctx;
        prefs = PreferenceManager.getDefaultSharedPreferences(ctx);

        if (prefsListener != null) {
            registerListener(prefsListener);
        }
    }

    public void registerListener(SharedPreferences.OnSharedPreferenceChangeListener prefsListener) {
        prefs.registerOnSharedPreferenceChangeListener(prefsListener);
    }

    public void unregisterListener(SharedPreferences.OnSharedPreferenceChangeListener prefsListener) {
        prefs.unregisterOnSharedPreferenceChangeListener(prefsListener);
    }

    public SharedPreferences.Editor edit() {
        return prefs.edit();
    }

    public SharedPreferences get() {
        return prefs;
    }

    public static final String PREF_BASE_URL = "baseUrl";
    public static final String PREF_LANGUAGE = "language";
    public static final String PREF_REFRESH_TOKEN = "refresh_token";
    public static final String PREF_APP_NAME = "app.name";

    public String getBaseUrl() {
        // Absent key yields the API base URL from resources, so a reset means removing the key,
        // not storing an empty string.
        return prefs.getString(PREF_BASE_URL, ctx.getResources().getString(R.string.net_bradalin_app_config_api_base_url));
    }

    public void setBaseUrl(String baseUrl) {
        edit().putString(PREF_BASE_URL, baseUrl).apply();
    }

    // Legacy OAuth token

    public String getLegacyOAuthToken() {
        // Null when no legacy token was stored.
        return prefs.getString(PREF_REFRESH_TOKEN, null);
    }

    public void clearLegacyOAuthToken() {
        edit().remove(PREF_REFRESH_TOKEN).apply();
    }

    public String getLanguage() {
        // Empty string when no language is set.
        return prefs.getString(PREF_LANGUAGE, "");
    }

    public String getAppName() {
        return prefs.getString(PREF_APP_NAME, ctx.getResources().getString(R.string.app_name));
    }

    public void setAppName(String appName) {
        edit().putString(PREF_APP_NAME, appName).apply();
    }

    /**
     * Removing the key makes getAppName return the app_name resource again.
     */
    public void resetAppName() {
        edit().remove(PREF_APP_NAME).apply();
    }
}
