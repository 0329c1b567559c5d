/*
 * Stand-in for Firebase's component runtime (no Firebase artifact is served): the types that the
 * project's own com/google/firebase/components/zz*.java files are built on.
 */
package com.google.firebase.components;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class Component$1 {
    private Component$1() {
    }

    /**
     * Orders the components so that each comes after those it depends on; a cycle is refused.
     */
    static List zza(List components) {
        Map<Class, zzg> providers = new HashMap<>();
        List<zzg> nodes = new ArrayList<>();
        for (Object component : components) {
            zzg node = new zzg((Component) component);
            nodes.add(node);
            for (Object type : ((Component) component).zza())
                providers.put((Class) type, node);
        }
        for (zzg node : nodes) {
            for (Object dependency : node.zzb().zzb()) {
                zzg provider = providers.get(((Dependency) dependency).zza());
                if (provider != null) {
                    provider.zza(node);
                    node.zzb(provider);
                }
            }
        }
        Deque<zzg> ready = new ArrayDeque<>();
        for (zzg node : nodes)
            if (node.zzc())
                ready.add(node);
        List ordered = new ArrayList();
        while (!ready.isEmpty()) {
            zzg node = ready.poll();
            ordered.add(node.zzb());
            for (Object child : node.zza()) {
                ((zzg) child).zzc(node);
                if (((zzg) child).zzc())
                    ready.add((zzg) child);
            }
        }
        if (ordered.size() != components.size())
            throw new IllegalArgumentException("Dependency cycle among " + components);
        return ordered;
    }
}
