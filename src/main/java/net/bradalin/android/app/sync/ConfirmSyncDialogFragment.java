/*
 * Shows a yes/no alert for one offline sync root, giving its name and formatted size, and records
 * the answer through DocumentCache.confirmOfflineRoot. create packs the id, name and size into the
 * arguments, and onCreate reads them. onCreateDialog prefers values from saved state, which
 * onSaveInstanceState writes back. Every dismissal, whether from a button or a cancel, tells a
 * host that implements SyncDialogCallbacks, which is how ConfirmSyncActivity moves through its
 * queue.
 */
package net.bradalin.android.app.sync;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.app.saf.DocumentCache;
import net.bradalin.android.foundation.util.BradalinDialogFragment;
import net.bradalin.android.foundation.util.SizeFormatter;
import net.bradalin.app.R;

/**
 * Confirm sync dialog fragment
 */
public class ConfirmSyncDialogFragment extends BradalinDialogFragment<BradalinApp> {
    public final static String TAG = ConfirmSyncDialogFragment.class.getName();
    /**
     * Keys are prefixed with the class name so they cannot clash with other entries in the same
     * Bundle.
     */
    private final static String ARG_SYNC_NAME = ConfirmSyncDialogFragment.class.getName() + ".ARG_SYNC_NAME";
    private final static String ARG_SYNC_ID = ConfirmSyncDialogFragment.class.getName() + ".ARG_SYNC_ID";
    private final static String ARG_SYNC_SIZE = ConfirmSyncDialogFragment.class.getName() + ".ARG_SYNC_SIZE";
    int syncId;
    String syncName;
    long syncSize;

    public static ConfirmSyncDialogFragment create(int syncId, String syncName, long syncSize) {
        Bundle args = new Bundle();

        args.putString(ARG_SYNC_NAME, syncName);
        args.putInt(ARG_SYNC_ID, syncId);
        args.putLong(ARG_SYNC_SIZE, syncSize);

        ConfirmSyncDialogFragment sdf = new ConfirmSyncDialogFragment();
        sdf.setArguments(args);

        return sdf;
    }

    /**
     * Implemented by the hosting activity to learn when this dialog is gone, so it can show the
     * next one.
     */
    public interface SyncDialogCallbacks {
        void onSyncDialogDismissed();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        
        // When the fragment is detached, getActivity() is null and the instanceof check fails, so
        // no callback is made.
        FragmentActivity activity = getActivity();

        if (activity instanceof SyncDialogCallbacks) {
            ((SyncDialogCallbacks) activity).onSyncDialogDismissed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle args = getArguments();

        syncName = args.getString(ARG_SYNC_NAME);
        syncId = args.getInt(ARG_SYNC_ID);
        syncSize = args.getLong(ARG_SYNC_SIZE);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Each value falls back to the one read from the arguments in onCreate when the saved
            // Bundle lacks that key.
            syncName = savedInstanceState.getString(ARG_SYNC_NAME, syncName);
            syncId = savedInstanceState.getInt(ARG_SYNC_ID, syncId);
            syncSize = savedInstanceState.getLong(ARG_SYNC_SIZE, syncSize);
        }

        return dialog();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        outState.putString(ARG_SYNC_NAME, syncName);
        outState.putInt(ARG_SYNC_ID, syncId);
        outState.putLong(ARG_SYNC_SIZE, syncSize);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Back or an outside touch only dismisses the dialog. No answer is recorded for the root,
        // but onDismiss still advances the host.
        dialog.dismiss();
    }

    private Dialog dialog() {
        // The formatted size fills the second placeholder of the question text, after the root
        // name.
        String size = SizeFormatter.format(syncSize);

        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.sync_confirm_title)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(
                        getResources().getString(R.string.sync_confirm_question, syncName, size))
                .setPositiveButton(R.string.sync_confirm_yes,
                        new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Records acceptance of this root. The dismiss that follows
                                    // triggers onDismiss and so advances the host's queue.
                                    DocumentCache.getInstance(app()).confirmOfflineRoot(syncId, true);

                                    dialog.dismiss();
                                }
                        }
                )
                .setNegativeButton(R.string.sync_confirm_no,
                        new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Records refusal of this root, with the same dismissal path
                                    // as the positive button.
                                    DocumentCache.getInstance(app()).confirmOfflineRoot(syncId, false);

                                    dialog.dismiss();
                                }
                        }
                )
                .create();
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        return dialog;
    }
}
