/*
 * execute hands a runnable to a shared thread pool. The runnable skips the work if the task is
 * already cancelled and records its thread so cancel can interrupt it. Then it posts finish to the
 * main looper. finish hides the progress dialog, removes the task from its TaskManager and runs a
 * callback only when the task was not cancelled. cancelled and worker are volatile because cancel
 * and the worker thread touch them from different threads.
 */
package net.bradalin.android.foundation.util;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.bradalin.android.foundation.ui.MinimalProgressDialog;

/**
 * Background work with its outcome delivered on the main thread: doWork runs on an executor, then
 * onSuccess or onError runs, unless the task was cancelled first. A task bound to an activity
 * shows a progress indicator while it runs, unless showProgress is set false.
 */
public abstract class BradalinTask<P, R> {
    private static final String TAG = BradalinTask.class.getName();
    /**
     * Every task started with execute shares this pool; a cached pool creates threads as needed
     * and reuses idle ones, so tasks run in parallel.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    protected boolean showProgress;
    private final IBradalinActivity activity;
    /**
     * This field is package-private and null-checked in finish; the task removes itself from it
     * once finished, whatever the outcome.
     */
    TaskManager manager;
    private volatile boolean cancelled;
    private volatile Thread worker;
    private Dialog progress;

    public BradalinTask(TaskManager tasks) {
        this.manager = tasks;
        this.activity = null;
    }

    public BradalinTask(IBradalinActivity activity) {
        this.manager = activity.tasks();
        this.activity = activity;
        // Tasks bound to an activity show progress by default; tasks with only a manager start
        // with showProgress false and have no activity to show it in.
        this.showProgress = true;
    }

    @SuppressWarnings("unchecked")
    protected abstract R doWork(P... params) throws Exception;

    protected void onSuccess(R result) {
    }

    protected void onError(Exception e) {
    }

    @SafeVarargs
    public final BradalinTask<P, R> execute(P... params) {
        return executeOnExecutor(EXECUTOR, params);
    }

    @SafeVarargs
    public final BradalinTask<P, R> executeOnExecutor(Executor executor, final P... params) {
        showProgressIndicator();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // A task cancelled before it got a thread never calls doWork or finish.
                if (cancelled) {
                    return;
                }
                worker = Thread.currentThread();
                R result = null;
                Exception error = null;
                try {
                    result = doWork(params);
                } catch (Exception e) {
                    error = e;
                } finally {
                    worker = null;
                    // Clears any interrupt set by cancel(true), so the pooled thread does not
                    // carry it into its next task.
                    Thread.interrupted();
                }
                finish(result, error);
            }
        });
        return this;
    }

    private void finish(final R result, final Exception error) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                hideProgressIndicator();
                if (manager != null) {
                    manager.remove(BradalinTask.this);
                }
                // This is checked on the main thread after the work, so a cancel that lands while
                // doWork runs still suppresses the callbacks.
                if (cancelled) {
                    return;
                }
                try {
                    if (error == null) {
                        onSuccess(result);
                    } else {
                        onError(error);
                    }
                } catch (IllegalStateException e) {
                    // The context went away meanwhile (contextEx).
                    Log.w(TAG, "Task callback without context.", e);
                }
            }
        });
    }

    private void showProgressIndicator() {
        // The dialog is shown only from the main thread, and only for an activity that is not
        // finishing.
        if (showProgress && activity instanceof Activity && !((Activity) activity).isFinishing()
                && Looper.myLooper() == Looper.getMainLooper()) {
            progress = new MinimalProgressDialog((Activity) activity);
            progress.show();
        }
    }

    private void hideProgressIndicator() {
        if (progress != null) {
            try {
                progress.dismiss();
            } catch (IllegalArgumentException e) {
                // The window is gone with its activity.
            }
            progress = null;
        }
    }

    public void cancel() {
        cancel(false);
    }

    /** No callback runs after a cancel; mayInterrupt also interrupts doWork. */
    public void cancel(boolean mayInterrupt) {
        cancelled = true;
        Thread running = worker;
        if (mayInterrupt && running != null) {
            running.interrupt();
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            hideProgressIndicator();
        }
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
