/*
 * Stand-in for Firebase's component runtime (no Firebase artifact is served): the types that the
 * project's own src/main/java/com/google/firebase/components files are built on.
 */
package com.google.firebase.components;

import java.util.List;

public interface ComponentRegistrar {
    List getComponents();
}
