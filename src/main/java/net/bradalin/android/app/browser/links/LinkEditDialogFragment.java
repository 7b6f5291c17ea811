/*
 * Shows a dialog for editing one shared link: its short URL and hash, its password, and its expiry
 * date. It also offers removing the link. Each edit runs as a context task that calls the REST API
 * for the link's mount, choosing the links or the receivers endpoint by the link's type. On
 * success the task writes the returned link back into the fragment's `link` field, calls
 * `refresh()` to redraw the views, and reports the change through `LinkEditCallbacks`. The link
 * and its optional target are passed in as arguments and saved in instance state, so the latest
 * server copy survives recreation.
 */
package net.bradalin.android.app.browser.links;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CalendarView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.app.files.FilesProvider;
import net.bradalin.android.foundation.util.BradalinActivity;
import net.bradalin.android.foundation.util.BradalinContextTask;
import net.bradalin.android.foundation.util.BradalinDialogFragment;
import net.bradalin.android.foundation.util.BradalinFragment;
import net.bradalin.api.http.errors.HttpException;
import net.bradalin.api.rest.v2.data.BaseLink;
import net.bradalin.api.rest.v2.data.Links;
import net.bradalin.app.R;

public class LinkEditDialogFragment extends BradalinDialogFragment<BradalinApp> {

    /**
     * Also serves as the prefix of the argument and state keys below, which keeps them distinct
     * from other fragments' keys in a shared Bundle.
     */
    public static final String TAG = LinkEditDialogFragment.class.getName();

    private static final String ARG_LINK = TAG + ".ARG_LINK";
    private static final String ARG_TARGET = TAG + ".ARG_TARGET";

    /**
     * Receives the dialog's outcome. Every method gets the current link and the unchanged target,
     * which may be null. onLinkChanged can fire several times before onLinkEditDone or
     * onLinkRemoved.
     */
    public interface LinkEditCallbacks {
        public void onLinkEditDone(BaseLink link, FilesProvider.FFile target);
        public void onLinkChanged(BaseLink link, FilesProvider.FFile target);
        public void onLinkRemoved(BaseLink link, FilesProvider.FFile target);
    }

    /**
     * Replaced by the server's copy after each successful edit task, so it always holds the latest
     * known state of the link.
     */
    BaseLink link;
    FilesProvider.FFile target;
    AlertDialog dialog;

    View urlDisplay;
    TextView url;
    View urlEditor;
    TextView urlBase;
    EditText urlHash;

    SwitchCompat linkProtected;
    View pwdDisplay;
    TextView pwd;

    View linkEditor;
    View linkCal;
    CalendarView expCal;
    TextView exp;

    LinkEditCallbacks callbacks;

    /**
     * Registers the calling fragment as target fragment so onAttachDo can pick it as the callback
     * receiver. A null target is simply left out of the arguments and reads back as null.
     */
    public static LinkEditDialogFragment create(BaseLink link, FilesProvider.FFile target, BradalinFragment<BradalinApp> fragment) {
        Bundle bundle = new Bundle();
        bundle.putSerializable(ARG_LINK, link);
        if (target != null) {
            bundle.putSerializable(ARG_TARGET, target);
        }
        LinkEditDialogFragment linkFragment = new LinkEditDialogFragment();
        linkFragment.setArguments(bundle);
        linkFragment.setTargetFragment(fragment, 0);
        return linkFragment;
    }

    public static LinkEditDialogFragment create(BaseLink link, BradalinFragment<BradalinApp> fragment) {
        return create(link, null, fragment);
    }

