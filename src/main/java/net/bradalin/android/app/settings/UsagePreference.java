/*
 * Sets the preference summary to one line per mount of type "device" that reports both used and
 * total space, each formatted through settings_usage_mount with SizeFormatter.
 */
package net.bradalin.android.app.settings;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.Preference;

import java.util.List;

import net.bradalin.android.foundation.util.SizeFormatter;
import net.bradalin.api.rest.v2.data.Mounts;
import net.bradalin.app.R;

/**
 * The space used of each mount's quota, a line a mount that has one.
 */
public class UsagePreference extends Preference {
    public UsagePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMounts(List<Mounts.Mount> mounts) {
        StringBuilder summary = new StringBuilder();

        for (Mounts.Mount mount : mounts) {
            // Mounts lacking either figure, or of another type, are skipped; if none remain the
            // summary becomes empty text.
            if (mount.spaceTotal != null && mount.spaceUsed != null && mount.type.equals("device")) {
                if (summary.length() > 0) {
                    summary.append('\n');
                }
                summary.append(getContext().getString(R.string.settings_usage_mount, mount.name,
                        SizeFormatter.format(mount.spaceUsed), SizeFormatter.format(mount.spaceTotal)));
            }
        }

        setSummary(summary);
    }
}
