/*
 * Outcome callback for provisioning; errors also carry the entered name for use in messages.
 */
package com.calsanix.quavevia.ui.add;

public interface ProvisionResultListener {
    void onSuccess();
    void onError(Integer errorCode, String userName);
}
