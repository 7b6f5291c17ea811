/*
 * Shows a dialog that lists who a mount is shared with and lets the user add users or groups,
 * remove them and change their permissions. When the dialog is shown it wires its views and starts
 * two background tasks. One fetches the mount's current users and groups into the participant
 * list; the other fetches the user's connections to feed the autocomplete suggestions. Add, remove
 * and permission tasks each call the mounts API off the main thread. Add and remove then re-fetch
 * the mount so the whole list is rebuilt, while a permission change updates only its own row.
 */
package net.bradalin.android.app.browser.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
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

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.app.util.ProfilePicture;
import net.bradalin.android.foundation.ui.Expander;
import net.bradalin.android.foundation.util.ApiErrors;
import net.bradalin.android.foundation.util.IBradalinActivity;
import net.bradalin.android.foundation.util.BradalinDialogFragment;
import net.bradalin.android.foundation.util.BradalinTask;
import net.bradalin.api.rest.v2.data.ConnectionList;
import net.bradalin.api.rest.v2.data.Groups;
import net.bradalin.api.rest.v2.data.Groups.Group;
import net.bradalin.api.rest.v2.data.Mounts.Mount;
import net.bradalin.api.rest.v2.data.Mounts.MountGroup;
import net.bradalin.api.rest.v2.data.Mounts.MountUser;
import net.bradalin.api.rest.v2.data.Permissions;
import net.bradalin.api.rest.v2.data.Permissions.P;
import net.bradalin.api.rest.v2.data.User;
import net.bradalin.app.R;

public class ShareInternalDialogFragment extends BradalinDialogFragment<BradalinApp> implements TextWatcher {
    public static final String TAG = ShareInternalDialogFragment.class.getName();
    public static final String ARG_MOUNT = TAG + ".ARG_MOUNT";
    /**
     * View tag keys: each permission checkbox stores its permission key string under TAG_PERM and
     * its ParticipantHolder under TAG_ITEM, so the single shared onPermissionToggle listener can
     * tell which permission of which participant was clicked.
     */
    private static final int TAG_PERM = R.id.tag_permissions;
    
    private static final int TAG_ITEM = R.id.tag_participants;

    /**
     * Animation length handed to Expander when a row's permission panel opens or closes; ICON_SIZE
     * is the size passed to ProfilePicture for user avatars.
     */
    private static final int SLIDE_DURATION = 256;
    private static final int ICON_SIZE = 32;

    /**
     * Id of the mount being shared, read from the arguments in onCreate and passed to every API
     * task below.
     */
    String mount;

    AutoCompleteTextView newParticipant;
    private ImageButton addParticipant;
    private ListView participantList;
    /**
     * Null until ConnectionListAsync succeeds, and reset to null when it fails; addUserOrGroup
     * matches group names only while this is set, so until then every entry is sent as a user.
     */
    private ConnectionList connectionList;
    /**
     * Permissions given to every newly added user or group: READ and COMMENT set to true, keyed by
     * the string form of the P constants, the same form setupPermissions reads back.
     */
    private Permissions defaultPermissions;

    /**
     * Factory that puts the mount id into the arguments bundle, so it survives fragment recreation
     * and is read back in onCreate; onCreate needs these arguments to be present.
     */
    public static ShareInternalDialogFragment create(String mount) {
        Bundle args = new Bundle();
        args.putString(ARG_MOUNT, mount);
        ShareInternalDialogFragment f = new ShareInternalDialogFragment();
        f.setArguments(args);
        return f;
    }

    public ShareInternalDialogFragment() {
        try {
            defaultPermissions = new Permissions();
            defaultPermissions.put(P.READ.toString(), true);
            defaultPermissions.put(P.COMMENT.toString(), true);
        }
        catch (Exception ex) {
            ;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mount = getArguments().getString(ARG_MOUNT);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return dialog();
    }

    /**
     * Builds an alert dialog with a title, a neutral Done button that only dismisses it, and the
     * inflated share layout as its content; all view wiring happens later in the show listener.
     */
    private Dialog dialog() {
        AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
        b.setTitle(R.string.share_user_title)
                .setNeutralButton(R.string.share_user_done, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setView(getActivity().getLayoutInflater().inflate(R.layout.frag_share_export, null));
        final Dialog dialog = b.create();
        // Views exist only once the dialog is shown
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface iface) {
                newParticipant = dialog.findViewById(R.id.user);
                newParticipant.addTextChangedListener(ShareInternalDialogFragment.this);
                // Picking a suggestion replaces the typed text with the group's name or the user's
                // email, which is the form addUserOrGroup expects: groups are matched by exact
                // name, anything else is sent as a user.
                newParticipant.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        UserOrGroup e = (UserOrGroup)newParticipant.getAdapter().getItem(position);
                        String txt;
                        if (e.isGroup)
                            txt = e.name;
                        else
                            txt = e.email;
                        newParticipant.setText(txt);
                    }
                });
                addParticipant = dialog.findViewById(R.id.add);
                addParticipant.setOnClickListener(onAddClick);

