/*
 * Keeps an in-memory cache of remote file-service metadata: file bundles, search results, the root
 * listing of mounts, bookmarks and config, trash, recent files and shared items. Each public
 * accessor queues a refresh task on a single-parallelism ForkJoinPool and returns at once with
 * whatever is cached, which is null until a first fetch has finished. A task calls the matching
 * private update method, which queries the app's API, stores the result with a timestamp and then
 * hands it to the caller's callback on the executor thread. Bundle and search entries live in maps
 * keyed by strings; the other kinds each share one holder object.
 */
package net.bradalin.android.app.saf;

import android.util.Log;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.foundation.util.BradalinContextCallable;
import net.bradalin.android.foundation.util.PathUtils;
import net.bradalin.api.rest.v2.RSearch.QueryParameters;
import net.bradalin.api.rest.v2.data.Bookmarks;
import net.bradalin.api.rest.v2.data.Bundle;
import net.bradalin.api.rest.v2.data.Mounts;
import net.bradalin.api.rest.v2.data.Mounts.Mount;
import net.bradalin.api.rest.v2.data.SearchResult;
import net.bradalin.api.rest.v2.data.Shared;
import net.bradalin.api.rest.v2.data.Trash;

public class MetadataCache {
	/**
	 * Pairs a cached value with the time it was stored, in milliseconds since the epoch; ts is
	 * what isStale compares against MAX_AGE.
	 */
	private static class MetadataItem<V> {
		long ts;
		V value;

		public MetadataItem(V value) {
			this.ts = new Date().getTime();
			this.value = value;
		}

		/**
		 * Empty placeholder with ts 0 and a null value, which isStale treats as stale; the
		 * single-value holders start like this so they are never null.
		 */
		public MetadataItem() {
			this.ts = 0;
			this.value = null;
		}
	}

	public static class Root implements Serializable {
		private static final long serialVersionUID = 1L;

		public Mounts mounts;
		public Bookmarks bookmarks;
		public Map<String, Object> cfg;

		/**
		 * Linear scan by id that returns the first match or null; mounts and its list must already
		 * be set, so it only works on a Root that has been fully fetched.
		 */
		public Mounts.Mount findMount(String mountId) {
			for (Mounts.Mount mount : mounts.mounts) {
				if (mount.id.equals(mountId)) {
					return mount;
				}
			}
			return null;
		}
	}

	/**
	 * Both methods run on the executor thread, not the caller's, so a receiver that touches UI
	 * state must switch threads itself.
	 */
	public interface UpdateCallback<T> {
		void onUpdate(T value);

		void onError(Exception e);
	}

	/**
	 * Background refresh of one bundle; a null cb makes it a plain cache fill.
	 */
	private static class TGetFile extends BradalinContextCallable<MetadataCache, Boolean> {
		String mountId;
		String path;
		UpdateCallback<Bundle> cb;

		public TGetFile(MetadataCache context, String mountId, String path, UpdateCallback<Bundle> cb) {
            super(context);
			this.mountId = mountId;
			this.path = path;
			this.cb = cb;
		}

		@Override
		protected Boolean work() throws Exception {
			// The fetch and cache store happen inside updateFile, so the cache is already current
			// by the time the callback sees the file.
			Bundle file = contextEx().updateFile(mountId, path);

			if (cb != null) {
				cb.onUpdate(file);
			}

			return true;
		}

		/**
		 * Forwards a failure to the callback; nothing is cached for the failed request.
		 */
		protected void error(Exception e) {
			if (cb != null) {
				cb.onError(e);
			}
		}

		public String toString() {
			return "tgetfile:" + mountId + ":" + path;
		}
	}

	/**
	 * Refreshes the root listing; mount() also reuses it, wrapping its own callback.
	 */
	private static class TGetRoot extends BradalinContextCallable<MetadataCache, Boolean> {
		UpdateCallback<Root> cb;

		public TGetRoot(MetadataCache context, UpdateCallback<Root> cb) {
            super(context);
            this.cb = cb;
		}

		@Override
		protected Boolean work() throws Exception {
			Root root = contextEx().updateRoot();

			if (cb != null) {
				cb.onUpdate(root);
			}

			return true;
		}

		protected void error(Exception e) {
			if (cb != null) {
				cb.onError(e);
			}
		}

        public String toString() {
			return "tgetroot";
		}
	}

	private static class TSearch extends BradalinContextCallable<MetadataCache, Boolean> {
		QueryParameters qp;
		UpdateCallback<SearchResult> cb;

