/*
 * Stand-in for Firebase's component runtime (no Firebase artifact is served): the types that the
 * project's own src/main/java/com/google/firebase/components files are built on.
 */
package com.google.firebase.components;

import com.google.firebase.inject.Provider;

/** The container a component's factory sees: only the dependencies the component declares. */
final class RestrictedComponentContainer extends AbstractComponentContainer {
    private final Component component;
    private final ComponentContainer container;

    RestrictedComponentContainer(Component component, ComponentContainer container) {
        this.component = component;
        this.container = container;
    }

    @Override
    public Provider getProvider(Class type) {
        for (Object dependency : component.getDependencies())
            if (((Dependency) dependency).getInterface() == type)
                return container.getProvider(type);
        throw new IllegalArgumentException(component + " does not depend on " + type.getName());
    }
}
