/*
 * Finds photos and videos through MediaStore and feeds them into the app's media upload queue. A
 * bucket scan builds a default exclude list once and stores it in prefs. Upload scans turn images
 * and videos added after a cutoff, or a given list of content URIs, into MediaData records.
 * enqueueMediaForUpload filters those records by enabled type, readability, known paths and
 * excluded buckets, adds the rest to the app, starts MediaUploadWorker, and stores the newest
 * timestamp seen as the next cutoff. Each scan first checks READ_EXTERNAL_STORAGE; without it, the
 * scan asks for the permission and returns an empty result.
 */
package net.bradalin.android.app.media;

import android.Manifest;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.app.util.MediaUploadProxyActivity;

public class MediaStoreUtils {
    private static final String TAG = MediaStoreUtils.class.getName();
    /**
     * Broadcast by onMediaAccessGranted, so listeners can rescan once media access is available.
     */
    public static final String ACTION_MEDIA_PERMISSION_GRANTED = MediaStoreUtils.class.getName() + ".ACTION_MEDIA_PERMISSION_GRANTED";

    /**
     * 1000 * 60 * 5 = 300000 ms, five minutes. The recent scan reaches back this far before the
     * last stored upload mark, so late-indexed items are scanned again. Paths already known are
     * then skipped through hasMediaUpload.
     */
    public static final long LATE_PHOTO_INTERVAL = 1000 * 60 * 5;

    private static final String CAMERA_BUCKET_NAME = "Camera";

    /**
     * The bucket initialization runs only while the stored exclude-bucket timestamp reads 0. The
     * broadcast is sent in every case.
     */
    public static void onMediaAccessGranted(BradalinApp app) {
        if (app.prefs().getMediaUploadExcludeBucketsTimestamp() == 0) {
            initMediaUploadExcludeBuckets(app);
        }
        app.broadcastImmediate(ACTION_MEDIA_PERMISSION_GRANTED);
    }

