package net.bradalin.android.foundation.util;

import java.lang.ref.WeakReference;

/**
 * A task that holds its context (a fragment, an activity) weakly, so that a pending task does not
 * keep it alive.
 */
public abstract class BradalinContextTask<C, P, R> extends BradalinTask<P, R> {
    private final WeakReference<C> contextRef;

    public BradalinContextTask(C context, TaskManager tasks) {
        super(tasks);
        this.contextRef = new WeakReference<C>(context);
    }

    public BradalinContextTask(C context, IBradalinActivity activity) {
        super(activity);
        this.contextRef = new WeakReference<C>(context);
    }

    /** Throws IllegalStateException when the context is gone. */
    protected C contextEx() {
        C context = contextRef.get();
        if (context == null) {
            throw new IllegalStateException("Unreferenced context.");
        }
        return context;
    }
}
