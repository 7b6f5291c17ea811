/*
 * App-wide object that sets up the upload database, icon cache, preferences and media-upload
 * machinery in onCreate, then starts or stops media watching as preferences change. Media uploads
 * are queued by addMediaUpload, read by workers through getNextMediaUpload, and closed by
 * finishMediaUpload, which UploadReceiver calls when a local change broadcast reports a file in
 * the configured upload folder. Queue changes are announced through broadcastAggregated, which
 * sends each distinct pending action once after a one-second window. Connectivity, the wifi-only
 * preferences and storage permission decide whether constrained uploads may run.
 */
package net.bradalin.android.app;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.bradalin.android.app.BradalinDB.UploadEntry;
import net.bradalin.android.app.browser.BrowserActivity;
import net.bradalin.android.app.files.FilesProvider.FFile;
import net.bradalin.android.app.media.LegacyMediaObserver;
import net.bradalin.android.app.media.MediaBackupWorker;
import net.bradalin.android.app.media.MediaScanRecentWorker;
import net.bradalin.android.app.media.MediaUploadWorker;
import net.bradalin.android.app.media.MediaWatchWorker;
import net.bradalin.android.app.saf.DocumentCache;
import net.bradalin.android.app.share.ShareFromActivity;
import net.bradalin.android.app.util.ConnectivityReceiver;
import net.bradalin.android.app.util.BradalinFileIconCache;
import net.bradalin.android.app.util.MediaUploadProxyActivity;
import net.bradalin.android.app.util.ProfilePicture;
import net.bradalin.android.foundation.app.ABradalinApp;
import net.bradalin.android.foundation.util.AndroidCompatibility;
import net.bradalin.android.foundation.util.ChangeMonitor;
import net.bradalin.android.foundation.util.PathUtils;
import net.bradalin.app.R;

public class BradalinApp extends ABradalinApp implements OnSharedPreferenceChangeListener {
    private static final String TAG = BradalinApp.class.getName();

    /**
     * The value is the class name plus a suffix, so it is unique to this app. It is sent through
     * broadcastAggregated whenever the upload queue changes.
     */
    public static final String ACTION_MEDIA_UPLOAD = BradalinApp.class.getName() + ".ACTION_MEDIA_UPLOAD";

    /**
     * Registered with LocalBroadcastManager in onCreate for the change and cancel actions.
     */
    UploadReceiver uploadReceiver;

    protected List<FFile> galleryFiles;

    public void setGalleryFiles(List<FFile> galleryFiles) {
        this.galleryFiles = galleryFiles;
    }

    public List<FFile> getGalleryFiles() {
        return this.galleryFiles;
    }

    protected Set<FFile> selectedFiles;

    public void setSelectedFiles(Set<FFile> selectedFiles) {
        this.selectedFiles = selectedFiles;
    }

    /**
     * One-shot handoff: returns the stored set and clears the field, so a second call returns null
     * until setSelectedFiles is called again.
     */
    public Set<FFile> getSelectedFiles() {
        Set<FFile> selectedFiles = this.selectedFiles;
        this.selectedFiles = null;
        return selectedFiles;
    }

    protected BradalinDB bradalinDb;

    protected BradalinFileIconCache iconCache;

