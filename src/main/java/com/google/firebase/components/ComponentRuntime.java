/*
 * Builds a dependency container. The constructor gathers components, registers one lazily created
 * provider per provided interface, and then fails if any required dependency has no provider.
 * getProvider hands out those shared providers and returns null for an unknown interface.
 * initializeEagerComponents creates the eager components and only afterwards lets the event bus
 * deliver events.
 */
package com.google.firebase.components;

import com.google.android.gms.common.internal.Preconditions;
import com.google.firebase.events.Publisher;
import com.google.firebase.events.Subscriber;
import com.google.firebase.inject.Provider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

public final class ComponentRuntime extends AbstractComponentContainer {

    private final Map providers = new HashMap<>();

    private final List components;

    private final EventBus eventBus;

    public ComponentRuntime(
            Executor executor, Iterable registrars, Component... components) {
        this.eventBus = new EventBus(executor);

        List discoveredComponents = new ArrayList<>();

        // The event bus is registered as a component so that others can depend on Subscriber or
        // Publisher.
        discoveredComponents.add(
                Component.of(eventBus, EventBus.class, Subscriber.class, Publisher.class));

        for (ComponentRegistrar registrar : (Iterable<ComponentRegistrar>) registrars) {
            discoveredComponents.addAll(registrar.getComponents());
        }

        Collections.addAll(discoveredComponents, components);

        this.components =
                Collections.unmodifiableList(
                        CycleDetector.detect(discoveredComponents));

        for (Component component : (List<Component>) this.components) {
            register(component);
        }

        // Validation runs only after every component is registered, so a dependency on a component
        // listed later still counts.
        validateDependencies();
    }

    /** Throws if a required dependency of any component has no provider. */
    private void validateDependencies() {
        for (Component component : (List<Component>) components) {
            for (Dependency dependency : (Set<Dependency>) component.getDependencies()) {
                if (dependency.isRequired() && !providers.containsKey(dependency.getInterface())) {
                    throw new MissingDependencyException(
                            String.format(
                                    "Unsatisfied dependency for component %s: %s",
                                    component, dependency.getInterface()));
                }
            }
        }
    }

    /** Registers one shared lazy provider for every interface the component provides. */
    private void register(Component component) {
        Lazy provider =
                new Lazy(component.getFactory(), new RestrictedComponentContainer(component, this));
        // If two components provide the same interface, the one registered later replaces the
        // earlier map entry.
        for (Class require : (Set<Class>) component.getProvidedInterfaces()) {
            providers.put(require, provider);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public final Provider getProvider(Class cls) {
        Preconditions.checkNotNull(cls, "Null interface requested.");
        return (Provider) providers.get(cls);
    }

    public final void initializeEagerComponents(boolean eagerDefault) {
        for (Component component : (List<Component>) components) {
            // For example, a component that is eager only in the default app is created when
            // eagerDefault is true, while an always-eager one is created either way, through its
            // first provided interface.
            if (component.isAlwaysEager() || (component.isEagerInDefaultApp() && eagerDefault)) {
                get((Class) component.getProvidedInterfaces().iterator().next());
            }
        }
        // Events published while eager components were being created stay queued until this call.
        eventBus.enablePublishingAndFlushPending();
    }
}
