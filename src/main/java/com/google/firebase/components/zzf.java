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

/**
 * Maps each provided interface to a lazy provider. Every component's instance is created at most
 * once.
 */
public final class zzf extends zza {

    private final Map zzb = new HashMap<>();

    private final List zza;

    private final zzh zzc;

    public zzf(
            Executor executor, Iterable registrars, Component... components) {
        this.zzc = new zzh(executor);

        List discoveredComponents = new ArrayList<>();

        // The event bus is added first as a component providing Subscriber and Publisher, so other
        // components can depend on them.
        discoveredComponents.add(
                Component.of(zzc, zzh.class, Subscriber.class, Publisher.class));

        for (ComponentRegistrar registrar : (Iterable<ComponentRegistrar>) registrars) {
            discoveredComponents.addAll(registrar.getComponents());
        }

        // Explicitly passed components come after those from registrars.
        Collections.addAll(discoveredComponents, components);

        this.zza =
                Collections.unmodifiableList(
                        Component$1.zza(discoveredComponents));

        for (Component component : (List<Component>) this.zza) {
            zza(component);
        }

        // Dependencies are checked only after every provider is registered, so component order
        // does not affect this check.
        zza();
    }

    /** Throws if a required dependency of any component has no provider. */
    private void zza() {
        for (Component component : (List<Component>) zza) {
            for (Dependency dependency : (Set<Dependency>) component.zzb()) {
                if (dependency.zzb() && !zzb.containsKey(dependency.zza())) {
                    throw new MissingDependencyException(
                            String.format(
                                    "Unsatisfied dependency for component %s: %s",
                                    component, dependency.zza()));
                }
            }
        }
    }

    /** Registers one shared lazy provider for every interface the component provides. */
    private void zza(Component component) {
        zzj provider =
                new zzj(component.zzc(), new zzl(component, this));
        for (Class require : (Set<Class>) component.zza()) {
            // If two components provide the same interface, the later one overwrites the earlier
            // mapping.
            zzb.put(require, provider);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public final Provider getProvider(Class cls) {
        Preconditions.checkNotNull(cls, "Null interface requested.");
        // Returns null for an interface no component provides.
        return (Provider) zzb.get(cls);
    }

    /**
     * Instances are created before queued events are drained. Events published during construction
     * are therefore delivered only once startup is finished.
     */
    public final void zza(boolean eagerDefault) {
        for (Component component : (List<Component>) zza) {
            if (component.zze() || (component.zzf() && eagerDefault)) {
                get((Class) component.zza().iterator().next());
            }
        }
        zzc.zza();
    }
}
