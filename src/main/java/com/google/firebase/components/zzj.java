package com.google.firebase.components;

import com.google.firebase.inject.Provider;

final class zzj implements Provider {
    /**
     * A private sentinel marks "not yet created", so a null result is cached like any other.
     */
    private static final Object zza = new Object();

    private volatile Object zzb = zza;

    private volatile Provider zzc;

    zzj(ComponentFactory factory, ComponentContainer container) {
        this.zzc = zzk.zza(factory, container);
    }

    /** Creates the component instance with the given factory. */
    static Object access$3700(ComponentFactory factory, ComponentContainer container) {
        return factory.create(container);
    }

    @Override
    @SuppressWarnings("unchecked")
    public final Object get() {
        Object result = zzb;

        // This is double-checked locking. The volatile fields publish the instance to other
        // threads, and the factory runs at most once.
        if (result == zza) {
            synchronized (this) {
                result = zzb;
                if (result == zza) {
                    zzb = zzc.get();
                    result = zzb;
                    // The factory provider is released once the instance exists. The second check
                    // keeps it from being used after that.
                    zzc = null;
                }
            }
        }

        return result;
    }
}
