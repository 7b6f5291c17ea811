/*
 * Produces file thumbnails for ImageViews, either from a thumbnail cache or through a background
 * fetch. set runs a task that fetches the cached thumbnail stream on the media-cache executor and
 * then decodes and shows it. setImmediate only looks at what is already cached and reports whether
 * it showed anything. A view tag holds the running task, so that a new set, setImmediate or clear
 * on the same view cancels it. decodeBestBitmap retries decoding at coarser sample sizes when
 * memory runs short, and two helpers map between the named thumbnail sizes and pixel edges.
 */
package net.bradalin.android.app.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.app.files.FilesProvider.FFile;
import net.bradalin.android.foundation.cache.BradalinCache;
import net.bradalin.android.foundation.util.BradalinContextTask;
import net.bradalin.android.foundation.util.BradalinTask;
import net.bradalin.android.foundation.util.MimeUtils;
import net.bradalin.android.foundation.util.TaskManager;
import net.bradalin.api.rest.v2.data.Files.DownloadOptions;
import net.bradalin.app.R;

public class Thumbnailer {
    private static final String TAG = Thumbnailer.class.getName();

    /**
     * How far decodeBestBitmap may read past its mark and still rewind for the next attempt, which
     * is one megabyte.
     */
    private static int MARK_READLIMIT = 1024 * 1024;

    private static int MAX_SAMPLE_SIZE = 16;

    private Thumbnailer() {
    }

    public static boolean isThumbnailable(String mimeType) {
        return MimeUtils.isCookedImage(mimeType) || MimeUtils.isVideo("", mimeType)
                || MimeUtils.isRawImage(mimeType) || MimeUtils.isPdf("", mimeType);
    }

    /**
     * Returns null both on a cache miss and when the cache lookup throws; the exception is only
     * logged.
     */
    public static File getFile(String mountId, String path, long modified, long size,
                               String thumbnailSize, BradalinCache cache) {
        try {
            String cached = cache.getPath(mountId, path, modified, size, thumbnailSize);

            if (cached != null) {
                return new File(cached);
            }
        } catch (Exception e) {
            Log.w(TAG, "Failed to download thumbnail " + mountId + ":" + path);
        }

        return null;
    }

    /**
     * Tries inSampleSize 1, 2, 4, 8 and 16, rewinding to the mark after each null result or
     * OutOfMemoryError. A stream without mark support gets a single full-size attempt. Returns
     * null once every attempt has failed.
     */
    private static Bitmap decodeBestBitmap(InputStream is) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();

        int sampleSize = 1;

        do {
            if (is.markSupported()) {
                is.mark(MARK_READLIMIT);
            }

            options.inSampleSize = sampleSize;

            try {
                Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);

                if (bitmap != null) {
                    return bitmap;
                }
            } catch (OutOfMemoryError e) {
            }

            sampleSize *= 2;

