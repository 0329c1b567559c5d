/*
 * Handles the approve button of the approval dialog. For AUDIO_PASS requests it requires a
 * certificate chosen in the spinner and passes that TokenObject to the dialog's view model before
 * approving. Other methods approve at once. Approving calls the dialog's callback, then dismisses
 * the dialog.
 */
package com.calsanix.quavevia.approval.dialog;

import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.quavevia.module.authentication.AuthenticationMethod;
import com.quavevia.module.authentication.RequestInfo;
import com.calsanix.quavevia.R;
import com.calsanix.quavevia.approval.session.TokenObject;
import com.calsanix.quavevia.util.DialogHelper;

class ApproveClickListener implements View.OnClickListener {

    /**
     * Gives access to the callback, view model and window of the dialog that created this
     * listener.
     */
    final ApprovalRequestDialog dialog;
    final RequestInfo requestInfo;
    final Spinner certificateSpinner;

    ApproveClickListener(ApprovalRequestDialog approvalRequestDialog, RequestInfo requestInfo, Spinner certificateSpinner)
    {
        dialog = approvalRequestDialog;
        this.requestInfo = requestInfo;
        this.certificateSpinner = certificateSpinner;
    }

    @Override
    public void onClick(View view) {
        // checked for cert to be selected
        if (requestInfo.getAuthenticationMethod() == AuthenticationMethod.AUDIO_PASS) {
            // With nothing selected, the error goes on the spinner's selected view, or in a toast
            // when the spinner holds no items, and the dialog stays open.
            if (certificateSpinner.getSelectedItem() == null) {
                String errorMsg = dialog.getString(R.string.ERR_AUDIO_TOKEN_INVALID_CERTIFICATE);
                TextView errorText = (TextView)certificateSpinner.getSelectedView();
                if (errorText != null)
                    errorText.setError(errorMsg);
                else
                    DialogHelper.showToast(dialog.getContext(), errorMsg, DialogHelper.TYPE_ERROR, -1);
                return;
            }

            // Assumes the spinner's items are TokenObject instances; any other type throws
            // ClassCastException here.
            dialog.viewModel.setListener((TokenObject) certificateSpinner.getSelectedItem());
        }

        // The callback runs while the dialog is still showing, and it must already be set on the
        // dialog.
        dialog.callback.onApprove();
        dialog.getDialog().dismiss();
    }
}
