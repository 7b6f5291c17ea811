/*
 * Drives the file browser of a demo mount through its own UI entry points and checks both what the
 * list shows and what the server then holds. Before each test, openTheMount builds a root with two
 * folders and a five-byte text file, then opens BrowserActivity on that root. Tests call the shown
 * fragment directly or reach its popup menus, dialogs and started activities, and feed results
 * back through Robolectric. Because listings and jobs finish asynchronously, every check polls
 * with StandInApp.await, reading the list through fragment(), names() and file().
 */
package net.bradalin.android.app.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.zip.ZipInputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import net.bradalin.android.HostAccountManager;
import net.bradalin.android.StandIn;
import net.bradalin.android.StandInApp;
import net.bradalin.android.TestDocuments;
import net.bradalin.android.TestMediaStore;
import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.app.browser.files.FileBrowserFragment;
import net.bradalin.android.app.browser.files.bradalin.BradalinBrowserFragment;
import net.bradalin.android.app.browser.files.bradalin.BradalinSelectorFragment;
import net.bradalin.android.app.browser.files.dialogs.ConflictDialogFragment;
import net.bradalin.android.app.browser.files.dialogs.FileInfoDialogFragment;
import net.bradalin.android.app.files.FilesProvider.FFile;
import net.bradalin.android.app.files.Sorter;
import net.bradalin.android.app.gallery.BradalinGalleryActivity;
import net.bradalin.android.app.saf.DocumentCache;
import net.bradalin.android.app.util.DownloadProxyActivity;
import net.bradalin.api.rest.v2.RFiles;
import net.bradalin.api.rest.v2.data.Jobs;
import net.bradalin.api.rest.v2.data.Mounts;
import net.bradalin.app.R;

