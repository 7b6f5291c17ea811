/*
 * Shows a dialog for sharing one mount with other users and groups. It lists the current
 * participants with their permissions, suggests connections while the user types, and lets the
 * user add, remove or change the permissions of participants. The mount id arrives through the
 * fragment arguments. Once the dialog is shown, ShareInfoAsync loads the mount into mount, self
 * and the participant list, while ConnectionListAsync fills connectionList and the autocomplete
 * suggestions. Each add, remove or permission change runs as a task on the activity's task list,
 * and a successful add or remove calls refresh to reload the whole mount. Dismissing the dialog
 * starts RemoveShareAsync, which deletes the mount when only its owner is left on it.
 */
package net.bradalin.android.app.share;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.app.util.ProfilePicture;
import net.bradalin.android.foundation.ui.Expander;
import net.bradalin.android.foundation.util.ApiErrors;
import net.bradalin.android.foundation.util.ChangeMonitor;
import net.bradalin.android.foundation.util.IBradalinActivity;
import net.bradalin.android.foundation.util.BradalinContextTask;
import net.bradalin.android.foundation.util.BradalinDialogFragment;
import net.bradalin.api.http.errors.HttpException;
import net.bradalin.api.rest.v2.data.ConnectionList;
import net.bradalin.api.rest.v2.data.Groups;
import net.bradalin.api.rest.v2.data.Groups.Group;
import net.bradalin.api.rest.v2.data.Mounts;
import net.bradalin.api.rest.v2.data.Mounts.Mount;
import net.bradalin.api.rest.v2.data.Mounts.MountGroup;
import net.bradalin.api.rest.v2.data.Mounts.MountUser;
import net.bradalin.api.rest.v2.data.Permissions;
import net.bradalin.api.rest.v2.data.Permissions.P;
import net.bradalin.api.rest.v2.data.User;
import net.bradalin.app.R;

public class ShareInternalDialogFragment extends BradalinDialogFragment<BradalinApp> implements TextWatcher {
    
    public static final String TAG = ShareInternalDialogFragment.class.getName();
    /**
     * Key under which create stores the mount id in the arguments bundle and under which onCreate
     * reads it back.
     */
    public static final String ARG_MOUNT = TAG + ".ARG_MOUNT";
    
    private static final int SLIDE_DURATION = 256;
    /**
     * These resource ids serve as keys for View.setTag(int, Object), which requires app resource
     * ids as keys. Each permission checkbox carries its row holder under TAG_ITEM and its
     * permission name under TAG_PERM, so onPermissionToggle can work from the clicked view alone.
     */
    private static final int TAG_ITEM = R.id.tag_participants;
    private static final int TAG_PERM = R.id.tag_permissions;
    private static final int ICON_SIZE = 32;
    
    /**
     * Read from the arguments in onCreate; every API task uses it to address the mount.
     */
    String mountId;
    AutoCompleteTextView newParticipant;
    /**
     * Last mount loaded by ShareInfoAsync. It stays null until that load succeeds, and
     * togglePermissionsMenu and setupParticipant check for that.
     */
    Mounts.Mount mount;
    /**
     * The current user's entry in the mount, matched by id in ShareInfoAsync. Its MOUNT permission
     * decides whether rows get delete and permission buttons, and RemoveShareAsync compares the
     * remaining user against its id.
     */
    MountUser self;
    
    private ImageButton addParticipant;
    private ListView participantList;

    /**
     * Permissions given to every newly added user or group: READ and COMMENT set to true. The same
     * object is passed to each add call.
     */
    private Permissions defaultPermissions;
    {
        defaultPermissions = null;
        try {
            defaultPermissions = new Permissions();
            defaultPermissions.put(Permissions.P.READ.toString(), true);
            defaultPermissions.put(Permissions.P.COMMENT.toString(), true);
        } catch (Exception e) {
            // should not happen
        }
    }
    
    /**
     * Connections from ConnectionListAsync. It is null until loaded or after a failed load, and in
     * that case addUserOrGroup treats all input as a user.
     */
    private ConnectionList connectionList;
    
    public ShareInternalDialogFragment() {
        super();
    }
    
    /**
     * Stores the mount id in the arguments bundle, which the framework keeps across fragment
     * recreation, so onCreate can always read it back.
     */
    public static ShareInternalDialogFragment create(String mountId) {
        Bundle args = new Bundle();
        args.putString(ARG_MOUNT, mountId);

        ShareInternalDialogFragment f = new ShareInternalDialogFragment();
        f.setArguments(args);
        return f;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        this.mountId = args.getString(ARG_MOUNT);
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return dialog();
    }

