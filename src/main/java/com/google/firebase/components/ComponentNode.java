package com.google.firebase.components;

import java.util.HashSet;
import java.util.Set;

final class ComponentNode {

    /**
     * Child nodes added through addDependent. isLeaf() reports whether none exist.
     */
    private final Set dependents = new HashSet<>();

    /**
     * Parent nodes. isRoot() turns true once all have been removed; sets collapse duplicate edges.
     */
    private final Set dependencies = new HashSet<>();

    private final Component component;

    ComponentNode(Component component) {
        this.component = component;
    }

    final Set getDependents() {
        return dependents;
    }

    final void addDependent(ComponentNode childNode) {
        dependents.add(childNode);
    }

    final Component getComponent() {
        return component;
    }

    final void addDependency(ComponentNode parentNode) {
        dependencies.add(parentNode);
    }

    final void removeDependency(ComponentNode parentNode) {
        dependencies.remove(parentNode);
    }

    final boolean isRoot() {
        return dependencies.isEmpty();
    }

    final boolean isLeaf() {
        return dependents.isEmpty();
    }
}
