/*
 * Runs on its Timer's background thread after the success delay, sends the offline activity to the
 * main screen and then finishes it.
 */
package com.calsanix.quavevia.ui.add;

import java.util.TimerTask;

class AddAccountOfflineFinishTask extends TimerTask {
    final AddAccountOfflineProvisionListener owner;

    AddAccountOfflineFinishTask(AddAccountOfflineProvisionListener owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.outer.activity.goToMain(owner.outer.activity);
        owner.outer.activity.finish();
    }
}
