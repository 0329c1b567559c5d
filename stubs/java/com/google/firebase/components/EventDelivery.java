/*
 * Stand-in for Firebase's component runtime (no Firebase artifact is served): the types that the
 * project's own src/main/java/com/google/firebase/components files are built on.
 */
package com.google.firebase.components;

import com.google.firebase.events.Event;

import java.util.Map;

final class EventDelivery {
    private EventDelivery() {
    }

    /** The delivery of one event to one subscribed handler. */
    static Runnable of(final Map.Entry entry, final Event event) {
        return () -> EventBus.deliver(entry, event);
    }
}
