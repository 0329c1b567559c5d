/*
 * Runnable posted 1600 ms after a fingerprint lockout to show the locked message in the activity's
 * warning view; onAuthenticated cancels it when a finger matches first.
 */
package com.calsanix.quavevia.ui.authentication;

import com.calsanix.quavevia.R;

class LockedMessageRunnable implements Runnable {
    final AuthenticationDeviceActivity activity;
    LockedMessageRunnable(AuthenticationDeviceActivity activity) {
        this.activity = activity;
    }
    public void run() {
        activity.warningView.setText(
                activity.warningView.getResources()
                        .getString(R.string.fingerprint_locked));
    }
}
