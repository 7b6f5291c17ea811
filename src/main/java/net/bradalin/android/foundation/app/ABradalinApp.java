/*
 * Base Application that lazily builds the OAuth2 API client and keeps its refresh token as the
 * auth token of the first account of the configured type in AccountManager. onCreate must run
 * before most members are used: it creates the media cache, main-thread Handler, account manager,
 * task manager, preferences, notification channels and upload stream map, then schedules cache
 * cleaning. Auth calls that block on AccountManager futures have Async variants that run on a new
 * thread. Background code reaches the user through toastBg and snackBg, which post to that
 * Handler. Upload URIs are opened once by cacheUriStream and fetched later by their string form.
 */
package net.bradalin.android.foundation.app;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;

import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Comparator;
import java.util.HashMap;
import java.util.PriorityQueue;
import java.util.UUID;

import net.bradalin.android.foundation.R;
import net.bradalin.android.foundation.cache.BradalinCache;
import net.bradalin.android.foundation.sdk.Api;
import net.bradalin.android.foundation.services.CacheCleanWorker;
import net.bradalin.android.foundation.services.DownloadWorker;
import net.bradalin.android.foundation.services.UploadWorker;
import net.bradalin.android.foundation.util.LocaleUtils;
import net.bradalin.android.foundation.util.MimeUtils;
import net.bradalin.android.foundation.util.TaskManager;
import net.bradalin.api.auth.oauth2.OAuth2Authenticator;
import net.bradalin.api.http.Client;
import net.bradalin.api.http.impl.basic.BasicClient;
import net.bradalin.api.http.impl.basic.BasicRequest;

/**
 * Base application for the Bradalin apps: owns the lazily built API client, the account manager, the
 * media cache, preferences, notification channels and a cache of upload streams opened from URIs.
 * Subclasses supply the upload and download outcome hooks.
 */
public abstract class ABradalinApp extends Application {
    private static final String TAG = ABradalinApp.class.getCanonicalName();

    private final static boolean ANDROID_8_URI_SIZE_BUG_MITIGATION = true;

    /**
     * Delay before onCreate schedules the cache cleaner: 30 * 1000 = 30000 ms, posted through
     * uiHandler.
     */
    protected final static long CHORES_SCHEDULE_DELAY = 30 * 1000;

    // API

    public final static int DEFAULT_READ_TIMEOUT = 60000;
    public final static int DEFAULT_CONNECT_TIMEOUT = 10000;

    /**
     * Read by the request decorator on every request, so a new value applies to later requests
     * without rebuilding the client.
     */
    protected int readTimeout = DEFAULT_READ_TIMEOUT;
    protected int connectTimeout = DEFAULT_CONNECT_TIMEOUT;

    protected Api api;
    /**
     * Lock that guards the lazy build of api and authenticator in api(); it is created in the
     * constructor so it exists before any caller.
     */
    protected Object apiMonitor;
    /**
     * Shared between api() and the auth methods; null until api() first runs and again after
     * resetApi().
     */
    protected OAuth2Authenticator authenticator;

    /**
     * Null if BradalinCache construction threw in onCreate.
     */
    protected BradalinCache cache;

    public static final String AUTH_TOKEN_TYPE = "oauth";

    public ABradalinApp() {
        super();

        this.apiMonitor = new Object();
    }

    /**
     * api() is called first only to make sure the authenticator exists; the grant code is then
     * handed to it and the refresh token it yields is returned.
     */
    public String exchangeCodeForRefreshToken(String code) throws IOException {
        api();

        authenticator.setGrantCode(code);

        return authenticator.getRefreshToken();
    }

