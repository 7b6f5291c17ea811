/*
 * Asks the user how to resolve a name clash during a copy or move, and reports the choice to the
 * fragment that opened it. create() stores the operation code and destination file in the
 * arguments. The skip and rename buttons read them back and pass them unchanged to the target's
 * ConflictDialogCallbacks, while the cancel button goes through onCancel. When the target does not
 * implement the callbacks, each button only closes the dialog.
 */
package net.bradalin.android.app.browser.files.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.app.files.FilesProvider.FFile;
import net.bradalin.android.foundation.util.BradalinDialogFragment;
import net.bradalin.app.R;

public class ConflictDialogFragment extends BradalinDialogFragment<BradalinApp> {
    public final static String TAG = ConflictDialogFragment.class.getName();

    /**
     * Operation codes passed back through the callbacks; the dialog never interprets them, so any
     * int given to create comes back unchanged.
     */
    public static final int OP_COPY = 0;
    public static final int OP_MOVE = 1;

    /**
     * Keys are prefixed with the class name to keep them distinct inside the Bundle.
     */
    public final static String ARG_OP = TAG + ".ARG_OP";
    public final static String ARG_DST = TAG + ".ARG_DST";

    ConflictDialogCallbacks callbacks;

    public static ConflictDialogFragment create(Fragment targetFragment,
                                                int op,
                                                FFile dstFile) {
        Bundle args = new Bundle();
        args.putInt(ARG_OP, op);
        args.putSerializable(ARG_DST, dstFile);

        ConflictDialogFragment f = new ConflictDialogFragment();
        f.setArguments(args);
        // The target fragment is where the callbacks are looked up later; the request code 0 is
        // not read anywhere shown.
        f.setTargetFragment(targetFragment, 0);
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return dialog();
    }

    @Override
    public void onAttachDo(Context activity) {
        // Left null when the target is missing or does not implement the interface, and every
        // callback call checks for null.
        if (getTargetFragment() instanceof ConflictDialogCallbacks) {
            this.callbacks = (ConflictDialogCallbacks) getTargetFragment();
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (this.callbacks != null) {
            this.callbacks.onConflictDialogCancel();
        }
        // The target is notified before the dialog closes.
        dialog.dismiss();
    }

    private Dialog dialog() {
        View view = getActivity().getLayoutInflater().inflate(R.layout.frag_conflicts, null);
        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.conflict_dialog_title)
                .setView(view)
                .create();

        Button cancel = view.findViewById(R.id.conflict_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cancel(), unlike dismiss(), makes DialogFragment call onCancel, so the target
                // hears onConflictDialogCancel.
                dialog.cancel();
            }
        });

        Button skip = view.findViewById(R.id.conflict_skip);
        skip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callbacks != null) {
                    // Op and destination are read from the arguments at click time, so they
                    // survive the fragment being recreated.
                    callbacks.onConflictDialogSkip(
                            getArguments().getInt(ARG_OP),
                            (FFile) getArguments().getSerializable(ARG_DST)
                    );
                }

                // Dismissed after the callback, so the target is told the choice before the dialog
                // goes away.
                dialog.dismiss();
            }
        });

        Button rename = view.findViewById(R.id.conflict_rename);
        rename.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callbacks != null) {
                    callbacks.onConflictDialogRename(
                            getArguments().getInt(ARG_OP),
                            (FFile) getArguments().getSerializable(ARG_DST));
                }

                dialog.dismiss();
            }
        });

        return dialog;
    }

    /**
     * Implemented by the fragment passed to create; each method receives the op code and
     * destination given there.
     */
    public static interface ConflictDialogCallbacks {
        public void onConflictDialogRename(int op, FFile dstFile);
        public void onConflictDialogSkip(int op, FFile dstFile);
        public void onConflictDialogCancel();
    }
}
