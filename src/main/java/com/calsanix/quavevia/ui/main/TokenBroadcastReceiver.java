/*
 * Broadcast receiver that saves the token from the intent's token extra into the activity's
 * settings store, and skips the save when no store is set.
 */
package com.calsanix.quavevia.ui.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calsanix.quavevia.util.ApprovalConstants;

class TokenBroadcastReceiver extends BroadcastReceiver {
    final MainActivity activity;

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            String token = intent.getStringExtra(ApprovalConstants.EXTRA_TOKEN);
            if (activity.settingsStore != null) {
                activity.settingsStore.saveToken(token);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    TokenBroadcastReceiver(MainActivity activity) {
        this.activity = activity;
    }
}
