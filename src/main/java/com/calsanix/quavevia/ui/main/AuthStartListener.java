/*
 * Positive-button handler for the PIN setup prompt that MenuToggleListener shows before
 * authentication exists; it opens the device authentication screen through the owning listener's
 * activity.
 */
package com.calsanix.quavevia.ui.main;

import android.content.DialogInterface;
import android.content.Intent;

import com.calsanix.quavevia.ui.authentication.AuthenticationDeviceActivity;

class AuthStartListener implements DialogInterface.OnClickListener {
  final MenuToggleListener owner;

  AuthStartListener(MenuToggleListener menuToggleListener) {
    this.owner = menuToggleListener;
  }
  
  public void onClick(DialogInterface dialog, int which) {
    Intent intent = new Intent(this.owner.activity, AuthenticationDeviceActivity.class);
    // The same REQUEST_SETUP_PIN constant is both the TYPE extra and the request code, so
    // MainActivity's result handling can recognise the returning PIN setup.
    intent.putExtra("TYPE", AuthenticationDeviceActivity.REQUEST_SETUP_PIN);
    this.owner.activity.startActivityForResult(intent, AuthenticationDeviceActivity.REQUEST_SETUP_PIN);
  }
}
