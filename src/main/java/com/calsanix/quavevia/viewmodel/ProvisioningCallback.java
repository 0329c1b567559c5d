/*
 * Adapts a ResultCallback to the view held by a CreateOfflineAccountCallback; success is forwarded
 * unchanged and each error code is passed with an empty second argument.
 */
package com.calsanix.quavevia.viewmodel;

import com.calsanix.quavevia.binding.ResultCallback;

class ProvisioningCallback implements ResultCallback {
    final CreateOfflineAccountCallback provisioningCallback;

    ProvisioningCallback(CreateOfflineAccountCallback provisioningCallback) {
        this.provisioningCallback = provisioningCallback;
    }

    @Override
    public void onError(Integer errorCode) {
        provisioningCallback.view.onError(errorCode,"");
    }

    @Override
    public void onSuccess() {
        provisioningCallback.view.onSuccess();
    }
}
