/*
 * Runs on its Timer's background thread after the success delay and sends the QR activity to the
 * main screen.
 */
package com.calsanix.quavevia.ui.add;

import java.util.TimerTask;

class AddAccountByQrFinishTask extends TimerTask {
    final AddAccountByQrProvisionCallback owner;
    AddAccountByQrFinishTask(AddAccountByQrProvisionCallback owner) {
        this.owner = owner;
    }
    @Override
    public void run() {
        owner.activity.goToMain(owner.activity);
    }
}
