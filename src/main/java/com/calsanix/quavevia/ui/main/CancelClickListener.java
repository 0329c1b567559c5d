/*
 * Cancel button handler that closes its dialog and clears the activity's approved flag, which
 * AudioAuthCallback sets for audio-pass requests.
 */
package com.calsanix.quavevia.ui.main;

import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener {
    final MainActivity activity;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        this.activity.approved = false;
    }

    CancelClickListener(MainActivity activity) {
        this.activity = activity;
    }
}
