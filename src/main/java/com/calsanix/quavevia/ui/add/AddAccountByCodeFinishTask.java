/*
 * Runs on its Timer's background thread once the provision callback's delay ends, and sends that
 * callback's activity to the main screen.
 */
package com.calsanix.quavevia.ui.add;

import java.util.TimerTask;

class AddAccountByCodeFinishTask extends TimerTask {
    final AddAccountByCodeProvisionCallback owner;
    AddAccountByCodeFinishTask(AddAccountByCodeProvisionCallback owner) {
        this.owner = owner;
    }
    @Override
    public void run() {
        owner.activity.goToMain(owner.activity);
    }
}
