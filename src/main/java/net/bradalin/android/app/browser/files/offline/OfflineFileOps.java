/*
 * Turns delete in the offline browser into removal of offline roots. Each item's mount id and path
 * go to the sync manager, and then the fragment relists once.
 */
package net.bradalin.android.app.browser.files.offline;

import java.util.Set;

import net.bradalin.android.app.browser.files.FileBrowserFragment;
import net.bradalin.android.app.browser.files.FileOps;
import net.bradalin.android.app.files.FilesProvider;
import net.bradalin.android.app.saf.OfflineSyncManager;

public class OfflineFileOps extends FileOps {
    public OfflineFileOps(FileBrowserFragment frag) {
        super(frag);
    }

    @Override
    public void delete(FilesProvider.FFile item) {
        OfflineSyncManager.getInstance(app()).removeOfflineRoot(item.mountId, item.path);

        frag.listFiles();
    }

    @Override
    public void delete(Set<FilesProvider.FFile> items) {
        OfflineSyncManager offlineSyncManager = OfflineSyncManager.getInstance(app());

        // An empty set removes nothing but still relists. The manager is fetched once for the
        // whole loop.
        for (FilesProvider.FFile item : items) {
            offlineSyncManager.removeOfflineRoot(item.mountId, item.path);
        }

        frag.listFiles();
    }
}
