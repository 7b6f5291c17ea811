/*
 * Runs the browser screen as a picker that returns one chosen file location to the fragment that
 * launched it. The caller uses startForResult to pass button label resource ids and a title.
 * onCreate adds a footer with OK and Cancel, labels them from those extras, and wires Cancel and
 * the toolbar close icon to a cancelled result. OK is disabled in mounts and enabled in browse.
 * Pressing it returns the file list fragment's current location under ARG_SELECTED.
 */
package net.bradalin.android.app.browser;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import net.bradalin.android.app.browser.files.FileBrowserFragment;
import net.bradalin.android.app.browser.files.bradalin.BradalinSelectorFragment;
import net.bradalin.android.app.browser.mounts.BaseMountListFragment;
import net.bradalin.android.app.browser.mounts.MountListFragment;
import net.bradalin.android.app.files.FilesProvider;
import net.bradalin.app.R;

public class SelectorActivity extends BaseBrowserActivity {

    @SuppressWarnings("unused")
    private static final String TAG = SelectorActivity.class.getName();

    public static final String ARG_OK_ID = SelectorActivity.class.getName() +
            ".ARG_OK_ID";
    public static final String ARG_CANCEL_ID = SelectorActivity.class.getName() +
            ".ARG_CANCEL_ID";
    public static final String ARG_TITLE = SelectorActivity.class.getName() +
            ".ARG_TITLE";

    protected Button ok;
    protected Button cancel;

    public static final String ARG_SELECTED = SelectorActivity.class.getName()
            + ".ARG_SELECTED";

    /**
     * The result intent carries the selection under ARG_SELECTED, so FFile must be storable as an
     * intent extra for putExtra to accept it.
     */
    protected void onSelect(FilesProvider.FFile selected) {
        Intent intent = new Intent();
        intent.putExtra(ARG_SELECTED, selected);

        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    protected void onCancel() {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ViewGroup footer = findViewById(R.id.footer);

        // Passing the footer as parent with attachToRoot false lets the layout params come from
        // the footer, and the addView below then attaches the view.
        View v = getLayoutInflater().inflate(R.layout.frag_footer_buttons,
                footer, false);
        footer.addView(v);

        ok = v.findViewById(R.id.btn_ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a FileBrowserFragment in R.id.list has a current location, so any other
                // fragment there, or none, makes OK behave like Cancel.
                Fragment f = getSupportFragmentManager().findFragmentById(R.id.list);

                if (f != null && f instanceof FileBrowserFragment) {
                    FilesProvider.FFile current = ((FileBrowserFragment) f).current().here;

                    onSelect(current);
                } else {
                    onCancel();
                }
            }
        });
        // Falls back to R.string.btn_ok when the launching intent has no ARG_OK_ID.
        ok.setText(getIntent().getIntExtra(ARG_OK_ID, R.string.btn_ok));

        cancel = v.findViewById(R.id.btn_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCancel();
            }
        });
        cancel.setText(getIntent().getIntExtra(ARG_CANCEL_ID, R.string.btn_cancel));

        footer.setVisibility(View.VISIBLE);

        // The navigation icon becomes a close icon that cancels the pick rather than going up.
        toolbar.setNavigationIcon(R.drawable.ic_bar_close);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCancel();
            }
        });
        // getStringExtra gives null when no title was passed.
        toolbar.setTitle(getIntent().getStringExtra(ARG_TITLE));
    }

    @Override
    public void mounts() {
        super.mounts();

        // Paired with the enable in browse, so OK is usable only after a mount has been opened.
        ok.setEnabled(false);
    }

    @Override
    public void browse(FilesProvider backend, String mountId, ImageView icon, TextView title) {
        super.browse(backend, mountId, icon, title);

        ok.setEnabled(true);
    }

    protected BaseMountListFragment getMountListFragment() {
        return new MountListFragment();
    }

    protected FileBrowserFragment getFileListFragment() {
        return new BradalinSelectorFragment();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // An empty back stack means nothing is left to go back to, so the activity closes; with no
        // setResult, the caller receives RESULT_CANCELED.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            finish();
        }
    }

    public static void startForResult(Fragment fragment, int requestCode, int okId, int cancelId, String title) {
        // A detached fragment has no activity to build the intent from, so nothing is launched.
        if (fragment.getActivity() == null) {
            return;
        }

        Intent intent = new Intent(fragment.getActivity(), SelectorActivity.class);
        intent.putExtra(ARG_OK_ID, okId);
        intent.putExtra(ARG_CANCEL_ID, cancelId);
        intent.putExtra(ARG_TITLE, title);

        // Starting through the fragment sends the result to that fragment's onActivityResult with
        // this requestCode.
        fragment.startActivityForResult(intent, requestCode);
    }

}
