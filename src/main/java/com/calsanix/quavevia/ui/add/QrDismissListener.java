/*
 * Dialog button handler that closes its dialog and resumes scanning on the activity's current
 * camera manager, posting a restart message 100 ms later.
 */
package com.calsanix.quavevia.ui.add;

import android.content.DialogInterface;

class QrDismissListener implements DialogInterface.OnClickListener {
    final AddAccountByQrActivity activity;

    QrDismissListener(AddAccountByQrActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        activity.cameraManager.startPreview();
        activity.restartPreviewDelayed(100);
    }
}
