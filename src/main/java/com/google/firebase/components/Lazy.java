/*
 * A provider that builds its value on the first get and holds it from then on; double-checked
 * locking ensures concurrent callers build it only once.
 */
package com.google.firebase.components;

import com.google.firebase.inject.Provider;

final class Lazy implements Provider {
    /**
     * A private sentinel, so a factory that returns null is still cached instead of being called
     * again.
     */
    private static final Object UNINITIALIZED = new Object();

    private volatile Object instance = UNINITIALIZED;

    private volatile Provider provider;

    Lazy(ComponentFactory factory, ComponentContainer container) {
        this.provider = FactoryProvider.of(factory, container);
    }

    /** Creates the component instance with the given factory. */
    static Object create(ComponentFactory factory, ComponentContainer container) {
        return factory.create(container);
    }

    @Override
    @SuppressWarnings("unchecked")
    public final Object get() {
        Object result = instance;

        if (result == UNINITIALIZED) {
            synchronized (this) {
                result = instance;
                if (result == UNINITIALIZED) {
                    instance = provider.get();
                    result = instance;
                    // Dropping the provider releases the factory and container once the value
                    // exists.
                    provider = null;
                }
            }
        }

        return result;
    }
}