		public TSearch(MetadataCache context, QueryParameters qp, UpdateCallback<SearchResult> cb) {
            super(context);
            this.qp = qp;
			this.cb = cb;
		}

		@Override
		protected Boolean work() throws Exception {
			SearchResult result = contextEx().updateSearch(qp);

			if (cb != null) {
				cb.onUpdate(result);
			}

			return true;
		}

		protected void error(Exception e) {
			if (cb != null) {
				cb.onError(e);
			}
		}

        public String toString() {
            // Uses the same key as the search cache, so the label matches the cached entry for
            // these parameters.
            return "tsearch:" + MetadataCache.searchKey(qp);
		}
	}

	private static class TTrash extends BradalinContextCallable<MetadataCache, Boolean> {
		UpdateCallback<Trash> cb;

		public TTrash(MetadataCache context, UpdateCallback<Trash> cb) {
			super(context);
			this.cb = cb;
		}

		@Override
		protected Boolean work() throws Exception {
			Trash result = contextEx().updateTrash();

			if (cb != null) {
				cb.onUpdate(result);
			}

			return true;
		}

		protected void error(Exception e) {
			if (cb != null) {
				cb.onError(e);
			}
		}

		public String toString() {
			return "ttrash";
		}
	}

	private static class TRecent extends BradalinContextCallable<MetadataCache, Boolean> {
		UpdateCallback<SearchResult> cb;

		public TRecent(MetadataCache context, UpdateCallback<SearchResult> cb) {
			super(context);
			this.cb = cb;
		}

		@Override
		protected Boolean work() throws Exception {
			SearchResult result = contextEx().updateRecent();

			if (cb != null) {
				cb.onUpdate(result);
			}

			return true;
		}

		protected void error(Exception e) {
			if (cb != null) {
				cb.onError(e);
			}
		}

		public String toString() {
			return "ttrash";
		}
	}

	private static class TShared extends BradalinContextCallable<MetadataCache, Boolean> {
		UpdateCallback<Shared> cb;

		public TShared(MetadataCache context, UpdateCallback<Shared> cb) {
			super(context);
			this.cb = cb;
		}

		@Override
		protected Boolean work() throws Exception {
			Shared result = contextEx().updateShared();

			if (cb != null) {
				cb.onUpdate(result);
			}

			return true;
		}

		protected void error(Exception e) {
			if (cb != null) {
				cb.onError(e);
			}
		}

		public String toString() {
			return "tshared";
		}
	}

	private static final String TAG = "net.bradalin.android.app.saf.MetadataCache";

	ExecutorService executor;
	/**
	 * A pool parallelism of one keeps the API calls from running in parallel with each other.
	 */
	private static int EXECUTOR_POOL_SIZE = 1;
	/**
	 * 60 * 1000 = 60000 ms, so an entry counts as stale once it is more than a minute old.
	 */
	private static long MAX_AGE = 60 * 1000;

    private static MetadataCache instance = null;

	BradalinApp app;

	HashMap<String, MetadataItem<Bundle>> bundleCache;
	HashMap<String, MetadataItem<SearchResult>> searchCache;

	MetadataItem<Root> rootCache;
	MetadataItem<Shared> sharedCache;
	MetadataItem<Trash> trashCache;
	MetadataItem<SearchResult> recentCache;

	/**
	 * Synchronized so only one instance is built; the first call also starts a warm-up that
	 * fetches the root and, for each mount found, the mount and its "/" bundle. Later calls skip
	 * the warm-up and may ignore the app argument.
	 */
	public synchronized static MetadataCache getInstance(BradalinApp app) {
		if (instance == null) {
			instance = new MetadataCache(app);

            UpdateCallback<Root> mountUpdate = new UpdateCallback<Root>() {

                @Override
                public void onError(Exception e) {
                    Log.w(TAG, "Initial root update failed.");
                }

                @Override
                public void onUpdate(Root value) {
                    // A null root has no mounts to walk, so the warm-up stops here.
                    if (value == null) {
                        return;
                    }

                    for (final Mount mount : value.mounts.mounts) {
                        final String mountId = mount.id;

                        // mount() queues another root fetch of its own, so each mount adds one
                        // more root request to the executor.
                        instance.mount(mountId, new UpdateCallback<Mounts.Mount>() {
                            @Override
                            public void onError(Exception e) {
                                Log.w(TAG, "Initial fetch for mount " + mountId + " failed.");
                            }

                            @Override
                            public void onUpdate(Mounts.Mount value) {
                                // Does nothing here. Hooking to just trigger async fetch from the API,
                                // filling cache between updates.
                            }
                        });

                        instance.file(mountId, "/", new UpdateCallback<Bundle>() {
                            @Override
                            public void onError(Exception e) {
                                Log.w(TAG, "Initial fetch for root dir of " + mountId + " failed.");
                            }

                            @Override
                            public void onUpdate(Bundle value) {
                                // Does nothing here. Hooking to just trigger async fetch from the API,
                                // filling cache between updates.
                            }
                        });
                    }
                } };
                instance.root(mountUpdate);
            }
		return instance;
	}

