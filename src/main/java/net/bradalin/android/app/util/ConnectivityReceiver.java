/*
 * Watches for system network-change broadcasts and tells the rest of the app, through local
 * broadcasts, whether the server can actually be reached. When a network is connected, a
 * background task calls the API's self endpoint. Success starts or stops media uploads according
 * to the upload setting, notifies offline sync and sends the accessible broadcast. A failed call,
 * or no connected network at all, stops uploads and sends the inaccessible broadcast.
 */
package net.bradalin.android.app.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.lang.ref.WeakReference;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.app.media.MediaUploadWorker;
import net.bradalin.android.app.saf.OfflineSyncManager;

public class ConnectivityReceiver extends BroadcastReceiver {

    private static final String TAG = ConnectivityReceiver.class.getName();

    public static String ACTION_SERVER_ACCESSIBLE = ConnectivityReceiver.class.getName() + ".ACTION_SERVER_ACCESSIBLE";
    public static String ACTION_SERVER_INACCESSIBLE = ConnectivityReceiver.class.getName() + ".ACTION_SERVER_INACCESSIBLE";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only connectivity changes are handled; any other action is ignored.
        if (!ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            return;
        }
        BradalinApp app = (BradalinApp) context.getApplicationContext();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // The active network info is null when there is no default network, which counts as
        // disconnected.
        boolean isConnected = activeNetwork != null && activeNetwork.isConnected();

        if (isConnected) {
            // A connected network does not prove the server is reachable, so a real API request
            // decides, and it runs off the main thread.
            new CheckConnectivityTask(app).execute();
        } else {
            LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(app);
            // Uploads are stopped before listeners learn the server is inaccessible.
            MediaUploadWorker.stop(app);
            lbm.sendBroadcast(new Intent(ACTION_SERVER_INACCESSIBLE));
        }
    }

    protected static class CheckConnectivityTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Held weakly, and onPostExecute returns early if the application reference has been
         * cleared.
         */
        WeakReference<BradalinApp> appRef;

        public CheckConnectivityTask(BradalinApp app) {
            this.appRef = new WeakReference<>(app);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                // The response is discarded; only whether the call completes without throwing
                // matters, and any exception yields false.
                this.appRef.get().api().self().get();
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            BradalinApp app = this.appRef.get();
            if (app == null) {
                return;
            }
            LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(app);
            if (success) {
                // Reachability alone does not start uploads; the app's upload permission setting
                // decides between start and stop.
                if (app.isMediaUploadAllowed()) {
                    MediaUploadWorker.start(app);
                } else {
                    MediaUploadWorker.stop(app);
                }
                // Offline sync is notified before the accessible broadcast goes out to listeners.
                OfflineSyncManager.getInstance(app).onConnectivityEstablished();
                lbm.sendBroadcast(new Intent(ACTION_SERVER_ACCESSIBLE));
            } else {
                MediaUploadWorker.stop(app);
                lbm.sendBroadcast(new Intent(ACTION_SERVER_INACCESSIBLE));
            }
        }
    }

}
