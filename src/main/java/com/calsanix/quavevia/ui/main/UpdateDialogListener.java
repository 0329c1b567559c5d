/*
 * Dialog button handler that closes the dialog and opens a market: link for the app's own package,
 * using the activity held by the given QR callback.
 */
package com.calsanix.quavevia.ui.main;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens the app's store page, so an out-of-date app can be updated.
 */
class UpdateDialogListener implements DialogInterface.OnClickListener {
    final QrAuthenticationCallback callback;

    UpdateDialogListener(QrAuthenticationCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        callback.activity.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + callback.activity.getPackageName())));
    }
}
