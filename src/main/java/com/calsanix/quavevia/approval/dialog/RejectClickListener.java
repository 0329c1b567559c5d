/*
 * Handles the reject button of the approval dialog. For AUDIO_PASS requests it first logs out
 * through the shared DeviceManager instance. It then calls the dialog's rejection callback and
 * dismisses the dialog.
 */
package com.calsanix.quavevia.approval.dialog;

import android.view.View;

import com.quavevia.module.authentication.AuthenticationMethod;
import com.quavevia.module.authentication.RequestInfo;
import com.calsanix.quavevia.approval.session.DeviceManager;

class RejectClickListener implements View.OnClickListener {

    final ApprovalRequestDialog dialog;
    final RequestInfo requestInfo;

    RejectClickListener(ApprovalRequestDialog approvalRequestDialog, RequestInfo requestInfo)
    {
        dialog = approvalRequestDialog;
        this.requestInfo = requestInfo;
    }

    @Override
    public void onClick(View view) {
        if (requestInfo.getAuthenticationMethod() == AuthenticationMethod.AUDIO_PASS) {
            DeviceManager.getInstance().logout();
        }

        // The callback must already be set on the dialog, and it runs before the dialog closes.
        dialog.callback.onReject();
        dialog.getDialog().dismiss();
    }
}
