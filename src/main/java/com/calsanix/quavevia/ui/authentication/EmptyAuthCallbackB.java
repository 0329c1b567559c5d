package com.calsanix.quavevia.ui.authentication;

import com.calsanix.quavevia.binding.ResultCallback;

/**
 * Ignores the result of saving the try counter after a failed attempt.
 */
class EmptyAuthCallbackB implements ResultCallback {
    EmptyAuthCallbackB(AuthenticationDeviceActivity activity) {
    }

    public void onSuccess() {
    }

    public void onError2(Integer errorCode) {
    }
}
