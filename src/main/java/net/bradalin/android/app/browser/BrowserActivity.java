/*
 * Turns incoming intents, fragment callbacks and file-open requests into browsing and viewing
 * actions. Intents for upload results, search and the external cloud-connect callback are handled
 * in processIntent, both at launch and on new intents. Network work runs in BradalinContextTask
 * subclasses: doWork fetches mounts, download URLs or login tokens, then onSuccess or onError acts
 * on the activity. A second toolbar, the contextbar, takes the main toolbar's place while a
 * ContextualMode is active. A local broadcast receiver, registered in onStart and removed in
 * onStop, reloads mount lists or returns to the mounts screen when server reachability changes.
 */
package net.bradalin.android.app.browser;

import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.app.browser.files.FileBrowserFragment;
import net.bradalin.android.app.browser.files.bradalin.BradalinBrowserFragment;
import net.bradalin.android.app.browser.files.bradalin.TrashBrowserFragment;
import net.bradalin.android.app.browser.files.offline.OfflineBrowserFragment;
import net.bradalin.android.app.browser.jobs.JobListFragment;
import net.bradalin.android.app.browser.links.LinkListFragment;
import net.bradalin.android.app.browser.mounts.BaseMountListFragment;
import net.bradalin.android.app.browser.mounts.MainMountListFragment;
import net.bradalin.android.app.files.DeletedFilesProvider;
import net.bradalin.android.app.files.FilesProvider.FFile;
import net.bradalin.android.app.files.MountPathFilesProvider;
import net.bradalin.android.app.files.OfflineFilesProvider;
import net.bradalin.android.app.files.RecentFilesProvider;
import net.bradalin.android.app.files.SearchFilesProvider;
import net.bradalin.android.app.gallery.BradalinGalleryActivity;
import net.bradalin.android.app.media.MediaUploadWorker;
import net.bradalin.android.app.saf.BradalinDocumentProvider;
import net.bradalin.android.app.saf.OfflineSyncManager;
import net.bradalin.android.app.util.ConnectivityReceiver;
import net.bradalin.android.app.util.DownloadProxyActivity;
import net.bradalin.android.foundation.util.ApiErrors;
import net.bradalin.android.foundation.util.BradalinContextTask;
import net.bradalin.android.foundation.util.MimeUtils;
import net.bradalin.api.rest.v2.data.Mounts;
import net.bradalin.api.rest.v2.data.Mounts.Mount;
import net.bradalin.app.R;

