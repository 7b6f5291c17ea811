/*
 * Holds shared thread pools, created once when the class loads, that tasks are run on.
 */
package net.bradalin.android.foundation.tasks;

import java.util.concurrent.Executor;

public class Executors {
    private static final int MEDIA_CACHE_THREADS = 4;

    private static final int GALLERY_LOADER_THREADS = 4;

    public static Executor EXECUTOR_SERIAL = java.util.concurrent.Executors.newSingleThreadExecutor();

    public static Executor EXECUTOR_MEDIA_CACHE = java.util.concurrent.Executors.newFixedThreadPool(MEDIA_CACHE_THREADS);

    public static Executor EXECUTOR_GALLERY_VIEW = java.util.concurrent.Executors.newSingleThreadExecutor();

    public static Executor EXECUTOR_GALLERY_LOADER = java.util.concurrent.Executors.newFixedThreadPool(GALLERY_LOADER_THREADS);

    public static Executor EXECUTOR_SAF = java.util.concurrent.Executors.newSingleThreadExecutor();

    private Executors() {
    }

    /**
     * The default is a single thread, so tasks started with execute() and no executor argument run
     * one at a time in the order they were submitted.
     */
    public static Executor getDefaultExecutor() {
        return EXECUTOR_SERIAL;
    }
}
