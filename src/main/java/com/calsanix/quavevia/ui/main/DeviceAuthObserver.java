package com.calsanix.quavevia.ui.main;

import android.arch.lifecycle.Observer;

import com.quavevia.module.device.DeviceAuthentication;

class DeviceAuthObserver implements Observer {
    final MainActivity activity;

    @Override
    public void onChanged(Object value) {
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
