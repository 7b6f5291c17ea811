/*
 * A process-wide publish/subscribe channel for Intents. publish() feeds a PublishSubject whose
 * stream backs a single LiveData. Each subscription adds a LiveData observer that passes on
 * intents whose action is in its list to the handler, and delivery happens on the main thread. A
 * Subscription only holds that observer, so that unsubscribe() can remove it.
 */
package net.bradalin.android.foundation.util;

import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.LiveDataReactiveStreams;
import androidx.lifecycle.Observer;

import io.reactivex.rxjava3.core.BackpressureStrategy;
import io.reactivex.rxjava3.subjects.PublishSubject;

public class EventBus {
    public static class Subscription {
        private Observer<Intent> observer;

        private Subscription(Observer<Intent> observer) {
            this.observer = observer;
        }
    }

    public interface EventHandler {
        void onNotification(Intent intent);
    }

    private static EventBus instance;

    PublishSubject<Intent> subject;

    LiveData<Intent> bus;

    private EventBus() {
        subject = PublishSubject.create();

        bus = LiveDataReactiveStreams.fromPublisher(subject.toFlowable(BackpressureStrategy.DROP));
    }

    /**
     * Created lazily under the class lock, so concurrent first calls share one instance.
     */
    synchronized static public EventBus getInstance() {
        if (instance == null) {
            instance = new EventBus();
        }

        return instance;
    }

    public Subscription subscribe(@Nullable LifecycleOwner owner, @NonNull final String[] actions, @NonNull final EventBus.EventHandler handler) {
        final Observer<Intent> observer = new Observer<Intent>() {
            @Override
            public void onChanged(@NonNull Intent intent) {
                String action = intent.getAction();
                for (String a : actions) {
                    // Intents without an action match nothing, and an action listed twice makes
                    // the handler run once for each repetition.
                    if (a.equals(action)) {
                        handler.onNotification(intent);
                    }
                }
            }
        };

        // With an owner, the observer follows that owner's lifecycle; without one it stays
        // registered until unsubscribe() is called. Either way this has to run on the main thread.
        if (owner != null) {
            bus.observe(owner, observer);
        } else {
            bus.observeForever(observer);
        }

        Subscription subscription = new Subscription(observer);

        return subscription;
    }

    public Subscription subscribe(@Nullable LifecycleOwner owner, @NonNull final String action, @NonNull final EventBus.EventHandler handler) {
        return this.subscribe(owner, new String[]{action}, handler);
    }

    public Subscription subscribe(@NonNull final String[] actions, @NonNull final EventBus.EventHandler handler) {
        return this.subscribe(null, actions, handler);
    }

    public Subscription subscribe(@NonNull final String action, @NonNull final EventBus.EventHandler handler) {
        return this.subscribe(null, action, handler);
    }

    public void unsubscribe(@NonNull final EventBus.Subscription subscription) {
        bus.removeObserver(subscription.observer);
    }

    /**
     * Can be called from any thread. Rapid publishes may merge so that only the latest reaches
     * observers, and an intent published while no observer is active is lost.
     */
    public void publish(@NonNull Intent intent) {
        subject.onNext(intent);
    }
}
