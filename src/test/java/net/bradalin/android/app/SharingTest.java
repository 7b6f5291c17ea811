/*
 * Robolectric tests that drive the app's sharing features from the screen down to the API and
 * check the results on both sides. The features covered are restoring from the trash, the live job
 * list, the share target for other apps, download and upload links, the link editor, shares with
 * other users and the upload notification. Before each test, signedIn seeds the signed-in user's
 * mount with a docs folder and a notes.txt file. Each test then builds an activity, calls the
 * activity or fragment entry points directly, and polls with StandInApp.await until the views or
 * the API reach the expected state. Small helpers find the shown fragment, a file by name, or the
 * first matching view in a tree, and open the link editor or the share target so several tests can
 * reuse those steps.
 */
package net.bradalin.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.time.Duration;
import java.util.Date;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import net.bradalin.android.HostAccountManager;
import net.bradalin.android.StandIn;
import net.bradalin.android.StandInApp;
import net.bradalin.android.app.browser.BrowserActivity;
import net.bradalin.android.app.browser.files.FileBrowserFragment;
import net.bradalin.android.app.browser.files.bradalin.BradalinBrowserFragment;
import net.bradalin.android.app.browser.jobs.JobListFragment;
import net.bradalin.android.app.browser.links.LinkEditDialogFragment;
import net.bradalin.android.app.browser.links.LinkListFragment;
import net.bradalin.android.app.files.FilesProvider.FFile;
import net.bradalin.android.app.share.ShareAppsDialogFragment;
import net.bradalin.android.app.share.ShareFromActivity;
import net.bradalin.android.app.share.ShareInternalDialogFragment;
import net.bradalin.android.app.share.ShareToActivity;
import net.bradalin.android.foundation.services.UploadWorker;
import net.bradalin.android.foundation.util.ChangeMonitor;
import net.bradalin.api.rest.v2.RFiles;
import net.bradalin.api.rest.v2.data.Jobs;
import net.bradalin.api.rest.v2.data.Links;
import net.bradalin.api.rest.v2.data.Mounts;
import net.bradalin.api.rest.v2.data.Permissions;
import net.bradalin.app.R;

