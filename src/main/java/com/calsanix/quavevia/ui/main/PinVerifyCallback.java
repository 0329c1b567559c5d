/*
 * Receives the result of the certificate sync started from the audio PIN dialog. The progress
 * dialog closes in both cases; success moves on to the authentication dialog, and an error shows
 * nothing further.
 */
package com.calsanix.quavevia.ui.main;

import com.calsanix.quavevia.approval.dialog.StatusDialogFragment;
import com.calsanix.quavevia.binding.ResultCallback;

class PinVerifyCallback implements ResultCallback {
    final StatusDialogFragment progressDialog;
    final AudioPinClickListener audioPinListener;

    @Override
    public void onSuccess() {
        progressDialog.dismiss();
        audioPinListener.activity.showAuthenticationDialog();
    }

    @Override
    public void onError(Integer code) {
        progressDialog.dismiss();
    }

    PinVerifyCallback(AudioPinClickListener audioPinListener, StatusDialogFragment progressDialog) {
        this.audioPinListener = audioPinListener;
        this.progressDialog = progressDialog;
    }
}