/**
 * HostAccountManager is installed as a Robolectric shadow for every test in this class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostAccountManager.class)
public class FilesTest {
    /**
     * JUnit 4 makes a new test object for each test method, so each test gets its own rule
     * instance, which openTheMount passes to StandInApp.demo.
     */
    @Rule
    public StandIn standIn = new StandIn();

    /**
     * All four fields are reassigned by openTheMount before each test; files is the REST handle
     * for the same mount that browser shows.
     */
    private BradalinApp app;
    private Mounts.Mount mount;
    private RFiles files;
    private BrowserActivity browser;

    /**
     * The content is created through the API before the activity exists, so the first listing of
     * "/" already holds docs, other and notes.txt.
     */
    @Before
    public void openTheMount() throws Exception {
        app = (BradalinApp) RuntimeEnvironment.getApplication();
        mount = StandInApp.demo(app, standIn);
        files = app.api().mounts().mount(mount.id).files();
        files.createFolder("/", "docs");
        files.createFolder("/", "other");
        // The declared size of 5 must match the bytes sent, the length of "notes".
        files.upload("/", "notes.txt", "text/plain", 5L, new ByteArrayInputStream("notes".getBytes()), null);

        browser = Robolectric.buildActivity(BrowserActivity.class).setup().get();
        browser.browse(mount, null, null);
        // Tests start only once the root listing has arrived, so file("docs") and similar lookups
        // can succeed right away.
        StandInApp.await(() -> names().contains("docs"));
    }

    /**
     * Returns null while the list container holds some other fragment or none, which lets the
     * polling helpers below treat that as "not ready yet".
     */
    private FileBrowserFragment fragment() {
        Fragment shown = browser.getSupportFragmentManager().findFragmentById(R.id.list);
        return shown instanceof FileBrowserFragment ? (FileBrowserFragment) shown : null;
    }

    /**
     * Yields an empty list, instead of throwing, while the fragment, its current state or its file
     * list is still null, so await lambdas can call it at any moment.
     */
    private List<String> names() {
        List<String> names = new ArrayList<String>();
        if (fragment() != null && fragment().current() != null && fragment().current().files != null) {
            for (FFile f : fragment().current().files) {
                names.add(f.name);
            }
        }
        return names;
    }

    /**
     * Returns the first entry with that exact name; the AssertionError lists the names shown at
     * that moment, which makes a failed lookup easy to read.
     */
    private FFile file(String name) {
        for (FFile f : fragment().current().files) {
            if (f.name.equals(name)) {
                return f;
            }
        }
        throw new AssertionError("No " + name + " in " + names());
    }

    @Test
    public void goesIntoAFolderAndBack() throws Exception {
        // The folder gets one file first, so after opening it the list must be exactly
        // ["inside.txt"].
        files.upload("/docs", "inside.txt", "text/plain", 1L, new ByteArrayInputStream(new byte[1]), null);

        fragment().onFileClick(file("docs"));
        StandInApp.await(() -> names().equals(Collections.singletonList("inside.txt")));
        assertEquals("/docs", fragment().current().here.path);

        // Back leaves the folder for its parent rather than closing the activity; the root listing
        // is then shown again.
        browser.onBackPressed();
        StandInApp.await(() -> names().contains("notes.txt"));
        assertEquals("/", fragment().current().here.path);
    }

    /** Each row's type icon shows in full, in the list and in the grid. */
    @Test
    public void showsTheRowsIconsInBothViewModes() throws Exception {
        // Two passes: the first checks the mode the list opened in, then the view-mode menu item
        // switches it, so the second pass checks the other mode.
        for (int mode = 0; mode < 2; mode++) {
            RecyclerView list = fragment().getView().findViewById(R.id.filelist);
            // Advancing the main looper lets the RecyclerView lay out and bind its rows; without
            // it findViewHolderForAdapterPosition(0) can return null.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            android.widget.ImageView icon = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.icon);
            assertEquals(View.VISIBLE, icon.getVisibility());
            // Both the view's alpha and the image's own alpha are checked, since either one alone
            // could dim the icon.
            assertEquals(1f, icon.getAlpha(), 0f);
            assertEquals(255, icon.getImageAlpha());
            fragment().onOptionsItemSelected(new RoboMenuItem(R.id.menu_viewmode));
        }
    }

    @Test
    public void createsRenamesAndDeletesWithUndo() throws Exception {
        // The operations run on the fragment's current folder, "/".
        fragment().getOps().createFolder(fragment().current().here, "fresh");
        StandInApp.await(() -> names().contains("fresh"));

        fragment().getOps().rename(file("notes.txt"), "renamed.txt");
        StandInApp.await(() -> names().contains("renamed.txt") && !names().contains("notes.txt"));
        assertEquals("renamed.txt", files.info("/renamed.txt").name);

        fragment().getOps().delete(file("renamed.txt"));
        StandInApp.await(() -> !names().contains("renamed.txt"));
        // Deleting moves the file to the trash, so the trash holds exactly one entry afterwards.
        assertEquals(1, app.api().trash().get().files.size());
        // The snack's Undo brings it back.
        StandInApp.await(() -> StandInApp.texts(browser.getWindow().getDecorView()).contains(app.getString(R.string.snack_action_undo)));
        clickText(app.getString(R.string.snack_action_undo));
        StandInApp.await(() -> names().contains("renamed.txt"));
        // Undo takes the file back out of the trash, leaving it empty.
        assertEquals(0, app.api().trash().get().files.size());
    }

    @Test
    public void showsFilesCopiedIntoTheOpenFolderAtTheirNewPath() throws Exception {
        // The folder is opened and listed, and 300 ms pass, before the copy job starts, so
        // notes.txt can only reach the list after its first load.
        fragment().onFileClick(file("docs"));
        StandInApp.await(() -> fragment().current().here != null && "/docs".equals(fragment().current().here.path));
        Thread.sleep(300);

        // The job copies /notes.txt of this mount to /docs/notes.txt with no conflict handling;
        // docs is empty, so no conflict arises.
        app.api().jobs().files().copy(StandInApp.pair(mount.id, "/notes.txt", "/docs/notes.txt"), Jobs.JobCopyFiles.CONFLICT_RESOLUTION_NONE);

        StandInApp.await(() -> names().contains("notes.txt"));
        // The entry must carry the path it has in the open folder, not the path of the copied
        // source.
        assertEquals("/docs/notes.txt", file("notes.txt").path);
    }

    /**
     * Clicks the first TextView in the window whose text equals the argument; a missing view
     * throws a NullPointerException, so callers await its text first. Idling afterwards runs the
     * work the click posts.
     */
    private void clickText(String text) {
        android.view.View view = find(browser.getWindow().getDecorView(), text);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first, pre-order search that returns the first match or null; contentEquals compares
     * against any CharSequence, so styled text matches too.
     */
    private static android.view.View find(android.view.View view, String text) {
        if (view instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) view).getText())) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                android.view.View found = find(((android.view.ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void uploadsFilesPickedFromTheAddButton() throws Exception {
        // Robolectric's content resolver shadow serves these three bytes for the URI, which is
        // what the upload reads.
        Uri picked = Uri.parse("content://net.bradalin.test/report.pdf");
        shadowOf(app.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream("pdf".getBytes()));
        // The add button's menu, as the user picks "Upload files" in it.
        Field fabMenu = BradalinBrowserFragment.class.getDeclaredField("fabMenu");
        fabMenu.setAccessible(true);
        ((PopupMenu) fabMenu.get(fragment())).getMenu().performIdentifierAction(R.id.menu_upload_file, 0);

        // The menu action starts a GET_CONTENT picker for a result; receiveResult then returns the
        // picked URI to the browser as if the user had chosen it.
        Intent pick = shadowOf(browser).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(browser).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));

        StandInApp.await(() -> names().contains("report.pdf"));
        // Three bytes, the length of "pdf", show the whole stream was uploaded.
        assertEquals(3L, (long) files.info("/report.pdf").size);
    }

    @Test
    public void aCopyOntoATakenNameAsksAndKeepsBoth() throws Exception {
        // docs already holds a notes.txt, so copying the root notes.txt into docs collides by
        // name.
        files.upload("/docs", "notes.txt", "text/plain", 1L, new ByteArrayInputStream(new byte[1]), null);
        // The files to copy are taken from the app's selection, and the selector's result only
        // names the target folder.
        app.setSelectedFiles(new HashSet<FFile>(Collections.singleton(file("notes.txt"))));

        // Calls the handler with the same request code and extra a SelectorActivity would return,
        // with docs as the target.
        fragment().onActivityResult(BradalinBrowserFragment.REQ_COPY, Activity.RESULT_OK,
                new Intent().putExtra(SelectorActivity.ARG_SELECTED, file("docs")));

        // The conflict dialog may sit in either fragment manager, so both are checked; then the
        // rename choice is given for conflict 0 with docs as target.
        StandInApp.await(() -> browser.getSupportFragmentManager().findFragmentByTag(ConflictDialogFragment.TAG) != null
                || fragment().getParentFragmentManager().findFragmentByTag(ConflictDialogFragment.TAG) != null);
        ((BradalinBrowserFragment) fragment()).onConflictDialogRename(0, file("docs"));

        StandInApp.await(() -> files.list("/docs").files.size() == 2);
        // Keeping both files renames the copy: notes.txt becomes "notes (1).txt", listed first in
        // /docs.
        assertEquals("notes (1).txt", files.list("/docs").files.get(0).name);
    }

    @Test
    public void opensAnImageInTheGalleryAndDrawsIt() throws Exception {
        // A real 40 by 30 JPEG made with ImageIO gives the gallery's decoder a picture it can
        // load; its byte count is the declared size.
        java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        files.upload("/", "photo.jpg", "image/jpeg", (long) jpeg.size(), new ByteArrayInputStream(jpeg.toByteArray()), null);
        // The upload happens after the first listing, so the list is reloaded to show photo.jpg.
        fragment().listFiles();
        StandInApp.await(() -> names().contains("photo.jpg"));

        fragment().onFileClick(file("photo.jpg"));

        // Opening an image starts BradalinGalleryActivity; that intent is then used to build and
        // set up the gallery itself.
        Intent gallery = shadowOf(browser).getNextStartedActivity();
        assertEquals(BradalinGalleryActivity.class.getName(), gallery.getComponent().getClassName());
        // Its page loads the full picture over the thumbnail and draws it, and again when the
        // user comes back to it from another app.
        org.robolectric.android.controller.ActivityController<BradalinGalleryActivity> controller = Robolectric.buildActivity(BradalinGalleryActivity.class, gallery).setup();
        View page = controller.get().findViewById(R.id.pager);
        // Each wait advances the main looper by 50 ms before checking, since the picture only
        // loads through posted work; the lifecycle round trip then makes the second pass check the
        // reload.
        for (int i = 0; i < 2; i++) {
            StandInApp.await(() -> {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                return fullPictureLoaded(page);
            });
            controller.pause().stop().restart().start().resume();
        }
    }

    /** The page's full picture, the last of its views (after its progress and thumbnail), is drawn. */
    private static boolean fullPictureLoaded(View view) {
        // A group whose last child is a SubsamplingScaleImageView decides the answer from that
        // child alone: loaded and visible. Any other group succeeds if some child subtree does. A
        // plain view always gives false.
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            View last = group.getChildCount() == 0 ? null : group.getChildAt(group.getChildCount() - 1);
            if (last instanceof com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView) {
                return ((com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView) last).isImageLoaded() && last.getVisibility() == View.VISIBLE;
            }
            for (int i = 0; i < group.getChildCount(); i++) {
                if (fullPictureLoaded(group.getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void bookmarksTheOpenFolderForTheMainList() throws Exception {
        fragment().onFileClick(file("docs"));
        StandInApp.await(() -> fragment().current().here != null && "/docs".equals(fragment().current().here.path));

        // Clicking the bookmark button while in /docs must add exactly that path to the server's
        // bookmarks.
        fragment().getView().findViewById(R.id.bookmark).performClick();

        StandInApp.await(() -> app.api().self().bookmarks().get().bookmarks.size() == 1);
        assertEquals("/docs", app.api().self().bookmarks().get().bookmarks.get(0).path);
    }

    @Test
    public void searchesTheOpenFolder() throws Exception {
        // Both "/notes.txt" and "/docs/notes-2.txt" contain "notes", but the search is limited to
        // /docs, so only notes-2.txt may show.
        files.upload("/docs", "notes-2.txt", "text/plain", 1L, new ByteArrayInputStream(new byte[1]), null);

        browser.search("notes", mount.id, "/docs");

        StandInApp.await(() -> names().equals(Collections.singletonList("notes-2.txt")));
    }

    @Test
    public void sortsBySizeBothWays() throws Exception {
        // big.bin is 100 bytes with no MIME type and notes.txt is 5, so descending puts big.bin
        // first and ascending reverses that.
        files.upload("/", "big.bin", null, 100L, new ByteArrayInputStream(new byte[100]), null);
        fragment().listFiles();
        StandInApp.await(() -> names().contains("big.bin"));

        fragment().onSortDialogOk(Sorter.SORT_ATTRIBUTE_SIZE, Sorter.DIR_DESCENDING);
        StandInApp.await(() -> names().indexOf("big.bin") < names().indexOf("notes.txt"));
        fragment().onSortDialogOk(Sorter.SORT_ATTRIBUTE_SIZE, Sorter.DIR_ASCENDING);
        StandInApp.await(() -> names().indexOf("notes.txt") < names().indexOf("big.bin"));
        // Folders stay first, by name.
        assertEquals(Arrays.asList("docs", "other"), names().subList(0, 2));
    }

    /** The row's action menu, as the user opens it and picks an action. */
    private void rowAction(String name, int action) throws Exception {
        RecyclerView list = fragment().getView().findViewById(R.id.filelist);
        int position = fragment().current().files.indexOf(file(name));
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        Object holder = list.findViewHolderForAdapterPosition(position);
        Field menu = holder.getClass().getDeclaredField("actionsMenu");
        menu.setAccessible(true);
        ((PopupMenu) menu.get(holder)).getMenu().performIdentifierAction(action, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void downloadsAFolderAsAZipArchive() throws Exception {
        // TestMediaStore is registered under MediaStore's authority, so the download's inserts
        // land in its entries and files maps.
        TestMediaStore media = Robolectric.setupContentProvider(TestMediaStore.class, MediaStore.AUTHORITY);
        files.upload("/docs", "inside.txt", "text/plain", 6L, new ByteArrayInputStream("inside".getBytes()), null);

        // The download action starts DownloadProxyActivity through the application, so the intent
        // is read from the app's shadow and then built to run the download.
        rowAction("docs", R.id.menu_download);
        Intent proxy = shadowOf(app).getNextStartedActivity();
        Robolectric.buildActivity(DownloadProxyActivity.class, proxy).setup();

        // The download counts as done only when its single MediaStore entry has IS_PENDING back at
        // 0, the marker for a finished write.
        StandInApp.await(() -> media.entries.size() == 1
                && Integer.valueOf(0).equals(media.entries.values().iterator().next().getAsInteger(MediaStore.MediaColumns.IS_PENDING)));
        assertEquals("docs.zip", media.entries.values().iterator().next().getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        // The saved file must be a zip archive whose first entry is the folder's inside.txt, under
        // the name docs.zip.
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(media.files.values().iterator().next()))) {
            assertEquals("inside.txt", zip.getNextEntry().getName());
        }
    }

    @Test
    public void showsAFileInfoWithItsType() throws Exception {
        rowAction("notes.txt", R.id.menu_info);

        // The wait accepts the dialog in either manager, but it is then read from the fragment's
        // parent manager only.
        StandInApp.await(() -> browser.getSupportFragmentManager().findFragmentByTag(FileInfoDialogFragment.TAG) != null
                || fragment().getParentFragmentManager().findFragmentByTag(FileInfoDialogFragment.TAG) != null);
        DialogFragment info = (DialogFragment) fragment().getParentFragmentManager().findFragmentByTag(FileInfoDialogFragment.TAG);
        List<String> texts = StandInApp.texts(info.getDialog().getWindow().getDecorView());
        // A text/plain file must show its name and the type label "Text"; the message lists every
        // text found, to help when this fails.
        assertTrue(texts.toString(), texts.contains("notes.txt") && texts.contains("Text"));
    }

    @Test
    public void selectsByLongPressAndDeletesMany() throws Exception {
        // The long press starts selection mode and reports the event as handled; from then on a
        // tap on "other" adds it to the selection instead of opening it.
        assertTrue(fragment().onFileLongClick(file("notes.txt")));
        fragment().onFileClick(file("other"));
        Toolbar contextbar = browser.findViewById(R.id.contextbar);
        assertEquals(View.VISIBLE, contextbar.getVisibility());

        // Deleting from the context bar removes both selected entries, leaving docs alone on the
        // server and in the list.
        contextbar.getMenu().performIdentifierAction(R.id.menu_delete, 0);

        StandInApp.await(() -> files.list("/").files.size() == 1);
        assertEquals("docs", files.list("/").files.get(0).name);
        StandInApp.await(() -> names().equals(Collections.singletonList("docs")));
    }

    /**
     * The view mode is read from the layout manager: grid when it is a GridLayoutManager, list
     * otherwise.
     */
    private boolean grid() {
        return ((RecyclerView) fragment().getView().findViewById(R.id.filelist)).getLayoutManager() instanceof GridLayoutManager;
    }

    @Test
    public void keepsTheViewModeOfEachFolder() throws Exception {
        // The starting mode is not fixed, so every check is made against it. For example, if root
        // starts as a list, root becomes grid; docs opens as grid and is switched to list; root
        // shows grid again and docs shows list again.
        boolean initial = grid();
        fragment().onOptionsItemSelected(new RoboMenuItem(R.id.menu_viewmode));
        assertEquals(!initial, grid());

        // A folder not seen before opens in the mode at hand; its own change is kept for it.
        fragment().onFileClick(file("docs"));
        StandInApp.await(() -> fragment().current().here != null && "/docs".equals(fragment().current().here.path));
        assertEquals(!initial, grid());
        fragment().onOptionsItemSelected(new RoboMenuItem(R.id.menu_viewmode));
        assertEquals(initial, grid());

        browser.onBackPressed();
        StandInApp.await(() -> "/".equals(fragment().current().here.path));
        assertEquals(!initial, grid());
        fragment().onFileClick(file("docs"));
        StandInApp.await(() -> "/docs".equals(fragment().current().here.path));
        assertEquals(initial, grid());
    }

    @Test
    public void dropsFilesRemovedElsewhere() throws Exception {
        // The file is removed through the API after the list has loaded and 300 ms have passed, so
        // the list must drop it without any action in the app.
        Thread.sleep(300);

        files.delete("/notes.txt", null);

        StandInApp.await(() -> !names().contains("notes.txt"));
    }

    @Test
    public void opensAPdfByItsDownloadAddress() throws Exception {
        files.upload("/", "guide.pdf", "application/pdf", 3L, new ByteArrayInputStream("pdf".getBytes()), null);
        fragment().listFiles();
        StandInApp.await(() -> names().contains("guide.pdf"));

        fragment().onFileClick(file("guide.pdf"));

        // A one-element array lets the lambda store the intent it polls for, because a captured
        // local must be effectively final.
        Intent[] view = new Intent[1];
        StandInApp.await(() -> (view[0] = shadowOf(browser).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, view[0].getAction());
        // The intent's data is an address the test fetches over HTTP; its body must be the three
        // uploaded bytes.
        HttpURLConnection c = (HttpURLConnection) new URL(view[0].getData().toString()).openConnection();
        assertEquals("pdf", new String(c.getInputStream().readAllBytes()));
    }

    @Test
    public void copiesTheSelectionToAFolderPickedInTheSelector() throws Exception {
        // Copying from the context bar opens SelectorActivity for a result, and that same intent
        // is used to build the selector.
        fragment().onFileLongClick(file("notes.txt"));
        Toolbar contextbar = browser.findViewById(R.id.contextbar);
        contextbar.getMenu().performIdentifierAction(R.id.menu_copy, 0);
        Intent pick = shadowOf(browser).getNextStartedActivityForResult().intent;
        assertEquals(SelectorActivity.class.getName(), pick.getComponent().getClassName());

        // In the picker: the mount, then "docs", then a new folder there, and OK.
        SelectorActivity selector = Robolectric.buildActivity(SelectorActivity.class, pick).setup().get();
        // The selector first shows its own start list; only then is the mount opened in it.
        StandInApp.await(() -> StandInApp.texts(selector.findViewById(R.id.list)).contains("Bradalin"));
        selector.browse(mount, null, null);
        StandInApp.await(() -> shownIn(selector) != null && shownIn(selector).current() != null && shownIn(selector).current().files != null
                && !shownIn(selector).current().files.isEmpty());
        // Only docs is clicked; the loop continues over the rest without clicking.
        for (FFile f : shownIn(selector).current().files) {
            if (f.name.equals("docs")) {
                shownIn(selector).onFileClick(f);
            }
        }
        StandInApp.await(() -> shownIn(selector).current().here != null && "/docs".equals(shownIn(selector).current().here.path));
        ((BradalinSelectorFragment) shownIn(selector)).onCreateFolderDialogOk("copies");
        StandInApp.await(() -> shownIn(selector).current().files.size() == 1);
        shownIn(selector).onFileClick(shownIn(selector).current().files.get(0));
        StandInApp.await(() -> shownIn(selector).current().here != null && "/docs/copies".equals(shownIn(selector).current().here.path));
        // OK sets the selector's result, which is handed back to the browser as if the selector
        // had finished.
        selector.findViewById(R.id.btn_ok).performClick();

        shadowOf(browser).receiveResult(pick, shadowOf(selector).getResultCode(), shadowOf(selector).getResultIntent());
        StandInApp.await(() -> files.list("/docs/copies").files.size() == 1);
        assertEquals("notes.txt", files.list("/docs/copies").files.get(0).name);
    }

    /**
     * The same lookup as fragment(), applied to the selector's list container.
     */
    private static FileBrowserFragment shownIn(SelectorActivity selector) {
        Fragment shown = selector.getSupportFragmentManager().findFragmentById(R.id.list);
        return shown instanceof FileBrowserFragment ? (FileBrowserFragment) shown : null;
    }

    @Test
    public void createsAFolderFromTheAddButtonButNotWithAnEmptyName() throws Exception {
        // The add button's create-folder item opens an AlertDialog, found as the latest dialog
        // once it shows.
        Field fabMenu = BradalinBrowserFragment.class.getDeclaredField("fabMenu");
        fabMenu.setAccessible(true);
        ((PopupMenu) fabMenu.get(fragment())).getMenu().performIdentifierAction(R.id.menu_create_folder, 0);
        StandInApp.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        EditText name = dialog.findViewById(R.id.folder_name);

        // The name is typed and then cleared, so the empty name is reached by editing; OK must
        // then be disabled.
        name.setText("x");
        name.setText("");
        assertFalse(dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).isEnabled());
        name.setText("made");
        // With a name entered, OK creates the folder, which the server reports with type "dir".
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        StandInApp.await(() -> names().contains("made"));
        assertEquals("dir", files.info("/made").type);
    }

    @Test
    public void listsRecentFilesAndOpensTheFolderOfOne() throws Exception {
        // The short pause gives latest.txt a later time than notes.txt from setup, so the recent
        // list, newest first, must show it before notes.txt.
        Thread.sleep(20);
        files.upload("/docs", "latest.txt", "text/plain", 1L, new ByteArrayInputStream(new byte[1]), null);

        browser.recent(null, null);
        StandInApp.await(() -> names().contains("latest.txt") && names().indexOf("latest.txt") < names().indexOf("notes.txt"));
        // Opening the folder of a recent file shows its parent, /docs.
        rowAction("latest.txt", R.id.menu_open_folder);

        StandInApp.await(() -> fragment().current().here != null && "/docs".equals(fragment().current().here.path));
    }

    @Test
    public void keepsTheSelectionOffline() throws Exception {
        fragment().onFileLongClick(file("docs"));
        Toolbar contextbar = browser.findViewById(R.id.contextbar);

        // Keeping docs offline registers an offline root for this mount and path in the
        // DocumentCache.
        contextbar.getMenu().performIdentifierAction(R.id.menu_copy_offline, 0);

        StandInApp.await(() -> DocumentCache.getInstance(app).getOfflineRoot(mount.id, "/docs") != null);
    }

    @Test
    public void takesAPhotoAndUploadsIt() throws Exception {
        // With the rationale flag set, the app must explain why it needs the camera before asking.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        Field fabMenu = BradalinBrowserFragment.class.getDeclaredField("fabMenu");
        fabMenu.setAccessible(true);
        ((PopupMenu) fabMenu.get(fragment())).getMenu().performIdentifierAction(R.id.menu_upload_photo, 0);

        // Why the camera is needed is told first; then it is asked for, and granted.
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog's first text is the camera explanation; its positive button leads to the
        // permission request.
        assertEquals(app.getString(R.string.permission_explanation_camera_upload), StandInApp.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).get(0));
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = shadowOf(browser).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // The grant is recorded in the shadow and then delivered with the request code the app
        // used.
        browser.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});

        // The capture intent names an output URI; four bytes are written there where the camera
        // would save its picture.
        Intent camera = shadowOf(browser).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = app.getContentResolver().openOutputStream(output)) {
            out.write("jpeg".getBytes());
        }
        // No result data is passed, so the upload must read the output URI given in the capture
        // intent.
        shadowOf(browser).receiveResult(camera, Activity.RESULT_OK, null);

        // Only the name pattern photo-*.jpg is checked, since the rest of the name is not fixed.
        StandInApp.await(() -> names().stream().anyMatch(n -> n.startsWith("photo-") && n.endsWith(".jpg")));
    }

    @Test
    public void followsFilesMovedOutAndInElsewhere() throws Exception {
        fragment().onFileClick(file("docs"));
        StandInApp.await(() -> fragment().current().here != null && "/docs".equals(fragment().current().here.path));
        // The empty-folder text shows that docs was listed with nothing in it, before the moves
        // start.
        StandInApp.await(() -> StandInApp.texts(fragment().getView()).contains(app.getString(R.string.empty_files)));
        Thread.sleep(300);

        // A move into the open folder adds the entry with its new path; a move out to "other"
        // empties the list again.
        moveTo("/notes.txt", "/docs/notes.txt");
        StandInApp.await(() -> names().contains("notes.txt"));
        assertEquals("/docs/notes.txt", file("notes.txt").path);
        moveTo("/docs/notes.txt", "/other/notes.txt");
        StandInApp.await(() -> names().isEmpty());
    }

    /**
     * Starts a move job in this mount with no conflict handling, from one path to the other.
     */
    private void moveTo(String from, String to) throws Exception {
        app.api().jobs().files().move(StandInApp.pair(mount.id, from, to), Jobs.JobMoveFiles.CONFLICT_RESOLUTION_NONE);
    }

    @Test
    public void opensOtherFilesThroughTheDocumentProviderOrDownloadsThem() throws Exception {
        // With no MIME type given, the file opens through the app's document provider: a content
        // URI under its own authority.
        files.upload("/", "data.odt", null, 1L, new ByteArrayInputStream(new byte[1]), null);
        fragment().listFiles();
        StandInApp.await(() -> names().contains("data.odt"));

        fragment().onFileClick(file("data.odt"));
        Intent view = shadowOf(browser).getNextStartedActivity();
        assertEquals("content", view.getData().getScheme());
        assertEquals(app.getString(R.string.net_bradalin_app_config_saf_authority), view.getData().getAuthority());

        // With no app to view it, it is downloaded instead.
        shadowOf(app).checkActivities(true);
        fragment().onFileClick(file("data.odt"));
        assertEquals(app.getString(R.string.error_open_no_application, "data.odt"), ShadowToast.getTextOfLatestToast());
        assertEquals(DownloadProxyActivity.class.getName(), shadowOf(browser).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void uploadsAFolderPickedFromTheAddButton() throws Exception {
        // TestDocuments serves files from a static root folder, so a temporary tree with
        // album/cover.jpg is set up before the provider is registered.
        TestDocuments.root = java.nio.file.Files.createTempDirectory("tree").toFile();
        File album = new File(TestDocuments.root, "album");
        album.mkdirs();
        java.nio.file.Files.write(new File(album, "cover.jpg").toPath(), "cover".getBytes());
        Robolectric.setupContentProvider(TestDocuments.class, TestDocuments.AUTHORITY);
        Field fabMenu = BradalinBrowserFragment.class.getDeclaredField("fabMenu");
        fabMenu.setAccessible(true);
        ((PopupMenu) fabMenu.get(fragment())).getMenu().performIdentifierAction(R.id.menu_upload_folder, 0);

        Intent pick = shadowOf(browser).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.getAction());
        // The result names the tree document "album", so its one file is uploaded into a new
        // /album folder.
        shadowOf(browser).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(DocumentsContract.buildTreeDocumentUri(TestDocuments.AUTHORITY, "album")));

        StandInApp.await(() -> names().contains("album"));
        StandInApp.await(() -> files.list("/album").files.size() == 1);
    }

    @Test
    public void selectsAllAndNone() throws Exception {
        fragment().onFileLongClick(file("docs"));
        Toolbar contextbar = browser.findViewById(R.id.contextbar);

        // Select all covers the three root entries, docs, other and notes.txt, so the count reads
        // "3 selected"; deselect all leaves the bar shown with "0 selected".
        contextbar.getMenu().performIdentifierAction(R.id.menu_select_all, 0);
        assertTrue(StandInApp.texts(fragment().getView()).contains("3 selected"));
        contextbar.getMenu().performIdentifierAction(R.id.menu_deselect_all, 0);
        assertTrue(StandInApp.texts(fragment().getView()).contains("0 selected"));
    }
}
