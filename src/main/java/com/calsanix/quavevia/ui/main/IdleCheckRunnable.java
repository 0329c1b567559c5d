/*
 * Runs on the UI thread on behalf of IdleTimerTask. While the activity is verified and debug mode
 * is on, it shows the idle dialog and starts a one-minute countdown that updates the dialog every
 * second.
 */
package com.calsanix.quavevia.ui.main;

import android.util.Log;

import com.calsanix.quavevia.QuaveviaApplication;

import java.util.concurrent.TimeUnit;

class IdleCheckRunnable implements Runnable {
    final IdleTimerTask timerTask;

    @Override
    public void run() {
        if (this.timerTask.activity.getVerified()) {
            if (QuaveviaApplication.isDebugEnabled()) {
                try {
                    this.timerTask.dialog.show();
                } catch (Exception cannotShow) {
                    Log.d(this.timerTask.activity.tag, "Time counting show cannot show");
                    this.timerTask.activity.cancelIdleTimers();
                }

                IdleCountDownTimer countDownTimer = new IdleCountDownTimer(this, TimeUnit.MINUTES.toMillis(1L),
                        TimeUnit.SECONDS.toMillis(1L));
                countDownTimer.start();
            }

        }
    }

    IdleCheckRunnable(IdleTimerTask timerTask) {
        this.timerTask = timerTask;
    }
}
