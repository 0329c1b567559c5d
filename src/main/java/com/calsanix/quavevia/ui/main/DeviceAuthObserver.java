package com.calsanix.quavevia.ui.main;

import android.arch.lifecycle.Observer;

import com.quavevia.module.common.AuthenticationType;
import com.quavevia.module.device.DeviceAuthentication;

class DeviceAuthObserver implements Observer {
    final MainActivity activity;
    private boolean unlockAsked;

    @Override
    public void onChanged(Object value) {
        DeviceAuthentication deviceAuthentication = (DeviceAuthentication) value;
        // Authentication is launched when no device authentication is stored, and once for this
        // screen when a stored PIN or fingerprint is not unlocked in this process (its KEK lives
        // only in memory).
        if (deviceAuthentication == null) {
            this.activity.runOnUiThread(new LaunchAuthenticationTask(this));
        } else if (!unlockAsked && deviceAuthentication.getAuthenticationType() != AuthenticationType.NONE
                && deviceAuthentication.getKek() == null) {
            unlockAsked = true;
            this.activity.runOnUiThread(new LaunchAuthenticationTask(this));
        }

    }

    DeviceAuthObserver(MainActivity activity) {
        this.activity = activity;
    }
}
