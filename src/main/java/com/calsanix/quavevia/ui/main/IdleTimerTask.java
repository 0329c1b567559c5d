/*
 * Timer task for the idle check. Because it runs on the timer's thread, it hands the dialog work
 * to the UI thread through IdleCheckRunnable.
 */
package com.calsanix.quavevia.ui.main;

import java.util.TimerTask;

class IdleTimerTask extends TimerTask {
    final android.support.v7.app.AlertDialog dialog;
    final MainActivity activity;

    @Override
    public void run() {
        this.activity.runOnUiThread(new IdleCheckRunnable(this));
    }

    IdleTimerTask(MainActivity activity, android.support.v7.app.AlertDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }
}
