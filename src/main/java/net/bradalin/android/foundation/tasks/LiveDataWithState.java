/*
 * A LiveData of DataWithState that builds a new state object for each update, so these methods
 * never change a value that has already been delivered.
 */
package net.bradalin.android.foundation.tasks;

import androidx.lifecycle.MutableLiveData;

public class LiveDataWithState<T> extends MutableLiveData<DataWithState<T>> {
    public LiveDataWithState() {
        super();
        // setValue must run on the main thread, so the constructors can only be called there; the
        // post methods can be called from any thread.
        setValue(new DataWithState<>());
    }

    public LiveDataWithState(T value) {
        super();
        DataWithState<T> data = new DataWithState<T>();
        // A null value leaves the state at its default instead of marking it done.
        if (value != null) {
            data.done(value);
        }
        setValue(data);
    }

    public void postRunning() {
        DataWithState<T> data = new DataWithState<T>();
        data.running();
        postValue(data);
    }

    public void postError(Exception cause) {
        DataWithState<T> data = new DataWithState<T>();
        data.error(cause);
        postValue(data);
    }

    public void postDone(T value) {
        DataWithState<T> data = new DataWithState<T>();
        data.done(value);
        postValue(data);
    }
}
