/*
 * Loads user profile pictures and keeps the decoded bitmaps in a process-wide LRU memory cache.
 * The cache is keyed by user and size, and its capacity is counted in kilobytes. getBitmap is the
 * blocking path: it checks the cache, downloads and decodes on a miss, and falls back to a
 * drawable resource. The setImageViewBitmap overloads serve cache hits at once and otherwise run
 * getBitmap on the media-cache executor through a task that hands the result to a setter. For
 * ImageViews, the pending task is kept in a view tag so that rebinding the view cancels the
 * earlier fetch.
 */
package net.bradalin.android.app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.ImageView;

import androidx.collection.LruCache;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.foundation.util.BradalinContextTask;
import net.bradalin.android.foundation.util.TaskManager;
import net.bradalin.api.rest.v2.Api;
import net.bradalin.app.R;

public class ProfilePicture {
    private static final String TAG = ProfilePicture.class.getName();

    /**
     * Created eagerly in the static initializer, so getInstance never returns null.
     */
    static ProfilePicture instance;

    static {
        instance = new ProfilePicture();
    }

    LruCache<String, Bitmap> bitmapCache;

    /**
     * Capacity is fixed once from the free heap at class load. For example, 64 MB free gives 65536
     * KB / 16 = 4096 KB, while 8 MB free gives 512 KB, which is raised to the 1024 KB floor.
     */
    private ProfilePicture() {
        // Get the currently free memory in kilobytes
        final int freeMemory = (int) (Runtime.getRuntime().freeMemory() / 1024);

        // Use 1/16th of the available memory for this memory cache.
        int cacheSize = freeMemory / 16;
        if (cacheSize < 1024) {
            cacheSize = 1024;
        }

        bitmapCache =
                new LruCache<String, Bitmap>(cacheSize) {
                    @Override
                    protected int sizeOf(String key, Bitmap bitmap) {
                        // The cache size will be measured in kilobytes rather than
                        // number of items.
                        return bitmap.getByteCount() / 1024;
                    }
                };
    }

    public static ProfilePicture getInstance() {
        return instance;
    }

    /**
     * Each requested size is cached separately, so "u1@64" and "u1@128" are distinct entries.
     */
    private String getBitmapKey(String userId, int size) {
        return userId + "@" + size;
    }

    private Bitmap getCachedBitmap(String id, int size) {
        return bitmapCache.get(getBitmapKey(id, size));
    }

    /**
     * Synchronized so concurrent misses for the same key are serialized; a later caller then finds
     * the first caller's entry in the cache. Download errors and OutOfMemoryError are logged
     * rather than thrown, and they fall through to the default icon.
     */
    public synchronized Bitmap getBitmap(final Api api, String userId, int size, int defaultIconRes,
                                         Context context) {
        Bitmap bitmap = getCachedBitmap(userId, size);

        if (bitmap == null) {
            InputStream content = null;

            try {
                content = api.users().user(userId).profilePicture().get().downloadStream;

                bitmap = BitmapFactory.decodeStream(content);
            } catch (OutOfMemoryError e) {
                Log.e(TAG, "OOM", e);
            } catch (Exception e) {
                Log.e(TAG, "Failed to fetch profile picture for " + userId, e);
            } finally {
                if (content != null) {
                    try {
                        content.close();
                    } catch (Exception e2) {
                    }
                }
            }

            if (bitmap == null) {
                bitmap = BitmapFactory.decodeResource(context.getResources(), defaultIconRes);
            }

            // The default icon is cached under the user's key as well, so a failed fetch is not
            // retried until that entry is evicted.
            bitmapCache.put(getBitmapKey(userId, size), bitmap);
        }

        return bitmap;
    }

    public interface ProfilePictureSetter {
        void set(Bitmap bitmap);
    }

    /**
     * Runs getBitmap off the main thread for the first user id passed to execute. onError does
     * nothing because getBitmap already swallows fetch failures and returns the default icon.
     */
    private static class ProfilePictureAsync extends BradalinContextTask<BradalinApp, String, Bitmap> {
        ProfilePictureSetter setter;
        private int size;
        private int defaultIconRes;

        public ProfilePictureAsync(BradalinApp context, TaskManager taskManager, ProfilePictureSetter setter, int size, int defaultIconRes) {
            super(context, taskManager);

            this.size = size;
            this.defaultIconRes = defaultIconRes;
            this.setter = setter;
        }

        @Override
        protected Bitmap doWork(String... userIds) throws IOException {
            BradalinApp context = contextEx();
            return getInstance().getBitmap(context.api(), userIds[0], size, defaultIconRes, context);
        }

        @Override
        protected void onSuccess(Bitmap bitmap) {
            setter.set(bitmap);
        }

        @Override
        protected void onError(Exception e) {
        }
    }

    /**
     * Holds the view weakly so that a pending fetch does not keep a discarded view alive. Setting
     * the bitmap clears the task tag to mark the fetch as done.
     */
    private static class ImageViewSetter implements ProfilePictureSetter {
        WeakReference<ImageView> ivRef;

        public ImageViewSetter(ImageView iv) {
            ivRef = new WeakReference<>(iv);
        }

        @Override
        public void set(Bitmap bitmap) {
            ImageView v = ivRef.get();

            if (v == null) {
                return;
            }

            synchronized (v) {
                v.setImageBitmap(bitmap);
            }
            v.setTag(R.id.tag_profile_fetch_task, null);
        }
    }

    public void setImageViewBitmap(BradalinApp context, TaskManager taskManager, ProfilePictureSetter setter, String userId, int size, int defaultIconRes) {
        setImageViewBitmapInt(context, taskManager, setter, userId, size, defaultIconRes);
    }

    /**
     * Returns null on a cache hit, with the setter already called synchronously; otherwise it
     * returns the started task so that callers can record and later cancel it.
     */
    private ProfilePictureAsync setImageViewBitmapInt(BradalinApp context, TaskManager taskManager, ProfilePictureSetter setter, String userId, int size, int defaultIconRes) {
        synchronized (setter) {
            Bitmap cachedBitmap = getCachedBitmap(userId, size);

            if (cachedBitmap != null) {
                setter.set(cachedBitmap);

                return null;
            } else {
                ProfilePictureAsync t = new ProfilePictureAsync(context, taskManager, setter, size,
                        defaultIconRes);

                taskManager.add(t).executeOnExecutor(TaskManager.EXECUTOR_MEDIA_CACHE, userId);

                return t;
            }
        }
    }

    /**
     * Locking on the view keeps the cancel-old, start-new and tag steps together for one view. A
     * cache hit stores null in the tag, which clears any earlier task reference.
     */
    public void setImageViewBitmap(BradalinApp context, TaskManager taskManager, ImageView iv, String userId, int size, int defaultIconRes) {
        synchronized (iv) {
            ProfilePictureAsync task = (ProfilePictureAsync) iv
                    .getTag(R.id.tag_profile_fetch_task);

            if (task != null) {
                task.cancel(true);
            }

            task = setImageViewBitmapInt(context, taskManager, new ImageViewSetter(iv), userId, size, defaultIconRes);

            iv.setTag(R.id.tag_profile_fetch_task, task);
        }
    }

    /**
     * Sizes are in kilobytes, so a cache holding 3000 KB is trimmed to 1500 KB, dropping the least
     * recently used entries first.
     */
    public void evictHalf() {
        bitmapCache.trimToSize(bitmapCache.size() / 2);
    }

    public void evictAll() {
        bitmapCache.evictAll();
    }
}
