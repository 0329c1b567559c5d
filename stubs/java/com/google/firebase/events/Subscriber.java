/*
 * Stand-in for Firebase's component runtime (no Firebase artifact is served): the types that the
 * project's own src/main/java/com/google/firebase/components files are built on.
 */
package com.google.firebase.events;

import java.util.concurrent.Executor;

public interface Subscriber {
    void subscribe(Class type, EventHandler handler);

    void subscribe(Class type, Executor executor, EventHandler handler);

    void unsubscribe(Class type, EventHandler handler);
}
