/*
 * Shows a bottom sheet with one file's details: its name, printable type, size for
 * non-directories, modification time both relative and as an absolute date, and a thumbnail when
 * the thumbnailer accepts the file's path. The file travels in the arguments and is read again
 * when the dialog is built. When the thumbnail finishes loading, the sheet is expanded. Nothing is
 * reported back to the target fragment.
 */
package net.bradalin.android.app.browser.files.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.text.DateFormat;
import java.util.Date;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.app.files.FilesProvider.FFile;
import net.bradalin.android.app.util.Thumbnailer;
import net.bradalin.android.foundation.util.BradalinBottomSheetDialogFragment;
import net.bradalin.android.foundation.util.MimeUtils;
import net.bradalin.android.foundation.util.SizeFormatter;
import net.bradalin.android.timeago.TimeAgo;
import net.bradalin.app.R;

public class FileInfoDialogFragment extends BradalinBottomSheetDialogFragment<BradalinApp> {
    public final static String TAG = FileInfoDialogFragment.class.getName();
    private final static String ARG_FILE = TAG + ".ARG_FILE";

    /**
     * Null when the argument is missing; dialog() then leaves every view as the layout defines it.
     */
    FFile file;

    public static FileInfoDialogFragment create(FFile file, Fragment targetFragment) {
        Bundle args = new Bundle();
        args.putSerializable(ARG_FILE, file);

        FileInfoDialogFragment f = new FileInfoDialogFragment();
        f.setArguments(args);
        f.setTargetFragment(targetFragment, 0);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.file = (FFile) getArguments().getSerializable(ARG_FILE);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Replaces the file only when the key exists, so otherwise the value from onCreate is
        // kept.
        if (getArguments().containsKey(ARG_FILE)) {
            this.file = (FFile) getArguments().getSerializable(ARG_FILE);
        }
        if (savedInstanceState != null && savedInstanceState.containsKey(ARG_FILE)) {
            this.file = (FFile) getArguments().getSerializable(ARG_FILE);
        }
        return dialog();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(ARG_FILE, this.file);
    }

    /**
     * Builds the type label from the directory flag, the MIME type and the name.
     */
    public String getFileTypeText(FFile file) {
        return MimeUtils.printableType(getContext(), file.isDir, file.mime, file.name);
    }

    private BottomSheetBehavior getBehavior() {
        // design_bottom_sheet is the container that the Material BottomSheetDialog wraps its
        // content in; it is looked up on the live dialog, so this works only once getDialog()
        // returns one.
        return BottomSheetBehavior.from((FrameLayout) this.getDialog().findViewById(R.id.design_bottom_sheet));
    }

    private Dialog dialog() {
        BottomSheetDialog dialog = new BottomSheetDialog(getContext());
        dialog.setContentView(R.layout.frag_file_info);
        dialog.setTitle(R.string.file_info_title);

        TextView nameView = dialog.findViewById(R.id.file_info_name);
        TextView typeView = dialog.findViewById(R.id.file_info_type);
        TextView sizeLabelView = dialog.findViewById(R.id.file_info_size_label);
        TextView sizeView = dialog.findViewById(R.id.file_info_size);
        TextView modifiedRelativeView = dialog.findViewById(R.id.file_info_modified_relative);
        TextView modifiedAbsoluteView = dialog.findViewById(R.id.file_info_modified_absolute);
        ImageView thumbView = dialog.findViewById(R.id.file_info_thumb);

        if (file != null) {
            nameView.setText(file.name);
            typeView.setText(getFileTypeText(file));
            // Directories get no size line; label and value are both hidden so no empty label
            // remains.
            if (!file.isDir) {
                sizeView.setText(SizeFormatter.format(file.size));
                sizeLabelView.setVisibility(View.VISIBLE);
                sizeView.setVisibility(View.VISIBLE);
            } else {
                sizeLabelView.setVisibility(View.GONE);
                sizeView.setVisibility(View.GONE);
            }
            modifiedRelativeView.setText(new TimeAgo(getContext()).timeAgo(file.mtime));
            // mtime is used as milliseconds since the epoch, the unit java.util.Date takes, and is
            // formatted as a full date with a short time in the default locale.
            modifiedAbsoluteView.setText(DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.SHORT).format(new Date(file.mtime)));

            // Decided by the file's full path here, while the grid holder checks the name.
            if (Thumbnailer.isThumbnailable(file.path)) {
                Thumbnailer.set(
                        thumbView, app(), file,
                        "large", tasks(),
                        new Runnable() {
                            @Override
                            public void run() {
                                // Runs after the thumbnail has been set and expands the sheet to
                                // its full height.
                                getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
                            }
                        });
                // Made visible right away, before the load finishes.
                thumbView.setVisibility(View.VISIBLE);
            } else {
                thumbView.setVisibility(View.GONE);
            }
        }

        return dialog;
    }
}
