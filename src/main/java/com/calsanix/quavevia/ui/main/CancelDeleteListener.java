/*
 * Undoes a swipe when deletion is cancelled: it closes the dialog and marks the row at the
 * captured position as changed, so the adapter redraws it in place.
 */
package com.calsanix.quavevia.ui.main;

import android.content.DialogInterface;

class CancelDeleteListener implements DialogInterface.OnClickListener {
    final MainActivity activity;
    final int position;

    CancelDeleteListener(MainActivity activity, int position) {
        this.activity = activity;
        this.position = position;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        activity.accountAdapter.notifyItemChanged(position);
    }
}