    /**
     * Invalidates the cached token, then asks AccountManager for a fresh one with
     * notifyAuthFailure set, so the platform may post a sign-in notification instead of returning
     * a token. Blocks, and returns the new refresh token, or null when there is no account, no
     * token or any exception.
     */
    public String authFailNotify() {
        try {
            Account account = getAccount();

            if (account != null) {
                // The account's stored auth token of type AUTH_TOKEN_TYPE is the refresh token, as
                // authRequest and api() use it.
                String accessToken = accountManager.peekAuthToken(
                        account,
                        AUTH_TOKEN_TYPE
                );

                accountManager.invalidateAuthToken(getAccountType(), accessToken);

                // Must run off the main thread because this call blocks until the account
                // authenticator answers.
                String refreshToken = accountManager.blockingGetAuthToken(
                        account, AUTH_TOKEN_TYPE, true
                );

                if (refreshToken != null) {
                    // Dereferences authenticator directly, so api() must have run first; otherwise
                    // the exception is caught and null is returned.
                    authenticator.setRefreshToken(refreshToken);

                    return refreshToken;
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "Failed to notify authorization fail.", e);
        }

        return null;
    }

    public void authFailNotifyAsync() {
        new Thread() {
            public void run() {
                authFailNotify();
            }
        }.start();
    }

    /**
     * Interactive sign-in that blocks on AccountManager futures, so it has to run off the main
     * thread. With no account it adds one and reads the token from the custom
     * KEY_BRADALIN_AUTHTOKEN key; with an account it invalidates the cached token and requests a
     * new one. On success the token is stored back on the account and true is returned.
     */
    public boolean authRequest(Activity activity) {
        try {
            String refreshToken;

            Account account = getAccount();

            if (account == null) {
                Bundle result = accountManager.addAccount(
                        getAccountType(), AUTH_TOKEN_TYPE, null, null, activity, null, null
                ).getResult();

                refreshToken = result.getString(KEY_BRADALIN_AUTHTOKEN);
            } else {
                String accessToken = accountManager.peekAuthToken(account, AUTH_TOKEN_TYPE);
                accountManager.invalidateAuthToken(getAccountType(), accessToken);

                Bundle result = accountManager.getAuthToken(
                        account, AUTH_TOKEN_TYPE, null, activity, null, null
                ).getResult();

                refreshToken = result.getString(AccountManager.KEY_AUTHTOKEN);
            }

            // Looked up again because addAccount may have created the account in the branch above.
            account = getAccount();

            if (account == null) {
                Log.w(TAG, "No account was found or created.");
                return false;
            }

            if (refreshToken != null) {
                accountManager.setAuthToken(account, AUTH_TOKEN_TYPE, refreshToken);

                return true;
            }
        } catch (Exception e) {
            Log.w(TAG, "Failed to authorize.", e);
        }

        return false;
    }

    /**
     * Runs authRequest on a new thread; on failure it toasts on the main thread and finishes every
     * activity in the caller's task affinity. A null caller does nothing.
     */
    public void authRequestAsync(Activity caller) {
        new Thread() {
            public void run() {
                if (caller != null) {
                    if (!authRequest(caller)) {
                        toastBg(
                                caller,
                                getResources().getString(R.string.error_authentication_failed)
                        );

                        ActivityCompat.finishAffinity(caller);
                    }
                }
            }
        }.start();
    }

    /**
     * The decorator copies connectTimeout and readTimeout onto each request as it is made, so the
     * fields are read at request time, not at build time.
     */
    private Client createHttpClient() {
        BasicClient httpClient = new BasicClient();

        httpClient.setRequestDecorator(
                new Client.RequestDecorator<BasicRequest>() {
                    @Override
                    public BasicRequest decorate(BasicRequest req) {
                        req.setConnectTimeout(connectTimeout);
                        req.setReadTimeout(readTimeout);

                        return req;
                    }
                }
        );

        return httpClient;
    }

    /**
     * Copies the field into a local first because resetApi can null it from another thread between
     * the check and the call. IOException is swallowed and gives null.
     */
    public String getAccessToken() {
        try {
            OAuth2Authenticator auth = authenticator;

            if (auth != null) {
                return auth.getAccessToken();
            }
        } catch (IOException e) {
        }

        return null;
    }

    /**
     * Builds the authenticator and Api once under apiMonitor, both sharing one HTTP client, with
     * endpoints derived from the stored base URL plus "/oauth2/token" and "/api/v2". Outside the
     * lock it loads the account's refresh token into the authenticator when it has none, so a
     * later sign-in is picked up on the next call.
     */
    public Api api() throws IOException {
        synchronized (apiMonitor) {
            if (api == null) {
                String baseUrl = prefs.getBaseUrl();
                String authEndpoint = baseUrl + "/oauth2/token";
                String apiEndpoint = baseUrl + "/api/v2";

                Client httpClient = createHttpClient();

                authenticator = new OAuth2Authenticator(
                        httpClient,
                        authEndpoint,
                        getClientId(),
                        getClientSecret(),
                        OAUTH_REDIRECT_URI
                );

                api = new Api(
                        apiEndpoint,
                        authenticator,
                        httpClient
                );
            }
        }

        if (authenticator.getRefreshToken() == null) {
            Account account = getAccount();

            if (account != null) {
                String refreshToken = accountManager.peekAuthToken(account, AUTH_TOKEN_TYPE);

                if (refreshToken != null) {
                    authenticator.setRefreshToken(refreshToken);
                }
            }
        }

        return api;
    }

    /**
     * Dropping both references makes the next api() call rebuild them from the current base URL.
     */
    private void resetApi() {
        api = null;
        authenticator = null;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleUtils.onAttach(base));
    }