    /**
     * Builds an AlertDialog whose only button, the neutral one, just dismisses it, so every way of
     * closing goes through onDismiss.
     */
    private Dialog dialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.share_user_title)
        .setNeutralButton(R.string.share_user_done, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            })
        .setView(getActivity().getLayoutInflater().inflate(R.layout.frag_share_export, null));
        
        final Dialog dialog = builder.create();
        
        // Views are looked up in the show listener, after the AlertDialog has built its content.
        // The two loads and validate must come after these lookups, because their callbacks write
        // to newParticipant and participantList, and validate reads addParticipant.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                newParticipant = dialog.findViewById(R.id.user);
                newParticipant.addTextChangedListener(ShareInternalDialogFragment.this);
                newParticipant.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                            int position, long id) {
                        // Picking a suggestion puts the group name in the field for a group and
                        // the email for a user. That is the form addUserOrGroup expects: a group
                        // is matched by its exact name, and any other text is sent as a user.
                        UserOrGroup ug = (UserOrGroup) newParticipant.getAdapter().getItem(position);
                        String text = ug.isGroup ? ug.name : ug.email;
                        newParticipant.setText(text);
                    }
                });
                
                addParticipant = dialog.findViewById(R.id.add);
                addParticipant.setOnClickListener(onAddClick);
                
                participantList = dialog.findViewById(R.id.participants);
                
                setupShareInfo();
                setupSuggestions();
                
                // Starts with the add button disabled, since the field is empty; afterTextChanged
                // keeps the button in step after that.
                validate();
            }
        });
        
        return dialog;
    }
    
    @Override
    public void onDismiss(DialogInterface dialog) {
        // Every dismissal, by the button or otherwise, starts RemoveShareAsync so that a share
        // left with only its owner is dropped. The activity check skips this when the fragment is
        // already detached.
        if (getActivity() != null) {
            ((IBradalinActivity) getActivity()).tasks().add(new RemoveShareAsync(this))
                .execute();
        }

        super.onDismiss(dialog);
    }
    
    private void setupSuggestions() {
        ((IBradalinActivity) getActivity()).tasks().add(new ConnectionListAsync(this)).execute();
    }
    
    /**
     * Loads the current user's connections and turns them into autocomplete suggestions; it also
     * stores them for the group-name lookup in addUserOrGroup.
     */
    private static class ConnectionListAsync extends BradalinContextTask<ShareInternalDialogFragment, Void, ConnectionList> {
        public ConnectionListAsync(ShareInternalDialogFragment context) {
            super(context, ((IBradalinActivity) context.getActivity()).tasks());
        }
        
        @Override
        protected ConnectionList doWork(Void... params) throws Exception {
            return contextEx().app().api().self().connections().get();
        }
        
        @Override
        protected void onError(Exception e) {
            Log.w(TAG, "Failed to fetch connection list.", e);
            
            ShareInternalDialogFragment context = contextEx();
            
            // After a failure connectionList is reset, so group names typed later are sent as
            // users instead.
            context.connectionList = null;
            
            // When the cause is UNAUTHORIZED the app is asked to run authRequestAsync; for any
            // other cause the error is only logged here.
            if (ApiErrors.cause(e) == ApiErrors.UNAUTHORIZED) {
                context.app().authRequestAsync(context.getActivity());
            }
            
            // An empty adapter is still installed, so the field behaves the same whether or not
            // the load worked.
            List<UserOrGroup> list = new ArrayList<UserOrGroup>();
            try {
                context.newParticipant.setAdapter(context.new SuggestionAdapter(list));
            } catch (Exception ex) {
                Log.w(TAG, "Failed to add suggestion adapter.", ex);
            }
        }
        
        @Override
        protected void onSuccess(ConnectionList connections) {
            ShareInternalDialogFragment context = contextEx();
            
            context.connectionList = connections;
            
            // Users come before groups in the unfiltered list, and filtering keeps that order.
            List<UserOrGroup> list = new ArrayList<UserOrGroup>();
            for (User user: connections.users) {
                list.add(new UserOrGroup(user));
            }
            
            for (Group group: connections.groups) {
                list.add(new UserOrGroup(group));
            }
            
            try {
                context.newParticipant.setAdapter(context.new SuggestionAdapter(list));
            } catch (Exception ex) {
                Log.w(TAG, "Failed to add suggestion adapter.", ex);
            }
        }
    }
    
    private void setupShareInfo() {
        ((IBradalinActivity) getActivity()).tasks().add(new ShareInfoAsync(this))
            .execute(this.mountId);
    }
    
    /**
     * Loads the mount named by the task parameter, records it and the current user's entry, and
     * fills the participant list. refresh reruns it after every successful add or remove.
     */
    private static class ShareInfoAsync extends BradalinContextTask<ShareInternalDialogFragment, String, Mounts.Mount> {
        public ShareInfoAsync(ShareInternalDialogFragment context) {
            super(context, ((IBradalinActivity) context.getActivity()));
        }

        @Override
        protected Mounts.Mount doWork(String... param) throws Exception {
            return contextEx().app().api().mounts().mount(param[0]).get();
        }
        
        @Override
        protected void onError(Exception e) {
            Log.w(TAG, "Failed to fetch share info.", e);
            
            ShareInternalDialogFragment context = contextEx();
            
            if (ApiErrors.cause(e) == ApiErrors.UNAUTHORIZED) {
                context.app().authRequestAsync(context.getActivity());
            }
            
            // On failure the list is emptied and the dialog dismissed, which in turn runs
            // onDismiss and RemoveShareAsync.
            List<UserOrGroup> l = new ArrayList<UserOrGroup>();
            context.participantList.setAdapter(context.new ParticipantAdapter(l));
            
            context.dismiss();
        }
        
        @Override
        protected void onSuccess(Mounts.Mount m) {
            ShareInternalDialogFragment context = contextEx();

            context.mount = m;

            // Owners are inserted at index 0, so each later owner goes ahead of earlier ones and
            // owner groups go ahead of all users. For users A (owner), B and C plus owner group G,
            // the list becomes G, A, B, C.
            List<UserOrGroup> list = new ArrayList<UserOrGroup>();
            for (MountUser nu: m.users) {
                // self is the entry whose id equals app().getAccountUserId(). If no entry matches,
                // self keeps its previous value, which is null on the first load.
                if (nu.id.equals(context.app().getAccountUserId())) {
                    context.self = nu;
                }
                if (Boolean.TRUE.equals(nu.permissions.get(Permissions.P.OWNER.toString()))) {
                    list.add(0,  new UserOrGroup(nu));
                } else {
                    list.add(new UserOrGroup(nu));
                }
            }
            
            for (MountGroup ng: m.groups) {
                if (Boolean.TRUE.equals(ng.permisssions.get(Permissions.P.OWNER.toString()))) {
                    list.add(0, new UserOrGroup(ng));
                } else {
                    list.add(new UserOrGroup(ng));
                }
            }

            context.participantList.setAdapter(context.new ParticipantAdapter(list));
        }
    }
    
    /**
     * Reloads the whole mount and replaces the participant adapter rather than patching a single
     * row.
     */
    private void refresh() {
        setupShareInfo();
    }
    
    /**
     * Picks one label by precedence. Any of CREATE_LINK, CREATE_RECEIVER or MOUNT gives the
     * extended text; otherwise WRITE gives the write text, then READ the read text, and anything
     * else the none text. A key counts only when it is present and true, so a set with READ and
     * WRITE both true gets the write text.
     */
    private String getPermissionsDescription(Permissions perm) {
        if ((perm.containsKey(Permissions.P.CREATE_LINK.toString()) && perm.get(Permissions.P.CREATE_LINK.toString())) ||
            (perm.containsKey(Permissions.P.CREATE_RECEIVER.toString()) && perm.get(Permissions.P.CREATE_RECEIVER.toString())) ||
            (perm.containsKey(Permissions.P.MOUNT.toString()) && perm.get(Permissions.P.MOUNT.toString()))) {
            return getActivity().getResources().getString(R.string.perm_extended_text);
        } else if (perm.containsKey(Permissions.P.WRITE.toString()) && perm.get(Permissions.P.WRITE.toString())) {
            return getActivity().getResources().getString(R.string.perm_write_text);
        } else if (perm.containsKey(Permissions.P.READ.toString()) && perm.get(Permissions.P.READ.toString())) {
            return getActivity().getResources().getString(R.string.perm_read_text);
        }
        return getActivity().getResources().getString(R.string.perm_none_text);
    }
    
    /**
     * Turns a failed add into one toast. Two server error codes get their own messages; anything
     * else, including non-HTTP exceptions and errors without a body, falls back to the generic add
     * message.
     */
    private void handleAddUserGroupError(Exception e) {
        boolean unexpected = true;
        
        if (e instanceof HttpException) {
            net.bradalin.api.rest.v2.data.Error err = ((HttpException) e).getError();
            if (err != null && err.error != null) {
                if ("MountsUsersAddLimitExceeded".equals(err.error.code)) {
                    app().toast(getActivity(), R.string.share_error_add_user_daily_limit);
                    
                    unexpected = false;
                } else if ("MountsUsersAddUniqueFreeLimitExceeded".equals(err.error.code)) {
                    // The message shows 10 unless extra holds a Double under "limit". That value
                    // is truncated by longValue, so 5.0 shows as 5, and a value of any other type
                    // keeps 10.
                    long limit = 10;
                    
                    if (err.error.extra != null) {
                        Object limitVal = err.error.extra.get("limit");
                        if (limitVal != null && limitVal instanceof Double) {
                            limit = ((Double) limitVal).longValue();
                        }
                    }
                    
                    app().toast(getActivity(), getResources().getString(R.string.share_error_add_user_free_limit, limit));
                    
                    unexpected = false;
                }
            }
        }
        
        if (unexpected) {
            app().toast(getActivity(), R.string.share_error_add_user);
        }
    }
    
    /**
     * If the input equals the name of a group in the connection list, that group is added by its
     * id; the first match wins and ends the method. Everything else, including all input while
     * connections are not loaded, is passed to AddUserAsync as a user string.
     */
    private void addUserOrGroup(String user) {
        // check groups
        if (this.connectionList != null) {
            for (Group group: this.connectionList.groups) {
                if (group.name.equals(user)) {
                    ((IBradalinActivity) getActivity()).tasks().add(new AddGroupAsync(this))
                        .execute(group.id);
                    return;
                }
            }
        }
        
        ((IBradalinActivity) getActivity()).tasks().add(new AddUserAsync(this))
            .execute(user);
    }
    
    /**
     * Adds a user to the mount with defaultPermissions, passing null as the first argument and the
     * typed text as the second; success reloads the mount.
     */
    private static class AddUserAsync extends BradalinContextTask<ShareInternalDialogFragment, String, Boolean> {
        public AddUserAsync(ShareInternalDialogFragment context) {
            super(context, (IBradalinActivity) context.getActivity());
        }
        
        @Override
        protected Boolean doWork(String... param) throws Exception {
            ShareInternalDialogFragment context = contextEx();
            // The result is whether the API returned a non-null value, but onSuccess refreshes
            // either way.
            return context.app().api().mounts().mount(context.mountId).users().add(null, param[0], context.defaultPermissions) != null;
        }
        
        @Override
        protected void onError(Exception e) {
            Log.w(TAG, "Adding user failed.", e);
            
            ShareInternalDialogFragment context = contextEx();
            
            context.handleAddUserGroupError(e);
        }
        
        @Override
        protected void onSuccess(Boolean result) {
            ShareInternalDialogFragment context = contextEx();
            
            context.refresh();
        }
    }
    
    private static class AddGroupAsync extends BradalinContextTask<ShareInternalDialogFragment, String, Boolean> {
        public AddGroupAsync(ShareInternalDialogFragment context) {
            super(context, (IBradalinActivity) context.getActivity());
        }
        
        @Override
        protected Boolean doWork(String... param) throws Exception {
            ShareInternalDialogFragment context = contextEx();
            // Adding a group uses the same group(id).add call with a permission set that
            // UpdateParticipantAsync uses to change an existing group's permissions.
            context.app().api().mounts().mount(context.mountId).group(param[0]).add(context.defaultPermissions);
            return true;
        }
        
        @Override
        protected void onError(Exception e) {
            Log.w(TAG, "Adding group failed.", e);
            
            ShareInternalDialogFragment context = contextEx();
            
            context.handleAddUserGroupError(e);
        }
        
        @Override
        protected void onSuccess(Boolean result) {
            ShareInternalDialogFragment context = contextEx();
            
            context.refresh();
        }
    }
    
    /**
     * Permission menus exist only for directory mounts. openHolder tracks the one row whose menu
     * may be open, so switching to another row first collapses the old one. Clicking a row again
     * toggles it by its current visibility.
     */
    private void togglePermissionsMenu(ParticipantHolder item) {
        if (this.mount == null || !this.mount.isDir) {
            return;
        }
        if (this.openHolder != item) {
            if (this.openHolder != null) {
                Expander.collapse(this.openHolder.expansion, SLIDE_DURATION);
            }
            this.openHolder = item;
        }
        
        if (item.expansion.getVisibility() == View.VISIBLE) {
            Expander.collapse(item.expansion, SLIDE_DURATION);
        } else {
            Expander.expand(item.expansion, SLIDE_DURATION);
        }
    }
    
    /**
     * Removes one participant from the mount. Errors are reported through the auth request or a
     * toast, and success reloads the mount.
     */
    private static class RemoveParticipantAsync extends BradalinContextTask<ShareInternalDialogFragment, UserOrGroup, Boolean> {
        public RemoveParticipantAsync(ShareInternalDialogFragment context) {
            super(context, ((IBradalinActivity) context.getActivity()));
        }
        
        @Override
        protected Boolean doWork(UserOrGroup... param) throws Exception {
            ShareInternalDialogFragment context = contextEx();
            
            // isGroup picks the endpoint: a group is deleted by its group id, a user by its user
            // id under users().
            if (param[0].isGroup) {
                context.app().api().mounts().mount(context.mountId).group(param[0].id).delete();
            } else {
                context.app().api().mounts().mount(context.mountId).users().user(param[0].id).delete();
            }
            
            return true;
        }
        
        @Override
        protected void onError(Exception e) {
            ShareInternalDialogFragment context = contextEx();
            
            if (ApiErrors.cause(e) == ApiErrors.UNAUTHORIZED) {
                context.app().authRequestAsync(context.getActivity());
            } else {
                context.app().toast(context.getActivity(), R.string.share_error_remove_user);
            }
        }
        
        @Override
        protected void onSuccess(Boolean ret) {
            ShareInternalDialogFragment context = contextEx();
            
            context.refresh();
        }
    }
    
    /**
     * Builds the new permission set on a clone, so holder.permissions keeps the last confirmed
     * state until the server accepts the change. Turning WRITE off also clears CREATE_RECEIVER,
     * which matches setupPermissions showing the upload box unchecked and disabled without WRITE.
     * For example, {READ, WRITE, CREATE_RECEIVER} with write unticked sends WRITE false and
     * CREATE_RECEIVER false.
     */
    OnClickListener onPermissionToggle = new OnClickListener() {
        @Override
        public void onClick(View v) {
            CheckBox cb = (CheckBox) v;
            boolean toggle = cb.isChecked();
            String perm = (String) v.getTag(TAG_PERM);
            ParticipantHolder holder = (ParticipantHolder) v.getTag(TAG_ITEM);
            
            Permissions np = (Permissions) holder.permissions.clone();
            np.put(perm, toggle);
            
            if (perm.equals(Permissions.P.WRITE.toString()) && !toggle) {
                np.put(Permissions.P.CREATE_RECEIVER.toString(), false);
            }
            
            ((IBradalinActivity) ShareInternalDialogFragment.this.getActivity()).tasks().add(new UpdateParticipantAsync(ShareInternalDialogFragment.this, holder)).execute(np);
        }
    };
    
    /**
     * The row whose permission menu was opened last; togglePermissionsMenu collapses it before
     * opening another row.
     */
    private ParticipantHolder openHolder = null;
    
    /**
     * Sends one row's new permission set. The holder is captured when the task is created, and np
     * is saved in doWork so that onSuccess can adopt it.
     */
    private static class UpdateParticipantAsync extends BradalinContextTask<ShareInternalDialogFragment, Permissions, Boolean> {
        private ParticipantHolder item;
        private Permissions np;

        public UpdateParticipantAsync(ShareInternalDialogFragment context, ParticipantHolder holder) {
            super(context, (IBradalinActivity) context.getActivity());
            this.item = holder;
        }

        @Override
        protected Boolean doWork(Permissions... param) throws Exception {
            ShareInternalDialogFragment context = contextEx();
            this.np = param[0];
            if (this.item.participant.isGroup) {
                context.app().api().mounts().mount(context.mountId).group(item.participant.id).add(param[0]);
            } else {
                context.app().api().mounts().mount(context.mountId).users().user(item.participant.id).edit(param[0]);
            }
            return true;
        }

        @Override
        protected void onError(Exception e) {
            Log.w(TAG, "Updating permissions failed.", e);
            
            ShareInternalDialogFragment context = contextEx();
            
            if (ApiErrors.cause(e) == ApiErrors.UNAUTHORIZED) {
                context.app().authRequestAsync(context.getActivity());
            } else {
                context.app().toast(context.getActivity(), R.string.share_error_permissions);
            }
            
            // setupPermissions redraws the row from the unchanged holder.permissions, which puts
            // the clicked checkbox back to its confirmed state.
            this.item.setupPermissions();
        }

        @Override
        protected void onSuccess(Boolean ret) {
            // The sent set becomes the confirmed one, and the row's label and boxes are redrawn
            // from it without a full refresh.
            this.item.permissions = this.np;
            this.item.setupPermissions();
        }
    }
    
    private void validate() {
        if (isValid()) {
            this.addParticipant.setEnabled(true);
        } else {
            this.addParticipant.setEnabled(false);
        }
    }
    
    /**
     * The only rule for adding is a non-empty field; whitespace alone counts as text.
     */
    private boolean isValid() {
        return this.newParticipant.getText().toString().length() > 0;
    }
    
    private OnClickListener onAddClick = new OnClickListener() {
        
        @Override
        public void onClick(View v) {
            addUserOrGroup(newParticipant.getEditableText().toString());
        }
    };
    
    /**
     * Inflates one participant row and wires its buttons and checkboxes to this holder. The
     * expansion starts hidden, and togglePermissionsMenu later slides it open.
     */
    private ParticipantHolder getParticipantHolder(final ViewGroup parent) {
        final ParticipantHolder holder = new ParticipantHolder();
        
        holder.view = getActivity().getLayoutInflater().inflate(R.layout.item_share_participant, parent, false);
        
        holder.view.setTag(holder);
        
        holder.expansion = holder.view.findViewById(R.id.expansion);
        holder.expansion.setVisibility(View.GONE);
        
        holder.icon = holder.view.findViewById(R.id.icon);
        
        holder.name = holder.view.findViewById(R.id.name);
        
        holder.extra = holder.view.findViewById(R.id.extra);
        
        holder.perm = holder.view.findViewById(R.id.permissions);
        holder.perm.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePermissionsMenu(holder);
            }
        });
        
        holder.delete = holder.view.findViewById(R.id.delete);
        holder.delete.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((IBradalinActivity) getActivity()).tasks().add(new RemoveParticipantAsync(ShareInternalDialogFragment.this)).execute(new UserOrGroup[] {holder.participant});
            }
        });
        
        holder.comment = holder.expansion.findViewById(R.id.perm_comment);
        holder.comment.setTag(TAG_PERM, P.COMMENT.toString());
        holder.comment.setTag(TAG_ITEM, holder);
        // The comment box gets no click listener and stays disabled, so COMMENT is shown but never
        // changed from this dialog.
        holder.comment.setEnabled(false);
        
        holder.write = holder.expansion.findViewById(R.id.perm_write);
        holder.write.setTag(TAG_PERM, P.WRITE.toString());
        holder.write.setTag(TAG_ITEM, holder);
        // All editable boxes share onPermissionToggle, which reads the permission name and the
        // holder from the two tags set just above.
        holder.write.setOnClickListener(this.onPermissionToggle);
        
        holder.downloadLink = holder.expansion.findViewById(R.id.perm_dl_link);
        holder.downloadLink.setTag(TAG_PERM, P.CREATE_LINK.toString());
        holder.downloadLink.setTag(TAG_ITEM, holder);
        holder.downloadLink.setOnClickListener(this.onPermissionToggle);
        
        holder.uploadLink = holder.expansion.findViewById(R.id.perm_ul_link);
        holder.uploadLink.setTag(TAG_PERM, P.CREATE_RECEIVER.toString());
        holder.uploadLink.setTag(TAG_ITEM, holder);
        holder.uploadLink.setOnClickListener(this.onPermissionToggle);
        
        holder.manage = holder.expansion.findViewById(R.id.perm_manage);
        holder.manage.setTag(TAG_PERM, P.MOUNT.toString());
        holder.manage.setTag(TAG_ITEM, holder);
        holder.manage.setOnClickListener(this.onPermissionToggle);
        
        return holder;
    }
    
    /**
     * Holds the views of one row, its participant and the last permission set the server
     * confirmed. setupParticipant must run before setupPermissions, because the latter reads the
     * permissions the former copies in.
     */
    private class ParticipantHolder {
        View view;
        LinearLayout expansion;
        ImageView icon;
        TextView name;
        TextView extra;
        ImageButton perm;
        ImageButton delete;
        CheckBox comment;
        CheckBox write;
        CheckBox downloadLink;
        CheckBox uploadLink;
        CheckBox manage;
        UserOrGroup participant;
        Permissions permissions;
        
        public void setupParticipant(UserOrGroup user) {
            this.participant = user;
            
            if (user.isGroup) {
                this.icon.setImageResource(R.drawable.ic_list_group_account);
            } else {
                ProfilePicture.getInstance().setImageViewBitmap(app(), ((IBradalinActivity) getActivity()).tasks(), this.icon, user.id, ICON_SIZE, R.drawable.ic_list_user_account);
            }
            
            this.name.setText(user.name);
            
            this.permissions = user.permissions;
            
            boolean hasPermissionsMenu = false;
            // The permission menu and the delete button both need a loaded mount, a self that
            // holds MOUNT, and a target that is not an OWNER.
            if (mount != null && self != null && Boolean.TRUE.equals(self.permissions.get(P.MOUNT.toString())) && !Boolean.TRUE.equals(user.permissions.get(P.OWNER.toString()))) {
                hasPermissionsMenu = true;
            }
            // Delete is also shown on the current user's own row when the mount type equals
            // "import", even without MOUNT.
            if (hasPermissionsMenu || (self != null && mount != null && user.id.equals(self.id) && mount.type.equals("import"))) {
                this.delete.setVisibility(View.VISIBLE);
            } else {
                this.delete.setVisibility(View.GONE);
            }
            
            // The permission button also requires a directory mount, the same check
            // togglePermissionsMenu makes.
            if (hasPermissionsMenu && mount.isDir) {
                this.perm.setVisibility(View.VISIBLE);
            } else {
                this.perm.setVisibility(View.GONE);
            }
        }
        
        /**
         * Each flag is unboxed straight from permissions, so every key read here must be present
         * with a value; a missing key would fail on unboxing.
         */
        public void setupPermissions() {
            this.extra.setText(getPermissionsDescription(this.permissions));
            
            this.comment.setChecked(this.permissions.get(P.COMMENT.toString()));
            
            this.write.setChecked(this.permissions.get(P.WRITE.toString()));
            
            this.downloadLink.setChecked(this.permissions.get(P.CREATE_LINK.toString()));
            
            // The upload-link box shows as checked only when both CREATE_RECEIVER and WRITE are
            // set, and it can be toggled only while WRITE is set.
            this.uploadLink.setChecked(this.permissions.get(P.CREATE_RECEIVER.toString()) && this.permissions.get(P.WRITE.toString()));
            this.uploadLink.setEnabled(this.permissions.get(P.WRITE.toString()));
            
            this.manage.setChecked(this.permissions.get(P.MOUNT.toString()));
        }
    }
    
    /**
     * One shape for two kinds of entry. Suggestions are built from User and Group and have no
     * permissions; participants are built from MountUser and MountGroup and carry permissions.
     * email is null for groups, and the filter never reads it for them.
     */
    private static class UserOrGroup {
        String id;
        String name;
        String email;
        Permissions permissions;
        boolean isGroup;

        public UserOrGroup(User user) {
            super();
            this.id = user.id;
            this.name = user.name;
            this.email = user.email;
            this.isGroup = false;
        }
        
        public UserOrGroup(Group group) {
            super();
            this.id = group.id;
            this.name = group.name;
            this.email = null;
            this.isGroup = true;
        }

        public UserOrGroup(MountUser user) {
            super();
            this.id = user.id;
            this.name = user.name;
            this.email = user.email;
            this.permissions = user.permissions;
            this.isGroup = false;
        }

        public UserOrGroup(MountGroup group) {
            this.id = group.id;
            this.name = group.name;
            this.email = null;
            this.permissions = group.permisssions;
            this.isGroup = true;
        }
        
    }
    
    private class ParticipantAdapter extends ArrayAdapter<UserOrGroup> {
        public ParticipantAdapter(List<UserOrGroup> list) {
            super(getActivity(), 0, list);
        }

        /**
         * Inflates a fresh holder on every call instead of reusing convertView, so each row's
         * view, listeners and tags belong only to the item at this position.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            UserOrGroup user = getItem(position);
            
            ParticipantHolder holder = getParticipantHolder(parent);
            holder.setupParticipant(user);
            holder.setupPermissions();
            
            return holder.view;
        }
    }
    
    private View getParticipantView(ViewGroup parent) {
        return getActivity().getLayoutInflater().inflate(R.layout.item_share_suggestion, parent, false);
    }
    
    /**
     * Suggestion list for the autocomplete field. all keeps the full unfiltered list, because
     * publishResults clears and refills the adapter's own list, so every new query filters from
     * the complete set again.
     */
    private class SuggestionAdapter extends ParticipantAdapter implements Filterable {
        List<UserOrGroup> all = new ArrayList<UserOrGroup>();
        
        public SuggestionAdapter(List<UserOrGroup> list) {
            super(list);
            // Field initialisers run after super(list), so all already exists here and copies
            // every entry before any filtering happens.
            all.addAll(list);
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            UserOrGroup user = getItem(position);
            
            // Unlike ParticipantAdapter, suggestion rows reuse convertView; the icon and name are
            // set again each time, so no stale content survives.
            View view = convertView;
            if (view == null) {
                view = getParticipantView(parent);
            }
            
            if (user.isGroup) {
                ((ImageView) view.findViewById(R.id.icon)).setImageResource(R.drawable.ic_list_group_account);
                ((TextView) view.findViewById(R.id.name)).setText(user.name);
            } else {
                ProfilePicture.getInstance().setImageViewBitmap(app(), ((IBradalinActivity) getActivity()).tasks(), (ImageView) view.findViewById(R.id.icon), user.id, ICON_SIZE, R.drawable.ic_list_user_account);
                ((TextView) view.findViewById(R.id.name)).setText(user.name);
            }
            
            return view;
        }
        
        /**
         * A null or empty query keeps every entry. Otherwise groups match by name and users by
         * name or email, as a substring after lowercasing with Locale.ROOT, so results do not
         * depend on the device locale. The query "an" keeps a user named "Ana" and a group named
         * "Planning".
         */
        private Filter filter = new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                List<UserOrGroup> list = new ArrayList<UserOrGroup>();
                for (UserOrGroup user: all) {
                    if (user.isGroup) {
                        if (constraint == null || constraint.length() == 0 || user.name.toLowerCase(Locale.ROOT).contains(constraint.toString().toLowerCase(Locale.ROOT))) {
                            list.add(user);
                        }
                    } else {
                        if (constraint == null || constraint.length() == 0 || user.name.toLowerCase(Locale.ROOT).contains(constraint.toString().toLowerCase(Locale.ROOT)) || user.email.toLowerCase(Locale.ROOT).contains(constraint.toString().toLowerCase(Locale.ROOT))) {
                            list.add(user);
                        }
                    }
                }
                results.count = list.size();
                results.values = list;
                
                return results;
            }
            
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // results.values is always the list built in performFiltering, so this cast holds.
                List<UserOrGroup> list = (List<UserOrGroup>) results.values;
                SuggestionAdapter.this.clear();
                for (UserOrGroup user: list) {
                    SuggestionAdapter.this.add(user);
                }
                SuggestionAdapter.this.notifyDataSetChanged();
            }
        };
        
        @Override
        public Filter getFilter() {
            return this.filter;
        }
    };
    
    /**
     * Rechecks the add button after every edit, including the setText done when a suggestion is
     * picked.
     */
    @Override
    public void afterTextChanged(Editable s) {
        validate();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
            int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
    
    /**
     * Runs on dismissal. doWork fetches the mount again instead of using the mount field, so it
     * sees participants added or removed while the dialog was open.
     */
    private static class RemoveShareAsync extends BradalinContextTask<ShareInternalDialogFragment, Void, Boolean> {
        public RemoveShareAsync(ShareInternalDialogFragment context) {
            super(context, ((IBradalinActivity) context.getActivity()).tasks());
        }

        @Override
        protected Boolean doWork(Void... params) throws Exception {
            ShareInternalDialogFragment context = contextEx();
            
            Mount mount = context.app().api().mounts().mount(context.mountId).get();
            
            // The mount is deleted only when exactly one user remains, that user is self and holds
            // OWNER, and there are no groups.
            if (mount != null && mount.users.size() == 1 &&
                    mount.users.get(0).id.equals(context.self.id) &&
                    Boolean.TRUE.equals(mount.users.get(0).permissions.get(P.OWNER.toString())) &&
                    mount.groups.size() == 0) {
                context.app().api().mounts().mount(context.mountId).delete();
                return true;
            }
            
            return false;
        }
        
        @Override
        protected void onError(Exception e) {
            ShareInternalDialogFragment context = contextEx();
            
            Log.w(TAG, "Failed to remove share: " + context.mountId, e);
            
            // When the cause is NOTFOUND, the mount is broadcast as removed just as on
            // success; other errors are only logged.
            if (ApiErrors.cause(e) == ApiErrors.NOTFOUND) {
                ChangeMonitor.broadcastMountRemoved(context.getActivity(), context.mountId);
            }
        }
        
        @Override
        protected void onSuccess(Boolean ret) {
            ShareInternalDialogFragment context = contextEx();
            
            // The removal of mountId is broadcast only when the delete ran.
            if (ret) {
                ChangeMonitor.broadcastMountRemoved(context.getActivity(), context.mountId);
            }
        }
    }
}
