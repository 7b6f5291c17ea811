/*
 * Runs a file browser screen for server-side mounts. It builds per-item action menus and a
 * floating create button, turns user choices into API calls, background tasks, dialogs and upload
 * jobs, and keeps the listing current from a server event stream. Item clicks go from the view
 * holders' popup menus into ops, the share and rename dialogs, or download. Dialog results come
 * back through the implemented callback interfaces and run CreateLinkTask, CreateReceiverTask or
 * ShareInternalTask, whose onSuccess redraws the row and then shares, edits or copies the result.
 * The event stream opens in onStart and closes in onStop, and its messages are posted to
 * eventHandler, which also serves as the lock around every open and close. Picker, camera, copy
 * and move flows leave through startActivityForResult and return in onActivityResult;
 * lastPhotoPath and the app's selected-file set carry state across that round trip.
 */
package net.bradalin.android.app.browser.files.bradalin;

import android.Manifest;
import android.app.Activity;
import android.app.SearchManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;

import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import com.eclipsesource.json.JsonObject;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.neovisionaries.ws.client.WebSocketException;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.app.browser.BrowserActivity;
import net.bradalin.android.app.browser.SelectorActivity;
import net.bradalin.android.app.browser.files.FileBrowserFragment;
import net.bradalin.android.app.browser.files.FileGridViewHolder;
import net.bradalin.android.app.browser.files.FileListViewHolder;
import net.bradalin.android.app.browser.files.FileViewHolder;
import net.bradalin.android.app.browser.files.dialogs.ConflictDialogFragment;
import net.bradalin.android.app.browser.files.dialogs.CreateFolderDialogFragment;
import net.bradalin.android.app.browser.files.dialogs.RenameDialogFragment;
import net.bradalin.android.app.browser.links.LinkEditDialogFragment;
import net.bradalin.android.app.files.FilesProvider;
import net.bradalin.android.app.files.MountPathFilesProvider;
import net.bradalin.android.app.files.RecentFilesProvider;
import net.bradalin.android.app.files.SearchFilesProvider;
import net.bradalin.android.app.share.ShareAppsDialogFragment;
import net.bradalin.android.app.share.ShareInternalDialogFragment;
import net.bradalin.android.app.util.DownloadProxyActivity;
import net.bradalin.android.foundation.sdk.EventStream;
import net.bradalin.android.foundation.services.UploadWorker;
import net.bradalin.android.foundation.util.IBradalinActivity;
import net.bradalin.android.foundation.util.BradalinContextTask;
import net.bradalin.android.foundation.util.PathUtils;
import net.bradalin.android.foundation.util.PermissionExplanationDialogFragment;
import net.bradalin.api.http.errors.HttpException;
import net.bradalin.api.rest.v2.data.BaseLink;
import net.bradalin.api.rest.v2.data.Jobs;
import net.bradalin.api.rest.v2.data.Links;
import net.bradalin.api.rest.v2.data.Mounts;
import net.bradalin.api.rest.v2.data.Receivers;
import net.bradalin.app.R;

/**
 * Acts as the callback target for every dialog it opens and for the event stream, so most public
 * methods here are entered from those collaborators rather than from the layout.
 */
public class BradalinBrowserFragment extends FileBrowserFragment implements PermissionExplanationDialogFragment.PermissionDialogCallbacks, CreateFolderDialogFragment.CreateFolderDialogCallbacks, RenameDialogFragment.RenameDialogCallbacks, ShareAppsDialogFragment.ShareDialogCallbacks, LinkEditDialogFragment.LinkEditCallbacks, ConflictDialogFragment.ConflictDialogCallbacks, BrowserActivity.SearchContextProvider, EventStream.EventHandler {
    private static final String TAG = BradalinBrowserFragment.class.getName();

    /**
     * Public request codes matched in onActivityResult: a RESULT_OK for REQ_COPY runs ops.copy,
     * and one for REQ_MOVE runs ops.move, on the app's stored selection.
     */
    public static final int REQ_COPY = 201;
    public static final int REQ_MOVE = 202;
    /**
     * Request code of the camera capture; its result either uploads or deletes the file at
     * lastPhotoPath.
     */
    private static final int REQ_PHOTO = 101;

    /**
     * Bundle key that lets lastPhotoPath survive recreation of the fragment while the camera is in
     * front; written in onSaveInstanceState and read in onCreate.
     */
    private static final String STATE_PHOTO_PATH = BradalinBrowserFragment.class.getName() + ".STATE_PHOTO_PATH";

    protected ImageButton bookmark;

    /**
     * Set in onCreateOptionsMenu; getSearchContext returns null until it exists.
     */
    protected SearchView searchView;

    protected FloatingActionButton fab;
    /**
     * Create menu anchored to fab. It is shown only when animFabOpen ends, and dismissing it
     * starts animFabClose.
     */
    protected PopupMenu fabMenu;

    /**
     * Loaded in setupAnimations during onCreate. Their listeners show, hide and rotate fab and
     * show fabMenu, so they rely on onCreateView having set both before any of them runs.
     */
    protected Animation animFabScaleIn;
    protected Animation animFabScaleOut;
    protected Animation animFabOpen;
    protected Animation animFabClose;

    /**
     * Absolute path of the temp file the camera writes to. It is set just before capture is
     * launched, cleared once the result is handled, and null while no capture is pending.
     */
    String lastPhotoPath;

    /**
     * Created in onCreate. It posts list updates from stream callbacks and the delayed reopen from
     * onError, and it is also the lock taken around every open and close of eventStream.
     */
    protected Handler eventHandler;
    protected EventStream eventStream;

    private final boolean USE_EXPLICIT_CHOOSER = false;

    /**
     * Delay in milliseconds, 30 seconds, before onError tries to reopen the stream.
     */
    private static final long EVENT_STREAM_REOPEN_DELAY = 30000;

    /**
     * List row holder that adds a popup of per-file actions and hides the entries that the bound
     * item's permissions rule out.
     */
    protected class BradalinFileListViewHolder extends FileListViewHolder {
        protected PopupMenu actionsMenu;

        public BradalinFileListViewHolder(View itemView) {
            super(BradalinBrowserFragment.this, itemView);
            // The popup is built once per holder; fixActions only toggles the visibility of its
            // entries as the bound item changes.
            this.actionsMenu = setupActionsMenu(this.actions, this);
        }

