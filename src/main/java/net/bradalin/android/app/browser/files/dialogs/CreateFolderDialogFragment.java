/*
 * Prompts for a new folder name and passes it to the target fragment through
 * CreateFolderDialogCallbacks. The starting name comes from the arguments and, after recreation,
 * from the saved state, and the edit field is filled with it. The OK button is enabled only while
 * the field holds at least one character, and the keyboard opens with the dialog. OK reports the
 * typed text through onCreateFolderDialogOk, while the cancel button goes through onCancel to
 * onCreateFolderDialogCancel.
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
import net.bradalin.android.foundation.util.BradalinDialogFragment;
import net.bradalin.app.R;

public class CreateFolderDialogFragment extends BradalinDialogFragment<BradalinApp> {
    public final static String TAG = CreateFolderDialogFragment.class.getName();
    /**
     * Key shared by the creation argument and the saved instance state.
     */
    private final static String ARG_NAME = TAG + ".ARG_NAME";

    CreateFolderDialogCallbacks callbacks;
    /**
     * Starting text for the field. It is not updated as the user types, so onSaveInstanceState
     * stores this starting value, not the typed text.
     */
    String name;

    public static CreateFolderDialogFragment create(String name, Fragment targetFragment) {
        Bundle args = new Bundle();
        args.putString(ARG_NAME, name);

        CreateFolderDialogFragment f = new CreateFolderDialogFragment();
        f.setArguments(args);
        f.setTargetFragment(targetFragment, 0);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Falls back to an empty field when no name was passed.
        name = getArguments().getString(ARG_NAME, "");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // A saved value wins over the argument; the value from onCreate is the fallback when
            // the key is absent.
            this.name = savedInstanceState.getString(ARG_NAME, this.name);
        }
        return dialog();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(ARG_NAME, this.name);
    }

    @Override
    public void onAttachDo(Context activity) {
        if (getTargetFragment() instanceof CreateFolderDialogCallbacks) {
            // Left null when the target does not implement the interface; OK and cancel then only
            // close the dialog.
            this.callbacks = (CreateFolderDialogCallbacks) getTargetFragment();
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (this.callbacks != null) {
            // Runs for the cancel button, since its cancel() call leads here.
            this.callbacks.onCreateFolderDialogCancel();
        }
        dialog.dismiss();
    }

    private Dialog dialog() {
        // create view
        View view = getActivity().getLayoutInflater().inflate(R.layout.frag_create_folder, null);
        final EditText text = view.findViewById(R.id.folder_name);

        // set initial filename
        if (name != null) {
            // The OK button state for this starting text is set in the show listener below.
            text.setText(name);
        }

        // and the dialog
        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.create_folder_title)
                .setView(view)
                .setPositiveButton(
                        R.string.create_folder_ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                // Read the text before dismissing, because the callback receives
                                // this local value.
                                String name = text.getText().toString();
                                dialog.dismiss();
                                // Skipped when the target has no callbacks; the dialog has already
                                // closed.
                                if (callbacks != null) {
                                    callbacks.onCreateFolderDialogOk(name);
                                }
                            }
                        }
                )
                .setNegativeButton(
                        R.string.create_folder_cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                // cancel() leads to onCancel, which informs the target and then
                                // dismisses.
                                dialog.cancel();
                            }
                        }
                ).create();

        // OK waits for a name.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                // AlertDialog buttons exist only once the dialog is shown, so the first state is
                // set here. A starting name such as "docs" enables OK at once; an empty one leaves
                // it disabled.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(text.length() > 0);
            }
        });

        // show the keyboard with the dialog
        dialog.getWindow()
                .setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        // enable the OK button when there is text in the EditText
        text.addTextChangedListener(new TextWatcher() {
            // Counts characters only, so a name made of a single space still enables OK.
            private boolean isValid() {
                return text.getText().toString().length() > 0;
            }

            private void validate() {
                if (isValid()) {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(
                            true);
                } else {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(
                            false);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Runs on each edit, so deleting the last character disables OK again.
                validate();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        return dialog;
    }

    public static interface CreateFolderDialogCallbacks {
        public void onCreateFolderDialogOk(String name);

        public void onCreateFolderDialogCancel();
    }
}
