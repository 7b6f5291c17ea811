/*
 * Lists the files kept for offline use under one mount and path, as read from OfflineSyncManager,
 * and lets the user descend into subfolders. At the offline root the provider uses the mount id
 * "offline" and path "/"; a child opened from the root switches to that entry's own mount and
 * path, and deeper children join folder names onto the path. FFileOffline serves the on-device
 * copy of a file. For thumbnail requests it renders the first page of a PDF, or scales an image,
 * into a JPEG in the app cache, and reuses that JPEG until the local file becomes newer.
 */
package net.bradalin.android.app.files;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.List;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.app.saf.OfflineSyncManager;
import net.bradalin.android.app.util.Thumbnailer;
import net.bradalin.android.foundation.app.ABradalinApp;
import net.bradalin.android.foundation.util.MimeUtils;
import net.bradalin.android.foundation.util.PathUtils;
import net.bradalin.api.rest.v2.data.Files.DownloadOptions;
import net.bradalin.app.R;

public class OfflineFilesProvider extends FilesProvider.BaseFilesProvider implements Serializable {
    private static final long serialVersionUID = 1L;
    public static final String OFFLINE_MOUNT_ID = "offline";

    private static final String TAG = OfflineFilesProvider.class.getCanonicalName();

    /**
     * Display name, also used to look up the parent entry in get.
     */
    String name;
    /**
     * Either OFFLINE_MOUNT_ID at the root or a real mount id once a folder has been opened.
     */
    String mountId;
    String remotePath;

    public OfflineFilesProvider(String name) {
        this.name = name;
        this.mountId = OFFLINE_MOUNT_ID;
        this.remotePath = "/";
    }

    public OfflineFilesProvider(String name, String mountId, String remotePath) {
        this.name = name;
        this.mountId = mountId;
        this.remotePath = remotePath;
    }

    @Override
    public FilesData get(final BradalinApp app, final Sorter sorter, final UpdateCallback cb) {
        OfflineSyncManager offlineSyncManager = OfflineSyncManager.getInstance(app);

        List<FFile> files = offlineSyncManager.getOfflineFiles(mountId, remotePath);

        // The parent entry is looked up by this provider's own name within the same mount and
        // path.
        FFile parent = offlineSyncManager.getOfflineFile(mountId, remotePath, name);

        return new FilesData(this, location(), parent, files);
    }

    @Override
    public FLocation location() {
        FLocation location = new FLocation();
        // Same string as toString, e.g. mount "m1" and path "/docs" give "offline:m1:/docs".
        location.id = "offline:" + mountId + ":" + remotePath;
        location.name = name;
        location.icon = R.drawable.ic_bar_offline_files;
        location.emptyImageId = R.drawable.empty_offline_files;
        location.emptyTextId = R.string.empty_files_offline;
        return location;
    }

    @Override
    public FilesProvider child(FFile file) {
        if (!file.isDir)
            throw new IllegalArgumentException("Not a directory.");

        // Root entries carry their own mount id and path, so the child jumps straight into them;
        // below the root, the child path is the current path joined with the folder name via
        // PathUtils.join.
        if (mountId.equals(OFFLINE_MOUNT_ID))
            return new OfflineFilesProvider(file.name, file.mountId, file.path);
        else
            return new OfflineFilesProvider(file.name, mountId, PathUtils.join(remotePath, file.name));
    }

    @Override
    public String toString() {
        return "offline:" + mountId + ":" + remotePath;
    }

    /**
     * One offline file whose content lives at localPath on the device; writing, receiving and
     * linking are switched off for every instance.
     */
    public static class FFileOffline extends FilesProvider.FFile implements Serializable {
        private static final long serialVersionUID = 1L;

        public String localPath;

        public FFileOffline() {
            permWrite = false;
            permReceive = false;
            permLink = false;
        }

        @Override
        public Uri cachedUri(ABradalinApp app, DownloadOptions opts) {
            File cached = new File(localPath);
            return Uri.fromFile(cached);
        }

        @Override
        public InputStream cachedIfExists(ABradalinApp app, DownloadOptions opts)
                throws Exception {
            // Both cache lookups delegate to download, so they yield null when the local copy is
            // gone.
            return download(app, opts);
        }

        @Override
        public InputStream cached(ABradalinApp app, DownloadOptions opts) throws Exception {
            return download(app, opts);
        }

