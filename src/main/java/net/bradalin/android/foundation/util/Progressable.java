/*
 * A callback that takes a running progress value as a long.
 */
package net.bradalin.android.foundation.util;

public interface Progressable {
    void progress(long progress);
}
