/*
 * ResultCallback that ignores both outcomes; handleAuthFailure passes it when resetting server
 * URLs before the app restarts.
 */
package com.calsanix.quavevia.ui.authentication;

import com.calsanix.quavevia.binding.ResultCallback;

class ServerUrlResetCallback implements ResultCallback {
    ServerUrlResetCallback(AuthenticationDeviceActivity activity) {
    }

    public void onSuccess() {
    }

    public void onError(Integer errorCode) {
    }
}
