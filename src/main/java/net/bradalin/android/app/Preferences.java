/*
 * Typed getters and setters over a SharedPreferences store supplied by the parent class as prefs,
 * with edit() for writes; every write is committed with apply(). View-mode and sort keys are built
 * per location from a prefix plus the location with trailing slashes removed, so "/a" and "/a/"
 * share one setting. The recently-shared list is kept as one ';'-separated string, newest first
 * and capped at MAX_RECENTLY_SHARED. The obsolete user keys can be read and then cleared together
 * with resetObsoleteUserData, and reset() wipes the whole store.
 */
package net.bradalin.android.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class Preferences extends net.bradalin.android.foundation.app.Preferences {
    private final static String TAG = Preferences.class.getCanonicalName();

    // Media upload.
    public static final String PREF_MEDIA_BACKUP_ENABLED = "media.backup.enabled";
    public static final String PREF_MEDIA_UPLOAD_BASE = "media.upload.base";
    public static final String PREF_MEDIA_UPLOAD_PATH = "media.upload.path";
    public static final String PREF_MEDIA_UPLOAD_ENABLED = "media.upload.enabled";
    public static final String PREF_MEDIA_UPLOAD_WIFI = "media.upload.wifi";
    public static final String PREF_MEDIA_UPLOAD_TYPES_IMAGE = "media.upload.types.image";
    public static final String PREF_MEDIA_UPLOAD_TYPES_VIDEO = "media.upload.types.video";
    public static final String PREF_MEDIA_UPLOAD_EXCLUDE_BUCKETS = "media.upload.exclude.buckets";
    /**
     * Holds the millisecond time of the last call to setMediaUploadExcludeBuckets, written in the
     * same edit as the set itself.
     */
    public static final String PREF_MEDIA_UPLOAD_EXCLUDE_BUCKETS_TS = "media.upload.exclude.buckets.ts";

    // Security.
    public static final String PREF_SECURITY_DL_PASSWORD = "security.password.dl";
    public static final String PREF_SECURITY_UL_PASSWORD = "security.password.ul";

    // Misc.
    public static final String PREF_POWER_USER = "power.user";
    public static final String PREF_FIRST_TIMER = "misc.first_timer";
    public static final String PREF_BOOKMARKS_OPEN = "misc.bookmarks_open";
    public static final String PREF_VIEW_MODE_PREFIX = "view.mode.";
    public static final String PREF_SORT_ATTRIBUTE_PREFIX = "sort.attribute.";
    public static final String PREF_OFFLINE_SYNC_WIFI = "offline.sync.wifi";
    public static final String RECENTLY_SHARED_VIA = "recently_shared_via";

    // Internal.
    public static final String ICONS_VERSION = "icons.version";
    public static final String PREF_MEDIA_AUTOUPLOAD_LAST = "media.autoupload.last";
    public static final String OBSOLETE_PREF_USER_NAME = "user.name";
    public static final String OBSOLETE_PREF_USER_EMAIL = "user.email";
    public static final String OBSOLETE_PREF_USER_ID = "user.id";
    public static final String LOGIN_ACCOUNT_USER_ID = "account.user_id";

    // View modes.
    public static final String VIEW_MODE_LIST = "list";
    public static final String VIEW_MODE_GALLERY = "gallery";

    /**
     * Cap on the recently-shared list, counting the newest entry.
     */
    private static final int MAX_RECENTLY_SHARED = 5;

    public String getObsoleteUserEmail() {
        return prefs.getString(OBSOLETE_PREF_USER_EMAIL, "");
    }

    public String getObsoleteUserId() {
        return prefs.getString(OBSOLETE_PREF_USER_ID, "");
    }

    public String getObsoleteUserName() {
        return prefs.getString(OBSOLETE_PREF_USER_NAME, "");
    }

    /**
     * All three keys are removed in one edit, so they disappear together.
     */
    public void resetObsoleteUserData() {
        prefs
                .edit()
                .remove(OBSOLETE_PREF_USER_EMAIL)
                .remove(OBSOLETE_PREF_USER_ID)
                .remove(OBSOLETE_PREF_USER_NAME)
                .apply();
    }

    public Preferences(Context context, SharedPreferences.OnSharedPreferenceChangeListener listener) {
        super(context, listener);
    }

    public void setMediaBackupEnabled(boolean enabled) {
        edit().putBoolean(PREF_MEDIA_BACKUP_ENABLED, enabled).apply();
    }

    public boolean isMediaBackupEnabled() {
        return prefs.getBoolean(PREF_MEDIA_BACKUP_ENABLED, false);
    }

    public void setSecurityDlPassword(boolean enabled) {
        edit().putBoolean(PREF_SECURITY_DL_PASSWORD, enabled).apply();
    }

    public boolean isSecurityDlPassword() {
        return prefs.getBoolean(PREF_SECURITY_DL_PASSWORD, false);
    }

    public void setSecurityUlPassword(boolean enabled) {
        edit().putBoolean(PREF_SECURITY_UL_PASSWORD, enabled).apply();
    }

    public boolean isSecurityUlPassword() {
        return prefs.getBoolean(PREF_SECURITY_UL_PASSWORD, false);
    }

    public String getMediaUploadMount() {
        // Reads the "base" key; null until setMediaUploadDestination has run.
        return prefs.getString(PREF_MEDIA_UPLOAD_BASE, null);
    }

    public String getMediaUploadPath() {
        return prefs.getString(PREF_MEDIA_UPLOAD_PATH, null);
    }

    public void setMediaUploadDestination(String mount, String path) {
        // Mount and path are written in one edit so they stay paired.
        edit().putString(PREF_MEDIA_UPLOAD_BASE, mount).putString(PREF_MEDIA_UPLOAD_PATH, path).apply();
    }

    public boolean isMediaUploadEnabled() {
        return prefs.getBoolean(PREF_MEDIA_UPLOAD_ENABLED, false);
    }

    public void setMediaUploadEnabled(boolean enabled) {
        edit().putBoolean(PREF_MEDIA_UPLOAD_ENABLED, enabled).apply();
    }

    public boolean isMediaUploadWifiOnly() {
        // Unlike the offline-sync flag, which defaults to false, media upload is Wi-Fi only unless
        // turned off.
        return prefs.getBoolean(PREF_MEDIA_UPLOAD_WIFI, true);
    }

    public void setMediaUploadWifiOnly(boolean enabled) {
        edit().putBoolean(PREF_MEDIA_UPLOAD_WIFI, enabled).apply();
    }

    public boolean isOfflineSyncWifiOnly() {
        return prefs.getBoolean(PREF_OFFLINE_SYNC_WIFI, false);
    }

    public void setOfflineSyncWifiOnly(boolean enabled) {
        edit().putBoolean(PREF_OFFLINE_SYNC_WIFI, enabled).apply();
    }

    public boolean isMediaUploadImagesEnabled() {
        return prefs.getBoolean(PREF_MEDIA_UPLOAD_TYPES_IMAGE, true);
    }

    public void setMediaUploadImagesEnabled(boolean enabled) {
        edit().putBoolean(PREF_MEDIA_UPLOAD_TYPES_IMAGE, enabled).apply();
    }

    public boolean isMediaUploadVideosEnabled() {
        return prefs.getBoolean(PREF_MEDIA_UPLOAD_TYPES_VIDEO, true);
    }

    public void setMediaUploadVideosEnabled(boolean enabled) {
        edit().putBoolean(PREF_MEDIA_UPLOAD_TYPES_VIDEO, enabled).apply();
    }

    public boolean isPowerUser() {
        return prefs.getBoolean(PREF_POWER_USER, false);
    }

    public void setPowerUser(boolean isPowerUser) {
        edit().putBoolean(PREF_POWER_USER, isPowerUser).apply();
    }

    /**
     * Removes any run of trailing slashes but keeps a lone "/": "/a/b//" becomes "/a/b", "/" stays
     * "/", and "" stays "".
     */
    private String stripTrailingSlashes(String path) {
        while (path.length() > 1 && path.endsWith("/"))
            path = path.substring(0, path.length() - 1);
        return path;
    }

    public String getViewModeKeyFromLocation(String location) {
        return PREF_VIEW_MODE_PREFIX + stripTrailingSlashes(location);
    }

    public String getViewMode(String location, String defaultValue) {
        return prefs.getString(getViewModeKeyFromLocation(location), defaultValue);
    }

    public void setViewMode(String location, String mode) {
        edit().putString(getViewModeKeyFromLocation(location), mode).apply();
    }

    public String getSortKeyFromLocation(String location) {
        return PREF_SORT_ATTRIBUTE_PREFIX + stripTrailingSlashes(location);
    }

    public String getFileComparatorDescription(String location) {
        return prefs.getString(getSortKeyFromLocation(location), null);
    }

    /**
     * A positive direction gives a "+" prefix and zero or negative gives "-", so "name" with
     * direction 1 is stored and returned as "+name"; getFileComparatorDescription returns that
     * signed string, or null if unset.
     */
    public String setFileComparatorDescription(String location, String description, int direction) {
        String desc = (direction > 0 ? "+" : "-") + description;
        edit().putString(getSortKeyFromLocation(location), desc).apply();
        return desc;
    }

    public boolean isFirstTimer() {
        // Defaults to true until something stores false.
        return prefs.getBoolean(PREF_FIRST_TIMER, true);
    }

    public void setFirstTimer(boolean value) {
        prefs.edit().putBoolean(PREF_FIRST_TIMER, value).apply();
    }

    public boolean isBookmarksOpen() {
        return prefs.getBoolean(PREF_BOOKMARKS_OPEN, false);
    }

    public void setBookmarksOpen(boolean value) {
        prefs.edit().putBoolean(PREF_BOOKMARKS_OPEN, value).apply();
    }

    public int getIconsVersion() {
        return prefs.getInt(ICONS_VERSION, 0);
    }

    public void setIconsVersion(int version) {
        prefs.edit().putInt(ICONS_VERSION, version).apply();
    }

    public void setMediaAutouploadLast(long last) {
        prefs.edit().putLong(PREF_MEDIA_AUTOUPLOAD_LAST, last).apply();
    }

    public long getMediaAutouploadLast() {
        return prefs.getLong(PREF_MEDIA_AUTOUPLOAD_LAST, 0L);
    }

    public Set<String> getMediaUploadExcludeBuckets() {
        // An empty HashSet is returned when no set has been stored.
        return prefs.getStringSet(PREF_MEDIA_UPLOAD_EXCLUDE_BUCKETS, new HashSet<String>());
    }

    public void setMediaUploadExcludeBuckets(Set<String> mediaUploadExcludeBuckets) {
        // The timestamp is in milliseconds from Date.getTime and is set whenever the set is
        // written, even if the contents are unchanged.
        prefs.edit().putStringSet(Preferences.PREF_MEDIA_UPLOAD_EXCLUDE_BUCKETS, mediaUploadExcludeBuckets).putLong(Preferences.PREF_MEDIA_UPLOAD_EXCLUDE_BUCKETS_TS, new Date().getTime()).apply();
    }

    public long getMediaUploadExcludeBucketsTimestamp() {
        return prefs.getLong(Preferences.PREF_MEDIA_UPLOAD_EXCLUDE_BUCKETS_TS, 0L);
    }

    /**
     * Rebuilds the list with packageName first, then the old entries in order, skipping the old
     * copy of packageName. For example, old "a;b;c;d;e" plus "c" gives "c;a;b;d;e", and plus "f"
     * gives "f;a;b;c;d", dropping "e".
     */
    public void addRecentlySharedVia(String packageName) {
        String[] packageNames = getRecentlySharedVia();

        StringBuilder newPackageNames = new StringBuilder();

        newPackageNames.append(packageName);

        int count = 1;

        for (String pn : packageNames) {
            if (pn.equals(packageName))
                continue;

            // Once five names are in the list, later entries are skipped; count keeps rising but
            // no longer changes anything.
            if (count + 1 > MAX_RECENTLY_SHARED) {
                count++;
            } else {
                newPackageNames.append(";");
                newPackageNames.append(pn);
                count++;
            }
        }

        prefs
            .edit()
            .putString(RECENTLY_SHARED_VIA, newPackageNames.toString())
            .apply();
    }

    /**
     * Returns an empty array when nothing has been stored.
     */
    public String[] getRecentlySharedVia() {
        String newPackageNames = prefs.getString(RECENTLY_SHARED_VIA, null);

        String[] packageNames;

        if (newPackageNames != null) {
            packageNames = newPackageNames.split(";");
        } else {
            packageNames = new String[0];
        }

        return packageNames;
    }

    public String getLoginAccountUserId() {
        // Null until setLoginAccountUserId has stored a value.
        return prefs.getString(LOGIN_ACCOUNT_USER_ID, null);
    }

    public void setLoginAccountUserId(String loginAccountUserId) {
        prefs
            .edit()
            .putString(LOGIN_ACCOUNT_USER_ID, loginAccountUserId)
            .apply();
    }

    /**
     * Clears every key in the underlying store, including the obsolete user keys and the
     * recently-shared list.
     */
    public void reset() {
        prefs.edit().clear().apply();
    }
}
