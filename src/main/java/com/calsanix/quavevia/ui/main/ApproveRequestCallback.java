/*
 * Handles the result of sending an approval after device authentication. On success and on error
 * alike, it sets the activity's approved flag, closes the processing dialog, shows a result status
 * dialog under the approve-success or approve-failed tag, and asks the view model to request
 * approval for the same request id. The id comes from the RequestInfo captured when approval
 * began, not from the live data at callback time.
 */
package com.calsanix.quavevia.ui.main;

import android.arch.lifecycle.Helpers;

import com.quavevia.module.authentication.RequestInfo;
import com.calsanix.quavevia.binding.ResultCallback;
import com.calsanix.quavevia.approval.dialog.StatusDialogFragment;
import com.calsanix.quavevia.util.ApprovalConstants;

class ApproveRequestCallback implements ResultCallback {
    final StatusDialogFragment statusDialogFragment;
    final MainActivity activity;
    final RequestInfo requestInfo;

    ApproveRequestCallback(MainActivity activity, StatusDialogFragment statusDialogFragment, RequestInfo requestInfo) {
        this.activity = activity;
        this.statusDialogFragment = statusDialogFragment;
        this.requestInfo = requestInfo;
    }

    @Override
    public void onError(Integer error) {
        activity.approved = true;
        activity.authenticationViewModel.requestApproval(requestInfo.getRequestId());
        statusDialogFragment.dismiss();
        // The numeric error becomes readable text through Helpers.getErrorMessage; the Integer is
        // unboxed first, so a null error throws here.
        StatusDialogFragment.newInstance(Helpers.getErrorMessage(error.intValue(), activity),
                6)
                .show(activity.getSupportFragmentManager(), ApprovalConstants.approveFailedTag);
    }

    @Override
    public void onSuccess() {
        activity.approved = true;

        statusDialogFragment.dismiss();
        StatusDialogFragment.newInstance(null, 5)
                .show(activity.getSupportFragmentManager(), ApprovalConstants.approveSuccessTag);
        activity.authenticationViewModel.requestApproval(requestInfo.getRequestId());
    }
}
