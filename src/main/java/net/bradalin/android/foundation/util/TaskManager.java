package net.bradalin.android.foundation.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executor;

import net.bradalin.android.foundation.tasks.Executors;

/**
 * Keeps the tasks of an activity, fragment or service so that they can all be cancelled at once;
 * a cancelled task runs no callback. Finished tasks leave it by themselves.
 */
public class TaskManager {
    public static final Executor EXECUTOR_MEDIA_CACHE = Executors.EXECUTOR_MEDIA_CACHE;
    public static final Executor EXECUTOR_GALLERY_VIEW = Executors.EXECUTOR_GALLERY_VIEW;
    public static final Executor EXECUTOR_GALLERY_LOADER = Executors.EXECUTOR_GALLERY_LOADER;
    public static final Executor EXECUTOR_TREE = Executors.EXECUTOR_SERIAL;

    private final Set<BradalinTask<?, ?>> tasks = new HashSet<BradalinTask<?, ?>>();

    /** Returns the task, so that calls chain: tasks.add(task).execute(). */
    public <T extends BradalinTask<?, ?>> T add(T task) {
        synchronized (tasks) {
            tasks.add(task);
        }
        task.manager = this;
        return task;
    }

    void remove(BradalinTask<?, ?> task) {
        synchronized (tasks) {
            tasks.remove(task);
        }
    }

    public void cancel() {
        ArrayList<BradalinTask<?, ?>> cancelled;
        synchronized (tasks) {
            cancelled = new ArrayList<BradalinTask<?, ?>>(tasks);
            tasks.clear();
        }
        for (BradalinTask<?, ?> task : cancelled) {
            task.cancel();
        }
    }
}
