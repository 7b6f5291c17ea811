/*
 * Watches the MediaStore image and video collections through two ContentObservers. On each change
 * it queries the changed URI for media taken within the last minute and hands each row's file path
 * and content URI to BradalinApp.addMediaUpload. start registers each observer on the internal
 * collection URI, and on the external one when the two differ, with descendants included; stop
 * unregisters both. The observers run on the Handler built in the constructor and query through
 * the app's ContentResolver.
 */
package net.bradalin.android.app.media;

import android.content.ContentUris;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;

import java.util.Date;

import net.bradalin.android.app.BradalinApp;

/**
 * Below Nougat, watches MediaStore for new photos and videos and queues them for upload.
 */
    /**
     * Both observers share one Handler, created on the thread that builds this watcher.
     */
public class LegacyMediaObserver {
    private static final String TAG = LegacyMediaObserver.class.getName();

    /**
     * This order differs from MediaBackupTask: here DATA is at index 2.
     */
    private final static String[] IMAGE_PROJECTION = new String[]{
        MediaStore.Images.Media._ID,
        MediaStore.Images.Media.DISPLAY_NAME,
        MediaStore.Images.Media.DATA,
        MediaStore.Images.Media.TITLE,
        MediaStore.Images.Media.DATE_TAKEN,
    };

    /**
     * Same column order as IMAGE_PROJECTION, so for videos too index 0 is _ID and index 2 is DATA.
     */
    private final static String[] VIDEO_PROJECTION = new String[]{
        MediaStore.Video.Media._ID,
        MediaStore.Video.Media.DISPLAY_NAME,
        MediaStore.Video.Media.DATA,
        MediaStore.Video.Media.TITLE,
        MediaStore.Video.Media.DATE_TAKEN,
    };

    BradalinApp app;

    ContentObserver imageObserver;
    ContentObserver videoObserver;
    Handler handler;

    public LegacyMediaObserver(BradalinApp app) {
        this.app = app;
        this.handler = new Handler();
        // Called on the Handler's thread for each change under a registered collection, including
        // changes to single items, since the registration includes descendants.
        imageObserver = new ContentObserver(handler) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                Log.i(TAG, "Detected image change: " + uri);

                // A change without a URI gives nothing to query, so it is skipped.
                if (uri == null) {
                    return;
                }

                // Ignores change notifications for URIs outside the image collections.
                if (!uri.toString().startsWith(MediaStore.Images.Media.INTERNAL_CONTENT_URI.toString()) && !uri.toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString())) {
                    return;
                }


                Cursor cur = null;
                try {
                    // Only images taken in the last minute are queued: now minus 60 * 1000 ms.
                    // For example, now = 1,000,000 ms gives DATE_TAKEN > 940,000.
                    long last = new Date().getTime() - 60 * 1000;
                    // The changed URI itself is queried: for a collection URI the filter covers
                    // the whole collection, and for an item URI only that item. The cutoff is
                    // joined into the selection as a number, with no selection arguments.
                    cur = app.getContentResolver().query(uri, IMAGE_PROJECTION, MediaStore.Images.Media.DATE_TAKEN + ">" + last, null, null);
                    while (cur.moveToNext()) {
                        // Index 2 is DATA in IMAGE_PROJECTION.
                        String path = cur.getString(2);
                        // Each row is queued with its file path, a content URI rebuilt from the
                        // image root and _ID (index 0), and the media upload constraint.
                        app.addMediaUpload(path, ContentUris.withAppendedId(MediaStoreUtils.getImageRootUri(), cur.getLong(0)).toString(), MediaUploadWorker.CONSTRAINT_MEDIA_UPLOAD);
                    }
                } catch (SecurityException e) {
                    // Without permission to read media the query throws SecurityException; it is
                    // logged and the change is dropped, as is any other failure in the block.
                    Log.w(TAG, "No access to media.", e);
                } catch (Exception e) {
                    Log.w(TAG, "Failed to access change URI.", e);
                } finally {
                    // The cursor is closed on every path, including after an exception during
                    // iteration.
                    if (cur != null)
                        cur.close();
                }
            }
        };

        videoObserver = new ContentObserver(handler) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                Log.i(TAG, "Detected video change: " + uri);

                if (uri == null) {
                    return;
                }

                if (!uri.toString().startsWith(MediaStore.Video.Media.INTERNAL_CONTENT_URI.toString()) && !uri.toString().startsWith(MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString())) {
                    return;
                }

                Cursor cur = null;
                try {
                    // Same one-minute window as for images, so only freshly taken videos are
                    // queued.
                    long last = new Date().getTime() - 60 * 1000;
                    cur = app.getContentResolver().query(uri, VIDEO_PROJECTION, MediaStore.Video.Media.DATE_TAKEN + ">" + last, null, null);
                    while (cur.moveToNext()) {
                        String path = cur.getString(2);
                        // Same as for images, but the content URI is built on the video root.
                        app.addMediaUpload(path, ContentUris.withAppendedId(MediaStoreUtils.getVideoRootUri(), cur.getLong(0)).toString(), MediaUploadWorker.CONSTRAINT_MEDIA_UPLOAD);
                    }
                } catch (SecurityException e) {
                    Log.w(TAG, "No access to media.", e);
                } catch (Exception e) {
                    Log.w(TAG, "Failed to access change URI.", e);
                } finally {
                    if (cur != null)
                        cur.close();
                }
            }
        };
    }

    public void start() {
        Log.i(TAG, "Registering content observer for: " + MediaStore.Images.Media.INTERNAL_CONTENT_URI);
        // The true flag also delivers changes to URIs below the collection, such as single items,
        // to the observer.
        app.getContentResolver().registerContentObserver(MediaStore.Images.Media.INTERNAL_CONTENT_URI, true, imageObserver);

        // The external URI is registered only when it differs from the internal one, so the
        // same observer is not registered twice for one URI.
        if (!MediaStore.Images.Media.INTERNAL_CONTENT_URI.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)) {
            Log.i(TAG, "Registering content observer for: " + MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            app.getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, imageObserver);
        }

        Log.i(TAG, "Registering content observer for: " + MediaStore.Video.Media.INTERNAL_CONTENT_URI);
        app.getContentResolver().registerContentObserver(MediaStore.Video.Media.INTERNAL_CONTENT_URI, true, videoObserver);

        if (!MediaStore.Video.Media.INTERNAL_CONTENT_URI.equals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI)) {
            Log.i(TAG, "Registering content observer for: " + MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
            app.getContentResolver().registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, videoObserver);
        }
    }

    public void stop() {
        // Unregistering removes each observer from every URI it was registered for, so one call
        // per observer is enough.
        app.getContentResolver().unregisterContentObserver(imageObserver);
        app.getContentResolver().unregisterContentObserver(videoObserver);
    }
}
