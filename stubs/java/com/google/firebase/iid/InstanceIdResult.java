/*
 * Stand-in for Firebase's instance id result (no Firebase artifact is served).
 */
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getToken();
}
