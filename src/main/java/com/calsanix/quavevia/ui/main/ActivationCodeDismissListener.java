/*
 * Closes whichever dialog it is attached to; the activation code dialog uses it as its OK button.
 */
package com.calsanix.quavevia.ui.main;

import android.content.DialogInterface;

class ActivationCodeDismissListener implements DialogInterface.OnClickListener {
    ActivationCodeDismissListener(MainActivity mainActivity) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
