/*
 * Reports the end of QR provisioning to the user. Both outcomes begin by dismissing the progress
 * dialog opened in onActivityResult, then show a status dialog through the stored fragment
 * manager. An error shows a failure dialog with the message mapped from the error code, and
 * success shows a success dialog. After success, a Timer waits FINISH_DELAY_MS and its task moves
 * the activity to the main screen, keeping the success dialog in view until then.
 */
package com.calsanix.quavevia.ui.add;

import android.arch.lifecycle.Helpers;
import android.support.v4.app.FragmentManager;

import java.util.Timer;

import com.calsanix.quavevia.approval.dialog.StatusDialogFragment;
import com.calsanix.quavevia.binding.ResultCallback;
import com.calsanix.quavevia.util.ApprovalConstants;

class AddAccountByQrProvisionCallback implements ResultCallback {
    final StatusDialogFragment progressDialog;
    final FragmentManager fragmentManager;
    final AddAccountByQrActivity activity;

    AddAccountByQrProvisionCallback(AddAccountByQrActivity activity, StatusDialogFragment progressDialog, FragmentManager fragmentManager) {
        this.activity = activity;
        this.progressDialog = progressDialog;
        this.fragmentManager = fragmentManager;
    }

    @Override
    public void onError(Integer errorCode) {
        progressDialog.dismiss();
        final StatusDialogFragment failureFragment = StatusDialogFragment.newFailureInstance(Helpers.getErrorMessage(errorCode.intValue(), activity));
        failureFragment.show(fragmentManager, ApprovalConstants.provisioningFailedTag);
    }

    @Override
    public void onSuccess() {
        progressDialog.dismiss();
        StatusDialogFragment successFragment = StatusDialogFragment.newSuccessInstance();
        successFragment.show(fragmentManager, ApprovalConstants.provisioningSuccessTag);

        Timer timer = new Timer();
        timer.schedule (new AddAccountByQrFinishTask(this), ApprovalConstants.FINISH_DELAY_MS.intValue());
    }
}
