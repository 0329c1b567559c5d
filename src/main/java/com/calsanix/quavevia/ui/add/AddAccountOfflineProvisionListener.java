/*
 * Reports the result of offline provisioning, reaching the activity and the fragment manager
 * through the confirm listener that created it. Both outcomes first dismiss the progress dialog.
 * An error then shows a failure dialog. Success shows a success dialog and schedules a finish task
 * that, after FINISH_DELAY_MS, goes to the main screen and closes the activity.
 */
package com.calsanix.quavevia.ui.add;

import android.arch.lifecycle.Helpers;

import com.calsanix.quavevia.R;
import com.calsanix.quavevia.approval.dialog.StatusDialogFragment;
import com.calsanix.quavevia.util.ApprovalConstants;

import java.util.Timer;

class AddAccountOfflineProvisionListener implements ProvisionResultListener {
    final StatusDialogFragment progressDialog;
    final AddAccountOfflineConfirmListener outer;

    AddAccountOfflineProvisionListener(AddAccountOfflineConfirmListener outer, StatusDialogFragment progressDialog) {
        this.outer = outer;
        this.progressDialog = progressDialog;
    }

    @Override
    public void onError(Integer errorCode, String userName) {
        progressDialog.dismiss();
        String msg;
        // A duplicate name error puts the entered name into its message; every other code is
        // mapped by Helpers.getErrorMessage.
        if (errorCode == ApprovalConstants.ERR_DUPLICATE_NAME) {
            // The string resource is used as a format pattern, with the entered name as its
            // argument.
            msg = String.format(outer.activity.getString(R.string.ERR_DUPLICATE_NAME_OTP), userName);
        } else {
            msg = Helpers.getErrorMessage(errorCode.intValue(), outer.activity);
        }
        StatusDialogFragment failureFragment = StatusDialogFragment.newFailureInstance(msg);
        failureFragment.show(outer.fragmentManager, ApprovalConstants.provisioningFailedTag);
    }

    @Override
    public void onSuccess() {
        progressDialog.dismiss();
        StatusDialogFragment successFragment = StatusDialogFragment.newSuccessInstance();
        successFragment.show(outer.fragmentManager, ApprovalConstants.provisioningSuccessTag);
        // Each success creates its own Timer, and the finish task runs on that Timer's thread.
        Timer timer = new Timer();
        timer.schedule (new AddAccountOfflineFinishTask(this), ApprovalConstants.FINISH_DELAY_MS.intValue());
    }

}
