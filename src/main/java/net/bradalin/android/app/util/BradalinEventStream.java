/*
 * Keeps a websocket event stream open for the app and passes each incoming JSON message on to
 * lifecycle-aware observers. The class is its own event handler: onOpened registers the mount,
 * onMessage pushes data into a PublishSubject that backs a LiveData, onError closes the stream,
 * and onClosed starts a background opener that retries with backoff. The opener thread and
 * dispose() share the opener field and the disposing flag through this object's monitor. Calling
 * dispose() is what stops reconnecting.
 */
package net.bradalin.android.app.util;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.LiveDataReactiveStreams;
import androidx.lifecycle.Observer;

import com.eclipsesource.json.JsonObject;
import com.neovisionaries.ws.client.WebSocketException;

import io.reactivex.rxjava3.core.BackpressureStrategy;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.io.IOException;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.foundation.sdk.EventStream;

public class BradalinEventStream extends EventStream implements EventStream.EventHandler {
    /**
     * Upper bound in milliseconds for the retry delay; the opener sleeps 1000, 2000, 4000 and so
     * on up to 32000, and from then on it sleeps 64000 between attempts.
     */
    private static final long EVENT_STREAM_REOPEN_MAX_DELAY = 64000;
    private static final String TAG = BradalinEventStream.class.getCanonicalName();
    BradalinApp app;

    PublishSubject<JsonObject> subject;

    LiveData<JsonObject> events;

    private Thread opener;
    boolean disposing;
    String mountId;

    public BradalinEventStream(BradalinApp app, String path, String mountId) {
        super(path, null);
        this.app = app;
        this.handler = this;
        this.mountId = mountId;

        subject = PublishSubject.create();

        // DROP discards messages that arrive while the LiveData side has no demand, and a
        // PublishSubject keeps nothing for later subscribers, so observers only see messages that
        // arrive while they are active.
        events = LiveDataReactiveStreams.fromPublisher(subject.toFlowable(BackpressureStrategy.DROP));

        disposing = false;
    }

    private void register() {
        // Without a mount id nothing is registered; this runs on every open, so registration is
        // repeated after each reconnect.
        if (this.mountId != null) {
            EventStream.Registration r = new EventStream.Registration();
            r.mountId = this.mountId;
            r.path = "/";
            this.register(r);
        }
    }

    public synchronized void openAsync() {
        // Only one opener thread runs at a time; a call made while one is still retrying does
        // nothing.
        if (opener != null) {
            return;
        }

        opener = new Thread() {
            @Override
            public void run() {
                // retry with exponential backoff until opened or disposed
                long delay = 1000;
                while (!disposing) {
                    try {
                        open(app.getAccessToken());
                        break;
                    } catch (IOException e) {
                        try {
                            Thread.sleep(delay);
                            delay *= 2;
                            if (delay > EVENT_STREAM_REOPEN_MAX_DELAY) {
                                delay = EVENT_STREAM_REOPEN_MAX_DELAY;
                            }
                        } catch (InterruptedException e1) {
                            // An interrupt sent by dispose() cuts the sleep short and goes back to
                            // the disposing check, which ends the loop.
                            continue;
                        }
                    }
                }
                // The opener is cleared and the monitor notified while holding the lock, which
                // wakes dispose() as it waits for this before closing.
                synchronized (BradalinEventStream.this) {
                    opener = null;
                    BradalinEventStream.this.notify();
                }
            }
        };

        opener.start();
    }

    @Override
    public void onOpened(EventStream eventStream) {
        register();
    }

    @Override
    public void onClosed(EventStream eventStream) {
        if (disposing) {
            return;
        }

        openAsync();
    }

    @Override
    public void onError(EventStream eventStream, WebSocketException cause) {
        Log.w(TAG, "Event stream error.", cause);
        close();
    }

    @Override
    public void onMessage(EventStream eventStream, JsonObject data) {
        subject.onNext(data);
    }

    public synchronized void dispose() {
        disposing = true;

        // wait releases the monitor so the opener thread can enter its synchronized block and
        // clear opener; the 100 ms timeout sends the interrupt again if open() has not returned
        // yet.
        while (opener != null) {
            opener.interrupt();
            try {
                this.wait(100);
            } catch (InterruptedException e) {
            }
        }

        close();
    }

    public void observe(@NonNull LifecycleOwner owner, @NonNull Observer<JsonObject> observer) {
        events.observe(owner, observer);
    }
}
