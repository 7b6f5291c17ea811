package net.bradalin.android.foundation.cache;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.Executor;

import net.bradalin.android.foundation.app.ABradalinApp;
import net.bradalin.android.foundation.util.Hex;
import net.bradalin.android.foundation.util.IO;
import net.bradalin.api.rest.v2.data.Files;

/**
 * A disk cache of remote files and their thumbnails under the app's cache folder. An entry is
 * keyed by mount, path, size, modification time and thumbnail size, so a changed file gets a new
 * entry; a miss downloads the file through the API. CacheCleanWorker trims the folder.
 */
public class BradalinCache {
    private final ABradalinApp app;
    private final File root;

    /** The executor is the pool its callers read the cache on; reads block until done. */
    public BradalinCache(Context context, String name, Executor executor) throws IOException {
        this.app = (ABradalinApp) context.getApplicationContext();
        this.root = new File(app.getSomeCacheDir(), name);

        if (!root.isDirectory() && !root.mkdirs()) {
            throw new IOException("Cannot create cache folder " + root);
        }
    }

    public String getRoot() {
        return root.getAbsolutePath();
    }

    private File entry(String mount, String path, Long size, Long mtime, String thumbnailSize) {
        String key = mount + ":" + path + ":" + size + ":" + mtime + ":" + thumbnailSize;
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(key.getBytes(StandardCharsets.UTF_8));
            return new File(root, Hex.encode(digest) + (thumbnailSize != null ? "." + thumbnailSize : ""));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The cached file, downloaded first when it is not there. */
    public File getFile(String mount, String path, Long size, Long mtime, String thumbnailSize) throws IOException {
        File file = entry(mount, path, size, mtime, thumbnailSize);

        if (!file.exists()) {
            Files.DownloadOptions options = new Files.DownloadOptions();
            options.thumbnailSize = thumbnailSize;
            Files.DownloadResult download = app.api().mounts().mount(mount).files().download(path, options);
            File tmp = new File(root, file.getName() + ".part" + Thread.currentThread().getId());

            try (OutputStream out = new FileOutputStream(tmp)) {
                IO.copy(out, download.downloadStream);
            } catch (IOException e) {
                tmp.delete();
                throw e;
            } finally {
                download.close();
            }

            // Whole files only appear under the entry's name, even with concurrent downloads.
            if (!tmp.renameTo(file)) {
                tmp.delete();
                if (!file.exists()) {
                    throw new IOException("Cannot store cache entry " + file);
                }
            }
        }

        return file;
    }

    public String getPath(String mount, String path, Long size, Long mtime, String thumbnailSize) throws IOException {
        return getFile(mount, path, size, mtime, thumbnailSize).getAbsolutePath();
    }

    public InputStream get(String mount, String path, Long size, Long mtime, String thumbnailSize) throws IOException {
        return new FileInputStream(getFile(mount, path, size, mtime, thumbnailSize));
    }

    /** The cached content, or null without downloading when it is not there. */
    public InputStream getIfExists(String mount, String path, Long size, Long mtime, String thumbnailSize) throws IOException {
        File file = entry(mount, path, size, mtime, thumbnailSize);

        return file.exists() ? new FileInputStream(file) : null;
    }
}
