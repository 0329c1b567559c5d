/*
 * Runnable posted by AuthenticationDeviceActivity.onSuccess after its delay; it returns RESULT_OK
 * with an empty intent and closes the screen.
 */
package com.calsanix.quavevia.ui.authentication;

import android.app.Activity;
import android.content.Intent;

class FinishWithResultRunnable implements Runnable {
    final AuthenticationDeviceActivity activity;

    FinishWithResultRunnable(AuthenticationDeviceActivity activity) {
        this.activity = activity;
    }

    public void run() {
        Intent intent = new Intent();
        activity.setResult(Activity.RESULT_OK, intent);
        activity.finish();
    }
}