    /**
     * Only a changed URL logs out and drops the client; equal URLs leave everything in place. A
     * null argument throws from equals.
     */
    public void setServer(String baseUrl) {
        if (!baseUrl.equals(prefs.getBaseUrl())) {
            prefs.setBaseUrl(baseUrl);

            logout();
            resetApi();
        }
    }

    public String getServer() {
        return prefs.getBaseUrl();
    }

    public String getEventStreamUrl() {
        // String.replace swaps every occurrence of "https", so a base URL starting with https
        // becomes one starting with wss, and "/events" is appended.
        return getServer().replace("https", "wss") + "/events";
    }

    /**
     * Does nothing without an account; otherwise the cached token is invalidated, the client
     * dropped and all WebView cookies removed. The account itself remains.
     */
    public void logout() {
        Account account = getAccount();

        if (account != null) {
            String accessToken = accountManager.peekAuthToken(account, AUTH_TOKEN_TYPE);
            accountManager.invalidateAuthToken(getAccountType(), accessToken);

            resetApi();

            CookieManager cookieManager = CookieManager.getInstance();

            cookieManager.removeAllCookie();
        }
    }

    // Cache

    public BradalinCache cache() {
        return cache;
    }

    // Accounts

    protected AccountManager accountManager;
    public static final String AUTH_USER_ID = "user.id";
    public static final String AUTH_USER_EMAIL = "user.email";
    public static final String AUTH_USER_NAME = "user.name";
    public static final String OAUTH_REDIRECT_URI = "urn:ietf:wg:oauth:2.0:oob";
    public static final String OAUTH_SCOPE_PRIVATE = "private";
    /**
     * Prefixed with the class name so the key stays distinct from other entries in the addAccount
     * result bundle.
     */
    public static final String KEY_BRADALIN_AUTHTOKEN = ABradalinApp.class.getName() + ".KEY_BRADALIN_AUTHTOKEN";

    public String getAccountType() {
        return getResources().getString(R.string.net_bradalin_app_config_account_type);
    }

    /**
     * Returns only the first account of the configured type, or null when there is none.
     */
    public Account getAccount() {
        Account[] accounts = accountManager.getAccountsByType(getAccountType());

        if (accounts.length == 0) {
            return null;
        }

        return accounts[0];
    }

    public String getUserEmail() {
        Account account = getAccount();
        AccountManager am = (AccountManager) getSystemService(ACCOUNT_SERVICE);

        // Empty string when there is no account; with an account the stored user data may still be
        // null if it was never set.
        return account == null ? "" : am.getUserData(account, AUTH_USER_EMAIL);
    }

