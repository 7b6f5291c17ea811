/*
 * Base for Callable tasks that reach their context, such as an activity, only through a weak
 * reference, so a pending task does not keep it alive. Subclasses put the job in work(). call()
 * runs it, hands any exception to error(), which logs under tag by default, and then rethrows it.
 */
package net.bradalin.android.foundation.util;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;
import java.util.concurrent.Callable;

public abstract class BradalinContextCallable<T, V> implements Callable<V> {
    protected String tag;
    private WeakReference<T> contextRef;

    public BradalinContextCallable(String tag, T context) {
        this.tag = tag;
        this.contextRef = new WeakReference<>(context);
    }

    public BradalinContextCallable(T context) {
        this.tag = this.getClass().getName();
        this.contextRef = new WeakReference<>(context);
    }

    protected @Nullable T context() {
        return contextRef.get();
    }

    /**
     * For tasks that cannot go on without the context; it throws IllegalStateException once the
     * context has been collected.
     */
    protected @NonNull T contextEx() {
        T context = contextRef.get();
        if (context == null) {
            throw new IllegalStateException("Unreferenced context.");
        }

        return context;
    }

    protected abstract V work() throws Exception;
    protected void error(Exception e) {
        Log.w(tag, "Call failed.", e);
    }

    @Override
    public V call() throws Exception {
        V value;

        try {
            value = work();
        } catch (Exception e) {
            // error() runs before the rethrow, so an override sees the failure while the caller
            // still receives it.
            error(e);

            throw e;
        }

        return value;
    }
}
