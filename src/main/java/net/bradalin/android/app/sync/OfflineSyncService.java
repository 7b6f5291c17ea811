/*
 * Hosts the offline sync adapter for the system sync framework by returning its binder from
 * onBind, and mirrors sync progress in an ongoing notification. OfflineSyncManager's local
 * broadcasts for start, update and stop redraw or remove that notification through
 * SyncUpdateReceiver, which is registered in onCreate and unregistered in onDestroy. The
 * notification's cancel button sends ACTION_CANCEL back to this service, and onStartCommand then
 * cancels the adapter.
 */
package net.bradalin.android.app.sync;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Date;

import net.bradalin.android.app.saf.OfflineSyncManager;
import net.bradalin.android.foundation.util.AndroidCompatibility;
import net.bradalin.app.R;

public class OfflineSyncService extends Service {
    private static final String TAG = OfflineSyncService.class.getName();

    private static final String NOTIFICATION_CHANNEL_SYNC = OfflineSyncService.class.getName() + ".SYNC_CHANNEL";
    private static final String ACTION_CANCEL = OfflineSyncService.class.getName() + ".ACTION_CANCEL";

    /**
     * Used as the notification id for both notify and cancel, so updates replace one notification,
     * and also as the PendingIntent request code.
     */
    private static final int SYNC_NOTIFICATION_ID = 4000;

    private NotificationManager notificationManager;

    /**
     * Static, so one adapter serves every instance of this service in the process. It is created
     * on first use.
     */
    private static OfflineSyncAdapter adapter = null;

    private SyncUpdateReceiver updateReceiver;

    private synchronized OfflineSyncAdapter getAdapter() {
        if (adapter == null) {
            adapter = new OfflineSyncAdapter(getApplicationContext(), true);
        }

        return adapter;
    }

    /**
     * Rebuilds the whole notification on each call with the adapter's current progress, and
     * reposts it under the same id so it replaces the previous one.
     */
    private void showNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_SYNC);

        Intent cancelIntent = new Intent(this, OfflineSyncService.class);
        cancelIntent.setAction(ACTION_CANCEL);
        // A tap on the cancel action delivers cancelIntent to onStartCommand with ACTION_CANCEL.
        PendingIntent pending = PendingIntent.getService(this, SYNC_NOTIFICATION_ID, cancelIntent, AndroidCompatibility.mutablePendingIntent());

        String contentTitle = getResources().getString(R.string.sync_note_title);
        String contentText = getResources().getString(R.string.sync_note_content);

        builder
            .setContentTitle(contentTitle)
            .setContentText(contentText)
            .setSmallIcon(R.drawable.ic_bar_sync)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true)
            .setCategory("progress")
            .setWhen(new Date().getTime())
            .addAction(android.R.drawable.ic_menu_close_clear_cancel, getResources().getString(R.string.sync_cancel), pending);

        // The bar's maximum is 1000000, so the adapter's progress is read on that scale. For
        // example, a progress of 250000 fills a quarter of the bar.
        builder.setProgress(1000000, getAdapter().getProgress(), false);

        Notification notification = builder.build();

        notificationManager.notify(SYNC_NOTIFICATION_ID, notification);
    }

    private void onSyncStart() {
        showNotification();
    }

    private void onSyncStop() {
        notificationManager.cancel(SYNC_NOTIFICATION_ID);
    }

    private void onSyncUpdate() {
        showNotification();
    }

    private class SyncUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the three actions added to the filter in onCreate reach this receiver, and any
            // other action would be ignored.
            if (intent.getAction().equals(OfflineSyncManager.ACTION_OFFLINE_SYNC_START)) {
                onSyncStart();
            } else if (intent.getAction().equals(OfflineSyncManager.ACTION_OFFLINE_SYNC_STOP)) {
                onSyncStop();
            } else if (intent.getAction().equals(OfflineSyncManager.ACTION_OFFLINE_SYNC_UPDATE)) {
                onSyncUpdate();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Create sync adapter
        getAdapter();

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // From API 26 a notification posted to a channel id needs that channel to exist. Creating
        // a channel that already exists leaves it as it is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    NOTIFICATION_CHANNEL_SYNC,
                    getString(R.string.notification_ch_sync_name),
                    NotificationManager.IMPORTANCE_LOW);

            channel.setDescription(getString(R.string.notification_ch_sync_desc));

            notificationManager.createNotificationChannel(channel);
        }

        updateReceiver = new SyncUpdateReceiver();

        IntentFilter filter = new IntentFilter();

        filter.addAction(OfflineSyncManager.ACTION_OFFLINE_SYNC_START);
        filter.addAction(OfflineSyncManager.ACTION_OFFLINE_SYNC_UPDATE);
        filter.addAction(OfflineSyncManager.ACTION_OFFLINE_SYNC_STOP);

        // Progress is shown only while this service instance is alive, because the receiver is
        // unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, filter);
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The system binds to this service for sync, and the adapter's binder answers those calls.
        return getAdapter().getSyncAdapterBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The cancel only reaches an adapter that already exists, and START_STICKY is returned
        // whether or not one does.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            if (adapter != null) {
                adapter.cancel();
            }

            return START_STICKY;
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
