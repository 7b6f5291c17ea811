/*
 * Shows a dialog of share targets for a file: an internal-share entry for folders outside receive
 * mode, a clipboard entry, and each activity accepting a plain-text ACTION_SEND, grouped and
 * labelled by display name. The factory methods put the target and receive flag into the
 * arguments, and onCreate reads them along with the PackageManager before onCreateDialog builds
 * the adapter. A click looks up the Item, builds an explicit intent for app entries and hands it
 * to the Item's ShareHandler. The handler reports to the ShareDialogCallbacks chosen in
 * onAttachDo, which prefers the target fragment over the activity. The dialog only reports the
 * choice and performs no share itself.
 */
package net.bradalin.android.app.browser.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import androidx.fragment.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import androidx.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.app.files.FilesProvider.FFile;
import net.bradalin.android.foundation.util.BradalinDialogFragment;
import net.bradalin.app.R;

public class ShareAppsDialogFragment extends BradalinDialogFragment<BradalinApp> {
	
	public static final String TAG = ShareAppsDialogFragment.class.getName();
	
	/**
	 * onShareLink and onShareReceiver receive an explicit intent for the chosen app, or null for
	 * the clipboard entry.
	 */
	public interface ShareDialogCallbacks {
		void onShareInternal(FFile target);
		void onShareLink(FFile target, Intent chooser);
		void onShareReceiver(FFile target, Intent chooser);
		void onShareCancel();
                void onShareFailed(Exception err);
	}
	
	public static final String ARG_TARGET = TAG + ".ARG_TARGET";
	public static final String ARG_RECEIVE = TAG + ".ARG_RECEIVE";
	
	FFile target;
	/**
	 * When set, the handlers call onShareReceiver instead of onShareLink, and the internal-share
	 * entry is left out.
	 */
	boolean receive;
	
	protected class ShareAppsAdapter extends BaseAdapter {
		
		/**
		 * Resolved activities whose class name starts with this prefix are left out of the list.
		 */
		private static final String IGNORE_PREFIX = "net.bradalin";
		
		private final Intent mIntent;
		private final LayoutInflater mInflater;
		/**
		 * Stays null when no activity resolves the intent, in which case getCount returns 0.
		 */
		private List<Item> mList;

		/**
		 * An entry either wraps a DisplayResolveInfo, taking its label and a lazily loaded icon
		 * from it, or carries a fixed icon and label. bindView and the click listener branch on
		 * whether dri is null.
		 */
		public class Item {
			CharSequence label;
			Drawable icon;
			
			DisplayResolveInfo dri;
			ShareHandler handler;

			public Item(DisplayResolveInfo dri, ShareHandler handler) {
				this.dri = dri;
				this.handler = handler;
			}
			
			public Item(Drawable icon, String label, ShareHandler handler) {
				this.icon = icon;
				this.label = label;
				this.handler = handler;
			}
		}
		
		public class DisplayResolveInfo {
			ResolveInfo ri;
			CharSequence displayLabel;
			Drawable displayIcon;
			CharSequence extendedInfo;
			Intent origIntent;

			DisplayResolveInfo(ResolveInfo ri, CharSequence displayLabel, CharSequence extendedInfo, Intent originalIntent) {
				this.ri = ri;
				this.displayLabel = displayLabel;
				this.extendedInfo = extendedInfo;
				this.origIntent = originalIntent;
			}

			/**
			 * Copies origIntent, or the adapter's intent when that is null, and targets the
			 * resolved activity by package and class name. It returns null when there is no
			 * ResolveInfo.
			 */
			public Intent intent() {
				final Intent intent;

				if (ri == null) {
					intent = null;
				} else {
					intent = new Intent(origIntent != null ? origIntent: mIntent);
					intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
					final ActivityInfo ai = ri.activityInfo;
					intent.setComponent(new ComponentName(ai.applicationInfo.packageName, ai.name));
				}
				return intent;
			}
		}

