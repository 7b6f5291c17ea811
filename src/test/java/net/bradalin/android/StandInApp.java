package net.bradalin.android;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.impl.WorkManagerImpl;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowViewRootImpl;

import net.bradalin.android.app.saf.MetadataCache;
import net.bradalin.android.app.saf.OfflineSyncManager;
import net.bradalin.android.foundation.app.ABradalinApp;
import net.bradalin.api.rest.v2.data.Jobs;

/** Points an app at the stand-in server and signs it in as the app's login does. */
public class StandInApp {
    private StandInApp() {
    }

    /**
     * Starts what Android starts from the manifest before the app runs and Robolectric leaves out:
     * the androidx.startup provider, which initialises WorkManager. The singletons of an earlier
     * test (of its app) are dropped first, as a new process would not have them.
     */
    public static void startProviders() throws ReflectiveOperationException {
        for (Field instance : new Field[]{WorkManagerImpl.class.getDeclaredField("sDefaultInstance"),
                WorkManagerImpl.class.getDeclaredField("sDelegatedInstance"),
                AppInitializer.class.getDeclaredField("sInstance"),
                androidx.work.impl.constraints.trackers.Trackers.class.getDeclaredField("sInstance"),
                net.bradalin.android.app.saf.DocumentCache.class.getDeclaredField("instance"),
                net.bradalin.android.app.sync.OfflineSyncService.class.getDeclaredField("adapter"),
                MetadataCache.class.getDeclaredField("instance"),
                OfflineSyncManager.class.getDeclaredField("instance")}) {
            instance.setAccessible(true);
            instance.set(null, null);
        }
        Robolectric.setupContentProvider(InitializationProvider.class, "net.bradalin.app.androidx-startup");
    }

    /** An account as AuthenticateActivity leaves it after a good sign-in. */
    public static void account(ABradalinApp app, StandIn standIn, String email, String password) throws Exception {
        signIn(app, standIn, email, password);
        AccountManager am = AccountManager.get(app);
        Account account = new Account(email, app.getAccountType());
        am.addAccountExplicitly(account, null, null);
        am.setUserData(account, ABradalinApp.AUTH_USER_EMAIL, email);
        net.bradalin.api.rest.v2.data.Self self = app.api().self().get();
        am.setUserData(account, ABradalinApp.AUTH_USER_ID, self.id);
        am.setUserData(account, ABradalinApp.AUTH_USER_NAME, self.firstName + " " + self.lastName);
        am.setAuthToken(account, ABradalinApp.AUTH_TOKEN_TYPE, app.exchangeCodeForRefreshToken(standIn.grantCode(email, password)));
    }

    /** Starts the app's document provider as the manifest declares it (exported, for holders of MANAGE_DOCUMENTS). */
    public static void startDocumentProvider(android.content.Context app) throws Exception {
        Robolectric.buildContentProvider(net.bradalin.android.app.saf.BradalinDocumentProvider.class).create(app.getPackageManager()
                .getProviderInfo(new android.content.ComponentName(app, net.bradalin.android.app.saf.BradalinDocumentProvider.class), 0));
    }

    /** The demo user signed in past the first run, as the tests of the app's screens begin; its own mount. */
    public static net.bradalin.api.rest.v2.data.Mounts.Mount demo(net.bradalin.android.app.BradalinApp app, StandIn standIn) throws Exception {
        account(app, standIn, "demo@bradalin.test", "demo");
        app.prefs().setFirstTimer(false);
        return app.api().mounts().get().mounts.get(0);
    }

    public static void signIn(ABradalinApp app, StandIn standIn, String email, String password) throws Exception {
        startProviders();
        app.setServer(standIn.base);
        app.exchangeCodeForRefreshToken(standIn.grantCode(email, password));
    }

    /** One source and target in a mount, as a copy or move job takes them. */
    public static List<Jobs.JobMountPathPair> pair(String mountId, String src, String dst) {
        Jobs.JobMountPathPair pair = new Jobs.JobMountPathPair();
        pair.src = new Jobs.JobMountPath();
        pair.src.mountId = mountId;
        pair.src.path = src;
        pair.dst = new Jobs.JobMountPath();
        pair.dst.mountId = mountId;
        pair.dst.path = dst;
        return Collections.singletonList(pair);
    }

    /** The texts a user sees in a view and the views in it. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<String>();
        if (!view.isShown()) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** A step of a test that may throw. */
    public interface Step {
        void run() throws Exception;
    }

    /** Taps the row of the list that shows this text, scrolling to it, once the list has it. */
    public static void tap(Callable<RecyclerView> lists, String text) throws Exception {
        await(() -> {
            RecyclerView list = lists.call();
            for (int i = 0; list != null && i < list.getAdapter().getItemCount(); i++) {
                list.scrollToPosition(i);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(i);
                if (row != null && texts(row.itemView).contains(text)) {
                    row.itemView.performClick();
                    shadowOf(Looper.getMainLooper()).idle();
                    return true;
                }
            }
            return false;
        });
    }

    /** Makes a dialog's window visible and focused, as the window manager does for the app's windows. */
    public static void windowShown(android.app.Dialog dialog) {
        android.view.ViewRootImpl root = dialog.getWindow().getDecorView().getViewRootImpl();
        root.dispatchAppVisibility(true);
        ((ShadowViewRootImpl) Shadow.extract(root)).callWindowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