/**
 * Installs HostAccountManager as a Robolectric shadow for every test in this class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostAccountManager.class)
public class SharingTest {
    /**
     * JUnit builds this rule again for each test and its argument string is passed as given; the
     * link-limit tests below expect creation to be refused once two links exist.
     */
    @Rule
    public StandIn standIn = new StandIn("limit links 2");

    /**
     * Set in signedIn before each test; JUnit uses a fresh instance of the class per test, so none
     * of these fields carries over between tests.
     */
    private BradalinApp app;
    /**
     * The mount that the seeding and most API calls in the tests address by id.
     */
    private Mounts.Mount mount;
    /**
     * File API of that mount, used both to seed content and to read back what the screens changed.
     */
    private RFiles files;

    /**
     * Order matters here: the mount must exist before its file API is fetched and the folder and
     * file are made. The 5L size matches the payload, because "notes" is 5 bytes.
     */
    @Before
    public void signedIn() throws Exception {
        app = (BradalinApp) RuntimeEnvironment.getApplication();
        mount = StandInApp.demo(app, standIn);
        files = app.api().mounts().mount(mount.id).files();
        files.createFolder("/", "docs");
        files.upload("/", "notes.txt", "text/plain", 5L, new ByteArrayInputStream("notes".getBytes()), null);
    }

    /**
     * Returns whatever fragment is in the list container, which can be null or an older screen
     * while a transaction is pending. This is why callers poll on it instead of reading it once.
     */
    private static Fragment shown(androidx.fragment.app.FragmentActivity browser) {
        return browser.getSupportFragmentManager().findFragmentById(R.id.list);
    }

    /**
     * Deletes a file, opens the trash, selects the file and restores it through the context bar's
     * undelete action.
     */
    @Test
    public void restoresDeletedFilesFromTheTrash() throws Exception {
        files.delete("/notes.txt", null);
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class).setup().get();
        // Opens the trash view; the deleted file is expected to be its only entry.
        browser.deleted(null, null);
        // shown is called again in each clause because the fragment can be swapped between polls;
        // the wait ends only once a loaded list with exactly one file is showing.
        StandInApp.await(() -> shown(browser) instanceof FileBrowserFragment && ((FileBrowserFragment) shown(browser)).current() != null
                && ((FileBrowserFragment) shown(browser)).current().files != null && ((FileBrowserFragment) shown(browser)).current().files.size() == 1);
        FileBrowserFragment trash = (FileBrowserFragment) shown(browser);
        FFile deleted = trash.current().files.get(0);
        assertEquals("notes.txt", deleted.name);

        // A long click starts selection on the file, which is what puts the undelete action on the
        // context bar that the next line triggers.
        trash.onFileLongClick(deleted);
        ((Toolbar) browser.findViewById(R.id.contextbar)).getMenu().performIdentifierAction(R.id.menu_undelete, 0);

        // The restore is confirmed in two steps: first the trash empties, then the file can be
        // looked up at its old path.
        StandInApp.await(() -> app.api().trash().get().files.isEmpty());
        assertEquals("notes.txt", files.info("/notes.txt").name);
    }

    /**
     * Starts two removal jobs and checks that the list follows them live and that cancelling the
     * new one keeps its folder.
     */
    @Test
    public void listsJobsLiveAndCancelsANewOne() throws Exception {
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class).setup().get();
        browser.jobs(app.api().mounts().get(), null, null);
        // The list is reached only once the job fragment has a view, because the RecyclerView is
        // looked up inside that view.
        StandInApp.await(() -> shown(browser) instanceof JobListFragment && shown(browser).getView() != null);
        Thread.sleep(300);
        RecyclerView list = shown(browser).getView().findViewById(R.id.list);

        // The first job removes notes.txt; the wait after it needs one row in the done state
        // before the second job starts.
        Jobs.JobMountPath first = new Jobs.JobMountPath();
        first.mountId = mount.id;
        first.path = "/notes.txt";
        app.api().jobs().files().remove(Collections.singletonList(first));
        StandInApp.await(() -> list.getAdapter().getItemCount() == 1
                && StandInApp.texts(list).contains(app.getString(R.string.job_state_done)));

        Jobs.JobMountPath second = new Jobs.JobMountPath();
        second.mountId = mount.id;
        second.path = "/docs";
        app.api().jobs().files().remove(Collections.singletonList(second));
        // A one-slot array lets the polling lambda hand the found cancel button back to the test.
        View[] cancel = new View[1];
        StandInApp.await(() -> {
            // Each poll advances the main looper by 20 ms so pending row updates run, then scans
            // only the rows on screen for the one showing the new state.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            for (int i = 0; i < list.getChildCount(); i++) {
                if (StandInApp.texts(list.getChildAt(i)).contains(app.getString(R.string.job_state_new))) {
                    cancel[0] = list.getChildAt(i).findViewById(R.id.action);
                }
            }
            return cancel[0] != null;
        });
        // Clicking the row's action on the new job is what cancels it.
        cancel[0].performClick();

        // Only the finished first job should remain on the server after the cancel.
        StandInApp.await(() -> app.api().jobs().get().jobs.size() == 1);
        // The cancelled job's row goes, without opening the screen again.
        StandInApp.await(() -> list.getAdapter().getItemCount() == 1
                && !StandInApp.texts(list).contains(app.getString(R.string.job_state_new)));
        // After a pause, /docs must still exist, which shows the cancelled removal never ran.
        Thread.sleep(600);
        assertEquals("docs", files.info("/docs").name);
    }

    /**
     * Sends one image from another app into /docs and expects it to be stored under the URI's last
     * path segment.
     */
    @Test
    public void uploadsWhatAnotherAppSendsToThePickedFolder() throws Exception {
        Uri photo = Uri.parse("content://net.bradalin.test/holiday.jpg");
        // Registers the content URI with the shadow content resolver, so reading it yields the
        // four bytes "jpeg".
        shadowOf(app.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream("jpeg".getBytes()));
        ShareToActivity shareTo = sendToDocs(new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, photo));

        StandInApp.await(() -> files.list("/docs").files.size() == 1);
        assertEquals("holiday.jpg", files.list("/docs").files.get(0).name);
        // The share target closes itself once the upload has been handed off.
        assertTrue(shareTo.isFinishing());
    }

    /**
     * Sends two URIs in one ACTION_SEND_MULTIPLE intent and waits until both land in /docs.
     */
    @Test
    public void uploadsEveryFileThatAnotherAppSendsAtOnce() throws Exception {
        ArrayList<Uri> sent = new ArrayList<>();
        for (String name : new String[]{"one.jpg", "two.jpg"}) {
            sent.add(Uri.parse("content://net.bradalin.test/" + name));
            // Each URI serves its own name as content, so the two uploads differ.
            shadowOf(app.getContentResolver()).registerInputStream(sent.get(sent.size() - 1), new ByteArrayInputStream(name.getBytes()));
        }
        sendToDocs(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/jpeg").putParcelableArrayListExtra(Intent.EXTRA_STREAM, sent));

        StandInApp.await(() -> files.list("/docs").files.size() == 2);
    }

    /** Opens the share target with what another app sends, picks /docs and confirms. */
    private ShareToActivity sendToDocs(Intent send) throws Exception {
        // setup runs the activity through create, start and resume with the send intent as its
        // launching intent.
        ShareToActivity shareTo = Robolectric.buildActivity(ShareToActivity.class, send).setup().get();
        // Waits until the account list has loaded and shows the expected account entry before
        // browsing.
        StandInApp.await(() -> StandInApp.texts(shareTo.findViewById(R.id.list)).contains("Bradalin"));

        // Jumps straight to /docs instead of tapping through the folders.
        shareTo.browse(mount, "/docs", null, null);
        // The OK click is made only after the fragment knows which folder it shows, through
        // current().here.
        StandInApp.await(() -> shown(shareTo) instanceof FileBrowserFragment && ((FileBrowserFragment) shown(shareTo)).current() != null
                && ((FileBrowserFragment) shown(shareTo)).current().here != null);
        shareTo.findViewById(R.id.btn_ok).performClick();
        // Runs the work posted by the click before the caller starts polling.
        shadowOf(Looper.getMainLooper()).idle();
        return shareTo;
    }

    /**
     * Opens the mount root and waits for a non-empty listing, which after seeding holds docs and
     * notes.txt.
     */
    private FileBrowserFragment openMount(BrowserActivity browser) throws Exception {
        browser.browse(mount, null, null);
        StandInApp.await(() -> shown(browser) instanceof FileBrowserFragment && ((FileBrowserFragment) shown(browser)).current() != null
                && ((FileBrowserFragment) shown(browser)).current().files != null && !((FileBrowserFragment) shown(browser)).current().files.isEmpty());
        return (FileBrowserFragment) shown(browser);
    }

    /**
     * Linear search of the current listing; if the name is missing it throws an AssertionError
     * carrying that name, so the failure shows which file was expected.
     */
    private static FFile named(FileBrowserFragment fragment, String name) {
        for (FFile f : fragment.current().files) {
            if (f.name.equals(name)) {
                return f;
            }
        }
        throw new AssertionError(name);
    }

    /**
     * With download passwords switched on, sharing a link sends the address and password to the
     * chosen app, and sharing with no target copies the same text.
     */
    @Test
    public void sharesAPasswordProtectedDownloadLinkToAnotherAppAndCopiesIt() throws Exception {
        // Turning on the preference is what makes the new link get a password, as the assertion on
        // hasPassword shows.
        app.prefs().setSecurityDlPassword(true);
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class).setup().get();
        BradalinBrowserFragment fragment = (BradalinBrowserFragment) openMount(browser);

        // The target intent names a package, which must survive on the started intent.
        fragment.onShareLink(named(fragment, "notes.txt"), new Intent(Intent.ACTION_SEND).setType("text/plain").setPackage("org.example.mail"));

        Intent[] sent = new Intent[1];
        // The assignment inside the condition keeps the first started activity for the checks
        // below.
        StandInApp.await(() -> (sent[0] = shadowOf(browser).getNextStartedActivity()) != null);
        // Index 0 is used because sharing made the only link on the server.
        Links.Link link = app.api().links().get().links.get(0);
        assertTrue(link.hasPassword);
        assertEquals(link.shortUrl + " | " + link.password, sent[0].getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("org.example.mail", sent[0].getPackage());

        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) app.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        // A null target intent makes the share copy to the clipboard instead of starting an
        // activity.
        fragment.onShareLink(named(fragment, "notes.txt"), null);
        StandInApp.await(() -> clipboard.hasPrimaryClip());
        assertEquals(sent[0].getStringExtra(Intent.EXTRA_TEXT), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    /**
     * Opens the share chooser, picks its edit-link row, confirms the editor and expects the
     * chooser to return.
     */
    @Test
    public void editsALinkFromTheShareChooserAndReturnsToIt() throws Exception {
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class).setup().get();
        BradalinBrowserFragment fragment = (BradalinBrowserFragment) openMount(browser);

        fragment.openShareLinkDialog(named(fragment, "notes.txt"));
        shadowOf(Looper.getMainLooper()).idle();
        // The chooser is a list dialog; its rows are reached through the AlertDialog's ListView.
        ListView rows = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Matches a row whose texts are exactly the edit-link label and nothing else.
        View edit = first(rows, v -> StandInApp.texts(v).equals(Collections.singletonList(app.getString(R.string.share_editlink))));
        rows.performItemClick(edit, rows.getPositionForView(edit), 0);

        // Waits for the editor fragment and for its address field, which appears only once the
        // link has loaded.
        StandInApp.await(() -> browser.getSupportFragmentManager().findFragmentByTag(LinkEditDialogFragment.TAG) != null
                && ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.link_url) != null);
        // Opening the editor from the chooser has created exactly one link.
        assertEquals(1, app.api().links().get().links.size());
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();

        // After the positive button, the newest showing dialog must again be the chooser with its
        // edit-link row.
        StandInApp.await(() -> ShadowDialog.getLatestDialog().isShowing()
                && StandInApp.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(app.getString(R.string.share_editlink)));
    }

    /**
     * Drives the password switch, copy, reset and clear on one link, then deletes the link with
     * the negative button.
     */
    @Test
    public void setsCopiesResetsAndClearsALinkPasswordAndRemovesTheLink() throws Exception {
        Links.Link link = app.api().mounts().mount(mount.id).links().create("/notes.txt");
        // editLink opens the editor over a new browser and returns its dialog.
        android.app.AlertDialog dialog = editLink(link);

        ((CompoundButton) dialog.findViewById(R.id.protect)).setChecked(true);
        // Turning protection on is saved to the server right away; the next wait checks the field
        // shows the server's password.
        StandInApp.await(() -> app.api().links().get().links.get(0).hasPassword);
        StandInApp.await(() -> ((TextView) dialog.findViewById(R.id.password)).getText().toString()
                .equals(app.api().links().get().links.get(0).password));
        // Clicking the address copies "address | password", the same format used when sharing.
        dialog.findViewById(R.id.link_url).performClick();
        // A snapshot taken before the reset; the wait after the reset compares the server's
        // password against this copy.
        Links.Link protectedLink = app.api().links().get().links.get(0);
        assertEquals(protectedLink.shortUrl + " | " + protectedLink.password, ((android.content.ClipboardManager)
                app.getSystemService(android.content.Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());

        dialog.findViewById(R.id.reset_password).performClick();
        StandInApp.await(() -> !protectedLink.password.equals(app.api().links().get().links.get(0).password));
        ((CompoundButton) dialog.findViewById(R.id.protect)).setChecked(false);
        // Turning protection off clears the password on the server.
        StandInApp.await(() -> !app.api().links().get().links.get(0).hasPassword);

        // In this editor the negative button deletes the link instead of just closing.
        dialog.getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick();
        StandInApp.await(() -> app.api().links().get().links.isEmpty());
    }

    /**
     * Shares docs with another user picked from the suggestions, checks that closing the dialog
     * does not report the mount as removed, and checks that user can see the folder.
     */
    @Test
    public void sharesAFolderWithAPersonByEMail() throws Exception {
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class).setup().get();
        BradalinBrowserFragment fragment = (BradalinBrowserFragment) openMount(browser);

        fragment.onShareInternal(named(fragment, "docs"));
        // The dialog fragment and its dialog come up asynchronously, so both are polled for.
        StandInApp.await(() -> browser.getSupportFragmentManager().findFragmentByTag(ShareInternalDialogFragment.TAG) != null
                && ((DialogFragment) browser.getSupportFragmentManager().findFragmentByTag(ShareInternalDialogFragment.TAG)).getDialog() != null);
        android.app.AlertDialog dialog = (android.app.AlertDialog) ((DialogFragment) browser.getSupportFragmentManager()
                .findFragmentByTag(ShareInternalDialogFragment.TAG)).getDialog();
        StandInApp.await(() -> dialog.findViewById(R.id.user) != null);
        // The connection is suggested as the name is typed, and picking it fills in the e-mail.
        android.widget.AutoCompleteTextView user = dialog.findViewById(R.id.user);
        // Suggestions work only once the field has an adapter.
        StandInApp.await(() -> user.getAdapter() != null);
        StandInApp.windowShown(dialog);
        // Focus comes first, since an AutoCompleteTextView shows its dropdown for the focused
        // field.
        user.requestFocus();
        user.setText("Frie");
        // Typing the prefix must filter the suggestions down to a single shown match.
        StandInApp.await(() -> user.isPopupShowing() && user.getAdapter().getCount() == 1);
        // The suggestion window is laid out once shown; its one row is tapped.
        View popup = android.view.WindowManagerGlobal.getInstance().getWindowViews().get(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList("Friend User"), StandInApp.texts(popup));
        ListView suggestions = (ListView) first(popup, v -> v instanceof ListView);
        // Taps the one suggestion row; the next assertion checks that this fills in the e-mail
        // address.
        suggestions.performItemClick(suggestions.getChildAt(0), 0, 0);
        assertEquals("friend@bradalin.test", user.getText().toString());
        dialog.findViewById(R.id.add).performClick();

        // Two users on a mount means the owner plus the added person.
        StandInApp.await(() -> app.api().mounts().get().mounts.stream().anyMatch(m -> m.users != null && m.users.size() == 2));
        // The receiver is registered only after the share is made, so it records just what closing
        // the dialog sends.
        List<Intent> removed = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                removed.add(intent);
            }
        }, new IntentFilter(ChangeMonitor.ACTION_MOUNT_REMOVED_BROADCAST));
        // The neutral button closes the share dialog.
        dialog.getButton(android.app.AlertDialog.BUTTON_NEUTRAL).performClick();
        // Idling, waiting and idling again gives any asynchronous removal broadcast time to be
        // delivered before the list is checked.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        // The share lives on, so no screen is told that it is gone.
        assertEquals(Collections.emptyList(), removed);

        // The friend finds the folder among what is shared with them.
        StandInApp.signIn(app, standIn, "friend@bradalin.test", "friend");
        // After signing in as the invited user, the first shared entry belongs to the mount named
        // docs.
        assertEquals("docs", app.api().shared().get().files.get(0).mount.name);
    }

    /**
     * Opening the share dialog on docs makes a second mount; closing it while the owner is the
     * only participant removes that mount again.
     */
    @Test
    public void aShareClosedWithOnlyItsOwnerIsRemoved() throws Exception {
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class).setup().get();
        BradalinBrowserFragment fragment = (BradalinBrowserFragment) openMount(browser);

        fragment.onShareInternal(named(fragment, "docs"));
        StandInApp.await(() -> browser.getSupportFragmentManager().findFragmentByTag(ShareInternalDialogFragment.TAG) != null
                && ((DialogFragment) browser.getSupportFragmentManager().findFragmentByTag(ShareInternalDialogFragment.TAG)).getDialog() != null);
        // The seeded mount plus the one the share dialog created for docs.
        assertEquals(2, app.api().mounts().get().mounts.size());
        android.app.AlertDialog dialog = (android.app.AlertDialog) ((DialogFragment) browser.getSupportFragmentManager()
                .findFragmentByTag(ShareInternalDialogFragment.TAG)).getDialog();
        dialog.getButton(android.app.AlertDialog.BUTTON_NEUTRAL).performClick();

        StandInApp.await(() -> app.api().mounts().get().mounts.size() == 1);
    }

    /**
     * Lists download and upload links, deletes a link by swiping its row, then deletes an upload
     * link on the second tab.
     */
    @Test
    public void listsLinksAndUploadLinksAndDeletesOneFromItsRow() throws Exception {
        app.api().mounts().mount(mount.id).links().create("/notes.txt");
        // receivers() are the upload links that the second tab lists.
        app.api().mounts().mount(mount.id).receivers().create("/docs");
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class).setup().get();

        browser.links(app.api().mounts().get(), null, null);
        StandInApp.await(() -> shown(browser) instanceof LinkListFragment && shown(browser).getView() != null
                && StandInApp.texts(shown(browser).getView().findViewById(R.id.list)).contains("notes.txt"));
        RecyclerView list = shown(browser).getView().findViewById(R.id.list);
        // A fling to the left uncovers the row's right delete button.
        View row = list.getChildAt(0);
        // Touches at the vertical middle of the first row so the gesture stays on it.
        float y = row.getY() + row.getHeight() / 2f;
        long t = android.os.SystemClock.uptimeMillis();
        // A leftward swipe of 200 px in 40 ms: x goes 300, 200, 100 at t, t+20 and t+40.
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 300, y, 0));
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 20, android.view.MotionEvent.ACTION_MOVE, 200, y, 0));
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 40, android.view.MotionEvent.ACTION_UP, 100, y, 0));
        // The swipe must have uncovered the delete button before it is clicked.
        assertTrue(row.findViewById(R.id.delete_r).isShown());
        row.findViewById(R.id.delete_r).performClick();
        StandInApp.await(() -> app.api().links().get().links.isEmpty());

        com.google.android.material.tabs.TabLayout tabs = shown(browser).getView().findViewById(R.id.tabs);
        // Index 1 is the upload-link tab, which lists the receiver made on /docs.
        tabs.selectTab(tabs.getTabAt(1));
        StandInApp.await(() -> StandInApp.texts(shown(browser).getView().findViewById(R.id.list)).contains("docs"));
        RecyclerView receivers = shown(browser).getView().findViewById(R.id.list);
        // The parent check keeps the match to a whole row of the list, not the list itself or a
        // text view inside a row, so delete_r is found on that row.
        first(receivers, v -> v.getParent() == receivers && StandInApp.texts(v).contains("docs")).findViewById(R.id.delete_r).performClick();
        StandInApp.await(() -> app.api().receivers().get().receivers.isEmpty());
        // Both the server and the adapter must be empty, so the row has gone without a reload.
        StandInApp.await(() -> receivers.getAdapter().getItemCount() == 0);
    }

    /**
     * Sends plain text with a subject and expects it stored as a file whose name comes from that
     * subject.
     */
    @Test
    public void uploadsSentTextAsAFileNamedFromItsSubject() throws Exception {
        sendToDocs(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, "Shopping List!").putExtra(Intent.EXTRA_TEXT, "milk"));

        StandInApp.await(() -> files.list("/docs").files.size() == 1);
        // The expected name turns "Shopping List!" into "shopping-list": lower case, space to
        // hyphen, the "!" dropped and no extension added.
        assertEquals("shopping-list", files.list("/docs").files.get(0).name);
    }

    /**
     * Changes a link's address, sets its expiry to never, then sets it to today through the
     * calendar.
     */
    @Test
    public void changesALinkAddressAndExpiry() throws Exception {
        Links.Link link = app.api().mounts().mount(mount.id).links().create("/notes.txt");
        // Sets an expiry one day ahead, since 86400000 ms is 24 hours, so choosing "never" later
        // is a real change.
        link = app.api().mounts().mount(mount.id).links().link(link.id).setValidity(null, new Date(System.currentTimeMillis() + 86400000L));
        android.app.AlertDialog dialog = editLink(link);

        // Opens the address editor; the text set next is the part after "/l/" that the server then
        // reports.
        dialog.findViewById(R.id.link_edit).performClick();
        ((TextView) dialog.findViewById(R.id.link_url_hash)).setText("my-notes");
        dialog.findViewById(R.id.link_edit_url_ok).performClick();
        StandInApp.await(() -> app.api().links().get().links.get(0).shortUrl.endsWith("/l/my-notes"));
        // The dialog's shown address must follow the server's new one.
        StandInApp.await(() -> ((TextView) dialog.findViewById(R.id.link_url)).getText().toString().contains("my-notes"));

        dialog.findViewById(R.id.link_expiration_edit).performClick();
        dialog.findViewById(R.id.link_expiration_never).performClick();
        // "Never" is stored as a null validTo.
        StandInApp.await(() -> app.api().links().get().links.get(0).validTo == null);

        // Today, the first day the calendar offers.
        pickExpiry(dialog, java.util.Calendar.getInstance());
        StandInApp.await(() -> app.api().links().get().links.get(0).validTo != null);
        // Compares the two instants as formatted strings with identical flags instead of as raw
        // milliseconds.
        assertEquals(android.text.format.DateUtils.formatDateTime(app, System.currentTimeMillis(), 0),
                android.text.format.DateUtils.formatDateTime(app, app.api().links().get().links.get(0).validTo, 0));
    }

    /**
     * Picking a day 400 days ahead is refused with a toast naming 365 days, and the link keeps no
     * expiry.
     */
    @Test
    public void tellsTheLongestValidityWhenAnExpiryIsBeyondIt() throws Exception {
        Links.Link link = app.api().mounts().mount(mount.id).links().create("/notes.txt");
        android.app.AlertDialog dialog = editLink(link);

        // A day 400 days ahead, past the server's 365.
        java.util.Calendar later = java.util.Calendar.getInstance();
        later.add(java.util.Calendar.DAY_OF_MONTH, 400);
        pickExpiry(dialog, later);

        StandInApp.await(() -> app.getString(R.string.link_edit_max_validity_error, 365).equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        // The new link had no expiry, so the refused pick leaves validTo null.
        assertNull(app.api().links().get().links.get(0).validTo);
    }

    /** The link's edit dialog, opened over the browser. */
    private android.app.AlertDialog editLink(Links.Link link) {
        // A new browser is built for each call, so the editor never shares an activity with an
        // earlier one.
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class).setup().get();
        LinkEditDialogFragment.create(link, browser).show(browser.getSupportFragmentManager(), LinkEditDialogFragment.TAG);
        // Idling lets the dialog fragment show, so the latest dialog is this editor.
        shadowOf(Looper.getMainLooper()).idle();
        return (android.app.AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Opens the expiry calendar at this day's month and taps the day on it. */
    private static void pickExpiry(android.app.Dialog dialog, java.util.Calendar day) {
        dialog.findViewById(R.id.link_expiration_edit).performClick();
        ((android.widget.CalendarView) dialog.findViewById(R.id.link_expiration_cal)).setDate(day.getTimeInMillis());
        // Lets the calendar lay out its month pages before one is searched for.
        shadowOf(Looper.getMainLooper()).idle();
        // The calendar's month page on screen (the pages beside it lie off to the sides).
        View month = first(dialog.findViewById(R.id.link_expiration_cal), v -> v.getClass().getSimpleName().equals("SimpleMonthView")
                && v.getLocationOnScreen()[0] >= 0 && v.getLocationOnScreen()[0] < v.getWidth());
        // Taps through the month view's accessibility provider, using the day of the month as the
        // virtual view id; for the 15th that id is 15.
        month.getAccessibilityNodeProvider().performAction(day.get(java.util.Calendar.DAY_OF_MONTH),
                android.view.accessibility.AccessibilityNodeInfo.ACTION_CLICK, null);
    }

    /** The first view in this tree, depth first, that the test holds for. */
    private static View first(View view, java.util.function.Predicate<View> test) {
        // Pre-order search: a node is tested before its children, so a matching parent wins over a
        // matching child.
        if (test.test(view)) {
            return view;
        }
        // The instanceof check sits in the loop condition, so leaf views skip the loop and return
        // null.
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            View found = first(((android.view.ViewGroup) view).getChildAt(i), test);
            if (found != null) {
                return found;
            }
        }
        // Callers dereference the result directly, so a miss fails there with a
        // NullPointerException.
        return null;
    }

    /**
     * Shares an upload link for docs and checks the server's receiver path and the text sent to
     * the other app.
     */
    @Test
    public void sharesAnUploadLinkForAFolder() throws Exception {
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class).setup().get();
        BradalinBrowserFragment fragment = (BradalinBrowserFragment) openMount(browser);

        fragment.onShareReceiver(named(fragment, "docs"), new Intent(Intent.ACTION_SEND).setType("text/plain"));

        Intent[] sent = new Intent[1];
        StandInApp.await(() -> (sent[0] = shadowOf(browser).getNextStartedActivity()) != null);
        assertEquals("/docs", app.api().receivers().get().receivers.get(0).path);
        // The sent text only needs to start with the address; anything after it is not checked.
        assertTrue(sent[0].getStringExtra(Intent.EXTRA_TEXT).startsWith(app.api().receivers().get().receivers.get(0).shortUrl));
    }

    /**
     * Another user opens a shared folder from their shared list and sees its contents.
     */
    @Test
    public void opensWhatOthersShareWithTheUser() throws Exception {
        files.upload("/docs", "plan.txt", "text/plain", 4L, new ByteArrayInputStream("plan".getBytes()), null);
        // A submount of /docs is what gets shared; the added user gets read permission only.
        Mounts.Mount share = app.api().mounts().mount(mount.id).createSubmount("docs", "/docs");
        Permissions read = new Permissions();
        read.put(Permissions.P.READ.toString(), true);
        app.api().mounts().mount(share.id).users().add(null, "friend@bradalin.test", read);
        // Switches the app to the invited user before the browser is built, so the browser loads
        // that user's view.
        StandInApp.account(app, standIn, "friend@bradalin.test", "friend");
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class).setup().get();

        browser.shared(null, null);
        StandInApp.await(() -> shown(browser) instanceof FileBrowserFragment && ((FileBrowserFragment) shown(browser)).current() != null
                && ((FileBrowserFragment) shown(browser)).current().files != null && ((FileBrowserFragment) shown(browser)).current().files.size() == 1);
        FileBrowserFragment shared = (FileBrowserFragment) shown(browser);
        assertEquals("docs", shared.current().files.get(0).name);

        // Opening the shared entry shows a new browser fragment, so the wait needs a different
        // instance holding the single uploaded file.
        shared.onFileClick(shared.current().files.get(0));
        StandInApp.await(() -> shown(browser) != shared && shown(browser) instanceof FileBrowserFragment
                && ((FileBrowserFragment) shown(browser)).current() != null && ((FileBrowserFragment) shown(browser)).current().files != null
                && ((FileBrowserFragment) shown(browser)).current().files.size() == 1);
        assertEquals("plan.txt", ((FileBrowserFragment) shown(browser)).current().files.get(0).name);
    }

    /**
     * Uploads a file, shares it through its notification's first action, checks that recreating
     * the screen keeps one chooser, and checks the screen closes at the link limit.
     */
    @Test
    public void sharesAnUploadedFileFromItsNotification() throws Exception {
        File local = new File(app.getTmpDir(), "trip.txt");
        java.nio.file.Files.write(local.toPath(), "trip".getBytes());
        // Uploads the local temp file into /docs; the notification with two actions marks the
        // finished upload.
        UploadWorker.uploadFile(app, mount.id, "/docs", local.getAbsolutePath());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        StandInApp.await(() -> shadowOf(notifications).getAllNotifications().stream().anyMatch(n -> n.actions != null && n.actions.length == 2));
        Notification done = shadowOf(notifications).getAllNotifications().stream().filter(n -> n.actions != null && n.actions.length == 2).findFirst().get();
        // The saved intent behind the first action is the one the share screen is started with.
        Intent share = shadowOf(done.actions[0].actionIntent).getSavedIntent();

        ActivityController<ShareFromActivity> controller = Robolectric.buildActivity(ShareFromActivity.class, share).setup();
        // The chooser is added asynchronously after setup, so its tag is polled for.
        StandInApp.await(() -> controller.get().getSupportFragmentManager().findFragmentByTag(ShareAppsDialogFragment.TAG) != null);
        // Turned, the screen keeps its one chooser.
        ShareFromActivity from = controller.recreate().get();
        // After recreate the restored chooser must be the only one, not a second one added on top.
        assertEquals(1, from.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof ShareAppsDialogFragment).count());
        from.onShareLink((FFile) share.getSerializableExtra(ShareFromActivity.ARG_TARGET), new Intent(Intent.ACTION_SEND).setType("text/plain"));

        StandInApp.await(() -> app.api().links().get().links.size() == 1);
        // The link is for the uploaded file's path on the server.
        assertEquals("/docs/trip.txt", app.api().links().get().links.get(0).path);

        // At the link limit the screen tells it and closes.
        app.api().mounts().mount(mount.id).links().link(app.api().links().get().links.get(0).id).delete();
        // These two links fill the limit of two, so the next share must be refused.
        app.api().mounts().mount(mount.id).links().create("/docs");
        app.api().mounts().mount(mount.id).links().create("/notes.txt");
        ShareFromActivity full = Robolectric.buildActivity(ShareFromActivity.class, share).setup().get();
        full.onShareLink((FFile) share.getSerializableExtra(ShareFromActivity.ARG_TARGET), new Intent(Intent.ACTION_SEND).setType("text/plain"));
        // The refusal is shown as a toast naming the limit of 2, and the screen then finishes.
        StandInApp.await(() -> app.getString(R.string.link_create_max_links_error, 2).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(full.isFinishing());
    }

    /** The participant row of the share dialog whose texts hold this name. */
    private static View participant(android.app.AlertDialog dialog, String name) {
        // Only rows the ListView currently has as children are searched; the method returns null
        // when none match, which lets callers poll on it.
        ListView list = dialog.findViewById(R.id.participants);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (StandInApp.texts(list.getChildAt(i)).contains(name)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Adds a group to an existing share, gives the invited user write permission and then removes
     * that user.
     */
    @Test
    public void addsAGroupChangesAPersonsRightsAndRemovesThem() throws Exception {
        Mounts.Mount share = app.api().mounts().mount(mount.id).createSubmount("docs", "/docs");
        Permissions read = new Permissions();
        read.put(Permissions.P.READ.toString(), true);
        app.api().mounts().mount(share.id).users().add(null, "friend@bradalin.test", read);
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class).setup().get();
        // The dialog is opened directly for the submount's id instead of from the browser's file
        // list.
        ShareInternalDialogFragment.create(share.id).show(browser.getSupportFragmentManager(), ShareInternalDialogFragment.TAG);
        StandInApp.await(() -> browser.getSupportFragmentManager().findFragmentByTag(ShareInternalDialogFragment.TAG) != null
                && ((DialogFragment) browser.getSupportFragmentManager().findFragmentByTag(ShareInternalDialogFragment.TAG)).getDialog() != null);
        android.app.AlertDialog dialog = (android.app.AlertDialog) ((DialogFragment) browser.getSupportFragmentManager()
                .findFragmentByTag(ShareInternalDialogFragment.TAG)).getDialog();
        // The existing participant's row must load before it can be worked on.
        StandInApp.await(() -> participant(dialog, "Friend User") != null);

        // "Team" is a group among the connections, so it is added as the group.
        ((TextView) dialog.findViewById(R.id.user)).setText("Team");
        // Clicks add again on every poll until the server lists exactly one group.
        StandInApp.await(() -> {
            dialog.findViewById(R.id.add).performClick();
            return app.api().mounts().mount(share.id).get().groups.size() == 1;
        });

        // Opens the row's permission controls so the write toggle can be clicked.
        participant(dialog, "Friend User").findViewById(R.id.permissions).performClick();
        participant(dialog, "Friend User").findViewById(R.id.perm_write).performClick();
        // Index 1 is read as the added user, with the owner first.
        StandInApp.await(() -> Boolean.TRUE.equals(app.api().mounts().mount(share.id).get().users.get(1).permissions.get("WRITE")));

        participant(dialog, "Friend User").findViewById(R.id.delete).performClick();
        // Only the owner is left after the delete.
        StandInApp.await(() -> app.api().mounts().mount(share.id).get().users.size() == 1);
    }

    /**
     * Clicking a link row opens the folder that holds the link's target; clicking a copy job's
     * title opens the job's destination folder.
     */
    @Test
    public void opensTheFolderOfALinkAndOfAJob() throws Exception {
        app.api().mounts().mount(mount.id).links().create("/docs");
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class).setup().get();
        browser.links(app.api().mounts().get(), null, null);
        StandInApp.await(() -> shown(browser) instanceof LinkListFragment && shown(browser).getView() != null
                && StandInApp.texts(shown(browser).getView().findViewById(R.id.list)).contains("docs"));

        ((RecyclerView) shown(browser).getView().findViewById(R.id.list)).getChildAt(0).performClick();
        // The link points at /docs, so its containing folder "/" is opened.
        StandInApp.await(() -> shown(browser) instanceof FileBrowserFragment && ((FileBrowserFragment) shown(browser)).current().here != null
                && "/".equals(((FileBrowserFragment) shown(browser)).current().here.path));

        // Copies notes.txt into /docs with no conflict resolution, giving the job list one row.
        app.api().jobs().files().copy(StandInApp.pair(mount.id, "/notes.txt", "/docs/notes.txt"), Jobs.JobCopyFiles.CONFLICT_RESOLUTION_NONE);
        browser.jobs(app.api().mounts().get(), null, null);
        StandInApp.await(() -> shown(browser) instanceof JobListFragment && shown(browser).getView() != null
                && ((RecyclerView) shown(browser).getView().findViewById(R.id.list)).getChildCount() == 1);
        ((RecyclerView) shown(browser).getView().findViewById(R.id.list)).getChildAt(0).findViewById(R.id.title).performClick();

        // The copy's destination /docs is the folder opened.
        StandInApp.await(() -> shown(browser) instanceof FileBrowserFragment && ((FileBrowserFragment) shown(browser)).current().here != null
                && "/docs".equals(((FileBrowserFragment) shown(browser)).current().here.path));
    }

    /**
     * With two links already made, sharing a third item shows the limit error on the screen
     * itself.
     */
    @Test
    public void tellsWhenTheLinkLimitIsReached() throws Exception {
        app.api().mounts().mount(mount.id).links().create("/docs");
        app.api().mounts().mount(mount.id).links().create("/notes.txt");
        files.createFolder("/", "third");
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class).setup().get();
        BradalinBrowserFragment fragment = (BradalinBrowserFragment) openMount(browser);

        fragment.onShareLink(named(fragment, "third"), new Intent(Intent.ACTION_SEND).setType("text/plain"));

        // The error text is looked for anywhere in the window's view tree, not in a toast.
        StandInApp.await(() -> StandInApp.texts(browser.getWindow().getDecorView())
                .contains(app.getString(R.string.link_create_max_links_error, 2)));
    }
}