		/**
		 * Queries through the fragment's pm field, so the adapter must be built after onCreate has
		 * set it. Builds mList in order: the internal entry if applicable, the clipboard entry,
		 * then the app entries.
		 */
		public ShareAppsAdapter(Context context, Intent intent) {
			// The component is cleared on this copy so each copy made in intent() starts
			// unaddressed and the caller's intent is left untouched.
			mIntent = new Intent(intent);
			mIntent.setComponent(null);
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// activities that can handle the intent
			final List<ResolveInfo> rList = pm.queryIntentActivities(intent,
					PackageManager.MATCH_DEFAULT_ONLY);

			if (rList != null) {
				int N = rList.size();

				if (N > 0) {
					ResolveInfo ri0 = rList.get(0);
					
					// Keeps only the leading run whose priority and isDefault match the first
					// entry. At the first mismatch every remaining entry is removed and N shrinks,
					// which also ends the for loop. For example, priorities 0,0,-1,0 keep only the
					// first two entries.
					for (int i = 1; i < N; i++) {
						ResolveInfo ri = rList.get(i);
						if (ri0.priority != ri.priority || ri0.isDefault != ri.isDefault) {
							while (i < N) {
								rList.remove(i);
								N--;
							}
						}
					}
					
					// Sorting by display name makes equal labels adjacent, which the grouping loop
					// below relies on.
					if (N > 1) {
						ResolveInfo.DisplayNameComparator rComparator = new ResolveInfo.DisplayNameComparator(pm);
						Collections.sort(rList, rComparator);
					}

					mList = new ArrayList<>();
					
					Activity activity = getActivity();
					if (! receive && target.isDir) {
						mList.add(new Item(
								activity.getResources().getDrawable(R.drawable.ic_share_internal), 
								activity.getResources().getString(R.string.share_internal), 
								internalFolderShare));
					}
					mList.add(new Item(
							activity.getResources().getDrawable(R.drawable.ic_share_clipboard), 
							activity.getResources().getString(R.string.share_clipboard), 
							clipboardShare));
					

					// Splits the sorted list into runs sharing a label, using the package name
					// when the label is null, and hands each run to processGroup. For example,
					// labels A,A,B give runs [0,1] and [2,2]. The last run is flushed after the
					// loop.
					ri0 = rList.get(0);
					int start = 0;
					CharSequence ri0Label = ri0.loadLabel(pm);
					for (int i = 1; i < N; i++) {
						if (ri0Label == null) {
							ri0Label = ri0.activityInfo.packageName;
						}
						ResolveInfo ri1 = rList.get(i);
						CharSequence ri1Label = ri1.loadLabel(pm);
						if (ri1Label == null) {
							ri1Label = ri1.activityInfo.packageName;
						}
						if (! ri1Label.equals(ri0Label)) {
							processGroup(rList, start, i-1, ri0, ri0Label);
							ri0 = ri1;
							ri0Label = ri1Label;
							start = i;
						}
					}
					processGroup(rList, start, N - 1, ri0, ri0Label);

				}
			}
		}

		/**
		 * A lone entry is added under its label. In a run sharing one label, each entry also gets
		 * extendedInfo: the application label when all are present and distinct, otherwise the
		 * package name. For example, two "Send" activities from apps both labelled X fall back to
		 * package names. Entries under IGNORE_PREFIX are skipped but still take part in the
		 * distinctness check.
		 */
		private void processGroup(List<ResolveInfo> rList, int start, int end, ResolveInfo ro, CharSequence roLabel) {
			// Process labels from start to end
			int num = end - start + 1;
			if (num == 1) {
				// check if we have to ignore this
				if (!ro.activityInfo.name.startsWith(IGNORE_PREFIX)) {
					// add to mList
					mList.add(new Item(new DisplayResolveInfo(ro, roLabel, null, null), externalAppShare));					
				}
			} else {
				// Use application labels as extra info unless one is missing
				// or duplicated; then fall back to package names

				boolean usePkgName = false;
				CharSequence startApp = ro.activityInfo.applicationInfo
						.loadLabel(pm);

				if (startApp == null) {
					usePkgName = true;
				}
				if (!usePkgName) {
					HashSet<CharSequence> duplicates = new HashSet<>();
					duplicates.add(startApp);
					for (int j = start + 1; j <= end; j++) {
						ResolveInfo jRi = rList.get(j);
						CharSequence jApp = jRi.activityInfo.applicationInfo
								.loadLabel(pm);
						if ((jApp == null) || (duplicates.contains(jApp))) {
							usePkgName = true;
							break;
						} else {
							duplicates.add(jApp);
						}
					}
					duplicates.clear();
				}
				for (int k = start; k <= end; k++) {
					ResolveInfo add = rList.get(k);
					if (!add.activityInfo.name.startsWith(IGNORE_PREFIX)) {
						// add to mList
						if (usePkgName) {
							mList.add(new Item(new DisplayResolveInfo(add, roLabel,
									add.activityInfo.packageName, null), externalAppShare));
						} else {
							mList.add(new Item(new DisplayResolveInfo(add, roLabel,
									add.activityInfo.applicationInfo
											.loadLabel(pm), null), externalAppShare));
						}
					}
				}
			}
		}

		@Override
		public int getCount() {
			return mList != null ? mList.size(): 0;
		}

		@Override
		public Object getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;

			if (convertView == null) {
				view = mInflater.inflate(R.layout.frag_share_apps_item, parent, false);
			} else {
				view = convertView;
			}

			bindView(view, mList.get(position));

			return view;
		}