	private MetadataCache(BradalinApp app) {
		super();

		this.app = app;

		executor = new ForkJoinPool(EXECUTOR_POOL_SIZE);

		bundleCache = new HashMap<String, MetadataItem<Bundle>>();
		searchCache = new HashMap<String, MetadataItem<SearchResult>>();

		rootCache = new MetadataItem<Root>();
		sharedCache = new MetadataItem<Shared>();
		trashCache = new MetadataItem<Trash>();
		recentCache = new MetadataItem<SearchResult>();
	}

	/**
	 * Fire-and-forget: the Future is dropped and the result is always true, so failures only reach
	 * the task's callback.
	 */
	private boolean submit(BradalinContextCallable<MetadataCache, Boolean> c) {
        executor.submit(c);
		return true;
	}

	private boolean isStale(MetadataItem<?> item) {
		// True when nothing is stored or the age exceeds MAX_AGE; for example ts 10000 and now
		// 75000 give 65000 > 60000, so the entry is stale.
		return item.value == null || new Date().getTime() - item.ts > MAX_AGE ? true : false;
	}

	private Bundle getCachedBundle(String key) {
		// The map is locked on every read and write because tasks write it from the executor
		// thread while callers read it from their own.
		synchronized (bundleCache) {
			MetadataItem<Bundle> item = bundleCache.get(key);
			if (item != null) {
				return item.value;
			}

			return null;
		}
	}

	private void putCachedBundle(String key, Bundle file) {
		synchronized (bundleCache) {
			bundleCache.put(key, new MetadataItem<Bundle>(file));
		}
	}

	private void removeCachedBundle(String key) {
		synchronized (bundleCache) {
			bundleCache.remove(key);
		}
	}

	private SearchResult getCachedSearch(String key) {
		synchronized (searchCache) {
			MetadataItem<SearchResult> item = searchCache.get(key);
			if (item != null) {
				return item.value;
			}
			return null;
		}
	}

	/**
	 * Joins each parameter string with a trailing "&", so a parameter array of "a" and "b" yields
	 * "a&b&"; equal parameter arrays map to the same cache entry.
	 */
	private static String searchKey(QueryParameters qp) {
		StringBuilder ks = new StringBuilder();
		for (String s : qp.toParameterArray()) {
			ks.append(s);
			ks.append("&");
		}
		return ks.toString();
	}

	private void putCachedSearch(String key, SearchResult result) {
		synchronized (searchCache) {
			searchCache.put(key, new MetadataItem<SearchResult>(result));
		}
	}

	private <T> T getCachedItem(MetadataItem<T> item) {
		return item.value;
	}

	/**
	 * Locks the holder so value and timestamp change together.
	 */
	private <T> void putCachedItem(MetadataItem<T> item, T value) {
		synchronized (item) {
			item.value = value;
			item.ts = new Date().getTime();
		}
	}

	private Root getCachedRoot() {
		return getCachedItem(rootCache);
	}

	private void putCachedRoot(Root root) {
		putCachedItem(rootCache, root);
	}

	private Trash getCachedTrash() {
		return getCachedItem(trashCache);
	}

	private void putCachedTrash(Trash result) {
		putCachedItem(trashCache, result);
	}

	private SearchResult getCachedRecent() {
		return getCachedItem(recentCache);
	}

	private void putCachedRecent(SearchResult result) {
		putCachedItem(recentCache, result);
	}

	private Shared getCachedShared() {
		return getCachedItem(sharedCache);
	}

	private void putCachedShared(Shared result) {
		putCachedItem(sharedCache, result);
	}

	/**
	 * For example mount "m1" and path "/docs" give "m1:/docs".
	 */
	private static String bundleKey(String mountId, String path) {
		return mountId + ":" + path;
	}

	/**
	 * Drops the entry for the path and, when PathUtils.parent returns a different string, the
	 * entry for its parent too, since a changed child alters the parent's listing. Nothing is
	 * refetched; the next file() call does that.
	 */
	public void invalidate(String mountId, String path) {
		removeCachedBundle(bundleKey(mountId, path));

		final String parent = PathUtils.parent(path);
		if (!parent.equals(path)) {
			removeCachedBundle(bundleKey(mountId, parent));
		}
	}

