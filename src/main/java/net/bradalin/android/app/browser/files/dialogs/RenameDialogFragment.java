/*
 * Shows a dialog where the user edits a file's name and hands the result to the fragment that
 * opened it. create packs the file and its current name into the arguments and records the opener
 * as target fragment. onCreate reads those back, onCreateDialog lets a saved name override them
 * after recreation, and onAttachDo takes the target as callback receiver when it implements the
 * interface. OK reports the file with the field's text; Cancel and back-press both end in
 * onCancel, which reports cancellation.
 */
package net.bradalin.android.app.browser.files.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.app.files.FilesProvider.FFile;
import net.bradalin.android.foundation.util.BradalinDialogFragment;
import net.bradalin.android.foundation.util.PathUtils;
import net.bradalin.app.R;

public class RenameDialogFragment extends BradalinDialogFragment<BradalinApp> {
    public interface RenameDialogCallbacks {

        public abstract void onRenameDialogOk(FFile file, String newName);

        public abstract void onRenameDialogCancel();

    }

    public final static String TAG = RenameDialogFragment.class.getName();

    private final static String ARG_NAME = TAG + ".ARG_NAME";
    private final static String ARG_FILE = TAG + ".ARG_FILE";

    /**
     * Stays null when the target fragment does not implement the interface; both buttons then only
     * close the dialog.
     */
    RenameDialogCallbacks callbacks;
    String name;
    FFile file;

    public static RenameDialogFragment create(FFile file, String name, Fragment parent) {
        Bundle args = new Bundle();
        args.putString(ARG_NAME, name);
        args.putSerializable(ARG_FILE, file);

        RenameDialogFragment fragment = new RenameDialogFragment();
        fragment.setArguments(args);
        fragment.setTargetFragment(parent, 0);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Falls back to an empty string when the argument is absent.
        name = getArguments().getString(ARG_NAME, "");
        file = (FFile) getArguments().getSerializable(ARG_FILE);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // The saved value wins; if the key is missing, the current value from the arguments is
            // kept.
            name = savedInstanceState.getString(ARG_NAME, name);
            if (getArguments().containsKey(ARG_FILE)) {
                file = (FFile) getArguments().getSerializable(ARG_FILE);
            }
        }

        return dialog();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString(ARG_NAME, name);
        outState.putSerializable(ARG_FILE, file);
    }

    @Override
    public void onAttachDo(Context activity) {
        if (getTargetFragment() instanceof RenameDialogCallbacks) {
            callbacks = (RenameDialogCallbacks) getTargetFragment();
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (callbacks != null) {
            callbacks.onRenameDialogCancel();
        }

        dialog.dismiss();
    }

    private Dialog dialog() {
        View view = getActivity().getLayoutInflater().inflate(R.layout.frag_files_rename, null);
        final EditText text = view.findViewById(R.id.rename_new_name);

        // The selection below spans the first n.length() characters of the full name, so n must
        // not be longer than file.name or setSelection throws.
        String n = PathUtils.getBaseName(file.name);

        // The field starts from file.name, not from the name field, so a restored name does not
        // change the initial text.
        text.setText(file.name);
        text.setSelection(0, n.length());

        final AlertDialog dialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.rename_file_title).setView(view)
                .setPositiveButton(R.string.rename_file_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Read at click time, so it reflects every edit made since the dialog
                        // opened.
                        String name = text.getText().toString();

                        if (callbacks != null) {
                            callbacks.onRenameDialogOk(file, name);
                        }

                        dialog.dismiss();
                    }
                }).setNegativeButton(R.string.rename_file_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // cancel() rather than dismiss() so that onCancel runs and the callback
                        // hears about it, the same path a back-press takes.
                        dialog.cancel();
                    }
                }).create();
        // Opens the soft keyboard together with the dialog so the user can type right away.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        // Validation runs only on text changes, so OK starts enabled and is disabled only after an
        // edit leaves the field empty.
        text.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                validate();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

            private void validate() {
                if (isValid()) {
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                } else {
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                }
            }

            private boolean isValid() {
                // Length is the only rule: a name of spaces, or one identical to the old name,
                // still enables OK.
                return text.getText().toString().length() > 0;
            }
        });
        return dialog;
    }
}
