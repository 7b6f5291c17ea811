/*
 * Asks the user about a list of offline sync roots one at a time, each with its own
 * ConfirmSyncDialogFragment. start puts the list in the launching intent, and onCreate reads it,
 * preferring the saved copy when the activity is recreated. onStart shows the first dialog. Every
 * dismissal calls back into onSyncDialogDismissed, which shows the next one. When the queue is
 * empty the activity finishes, and onDestroy then asks OfflineSyncManager for an offline sync.
 */
package net.bradalin.android.app.sync;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.Serializable;
import java.util.ArrayList;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.app.saf.OfflineSyncManager;
import net.bradalin.android.foundation.util.BradalinActivity;

public class ConfirmSyncActivity extends BradalinActivity<BradalinApp> implements ConfirmSyncDialogFragment.SyncDialogCallbacks {
    private static final String TAG = ConfirmSyncActivity.class.getName();
    private static final String ARG_SYNCS = ConfirmSyncActivity.class.getName() + ".ARG_SYNCS";

    /**
     * Implements Serializable so the whole list can travel in an Intent extra and in a saved-state
     * Bundle.
     */
    public static class Sync implements Serializable {
        public int id;
        public String name;
        public long size;

        public Sync(int id, String name, long size) {
            this.id = id;
            this.name = name;
            this.size = size;
        }
    }

    /**
     * Holds the roots not yet shown. The one currently on screen has already been removed and
     * survives only in its dialog's own saved arguments.
     */
    private ArrayList<Sync> syncs = new ArrayList<>();

    /**
     * Removing the head before showing it keeps the saved queue from asking about the same root
     * twice after recreation.
     */
    private void next() {
        if (syncs.size() > 0) {
            Sync sync = syncs.remove(0);

            ConfirmSyncDialogFragment dialog = ConfirmSyncDialogFragment.create(sync.id, sync.name, sync.size);

            dialog.show(getSupportFragmentManager(), ConfirmSyncDialogFragment.TAG);
        } else {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        syncs = (ArrayList<Sync>) intent.getSerializableExtra(ARG_SYNCS);

        // The intent still holds the full original list, so a saved queue must override it, or
        // roots already answered would be asked again.
        if (savedInstanceState != null && savedInstanceState.containsKey(ARG_SYNCS)) {
            syncs = (ArrayList<Sync>) savedInstanceState.getSerializable(ARG_SYNCS);
        }
        
        // A missing extra leaves an empty queue, so the first next() finishes the activity at
        // once.
        if (syncs == null) {
            syncs = new ArrayList<>();
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        if (savedInstanceState != null && savedInstanceState.containsKey(ARG_SYNCS)) {
            syncs = (ArrayList<Sync>) savedInstanceState.getSerializable(ARG_SYNCS);
        }

        if (syncs == null) {
            syncs = new ArrayList<>();
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves only the remaining queue, which is the list restored in onCreate and
        // onRestoreInstanceState.
        outState.putSerializable(ARG_SYNCS, syncs);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // A dialog still open, or restored, is answered first.
        if (getSupportFragmentManager().findFragmentByTag(ConfirmSyncDialogFragment.TAG) == null) {
            next();
        }
    }

    @Override
    public void onSyncDialogDismissed() {
        next();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Runs on every destroy of this activity, once the queue is finished or the activity is
        // closed.
        OfflineSyncManager.getInstance(app()).requestOfflineSync();
    }

    public static void start(Context context, ArrayList<Sync> syncs) {
        Intent intent = new Intent(context, ConfirmSyncActivity.class);
        intent.putExtra(ARG_SYNCS, syncs);
        // A context that is not an Activity, such as a service, can only start an activity with
        // FLAG_ACTIVITY_NEW_TASK.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
