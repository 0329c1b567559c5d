package com.google.firebase.components;

import java.util.HashSet;
import java.util.Set;

final class zzg {

    /**
     * Child nodes added through zza(zzg). zzd() reports whether none exist.
     */
    private final Set zzb = new HashSet<>();

    /**
     * Parent nodes. zzc() turns true once all have been removed; sets collapse duplicate edges.
     */
    private final Set zzc = new HashSet<>();

    private final Component zza;

    zzg(Component component) {
        this.zza = component;
    }

    final Set zza() {
        return zzb;
    }

    final void zza(zzg childNode) {
        zzb.add(childNode);
    }

    final Component zzb() {
        return zza;
    }

    final void zzb(zzg parentNode) {
        zzc.add(parentNode);
    }

    final void zzc(zzg parentNode) {
        zzc.remove(parentNode);
    }

    final boolean zzc() {
        return zzc.isEmpty();
    }

    final boolean zzd() {
        return zzb.isEmpty();
    }
}
