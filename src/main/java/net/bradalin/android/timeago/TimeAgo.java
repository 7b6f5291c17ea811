package net.bradalin.android.timeago;

import android.content.Context;
import android.text.format.DateUtils;

/**
 * Relative times in the device's language: "5 minutes ago", "yesterday", "in 2 hours".
 */
public class TimeAgo {
    private final Context context;

    public TimeAgo(Context context) {
        this.context = context;
    }

    public String timeAgo(Long millis) {
        return DateUtils.getRelativeTimeSpanString(context, millis).toString();
    }
}
