/*
 * Countdown that drives the idle dialog's message: each tick writes the remaining whole seconds
 * into it, and finishing does nothing.
 */
package com.calsanix.quavevia.ui.main;

import android.os.CountDownTimer;

import com.calsanix.quavevia.R;

class IdleCountDownTimer extends CountDownTimer {
    final IdleCheckRunnable parent;

    @Override
    public void onTick(long millisUntilFinished) {
        // The long is cast to int before the division, so 59,400 ms left is shown as 59 seconds.
        int seconds = (int) millisUntilFinished / 1000;
        IdleTimerTask task = parent.timerTask;
        task.dialog.setMessage(String.format(task.activity.getString(R.string.msg_idle_app), seconds));
    }

    @Override
    public void onFinish() {
    }

    IdleCountDownTimer(IdleCheckRunnable r2, long millis, long intervalMillis) {
        super(millis, intervalMillis);
        this.parent = r2;
    }
}