	private Bundle updateFile(String mountId, String path) throws Exception {
		// If the API call throws, the put below is skipped and the old entry stays.
		Bundle file = this.app.api().mounts().mount(mountId).bundle(path);
		putCachedBundle(bundleKey(mountId, path), file);
		return file;
	}

	/**
	 * Returns the previous bundle for this key, or null on first access; the fresh one arrives
	 * only through cb.
	 */
	public Bundle file(String mountId, String path, UpdateCallback<Bundle> cb) {
		submit(new TGetFile(this, mountId, path, cb));
		return getCachedBundle(bundleKey(mountId, path));
	}

	private Root updateRoot() throws Exception {
		Root root = new Root();

		// The three requests run one after another, and the root is cached only if all succeed, so
		// a failure leaves the previous root in place.
		root.mounts = this.app.api().mounts().get();
		root.bookmarks = this.app.api().self().bookmarks().get();
		root.cfg = this.app.api().self().appConfig().get();

		putCachedRoot(root);

		return root;
	}

	public Root root(UpdateCallback<Root> cb) {
		submit(new TGetRoot(this, cb));
		return rootCache.value;
	}

	/**
	 * A null root means the root has not been fetched yet, so the result is null rather than an
	 * error.
	 */
	private Mounts.Mount findMount(Root root, String mountId) {
		// Root is not fetched yet
		if (root == null) {
			return null;
		}
		for (Mount mount : root.mounts.mounts) {
			if (mount.id.equals(mountId)) {
				return mount;
			}
		}
		return null;
	}

	private Mounts.Mount findMount(String mountId) {
		return findMount(getCachedRoot(), mountId);
	}

	/**
	 * Returns the mount from the currently cached root and queues a root refresh. cb is called
	 * without a null check, so callers must pass one, and onUpdate is skipped entirely when the
	 * refreshed root has no mount with this id.
	 */
	public Mounts.Mount mount(final String mountId, final UpdateCallback<Mount> cb) {
		submit(new TGetRoot(this, new UpdateCallback<Root>() {
			@Override
			public void onUpdate(Root root) {
				Mount mount = findMount(root, mountId);
				if (mount != null) {
					cb.onUpdate(mount);
				}
			}

			@Override
			public void onError(Exception e) {
				cb.onError(e);
			}
		}));

		return findMount(mountId);
	}

	private SearchResult updateSearch(QueryParameters qp) throws Exception {
		SearchResult result = this.app.api().search().query(qp);

		putCachedSearch(searchKey(qp), result);

		return result;
	}

	public SearchResult search(QueryParameters qp, UpdateCallback<SearchResult> cb) {
		submit(new TSearch(this, qp, cb));

		return getCachedSearch(searchKey(qp));
	}

	/**
	 * Builds parameters with only the query text set, so its cache key is shared with any other
	 * search made with the same parameters.
	 */
	public SearchResult search(final String query, final UpdateCallback<SearchResult> cb) {
		QueryParameters qp = new QueryParameters();
		qp.query = query;

		return search(qp, cb);
	}

	private Trash updateTrash() throws Exception {
		Trash result = this.app.api().trash().get();
		putCachedTrash(result);
		return result;
	}

	public Trash trash(UpdateCallback<Trash> cb) {
		submit(new TTrash(this, cb));
		return getCachedTrash();
	}

	/**
	 * Recent files are a search sorted by mtime, newest first, capped at 1000 results; they are
	 * stored in their own holder rather than in searchCache.
	 */
	private SearchResult updateRecent() throws Exception {
		QueryParameters qp = new QueryParameters();
		qp.sortField = "mtime";
		qp.sortDir = "desc";
		qp.limit = 1000;

		SearchResult result = this.app.api().search().query(qp);

		putCachedRecent(result);

		return result;
	}

	public SearchResult recent(UpdateCallback<SearchResult> cb) {
		submit(new TRecent(this, cb));
		return getCachedRecent();
	}

	private Shared updateShared() throws Exception {
		Shared result = this.app.api().shared().get();

		putCachedShared(result);

		return result;
	}

	/**
	 * Same pattern as trash(): refresh in the background and return the last shared listing, or
	 * null before the first fetch completes.
	 */
	public Shared shared(UpdateCallback<Shared> cb) {
		submit(new TShared(this, cb));
		return getCachedShared();
	}
}
