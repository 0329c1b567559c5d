/*
 * Handles the confirm button of the QR screen's SMS code dialog. The typed text goes into the
 * activity's accountName before any check. An empty entry closes the dialog and builds a new one,
 * while any other entry starts authentication through the activity.
 */
package com.calsanix.quavevia.ui.add;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.calsanix.quavevia.R;

class AddAccountByQrConfirmListener implements DialogInterface.OnClickListener {
    final AddAccountByQrActivity activity;

    AddAccountByQrConfirmListener(AddAccountByQrActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        final AlertDialog alert = (AlertDialog) dialog;
        final EditText input = (EditText) alert.findViewById(R.id.editTextInput);
        activity.accountName = input.getText().toString();
        if (input.getText().toString().isEmpty()) {
            dialog.dismiss();
            activity.showSmsCodeDialog();
        } else {
            activity.startAuthentication(activity);
        }
    }
}