    public String getUserName() {
        Account account = getAccount();
        AccountManager am = (AccountManager) getSystemService(ACCOUNT_SERVICE);

        return account == null ? "" : am.getUserData(account, AUTH_USER_NAME);
    }

    public String getAccountUserId() {
        Account account = getAccount();
        AccountManager am = (AccountManager) getSystemService(ACCOUNT_SERVICE);

        return account == null ? "" : am.getUserData(account, AUTH_USER_ID);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        try {
            // Failure is logged and leaves cache null, so cache() callers may get null.
            this.cache = new BradalinCache(
                    this, "media", TaskManager.EXECUTOR_MEDIA_CACHE
            );
        } catch (Exception e) {
            Log.w(TAG, "Failed to create media cache.", e);
        }

        // Created on the thread running onCreate, so the main thread's looper; every toastBg,
        // snackBg and the chores post go through it.
        uiHandler = new Handler();
        accountManager = (AccountManager) getSystemService(Context.ACCOUNT_SERVICE);
        this.tasks = new TaskManager();
        this.prefs = createPrefs();

        streamCache = new HashMap<>();

        // Create notification channels on Android >= 8.0 (Oreo)

        NotificationManager notificationManager = (
                (NotificationManager)getSystemService(NOTIFICATION_SERVICE)
        );

        // Notification channels exist only from Android 8.0, so both are created behind this
        // check; upload and download workers post to these channel ids.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                UploadWorker.NOTIFICATION_CHANNEL_UPLOAD,
                getString(R.string.notification_ch_ul_name),
                NotificationManager.IMPORTANCE_LOW
            );

            notificationChannel.setDescription(getString(R.string.notification_ch_ul_desc));