    /**
     * The returned URI is the root that row ids are appended to. scanUrisForUploadCandidates also
     * uses it as a string prefix to tell images from videos.
     */
    public static Uri getImageRootUri() {
        Uri uri;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            uri = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL);
        } else {
            uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        }

        return uri;
    }

    public static Uri getVideoRootUri() {
        Uri uri;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            uri = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL);
        } else {
            uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        }

        return uri;
    }

    static private final String[] IMAGE_BUCKETS_PROJECTION = new String[]{
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME
    };

    static private final String[] VIDEO_BUCKETS_PROJECTION = new String[]{
            MediaStore.Video.Media.BUCKET_DISPLAY_NAME
    };

    /**
     * Column 0 is the bucket display name in both bucket projections. Null names and names
     * starting with "IMG_" are dropped. The shared Set merges duplicate names from the image and
     * video passes.
     */
    private static void processBucketsCursor(Cursor cursor, Set<String> buckets) {
        if (cursor == null) { return; }

        while (cursor.moveToNext()) {
            String bucket = cursor.getString(0);

            if (bucket != null && !bucket.startsWith("IMG_")) {
                buckets.add(bucket);
            }
        }
    }

    private static void printExtCursor(Cursor cursor) {
        if (cursor == null) { return; }

        while (cursor.moveToNext()) {
            long timestamp = cursor.getLong(6);
            String path = cursor.getString(3);
            String bucket = cursor.getString(5);

            Log.i(TAG, "Got image " + path + " @ " + new Date(timestamp * 1000) + " in " + bucket);
        }
    }

    /**
     * Images are scanned first, then videos. Any exception during either query is logged, and the
     * buckets gathered up to that point are returned.
     */
    public static Set<String> scanAllMediaForBuckets(BradalinApp app) {
        Set<String> buckets = new HashSet<>();

        if (ContextCompat.checkSelfPermission(app, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            Log.w(TAG, "No permissions to access media: attempting to reauthorize.");
            MediaUploadProxyActivity.requestPermissionsForMediaUpload(app);
            return buckets;
        }

        try {
            Cursor imageCursor = app.getContentResolver().query(
                    getImageRootUri(),
                    IMAGE_BUCKETS_PROJECTION,
                    null,
                    null,
                    null);

            try {
                processBucketsCursor(imageCursor, buckets);
            } finally {
                // Closing in finally releases the cursor even when reading it throws.
                if (imageCursor != null) { imageCursor.close(); }
            }
            Cursor videoCursor = app.getContentResolver().query(
                    getVideoRootUri(),
                    VIDEO_BUCKETS_PROJECTION,
                    null,
                    null,
                    null);

            try {
                processBucketsCursor(videoCursor, buckets);
            } finally {
                if (videoCursor != null) { videoCursor.close(); }
            }
        } catch (Exception e) {
            Log.w(TAG, "Failed to scan media.", e);
        }

        return buckets;
    }

    /**
     * Example: buckets {Camera, Screenshots, Download} give the exclude list {Screenshots,
     * Download}. Buckets {Screenshots} alone give an empty list. When permission is missing the
     * scan returns empty, so an empty list is stored.
     */
    public static void initMediaUploadExcludeBuckets(BradalinApp app) {
        Set<String> buckets = scanAllMediaForBuckets(app);

        Log.i(TAG, "Initializing media upload exclude buckets.");
        if (buckets.contains(CAMERA_BUCKET_NAME)) {
            // Camera bucket found: exclude all else.
            Log.i(TAG, "Camera bucket found: excluding all others.");
            buckets.remove(CAMERA_BUCKET_NAME);
        } else {
            // No camera bucket: exclude nothing.
            Log.i(TAG, "Camera bucket not found: excluding none.");
            buckets.clear();
        }

        app.prefs().setMediaUploadExcludeBuckets(buckets);
    }

    /**
     * path comes from the DATA column, uri is the content URI as a string, and time is in
     * milliseconds. type is MEDIA_IMAGE or MEDIA_VIDEO. enqueueMediaForUpload reads these
     * package-private fields directly.
     */
    public static class MediaData {
        public static int MEDIA_IMAGE = 0;
        public static int MEDIA_VIDEO = 1;

        String path;
        String uri;
        String bucket;
        long time;
        int type;

        public MediaData(String path, Uri uri, String bucket, long time, int type) {
            this.path = path;
            this.uri = uri.toString();
            this.bucket = bucket;
            this.time = time;
            this.type = type;
        }
    }

    /**
     * processUploadCursor reads these columns by index: 0 is the id, 2 is the date added, 3 is the
     * data path and 5 is the bucket. VIDEO_PROJECTION must keep the same order.
     */
    static public final String[] IMAGE_PROJECTION = new String[]{
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DISPLAY_NAME,
            MediaStore.Images.Media.DATE_ADDED,
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.TITLE,
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME
    };
    static public final String[] VIDEO_PROJECTION = new String[]{
            MediaStore.Images.Media._ID,
            MediaStore.Video.Media.DISPLAY_NAME,
            MediaStore.Video.Media.DATE_ADDED,
            MediaStore.Video.Media.DATA,
            MediaStore.Video.Media.TITLE,
            MediaStore.Video.Media.BUCKET_DISPLAY_NAME
    };

    /**
     * Each row's id is appended to root to form its content URI. On Q and later, when
     * ACCESS_MEDIA_LOCATION is granted, the URI is wrapped with setRequireOriginal so the opened
     * content is not location-redacted. DATE_ADDED is in seconds and is multiplied by 1000, so
     * 1000 becomes 1000000 ms.
     */
    private static void processUploadCursor(Context context, Uri root, Cursor cursor, ArrayList<MediaData> result, int type) {
        if (cursor == null) { return; }

        while (cursor.moveToNext()) {
            Uri uri = ContentUris.withAppendedId(root, cursor.getLong(0));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_MEDIA_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    uri = MediaStore.setRequireOriginal(uri);
                }
            }

            result.add(new MediaData(
                    cursor.getString(3),
                    uri,
                    cursor.getString(5),
                    cursor.getLong(2) * 1000,
                    type
            ));
        }
    }

    /**
     * The cutoff is the last upload mark minus 300000 ms. If the mark is 0, the cutoff is -300000
     * ms, -300 in the seconds selection, so every row with a non-negative DATE_ADDED matches.
     */
    static public ArrayList<MediaData> scanRecentMediaForUploadCandidates(BradalinApp app) {
        return scanMediaForUploadCandidatesSince(app, app.prefs().getMediaAutouploadLast() - LATE_PHOTO_INTERVAL);
    }

    static public ArrayList<MediaData> scanAllMediaForUploadCandidates(BradalinApp app) {
        return scanMediaForUploadCandidatesSince(app, 0);
    }

    /**
     * since is in milliseconds and is integer-divided to seconds in the selection. The comparison
     * is strict, so rows added exactly at since / 1000 are left out. Only enabled types are
     * queried, images before videos. Query exceptions are not caught here and reach the caller.
     */
    static private ArrayList<MediaData> scanMediaForUploadCandidatesSince(BradalinApp app, final long since) {
        ArrayList<MediaData> result = new ArrayList<>();

        if (ContextCompat.checkSelfPermission(app, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            Log.w(TAG, "No permissions to access media: attempting to reauthorize.");
            MediaUploadProxyActivity.requestPermissionsForMediaUpload(app);
            return result;
        }

        if (app.prefs().isMediaUploadImagesEnabled()) {
            Cursor cursor = app.getContentResolver().query(
                    getImageRootUri(),
                    IMAGE_PROJECTION,
                    MediaStore.Images.Media.DATE_ADDED + " > " + (since / 1000),
                    null,
                    null);
            try {
                processUploadCursor(app, getImageRootUri(), cursor, result, MediaData.MEDIA_IMAGE);
            } finally {
                if (cursor != null) { cursor.close(); }
            }
        }
        if (app.prefs().isMediaUploadVideosEnabled()) {
            Cursor cursor = app.getContentResolver().query(
                    getVideoRootUri(),
                    VIDEO_PROJECTION,
                    MediaStore.Video.Media.DATE_ADDED + " > " + (since / 1000),
                    null,
                    null);
            try {
                processUploadCursor(app, getVideoRootUri(), cursor, result, MediaData.MEDIA_VIDEO);
            } finally {
                if (cursor != null) { cursor.close(); }
            }
        }

        return result;
    }

    static public ArrayList<MediaData> scanUrisForUploadCandidates(BradalinApp app, List<Uri> uris) {
        ArrayList<MediaData> result = new ArrayList<>();

        if (ContextCompat.checkSelfPermission(app, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            Log.w(TAG, "No permissions to access media: attempting to reauthorize.");
            MediaUploadProxyActivity.requestPermissionsForMediaUpload(app);
            return result;
        }

        for (Uri uri : uris) {
            // A null root marks a URI that matched neither collection prefix; such a URI is logged
            // and skipped.
            Uri root = null;
            int type = MediaData.MEDIA_IMAGE;
            String[] projection = IMAGE_PROJECTION;

            // The image prefix is tested first, so a URI counts as video only if it does not start
            // with the image root.
            if (uri.toString().startsWith(getImageRootUri().toString())) {
                root = getImageRootUri();
                type = MediaData.MEDIA_IMAGE;
                projection = IMAGE_PROJECTION;
            } else if (uri.toString().startsWith(getVideoRootUri().toString())) {
                root = getVideoRootUri();
                type = MediaData.MEDIA_VIDEO;
                projection = VIDEO_PROJECTION;
            }

            if (root != null) {
                Cursor cursor = null;

                try {
                    cursor = app.getContentResolver().query(uri, projection, null, null, null);
                    // The collection root is passed, so each row's id is appended to it once.
                    processUploadCursor(app, root, cursor, result, type);
                } catch (Exception e) {
                    // A failure on one URI is logged, and the loop moves on to the remaining URIs.
                    Log.w(TAG, "Failed to upload candidate URIs.", e);
                } finally {
                    if (cursor != null) { cursor.close(); }
                }
            } else {
                Log.w(TAG, "Unknown upload candidate URI: " + uri.toString());
            }
        }

        return result;
    }

    /**
     * A candidate is added only if its type is enabled and the app has no upload for its path yet.
     * Below Q its file must also be readable by path. A null bucket is never excluded. The worker
     * starts only if at least one candidate was added.
     */
    static public void enqueueMediaForUpload(BradalinApp app, ArrayList<MediaData> candidates) {
        boolean uploadImagesEnabled = app.prefs().isMediaUploadImagesEnabled();
        boolean uploadVideosEnabled = app.prefs().isMediaUploadVideosEnabled();
        Set<String> excludeBuckets = app.prefs().getMediaUploadExcludeBuckets();
        long enqueued = 0;
        long lastTimestamp = 0;

        for (MediaData upload : candidates) {
            if (
                    ((upload.type == MediaData.MEDIA_IMAGE && uploadImagesEnabled) ||
                            (upload.type == MediaData.MEDIA_VIDEO && uploadVideosEnabled))) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && !new File(upload.path).canRead()) {
                    Log.w(TAG, "Inaccessible file " + upload.path + ", not enqueueing for upload.");
                } else if (!app.hasMediaUpload(upload.path)) {
                    boolean excluded = false;

                    for (String excludeBucket : excludeBuckets) {
                        if (upload.bucket != null && upload.bucket.equals(excludeBucket)) {
                            excluded = true;
                            break;
                        }
                    }

                    if (!excluded) {
                        app.addMediaUpload(upload.path, upload.uri, MediaUploadWorker.CONSTRAINT_MEDIA_UPLOAD);
                        enqueued++;
                    }
                }
            }

            // This runs for every candidate, including skipped ones, so filtered-out items still
            // advance the stored mark.
            if (upload.time > lastTimestamp) {
                lastTimestamp = upload.time;
            }
        }

        if (enqueued > 0) {
            MediaUploadWorker.start(app);
        }

        // An empty candidate list leaves the stored mark unchanged.
        if (lastTimestamp > 0) {
            app.prefs().setMediaAutouploadLast(lastTimestamp);
        }
    }
}
