/*
 * Stand-in for Firebase's component runtime (no Firebase artifact is served): the types that the
 * project's own src/main/java/com/google/firebase/components files are built on.
 */
package com.google.firebase.events;

public class Event {
    private final Class type;
    private final Object payload;

    public Event(Class type, Object payload) {
        this.type = type;
        this.payload = payload;
    }

    public Class getType() {
        return type;
    }

    public Object getPayload() {
        return payload;
    }
}
