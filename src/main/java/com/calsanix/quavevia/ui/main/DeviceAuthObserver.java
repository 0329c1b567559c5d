package com.calsanix.quavevia.ui.main;

import android.arch.lifecycle.x;

import com.quavevia.module.device.DeviceAuthentication;

class DeviceAuthObserver implements x {
    final MainActivity activity;

    @Override
    public void a(Object value) {
        DeviceAuthentication deviceAuthentication = (DeviceAuthentication) value;
        // Authentication is launched only when no device authentication is stored; a non-null
        // value is ignored.
        if (deviceAuthentication == null) {
            this.activity.runOnUiThread(new LaunchAuthenticationTask(this));
        }

    }

    DeviceAuthObserver(MainActivity activity) {
        this.activity = activity;
    }
}
