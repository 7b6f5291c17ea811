package net.bradalin.android.foundation.util;

import java.util.Locale;

public class SizeFormatter {
    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB", "PB"};

    private SizeFormatter() {
    }

    /** Bytes in the largest unit that keeps the number at 1 or more: 1536 gives "1.5 KB". */
    public static String format(long size) {
        double value = size;
        int unit = 0;

        while (value >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }

        return unit == 0 ? size + " " + UNITS[0] : String.format(Locale.getDefault(), "%.1f %s", value, UNITS[unit]);
    }
}
