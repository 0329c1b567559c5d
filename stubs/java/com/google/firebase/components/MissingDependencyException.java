/*
 * Stand-in for Firebase's component runtime (no Firebase artifact is served): the types that the
 * project's own com/google/firebase/components/zz*.java files are built on.
 */
package com.google.firebase.components;

public class MissingDependencyException extends RuntimeException {
    public MissingDependencyException(String message) {
        super(message);
    }
}
