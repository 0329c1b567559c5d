/*
 * Handles the confirm button of the audio PIN dialog. It checks the typed PIN's length, shows a
 * progress dialog, closes the input dialog and passes the PIN to certificate syncing, whose result
 * PinVerifyCallback handles.
 */
package com.calsanix.quavevia.ui.main;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.calsanix.quavevia.R;
import com.calsanix.quavevia.approval.dialog.StatusDialogFragment;
import com.calsanix.quavevia.util.ApprovalConstants;

class AudioPinClickListener implements DialogInterface.OnClickListener {
    final MainActivity activity;

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        AlertDialog alertDialog = (AlertDialog) dialogInterface;
        EditText editText = (EditText) alertDialog.findViewById(R.id.editTextInput);

        String input = editText.getText().toString();
        // A PIN shorter than 8 characters gets an inline error and stops here. For example, a
        // 6-character entry never reaches syncCertificates.
        if (input.length() < 8) {
            editText.setError(String.format(activity.getString(R.string.ERR_INVALID_AUDIO_PIN_LEN), 8));
            return;
        }

        StatusDialogFragment progressDialog = StatusDialogFragment
                .newInstanceWithTitle(activity.getString(R.string.msg_processing),
                        activity.getString(R.string.msg_checking_audio_token));
        // The progress dialog is shown before the input dialog is dismissed, so a progress view is
        // already up while the sync runs.
        progressDialog.show(activity.getSupportFragmentManager(), ApprovalConstants.loadingDialogTag);

        dialogInterface.dismiss();

        activity.authenticationViewModel.syncCertificates(input, new PinVerifyCallback(this, progressDialog));
    }

    AudioPinClickListener(MainActivity activity) {
        this.activity = activity;
    }
}
