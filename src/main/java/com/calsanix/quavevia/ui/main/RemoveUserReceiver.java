package com.calsanix.quavevia.ui.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calsanix.quavevia.util.ApprovalConstants;

/**
 * Removes the account that a push (#2005) took away while the main screen is in the foreground.
 */
class RemoveUserReceiver extends BroadcastReceiver {
    final MainActivity activity;

    RemoveUserReceiver(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        activity.accountsViewModel.setAccountId(intent.getStringExtra(ApprovalConstants.accountIdExtraKey));
    }
}