        @Override
        protected void fixActions() {
            super.fixActions();

            // The overflow button is hidden while multi-selection is active, or when the item has
            // neither link nor write permission. INVISIBLE keeps its space in the row, unlike the
            // GONE used by the grid holder.
            if ((BradalinBrowserFragment.this.listSelection != null && BradalinBrowserFragment.this.listSelection.isStarted()) || (!item.permLink && !item.permWrite)) {
                actions.setVisibility(View.INVISIBLE);
            } else {
                actions.setVisibility(View.VISIBLE);
            }

            // Delete and rename need write permission, and share needs link or mount permission.
            // Receive also needs a folder with write permission. For example, a folder with
            // permLink but no permWrite shows share but not receive, delete or rename.
            this.actionsMenu.getMenu().findItem(R.id.menu_delete).setVisible(this.item.permWrite);
            this.actionsMenu.getMenu().findItem(R.id.menu_rename).setVisible(this.item.permWrite);
            this.actionsMenu.getMenu().findItem(R.id.menu_share).setVisible(this.item.permLink || this.item.permMount);
            this.actionsMenu.getMenu().findItem(R.id.menu_receive).setVisible(this.item.isDir && (this.item.permLink || this.item.permMount) && this.item.permWrite);
        }
    }

    /**
     * Grid cell counterpart of BradalinFileListViewHolder, with the same permission rules for the
     * popup entries.
     */
    protected class BradalinFileGridViewHolder extends FileGridViewHolder {
        protected PopupMenu actionsMenu;

        public BradalinFileGridViewHolder(View itemView) {
            super(BradalinBrowserFragment.this, itemView);
            this.actionsMenu = setupActionsMenu(this.actions, this);
        }

        @Override
        public void fixActions() {
            super.fixActions();

            // Here the button is GONE rather than INVISIBLE, so it takes no space in the cell
            // while hidden.
            if ((BradalinBrowserFragment.this.listSelection != null && BradalinBrowserFragment.this.listSelection.isStarted()) || (!item.permLink && !item.permWrite)) {
                actions.setVisibility(View.GONE);
            } else {
                actions.setVisibility(View.VISIBLE);
            }

            this.actionsMenu.getMenu().findItem(R.id.menu_delete).setVisible(this.item.permWrite);
            this.actionsMenu.getMenu().findItem(R.id.menu_rename).setVisible(this.item.permWrite);
            this.actionsMenu.getMenu().findItem(R.id.menu_share).setVisible(this.item.permLink || this.item.permMount);
            this.actionsMenu.getMenu().findItem(R.id.menu_receive).setVisible(this.item.isDir && (this.item.permLink || this.item.permMount) && this.item.permWrite);
        }
    }

