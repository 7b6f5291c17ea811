/*
 * Checks that the cache clean worker trims by age across both the cache root and the tmp
 * directory. The test creates one 20 MB file in each, and the one in the cache is older. After the
 * worker is scheduled, the older file must disappear while the newer one stays.
 */
package net.bradalin.android.foundation.services;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.bradalin.android.StandInApp;
import net.bradalin.android.app.BradalinApp;

@RunWith(RobolectricTestRunner.class)
public class CacheCleanWorkerTest {
    @Test
    public void trimsTheOldestFilesOfCacheAndTmpToItsLimit() throws Exception {
        BradalinApp app = (BradalinApp) RuntimeEnvironment.getApplication();
        StandInApp.startProviders();
        File old = sparse(app.cache().getRoot() + "/old", 20, 1000);
        File recent = sparse(app.getTmpDir() + "/recent", 20, 2000);

        CacheCleanWorker.schedule(app);

        StandInApp.await(() -> !old.exists());
        assertTrue(recent.exists());
    }

    private static File sparse(String path, int megabytes, long modified) throws Exception {
        File f = new File(path);
        try (RandomAccessFile file = new RandomAccessFile(f, "rw")) {
            // setLength sizes the file without writing data: 20 * 1024 * 1024 = 20,971,520 bytes,
            // computed as a long through 1024L.
            file.setLength(megabytes * 1024L * 1024L);
        }
        // Times of 1000 and 2000 ms after the epoch make the cache file the older one.
        f.setLastModified(modified);
        return f;
    }
}
