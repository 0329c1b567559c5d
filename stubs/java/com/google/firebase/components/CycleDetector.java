/*
 * Stand-in for Firebase's component runtime (no Firebase artifact is served): the types that the
 * project's own src/main/java/com/google/firebase/components files are built on.
 */
package com.google.firebase.components;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class CycleDetector {
    private CycleDetector() {
    }

    /**
     * Orders the components so that each comes after those it depends on; a cycle is refused.
     */
    static List detect(List components) {
        Map<Class, ComponentNode> providers = new HashMap<>();
        List<ComponentNode> nodes = new ArrayList<>();
        for (Object component : components) {
            ComponentNode node = new ComponentNode((Component) component);
            nodes.add(node);
            // A later component that provides the same interface replaces the earlier one here,
            // whereas Firebase refuses it with an IllegalArgumentException.
            for (Object type : ((Component) component).getProvidedInterfaces())
                providers.put((Class) type, node);
        }
        for (ComponentNode node : nodes) {
            for (Object dependency : node.getComponent().getDependencies()) {
                ComponentNode provider = providers.get(((Dependency) dependency).getInterface());
                if (provider != null) {
                    provider.addDependent(node);
                    node.addDependency(provider);
                }
            }
        }
        Deque<ComponentNode> ready = new ArrayDeque<>();
        for (ComponentNode node : nodes)
            if (node.isRoot())
                ready.add(node);
        List ordered = new ArrayList();
        while (!ready.isEmpty()) {
            ComponentNode node = ready.poll();
            ordered.add(node.getComponent());
            for (Object child : node.getDependents()) {
                ((ComponentNode) child).removeDependency(node);
                if (((ComponentNode) child).isRoot())
                    ready.add((ComponentNode) child);
            }
        }
        // Firebase throws its own DependencyCycleException here; this stub throws an
        // IllegalArgumentException instead.
        if (ordered.size() != components.size())
            throw new IllegalArgumentException("Dependency cycle among " + components);
        return ordered;
    }
}