		private void bindView(View view, Item item) {
			TextView text = view.findViewById(R.id.app_name);
			ImageView icon = view.findViewById(R.id.app_icon);
			if (item.dri != null) {
				text.setText(item.dri.displayLabel);

				// The icon is loaded on first bind and cached in the DisplayResolveInfo, so
				// rebinding a recycled row skips the PackageManager call.
				if (item.dri.displayIcon == null) {
					item.dri.displayIcon = item.dri.ri.loadIcon(pm);
				}
				icon.setImageDrawable(item.dri.displayIcon);
			}
			else {
				text.setText(item.label);
				icon.setImageDrawable(item.icon);
			}
		}
	}

	
	ShareDialogCallbacks callbacks;
	ShareAppsAdapter adapter;
	
	private DialogInterface.OnClickListener itemClickListener = new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// which is the adapter position. Fixed entries have no dri, so their handler receives
			// a null intent.
			ShareAppsAdapter.Item i = (ShareAppsAdapter.Item) adapter.getItem(which);
			
			Intent intent = null;
			if (i.dri != null) {
				intent = i.dri.intent();
			}
			i.handler.share(dialog, intent);
			dialog.dismiss();
		}
	};

	private interface ShareHandler {
		void share(DialogInterface dlg, Intent intent);
	}
	
	private ShareHandler externalAppShare = new ShareHandler() {

		@Override
		public void share(DialogInterface dlg, Intent intent) {
			if (receive) {
				callbacks.onShareReceiver(target, intent);
			} else {
				callbacks.onShareLink(target, intent);
			}
		}
	};
	
	/**
	 * Ignores the intent and reports only the target, since this entry has no resolved activity.
	 */
	private ShareHandler internalFolderShare = new ShareHandler() {

		@Override
		public void share(DialogInterface dlg, Intent intent) {
			callbacks.onShareInternal(target);
		}
	};

	private ShareHandler clipboardShare = new ShareHandler() {

		@Override
		public void share(DialogInterface dlg, Intent intent) {
			if (receive) {
				callbacks.onShareReceiver(target, null);
			} else {
				callbacks.onShareLink(target, null);
			}
		}
	};
	
	/**
	 * Set in onCreate from the host activity. The adapter's constructor and bindView both depend
	 * on it.
	 */
	PackageManager pm;

	public ShareAppsDialogFragment() {
		// empty constructor
	}
	
	/**
	 * The target fragment set here is what onAttachDo checks first for the callbacks.
	 */
	public static ShareAppsDialogFragment createForLink(Fragment f, FFile target) {
		Bundle args = new Bundle();
		args.putSerializable(ARG_TARGET, target);
		args.putBoolean(ARG_RECEIVE, false);		
		ShareAppsDialogFragment rv = new ShareAppsDialogFragment();
		rv.setArguments(args);
		rv.setTargetFragment(f, 0);
		return rv;
	}

	public static ShareAppsDialogFragment createForReceiver(Fragment f, FFile target) {
		Bundle args = new Bundle();
		args.putSerializable(ARG_TARGET, target);
		args.putBoolean(ARG_RECEIVE, true);
		ShareAppsDialogFragment rv = new ShareAppsDialogFragment();
		rv.setArguments(args);
		rv.setTargetFragment(f, 0);
		return rv;
	}

        /**
         * No target fragment is set, so onAttachDo takes the callbacks from the host activity when
         * it implements the interface.
         */
        public static ShareAppsDialogFragment createForLink(Activity activity, FFile target) {
                Bundle args = new Bundle();
                args.putSerializable(ARG_TARGET, target);
                args.putBoolean(ARG_RECEIVE, false);
                ShareAppsDialogFragment rv = new ShareAppsDialogFragment();
                rv.setArguments(args);
                return rv;
        }

        @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle args = getArguments();
		target = (FFile)args.getSerializable(ARG_TARGET);
		receive = args.getBoolean(ARG_RECEIVE, false);
		
		pm = getActivity().getPackageManager();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return dialog();
	}
	
	@Override
	protected void onAttachDo(Context activity) {	
		// If neither the target fragment nor the activity implements the interface, callbacks
		// stays null, a case only onCancel checks for.
		if (getTargetFragment() instanceof ShareDialogCallbacks) {
			callbacks = (ShareDialogCallbacks)getTargetFragment();
		} else if (activity instanceof ShareDialogCallbacks) {
			callbacks = (ShareDialogCallbacks)activity;
		}
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		if (callbacks != null) {
			callbacks.onShareCancel();
		}
		dialog.dismiss();
	}

	private Dialog dialog() {
		// This local intent shadows the FFile field of the same name. It only serves to find
		// candidate activities and never carries the file.
		Intent target = new Intent();
		target.setAction(Intent.ACTION_SEND);
		target.setType("text/plain");

		adapter = new ShareAppsAdapter(getActivity(), target);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(net.bradalin.app.R.string.share_title)
		.setAdapter(adapter, itemClickListener);

		AlertDialog dlg = builder.create();
		
		return dlg;
	}
	
	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}
}
