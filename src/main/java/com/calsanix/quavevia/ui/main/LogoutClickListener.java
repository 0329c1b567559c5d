/*
 * Dialog button handler that restarts idle tracking. It cancels the activity's idle timers first
 * and then starts a fresh idle timer.
 */
package com.calsanix.quavevia.ui.main;

import android.content.DialogInterface;

class LogoutClickListener implements DialogInterface.OnClickListener {
    final MainActivity activity;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.activity.cancelIdleTimers();
        this.activity.startIdleTimer(this.activity);
    }

    LogoutClickListener(MainActivity activity) {
        this.activity = activity;
    }
}