    public BradalinFileIconCache icons() {
        return iconCache;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The database is opened before the media watcher can start below. Every upload method in
        // this class goes through bradalinDb, so they can only be used after onCreate has run.
        bradalinDb = new BradalinDB(this);
        bradalinDb.open();

        iconCache = new BradalinFileIconCache(this);

        if (prefs().isMediaUploadEnabled()) {
            startMediaWatcher();
        }

        // The receiver is only held by this local variable, so it stays registered without any
        // field referencing it.
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        ConnectivityReceiver connectReceiver = new ConnectivityReceiver();
        registerReceiver(connectReceiver, intentFilter);

        Preferences prefs = prefs();

        // One-time move of user data from old preference fields into account manager user data.
        // The old fields are reset only when an account exists, so without an account the
        // migration runs again on every start.
        if (prefs.getObsoleteUserEmail().length() > 0) {
            Log.i(TAG, "Migrating user data to account manager.");
            AccountManager accountManager = (AccountManager) getSystemService(Context.ACCOUNT_SERVICE);
            Account account = getAccount();
            if (account != null) {
                accountManager.setUserData(account, AUTH_USER_EMAIL, prefs.getObsoleteUserEmail());
                accountManager.setUserData(account, AUTH_USER_ID, prefs.getObsoleteUserId());
                accountManager.setUserData(account, AUTH_USER_NAME, prefs.getObsoleteUserName());
                prefs.resetObsoleteUserData();
            }
        }

        // An id that is null or empty leaves the preference unset, so the lookup is retried on the
        // next start.
        if (prefs.getLoginAccountUserId() == null) {
            Log.i(TAG, "Login account user ID is not set. Attempting to set it.");
            String userId = getAccountUserId();
            if (userId != null && userId.length() > 0) {
                Log.i(TAG, "Setting login account user ID to " + userId);
                prefs.setLoginAccountUserId(userId);
            } else {
                Log.i(TAG, "No login account user ID is present.");
            }
        }

        // From here on, changes to the media upload keys reach onSharedPreferenceChanged.
        prefs.registerListener(this);

        uploadReceiver = new UploadReceiver();
        IntentFilter uploadIntentFilter = new IntentFilter();
        uploadIntentFilter.addAction(ChangeMonitor.ACTION_CHANGE_BROADCAST);
        uploadIntentFilter.addAction(ChangeMonitor.ACTION_CANCEL_BROADCAST);
        LocalBroadcastManager.getInstance(this).registerReceiver(uploadReceiver, uploadIntentFilter);

        // A stored value of 0 means no upload time was ever recorded.
        if (prefs.getMediaAutouploadLast() == 0) {
            // first run: hold off automatic upload for five minutes
            prefs.setMediaAutouploadLast((new Date()).getTime() + 300000L);
        }

        // From Q onward, a missing read permission sends the user to the permission proxy instead
        // of scanning. Below Q the recent scan starts without checking.
        if (prefs.isMediaUploadEnabled()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // we must have Manifest.permission.READ_EXTERNAL_STORAGE already
                // we cannot access files without it
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    MediaUploadProxyActivity.requestPermissionsForMediaUpload(this);
                } else {
                    MediaScanRecentWorker.start(this);
                }
            } else {
                MediaScanRecentWorker.start(this);
            }
        }
    }

    public void resetUserSettings() {
        prefs().reset();
    }

    /**
     * Returns true only when there is an active network and it reports itself connected.
     */
    public boolean hasConnection() {
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo info = connMgr.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return false;
        }

        return true;
    }

    @Override
    protected net.bradalin.android.foundation.app.Preferences createPrefs() {
        return new Preferences(this, null);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
        if (key == null) {
            return;
        }

        if (key.equals("media.upload.enabled")) {
            if (prefs().isMediaUploadEnabled()) {
                startMediaWatcher();
                MediaUploadWorker.start(this);
            } else {
                stopMediaWatcher();
            }
        } else if (key.equals("media.upload.wifi")) {
            if (!prefs().isMediaUploadWifiOnly()) {
                MediaUploadWorker.start(this);
            }
        }
    }

    /**
     * Checks run in order: read permission, then an active connected network, then the wifi-only
     * rule. For example, wifi-only on while on mobile data gives false. Wifi-only off accepts any
     * connected network.
     */
    public boolean isMediaUploadAllowed() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            Log.w(TAG, "No permissions to access media.");
            return false;
        }

        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo info = connMgr.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return false;
        }

        return !prefs().isMediaUploadWifiOnly() || (info.getType() == ConnectivityManager.TYPE_WIFI);
    }

    /**
     * Same network rules as isMediaUploadAllowed but without the permission check, using the
     * offline-sync wifi-only preference.
     */
    public boolean isOfflineSyncAllowed() {
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo info = connMgr.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return false;
        }

        return !prefs().isOfflineSyncWifiOnly() || (info.getType() == ConnectivityManager.TYPE_WIFI);
    }

    /**
     * Used only below Nougat. Both start and stop access it under synchronized(this), so repeated
     * starts create at most one observer and repeated stops are harmless.
     */
    private LegacyMediaObserver legacyObserver = null;

    /**
     * Below N an in-process observer watches media. From N onward the work is handed to
     * MediaWatchWorker.
     */
    public void startMediaWatcher() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            Log.i(TAG, "Starting pre-Nougat media upload service.");

            synchronized (this) {
                if (legacyObserver == null) {
                    legacyObserver = new LegacyMediaObserver(this);
                    legacyObserver.start();
                }
            }
        } else {
            Log.i(TAG, "Starting Nougat-and-up media upload service.");

            MediaWatchWorker.start(this);
        }
    }

    public void stopMediaWatcher() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            Log.i(TAG, "Stopping pre-Nougat media upload service.");

            synchronized (this) {
                if (legacyObserver != null) {
                    legacyObserver.stop();
                    legacyObserver = null;
                }
            }
        } else {
            Log.i(TAG, "Stopping Nougat-and-up media upload service.");

            MediaWatchWorker.stop(this);
        }
    }

    public void startMediaBackupTask() {
        MediaBackupWorker.start(this);
    }

    /**
     * Actions waiting to be sent. Set semantics collapse repeats. The thread field below is
     * non-null while a flush thread is pending, and both are only touched while holding this set's
     * monitor.
     */
    private final HashSet<String> broadcastAggregation = new HashSet<>();
    private Thread broadcastAggregator = null;

    /**
     * The first call starts a flush thread. That thread's wait(1000) releases the monitor, so
     * later calls can add actions during that second. It then sends each pending action once,
     * clears the set and nulls the thread field, so the next call starts a new window. For
     * example, three ACTION_MEDIA_UPLOAD calls within a second produce one broadcast. An interrupt
     * only ends the wait early.
     */
    public void broadcastAggregated(final String action) {
        synchronized (broadcastAggregation) {
            broadcastAggregation.add(action);

            if (broadcastAggregator == null) {
                broadcastAggregator = new Thread() {
                    public void run() {
                        synchronized (broadcastAggregation) {
                            try {
                                broadcastAggregation.wait(1000);
                            } catch (InterruptedException e) {
                            }

                            LocalBroadcastManager manager = LocalBroadcastManager.getInstance(BradalinApp.this);

                            for (String action : broadcastAggregation) {
                                manager.sendBroadcast(new Intent(action));
                            }

                            broadcastAggregation.clear();

                            broadcastAggregator = null;
                        }
                    }
                };

                broadcastAggregator.start();
            }
        }
    }

    /**
     * Removes an action that has not yet been flushed. If the flush already ran, this has no
     * effect.
     */
    public void cancelBroadcastAggregated(final String action) {
        synchronized (broadcastAggregation) {
            broadcastAggregation.remove(action);
        }
    }

    /**
     * Sends right away, bypassing the one-second aggregation window.
     */
    public void broadcastImmediate(final String action) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }

    /**
     * Writes the entry first, then announces the queue change.
     */
    public void addMediaUpload(String srcPath, String srcUri, String constraint) {
        bradalinDb.addUpload(srcPath, srcUri, constraint);
        broadcastAggregated(ACTION_MEDIA_UPLOAD);
    }

    public boolean hasMediaUpload(String path) {
        return bradalinDb.hasUploadEntry(path);
    }

    /**
     * Marks every entry finished and then prunes done entries using the current time as the
     * cutoff. finishMediaUpload uses a cutoff ten minutes earlier.
     */
    public void resetMediaUploads() {
        bradalinDb.finishAllUploadEntries();
        bradalinDb.removeDoneUploadEntries(new Date().getTime());
    }

    /**
     * The cutoff is now minus 600000 ms (10 × 60 × 1000), i.e. ten minutes.
     */
    public void finishMediaUpload(String path) {
        bradalinDb.finishUploadEntry(path);
        bradalinDb.removeDoneUploadEntries(new Date().getTime() - (10 * 60 * 1000));
        broadcastAggregated(ACTION_MEDIA_UPLOAD);
    }

    public UploadEntry getNextMediaUpload() {
        return bradalinDb.getNextUploadEntry();
    }

    public long getMediaUploadCount() {
        return bradalinDb.getUploadEntryCount();
    }

    public void finishAllMediaUploads() {
        bradalinDb.finishAllUploadEntries();
        broadcastAggregated(ACTION_MEDIA_UPLOAD);
    }

    public long getEarliestMediaUploadTimestamp() {
        return bradalinDb.getEarliestTimestamp();
    }

    public void attemptUploadEntry(int id) {
        bradalinDb.attemptUploadEntry(id);
    }

    /**
     * The cast holds because createPrefs builds this package's Preferences.
     */
    public Preferences prefs() {
        return (Preferences)getPrefs();
    }

    /**
     * These intents point the browser at the folder holding the file: the parent of path, with the
     * last segment passed separately where the file itself is needed.
     */
    @Override
    public Intent downloadFailIntent(String mount, String path) {
        Intent i = new Intent(this, BrowserActivity.class);
        i.putExtra(BrowserActivity.ARG_MOUNT, mount);
        i.putExtra(BrowserActivity.ARG_PATH, PathUtils.parent(path));
        return i;
    }

    @Override
    public Intent uploadFailIntent(String mount, String path) {
        Intent i = new Intent(this, BrowserActivity.class);
        i.setAction(BrowserActivity.ACTION_UPLOAD_FAIL);
        i.putExtra(BrowserActivity.ARG_MOUNT, mount);
        i.putExtra(BrowserActivity.ARG_PATH, PathUtils.parent(path));
        return i;
    }

    @Override
    public Intent uploadOkIntent(String mount, String path) {
        Intent i = new Intent(this, BrowserActivity.class);
        i.setAction(BrowserActivity.ACTION_UPLOAD_OK);
        i.putExtra(BrowserActivity.ARG_MOUNT, mount);
        i.putExtra(BrowserActivity.ARG_PATH, PathUtils.parent(path));
        i.putExtra(BrowserActivity.ARG_FILE, PathUtils.last(path));
        return i;
    }

    @Override
    public NotificationCompat.Action[] uploadOkActions(String mount, String path) {
        Intent shareIntent = new Intent(this, ShareFromActivity.class);

        FFile ffile = new FFile();
        ffile.mountId = mount;
        ffile.path = path;
        ffile.name = PathUtils.last(path);
        ffile.isDir = false;
        ffile.permWrite = true;
        ffile.permReceive = true;
        ffile.permLink = true;
        ffile.permMount = true;

        shareIntent.putExtra(ShareFromActivity.ARG_TARGET, ffile);

        PendingIntent sharePendingIntent = PendingIntent.getActivity(this, (mount + ":" + path).hashCode(), shareIntent, AndroidCompatibility.mutablePendingIntent() | PendingIntent.FLAG_UPDATE_CURRENT);

        Intent openIntent = new Intent(this, BrowserActivity.class);
        openIntent.setAction(BrowserActivity.ACTION_UPLOAD_OPEN);
        openIntent.putExtra(BrowserActivity.ARG_MOUNT, mount);
        openIntent.putExtra(BrowserActivity.ARG_PATH, PathUtils.parent(path));
        openIntent.putExtra(BrowserActivity.ARG_FILE, PathUtils.last(path));

        PendingIntent openPendingIntent = PendingIntent.getActivity(this, (mount + ":" + path).hashCode(), openIntent, AndroidCompatibility.mutablePendingIntent() | PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Action[] actions = {
                new NotificationCompat.Action(
                        R.drawable.ic_list_share,
                        getResources().getString(R.string.notification_action_share),
                        sharePendingIntent
                ),
                new NotificationCompat.Action(
                        R.drawable.ic_list_folder_open,
                        getResources().getString(R.string.notification_action_open),
                        openPendingIntent
                )
        };

        return actions;
    }

    @Override
    public boolean isConstrainedUploadAllowed(String tag) {
        if (tag == null) {
            return true;
        }

        if (tag.equals(MediaBackupWorker.CONSTRAINT_MEDIA_BACKUP)) {
            return isMediaUploadAllowed();
        }

        if (tag.equals(MediaUploadWorker.CONSTRAINT_MEDIA_UPLOAD)) {
            return isMediaUploadAllowed();
        }

        return true;
    }

    @Override
    public boolean isDoubleUploadAllowed(String tag) {
        if (tag == null) {
            return true;
        }

        if (tag.equals(MediaBackupWorker.CONSTRAINT_MEDIA_BACKUP)) {
            return false;
        }

        if (tag.equals(MediaUploadWorker.CONSTRAINT_MEDIA_UPLOAD)) {
            return false;
        }

        return true;
    }

    @Override
    public void onTrimMemory(int level){
        if (level >= ComponentCallbacks2.TRIM_MEMORY_MODERATE) {
            iconCache.evictAll();
            ProfilePicture.getInstance().evictAll();
        } else if (level >= ComponentCallbacks2.TRIM_MEMORY_BACKGROUND) {
            iconCache.evictHalf();
            ProfilePicture.getInstance().evictHalf();
        }

        super.onTrimMemory(level);
    }

    /**
     * Treats change and cancel broadcasts alike. It acts only when all three extras are present,
     * the mount equals the media upload mount, and the path's parent equals the media upload
     * folder. The extra string, not the path, is then used as the upload entry key passed to
     * finishMediaUpload.
     */
    protected class UploadReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String mount = intent.getStringExtra(ChangeMonitor.ARG_MOUNT);
            String path = intent.getStringExtra(ChangeMonitor.ARG_PATH);
            String info = intent.getStringExtra(ChangeMonitor.ARG_EXTRA);

            if (mount == null || path == null || info == null) {
                return;
            }

            if (!mount.equals(prefs().getMediaUploadMount())) {
                return;
            }

            if (!PathUtils.parent(path).equals(prefs().getMediaUploadPath())) {
                return;
            }

            finishMediaUpload(info);
        }

    }

    @Override
    public void logout() {
        DocumentCache.getInstance(this).purgeDocuments();

        super.logout();
    }
}
