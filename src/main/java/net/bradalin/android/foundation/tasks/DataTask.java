/*
 * Runs a unit of work on an executor and reports its state through a LiveData result that exists
 * from construction, so callers can observe before or after calling execute().
 */
package net.bradalin.android.foundation.tasks;

import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;

import java.util.concurrent.Executor;

public abstract class DataTask<V> extends BaseTask {
    private static final String TAG = DataTask.class.getCanonicalName();

    public static class Result<V> extends LiveDataWithState<V> {

    }

    Result<V> result;

    public DataTask() {
        this.result = new Result<V>();
    }

    protected abstract V work() throws Exception;

    @Override
    public void doRun() {
        // The canceled flag is checked both before and after work(), so a cancel that lands during
        // work still ends in a cancellation error rather than the value.
        if (this.canceled) {
            this.result.postError(new TaskCanceledException());
            return;
        }

        // Every state goes out through postValue, so in a quick task the running and done states
        // may merge and observers see only done.
        this.result.postRunning();

        try {
            V r = this.work();
            if (this.canceled) {
                this.result.postError(new TaskCanceledException());
            } else {
                this.result.postDone(r);
            }
        } catch (Exception e) {
            this.result.postError(e);
        }
    }

    public DataTask<V> observe(@NonNull LifecycleOwner owner, @NonNull Observer<DataWithState<V>> observer) {
        this.result.observe(owner, observer);

        return this;
    }

    public Result<V> execute() {
        Executor executor = Executors.getDefaultExecutor();

        executor.execute(this);

        return this.result;
    }

    public Result<V> execute(Executor executor) {
        executor.execute(this);

        return this.result;
    }
}