    /**
     * No target fragment is set here, so callbacks come from the hosting context in onAttachDo
     * when that context implements LinkEditCallbacks.
     */
    public static LinkEditDialogFragment create(BaseLink link, FilesProvider.FFile target, BradalinActivity<BradalinApp> activity) {
        Bundle bundle = new Bundle();
        bundle.putSerializable(ARG_LINK, link);
        if (target != null) {
            bundle.putSerializable(ARG_TARGET, target);
        }
        LinkEditDialogFragment fragment = new LinkEditDialogFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    public static LinkEditDialogFragment create(BaseLink link, BradalinActivity<BradalinApp> activity) {
        return create(link, null, activity);
    }

    /**
     * Starts from the arguments, then lets saved state override them. That way a link edited
     * before recreation wins over the one the dialog was opened with.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        link = (BaseLink) getArguments().getSerializable(ARG_LINK);
        target = (FilesProvider.FFile) getArguments().getSerializable(ARG_TARGET);
        if (savedInstanceState != null && savedInstanceState.containsKey(ARG_LINK)) {
            link = (BaseLink) savedInstanceState.getSerializable(ARG_LINK);
        }
        if (savedInstanceState != null && savedInstanceState.containsKey(ARG_TARGET)) {
            target = (FilesProvider.FFile) savedInstanceState.getSerializable(ARG_TARGET);
        }
    }

    /**
     * Repeats the saved-state restore before building the views, so dialog() and refresh() render
     * the restored link.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null && savedInstanceState.containsKey(ARG_LINK)) {
            link = (BaseLink) savedInstanceState.getSerializable(ARG_LINK);
        }
        if (savedInstanceState != null && savedInstanceState.containsKey(ARG_TARGET)) {
            target = (FilesProvider.FFile) savedInstanceState.getSerializable(ARG_TARGET);
        }
        return dialog();
    }

    /**
     * Stores the current fields, not the original arguments, so a recreated dialog shows edits
     * already confirmed by the server.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(ARG_LINK, link);
        outState.putSerializable(ARG_TARGET, target);
    }

    /**
     * The target fragment takes precedence. The attaching context is used only when the target
     * fragment is absent or does not implement the interface, otherwise callbacks stays null and
     * every call site checks for that.
     */
    @Override
    public void onAttachDo(Context context) {
        if (getTargetFragment() instanceof LinkEditCallbacks) {
            callbacks = (LinkEditCallbacks) getTargetFragment();
        } else if (context instanceof LinkEditCallbacks) {
            callbacks = (LinkEditCallbacks) context;
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        dialog.dismiss();
    }

    /**
     * Appends the password after a separator when the link is protected. For example, short URL
     * "s" with password "p" gives "s | p". The clipboard copy uses the same text.
     */
    private String formatLinkUrl(BaseLink link) {
        if (link.hasPassword) {
            return link.shortUrl + " | " + link.password;
        } else {
            return link.shortUrl;
        }
    }

    /**
     * validTo is treated as milliseconds since the epoch. Null, zero or a negative value shows the
     * "never expires" text instead of a date.
     */
    private String formatLinkExpiration(BaseLink link) {
        if (link.validTo != null && link.validTo > 0) {
            DateFormat format = DateFormat.getDateInstance(DateFormat.MEDIUM);
            return getResources().getString(R.string.link_edit_expire, format.format(new Date(link.validTo)));
        } else {
            return getResources().getString(R.string.link_edit_expire_never);
        }
    }

    /**
     * Hides or shows the dialog's own OK and Remove buttons while an inline editor (hash or
     * calendar) is open. Callers run only from click handlers and task results, when the dialog is
     * already showing.
     */
    private void setButtonsVisibility(int visibility) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(visibility);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setVisibility(visibility);
    }

    private String formatTitle(BaseLink link) {
        return link instanceof Links.Link
                ? getResources().getString(R.string.link_edit_title_dl, link.name)
                : getResources().getString(R.string.link_edit_title_ul, link.name);
    }

    /**
     * Setting the switch here fires its change listener. No task starts, because the listener runs
     * only when the checked state differs from link.hasPassword.
     */
    private void refresh() {
        url.setText(formatLinkUrl(link));
        linkProtected.setChecked(link.hasPassword);

        // Once disabled for a link that requires a password, the switch is never re-enabled in
        // this class.
        if (link.passwordRequired != null && link.passwordRequired) {
            linkProtected.setEnabled(false);
        }

        if (link.hasPassword) {
            pwdDisplay.setVisibility(View.VISIBLE);
            pwd.setText(link.password);
        } else {
            pwdDisplay.setVisibility(View.GONE);
        }

        exp.setText(formatLinkExpiration(link));
    }

    /**
     * Inflates the layout and wires every control to the shared fields. Some fields, such as
     * urlEditor, are assigned after listeners that use them; that works because the listeners run
     * only on later clicks.
     */
    private Dialog dialog() {
        View v = getActivity().getLayoutInflater().inflate(R.layout.frag_link_edit, null);

        urlDisplay = v.findViewById(R.id.link_url_display);
        urlDisplay.setVisibility(View.VISIBLE);
        url = v.findViewById(R.id.link_url);

        // Tapping the URL copies the same text that is displayed, including the password when
        // there is one.
        url.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager clipboardManager = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);

                String url = formatLinkUrl(link);

                ClipData clipData = ClipData.newPlainText("Bradalin receiver", url);
                clipboardManager.setPrimaryClip(clipData);

                app().toast(dialog.getContext(), R.string.link_edit_clipboard);
            }
        });

        ImageButton edit = v.findViewById(R.id.link_edit);

        // Switches to the hash editor. The base shows the host with a trailing slash added if
        // missing, and the current hash is fully selected so typing replaces it.
        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = link.host;

                if (!url.endsWith("/")) {
                    url += "/";
                }

                urlBase.setText(url);
                urlHash.setText(link.hash);
                urlHash.setSelection(0, link.hash.length());
                if (urlHash.requestFocus()) {
                    Activity activity = getActivity();
                    if (activity != null) {
                        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    }
                }
                urlDisplay.setVisibility(View.GONE);
                urlEditor.setVisibility(View.VISIBLE);
                setButtonsVisibility(View.GONE);
            }
        });

        Button ok = v.findViewById(R.id.link_edit_url_ok);

        // Sends the edited hash to the server; the editor stays open until EditLinkUrlTask
        // succeeds.
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tasks().add(new EditLinkUrlTask(LinkEditDialogFragment.this, link)).execute(urlHash.getText().toString());
            }
        });

        Button cancel = v.findViewById(R.id.link_edit_url_cancel);

        // Leaves the hash editor without a server call; the typed hash is discarded and the
        // display still shows the last confirmed URL.
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                urlDisplay.setVisibility(View.VISIBLE);
                urlEditor.setVisibility(View.GONE);
                setButtonsVisibility(View.VISIBLE);
            }
        });

        urlEditor = v.findViewById(R.id.link_url_edit);
        urlEditor.setVisibility(View.GONE);
        urlBase = v.findViewById(R.id.link_url_base);
        urlHash = v.findViewById(R.id.link_url_hash);

        linkProtected = v.findViewById(R.id.protect);
        // Unchecking deletes the password and checking generates one; both go through
        // EditLinkSetPasswordTask.
        linkProtected.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (link.hasPassword != isChecked) {
                    tasks().add(new EditLinkSetPasswordTask(LinkEditDialogFragment.this, link)).execute(isChecked);
                }
            }
        });

        pwdDisplay = v.findViewById(R.id.password_container);
        pwd = v.findViewById(R.id.password);

        ImageButton resetPassword = v.findViewById(R.id.reset_password);

        resetPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Always asks for a reset, even when the link is already protected, so the server
                // issues a new password.
                tasks().add(new EditLinkSetPasswordTask(LinkEditDialogFragment.this, link)).execute(true);
            }
        });

        linkEditor = v.findViewById(R.id.link_editor);
        linkEditor.setVisibility(View.VISIBLE);
        linkCal = v.findViewById(R.id.link_cal);
        linkCal.setVisibility(View.GONE);

        expCal = v.findViewById(R.id.link_expiration_cal);

        // Calendar.getInstance keeps the current time of day, so the chosen date carries today's
        // clock time. CalendarView and Calendar both count months from zero, so month passes
        // through unchanged.
        expCal.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
            @Override
            public void onSelectedDayChange(CalendarView view, int year, int month, int dayOfMonth) {
                Calendar cal = Calendar.getInstance();
                cal.set(year, month, dayOfMonth);

                tasks().add(new EditLinkValidityTask(LinkEditDialogFragment.this, link)).execute(cal.getTime());
            }
        });

        Button expNever = v.findViewById(R.id.link_expiration_never);

        expNever.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null date asks the server to remove the expiry, after which refresh shows the
                // "never" text.
                tasks().add(new EditLinkValidityTask(LinkEditDialogFragment.this, link)).execute((Date) null);
            }
        });

        exp = v.findViewById(R.id.link_expiration);

        ImageButton expEdit = v.findViewById(R.id.link_expiration_edit);

        // Opens the calendar view in place of the link editor and hides the dialog buttons.
        // EditLinkValidityTask.onSuccess reverses this and restores the title.
        expEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Preselects the current expiry when there is one; otherwise the calendar keeps
                // its default date.
                if (link.validTo != null && link.validTo > 0) {
                    expCal.setDate(link.validTo);
                }

                // Sets the minimum to one millisecond before now, so earlier days cannot be
                // picked.
                expCal.setMinDate(new Date().getTime() - 1);

                linkEditor.setVisibility(View.GONE);
                linkCal.setVisibility(View.VISIBLE);
                setButtonsVisibility(View.GONE);

                dialog.setTitle(R.string.link_edit_expire_title);
            }
        });

        dialog = new AlertDialog.Builder(getActivity())
                .setTitle(formatTitle(link))
                .setView(v)
                .setPositiveButton(R.string.link_edit_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (callbacks != null) {
                            callbacks.onLinkEditDone(link, target);
                        }
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.link_edit_remove, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        tasks().add(new RemoveLinkTask(LinkEditDialogFragment.this)).execute(link);
                        dialog.dismiss();
                    }
                })
                .create();

        // Keeps the keyboard up so the hash editor can be typed into without an extra tap.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        // Fills the views from link before the dialog is returned, so the first display matches
        // the stored state.
        refresh();

        return dialog;
    }

    /**
     * Works on its own reference to the link and copies the server's result back into the fragment
     * only on success. A failed call therefore leaves the fragment's link unchanged.
     */
    private static class EditLinkUrlTask extends BradalinContextTask<LinkEditDialogFragment, String, String> {
        BaseLink link;

        public EditLinkUrlTask(LinkEditDialogFragment context, BaseLink link) {
            super(context, (BradalinActivity) context.getActivity());
            this.showProgress = true;
            this.link = link;
        }

        @Override
        protected String doWork(String... params) throws Exception {
            LinkEditDialogFragment context = contextEx();

            if (link instanceof Links.Link) {
                link = context.app().api().mounts().mount(link.mountId).links().link(link.id).setHash(params[0]);
            } else {
                link = context.app().api().mounts().mount(link.mountId).receivers().receiver(link.id).setHash(params[0]);
            }
            return params[0];
        }

        /**
         * Closes the hash editor, restores the dialog buttons and redraws the new URL from the
         * updated link.
         */
        @Override
        protected void onSuccess(String s) {
            LinkEditDialogFragment context = contextEx();

            context.link = link;

            context.urlDisplay.setVisibility(View.VISIBLE);
            context.urlEditor.setVisibility(View.GONE);
            context.setButtonsVisibility(View.VISIBLE);

            context.refresh();

            if (context.callbacks != null) {
                context.callbacks.onLinkChanged(link, context.target);
            }
        }

        /**
         * The editor stays open with the typed hash so the user can correct it.
         */
        @Override
        protected void onError(Exception e) {
            LinkEditDialogFragment context = contextEx();

            context.app().toast(context.getContext(), R.string.link_edit_hash_error);
        }
    }

    /**
     * The Boolean parameter selects the action: false deletes the password, true resets it to a
     * new one.
     */
    private static class EditLinkSetPasswordTask extends BradalinContextTask<LinkEditDialogFragment, Boolean, Boolean> {
        BaseLink link;

        public EditLinkSetPasswordTask(LinkEditDialogFragment context, BaseLink link) {
            super(context, (BradalinActivity) context.getActivity());
            this.showProgress = true;
            this.link = link;
        }

        @Override
        protected Boolean doWork(Boolean... params) throws Exception {
            LinkEditDialogFragment context = contextEx();

            if (link instanceof Links.Link) {
                if (!params[0]) {
                    link = context.app().api().mounts().mount(link.mountId).links().link(link.id).password().delete();
                } else {
                    link = context.app().api().mounts().mount(link.mountId).links().link(link.id).password().reset();
                }
            } else {
                if (!params[0]) {
                    link = context.app().api().mounts().mount(link.mountId).receivers().receiver(link.id).password().delete();
                } else {
                    link = context.app().api().mounts().mount(link.mountId).receivers().receiver(link.id).password().reset();
                }
            }

            return params[0];
        }

        /**
         * The new password appears after refresh; the switch is already in the matching state, so
         * no extra task starts.
         */
        @Override
        protected void onSuccess(Boolean s) {
            LinkEditDialogFragment context = contextEx();

            context.link = link;

            context.refresh();

            if (context.callbacks != null) {
                context.callbacks.onLinkChanged(link, context.target);
            }
        }

        /**
         * The switch may now show a state the server rejected; it is corrected by the next
         * refresh.
         */
        @Override
        protected void onError(Exception e) {
            LinkEditDialogFragment context = contextEx();

            context.app().toast(context.getContext(), R.string.link_edit_password_error);
        }
    }

    /**
     * Sends only the end date; the first validity argument is always null. Expects a link as the
     * result, as the other tasks do.
     */
    private static class EditLinkValidityTask extends BradalinContextTask<LinkEditDialogFragment, Date, Boolean> {
        BaseLink link;

        public EditLinkValidityTask(LinkEditDialogFragment context, BaseLink link) {
            super(context, (BradalinActivity) context.getActivity());
            this.showProgress = true;
            this.link = link;
        }

        @Override
        protected Boolean doWork(Date... params) throws Exception {
            LinkEditDialogFragment context = contextEx();

            if (link instanceof Links.Link) {
                link = context.app().api().mounts().mount(link.mountId).links().link(link.id).setValidity(null, params[0]);
            } else {
                link = context.app().api().mounts().mount(link.mountId).receivers().receiver(link.id).setValidity(null, params[0]);
            }

            return true;
        }

        /**
         * Closes the calendar, restores the buttons and puts back the link title that the calendar
         * view replaced.
         */
        @Override
        protected void onSuccess(Boolean s) {
            LinkEditDialogFragment context = contextEx();

            context.link = link;

            context.linkCal.setVisibility(View.GONE);
            context.linkEditor.setVisibility(View.VISIBLE);
            context.setButtonsVisibility(View.VISIBLE);

            context.dialog.setTitle(context.formatTitle(link));

            context.refresh();

            if (context.callbacks != null) {
                context.callbacks.onLinkChanged(link, context.target);
            }
        }

        /**
         * Shows a specific message when the server rejects a date beyond its allowed validity,
         * with the limit in days; any other error gets a generic message.
         */
        @Override
        protected void onError(Exception e) {
            LinkEditDialogFragment context = contextEx();

            // Fallback used when the error carries no usable limit.
            Long maxDays = 14L;

            if (e instanceof HttpException) {
                HttpException httpEx = (HttpException) e;
                net.bradalin.api.rest.v2.data.Error err = httpEx.getError();

                // Both links and receivers report the same kind of limit, each with its own code.
                if (err != null && err.error != null && (err.error.code.equals("LinksValidityLimitExceeded") || err.error.code.equals("ReceiversValidityLimitExceeded"))) {

                    if (err.error.extra != null) {
                        Object limit = err.error.extra.get("limit");
                        if (limit != null && limit instanceof Double) {
                            // limit is given in seconds
                            Double maxSeconds = (Double) limit;
                            // Integer division rounds down: 1209600 seconds gives 14 days, and
                            // 100000 seconds gives 1 day.
                            maxDays = maxSeconds.longValue() / (60 * 60 * 24);
                        }
                    }

                    context.app().toast(context.getContext(), context.getResources().getString(R.string.link_edit_max_validity_error,  maxDays));
                    return;
                }
            }

            context.app().toast(context.getContext(), R.string.link_edit_validity_error);
        }
    }

    /**
     * Takes the link as its parameter instead of holding a copy, and returns it so onSuccess can
     * report exactly what was removed.
     */
    private static class RemoveLinkTask extends BradalinContextTask<LinkEditDialogFragment, BaseLink, BaseLink> {
        public RemoveLinkTask(LinkEditDialogFragment context) {
            super(context, (BradalinActivity) context.getActivity());
            this.showProgress = true;
        }

        @Override
        protected BaseLink doWork(BaseLink... params) throws Exception {
            LinkEditDialogFragment context = contextEx();

            if (params[0] instanceof Links.Link) {
                context.app().api().mounts().mount(params[0].mountId).links().link(params[0].id).delete();
            } else {
                context.app().api().mounts().mount(params[0].mountId).receivers().receiver(params[0].id).delete();
            }
            return params[0];
        }

        /**
         * Dismisses again in case the dialog is still shown, then notifies the receiver with the
         * removed link.
         */
        @Override
        protected void onSuccess(BaseLink link) {
            LinkEditDialogFragment context = contextEx();

            context.dialog.dismiss();

            if (context.callbacks != null) {
                context.callbacks.onLinkRemoved(link, context.target);
            }
        }

        /**
         * The dialog is dismissed even on failure, so the user only sees the toast.
         */
        @Override
        protected void onError(Exception e) {
            LinkEditDialogFragment context = contextEx();

            context.app().toast(context.getContext(), R.string.links_list_delete_error);
            context.dialog.dismiss();
        }
    }

}
