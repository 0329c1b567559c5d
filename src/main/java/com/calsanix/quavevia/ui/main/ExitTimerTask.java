/*
 * Timer task that ends the main screen. When the activity reports itself verified, it first closes
 * the given dialog and relaunches the app's launch activity.
 */
package com.calsanix.quavevia.ui.main;

import android.content.Intent;

import java.util.TimerTask;

class ExitTimerTask extends TimerTask {
    final android.support.v7.app.AlertDialog dialog;
    final MainActivity activity;

    @Override
    public void run() {
        if (this.activity.getVerified()) {
            dialog.dismiss();
            // Clear-top brings an existing launch activity to the front and removes the activities
            // above it instead of stacking another copy.
            Intent launchIntent = this.activity.getBaseContext().getPackageManager()
                    .getLaunchIntentForPackage(this.activity.getBaseContext().getPackageName());
            // FLAG_ACTIVITY_CLEAR_TOP
            launchIntent.addFlags(67108864);
            this.activity.startActivity(launchIntent);
        }

        this.activity.finish();
    }

    ExitTimerTask(MainActivity activity, android.support.v7.app.AlertDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }
}
