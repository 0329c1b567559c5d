/*
 * Wraps the caller's ResultCallback for the save started by ConfigurationViewModel.setPin, so the
 * new PIN authentication becomes the application's active one only after accounts were saved under
 * it; failures reach the caller as ERR_GENERIC.
 */
package com.calsanix.quavevia.viewmodel;

import com.quavevia.module.device.PinAuthentication;
import com.calsanix.quavevia.component.AuthenticationModule;
import com.calsanix.quavevia.binding.ResultCallback;
import com.calsanix.quavevia.util.ApprovalConstants;

class PinCallback implements ResultCallback {
    final ConfigurationViewModel viewModel;
    final PinAuthentication authentication;
    final ResultCallback callback;

    PinCallback(ConfigurationViewModel viewModel, PinAuthentication authentication, ResultCallback callback) {
        this.viewModel = viewModel;
        this.authentication = authentication;
        this.callback = callback;
    }

    @Override
    public void onError(Integer errorCode) {
        callback.onError(ApprovalConstants.ERR_GENERIC);
    }

    @Override
    public void onSuccess() {
        // Installed before success is forwarded, so the caller sees the PIN already in force.
        viewModel.quaveviaComponent.setAuthenticationModule(new AuthenticationModule(authentication));

        callback.onSuccess();
    }
}