            if (is.markSupported()) {
                is.reset();
            }
        } while (is.markSupported() && sampleSize <= MAX_SAMPLE_SIZE);

        return null;
    }

    public static void set(ImageView iv, BradalinApp context, FFile file, String thumbnailSize, TaskManager taskManager,
                           Runnable postFestum) {
        // Cancels the fetch already bound to this view, such as one from a recycled list row, so
        // that its result cannot overwrite the new thumbnail.
        if (iv.getTag(R.id.tag_thumb_fetch_task) != null) {
            ((SetThumbnailTask) iv.getTag(R.id.tag_thumb_fetch_task)).cancel();
        }

        SetThumbnailTask t =
                new SetThumbnailTask(context, iv, thumbnailSize, postFestum, taskManager);

        iv.setTag(R.id.tag_thumb_fetch_task, t);

        taskManager.add(t).executeOnExecutor(TaskManager.EXECUTOR_MEDIA_CACHE, file);
    }

    /**
     * Synchronous and cache-only: a false result means nothing was shown, either because nothing
     * was cached or because decoding failed. Any pending fetch for the view is cancelled and its
     * tag cleared in either case.
     */
    public static boolean setImmediate(
            ImageView iv, BradalinApp context, FFile file, String thumbnailSize) {
        DownloadOptions downloadOptions = new DownloadOptions();

        downloadOptions.thumbnailSize = thumbnailSize;

        if (iv.getTag(R.id.tag_thumb_fetch_task) != null) {
            ((SetThumbnailTask) iv.getTag(R.id.tag_thumb_fetch_task)).cancel();
            iv.setTag(R.id.tag_thumb_fetch_task, null);
        }

        InputStream cached = null;

        try {
            cached = file.cachedIfExists(context, downloadOptions);

            Bitmap bitmap;
            if (cached != null && (bitmap = Thumbnailer.decodeBestBitmap(cached)) != null) {
                iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                iv.setImageBitmap(bitmap);

                return true;
            }
        } catch (Exception e) {
            Log.w(TAG, "Failed to fetch cached bitmap.", e);
        } finally {
            if (cached != null) {
                try {
                    cached.close();
                } catch (IOException e) {
                }
            }
        }

        return false;
    }

    /**
     * The stream is opened in doWork on the executor and decoded in onSuccess. onSuccess owns the
     * stream and closes it on every path.
     */
    private static class SetThumbnailTask extends BradalinContextTask<BradalinApp, FFile, InputStream> {
        WeakReference<ImageView> viewRef;
        String thumbSize;
        Runnable postFestum;

        public SetThumbnailTask(
                BradalinApp context, ImageView iv, String thumbSize, Runnable postFestum,
                TaskManager taskManager) {
            super(context, taskManager);

            viewRef = new WeakReference<>(iv);

            this.thumbSize = thumbSize;
            this.postFestum = postFestum;
        }

        @Override
        protected InputStream doWork(FFile... params) throws Exception {
            DownloadOptions downloadOptions = new DownloadOptions();

            downloadOptions.thumbnailSize = thumbSize;

            return params[0].cached(contextEx(), downloadOptions);
        }

        @Override
        protected void onSuccess(InputStream result) {
            try {
                ImageView iv = viewRef.get();

                // An early return still goes through the finally block, so the stream is closed
                // even when the view is gone.
                if (iv == null) {
                    return;
                }

                Bitmap bitmap = Thumbnailer.decodeBestBitmap(result);

                // The tag is cleared before the null check, so a failed decode also leaves the
                // view unbound.
                iv.setTag(R.id.tag_thumb_fetch_task, null);

                if (bitmap != null) {
                    iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    iv.setImageBitmap(bitmap);

                    // The callback runs only after a bitmap was actually set, never on decode
                    // failure or fetch error.
                    if (postFestum != null) {
                        postFestum.run();
                    }
                } else {
                    Log.w(TAG, "Failed to decode thumbnail bitmap.");
                }
            } catch (Exception e) {
                Log.w(TAG, "Failed to set thumbnail bitmap.", e);
            } finally {
                try {
                    result.close();
                } catch (IOException e) {
                }
            }
        }

        @Override
        protected void onError(Exception e) {
            Log.w(TAG, "Failed to fetch remote bitmap.", e);

            ImageView iv = viewRef.get();

            if (iv == null) {
                return;
            }

            iv.setTag(R.id.tag_thumb_fetch_task, null);
        }
    }

    /**
     * Cancels through the base BradalinTask type and clears the tag, leaving the current image in
     * place.
     */
    public static void clear(ImageView iv) {
        if (iv.getTag(R.id.tag_thumb_fetch_task) != null) {
            ((BradalinTask) iv.getTag(R.id.tag_thumb_fetch_task)).cancel();
            iv.setTag(R.id.tag_thumb_fetch_task, null);
        }
    }

    /**
     * Unknown names fall back to 512 px, the same value as "large".
     */
    public static int getPxSize(String thumbSize) {
        if (thumbSize.equals("small")) {
            return 64;
        }
        if (thumbSize.equals("shmedium")) {
            return 128;
        }
        if (thumbSize.equals("medium")) {
            return 256;
        }
        if (thumbSize.equals("large")) {
            return 512;
        }
        if (thumbSize.equals("huge")) {
            return 1024;
        }

        return 512;
    }

    /**
     * Rounds up to the next named size. For example, 100 px gives "shmedium" (128) and 600 px
     * gives "huge". Feeding the result back into getPxSize yields an edge at least as large as the
     * input, up to 1024.
     */
    public static String getStringSize(int pxSize) {
        if (pxSize <= 64) {
            return "small";
        }
        if (pxSize <= 128) {
            return "shmedium";
        }
        if (pxSize <= 256) {
            return "medium";
        }
        if (pxSize <= 512) {
            return "large";
        }
        return "huge";
    }
}