        /**
         * Renders page 0 of the PDF at cachePath into a size by size JPEG at thumbnailPath, then
         * returns a new stream that reads the written file; the caller must close it.
         */
        private InputStream getPdfThumbnail(String thumbnailPath, String cachePath, int size) throws Exception {
            File pdfFile = new File(cachePath);

            PdfRenderer renderer = new PdfRenderer(ParcelFileDescriptor.open(pdfFile, ParcelFileDescriptor.MODE_READ_ONLY));

            PdfRenderer.Page page = renderer.openPage(0);

            int realWidth = page.getWidth();
            int realHeight = page.getHeight();

            // A page with zero width or height cannot be scaled, since the width is the divisor of
            // the scale factor; both page and renderer are closed before throwing.
            if (realWidth == 0 || realHeight == 0) {
                page.close();
                renderer.close();

                throw new IOException("No page to render");
            }

            // we need square thumbs
            // page.render fills non-affected areas with transparent pixels
            // as we do not use PNG, we have to center manually to fill with white
            float scale = (float) size / (float) realWidth;
            Matrix matrix = new Matrix();
            // The page is scaled first, then moved down by the offset in output pixels.
            matrix.setScale(scale, scale);
            // Example with size 200: a 600x800 portrait page gets scale 1/3 and height 266.7, so
            // the offset is -33.3 and the top and bottom are cut off evenly; an 800x600 landscape
            // page gets scale 0.25 and height 150, leaving a 25 px band above and below.
            matrix.postTranslate(0, (size - realHeight * scale) / 2f);

            // Areas the page does not reach stay transparent in this bitmap.
            Bitmap rendered = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            page.render(rendered, null, matrix, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            page.close();
            renderer.close();

            FileOutputStream stream = new FileOutputStream(thumbnailPath);

            // An opaque second bitmap is filled white first and the render is drawn over it, so
            // the transparent bands come out white once saved as JPEG.
            Bitmap newBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            newBitmap.setHasAlpha(false);
            Canvas canvas = new Canvas(newBitmap);

            // white background
            Paint paint = new Paint();
            paint.setARGB(255, 255, 255, 255);
            canvas.drawPaint(paint);

            canvas.drawBitmap(rendered, 0, 0, null);

            newBitmap.compress(Bitmap.CompressFormat.JPEG, 95, stream);

            newBitmap.recycle();
            rendered.recycle();

            try {
                stream.close();
            } catch (IOException e) {
                // do nothing
            }

            // Reopens the saved thumbnail, so the stream returned here always holds the same bytes
            // that later cache hits read.
            return new FileInputStream(thumbnailPath);
        }

        /**
         * Decodes the whole image at cachePath and scales it so that its shorter side equals size,
         * keeping the aspect ratio; the result is not cropped to a square. It is then written as
         * JPEG to thumbnailPath and read back.
         */
        private InputStream getImageThumbnail(String thumbnailPath, String cachePath, int size) throws Exception {
            Bitmap preview_bitmap;
            InputStream stream = new FileInputStream(cachePath);
            try {
                preview_bitmap = BitmapFactory.decodeStream(stream);
                // decodeStream returns null for data it cannot decode, which is turned into an
                // IOException.
                if (preview_bitmap == null) {
                    stream.close();
                    throw new IOException("Failed to create thumbnail");
                }

                Bitmap newBitmap;
                // Example with size 200: a 4000x3000 image becomes 266x200, and a 3000x4000 image
                // becomes 200x266.
                if (preview_bitmap.getWidth() > preview_bitmap.getHeight()) {
                    newBitmap = Bitmap.createScaledBitmap(preview_bitmap,
                            (int) ((double) preview_bitmap.getWidth() / (double) preview_bitmap.getHeight() * size),
                            size, true);
                } else {
                    newBitmap = Bitmap.createScaledBitmap(preview_bitmap, size,
                           (int) ((double) preview_bitmap.getHeight() / (double) preview_bitmap.getWidth() * size),
                            true);
                }

                try {
                    stream.close();
                } catch (IOException e) {
                    // do nothing
                }

                FileOutputStream outStream = new FileOutputStream(thumbnailPath);
                newBitmap.compress(Bitmap.CompressFormat.JPEG, 95, outStream);
                newBitmap.recycle();
                try {
                    outStream.close();
                } catch (IOException e) {
                    // do nothing
                }
                // The variable is reused, so from here on it refers to the thumbnail file and no
                // longer to the source.
                stream = new FileInputStream(thumbnailPath);

                return stream;
            } catch (OutOfMemoryError oom) {
                stream.close();
                throw new IOException("Failed to create thumbnail: OOM", oom);
            }
        }

        @Override
        public InputStream download(ABradalinApp app, DownloadOptions opts) throws Exception {
            File cachePath = new File(localPath);
            if (!cachePath.exists()) {
                return null;
            }

            InputStream stream;

            // reuse the cached thumbnail unless the local file is newer than it
            if (opts.thumbnailSize != null) {
                // The thumbnail name is a hash of the local file path, the file name and the size
                // key, so each file and size is cached separately in the app cache root.
                String thumbnailPath = app.cache().getRoot() + "/" + Integer.toHexString(localPath.hashCode()) + "-" + PathUtils.last(localPath) + "." + opts.thumbnailSize;

                File file = new File(thumbnailPath);

                // The check is strict, so a thumbnail whose timestamp equals the source file's is
                // built again.
                if (file.exists() && file.lastModified() > cachePath.lastModified()) {
                    stream = new FileInputStream(thumbnailPath);

                    return stream;
                }

                // Converts the size key from the options into a pixel edge length.
                int size = Thumbnailer.getPxSize(opts.thumbnailSize);

                // PDFs go through PdfRenderer; any other file is sent to BitmapFactory, which
                // fails with an IOException when it cannot decode it.
                if (MimeUtils.isPdf("", path)) {
                    return getPdfThumbnail(thumbnailPath, localPath, size);
                } else {
                    return getImageThumbnail(thumbnailPath, localPath, size);
                }
            } else {
                stream = new FileInputStream(localPath);
            }

            return stream;
        }
    }
}
