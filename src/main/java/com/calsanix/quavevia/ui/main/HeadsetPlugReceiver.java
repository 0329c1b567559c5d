package com.calsanix.quavevia.ui.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Follows the audio token in the headset jack: plugged in, it is ready for the audio PIN; a
 * request that was approved while it was missing then goes on to the PIN dialog.
 */
class HeadsetPlugReceiver extends BroadcastReceiver {
    final MainActivity activity;

    HeadsetPlugReceiver(MainActivity activity, Object unused) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean plugged = intent.getIntExtra("state", 0) == 1;
        activity.flagU = plugged;
        if (plugged && activity.approved && activity.idleDialog.isShowing()) {
            activity.idleDialog.dismiss();
            activity.showAudioPinDialog();
        }
    }
}