            notificationManager.createNotificationChannel(notificationChannel);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    DownloadWorker.NOTIFICATION_CHANNEL_DOWNLOAD,
                    getString(R.string.notification_ch_dl_name),
                    NotificationManager.IMPORTANCE_LOW
            );

            notificationChannel.setDescription(getString(R.string.notification_ch_dl_desc));

            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Launch chores

        uiHandler.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        CacheCleanWorker.schedule(ABradalinApp.this);
                    }
                },
                CHORES_SCHEDULE_DELAY
        );
    }

    // Util

    public String getSomeCacheDir() {
        File dir = getExternalCacheDir();

        if (dir == null) {
            dir = getCacheDir();
        }

        return dir.getAbsolutePath();
    }

    public String getSomeFilesDir() {
        File dir = getExternalFilesDir(null);

        if (dir == null) {
            dir = getFilesDir();
        }

        return dir.getAbsolutePath();
    }

    /**
     * Subdirectory "files" of getSomeCacheDir, created on demand; the mkdirs result is not
     * checked.
     */
    public String getTmpDir() {
        String cachedDir = getSomeCacheDir();
        File dir = new File(cachedDir + "/files");

        if (!dir.exists()) {
            dir.mkdirs();
        }

        return dir.getAbsolutePath();
    }

    /**
     * Walks the tree depth-first, queues every regular file and returns their total length in
     * bytes. A missing or unreadable path gives a null listing and contributes 0.
     */
    private long fillCleanQueue(String path, PriorityQueue<File> queue) {
        long size = 0;
        File[] files = new File(path).listFiles();

        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    size += fillCleanQueue(file.getAbsolutePath(), queue);
                } else if (file.isFile()) {
                    queue.add(file);

                    size += file.length();
                }
            }
        }

        return size;
    }

    /**
     * 24 * 60 * 60 * 1000 = 86400000 ms, one day.
     */
    public final static long CACHE_CLEANER_PERIOD = 24 * 60 * 60 * 1000;

    /**
     * Deletes oldest-modified files across all given directories until the total is at or below
     * targetSize, or the queue is empty. Example: files A 40, B 30, C 50 bytes, oldest first,
     * target 60: total 120, delete A to 80, delete B to 50, stop with 2 files and 70 bytes
     * removed.
     */
    public void cleanCachedFiles(String[] cachedDirs, long targetSize) {
        Log.i(TAG, "Cache cleaning started.");

        PriorityQueue<File> queue = new PriorityQueue<>(
                512,
                new Comparator<File>() {
                    @Override
                    public int compare(File f1, File f2) {
                        long l = f1.lastModified() - f2.lastModified();

                        // Compares the sign of the long difference instead of casting it to int,
                        // which could overflow and flip the order.
                        return l < 0 ? -1 : l > 0 ? 1 : 0;
                    }
                }
        );

        long currentSize = 0;

        for (String dir : cachedDirs) {
            currentSize += fillCleanQueue(dir, queue);
        }

        long deletedSize = 0;
        long deletedCount = 0;

        while (currentSize > targetSize) {
            File file = queue.poll();

            if (file == null) {
                break;
            }

            // Length is read before delete because a deleted file reports 0.
            deletedSize += file.length();
            deletedCount++;
            currentSize -= file.length();

            file.delete();
        }

        Log.i(
                TAG,
                "Cache cleaning done: removed " + deletedCount +
                        " files, totalling " + deletedSize + " bytes."
        );
    }

    // File upload/download fail/ok overridables

    public abstract Intent downloadFailIntent(String mount, String path);

    public abstract boolean isConstrainedUploadAllowed(String tag);

    public abstract boolean isDoubleUploadAllowed(String tag);

    public abstract Intent uploadFailIntent(String mount, String path);

    public abstract Intent uploadOkIntent(String mount, String path);
    public abstract NotificationCompat.Action[] uploadOkActions(String mount, String path);

    // Notifications

    public void toast(Context ctx, int resId, int duration) {
        Toast.makeText(ctx, resId, duration).show();
    }

    public void toast(Context ctx, String text, int duration) {
        Toast.makeText(ctx, text, duration).show();
    }

    public void toast(Context ctx, int resId) {
        toast(ctx, resId, Toast.LENGTH_LONG);
    }

    public void toast(Context ctx, String text) {
        toast(ctx, text, Toast.LENGTH_LONG);
    }

    protected Handler uiHandler;

    /**
     * Safe to call from any thread: the toast is shown on the main thread through uiHandler.
     */
    public void toastBg(final Context ctx, final String toast) {
        uiHandler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        toast(ctx, toast);
                    }
                }
        );
    }

    public void toastBg(final Context ctx, final int id) {
        uiHandler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        toast(ctx, id);
                    }
                }
        );
    }

    /**
     * Gives a snackbar action both its label and click handler in one object.
     */
    public static abstract class SnackAction implements View.OnClickListener {
        public abstract String name();
    }

    /**
     * A null view, or a null activity in the public overloads, makes the call a silent no-op.
     */
    private void snack(View view, String text, int duration, SnackAction action) {
        if (view == null) return;

        Snackbar snackbar = Snackbar.make(view, text, duration);

        if (action != null) {
            snackbar.setAction(action.name(), action);
        }

        snackbar.show();
    }

    public void snack(Activity activity, String text, int duration, SnackAction action) {
        if (activity == null) return;

        // The content root is used as the anchor view so the snackbar attaches to the activity's
        // layout.
        View view = activity.findViewById(android.R.id.content);

        snack(view, text, duration, action);
    }

    public void snack(Activity activity, int id, int duration) {
        snack(activity, getResources().getString(id), duration, null);
    }

    public void snack(Activity activity, String text, int duration) {
        snack(activity, text, duration, null);
    }

    public void snack(Activity activity, int id) {
        snack(activity, id, Snackbar.LENGTH_LONG);
    }

    public void snack(Activity activity, String text) {
        snack(activity, text, Snackbar.LENGTH_LONG);
    }

    /**
     * Posts to the main thread so background threads can show a snackbar; the activity is only
     * checked for null when the Runnable runs.
     */
    public void snackBg(final Activity parent, final String toast, final int duration, final SnackAction action) {
        uiHandler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        snack(parent, toast, duration, action);
                    }
                }
        );
    }

    public void snackBg(Activity activity, String text) {
        snackBg(activity, text, Snackbar.LENGTH_LONG, null);
    }

    public void snackBg(Activity activity, int id) {
        snackBg(activity, getResources().getString(id), Snackbar.LENGTH_LONG, null);
    }

    protected TaskManager tasks;

    protected Preferences prefs;

    public Preferences getPrefs() {
        return prefs;
    }

    /**
     * Overridable factory called once from onCreate; the default registers no change listener.
     */
    protected Preferences createPrefs() {
        return new Preferences(this, null);
    }

    public String getClientId() {
        return getResources().getString(R.string.net_bradalin_app_config_oauth_client_id);
    }

    public String getClientSecret() {
        return getResources().getString(R.string.net_bradalin_app_config_oauth_client_secret);
    }

    public String getAppName() {
        return prefs.getAppName();
    }

    public void setAppName(String appName) {
        prefs.setAppName(appName);
    }

    public void resetAppName() {
        prefs.resetAppName();
    }

    public TaskManager getTasks() {
        return tasks;
    }

    // upload URI stream cache

    public class StreamCacheEntry {
        public String name;
        public String contentType;
        public Long size;
        public InputStream stream;
    }
    /**
     * Keyed by Uri.toString(), the same form getUriStream and removeUriStream expect; every access
     * synchronizes on the map itself.
     */
    HashMap<String, StreamCacheEntry> streamCache;

    private String generateName() {
        return "upload-" + UUID.randomUUID().toString();
    }

    /**
     * Opens an upload URI's stream now and records name, type and size for later lookup. For
     * content URIs the type comes from the resolver, the name from DISPLAY_NAME and the size from
     * the file descriptor's stat size; other schemes get only a name. Any exception, including a
     * null scheme, is logged and gives false.
     */
    public boolean cacheUriStream(Uri uri) {
        try {
            ContentResolver resolver = getApplicationContext().getContentResolver();

            String name = null;
            Long size = null;
            String mimeType = null;

            if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
                // mimeType

                mimeType = resolver.getType(uri);

                // name & size

                Cursor cursor = resolver.query(
                        uri,
                        new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE},
                        null,
                        null,
                        null
                );

                try {
                    if (cursor != null && cursor.moveToFirst()) {
                        name = cursor.getString(0);

                        try {
                            ParcelFileDescriptor fileDescriptor = resolver.openFileDescriptor(uri, "r");

                            // Size is taken from the descriptor rather than the SIZE column; if
                            // opening it fails, size stays null.
                            size = fileDescriptor.getStatSize();

                            fileDescriptor.close();
                        } catch (Exception e) {
                            size = null;
                        }
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }

            if (name == null) {
                // Falls back to the URI's last path segment, then to "upload-" plus a random UUID.
                name = uri.getLastPathSegment();
            }

            if (name == null) {
                name = generateName();
            }

            // Without a resolver type, MimeUtils derives one from the name.
            String contentType = mimeType != null ? mimeType : MimeUtils.getMimeType(name);

            InputStream stream = resolver.openInputStream(uri);

            StreamCacheEntry entry = new StreamCacheEntry();
            entry.name = name;
            entry.contentType = contentType;
            entry.size = size;
            entry.stream = stream;

            // Putting an entry under a URI that is already cached replaces the old entry and
            // closes its stream.
            StreamCacheEntry old;
            synchronized (streamCache) {
                old = streamCache.put(uri.toString(), entry);
            }
            // The old stream is closed outside the lock so stream I/O does not hold the map.
            if (old != null) {
                old.stream.close();
            }

            return true;
        } catch (Exception e) {
            Log.w(TAG, "Failed to cache URI stream.", e);
        }

        return false;
    }

    public StreamCacheEntry getUriStream(String uri) {
        synchronized (streamCache) {
            return streamCache.get(uri);
        }
    }

    /**
     * Only drops the entry; the caller keeps responsibility for its stream.
     */
    public void removeUriStream(String uri) {
        synchronized (streamCache) {
            streamCache.remove(uri);
        }
    }
}
