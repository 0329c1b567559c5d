/*
 * Stand-in for Firebase's component runtime (no Firebase artifact is served): the types that the
 * project's own com/google/firebase/components/zz*.java files are built on.
 */
package com.google.firebase.components;

import com.google.firebase.events.Event;

import java.util.Map;

final class zzi {
    private zzi() {
    }

    /** The delivery of one event to one subscribed handler. */
    static Runnable zza(final Map.Entry entry, final Event event) {
        return () -> zzh.access$3700(entry, event);
    }
}
