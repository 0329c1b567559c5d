/*
 * Stand-in for Firebase's component runtime (no Firebase artifact is served): the types that the
 * project's own src/main/java/com/google/firebase/components files are built on.
 */
package com.google.firebase.components;

/** A component's need for another interface, required or optional. */
public final class Dependency {
    private final Class type;
    private final boolean required;

    public Dependency(Class type, boolean required) {
        this.type = type;
        this.required = required;
    }

    final Class getInterface() {
        return type;
    }

    final boolean isRequired() {
        return required;
    }

    @Override
    public String toString() {
        return type.getName() + (required ? " (required)" : " (optional)");
    }
}
