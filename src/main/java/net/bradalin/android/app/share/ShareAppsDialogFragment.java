/*
 * Lists the ways a file can be shared and hands the user's choice to a host through
 * ShareDialogCallbacks. The built-in rows (share to internal folder, edit link, copy to clipboard)
 * come first, then apps that accept a plain-text ACTION_SEND. onCreate reads the target FFile and
 * the receive flag from the arguments. onCreateDialog then builds ShareAppsAdapter, whose
 * constructor queries the PackageManager and trims, sorts, groups and reorders the matches. A
 * tapped row calls its ShareHandler, which forwards to the callbacks resolved in onAttachDo,
 * picking the link or receiver variant from the receive flag.
 */
package net.bradalin.android.app.share;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.app.files.FilesProvider.FFile;
import net.bradalin.android.foundation.util.BradalinBottomSheetDialogFragment;
import net.bradalin.app.R;

public class ShareAppsDialogFragment
        extends BradalinBottomSheetDialogFragment<BradalinApp> {
    public static final String TAG = ShareAppsDialogFragment.class.getName();

    /**
     * Argument key for the serialized FFile that every handler passes to the callbacks; read back
     * in onCreate.
     */
    public static final String ARG_TARGET =
            ShareAppsDialogFragment.class.getName() + ".ARG_TARGET";

    /**
     * Argument key for receiver mode: when true the internal-folder row is hidden, and the edit,
     * clipboard and app handlers call the receiver callbacks instead of the link ones.
     */
    public static final String ARG_RECEIVE =
            ShareAppsDialogFragment.class.getName() + ".ARG_RECEIVE";

    /**
     * Set in onCreate and used by the adapter for queries, labels and icons, so the adapter must
     * not be built before onCreate has run.
     */
    PackageManager pm;

    FFile target;

    boolean receive = false;

    ShareAppsAdapter adapter;

    /**
     * View type ids returned by getItemViewType; they must stay within 0 to getViewTypeCount() -
     * 1, which is 0 and 1 here.
     */
    private static int ITEM_TYPE_DIVIDER = 0;
    private static int ITEM_TYPE_APP = 1;

    /**
     * Link mode with callbacks taken from the given fragment; setTargetFragment lets onAttachDo
     * find it before falling back to the hosting context.
     */
    public static ShareAppsDialogFragment createForLink(
            Fragment fragment, FFile file) {
        Bundle args = new Bundle();
        args.putSerializable(ARG_TARGET, file);
        args.putBoolean(ARG_RECEIVE, false);

        ShareAppsDialogFragment dialog = new ShareAppsDialogFragment();
        dialog.setArguments(args);
        dialog.setTargetFragment(fragment, 0);

        return dialog;
    }

    /**
     * Same as the fragment link factory but sets receiver mode, so edit, clipboard and app rows
     * call the receiver callbacks.
     */
    public static ShareAppsDialogFragment createForReceiver(
            Fragment fragment, FFile file) {
        Bundle args = new Bundle();
        args.putSerializable(ARG_TARGET, file);
        args.putBoolean(ARG_RECEIVE, true);

        ShareAppsDialogFragment dialog = new ShareAppsDialogFragment();
        dialog.setArguments(args);
        dialog.setTargetFragment(fragment, 0);

        return dialog;
    }

    /**
     * The activity parameter is not stored; callbacks come from the hosting context in onAttachDo
     * when it implements ShareDialogCallbacks.
     */
    public static ShareAppsDialogFragment createForLink(
            Activity activity, FFile file) {
        Bundle args = new Bundle();
        args.putSerializable(ARG_TARGET, file);
        args.putBoolean(ARG_RECEIVE, false);

        ShareAppsDialogFragment dialog = new ShareAppsDialogFragment();
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Relies on arguments set by one of the factories; target and receive are read only here.
        Bundle args = getArguments();

        target = (FFile) args.getSerializable(ARG_TARGET);
        receive = args.getBoolean(ARG_RECEIVE, false);

        // Must happen before onCreateDialog, which the fragment lifecycle guarantees, because the
        // adapter constructor queries pm immediately.
        pm = getActivity().getPackageManager();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return dialog();
    }

    /**
     * The target fragment wins over the context, so a fragment host gets the callbacks even if its
     * activity also implements the interface; when neither implements it, callbacks stays null.
     */
    @Override
    protected void onAttachDo(Context context) {
        if (getTargetFragment() instanceof ShareDialogCallbacks) {
            callbacks = (ShareDialogCallbacks) getTargetFragment();
        } else if (context instanceof ShareDialogCallbacks) {
            callbacks = (ShareDialogCallbacks) context;
        }
    }

    /**
     * Back press or outside tap reports cancellation first; ShareFromActivity finishes itself in
     * onShareCancel.
     */
    @Override
    public void onCancel(DialogInterface di) {
        if (callbacks != null) {
            callbacks.onShareCancel();
        }

        di.dismiss();
    }

    ShareDialogCallbacks callbacks;

    /**
     * The template has only action and type, with no extras; the link text is added later by the
     * callback receiver once a link exists, as ShareLinkTask does with EXTRA_TEXT and
     * EXTRA_SUBJECT.
     */
    private Dialog dialog() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("text/plain");

        adapter = new ShareAppsAdapter(getActivity(), intent);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // setAdapter makes the list respect the adapter's isEnabled, so divider rows cannot be
        // tapped.
        builder
                .setTitle(R.string.share_title)
                .setAdapter(adapter, itemClickListener);

        return builder.create();
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Built-in rows have no dri and pass a null intent to their handler; app rows get an explicit
     * intent for the chosen activity, and their label is stored so later dialogs list that app in
     * the recent section.
     */
    private DialogInterface.OnClickListener itemClickListener =
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface di, int index) {
                    ShareAppsAdapter.Item item =
                            (ShareAppsAdapter.Item) adapter.getItem(index);
                    Intent result = null;

                    if (item.dri != null) {
                        result = item.dri.intent();

                        app().prefs().addRecentlySharedVia(
                                item.label.toString());
                    }

                    item.handler.share(di, result);

                    // Dismissed after the handler runs, so the handler still sees the open dialog.
                    di.dismiss();
                }
            };

    /**
     * Receives the tapped row's intent, which is null for every built-in row.
     */
    private interface ShareHandler {
        void share(DialogInterface di, Intent intent);
    }

    /**
     * Passes the explicit app intent on so the host can add the link text and start that activity.
     */
    private ShareHandler externalAppShare = new ShareHandler() {
        @Override
        public void share(DialogInterface di, Intent intent) {
            if (receive) {
                callbacks.onShareReceiver(target, intent);
            } else {
                callbacks.onShareLink(target, intent);
            }
        }
    };

    private ShareHandler internalFolderShare = new ShareHandler() {
        @Override
        public void share(DialogInterface di, Intent intent) {
            callbacks.onShareInternal(target);
        }
    };

    /**
     * Sends a null intent; ShareFromActivity reads a null intent with edit off as "copy the link
     * to the clipboard".
     */
    private ShareHandler clipboardShare = new ShareHandler() {
        @Override
        public void share(DialogInterface di, Intent intent) {
            if (receive) {
                callbacks.onShareReceiver(target, null);
            } else {
                callbacks.onShareLink(target, null);
            }
        }
    };

    /**
     * Asks the host to open the link or receiver editor instead of sharing right away.
     */
    private ShareHandler editLink = new ShareHandler() {
        @Override
        public void share(DialogInterface di, Intent intent) {
            if (receive) {
                callbacks.onEditReceiver(target);
            } else {
                callbacks.onEditLink(target);
            }
        }
    };

    /**
     * All rows are built once in the constructor; the remaining overrides only read mList.
     */
    protected class ShareAppsAdapter extends BaseAdapter {
        private static final String IGNORE_PREFIX = "net.bradalin";

        private final LayoutInflater mInflater;
        private final Intent mIntent;
        private List<Item> mList;

        public ShareAppsAdapter(Context context, Intent intent) {
            // Copies the template and clears any component so each DisplayResolveInfo.intent can
            // set its own target activity.
            mIntent = new Intent(intent);
            mIntent.setComponent(null);

            mInflater =
                    (LayoutInflater) context.getSystemService(
                            Context.LAYOUT_INFLATER_SERVICE);

            // MATCH_DEFAULT_ONLY limits results to activities that accept implicit launches
            // through the default category.
            List<ResolveInfo> list =
                    pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

            // This early return and the one below leave mList null, so getCount returns 0 and even
            // the built-in rows are missing.
            if (list == null) {
                return;
            }

            int N = list.size();
            if (N <= 0) {
                return;
            }

            // Keeps the leading run whose priority and isDefault equal the first match and removes
            // everything from the first mismatch on; for example priorities [0, 0, -1, 0] leave N
            // = 2.
            ResolveInfo primaryInfo = list.get(0);
            for (int i = 1; i < N; i++) {
                final ResolveInfo ri = list.get(i);
                // Only display the first matches that are either of equal
                // priority or have asked to be default options.
                if (primaryInfo.priority != ri.priority
                        || primaryInfo.isDefault != ri.isDefault) {
                    while (i < N) {
                        list.remove(i);
                        N--;
                    }
                    break;
                }
            }

            // Sorting by display label puts matches with equal labels next to each other, which
            // the grouping loop below depends on.
            if (N > 1) {
                Collections.sort(
                        list, new ResolveInfo.DisplayNameComparator(pm));
            }

            mList = new ArrayList<Item>();

            Activity activity = ShareAppsDialogFragment.this.getActivity();

            // Offered only in link mode and only when the file's permMount flag is set.
            if (!receive && target.permMount) {
                mList.add(
                        new Item(
                                ResourcesCompat.getDrawable(activity.getResources(), R.drawable.ic_share_internal, activity.getTheme()),
                                activity.getResources().getString(
                                        R.string.share_internal),
                                internalFolderShare));
            }

            // Without link permission nothing else can be shared.
            if ((receive && !target.permReceive)
                    || (!receive && !target.permLink)) {
                // Only the internal row, if any, is shown in this case.
                return;
            }

            mList.add(
                    new Item(
                            ResourcesCompat.getDrawable(activity.getResources(), R.drawable.ic_share_editlink, activity.getTheme()),
                            activity.getResources().getString(
                                    R.string.share_editlink),
                            editLink));

            mList.add(
                    new Item(
                            ResourcesCompat.getDrawable(activity.getResources(), R.drawable.ic_share_clipboard, activity.getTheme()),
                            activity.getResources().getString(
                                    R.string.share_clipboard),
                            clipboardShare));

            // Added before any app is known to survive, so a list with no apps ends on this
            // divider.
            mList.add(new Item()); // divider

            ArrayList<Item> items = new ArrayList<Item>();

            // Group consecutive entries that share a label.
            ResolveInfo ri = list.get(0);
            // Walks the sorted matches and flushes a group each time the label changes, falling
            // back to the package name for a null label; labels [Mail, Mail, Notes] give groups
            // 0..1 and 2..2.
            CharSequence ll0 = ri.loadLabel(pm);
            int start = 0;
            for (int i = 1; i < N; i++) {
                if (ll0 == null) {
                    ll0 =
                            ri.activityInfo.packageName;
                }

                ResolveInfo ri1 = list.get(i);
                CharSequence ll1 = ri1.loadLabel(pm);
                if (ll1 == null) {
                    ll1 =
                            ri1.activityInfo.packageName;
                }

                if (!ll1.equals(ll0)) {
                    processGroup(list, start, (i - 1), ri, ll0, items);
                    ri = ri1;
                    ll0 = ll1;
                    start = i;
                }
            }

            // The loop flushes only on a label change, so the last group is always flushed here.
            processGroup(list, start, (N - 1), ri, ll0, items);

            if (items.size() == 0) {
                return;
            }

            // For each stored recent label, in stored order, the first app row with an equal label
            // moves from items to mList, so recent apps come first in that order; labels with no
            // matching row are skipped.
            String[] recentlySharedVia =
                    app().prefs().getRecentlySharedVia();
            boolean recentVia = false;
            for (int i = 0; i < recentlySharedVia.length; i++) {
                for (int j = 0; j < items.size(); j++) {
                    Item item = items.get(j);

                    if (item.label.equals(recentlySharedVia[i])) {
                        recentVia = true;
                        items.remove(j);
                        mList.add(item);
                        break;
                    }
                }
            }

            // The second divider is added only when at least one recent app was moved.
            if (recentVia) {
                mList.add(new Item()); // divider
            }

            mList.addAll(items);
        }

        /**
         * Appends rows for appList[first..last], which all share label ll0, to target and skips
         * activities whose class name starts with IGNORE_PREFIX.
         */
        private void processGroup(
                List<ResolveInfo> appList, int first, int last, ResolveInfo ri,
                CharSequence ll0, List<Item> target) {
            // A single entry needs no extra info.

            if (last - first + 1 == 1) {
                // add to the target only if it's not bradalin application
                if (!ri.activityInfo.name.startsWith(IGNORE_PREFIX)) {
                    target.add(
                            new Item(
                                    new DisplayResolveInfo(ri, ll0, null, null),
                                    externalAppShare));
                }
                return;
            }

            // Tell the entries apart by application name, or by package
            // name if an application name is missing or repeated.

            ResolveInfo r = appList.get(first);

            // Application names tell group members apart unless one is null or repeated; two
            // entries whose apps are both named "Mail" switch the whole group to package names.
            CharSequence name = r.activityInfo.applicationInfo.loadLabel(pm);

            boolean usePkg = name == null;

            if (!usePkg) {
                HashSet<CharSequence> names = new HashSet<CharSequence>();

                names.add(name);

                for (int i = first + 1; i <= last; i++) {
                    r = appList.get(i);
                    name = r.activityInfo.applicationInfo.loadLabel(pm);

                    if (name == null || names.contains(name)) {
                        usePkg = true;
                        break;
                    }

                    names.add(name);
                }

                names.clear();
            }

            for (int i = first; i <= last; i++) {
                ResolveInfo ri0 = appList.get(i);

                // ignore it if it's bradalin application
                if (ri0.activityInfo.name.startsWith(IGNORE_PREFIX)) {
                    continue;
                }

                // Only the extended info differs between entries; the row label stays the shared
                // ll0.
                if (usePkg) {
                    target.add(
                            new Item(
                                    new DisplayResolveInfo(ri0, ll0, ri0.activityInfo.packageName, null),
                                    externalAppShare));
                } else {
                    CharSequence name0 =
                            ri0.activityInfo.applicationInfo.loadLabel(pm);

                    target.add(
                            new Item(
                                    new DisplayResolveInfo(ri0, ll0, name0, null),
                                    externalAppShare));
                }

            }
        }

        /**
         * Divider rows use the no-argument constructor and leave the other fields null. Built-in
         * rows carry their own icon and label but no dri. App rows take their label from dri and
         * get their icon in bindView.
         */
        public class Item {
            DisplayResolveInfo dri;
            Drawable icon;
            CharSequence label;
            ShareHandler handler;
            int itemType;

            public Item() {
                itemType = ITEM_TYPE_DIVIDER;
            }

            public Item(DisplayResolveInfo dri, ShareHandler handler) {
                this.dri = dri;

                label = dri.displayLabel;

                this.handler = handler;
                this.itemType = ITEM_TYPE_APP;
            }

            public Item(Drawable icon, String label, ShareHandler handler) {
                this.icon = icon;
                this.label = label;
                this.handler = handler;
                this.itemType = ITEM_TYPE_APP;
            }
        }

        @Override
        public int getViewTypeCount() {
            // Matches the two item types, divider and app.
            return 2;
        }

        @Override
        public int getCount() {
            // mList is null when the constructor returned before building rows.
            return mList != null ? mList.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return mList.get(position);
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Returning false tells the list to ask isEnabled per row, which is how dividers
            // become unclickable.
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            return mList.get(position).itemType == ITEM_TYPE_APP;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            return mList.get(position).itemType;
        }

        /**
         * convertView is reused as it is; because getItemViewType separates dividers from app
         * rows, the list only passes back a view inflated for the same type.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            Item item = mList.get(position);

            if (convertView == null) {
                if (item.itemType == ITEM_TYPE_APP) {
                    view =
                            mInflater.inflate(
                                    R.layout.frag_share_apps_item, parent,
                                    false);
                } else {
                    view =
                            mInflater.inflate(
                                    R.layout.item_divider, parent, false);
                }

            } else {
                view = convertView;
            }

            bindView(view, item);

            return view;
        }

        /**
         * Wraps one resolved activity with its display label, an optional extended label, and an
         * optional intent that replaces the adapter's template.
         */
        public class DisplayResolveInfo {
            ResolveInfo ri;
            CharSequence displayLabel;
            Drawable displayIcon;
            CharSequence extendedInfo;
            Intent origIntent;

            DisplayResolveInfo(
                    ResolveInfo ri, CharSequence displayLabel,
                    CharSequence extendedInfo, Intent origIntent) {
                this.ri = ri;
                this.displayLabel = displayLabel;
                this.extendedInfo = extendedInfo;
                this.origIntent = origIntent;
            }

            /**
             * Copies origIntent when it is set, otherwise the adapter's template, and names the
             * resolved activity by package and class so the launch goes straight to it; returns
             * null without a ResolveInfo.
             */
            public Intent intent() {
                if (ri == null) {
                    return null;
                }

                Intent result =
                        new Intent(origIntent != null ? origIntent : mIntent);
                result.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);

                ActivityInfo ai = ri.activityInfo;
                result.setComponent(
                        new ComponentName(
                                ai.applicationInfo.packageName, ai.name));

                return result;
            }
        }

        /**
         * Dividers have nothing to bind. An app icon is loaded once and cached in both
         * dri.displayIcon and item.icon, so recycled rows don't reload it. A row without an icon
         * keeps whatever image the reused view had.
         */
        private void bindView(View view, Item item) {
            if (item.itemType == ITEM_TYPE_DIVIDER) {
                return;
            }

            TextView text = view.findViewById(R.id.app_name);
            ImageView icon = view.findViewById(R.id.app_icon);

            text.setText(item.label);

            if (item.icon == null && item.dri != null) {
                if (item.dri.displayIcon == null) {
                    item.dri.displayIcon = item.dri.ri.loadIcon(pm);
                }
                item.icon = item.dri.displayIcon;
            }

            if (item.icon != null) {
                icon.setImageDrawable(item.icon);
            }
        }
    }

    /**
     * Each method reports one choice from the dialog; the FFile is the dialog's target, and the
     * intent is null for built-in rows.
     */
    public interface ShareDialogCallbacks {
        void onShareLink(FFile file, Intent intent);

        void onShareReceiver(FFile file, Intent intent);

        void onEditLink(FFile file);

        void onEditReceiver(FFile file);

        void onShareInternal(FFile file);

        void onShareFailed(Exception e);

        void onShareCancel();
    }
}
