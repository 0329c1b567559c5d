package com.google.firebase.components;

import com.google.android.gms.common.internal.Preconditions;
import com.google.firebase.events.Event;
import com.google.firebase.events.EventHandler;
import com.google.firebase.events.Publisher;
import com.google.firebase.events.Subscriber;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

/**
 * Events published before enablePublishingAndFlushPending() are queued. Afterwards each is dispatched straight to its handlers
 * on their executors.
 */
class EventBus implements Publisher, Subscriber {

    private final Map handlerMap =
            new HashMap<>();

    /**
     * A non-null queue means startup is not over. It becomes null once drained and is never
     * recreated.
     */
    private Queue pendingEvents = new ArrayDeque<>();

    private final Executor defaultExecutor;

    EventBus(Executor defaultExecutor) {
        this.defaultExecutor = defaultExecutor;
    }

    /**
     * Gets the handler/executor entries subscribed to the type of the given event.
     */
    private synchronized Set getHandlers(Event event) {
        // Returns the live entry set of a ConcurrentHashMap. Its weakly consistent iterator lets
        // publish loop outside the lock while subscriptions change.
        Map handlers = (Map) handlerMap.get(event.getType());
        if (handlers == null) {
            return Collections.emptySet();
        } else {
            return handlers.entrySet();
        }
    }

    /** Delivers the event to the handler of the given subscription entry. */
    static void deliver(Map.Entry entry, Event event) {
        ((EventHandler) entry.getKey()).handle(event);
    }

    @Override
    public void publish(Event event) {
        Preconditions.checkNotNull(event);
        // Only the queue check holds the lock. Dispatch runs outside it.
        synchronized (this) {
            // While the pending events queue is not null, events are queued until it is drained.
            if (pendingEvents != null) {
                pendingEvents.add(event);
                return;
            }
        }

        // If there isn't a queue, then we're good to just pass through the event to subscribers.
        for (Map.Entry entry : (Set<Map.Entry>) getHandlers(event)) {
            Executor executor = (Executor) entry.getValue();

            // Dispatch the event on the executor that the handler was subscribed with.
            executor.execute(EventDelivery.of(entry, event));
        }
    }

    @Override
    public void subscribe(Class type, EventHandler handler) {
        // Uses the executor passed to the constructor.
        subscribe(type, defaultExecutor, handler);
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized void subscribe(
            Class type, Executor executor, EventHandler handler) {
        Preconditions.checkNotNull(type);
        Preconditions.checkNotNull(handler);
        Preconditions.checkNotNull(executor);
        // The per-type map is created on the first subscribe. Subscribing the same handler again
        // replaces its executor.
        if (!handlerMap.containsKey(type)) {
            handlerMap.put(type, new ConcurrentHashMap<>());
        }
        ((ConcurrentHashMap) handlerMap.get(type)).put(handler, executor);
    }

    @Override
    public synchronized void unsubscribe(Class type, EventHandler handler) {
        Preconditions.checkNotNull(type);
        Preconditions.checkNotNull(handler);
        if (!handlerMap.containsKey(type)) {
            // Doesn't have that event type at all.
            return;
        }

        ConcurrentHashMap handlers = (ConcurrentHashMap) handlerMap.get(type);
        handlers.remove(handler);

        // clean up the handler if it's now empty.
        if (handlers.isEmpty()) {
            // Dropping the empty map makes lookups for this type return the empty set.
            handlerMap.remove(type);
        }
    }

    /**
     * Drains the queue of pending events, and publishes them to registered subscribers.
     *
     * After the pending queue is drained, it is set to null, which forces future events being
     * immediately delivered.
     */
    final void enablePublishingAndFlushPending() {
        // A second call finds no queue and does nothing.
        Queue oldEvents = null;

        synchronized (this) {
            // Take the pending queue and clear it, so a later call doesn't revisit the pending events.
            if (pendingEvents != null) {
                oldEvents = pendingEvents;
                pendingEvents = null;
            }
        }
        // If the queue had any events, let's dispatch them.
        if (oldEvents != null) {
            for (Event event : (Queue<Event>) oldEvents) {
                // The queue is already null, so publish dispatches these instead of re-queueing
                // them. Events published by handlers meanwhile also go straight through.
                publish(event);
            }
        }
    }
}
