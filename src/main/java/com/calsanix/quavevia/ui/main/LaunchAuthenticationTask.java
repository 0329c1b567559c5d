/*
 * Runnable that, when run, starts device authentication on the activity held by the given
 * DeviceAuthObserver.
 */
package com.calsanix.quavevia.ui.main;

class LaunchAuthenticationTask implements Runnable {
    final DeviceAuthObserver observer;

    LaunchAuthenticationTask(DeviceAuthObserver observer) {
        this.observer = observer;
    }

    @Override
    public void run() {
        observer.activity.startDeviceAuthentication();
    }
}
