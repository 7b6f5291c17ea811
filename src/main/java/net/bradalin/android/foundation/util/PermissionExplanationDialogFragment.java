/*
 * create stores the message resource and the request code in the arguments bundle, which the
 * fragment manager keeps across recreation. onCreateDialog reads them back to build an AlertDialog
 * with the message and a single OK button. Closing the dialog in any other way notifies no one,
 * since only the positive button has a listener.
 */
package net.bradalin.android.foundation.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

/**
 * Tells why a permission is needed before it is asked for. On OK it calls back the target
 * fragment when one is set, else the host activity, with the request code it was created with.
 */
public class PermissionExplanationDialogFragment extends DialogFragment {
    public static final String TAG = PermissionExplanationDialogFragment.class.getName();
    /**
     * Argument keys are prefixed with the class name so they do not clash with other keys in the
     * bundle.
     */
    private static final String ARG_MESSAGE = TAG + ".ARG_MESSAGE";
    private static final String ARG_REQUEST_CODE = TAG + ".ARG_REQUEST_CODE";

    public interface PermissionDialogCallbacks {
        void onPermissionExplanationConfirmed(int requestCode);
    }

    public static PermissionExplanationDialogFragment create(int msgRes, int requestCode) {
        PermissionExplanationDialogFragment f = new PermissionExplanationDialogFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_MESSAGE, msgRes);
        args.putInt(ARG_REQUEST_CODE, requestCode);
        f.setArguments(args);
        return f;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The request code is read once, outside the click listener; requireArguments throws when
        // no arguments were set, so the fragment must come from create.
        final int requestCode = requireArguments().getInt(ARG_REQUEST_CODE);

        return new AlertDialog.Builder(getActivity())
                .setMessage(requireArguments().getInt(ARG_MESSAGE))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    @SuppressWarnings("deprecation")
                    public void onClick(DialogInterface dialog, int which) {
                        Fragment target = getTargetFragment();
                        // A target fragment, when set, takes precedence over the activity; a
                        // receiver that does not implement the interface is skipped without
                        // notice.
                        Object callbacks = target != null ? target : getActivity();
                        if (callbacks instanceof PermissionDialogCallbacks) {
                            ((PermissionDialogCallbacks) callbacks).onPermissionExplanationConfirmed(requestCode);
                        }
                    }
                })
                .create();
    }
}