                participantList = dialog.findViewById(R.id.participants);

                // All views are assigned before these calls because the task callbacks and
                // validate dereference them; validate runs last so the add button starts disabled
                // while the field is empty.
                setupShareInfo();
                setupSuggestions();
                validate();
            }
        });
        return dialog;
    }

    /**
     * Registers ConnectionListAsync with the activity's task list and runs it; its callbacks
     * install the autocomplete adapter.
     */
    private void setupSuggestions() {
        ((IBradalinActivity)getActivity()).tasks().add(new ConnectionListAsync())
            .execute();
    }

    /**
     * Fetches the mount by id; both callbacks of ShareInfoAsync replace the participant list
     * adapter.
     */
    private void setupShareInfo() {
        ((IBradalinActivity)getActivity()).tasks().add(new ShareInfoAsync())
            .execute(mount);
    }
    
    /**
     * Called after a successful add or remove, so the list is rebuilt from the server's state
     * rather than edited in place.
     */
    private void refresh() {
        setupShareInfo();
    }
    
    /**
     * Picks one summary string by precedence: any link permission (CREATE_LINK or CREATE_RECEIVER)
     * gives the extended text, else WRITE gives the write text, else READ the read text, else the
     * none text; a missing key counts as false. Example: READ and WRITE true with both link keys
     * false yields the write text.
     */
    private String getPermissionsDescription(Permissions p) {
        if ( (p.containsKey(P.CREATE_LINK.toString()) && p.get(P.CREATE_LINK.toString())) ||
             (p.containsKey(P.CREATE_RECEIVER.toString()) && p.get(P.CREATE_RECEIVER.toString())))
           return getActivity().getResources().getString(R.string.perm_extended_text);
        else if (p.containsKey(P.WRITE.toString()) && p.get(P.WRITE.toString()))
           return getActivity().getResources().getString(R.string.perm_write_text);
        else if (p.containsKey(P.READ.toString()) && p.get(P.READ.toString()))
           return getActivity().getResources().getString(R.string.perm_read_text);
        else 
           return getActivity().getResources().getString(R.string.perm_none_text);
    }

    // A name matching a known group adds that group, anything else is treated as a user
    private void addUserOrGroup(String participant) {
        // The comparison is exact and case-sensitive, and the first matching group wins: with a
        // group named "Team", typing "Team" runs AddGroupAsync with its id, while "team" falls
        // through to AddUserAsync.
        if (connectionList != null) {
            for (Groups.Group candidate : connectionList.groups) {
                if (candidate.name.equals(participant)) {
                    ((IBradalinActivity)getActivity()).tasks().add(new AddGroupAsync())
                        .execute(candidate.id);
                    return;
                }
            }
        }
        ((IBradalinActivity)getActivity()).tasks().add(new AddUserAsync())
            .execute(participant);    
    }

    /**
     * The holder's permissions are cloned, so the holder keeps its old values until the server
     * accepts the change; UpdateParticipantAsync stores the new map only on success, and on
     * failure setupPermissions puts the checkboxes back from the unchanged map.
     */
    View.OnClickListener onPermissionToggle = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            boolean state = ((CheckBox)v).isChecked();
            String permKey = (String)v.getTag(TAG_PERM);
            ParticipantHolder item = (ParticipantHolder)v.getTag(TAG_ITEM);
            Permissions np = (Permissions) item.permissions.clone();
            np.put(permKey, state);
            ((IBradalinActivity)getActivity()).tasks().add(new UpdateParticipantAsync(item)).execute(np);
        }
    };
    
    /**
     * Keeps at most one panel open: tapping a different row first collapses the previously opened
     * one. The tapped panel then flips between expanded and collapsed based on its current
     * visibility, so a second tap on the same row closes it while openHolder still points at it.
     */
    private void togglePermissionsMenu(ParticipantHolder holder)
    {
        if (openHolder != holder) {
            if (openHolder != null)
                Expander.collapse(openHolder.expansion, SLIDE_DURATION);
            openHolder = holder;
        }
        
        if (holder.expansion.getVisibility() == View.VISIBLE)
            Expander.collapse(holder.expansion, SLIDE_DURATION);
        else
            Expander.expand(holder.expansion, SLIDE_DURATION);  
    }
    
    /**
     * Per-row view references together with the participant and the permissions currently
     * displayed; permissions is replaced only after a successful update.
     */
    private class ParticipantHolder {
        View view;
        LinearLayout expansion;
        ImageView icon;
        TextView name;
        TextView extra;
        UserOrGroup participant;
        CheckBox downloadLinkCheck;
        CheckBox uploadLinkCheck;
        CheckBox writeCheck;
        CheckBox commentCheck;
        Permissions permissions;
        
        /**
         * Groups get a fixed group icon; users get an avatar loaded by ProfilePicture, with the
         * user account icon as fallback. In both cases the holder takes the participant's
         * permissions map by reference.
         */
        public void setupParticipant(UserOrGroup participant) {
            this.participant = participant;
            if (participant.isGroup) {
                icon.setImageResource(R.drawable.ic_list_group_account);
                name.setText(participant.name);
                this.permissions = participant.permissions;                
            }
            else {
                ProfilePicture.getInstance().setImageViewBitmap(app(), ((IBradalinActivity)getActivity()).tasks(),
                        icon, participant.id, ICON_SIZE, R.drawable.ic_list_user_account);
                name.setText(participant.name);
                this.permissions = participant.permissions;
            }
        }
        
        /**
         * Syncs the summary text and the checkboxes with this.permissions, reading each key as a
         * boolean, so every key used here is expected in the map. The upload link box is enabled
         * only while WRITE is true.
         */
        public void setupPermissions() {
            extra.setText(getPermissionsDescription(this.permissions));
            commentCheck.setChecked(this.permissions.get(P.COMMENT.toString()));            
            writeCheck.setChecked(this.permissions.get(P.WRITE.toString()));            
            downloadLinkCheck.setChecked(this.permissions.get(P.CREATE_LINK.toString()));
            uploadLinkCheck.setChecked(this.permissions.get(P.CREATE_RECEIVER.toString()));
            uploadLinkCheck.setEnabled(this.permissions.get(P.WRITE.toString()));
        }
    }
    
    /**
     * Row whose permission panel was last opened; null until the first tap.
     */
    private ParticipantHolder openHolder = null;  
    
    /**
     * Inflates one participant row and starts its panel GONE so Expander can slide it open. The
     * permissions button toggles that panel. The delete button removes holder.participant, read at
     * click time, so it follows whatever participant the holder was last set up with.
     */
    private ParticipantHolder getParticipantHolder(ViewGroup parent) {
        final ParticipantHolder holder = new ParticipantHolder();
        holder.view = getActivity().getLayoutInflater().inflate(R.layout.item_share_participant, parent, false);
        holder.view.setTag(holder);
        holder.expansion = holder.view.findViewById(R.id.expansion);
        holder.expansion.setVisibility(View.GONE);
        holder.icon = holder.view.findViewById(R.id.icon);
        holder.name = holder.view.findViewById(R.id.name);
        holder.extra = holder.view.findViewById(R.id.extra);
        ImageButton permissionsButton = holder.view.findViewById(R.id.permissions);
        permissionsButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePermissionsMenu(holder);                
            }            
        });
        ImageButton deleteButton = holder.view.findViewById(R.id.delete);
        deleteButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((IBradalinActivity)getActivity()).tasks().add(new RemoveParticipantAsync())
                    .execute(holder.participant);
            }            
        });
        
        // The comment box gets its tags but is disabled and has no listener, so it only displays
        // the COMMENT flag.
        holder.commentCheck = holder.expansion.findViewById(R.id.perm_comment);
        holder.commentCheck.setTag(TAG_PERM, P.COMMENT.toString());
        holder.commentCheck.setTag(TAG_ITEM, holder);
        holder.commentCheck.setEnabled(false);
        
        // Write and both link boxes share onPermissionToggle, which reads their tags to build the
        // update.
        holder.writeCheck = holder.expansion.findViewById(R.id.perm_write);
        holder.writeCheck.setTag(TAG_PERM, P.WRITE.toString());
        holder.writeCheck.setTag(TAG_ITEM, holder);
        holder.writeCheck.setOnClickListener(onPermissionToggle);
        
        holder.downloadLinkCheck = holder.expansion.findViewById(R.id.perm_dl_link);
        holder.downloadLinkCheck.setTag(TAG_PERM, P.CREATE_LINK.toString());
        holder.downloadLinkCheck.setTag(TAG_ITEM, holder);
        holder.downloadLinkCheck.setOnClickListener(onPermissionToggle);
        
        holder.uploadLinkCheck = holder.expansion.findViewById(R.id.perm_ul_link);
        holder.uploadLinkCheck.setTag(TAG_PERM, P.CREATE_RECEIVER.toString());
        holder.uploadLinkCheck.setTag(TAG_ITEM, holder);
        holder.uploadLinkCheck.setOnClickListener(onPermissionToggle);

        return holder;
    }
    
    /**
     * Keeps an unfiltered copy in all, because publishResults clears the adapter's own list; every
     * filter pass starts again from all, so earlier narrowing never loses entries.
     */
    private class SuggestionAdapter extends ParticipantAdapter implements Filterable {
        public SuggestionAdapter(List<UserOrGroup> participants) {
            super(participants);
            for (UserOrGroup e : participants)
                all.add(e);
        }
        
        List<UserOrGroup> all = new ArrayList<UserOrGroup>();
        
        /**
         * Filter runs performFiltering on a worker thread and publishResults on the UI thread.
         * Matching is a case-insensitive substring test: groups by name, users by name or email,
         * and a null or empty constraint keeps everything. Example: "dev" matches a group named
         * "DevOps".
         */
        private Filter filter = new Filter() {
            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint,
                    FilterResults results) {
                List<UserOrGroup> items = (List<UserOrGroup>)results.values;
                clear();
                for (UserOrGroup e : items)
                    add(e);
                notifyDataSetChanged();
            }
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                Filter.FilterResults rv = new Filter.FilterResults();
                List<UserOrGroup> results = new ArrayList<UserOrGroup>();
                for (UserOrGroup e : all) {
                    if (e.isGroup) {
                        if (constraint == null || constraint.length() == 0 || e.name.toLowerCase().contains(constraint.toString().toLowerCase()))
                            results.add(e);
                    }
                    else {
                        if (constraint == null || constraint.length() == 0 || e.name.toLowerCase().contains(constraint.toString().toLowerCase()) || e.email.toLowerCase().contains(constraint.toString().toLowerCase()))
                            results.add(e);
                    }
                }
                rv.count = results.size();
                rv.values = results;

                return rv;
            }
        };
        
        @Override
        public Filter getFilter() {
            return filter;
        }
        
        private View getParticipantView(ViewGroup parent) {
            return getActivity().getLayoutInflater().inflate(R.layout.item_share_suggestion, parent, false);
        }
        
        /**
         * Reuses convertView when one is given and only rebinds the icon and name; user avatars go
         * through ProfilePicture with the user account icon as fallback.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final UserOrGroup item = getItem(position);
            View v = convertView;
            if (v == null) {
                v = getParticipantView(parent);
            }
            if (item.isGroup) {
                ((ImageView)v.findViewById(R.id.icon)).setImageResource(R.drawable.ic_list_group_account);
                ((TextView)v.findViewById(R.id.name)).setText(item.name);
            }
            else {
                ProfilePicture.getInstance().setImageViewBitmap(app(), ((IBradalinActivity) getActivity()).tasks(),
                        ((ImageView)v.findViewById(R.id.icon)),
                        item.id, ICON_SIZE, R.drawable.ic_list_user_account);
                ((TextView)v.findViewById(R.id.name)).setText(item.name);                
            }
            return v;
        }
        
    }

    /**
     * Backs the participant list. Because view is null at the check, each getView call inflates a
     * fresh row through getParticipantHolder and convertView is not consulted; the row is then
     * bound to the participant and its permissions.
     */
    private class ParticipantAdapter extends ArrayAdapter<UserOrGroup> {
        public ParticipantAdapter(List<UserOrGroup> participants) {
            super(getActivity(), 0, participants);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final UserOrGroup participant = getItem(position);
            ParticipantHolder holder = null;
            View view = null;
            if (view == null) {
                holder = getParticipantHolder(parent);
            }
            else {
                holder = (ParticipantHolder)view.getTag();
            }
            holder.setupParticipant(participant);
            holder.setupPermissions();
            return holder.view;
        }
    }

    /**
     * Sends the field's text exactly as typed, without trimming, to addUserOrGroup.
     */
    private View.OnClickListener onAddClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            addUserOrGroup(newParticipant.getEditableText().toString());
        }
    };

    /**
     * Enables the add button only for non-empty text; it runs once when the dialog is shown and
     * after every edit through afterTextChanged. A single space counts as valid, since only the
     * length is checked.
     */
    private void validate() {
        if (isValid()) {
            addParticipant.setEnabled(true);
        }
        else {
            addParticipant.setEnabled(false);
        }
    }

    private boolean isValid() {
        return newParticipant.getText().toString().length() > 0;
    }

    /**
     * Required by TextWatcher; only afterTextChanged does any work.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        validate();
    }

    /**
     * Applies a changed permission map to one participant: for a group it calls group(id).add with
     * the map, for a user users().user(id).edit. np is kept so onSuccess can commit the new map to
     * the row.
     */
    private class UpdateParticipantAsync extends BradalinTask<Permissions, Boolean> {
        private Permissions np;
        private ParticipantHolder item;
        
        public UpdateParticipantAsync(ParticipantHolder item) {            
            super((IBradalinActivity)getActivity());
            this.item = item;
        }
        
        @Override
        protected Boolean doWork(Permissions... params) throws Exception {
            np = params[0];
            if (item.participant.isGroup) 
                app().api().mounts().mount(mount).group(item.participant.id).add(params[0]);
            else
                app().api().mounts().mount(mount).users().user(item.participant.id).edit(params[0]);
            return true;
        }

        @Override
        protected void onError(Exception err) {
            Log.w(TAG, "Updating permissions failed.", err);
            // An UNAUTHORIZED cause starts authRequestAsync and any other failure shows a toast;
            // either way the row is redrawn from the old permissions, so the clicked checkbox
            // reverts.
            if (ApiErrors.cause(err) == ApiErrors.UNAUTHORIZED) {
                app().authRequestAsync(getActivity());
            }
            else {
                app().toast(getActivity(), R.string.share_error_permissions);
            }
            item.setupPermissions();
        }

        @Override
        protected void onSuccess(Boolean result) {
            item.permissions = np;
            item.setupPermissions();
        }
    }
    
    /**
     * Deletes the participant from the mount, as a group or as a user depending on isGroup; on
     * success the list is re-fetched, and on failure it is left as it was.
     */
    private class RemoveParticipantAsync extends BradalinTask<UserOrGroup, Boolean> {
        public RemoveParticipantAsync() {
            super((IBradalinActivity)getActivity());
        }

        @Override
        protected Boolean doWork(UserOrGroup... params) throws Exception {
            if (params[0].isGroup) 
                app().api().mounts().mount(mount).group(params[0].id).delete();
            else
                app().api().mounts().mount(mount).users().user(params[0].id).delete();            
            return true;
        }

        @Override
        protected void onError(Exception err) {
            if (ApiErrors.cause(err) == ApiErrors.UNAUTHORIZED) {
                app().authRequestAsync(getActivity());
            }
            else {
                app().toast(getActivity(), R.string.share_error_remove_user);
            }
        }

        @Override
        protected void onSuccess(Boolean result) {
            refresh();
        }
    }    

    /**
     * Adds a user by the typed text with defaultPermissions, passing null as the first argument.
     * The boolean reports whether add returned non-null, but onSuccess refreshes whatever it is.
     */
    private class AddUserAsync extends BradalinTask<String, Boolean> {
        public AddUserAsync() {            
            super((IBradalinActivity)getActivity());
        }

        @Override
        protected Boolean doWork(String... params) throws Exception {
            return app()
                    .api().mounts().mount(mount).users().add(null, params[0], defaultPermissions) != null;
        }

        @Override
        protected void onError(Exception err) {
            Log.w(TAG, "Adding user failed.", err);
            if (ApiErrors.cause(err) == ApiErrors.UNAUTHORIZED) {
                app().authRequestAsync(getActivity());
            }
            else {
                app().toast(getActivity(), R.string.share_error_add_user);
            }
        }

        @Override
        protected void onSuccess(Boolean result) {
            refresh();
        }
    }

    /**
     * Receives a group id found by addUserOrGroup and adds that group to the mount with
     * defaultPermissions.
     */
    private class AddGroupAsync extends BradalinTask<String, Boolean> {
        public AddGroupAsync() {
            super((IBradalinActivity)getActivity());
        }

        @Override
        protected Boolean doWork(String... params) throws Exception {
            app()
                .api().mounts().mount(mount).group(params[0]).add(defaultPermissions);
            return true;
        }

        @Override
        protected void onError(Exception err) {
            Log.w(TAG, "Adding group failed.", err);
            if (ApiErrors.cause(err) == ApiErrors.UNAUTHORIZED) {
                app().authRequestAsync(getActivity());
            }
            else {
                app().toast(getActivity(), R.string.share_error_add_group);
            }
        }

        @Override
        protected void onSuccess(Boolean result) {
            refresh();
        }
    }

    /**
     * Common row model for both adapters. Built from connection-list User or Group it has null
     * permissions and serves only as a suggestion; built from MountUser or MountGroup it carries
     * permissions for the participant list. Groups always have a null email, which is why
     * filtering reads email only for users.
     */
    private class UserOrGroup {
        String id;
        String name;
        String email;
        boolean isGroup;
        Permissions permissions;
        
        public UserOrGroup(User u) {
            this.id = u.id;
            this.name = u.name;
            this.email = u.email;
            this.isGroup = false;
        }

        public UserOrGroup(Group g) {
            this.id = g.id;
            this.name = g.name;
            this.email = null;
            this.isGroup = true;
        }
        
        public UserOrGroup(MountUser u) {
            this.id = u.id;
            this.name = u.name;
            this.email = u.email;
            this.permissions = u.permissions;
            this.isGroup = false;
        }
        
        public UserOrGroup(MountGroup g) {
            this.id = g.id;
            this.name = g.name;
            this.email = null;
            this.permissions = g.permisssions;
            this.isGroup = true;
        }

    }

    /**
     * Loads the user's connections for suggestions; unlike the other tasks, it is constructed with
     * the activity's task list.
     */
    private class ConnectionListAsync extends BradalinTask<Void, ConnectionList> {
        public ConnectionListAsync() {
            super(((IBradalinActivity)getActivity()).tasks());
        }

        @Override
        protected ConnectionList doWork(Void... params) throws Exception {
            return app().api().self().connections().get();
        }

        @Override
        protected void onError(Exception err) {
            Log.w(TAG, "Failed to fetch connection list.", err);
            // Clearing connectionList makes addUserOrGroup treat every entry as a user, and an
            // empty adapter is still installed so the dropdown has nothing to show.
            connectionList = null;
            if (ApiErrors.cause(err) == ApiErrors.UNAUTHORIZED) {
                app().authRequestAsync(getActivity());
            }
            List<UserOrGroup> suggestions = new ArrayList<UserOrGroup>();
            newParticipant.setAdapter(new SuggestionAdapter(suggestions));
        }

        @Override
        protected void onSuccess(ConnectionList result) {
            // Stored so addUserOrGroup can match typed group names; suggestions list users first,
            // then groups.
            connectionList = result;
            List<UserOrGroup> suggestions = new ArrayList<UserOrGroup>();
            for (User u : result.users)
                suggestions.add(new UserOrGroup(u));
            for (Group g : result.groups)
                suggestions.add(new UserOrGroup(g));
            newParticipant.setAdapter(new SuggestionAdapter(suggestions));
        }
    }

    /**
     * Fetches the mount's current users and groups; on failure the list is replaced with an empty
     * adapter.
     */
    private class ShareInfoAsync extends BradalinTask<String, Mount> {
        public ShareInfoAsync() {
            super((IBradalinActivity)getActivity());
        }

        @Override
        protected Mount doWork(String... params) throws Exception {
            return app().api().mounts().mount(params[0]).get();
        }

        @Override
        protected void onError(Exception err) {
            Log.w(TAG, "Failed to fetch share info.", err);
            if (ApiErrors.cause(err) == ApiErrors.UNAUTHORIZED) {
                app().authRequestAsync(getActivity());
            }
            List<UserOrGroup> participants = new ArrayList<UserOrGroup>();
            participantList.setAdapter(new ParticipantAdapter(participants));
        }

        @Override
        protected void onSuccess(Mount result) {
            List<UserOrGroup> participants = new ArrayList<UserOrGroup>();
            // The current user is not listed as a participant
            for (MountUser u : result.users)
                if (!u.id.equals(app().getAccountUserId()))
                    participants.add(new UserOrGroup(u));
            // Every group on the mount is listed; only users are filtered against the current
            // user's id.
            for (MountGroup g : result.groups)
                participants.add(new UserOrGroup(g));
            participantList.setAdapter(new ParticipantAdapter(participants));
        }
    }

}
