/*
 * Runs one offline sync pass per onPerformSync call through a single SyncController, which cancel
 * and getProgress also use, so another thread can follow or stop the pass in progress.
 */
package net.bradalin.android.app.sync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.app.saf.OfflineSyncManager;

/**
 * The system's sync framework runs offline sync passes through this adapter (OfflineSyncService
 * hands out its binder); the sync notification reads its progress and cancels it.
 */
public class OfflineSyncAdapter extends AbstractThreadedSyncAdapter {
    private final OfflineSyncManager.SyncController controller = new OfflineSyncManager.SyncController();

    public OfflineSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
        // start before syncOffline and stop in the finally block bracket the pass, so the
        // controller is stopped even when syncOffline throws.
        controller.start(syncResult);
        try {
            OfflineSyncManager.getInstance((BradalinApp) getContext().getApplicationContext()).syncOffline(controller);
        } finally {
            controller.stop();
        }
    }

    @Override
    public void onSyncCanceled() {
        // A cancel from the sync framework goes through the same controller as a call to cancel().
        cancel();
        super.onSyncCanceled();
    }

    /** 0 to OfflineSyncManager.SyncController.PROGRESS_MAX. */
    public int getProgress() {
        return controller.getProgress();
    }

    public void cancel() {
        controller.cancel();
    }
}
