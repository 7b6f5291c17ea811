/*
 * Something that can be asked whether it has been cancelled.
 */
package net.bradalin.android.foundation.util;

public interface Cancellable {
    boolean isCancelled();
}
