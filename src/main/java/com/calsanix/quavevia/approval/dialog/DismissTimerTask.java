/*
 * Timer task that closes a status dialog when it fires, then cancels its own timer so that timer
 * runs no further tasks.
 */
package com.calsanix.quavevia.approval.dialog;

import java.util.Timer;
import java.util.TimerTask;

class DismissTimerTask extends TimerTask {
    final StatusDialogFragment outerFragment;
    final Timer timer;

    DismissTimerTask(StatusDialogFragment fragment, Timer timer) {
        this.outerFragment = fragment;
        this.timer = timer;
    }

    @Override
    public void run() {
        // The dialog may already be gone
        if (outerFragment.getDialog() != null) {
            outerFragment.getDialog().dismiss();
        }
        timer.cancel();
    }
}
