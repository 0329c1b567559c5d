/*
 * Cancel button of the offline name dialog: it only closes the dialog, so nothing is provisioned.
 */
package com.calsanix.quavevia.ui.add;

import android.content.DialogInterface;

class AddAccountOfflineCancelListener implements DialogInterface.OnClickListener {
    AddAccountOfflineCancelListener(AddAccountOfflineActivity activity) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
