/*
 * Stand-in for Firebase's component runtime (no Firebase artifact is served): the types that the
 * project's own src/main/java/com/google/firebase/components files are built on.
 */
package com.google.firebase.components;

import com.google.firebase.inject.Provider;

final class FactoryProvider {
    private FactoryProvider() {
    }

    /** A provider that makes the instance with the factory when first asked. */
    static Provider of(final ComponentFactory factory, final ComponentContainer container) {
        return () -> Lazy.create(factory, container);
    }
}
