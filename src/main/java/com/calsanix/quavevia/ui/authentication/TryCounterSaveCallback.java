/*
 * ResultCallback that ignores both outcomes; handleAuthFailure passes it when saving the try
 * counter so the screen stays open.
 */
package com.calsanix.quavevia.ui.authentication;

import com.calsanix.quavevia.binding.ResultCallback;

class TryCounterSaveCallback implements ResultCallback {
    TryCounterSaveCallback(AuthenticationDeviceActivity activity) {
    }

    public void onSuccess() {
    }

    public void onError(Integer errorCode) {
    }
}
