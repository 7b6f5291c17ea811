/*
 * Hosts the file browser around one container, R.id.list, which holds either a mount list or a
 * file list fragment. Each replacement is pushed on the back stack, so the toolbar home button
 * pops back to the previous screen. Subclasses supply the concrete mount and file fragments. Most
 * browse variants build a FilesProvider and funnel into browse(provider, file, icon, title), which
 * packs it into arguments and adds a shared-element transition when icon and title views are
 * given. The toolbar created in onCreate is exposed to list fragments, which set its navigation
 * button while started.
 */
package net.bradalin.android.app.browser;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.app.browser.files.FileBrowserFragment;
import net.bradalin.android.app.browser.files.bradalin.ShareBrowserFragment;
import net.bradalin.android.app.browser.mounts.BaseMountListFragment;
import net.bradalin.android.app.files.FilesProvider;
import net.bradalin.android.app.files.MountPathFilesProvider;
import net.bradalin.android.app.files.SearchFilesProvider;
import net.bradalin.android.app.files.SharedFilesProvider;
import net.bradalin.android.app.util.TransitionTarget;
import net.bradalin.android.foundation.util.BradalinActivity;
import net.bradalin.android.foundation.util.TitleTransition;
import net.bradalin.api.rest.v2.data.Mounts;
import net.bradalin.app.R;

public abstract class BaseBrowserActivity
                    extends BradalinActivity<BradalinApp>
                    implements BaseMountListFragment.OnMountListItemClicked, BaseMountListFragment.OnMountListShow {

    private static final String TAG = BaseBrowserActivity.class.getName();
    /**
     * Assigned as the result limit of every provider that search builds.
     */
    private static final int MAX_SEARCH_HITS = 666;

    /**
     * The mount list gets a bordered toolbar showing the app name; onMountListHide reverses both,
     * so file lists get a bare transparent bar.
     */
    @Override
    public void onMountListShow() {
        toolbar.setBackgroundResource(R.drawable.bottom_border);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(R.string.app_name);
    }

    @Override
    public void onMountListHide() {
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setBackgroundResource(android.R.color.transparent);
    }

    Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_browser);

        toolbar = findViewById(R.id.toolbar);

        toolbar.setOverflowIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_bar_more, getTheme()));

        setSupportActionBar(toolbar);

        // The title stays hidden until the mount list asks for it; the home icon is set but not
        // displayed.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setIcon(R.drawable.ic_bar_home);
    }

    protected abstract FileBrowserFragment getFileListFragment();

    protected abstract BaseMountListFragment getMountListFragment();

    public void mounts() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        Fragment fragment = getMountListFragment();

        transaction.replace(R.id.list, fragment);
        transaction.addToBackStack(null);
        // commitAllowingStateLoss lets this run even after the activity has saved its state, at
        // the cost of the change being lost if the activity is recreated from that state.
        transaction.commitAllowingStateLoss();
    }

    /**
     * Both views must be non-null for the shared-element animation; otherwise the fragment opens
     * without one, as it does for search. The title text travels in the arguments under ARG_TITLE,
     * and both views get the same names the list fragment gives its own header, so the transition
     * pairs them by name.
     */
    protected void setUpTransition(Fragment fragment, FragmentTransaction transaction, Bundle arguments, ImageView icon, TextView title) {
        if(icon != null && title != null) {
            title.setTransitionName(TransitionTarget.TRANSITION_TEXT);
            transaction.addSharedElement(title, TransitionTarget.TRANSITION_TEXT);
            arguments.putCharSequence(TransitionTarget.ARG_TITLE, title.getText());


            icon.setTransitionName(TransitionTarget.TRANSITION_ICON);
            transaction.addSharedElement(icon, TransitionTarget.TRANSITION_ICON);

            fragment.setSharedElementEnterTransition(new TitleTransition());
            fragment.setSharedElementReturnTransition(new TitleTransition());
        }
    }

    public void browse(FilesProvider filesProvider, String file, ImageView icon, TextView title) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        FileBrowserFragment fragment = getFileListFragment();


        Bundle arguments = new Bundle();
        arguments.putSerializable(FileBrowserFragment.ARG_PROVIDER, filesProvider);
        // The header icon comes from the provider's location, so each location shows its own icon.
        arguments.putInt(FileBrowserFragment.ARG_ICON, filesProvider.location().icon);

        setUpTransition(fragment, transaction, arguments, icon, title);

        // file is optional and is stored under ARG_FILE alongside the provider when given, as with
        // the select value from the five-argument overload.
        if (file != null) {
            arguments.putSerializable(FileBrowserFragment.ARG_FILE, file);
        }

        fragment.setArguments(arguments);

        transaction.replace(R.id.list, fragment);
        transaction.addToBackStack(null);
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void browse(FilesProvider filesProvider, ImageView icon, TextView title) {
        browse(filesProvider, null, icon, title);
    }

    @Override
    public void browse(Mounts.Mount mount, ImageView icon, TextView title) {
        // Opens the mount at its root path "/".
        browse(new MountPathFilesProvider(mount, "/"), icon, title);
    }

    @Override
    public void browse(Mounts.Mount mount, String path, ImageView icon, TextView title) {
        browse(new MountPathFilesProvider(mount, path), icon, title);
    }

    public void browse(Mounts.Mount mount, String path, String select, ImageView icon, TextView title) {
        // Unlike the four-argument overload, select reaches the fragment as the file argument.
        browse(new MountPathFilesProvider(mount, path), select, icon, title);
    }

    public void search(final String query, final String mountId, final String path) {
        SearchFilesProvider filesProvider = new SearchFilesProvider(query);
        filesProvider.limit = MAX_SEARCH_HITS;
        filesProvider.query = query;
        filesProvider.mountId = mountId;
        filesProvider.path = path;

        // No icon or title view is passed, so search results open without a shared-element
        // transition.
        browse(filesProvider, null, null);
    }

    @Override
    public void shared(ImageView icon, TextView title) {
        SharedFilesProvider filesProvider = new SharedFilesProvider(getResources().getString(R.string.list_shared));

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Shared files use ShareBrowserFragment and a fixed share icon, instead of the subclass's
        // file fragment and the provider's location icon.
        FileBrowserFragment fragment = new ShareBrowserFragment();
        Bundle arguments = new Bundle();
        arguments.putSerializable(ShareBrowserFragment.ARG_PROVIDER, filesProvider);
        arguments.putInt(FileBrowserFragment.ARG_ICON, R.drawable.ic_bar_share);

        setUpTransition(fragment, transaction, arguments, icon, title);

        fragment.setArguments(arguments);

        transaction.replace(R.id.list, fragment);
        transaction.addToBackStack(null);
        transaction.commitAllowingStateLoss();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            getSupportFragmentManager().popBackStack();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Adds the mount list only when the container is empty, so a fragment already there, such
        // as one restored after recreation, is kept.
        if (getSupportFragmentManager().findFragmentById(R.id.list) == null) {
            mounts();
        }
    }

    /**
     * Used by list fragments to set and clear the navigation button; this returns null until
     * onCreate has run.
     */
    public Toolbar getToolbar() {
        return toolbar;
    }
}
