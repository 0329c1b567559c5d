/*
 * Handles the confirm button of the offline name dialog. An empty name closes the dialog and
 * builds a new one. Any other name opens a progress dialog and starts provisionDeviceAsync with
 * the name, plus the activation code and PIN read from the activity. The
 * AddAccountOfflineProvisionListener passed along reaches the activity and the fragment manager
 * through this object.
 */
package com.calsanix.quavevia.ui.add;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.FragmentManager;
import android.widget.EditText;

import com.calsanix.quavevia.R;
import com.calsanix.quavevia.approval.dialog.StatusDialogFragment;
import com.calsanix.quavevia.util.ApprovalConstants;

class AddAccountOfflineConfirmListener implements DialogInterface.OnClickListener {
    final FragmentManager fragmentManager;
    final AddAccountOfflineActivity activity;

    AddAccountOfflineConfirmListener(AddAccountOfflineActivity activity, FragmentManager fragmentManager) {
        this.activity = activity;
        this.fragmentManager = fragmentManager;

    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        final AlertDialog alert = (AlertDialog) dialog;
        final EditText input = (EditText) alert.findViewById(R.id.editTextInput);

        final String userName = input.getText().toString();
        // The name is not trimmed, so a name made only of spaces counts as filled.
        if (userName.isEmpty()) {
            dialog.dismiss();
            activity.showNameDialog();
        } else {
            final FragmentManager fragmentManager = this.fragmentManager;
            final StatusDialogFragment progressDialog = StatusDialogFragment.newInstanceWithTitle(activity.getString(R.string.msg_processing), activity.getString(R.string.msg_process_provisioning));
            progressDialog.show(fragmentManager, ApprovalConstants.loadingDialogTag);
            // Every dash is removed from the code but spaces stay, so "1234-5678" becomes
            // "12345678". The PIN is trimmed instead, so " 0000 " becomes "0000".
            String sActivationCode = activity.codeWrapper.getEditText().getText().toString().replace("-","");
            String sPin = activity.pinWrapper.getEditText().getText().toString().trim();
            activity.viewModel.provisionDeviceAsync(
                    userName, sActivationCode, sPin, new AddAccountOfflineProvisionListener(this, progressDialog));
            return;
        }
    }
}
