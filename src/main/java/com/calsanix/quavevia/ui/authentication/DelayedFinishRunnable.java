/*
 * Runnable posted by AuthenticationDeviceActivity.onError(Integer) that ends the screen with the
 * result code held in ApprovalConstants.resultCode and an empty intent.
 */
package com.calsanix.quavevia.ui.authentication;

import android.content.Intent;

import com.calsanix.quavevia.util.ApprovalConstants;

class DelayedFinishRunnable implements Runnable {
    final AuthenticationDeviceActivity activity;

    DelayedFinishRunnable(AuthenticationDeviceActivity activity) {
        this.activity = activity;
    }

    public void run() {
        Intent intent = new Intent();
        activity.setResult(ApprovalConstants.resultCode.intValue(), intent);
        activity.finish();
    }
}
