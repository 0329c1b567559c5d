package com.calsanix.quavevia.ui.main;

import android.content.DialogInterface;

/**
 * Only closes the dialog; the activity argument is not kept.
 */
class DismissDialogListener2 implements DialogInterface.OnClickListener {
    DismissDialogListener2(MainActivity mainActivity) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