    /**
     * Builds the per-item popup on actions and wires each entry to the matching operation.
     * holder.getItem() is read inside the listener at click time, not captured, so a recycled
     * holder acts on the item it shows at that moment.
     */
    protected PopupMenu setupActionsMenu(final View actions, final FileViewHolder holder) {
        PopupMenu actionsMenu = new PopupMenu(getActivity(), actions, Gravity.NO_GRAVITY);
        // Visible to start with; fixActions later hides it based on selection state and
        // permissions.
        actions.setVisibility(View.VISIBLE);

        actions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionsMenu.show();
            }
        });

        actionsMenu.inflate(R.menu.files_item_actions_menu);

        // Open folder is kept only for search and recent listings, whose items come from other
        // folders. The check uses the provider current when the holder is created. If current or
        // its provider is null, the entry stays.
        if (this.current != null && this.current.provider != null && !(this.current.provider instanceof SearchFilesProvider) && !(this.current.provider instanceof RecentFilesProvider)) {
            actionsMenu.getMenu().removeItem(R.id.menu_open_folder);
        }

        actionsMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int itemId = item.getItemId();
                if (itemId == R.id.menu_delete) {
                    ops.delete(holder.getItem());
                    return true;
                } else if (itemId == R.id.menu_download) {
                    // download takes a set, so a one-element set is built for the single item.
                    Set<FilesProvider.FFile> files = new HashSet<>();
                    files.add(holder.getItem());
                    download(files);
                    return true;
                } else if (itemId == R.id.menu_share) {
                    openShareLinkDialog(holder.getItem());
                    return true;
                } else if (itemId == R.id.menu_receive) {
                    openShareReceiverDialog(holder.getItem());
                    return true;
                } else if (itemId == R.id.menu_rename) {
                    openRenameDialog(holder.getItem());
                    return true;
                } else if (itemId == R.id.menu_info) {
                    openFileInfoDialog(holder.getItem());
                    return true;
                } else if (itemId == R.id.menu_open_folder) {
                    // Looks up the item's mount in the mounts map that only the search and recent
                    // providers carry. If the id is missing, nothing happens, though the click
                    // still counts as handled. Otherwise the activity browses to the item's parent
                    // folder and is also given the item name.
                    Mounts.Mount mount = null;
                    if (BradalinBrowserFragment.this.current.provider instanceof SearchFilesProvider) {
                        mount = ((SearchFilesProvider) BradalinBrowserFragment.this.current.provider).mounts.get(holder.getItem().mountId);
                    } else if (BradalinBrowserFragment.this.current.provider instanceof RecentFilesProvider) {
                        mount = ((RecentFilesProvider) BradalinBrowserFragment.this.current.provider).mounts.get(holder.getItem().mountId);
                    }
                    if (mount != null) {
                        ((BrowserActivity) BradalinBrowserFragment.this.getActivity()).browse(mount, PathUtils.parent(holder.getItem().path), holder.getItem().name, null, null);
                    }
                    return true;
                }

                // Returning false marks ids not matched above as unhandled by this listener.
                return false;
            }
        });

        return actionsMenu;
    }

    @Override
    protected FileViewHolder createListItemHolder(FileBrowserFragment fragment, ViewGroup root, LayoutInflater inflater) {
        return new BradalinFileListViewHolder(inflater.inflate(R.layout.item_file_list, root, false));
    }

    @Override
    protected FileViewHolder createGridItemHolder(FileBrowserFragment fragment, ViewGroup root, LayoutInflater inflater) {
        return new BradalinFileGridViewHolder(inflater.inflate(R.layout.item_file_grid, root, false));
    }

    /**
     * Registers with the stream for the whole mount of the current folder, using path "/", not
     * only the folder itself; onMessage then filters by parent path. Nothing is registered while
     * no folder is loaded, and registration happens only from onOpened.
     */
    protected void registerForCurrentEvents(EventStream eventStream) {
        if (this.current().here != null) {
            EventStream.Registration reg = new EventStream.Registration();
            reg.mountId = this.current().here.mountId;
            reg.path = "/";
            eventStream.register(reg);
        }
    }

    @Override
    public void onOpened(EventStream eventStream) {
        // Called by the stream once it connects, so every reopen registers for the current mount
        // again.
        this.registerForCurrentEvents(eventStream);
    }

    @Override
    public void onMessage(EventStream eventStream, JsonObject message) {
        // Messages whose action is not "event" are ignored. Missing fields default to empty
        // strings, so the comparisons below never get null from these reads.
        String action = message.getString("action", "");
        final FilesProvider.FFile currentHere = this.current().here;

        // With no loaded folder there is no list to update.
        if (currentHere == null) {
            return;
        }

        if (action.equals("event")) {
            JsonObject event = message.get("event").asObject();
            String type = event.getString("type", "");
            final String mountId = event.getString("mountId", "");
            final String targetPath = event.getString("path", "");
            // Each event is matched by comparing its mount with the current mount and the parent
            // of its path with the current folder path.
            String targetParent = PathUtils.parent(targetPath);

            if (type.equals("fileCreated")) {
                if (mountId.equals(currentHere.mountId) && targetParent.equals(currentHere.path)) {
                    final FilesProvider.FFile file;
                    // A MountPathFilesProvider gets its own overload of fromEventStreamMessage;
                    // any other provider builds the file from the bare mount id and path.
                    if (this.current.provider instanceof MountPathFilesProvider) {
                        file = FilesProvider.FFile.fromEventStreamMessage(event.get("file").asObject(), targetPath, (MountPathFilesProvider) this.current.provider);
                    } else {
                        file = FilesProvider.FFile.fromEventStreamMessage(event.get("file").asObject(), mountId, targetPath);
                    }
                    // The file is built before posting, so the posted runnable only inserts it.
                    // The list change itself runs on the thread that created eventHandler in
                    // onCreate.
                    eventHandler.post(new RunWhenAttached() {
                        @Override
                        public void work() {
                            BradalinBrowserFragment.this.itemInserted(file);
                        }
                    });
                }
            } else if (type.equals("fileRemoved")) {
                // A removal is shown only when the removed path's parent is the current folder on
                // the same mount.
                if (mountId.equals(currentHere.mountId) && targetParent.equals(currentHere.path)) {
                    eventHandler.post(new RunWhenAttached() {
                        @Override
                        public void work() {
                            BradalinBrowserFragment.this.itemRemoved(targetPath);
                        }
                    });
                }
            } else if (type.equals("fileCopied")) {
                // A copy shows up only when its destination folder, the parent of newPath, is the
                // current folder on the same mount.
                String targetNewPath = event.getString("newPath", "");
                String targetNewParent = PathUtils.parent(targetNewPath);
                if (mountId.equals(currentHere.mountId) && targetNewParent.equals(currentHere.path)) {
                    final FilesProvider.FFile file;
                    if (this.current.provider instanceof MountPathFilesProvider) {
                        file = FilesProvider.FFile.fromEventStreamMessage(event.get("file").asObject(), targetNewPath, (MountPathFilesProvider) this.current.provider);
                    } else {
                        file = FilesProvider.FFile.fromEventStreamMessage(event.get("file").asObject(), mountId, targetNewPath);
                    }
                    eventHandler.post(new RunWhenAttached() {
                        @Override
                        public void work() {
                            BradalinBrowserFragment.this.itemInserted(file);
                        }
                    });
                }
            } else if (type.equals("fileMoved")) {
                // A move whose source parent is the current folder removes the old entry;
                // otherwise a move whose destination parent is the current folder inserts one.
                // When both parents equal the current folder, only the removal branch runs because
                // it is tested first.
                String targetNewPath = event.getString("newPath", "");
                String targetNewParent = PathUtils.parent(targetNewPath);
                if (mountId.equals(currentHere.mountId)) {
                    if (targetParent.equals(currentHere.path)) {
                        eventHandler.post(new RunWhenAttached() {
                            @Override
                            public void work() {
                                BradalinBrowserFragment.this.itemRemoved(targetPath);
                            }
                        });
                    } else if (targetNewParent.equals(currentHere.path)) {
                        final FilesProvider.FFile file;
                        if (this.current.provider instanceof MountPathFilesProvider) {
                            file = FilesProvider.FFile.fromEventStreamMessage(event.get("file").asObject(), targetNewPath, (MountPathFilesProvider) this.current.provider);
                        } else {
                            file = FilesProvider.FFile.fromEventStreamMessage(event.get("file").asObject(), mountId, targetNewPath);
                        }
                        eventHandler.post(new FileBrowserFragment.RunWhenAttached() {
                            @Override
                            public void work() {
                                BradalinBrowserFragment.this.itemInserted(file);
                            }
                        });
                    }
                }
            } else if (type.equals("fileRefreshed")) {
                // Refresh events skip the mount and folder checks and pass the path straight to
                // itemChanged.
                eventHandler.post(new FileBrowserFragment.RunWhenAttached() {
                    @Override
                    public void work() {
                        BradalinBrowserFragment.this.itemChanged(targetPath);
                    }
                });
            }
        }
    }

    @Override
    public void onClosed(EventStream eventStream) {
        // Reopens as soon as the stream reports closed, as long as eventStream exists and is not
        // open. Taking the eventHandler lock orders this with onStart, onStop and the delayed
        // retry from onError, which take the same lock.
        synchronized (this.eventHandler) {
            try {
                if (this.eventStream != null && !this.eventStream.isOpen()) {
                    this.eventStream.open(this.tasks(), this.app());
                }
            } catch (Exception e) {
                // A failed reopen is only logged; this path schedules no retry.
                Log.w(TAG, "Failed to reopen event stream.", e);
            }
        }
    }

    @Override
    public void onError(EventStream eventStream, WebSocketException e) {
        Log.w(TAG, "Event stream error, reopening in a while.", e);
        // Schedules one reopen attempt 30000 ms later on eventHandler, under the same lock as
        // onClosed. If the stream is already open by then, the attempt does nothing.
        this.eventHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                synchronized (BradalinBrowserFragment.this.eventHandler) {
                    try {
                        if (BradalinBrowserFragment.this.eventStream != null && !BradalinBrowserFragment.this.eventStream.isOpen()) {
                            BradalinBrowserFragment.this.eventStream.open(BradalinBrowserFragment.this.tasks(), BradalinBrowserFragment.this.app());
                        }
                    } catch (Exception e) {
                        Log.w(TAG, "Failed to reopen event stream.", e);
                    }
                }
            }
        }, EVENT_STREAM_REOPEN_DELAY);
    }

    @Override
    public void onShareCancel() {

    }

    @Override
    public void onShareFailed(Exception e) {
        Log.w(TAG, "Sharing failed.", e);

        // Only an HttpException carries a structured server error. Any other exception, or a
        // missing error body, falls through to the generic share-failed message.
        if (e instanceof HttpException) {
            net.bradalin.api.rest.v2.data.Error error = ((HttpException) e).getError();
            if (error != null) {
                if (error.error != null) {
                    // Link and receiver quota errors share one message. The limit comes from
                    // extra.limit when it is a Double and is truncated by longValue, so 25.0 shows
                    // 25; a missing or non-Double limit shows the default 10.
                    if (error.error.code.equals("LinksMaxTotalLimitExceeded") || error.error.code.equals("ReceiversMaxTotalLimitExceeded")) {
                        long max = 10;
                        if (error.error.extra != null) {
                            Object maxObject = error.error.extra.get("limit");
                            if (maxObject != null && maxObject instanceof Double) {
                                max = ((Double) maxObject).longValue();
                            }
                        }
                        snack(getResources().getString(R.string.link_create_max_links_error, max));
                        return;
                    }
                }
            }
        }

        snack(getResources().getString(R.string.share_failed));
    }

    @Override
    public void onShareInternal(FilesProvider.FFile file) {
        // Runs ShareInternalTask through tasks(), which registers the task before execute starts
        // it.
        this.tasks().add(new BradalinBrowserFragment.ShareInternalTask(this)).execute(file);
    }

    /**
     * Text used for the share intent or clipboard: the short URL, followed by " | " and the
     * password when the link has one. For example, shortUrl u with password p gives "u | p".
     */
    private String formatLinkText(Links.Link link) {
        if (link.hasPassword) {
            return link.shortUrl + " | " + link.password;
        } else {
            return link.shortUrl;
        }
    }

    private String formatLinkSubject(Links.Link link) {
        return link.name;
    }

    /**
     * Creates a link for one file in doWork, then in onSuccess sends it through intent, opens the
     * edit dialog, or copies it to the clipboard. A non-null intent takes precedence over edit,
     * and with neither set the clipboard is used.
     */
    protected static class CreateLinkTask extends BradalinContextTask<BradalinBrowserFragment, FilesProvider.FFile, Links.Link> {
        Intent intent;
        /**
         * Set by doWork to the file it worked on; onSuccess redraws that row only when it is
         * non-null.
         */
        FilesProvider.FFile target;
        boolean edit;

        public CreateLinkTask(BradalinBrowserFragment fragment, Intent intent, boolean edit) {
            super(fragment, (IBradalinActivity) fragment.getActivity());
            this.intent = intent;
            this.target = null;
            this.edit = edit;
        }

        @Override
        protected Links.Link doWork(FilesProvider.FFile... params) throws Exception {
            BradalinBrowserFragment fragment = contextEx();
            FilesProvider.FFile target = params[0];
            // create is always called for the file's path, even when hasLink is already true; the
            // task continues with whatever link the server returns.
            Links.Link link = fragment.app().api().mounts().mount(target.mountId).links().create(target.path);
            // The password policy is applied only when the file had no link before and the
            // enablelocalsecurity resource flag is set. The password is reset when prefs ask for
            // download passwords and deleted otherwise. A file that already had a link skips both
            // calls.
            if (!(target.hasLink) && fragment.getResources().getBoolean(R.bool.net_bradalin_app_config_enablelocalsecurity)) {
                if (fragment.app().prefs().isSecurityDlPassword()) {
                    link = fragment.app().api().mounts().mount(target.mountId).links().link(link.id).password().reset();
                } else {
                    link = fragment.app().api().mounts().mount(target.mountId).links().link(link.id).password().delete();
                }
            }
            // Marks the in-memory file as linked so that onSuccess can redraw its row with the new
            // state.
            target.hasLink = true;
            this.target = target;
            return link;
        }

        @Override
        protected void onSuccess(Links.Link link) {
            BradalinBrowserFragment fragment = contextEx();
            if (this.target != null) {
                fragment.itemChanged(this.target);
            }
            String text = fragment.formatLinkText(link);
            String subject = fragment.formatLinkSubject(link);
            if (this.intent != null) {
                // The chooser intent gets the formatted text and the link name as subject, then
                // starts from the host activity.
                this.intent.putExtra(Intent.EXTRA_TEXT, text);
                this.intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                fragment.getActivity().startActivity(this.intent);
            } else if (this.edit) {
                // Edit mode opens LinkEditDialogFragment with this fragment as callback; its
                // onLinkEditDone later returns to the share dialog.
                fragment.showDialog(LinkEditDialogFragment.create(link, this.target, fragment), LinkEditDialogFragment.TAG);
            } else {
                // With no intent and no edit, the formatted text goes to the clipboard, including
                // the password when there is one.
                ClipboardManager clipboard = (ClipboardManager) fragment.getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setPrimaryClip(ClipData.newPlainText("Bradalin link", text));
            }
        }

        @Override
        protected void onError(Exception e) {
            // Failures go through onShareFailed, so quota errors get the limit message.
            contextEx().onShareFailed(e);
        }
    }

    /**
     * Same format as formatLinkText, applied to upload receivers.
     */
    private String formatReceiverText(Receivers.Receiver receiver) {
        if (receiver.hasPassword) {
            return receiver.shortUrl + " | " + receiver.password;
        } else {
            return receiver.shortUrl;
        }
    }

    private String formatReceiverSubject(Receivers.Receiver receiver) {
        return receiver.name;
    }

    /**
     * Mirror of CreateLinkTask for upload receivers. It has the same flow and precedence, but uses
     * the receivers endpoints, the upload-password preference and hasReceiver.
     */
    protected static class CreateReceiverTask extends BradalinContextTask<BradalinBrowserFragment, FilesProvider.FFile, Receivers.Receiver> {
        Intent intent;
        FilesProvider.FFile target;
        boolean edit;

        public CreateReceiverTask(BradalinBrowserFragment fragment, Intent intent, boolean edit) {
            super(fragment, (IBradalinActivity) fragment.getActivity());
            this.intent = intent;
            this.target = null;
            this.edit = edit;
        }

        @Override
        protected Receivers.Receiver doWork(FilesProvider.FFile... params) throws Exception {
            BradalinBrowserFragment fragment = contextEx();
            FilesProvider.FFile target = params[0];
            Receivers.Receiver receivers = fragment.app().api().mounts().mount(target.mountId).receivers().create(target.path);
            // As with links, the password policy applies only to a receiver that did not exist
            // before and only when the local security flag is set.
            if (!(target.hasReceiver) && fragment.getResources().getBoolean(R.bool.net_bradalin_app_config_enablelocalsecurity)) {
                if (fragment.app().prefs().isSecurityUlPassword()) {
                    receivers = fragment.app().api().mounts().mount(target.mountId).receivers().receiver(receivers.id).password().reset();
                } else {
                    receivers = fragment.app().api().mounts().mount(target.mountId).receivers().receiver(receivers.id).password().delete();
                }
            }
            target.hasReceiver = true;
            this.target = target;
            return receivers;
        }

        @Override
        protected void onSuccess(Receivers.Receiver receiver) {
            BradalinBrowserFragment fragment = contextEx();
            if (this.target != null) {
                fragment.itemChanged(this.target);
            }
            String text = fragment.formatReceiverText(receiver);
            String subject = fragment.formatReceiverSubject(receiver);
            if (this.intent != null) {
                this.intent.putExtra(Intent.EXTRA_TEXT, text);
                this.intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                fragment.getActivity().startActivity(this.intent);
            } else if (this.edit) {
                fragment.showDialog(LinkEditDialogFragment.create(receiver, this.target, fragment), LinkEditDialogFragment.TAG);
            } else {
                ClipboardManager clipboard = (ClipboardManager) fragment.getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setPrimaryClip(ClipData.newPlainText("Bradalin receiver", text));
            }
        }

        @Override
        protected void onError(Exception e) {
            contextEx().onShareFailed(e);
        }
    }

    /**
     * Finds or creates a submount for a file so it can be shared with other users, then opens
     * ShareInternalDialogFragment for that mount's id.
     */
    protected static class ShareInternalTask extends BradalinContextTask<BradalinBrowserFragment, FilesProvider.FFile, Mounts.Mount> {
        FilesProvider.FFile target = null;

        public ShareInternalTask(BradalinBrowserFragment fragment) {
            super(fragment, (IBradalinActivity) fragment.getActivity());
        }

        @Override
        protected Mounts.Mount doWork(FilesProvider.FFile... params) throws Exception {
            BradalinBrowserFragment fragment = contextEx();
            FilesProvider.FFile target = params[0];

            String parentPath = PathUtils.parent(target.path);

            // Check for existing submount
            Mounts.Mount resultMount = null;
            // Scans the parent folder's bundle for an entry with the same name and reuses its
            // mount. Names are compared case-insensitively with Locale.ROOT, so target Photos
            // matches entry photos whatever the device language.
            for (net.bradalin.api.rest.v2.data.Bundle.BundleFile bf : fragment.app().api().mounts().mount(target.mountId).bundle(parentPath).files) {
                if (bf.name.toLowerCase(Locale.ROOT).equals(target.name.toLowerCase(Locale.ROOT))) {
                    resultMount = bf.mount;
                    break;
                }
            }

            // createSubmount runs when no entry matched, or when the matching entry's mount was
            // null.
            if (resultMount == null) {
                resultMount = fragment.app().api().mounts().mount(target.mountId).createSubmount(target.name, target.path);
            }

            // Marks the file as exported so onSuccess can redraw its row.
            target.isExport = true;
            this.target = target;

            return resultMount;
        }

        @Override
        protected void onSuccess(Mounts.Mount mount) {
            BradalinBrowserFragment fragment = contextEx();
            if (this.target != null) {
                fragment.itemChanged(this.target);
            }
            fragment.showDialog(ShareInternalDialogFragment.create(mount.id), ShareInternalDialogFragment.TAG);
        }

        @Override
        protected void onError(Exception e) {
            Log.w(TAG, "Failed to create a submount.", e);
            BradalinBrowserFragment fragment = contextEx();
            // Unlike the link tasks, failures here show a fixed toast and do not go through
            // onShareFailed, so quota errors get no special message.
            fragment.app().toast(fragment.getActivity(), R.string.share_error_create);
        }
    }

    @Override
    public void onEditLink(FilesProvider.FFile file) {
        // Returns early when detached, because the CreateLinkTask constructor casts getActivity()
        // to IBradalinActivity.
        if (getActivity() == null) {
            return;
        }

        // A null intent with edit set to true makes onSuccess open the edit dialog instead of
        // sharing or copying.
        this.tasks().add(new CreateLinkTask(this, null, true)).execute(file);
    }

    @Override
    public void onEditReceiver(FilesProvider.FFile file) {
        if (getActivity() == null) {
            return;
        }

        this.tasks().add(new CreateReceiverTask(this, null, true)).execute(file);
    }

    @Override
    public void onShareLink(FilesProvider.FFile file, Intent intent) {
        if (getActivity() == null) {
            return;
        }

        // Passing the chooser intent makes onSuccess fill in text and subject and then start it.
        this.tasks().add(new CreateLinkTask(this, intent, false)).execute(file);
    }

    @Override
    public void onShareReceiver(FilesProvider.FFile file, Intent intent) {
        if (getActivity() == null) {
            return;
        }

        this.tasks().add(new CreateReceiverTask(this, intent, false)).execute(file);
    }

    @Override
    public void onLinkRemoved(BaseLink baseLink, FilesProvider.FFile file) {
        // Clears only the flag for the kind removed; any BaseLink that is not a Receiver counts as
        // a link. The row is redrawn by path here, while onLinkChanged redraws by file object.
        if (baseLink instanceof Receivers.Receiver) {
            file.hasReceiver = false;
        } else {
            file.hasLink = false;
        }
        this.itemChanged(file.path);
    }

    @Override
    public void onLinkChanged(BaseLink baseLink, FilesProvider.FFile file) {
        this.itemChanged(file);
    }

    @Override
    public void onLinkEditDone(BaseLink baseLink, FilesProvider.FFile file) {
        // Closing the edit dialog returns to the share dialog of the same kind.
        if (baseLink instanceof Receivers.Receiver) {
            openShareReceiverDialog(file);
        } else {
            openShareLinkDialog(file);
        }
    }

    public void openShareLinkDialog(FilesProvider.FFile file) {
        // Shown through showActivityDialog with this fragment as the dialog's callback target.
        this.showActivityDialog(ShareAppsDialogFragment.createForLink(this, file), ShareAppsDialogFragment.TAG);
    }

    public void openShareReceiverDialog(FilesProvider.FFile file) {
        this.showActivityDialog(ShareAppsDialogFragment.createForReceiver(this, file), ShareAppsDialogFragment.TAG);
    }

    @Override
    public void onCreateFolderDialogCancel() {

    }

    @Override
    public void onCreateFolderDialogOk(String name) {
        // Creates the folder inside current.here under the name entered in the dialog.
        this.ops.createFolder(this.current.here, name);
    }

    @Override
    public void onRenameDialogCancel() {

    }

    @Override
    public void onRenameDialogOk(FilesProvider.FFile file, String name) {
        this.ops.rename(file, name);
    }

    public void bookmark() {
        // Toggles the current folder's bookmark through ops; updateTitlebar draws the icon from
        // current.here.bookmarkName.
        this.ops.toggleBookmark();
    }

    public void showActions() {
        // Shows the create button only in folders with write permission, and only when it is not
        // already visible. fab.show() itself runs in the scale-in animation's start listener.
        if (this.current.here != null && this.current.here.permWrite && this.fab.getVisibility() != View.VISIBLE) {
            this.fab.startAnimation(animFabScaleIn);
        }
    }

    public void hideActions() {
        // The scale-out listener hides fab when the animation ends, so fab stays visible until
        // then.
        if (this.fab.getVisibility() != View.GONE) {
            this.fab.startAnimation(animFabScaleOut);
        }
    }

    @Override
    public void updateTitlebar() {
        // The icon shows whether the loaded folder has a bookmarkName. The button is visible only
        // for a loaded folder other than "/" while no selection is in progress.
        super.updateTitlebar();
        if (this.bookmark != null) {
            if (this.isLoaded()) {
                if (this.current.here.bookmarkName != null) {
                    this.bookmark.setImageResource(R.drawable.ic_bar_bookmark_click);
                } else {
                    this.bookmark.setImageResource(R.drawable.ic_bar_bookmark);
                }
            }
            // For example, in "/", during multi-select, or while listSelection is null, the button
            // is INVISIBLE and still keeps its place in the titlebar.
            if (this.isLoaded() && !this.current.here.path.equals("/") && this.listSelection != null && !this.listSelection.isStarted()) {
                this.bookmark.setVisibility(View.VISIBLE);
            } else {
                this.bookmark.setVisibility(View.INVISIBLE);
            }
        }
    }

    public void openRenameDialog(FilesProvider.FFile file) {
        // The dialog opens with the current name filled in and calls onRenameDialogOk with the
        // same file object.
        RenameDialogFragment dialog = RenameDialogFragment.create(file, file.name, this);
        this.showDialog(dialog, RenameDialogFragment.TAG);
    }

    /**
     * Used both as the runtime permission request code and as the explanation dialog's request id,
     * so onPermissionExplanationConfirmed and onRequestPermissionsResult both match on it.
     */
    private static final int REQ_PM_PHOTO_UPLOAD = 2;

    private void takeAndUploadPhotoCheckPermissions() {
        final FragmentActivity activity = this.getActivity();
        // If the camera permission is missing, an explanation is shown first when the system says
        // a rationale is due; otherwise the permission is requested directly. If it is granted, or
        // no activity is attached, capture starts straight away.
        if (activity != null && ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            if (this.shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                PermissionExplanationDialogFragment dialog = PermissionExplanationDialogFragment.create(R.string.permission_explanation_camera_upload, REQ_PM_PHOTO_UPLOAD);
                // setTargetFragment routes the dialog's confirmation back to
                // onPermissionExplanationConfirmed here.
                dialog.setTargetFragment(this, REQ_PM_PHOTO_UPLOAD);
                this.showDialog(dialog, PermissionExplanationDialogFragment.TAG);
            } else {
                this.requestPermissions(new String[]{Manifest.permission.CAMERA}, REQ_PM_PHOTO_UPLOAD);
            }
        } else {
            this.takeAndUploadPhoto();
        }
    }

    @Override
    public void onPermissionExplanationConfirmed(int requestId) {
        if (requestId == REQ_PM_PHOTO_UPLOAD) {
            this.requestPermissions(new String[]{Manifest.permission.CAMERA}, REQ_PM_PHOTO_UPLOAD);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Capture starts only when the first result is granted. A denial, or an empty result such
        // as after a cancelled request, does nothing.
        if (requestCode == REQ_PM_PHOTO_UPLOAD && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                this.takeAndUploadPhoto();
            }
        }
    }

    private File createImageFile() throws IOException {
        // The prefix is "photo-" plus the local time as yyyyMMdd-HHmmss; createTempFile adds its
        // own unique part, so two captures within the same second still get distinct files.
        String timeStamp = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(new Date());
        return File.createTempFile("photo-" + timeStamp, ".jpg", new File(app.getTmpDir()));
    }

    private void takeAndUploadPhoto() {
        Intent takePictureIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        File photo = null;

        try {
            photo = this.createImageFile();
            // The path is recorded before launch, because the camera result does not return it.
            this.lastPhotoPath = photo.getAbsolutePath();
            // The camera gets a content URI for the temp file from FileProvider, using the
            // authority string from resources, rather than a raw file path.
            takePictureIntent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this.getActivity(), this.getResources().getString(R.string.net_bradalin_app_config_files_authority), photo));
            startActivityForResult(takePictureIntent, REQ_PHOTO);
        } catch (Exception e) {
            if (photo != null) {
                photo.delete();
            }
            this.lastPhotoPath = null;
            app().toast(getActivity(), R.string.error_photo_failed);
        }
    }

    private static final int REQ_UPLOAD_FILES_SAF = 102;
    private static final int REQ_UPLOAD_TREE_SAF = 103;

    private void startUpload(Uri uri) {
        // Uploads go into the folder that is current when the result arrives. With no folder
        // loaded, the URI is dropped.
        if (this.current == null || this.current.here == null) {
            return;
        }

        UploadWorker.uploadUri(getActivity(), this.current.here.mountId, this.current.here.path, uri);
    }

    private void startTreeUpload(Uri uri) {
        if (this.current == null || this.current.here == null) {
            return;
        }

        UploadWorker.uploadTreeUri(getActivity(), this.current.here.mountId, this.current.here.path, uri);
    }

    private void openViaSAF() {
        // Opens the system picker for any openable type with multiple selection allowed; the picks
        // return under REQ_UPLOAD_FILES_SAF.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);

        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);

        try {
            startActivityForResult(intent, REQ_UPLOAD_FILES_SAF);
        } catch (Exception e) {
            // If no app can handle the picker, the failure is only logged.
            Log.w(TAG, "Opening files to upload failed.", e);
        }
    }

    private void openFolderViaSAF() {
        // Asks for a whole directory tree; the result returns under REQ_UPLOAD_TREE_SAF and is
        // uploaded with uploadTreeUri.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        try {
            startActivityForResult(intent, REQ_UPLOAD_TREE_SAF);
        } catch (Exception e) {
            Log.w(TAG, "Opening folder to upload failed.", e);
        }
    }

    private void uploadViaSAF(Intent intent) {
        ClipData clip = intent.getClipData();
        Uri uri = intent.getData();

        // Multiple picks arrive as ClipData and are checked first; a single pick may arrive only
        // through getData. Each URI becomes its own upload job.
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                ClipData.Item item = clip.getItemAt(i);
                startUpload(item.getUri());
            }
        } else if (uri != null) {
            startUpload(uri);
        } else {
            Log.w(TAG, "Neither single nor multiple selection was found in upload reply.");
        }
    }

    private void uploadTreeViaSAF(Intent intent) {
        Uri uri = intent.getData();

        // A missing tree URI is ignored without a log entry.
        if (uri != null) {
            startTreeUpload(uri);
        }
    }

    private void setupAnimations() {
        // fab is shown when scale-in starts and hidden when scale-out ends, so both animations
        // play on a visible button.
        this.animFabScaleIn = AnimationUtils.loadAnimation(getActivity(), R.anim.scale_in);
        this.animFabScaleIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                BradalinBrowserFragment.this.fab.show();
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        this.animFabScaleOut = AnimationUtils.loadAnimation(getActivity(), R.anim.scale_out);
        this.animFabScaleOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                BradalinBrowserFragment.this.fab.hide();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationStart(Animation animation) {

            }
        });

        // The rotations set the final angle explicitly, 45 after opening and 0 after closing. The
        // create menu appears only after the open rotation finishes.
        this.animFabOpen = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate_0_45);
        this.animFabOpen.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                BradalinBrowserFragment.this.fab.setRotation(45);
                BradalinBrowserFragment.this.fabMenu.show();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationStart(Animation animation) {

            }
        });

        this.animFabClose = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate_45_0);
        this.animFabClose.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                BradalinBrowserFragment.this.fab.setRotation(0);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationStart(Animation animation) {

            }
        });
    }

    @Override
    public Bundle getSearchContext() {
        // Scopes search to the current mount and folder path, but only after the search view
        // exists; otherwise returns null.
        if (current != null && current.here != null) {
            if (searchView != null) {
                Bundle bundle = new Bundle();
                bundle.putString(SearchFilesProvider.ARG_MOUNT, current.here.mountId);
                bundle.putString(SearchFilesProvider.ARG_PATH, current.here.path);
                return bundle;
            }
        }

        return null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first replaces any items already in the menu before the browser menu is
        // inflated.
        menu.clear();
        inflater.inflate(R.menu.files_browser_menu, menu);

        SearchManager searchManager = (SearchManager) this.getActivity().getSystemService(Context.SEARCH_SERVICE);
        this.searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        // Ties the search widget to the searchable configuration of the hosting activity's
        // component.
        this.searchView.setSearchableInfo(searchManager.getSearchableInfo(this.getActivity().getComponentName()));
    }

    @Override
    public void onStart() {
        super.onStart();

        FragmentActivity activity = this.getActivity();

        // Only a BrowserActivity host is told to use this fragment for the search scope; onStop
        // clears it again.
        if (activity != null && activity instanceof BrowserActivity) {
            ((BrowserActivity) activity).setSearchContextProvider(this);
        }

        // Opens the stream under the eventHandler lock, which orders it with the reopen paths in
        // onClosed and onError. A failed open is only logged and is not retried from here.
        synchronized (this.eventHandler) {
            try {
                if (this.eventStream != null) {
                    this.eventStream.open(this.tasks(), this.app());
                }
            } catch (Exception e) {
                Log.w(TAG, "Failed to open event stream.", e);
            }
        }
    }

    @Override
    public void onStop() {
        // Closes the stream under the same lock before the search provider is cleared, so the
        // steps run in the reverse order of onStart.
        synchronized (this.eventHandler) {
            // A reopen that onError scheduled is dropped too; onStart opens the stream again.
            this.eventHandler.removeCallbacksAndMessages(null);
            if (this.eventStream != null) {
                this.eventStream.close();
            }
        }

        FragmentActivity activity = this.getActivity();

        if (activity != null && activity instanceof BrowserActivity) {
            ((BrowserActivity) activity).setSearchContextProvider(null);
        }

        // super.onStop runs last, after the stream is closed and the provider is cleared.
        super.onStop();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores a pending photo path so that a capture started before recreation can still be
        // uploaded or deleted when its result arrives.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(STATE_PHOTO_PATH)) {
                this.lastPhotoPath = savedInstanceState.getString(STATE_PHOTO_PATH);
            }
        }

        // Installs BradalinFileSelection and BradalinFileOps as listSelection and ops; every delete,
        // rename, create, copy, move and bookmark call here goes through ops.
        this.listSelection = new BradalinFileSelection(this);
        this.ops = new BradalinFileOps(this);

        // The stream is only created here; it is opened in onStart.
        this.eventStream = new EventStream(this.app.getEventStreamUrl(), this);

        this.setupAnimations();

        // Created on the thread running onCreate. onStart, onStop and the stream callbacks lock on
        // it and post to it, so it must exist before any of them runs.
        this.eventHandler = new Handler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Wires the create button: a tap runs animFabOpen, whose end shows fabMenu, and dismissing
        // the menu runs animFabClose. The menu entries lead to the folder dialog, the file and
        // folder pickers, or the camera flow.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        this.fab = view.findViewById(R.id.fab);

        this.fabMenu = new PopupMenu(getActivity(), this.fab);
        this.fabMenu.inflate(R.menu.files_create_menu);

        this.fabMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu menu) {
                BradalinBrowserFragment.this.fab.startAnimation(BradalinBrowserFragment.this.animFabClose);
            }
        });

        this.fabMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int itemId = item.getItemId();
                if (itemId == R.id.menu_create_folder) {
                    // The folder dialog starts with an empty name and calls onCreateFolderDialogOk
                    // here.
                    CreateFolderDialogFragment dialog = CreateFolderDialogFragment.create("", BradalinBrowserFragment.this);
                    BradalinBrowserFragment.this.showDialog(dialog, CreateFolderDialogFragment.TAG);
                } else if (itemId == R.id.menu_upload_file) {
                    BradalinBrowserFragment.this.openViaSAF();
                } else if (itemId == R.id.menu_upload_folder) {
                    BradalinBrowserFragment.this.openFolderViaSAF();
                } else if (itemId == R.id.menu_upload_photo) {
                    BradalinBrowserFragment.this.takeAndUploadPhotoCheckPermissions();
                }
                // Every entry is reported as handled, including ids not matched above.
                return true;
            }
        });

        this.fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BradalinBrowserFragment.this.fab.startAnimation(BradalinBrowserFragment.this.animFabOpen);
            }
        });

        // The bookmark button sits in the titlebar and may be absent, so it is wired only when
        // found; updateTitlebar makes the same null check.
        this.bookmark = this.titlebar.findViewById(R.id.bookmark);
        if (this.bookmark != null) {
            this.bookmark.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BradalinBrowserFragment.this.bookmark();
                }
            });
        }

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Dispatches by request code; any code not handled here goes to the superclass.
        if (requestCode == REQ_UPLOAD_FILES_SAF) {
            if (resultCode == Activity.RESULT_OK) {
                this.uploadViaSAF(intent);
            }
        } else if (requestCode == REQ_UPLOAD_TREE_SAF) {
            if (resultCode == Activity.RESULT_OK) {
                this.uploadTreeViaSAF(intent);
            }
        } else if (requestCode == REQ_PHOTO) {
            // A camera result is handled only if the temp file still exists. On RESULT_OK it is
            // uploaded into the current folder; otherwise it is deleted. Either way lastPhotoPath
            // is cleared. If the file is gone, the path is left as it is.
            if (this.lastPhotoPath != null && new File(this.lastPhotoPath).exists()) {
                if (resultCode == Activity.RESULT_OK) {
                    // With no folder loaded there is no upload, but the path is still cleared.
                    if (this.current != null && this.current.here != null) {
                        UploadWorker.uploadFile(getActivity(), this.current.here.mountId, this.current.here.path, this.lastPhotoPath);
                    }
                    this.lastPhotoPath = null;
                } else {
                    new File(this.lastPhotoPath).delete();
                    this.lastPhotoPath = null;
                }
            }
        } else if (requestCode == REQ_COPY) {
            if (resultCode == Activity.RESULT_OK) {
                // The files to copy were stored in the app before the selector was opened, and the
                // selector returns the destination folder as a serializable extra. The copy starts
                // with no conflict resolution; the conflict dialog callbacks below repeat it with
                // RENAME or SKIP.
                Set<FilesProvider.FFile> removeFiles = this.app.getSelectedFiles();
                FilesProvider.FFile toHere = (FilesProvider.FFile) intent.getSerializableExtra(SelectorActivity.ARG_SELECTED);
                ops.copy(removeFiles, toHere, Jobs.JobCopyFiles.CONFLICT_RESOLUTION_NONE);
            } else {
                this.app.setSelectedFiles(null);
            }
        } else if (requestCode == REQ_MOVE) {
            if (resultCode == Activity.RESULT_OK) {
                Set<FilesProvider.FFile> removeFiles = this.app.getSelectedFiles();
                FilesProvider.FFile toHere = (FilesProvider.FFile) intent.getSerializableExtra(SelectorActivity.ARG_SELECTED);
                // Same as the copy branch, but the stored files are moved to the chosen folder.
                ops.move(removeFiles, toHere, Jobs.JobMoveFiles.CONFLICT_RESOLUTION_NONE);
            } else {
                this.app.setSelectedFiles(null);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    public void onConflictDialogRename(int requestId, FilesProvider.FFile file) {
        // requestId 0 repeats a copy and 1 repeats a move, using the stored selection and the
        // given destination, now with RENAME; other ids do nothing. The stored selection is left
        // in place.
        Set<FilesProvider.FFile> files = this.app.getSelectedFiles();
        if (requestId == 0) {
            this.ops.copy(files, file, "RENAME");
        } else if (requestId == 1) {
            this.ops.move(files, file, "RENAME");
        }
    }

    @Override
    public void onConflictDialogSkip(int requestId, FilesProvider.FFile file) {
        // Same dispatch as onConflictDialogRename, with SKIP as the resolution.
        Set<FilesProvider.FFile> files = this.app.getSelectedFiles();
        if (requestId == 0) {
            this.ops.copy(files, file, "SKIP");
        } else if (requestId == 1) {
            this.ops.move(files, file, "SKIP");
        }
    }

    @Override
    public void onConflictDialogCancel() {
        this.app.setSelectedFiles(null);
    }

    public void download(Set<FilesProvider.FFile> files) {
        // Hands the set to DownloadProxyActivity with false for its boolean argument; does nothing
        // while detached.
        FragmentActivity activity = this.getActivity();
        if (activity != null) {
            DownloadProxyActivity.download(activity, files, false);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only a pending capture path is saved. With none, the key is absent and onCreate leaves
        // lastPhotoPath null.
        if (this.lastPhotoPath != null) {
            outState.putString(STATE_PHOTO_PATH, this.lastPhotoPath);
        }
    }

    @Override
    protected void setCurrent(FilesProvider.FilesData current) {
        super.setCurrent(current);
    }

    @Override
    protected void onFilesListed() {
        // After each listing the create button is shown unless multi-selection is active;
        // showActions still checks write permission and current visibility.
        if (!this.listSelection.isStarted()) {
            this.showActions();
        }
    }
}
