package net.bradalin.android.foundation.util;

import android.app.PendingIntent;
import android.os.Build;

public class AndroidCompatibility {
    private AndroidCompatibility() {
    }

    /** FLAG_MUTABLE where Android 12 and later want mutability stated, else no flag. */
    public static int mutablePendingIntent() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
    }
}
