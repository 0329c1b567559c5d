/*
 * Cancel button of the SMS code dialog: after closing it, the preview restarts and a restart
 * message is posted 100 ms later, which resumes scanning.
 */
package com.calsanix.quavevia.ui.add;

import android.content.DialogInterface;

class QrCancelListener implements DialogInterface.OnClickListener {
    final AddAccountByQrActivity activity;

    QrCancelListener(AddAccountByQrActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        activity.cameraManager.startPreview();
        activity.restartPreviewDelayed(100);
    }
}
