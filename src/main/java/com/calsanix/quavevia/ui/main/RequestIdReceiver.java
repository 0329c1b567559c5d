/*
 * Local broadcast receiver that the activity registers for the change-default-phone action. It
 * reads the REQUEST_ID extra and shows it in the activation code dialog.
 */
package com.calsanix.quavevia.ui.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

class RequestIdReceiver extends BroadcastReceiver {
    final MainActivity activity;

    RequestIdReceiver(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle;
        String returnCode;
        bundle = intent.getExtras();
        // A missing REQUEST_ID gives null, and string concatenation then shows "Activation Code:
        // null".
        returnCode = bundle.getString("REQUEST_ID");
        activity.showActivationCode(returnCode);
    }
}
