/*
 * Hosts ShareAppsDialogFragment for the FFile passed under ARG_TARGET and carries out the user's
 * choice. Link and edit choices run ShareLinkTask, which creates a link through the API and may
 * change its password. It then starts the chosen app with the link text, copies the text, or opens
 * LinkEditDialogFragment. The internal choice runs ShareInternalTask to find or create a submount
 * and shows ShareInternalDialogFragment. Receiver choices, cancellation and link failures finish
 * the activity, and closing the link editor reopens the share dialog.
 */
package net.bradalin.android.app.share;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.Locale;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.app.browser.links.LinkEditDialogFragment;
import net.bradalin.android.app.files.FilesProvider.FFile;
import net.bradalin.android.foundation.util.BradalinActivity;
import net.bradalin.android.foundation.util.BradalinContextTask;
import net.bradalin.android.foundation.util.PathUtils;
import net.bradalin.api.http.errors.HttpException;
import net.bradalin.api.rest.v2.data.BaseLink;
import net.bradalin.api.rest.v2.data.Bundle.BundleFile;
import net.bradalin.api.rest.v2.data.Links.Link;
import net.bradalin.api.rest.v2.data.Mounts.Mount;
import net.bradalin.app.R;

public class ShareFromActivity
        extends BradalinActivity<BradalinApp>
        implements ShareAppsDialogFragment.ShareDialogCallbacks,
        LinkEditDialogFragment.LinkEditCallbacks {
    private static final String TAG =
            ShareFromActivity.class.getName();

    /**
     * The launching intent must carry a serializable FFile under this key; showShareDialog reads
     * it each time the dialog is opened.
     */
    public static final String ARG_TARGET =
            ShareFromActivity.class.getName() + ".ARG_TARGET";

    @Override
    public void onLinkChanged(BaseLink link, FFile file) {
        // ignore
    }

    /**
     * After editing, the share dialog is shown again so the user can pick how to send the updated
     * link.
     */
    @Override
    public void onLinkEditDone(
            BaseLink link, FFile file) {
        showShareDialog();
    }

    @Override
    public void onLinkRemoved(BaseLink link, FFile file) {
        // ignore
    }

    /**
     * Uses the activity factory, so the dialog finds its callbacks through this activity in
     * onAttachDo; each call creates a new fragment.
     */
    private void showShareDialog() {
        Intent intent = getIntent();

        ShareAppsDialogFragment fragment =
                ShareAppsDialogFragment.createForLink(
                        this,
                        (FFile) intent.getSerializableExtra(ARG_TARGET));
        fragment.show(
                getSupportFragmentManager(), ShareAppsDialogFragment.TAG);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // After a configuration change the fragment manager shows the restored dialog.
        if (savedInstanceState == null) {
            showShareDialog();
        }
    }

    /**
     * With a password the text reads "shortUrl | password", otherwise just the short URL.
     */
    private String formatLinkText(Link link) {
        if (link.hasPassword) {
            return link.shortUrl + " | " + link.password;
        } else {
            return link.shortUrl;
        }
    }

    private String formatLinkSubject(Link link) {
        return link.name;
    }

    /**
     * The intent is the explicit app intent, or null when the clipboard row was chosen; with edit
     * off, a null intent leads ShareLinkTask to copy the text.
     */
    @Override
    public void onShareLink(FFile file, Intent intent) {
        tasks()
                .add(new ShareLinkTask(this, intent, false))
                .execute(file);
    }

    /**
     * Receiver sharing is not handled here; choosing it simply closes the activity, as does
     * onEditReceiver.
     */
    @Override
    public void onShareReceiver(FFile file, Intent intent) {
        finish();
    }

    @Override
    public void onEditLink(FFile file) {
        tasks()
                .add(new ShareLinkTask(this, null, true))
                .execute(file);
    }

    @Override
    public void onEditReceiver(FFile file) {
        finish();
    }

    @Override
    public void onShareInternal(FFile file) {
        tasks()
                .add(new ShareInternalTask(this))
                .execute(file);
    }

    /**
     * Only an HttpException whose error code is one of the two total-limit codes gets the limit
     * toast; every other failure gets the generic toast. Both paths finish the activity.
     */
    @Override
    public void onShareFailed(Exception e) {
        if (e instanceof HttpException) {
            net.bradalin.api.rest.v2.data.Error error =
                    ((HttpException) e).getError();

            if (error != null
                    && error.error != null
                    && (error.error.code.equals("LinksMaxTotalLimitExceeded")
                    || error.error.code.equals(
                    "ReceiversMaxTotalLimitExceeded"))) {
                // Used when the error extra has no Double "limit"; a Double of 25.0 there turns
                // into 25.
                long limit = 10;

                if (error.error.extra != null) {
                    Object limitVal = error.error.extra.get("limit");

                    if (limitVal != null && limitVal instanceof Double) {
                        limit = ((Double) limitVal).longValue();
                    }
                }

                app().toast(
                        this,
                        getResources().getString(
                                R.string.link_create_max_links_error,
                                limit));

                // The limit case shows its own toast and finishes.
                finish();
                return;
            }
        }

        app().toast(this, R.string.link_create_error);

        finish();
    }

    @Override
    public void onShareCancel() {
        finish();
    }

    /**
     * intent carries the chosen app; edit selects the link editor. When both are unset, onSuccess
     * copies the link to the clipboard.
     */
    protected static class ShareLinkTask
            extends BradalinContextTask<ShareFromActivity, FFile, Link> {
        Intent intent;
        boolean edit;

        public ShareLinkTask(
                ShareFromActivity context, Intent intent, boolean edit) {
            super(context, context);

            this.intent = intent;
            this.edit = edit;
        }

        @Override
        protected Link doWork(FFile... params) throws Exception {
            ShareFromActivity context = contextEx();
            FFile file = params[0];

            Link link =
                    context
                            .app()
                            .api()
                            .mounts()
                            .mount(file.mountId)
                            .links()
                            .create(file.path);

            if (!file.hasLink
                    && context.getResources().getBoolean(
                    R.bool.net_bradalin_app_config_enablelocalsecurity)) {

                if (context.app().prefs().isSecurityDlPassword()) {
                    link =
                            context
                                    .app()
                                    .api()
                                    .mounts()
                                    .mount(file.mountId)
                                    .links()
                                    .link(link.id)
                                    .password()
                                    .reset();
                } else {
                    link =
                            context
                                    .app()
                                    .api()
                                    .mounts()
                                    .mount(file.mountId)
                                    .links()
                                    .link(link.id)
                                    .password()
                                    .delete();
                }
            }

            return link;
        }

        @Override
        protected void onSuccess(Link result) {
            ShareFromActivity context = contextEx();

            String text = context.formatLinkText(result);
            String subject = context.formatLinkSubject(result);

            // Fills the explicit intent from DisplayResolveInfo.intent so the chosen app receives
            // the link text and subject.
            if (intent != null) {
                intent.putExtra(Intent.EXTRA_TEXT, text);

                intent.putExtra(Intent.EXTRA_SUBJECT, subject);

                context.startActivity(intent);
            } else {
                if (edit) {
                    LinkEditDialogFragment.create(result, context)
                            .show(
                                    context.getSupportFragmentManager(),
                                    LinkEditDialogFragment.TAG);
                } else {
                    ClipboardManager clipboard =
                            (ClipboardManager) context
                                    .getSystemService(CLIPBOARD_SERVICE);
                    ClipData clip =
                            ClipData.newPlainText(
                                    "Bradalin receiver",
                                    text);
                    clipboard.setPrimaryClip(clip);
                }
            }

            // The edit path keeps the activity alive so LinkEditDialogFragment can report back
            // through onLinkEditDone; the other paths are done here.
            if (!edit) {
                context.finish();
            }
        }

        @Override
        protected void onError(Exception e) {
            // Hands any API failure to onShareFailed, which picks the toast and finishes.
            contextEx().onShareFailed(e);
        }
    }

    /**
     * Resolves a mount for the target file: it reuses one found in the parent folder's bundle,
     * otherwise it creates a submount, then shows ShareInternalDialogFragment for it.
     */
    protected static class ShareInternalTask
            extends BradalinContextTask<ShareFromActivity, FFile, Mount> {
        public ShareInternalTask(ShareFromActivity context) {
            super(context, context);
        }

        @Override
        protected Mount doWork(FFile... params) throws Exception {
            ShareFromActivity act = contextEx();

            FFile file = params[0];

            // use the mount of the first bundle entry with the same name, if any
            Mount mount = null;
            // Looks up the file in its parent folder's bundle listing; names are compared in lower
            // case with Locale.ROOT, so locale-specific case rules don't change the match.
            String parent = PathUtils.parent(file.path);
            for (BundleFile bf : act
                    .app()
                    .api()
                    .mounts()
                    .mount(file.mountId)
                    .bundle(parent)
                    .files) {
                if (bf.name.toLowerCase(Locale.ROOT).equals(
                        file.name.toLowerCase(Locale.ROOT))) {
                    mount = bf.mount;
                    break;
                }
            }

            // Creates a submount named after the file only when no entry in the bundle matched.
            if (mount == null) {
                mount =
                        act
                                .app()
                                .api()
                                .mounts()
                                .mount(file.mountId)
                                .createSubmount(
                                        file.name,
                                        file.path);
            }

            return mount;
        }

        @Override
        protected void onSuccess(Mount result) {
            // Shows the internal-share dialog for the mount's id; the activity stays open for it.
            ShareInternalDialogFragment
                    .create(result.id)
                    .show(
                            contextEx().getSupportFragmentManager(),
                            ShareInternalDialogFragment.TAG);
        }

        @Override
        protected void onError(Exception e) {
            // Logs the failure and shows a toast; unlike the link path, this does not finish the
            // activity.
            Log.w(TAG, "Failed to create a submount.", e);

            contextEx()
                    .app()
                    .toast(contextEx(), R.string.share_error_create);
        }
    }
}
