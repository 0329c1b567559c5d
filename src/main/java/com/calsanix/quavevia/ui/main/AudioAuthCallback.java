/*
 * Handles the result of an authentication step started from the main screen, and closes its
 * progress dialog in both cases. On success it picks the next dialog from the current request's
 * authentication method. On error it asks for approval again with the same token and shows the
 * matching error text in a snackbar.
 */
package com.calsanix.quavevia.ui.main;

import android.arch.lifecycle.Helpers;
import android.graphics.Color;
import android.support.design.widget.Snackbar;

import com.quavevia.module.authentication.AuthenticationMethod;
import com.quavevia.module.authentication.RequestInfo;
import com.calsanix.quavevia.approval.dialog.StatusDialogFragment;
import com.calsanix.quavevia.binding.ResultCallback;

class AudioAuthCallback implements ResultCallback {
    final StatusDialogFragment dialog;
    final MainActivity activity;
    final String token;

    @Override
    public void onSuccess() {
        dialog.dismiss();
        RequestInfo info = (RequestInfo) activity.authenticationViewModel.getRequestLiveData().getValue();
        // Audio-pass requests mark the screen approved, then show either the idle dialog or the
        // audio PIN prompt depending on flagU. Every other method goes straight to the
        // authentication dialog.
        if (info.getAuthenticationMethod() == AuthenticationMethod.AUDIO_PASS) {
            activity.approved = true;
            if (!activity.flagU) {
                activity.idleDialog.show();
            } else {
                activity.showAudioPinDialog();
            }
        } else {
            activity.showAuthenticationDialog();
        }
    }

    @Override
    public void onError(Integer code) {
        dialog.dismiss();
        activity.authenticationViewModel.requestApproval(token);
        String message = String.format(Helpers.getErrorMessage(code.intValue(), activity));
        Snackbar snackbar = Snackbar.make(activity.rootLayout, message, 0);
        snackbar.setActionTextColor(Color.YELLOW);
        snackbar.show();
    }

    AudioAuthCallback(MainActivity activity, StatusDialogFragment dialog, String token) {
        this.activity = activity;
        this.dialog = dialog;
        this.token = token;
    }
}
