/*
 * Stand-in for Firebase's component runtime (no Firebase artifact is served): the types that the
 * project's own src/main/java/com/google/firebase/components files are built on.
 */
package com.google.firebase.components;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

/** One component: the interfaces it provides, what it depends on, and the factory that makes it. */
public final class Component {
    private final Set provided;
    private final Set dependencies;
    private final ComponentFactory factory;
    private final boolean eager;

    private Component(Set provided, Set dependencies, ComponentFactory factory, boolean eager) {
        this.provided = Collections.unmodifiableSet(provided);
        this.dependencies = Collections.unmodifiableSet(dependencies);
        this.factory = factory;
        this.eager = eager;
    }

    /** A component that is the given, already made instance. */
    public static Component of(final Object instance, Class primary, Class... others) {
        Set provided = new LinkedHashSet();
        provided.add(primary);
        provided.addAll(Arrays.asList(others));
        return new Component(provided, new HashSet(), container -> instance, false);
    }

    final Set getProvidedInterfaces() {
        return provided;
    }

    final Set getDependencies() {
        return dependencies;
    }

    final ComponentFactory getFactory() {
        return factory;
    }

    final boolean isAlwaysEager() {
        return eager;
    }

    final boolean isEagerInDefaultApp() {
        return false;
    }

    @Override
    public String toString() {
        return "Component" + provided;
    }
}
