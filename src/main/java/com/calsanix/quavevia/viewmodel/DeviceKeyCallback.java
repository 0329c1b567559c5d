/*
 * Wraps the caller's ResultCallback for ConfigurationViewModel.saveAuthentication, so the given
 * authentication becomes the application's active one only once the accounts were saved under it.
 */
package com.calsanix.quavevia.viewmodel;

import com.quavevia.module.device.DeviceAuthentication;
import com.calsanix.quavevia.component.AuthenticationModule;
import com.calsanix.quavevia.binding.ResultCallback;
import com.calsanix.quavevia.util.ApprovalConstants;

class DeviceKeyCallback implements ResultCallback {
    final ConfigurationViewModel viewModel;
    final DeviceAuthentication authentication;
    final ResultCallback callback;

    DeviceKeyCallback(ConfigurationViewModel viewModel, DeviceAuthentication authentication, ResultCallback callback) {
        this.viewModel = viewModel;
        this.authentication = authentication;
        this.callback = callback;
    }

    @Override
    public void onError (Integer errorCode) {
        // The original error code is dropped; the caller only ever receives ERR_GENERIC.
        callback.onError(ApprovalConstants.ERR_GENERIC);
    }

    @Override
    public void onSuccess() {
        // Installed before callback.onSuccess, so the caller observes the new module.
        viewModel.quaveviaComponent.setAuthenticationModule(new AuthenticationModule(authentication));

        callback.onSuccess();
    }
}
