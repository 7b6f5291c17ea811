/*
 * Builds the picker's rows from the cached root: the device mounts the user can write to, sorted
 * by DeviceItemComparator, then the shared row, which is added even when root or its mounts are
 * null.
 */
package net.bradalin.android.app.browser.mounts;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.bradalin.android.app.saf.MetadataCache;
import net.bradalin.api.rest.v2.data.Mounts;

/**
 * The picker's list in SelectorActivity: the mounts the user may write to, and what is shared.
 */
public class MountListFragment extends BaseMountListFragment {
    @Override
    protected List<MountListItem> list(MetadataCache.Root root) {
        List<MountListItem> list = new ArrayList<>();

        if (root != null && root.mounts != null) {
            List<DeviceItem> devices = new ArrayList<>();
            for (Mounts.Mount mount : root.mounts.mounts) {
                // A read-only device mount is skipped, so it never appears in the picker.
                if (mount.type.equals("device") && mount.canWrite) {
                    devices.add(new DeviceItem(mount));
                }
            }
            Collections.sort(devices, new DeviceItemComparator());
            list.addAll(devices);
        }

        list.add(new SharedItem());

        return list;
    }
}
