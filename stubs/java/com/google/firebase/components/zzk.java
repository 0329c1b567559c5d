/*
 * Stand-in for Firebase's component runtime (no Firebase artifact is served): the types that the
 * project's own com/google/firebase/components/zz*.java files are built on.
 */
package com.google.firebase.components;

import com.google.firebase.inject.Provider;

final class zzk {
    private zzk() {
    }

    /** A provider that makes the instance with the factory when first asked. */
    static Provider zza(final ComponentFactory factory, final ComponentContainer container) {
        return () -> zzj.access$3700(factory, container);
    }
}
