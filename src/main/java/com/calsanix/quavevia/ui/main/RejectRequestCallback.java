/*
 * Handles the outcome of rejecting a pending request. Both outcomes close the processing dialog
 * and show a status dialog: code 3 with the error message under the reject-failed tag, or code 4
 * under the reject-success tag. Both then ask the view model to request approval for the id of the
 * RequestInfo captured when rejection began. Unlike the approve path, it leaves the activity's
 * approved flag alone.
 */
package com.calsanix.quavevia.ui.main;

import android.arch.lifecycle.Helpers;

import com.quavevia.module.authentication.RequestInfo;
import com.calsanix.quavevia.binding.ResultCallback;
import com.calsanix.quavevia.approval.dialog.StatusDialogFragment;
import com.calsanix.quavevia.util.ApprovalConstants;

class RejectRequestCallback implements ResultCallback {
    final MainActivity activity;
    final RequestInfo requestInfo;

    RejectRequestCallback(MainActivity activity, StatusDialogFragment statusDialogFragment, RequestInfo requestInfo) {
        this.activity = activity;
        this.statusDialogFragment = statusDialogFragment;
        this.requestInfo = requestInfo;
    }
    final StatusDialogFragment statusDialogFragment;
    @Override
    public void onError(Integer error) {
        statusDialogFragment.dismiss();

        StatusDialogFragment.newInstance(Helpers.getErrorMessage(error.intValue(), activity),
                3)
                .show(activity.getSupportFragmentManager(), ApprovalConstants.rejectFailedTag);
        activity.authenticationViewModel.requestApproval(requestInfo.getRequestId());
    }

    @Override
    public void onSuccess() {
        statusDialogFragment.dismiss();
        StatusDialogFragment.newInstance(null, 4)
                .show(activity.getSupportFragmentManager(), ApprovalConstants.rejectSuccessTag);
        activity.authenticationViewModel.requestApproval(requestInfo.getRequestId());
    }
}