public class BrowserActivity extends BaseBrowserActivity
		implements FileBrowserFragment.OnFileOpenCallback,
		MainMountListFragment.OnExtendedMountListItemClicked {

	/**
	 * Supplies the current mount and path as a Bundle so that a search can be scoped to them.
	 * onSearchRequested uses it, and so does processIntent when a search intent arrives without
	 * APP_DATA.
	 */
	public interface SearchContextProvider {
		Bundle getSearchContext();
	}

	/**
	 * startContextualMode calls onStart after clearing the contextbar menu, so the mode fills it
	 * with its own items. stopContextualMode calls onStop after the toolbars are swapped back.
	 * Contextbar menu clicks are forwarded to onContextualItemClicked.
	 */
	public interface ContextualMode {
		void onStart(MenuInflater menuInflater, Menu menu, Toolbar toolbar);

		void onStop();

		boolean onContextualItemClicked(MenuItem item);
	}

	private static final String TAG = BrowserActivity.class.getName();
	/**
	 * Passed to RecentFilesProvider in recent() as its size argument.
	 */
	private static final int MAX_RECENT_FILES = 256;

	/**
	 * Each action string is prefixed with the fully qualified class name. processIntent treats
	 * ACTION_UPLOAD_OK and ACTION_UPLOAD_OPEN the same way: both open the uploaded file's folder.
	 */
	public static final String ACTION_UPLOAD_OK = BrowserActivity.class
			.getName() + ".ACTION_UPLOAD_OK";
	public static final String ACTION_UPLOAD_FAIL = BrowserActivity.class
			.getName() + ".ACTION_UPLOAD_FAIL";
	public static final String ACTION_UPLOAD_OPEN = BrowserActivity.class
			.getName() + ".ACTION_UPLOAD_OPEN";
	/**
	 * Extras read by OpenMountPathFile: ARG_MOUNT and ARG_PATH in doWork, ARG_FILE in onSuccess.
	 */
	public static final String ARG_MOUNT = BrowserActivity.class.getName()
			+ ".ARG_MOUNT";
	public static final String ARG_FILE = BrowserActivity.class.getName()
			+ ".ARG_FILE";
	public static final String ARG_PATH = BrowserActivity.class.getName()
			+ ".ARG_PATH";

	/**
	 * When true, remote video, audio and PDF files are opened through an HTTPS download URL
	 * (DownloadUrlTask) rather than a document provider URI.
	 */
	private static boolean HANDLE_COMMON_MEDIA_VIA_HTTPS = true;

	/**
	 * Fetches the mount named by ARG_MOUNT off the UI thread, wraps it with ARG_PATH in a
	 * MountPathFilesProvider, then browses it with ARG_FILE as the file to show.
	 */
	protected static class OpenMountPathFile
			extends
			BradalinContextTask<BrowserActivity, Intent, MountPathFilesProvider> {
		Intent i;

		public OpenMountPathFile(BrowserActivity context) {
			super(context, context);
		}

		@Override
		protected MountPathFilesProvider doWork(Intent... params)
				throws Exception {
			// The intent is kept in a field because onSuccess receives only the provider but still
			// needs ARG_FILE.
			Intent i = this.i = params[0];
			String mountId = i.getStringExtra(ARG_MOUNT);
			String path = i.getStringExtra(ARG_PATH);
			Mount m = contextEx().app().api().mounts().mount(mountId).get();
			return new MountPathFilesProvider(m, path);
		}

		@Override
		protected void onSuccess(MountPathFilesProvider result) {
			String file = i.getStringExtra(ARG_FILE);
			contextEx().browse(result, file, null, null);
		}

		@Override
		protected void onError(Exception e) {
			Log.w(TAG, "Failed to fetch mount data.", e);
		}

	}

	/**
	 * Fetches a freshly connected mount by id and browses it with no path or file. Failures are
	 * dropped silently.
	 */
	private static class ConnectedCloudTask
			extends BradalinContextTask<BrowserActivity, String, Mount> {
		public ConnectedCloudTask(BrowserActivity context) {
			super(context, context);
		}

		@Override
		protected Mount doWork(String... params) throws Exception {
			return contextEx().app().api().mounts().mount(params[0]).get();
		}

		@Override
		protected void onSuccess(Mount result) {
			contextEx().browse(result, null, null);
		}

		@Override
		protected void onError(Exception e) {
		}
	}

	/**
	 * Resolves a file's download URL on the mount's files API and opens it with an ACTION_VIEW
	 * intent. Unlike the other tasks, it passes context.tasks() to the superclass.
	 */
	protected static class DownloadUrlTask
			extends BradalinContextTask<BrowserActivity, FFile, Intent> {

		private FFile file;

		public DownloadUrlTask(BrowserActivity context) {
			super(context, context.tasks());
		}

		@Override
		protected Intent doWork(FFile... params) throws Exception {
			this.file = params[0];

			// The type is derived from the file name first. If that gives only the generic
			// application/octet-stream, the server-reported file.mime is used instead, so a name
			// with an unknown extension still gets a usable type.
			String mime = MimeUtils.getMimeType(file.name);

			String downloadUrl = contextEx().app.api().mounts()
					.mount(this.file.mountId).files()
					.getDownloadUrl(this.file.path);

			Intent i = new Intent(Intent.ACTION_VIEW);
			if (mime.equals("application/octet-stream")) {
				mime = file.mime;
			}
			i.setDataAndType(Uri.parse(downloadUrl), mime);

			return i;
		}

		@Override
		protected void onSuccess(Intent intent) {
			BrowserActivity c = this.contextEx();

			try {
				// If no installed app handles the URL, DownloadProxyActivity downloads the file
				// instead.
				c.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				DownloadProxyActivity.download(c, file, true);
			}
		}

		@Override
		protected void onError(Exception e) {
			Log.w(TAG, "Failed to open file.", e);

			BrowserActivity c = this.contextEx();
			// An unauthorized error shows an authentication toast and starts an async auth
			// request. Any other error shows an "open failed" toast with the file name.
			if (ApiErrors.cause(e) == ApiErrors.UNAUTHORIZED) {
				c.app().toast(c, R.string.error_authentication_failed);
				c.app().authRequestAsync(c);
			} else {
				c.app().toast(c, c.getResources().getString(
						R.string.error_open_failed, this.file.name));
			}
		}

	}

	@Override
	protected FileBrowserFragment getFileListFragment() {
		return new BradalinBrowserFragment();
	}

	@Override
	protected BaseMountListFragment getMountListFragment() {
		return new MainMountListFragment();
	}

	/**
	 * contextualMode is non-null only while the contextbar is showing. contextbar is looked up in
	 * onCreate, so the contextual-mode methods need onCreate to have run.
	 */
	SearchContextProvider searchContextProvider;
	ContextualMode contextualMode;
	Toolbar contextbar;

	public void setSearchContextProvider(
			SearchContextProvider searchContextProvider) {
		this.searchContextProvider = searchContextProvider;
	}

	/**
	 * The menu is cleared before onStart so that only the new mode's items appear. A mode that was
	 * already active is replaced by assignment.
	 */
	public void startContextualMode(ContextualMode cm) {
		contextualMode = cm;
		Menu menu = contextbar.getMenu();
		menu.clear();
		contextualMode.onStart(getMenuInflater(), menu, contextbar);
		toolbar.setVisibility(View.GONE);
		contextbar.setVisibility(View.VISIBLE);
	}

	/**
	 * The request is honored only for the mode currently active, so a stop from a mode that was
	 * already replaced leaves the new mode running.
	 */
	public void stopContextualMode(ContextualMode cm) {
		if (contextualMode != null && contextualMode == cm) {
			contextbar.setVisibility(View.GONE);
			toolbar.setVisibility(View.VISIBLE);
			contextualMode.onStop();
			contextualMode = null;
		}
	}

	/**
	 * Back closes an active contextual mode first. Otherwise the default back handling runs, and
	 * the activity finishes once the fragment back stack is empty.
	 */
	@Override
	public void onBackPressed() {
		if (contextualMode != null) {
			stopContextualMode(contextualMode);
		} else {
			super.onBackPressed();
			if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
				finish();
			}
		}
	}

	/**
	 * Called from onCreate with the launch intent and from onNewIntent. Null intents and intents
	 * without an action are ignored.
	 */
	protected void processIntent(Intent intent) {
		if (intent == null) {
			return;
		}

		String action = intent.getAction();
		if (action == null) {
			return;
		}

		if (action.equals(ACTION_UPLOAD_OK) || action.equals(ACTION_UPLOAD_OPEN)) {
			tasks.add(new OpenMountPathFile(this)).execute(intent);
		} else if (action.equals(Intent.ACTION_SEARCH)) {
			String query = intent.getStringExtra(SearchManager.QUERY);
			// APP_DATA carries the bundle given to startSearch in onSearchRequested. When it is
			// missing, the provider's context is used. If neither exists, search runs with null
			// mount and path.
			Bundle data = intent.getBundleExtra(SearchManager.APP_DATA);
			if (data == null && searchContextProvider != null) {
				data = searchContextProvider.getSearchContext();
			}

			String mountId = null;
			String path = null;

			if (data != null) {
				mountId = data.getString(SearchFilesProvider.ARG_MOUNT, null);
				path = data.getString(SearchFilesProvider.ARG_PATH, null);
			}

			search(query, mountId, path);

		} else if (action.equals(Intent.ACTION_VIEW)) {
			// external cloud connect callback
			Uri uri = intent.getData();
			// Query parameters of the callback URI: result, cloud (the origin name, defaulting to
			// "cloud" in the toast) and mount. Only a result equal to "ok", ignoring case, counts
			// as success.
			String result = uri.getQueryParameter("result");
			String origin = uri.getQueryParameter("cloud");

			if (origin == null)
				origin = "cloud";

			if (result != null && result.equalsIgnoreCase("ok")) {
				app.toast(this, getResources().getString(
						R.string.external_cloud_connect_ok, origin));

				String mountId = uri
						.getQueryParameter("mount");
				// A successful callback with a mount id fetches that mount and browses it through
				// ConnectedCloudTask. Without an id, only the toast is shown.
				if (mountId != null) {
					tasks().add(new ConnectedCloudTask(this)).execute(mountId);
				}

			} else {
				app.toast(this, getResources().getString(
						R.string.external_cloud_connect_fail, origin));
			}
		}
	}

	@Override
	public boolean onSearchRequested() {
		// The search context is passed as appSearchData, so it comes back as
		// SearchManager.APP_DATA in the ACTION_SEARCH intent that processIntent handles.
		Bundle bundle = searchContextProvider != null ? searchContextProvider
				.getSearchContext() : null;
		startSearch(null, false, bundle, false);
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		contextbar = findViewById(R.id.contextbar);
		contextbar.setNavigationIcon(
				ResourcesCompat.getDrawable(getResources(),
						R.drawable.ic_bar_back, getTheme()));
		contextbar.setOverflowIcon(
				ResourcesCompat.getDrawable(getResources(),
						R.drawable.ic_bar_more, getTheme()));

		// Contextbar menu clicks and the back arrow both go to the active contextual mode. With no
		// mode active, clicks return false and the arrow does nothing.
		contextbar
				.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						if (contextualMode != null) {
							return contextualMode.onContextualItemClicked(item);
						}
						return false;
					}
				});

		contextbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (contextualMode != null) {
					stopContextualMode(contextualMode);
				}
			}
		});

		// The launch intent is processed only after the contextbar is wired, since handling it may
		// start fragments that use contextual mode.
		processIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		processIntent(intent);
	}

	/**
	 * When the server becomes reachable, every MainMountListFragment currently attached reloads
	 * its mounts. When it becomes unreachable, the back stack is cleared and the mounts screen is
	 * shown.
	 */
	private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (ConnectivityReceiver.ACTION_SERVER_ACCESSIBLE.equals(action)) {
				for (Fragment f : getSupportFragmentManager().getFragments()) {
					if (f instanceof MainMountListFragment) {
						((MainMountListFragment) f).listMounts();
					}
				}
			} else if (ConnectivityReceiver.ACTION_SERVER_INACCESSIBLE
					.equals(action)) {
				clearBackstack();
				mounts();
			}
		}
	};

	@Override
	protected void onStart() {
		super.onStart();

		LocalBroadcastManager bcm = LocalBroadcastManager.getInstance(this);
		IntentFilter f = new IntentFilter();
		f.addAction(ConnectivityReceiver.ACTION_SERVER_ACCESSIBLE);
		f.addAction(ConnectivityReceiver.ACTION_SERVER_INACCESSIBLE);
		bcm.registerReceiver(connectivityReceiver, f);

		// ensure MediaUploadWorker is running
		MediaUploadWorker.start(app);

		// Each start of the activity requests an offline sync.
		OfflineSyncManager.getInstance(app()).requestOfflineSync();
	}

	@Override
	protected void onStop() {
		super.onStop();
		LocalBroadcastManager bcm = LocalBroadcastManager.getInstance(this);
		bcm.unregisterReceiver(connectivityReceiver);
	}

	/**
	 * deleted, recent, jobs and links follow one pattern. Each builds a fragment with a provider
	 * or mounts plus an icon in args, hands args to setUpTransition before setArguments, and
	 * replaces R.id.list on the back stack. commitAllowingStateLoss lets the commit go through
	 * even after state has been saved, at the cost of that change possibly not being restored.
	 */
	@Override
	public void deleted(ImageView iconView, TextView titleView) {
		FragmentManager fm = getSupportFragmentManager();

		FragmentTransaction ft = fm.beginTransaction();

		FileBrowserFragment f = new TrashBrowserFragment();
		Bundle args = new Bundle();
		args.putSerializable(FileBrowserFragment.ARG_PROVIDER,
				new DeletedFilesProvider(getResources().getString(
						R.string.list_deleted_files)));
		args.putInt(FileBrowserFragment.ARG_ICON,
				R.drawable.ic_action_delete);
		setUpTransition(f, ft, args, iconView, titleView);
		f.setArguments(args);

		ft.replace(R.id.list, f);
		ft.addToBackStack(null);
		ft.commitAllowingStateLoss();
	}

	@Override
	public void recent(ImageView iconView, TextView titleView) {
		FragmentManager fm = getSupportFragmentManager();

		FragmentTransaction ft = fm.beginTransaction();

		FileBrowserFragment f = new BradalinBrowserFragment();
		Bundle args = new Bundle();
		args.putSerializable(FileBrowserFragment.ARG_PROVIDER,
				new RecentFilesProvider(getResources().getString(
						R.string.list_recent_files), MAX_RECENT_FILES));
		args.putInt(FileBrowserFragment.ARG_ICON,
				R.drawable.ic_bar_schedule);
		setUpTransition(f, ft, args, iconView, titleView);
		f.setArguments(args);

		ft.replace(R.id.list, f);
		ft.addToBackStack(null);
		ft.commitAllowingStateLoss();
	}

	@Override
	public void jobs(Mounts mounts, ImageView iconView, TextView titleView) {
		FragmentManager fm = getSupportFragmentManager();

		FragmentTransaction ft = fm.beginTransaction();

		JobListFragment f = new JobListFragment();
		Bundle args = new Bundle();
		args.putSerializable(JobListFragment.ARG_MOUNTS, mounts);
		args.putInt(JobListFragment.ARG_ICON, R.drawable.ic_bar_jobs);
		setUpTransition(f, ft, args, iconView, titleView);
		f.setArguments(args);

		ft.replace(R.id.list, f);
		ft.addToBackStack(null);
		ft.commitAllowingStateLoss();
	}

	@Override
	public void links(Mounts mounts, ImageView iconView, TextView titleView) {
		FragmentManager fm = getSupportFragmentManager();

		FragmentTransaction ft = fm.beginTransaction();

		LinkListFragment f = new LinkListFragment();
		Bundle args = new Bundle();
		args.putSerializable(LinkListFragment.ARG_MOUNTS, mounts);
		args.putInt(JobListFragment.ARG_ICON,
				R.drawable.ic_bar_links);
		setUpTransition(f, ft, args, iconView, titleView);
		f.setArguments(args);

		ft.replace(R.id.list, f);
		ft.addToBackStack(null);
		ft.commitAllowingStateLoss();
	}

	@Override
	public void connect(String cloud, String origin) {
		// Only origin is passed on: it names the place in the connect URL that ConnectCloudTask
		// builds.
		tasks().add(new ConnectCloudTask(this, origin)).execute();
	}

	/**
	 * Gets a one-time login token and opens a browser on the server's OTA login page. That page
	 * redirects to the place-connect page, which in turn redirects to the app's callback scheme,
	 * handled in processIntent's ACTION_VIEW branch.
	 */
	private static class ConnectCloudTask
			extends BradalinContextTask<BrowserActivity, Void, String> {

		String origin;

		public ConnectCloudTask(BrowserActivity context, String origin) {
			super(context, context);
			this.origin = origin;
		}

		@Override
		protected String doWork(Void... params) throws Exception {
			return contextEx().app().api().xself().ota().get().token;
		}

		@Override
		protected void onSuccess(String token) {
			try {
				BrowserActivity c = contextEx();
				String callbackScheme = c.getResources().getString(
						R.string.net_bradalin_app_config_callback_scheme)
						+ "://connectcloud/callbacks/place-connect";
				String cloudConnectUrl = c.app().getServer() + "/places/"
						+ origin + "/connect?redirect="
						+ URLEncoder.encode(callbackScheme, "UTF-8");
				String connectUrl = c.app().getServer() + "/login/ota/" + token
						+ "?redirect="
						+ URLEncoder.encode(cloudConnectUrl, "UTF-8");

				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(connectUrl));
				c.startActivity(i);
			} catch (UnsupportedEncodingException e) {
			}

		}

		@Override
		protected void onError(Exception e) {
		}
	}

	@Override
	public void onFileOpen(List<FFile> files, FFile file) {
		// Images are detected by file name alone. The gallery gets only the image files of the
		// listing and starts at the chosen file. If the listing holds no images, nothing opens.
		if (MimeUtils.isImage("", file.name)) {
			ArrayList<FFile> onlyImages = new ArrayList<FFile>();
			for (FFile f : files) {
				if (MimeUtils.isImage("", f.name)) {
					onlyImages.add(f);
				}
			}

			if (!onlyImages.isEmpty()) {
				BradalinGalleryActivity.start(this, app(), onlyImages, file);
			}

		} else {
			openFile(file);
		}
	}

	/**
	 * Offline copies are shared through a FileProvider content URI under the configured authority.
	 * Remote media may go through DownloadUrlTask. Other remote files use a
	 * BradalinDocumentProvider URI.
	 */
	private void openFile(FFile file) {
		Uri uri;
		if (file instanceof OfflineFilesProvider.FFileOffline) {
			File localFile = new File(
					((OfflineFilesProvider.FFileOffline) file).localPath);
			uri = FileProvider.getUriForFile(this,
					getResources().getString(R.string.net_bradalin_app_config_files_authority),
					localFile);
		} else {
			if (HANDLE_COMMON_MEDIA_VIA_HTTPS && (
					MimeUtils.isVideo(file.mime, file.name) ||
					MimeUtils.isAudio(file.mime, file.name) ||
					MimeUtils.isPdf(file.mime, file.name))) {
				tasks.add(new DownloadUrlTask(this)).execute(file);
				return;
			}
			uri = BradalinDocumentProvider.getUri(this, file.mountId, file.path);
		}

		try {
			Intent i = new Intent(Intent.ACTION_VIEW);
			String mime = MimeUtils.getMimeType(file.name);
			if (mime.equals("application/octet-stream")) {
				mime = file.mime;
			}
			i.setDataAndType(uri, mime);
			// The grant flags let the receiving app read and write the content URI and keep that
			// access across restarts.
			i.setFlags(
					Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
							| Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
			startActivity(i);
		} catch (ActivityNotFoundException e) {
			Log.w(TAG, "No activity for opening " + file.name + " of type "
					+ file.mime + " found.", e);
			app().toast(this, getResources()
					.getString(R.string.error_open_no_application, file.name));

			DownloadProxyActivity.download(this, file, true);
		}
	}
}
