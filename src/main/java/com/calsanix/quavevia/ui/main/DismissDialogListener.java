/*
 * Dialog button handler that just closes the dialog; its constructor ignores the listener passed.
 */
package com.calsanix.quavevia.ui.main;

import android.content.DialogInterface;

class DismissDialogListener implements DialogInterface.OnClickListener {
    DismissDialogListener(MenuToggleListener menuToggleListener) {
    }

    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
