package com.calsanix.quavevia.ui.main;

import android.content.DialogInterface;

/**
 * Button handler that only closes the dialog; the constructor argument is accepted but never
 * stored.
 */
class DismissDialogListener implements DialogInterface.OnClickListener {
    DismissDialogListener(MenuToggleListener paramMenuToggleListener) {
    }

    public void onClick(DialogInterface paramDialogInterface, int paramInt) {
        paramDialogInterface.dismiss();
    }
}
