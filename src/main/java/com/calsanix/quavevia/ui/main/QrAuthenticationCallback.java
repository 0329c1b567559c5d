/*
 * Handles the answer to a QR authentication request sent after a scan. On success with no network,
 * it copies the QR challenge of the current request into the account's generator and replaces that
 * row in the adapter. With network, it opens the approval dialog instead. Error 1001 brings up an
 * update prompt handled by UpdateDialogListener; any other error is shown as a toast with its
 * message.
 */
package com.calsanix.quavevia.ui.main;

import android.arch.lifecycle.Helpers;

import com.quavevia.module.authentication.RequestInfo;
import com.calsanix.quavevia.R;
import com.calsanix.quavevia.binding.ResultCallback;
import com.calsanix.quavevia.otp.model.OtpGenerator;
import com.calsanix.quavevia.util.DialogHelper;

class QrAuthenticationCallback implements ResultCallback {
    final MainActivity activity;
    final OtpGenerator otpGenerator;
    final int position;

    QrAuthenticationCallback(MainActivity activity, OtpGenerator otpGenerator, int position) {
        this.activity = activity;
        this.otpGenerator = otpGenerator;
        this.position = position;
    }

    @Override
    public void onError(Integer error) {
        // error is unboxed for this comparison, so a null error throws.
        if (error == 1001) {
            Helpers.showDialog(1, activity, null,activity.getResources().getString(R.string.msg_no_uptodate_app), activity.getResources().getString(android.R.string.ok),
                    activity.getResources().getString(android.R.string.cancel),
                    new UpdateDialogListener(this));
        } else {
            DialogHelper.showToast(activity, Helpers.getErrorMessage(error.intValue(), activity),
                    DialogHelper.DEFAULT_TYPE, -1);
        }
    }

    @Override
    public void onSuccess() {
        if (!Helpers.isNetworkAvailable(activity)) {
            otpGenerator.setChallenge(((RequestInfo) activity.authenticationViewModel.getRequestLiveData().getValue())
                    .getQrchallenge());
            activity.accountAdapter.replaceItem(position, otpGenerator);
        } else {
            activity.showAuthenticationDialog();
        }
    }
}
