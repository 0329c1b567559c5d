/*
 * Dialog button handler that only closes the dialog; the activity passed to the constructor is not
 * kept.
 */
package com.calsanix.quavevia.ui.main;

import android.content.DialogInterface;

class DismissClickListener implements DialogInterface.OnClickListener {

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    DismissClickListener(MainActivity activity) {
    }
}
