package com.calsanix.quavevia.ui.main;

import android.content.DialogInterface;
import android.content.Intent;

import com.calsanix.quavevia.ui.authentication.AuthenticationDeviceActivity;

class AuthStartListener implements DialogInterface.OnClickListener {
  final MenuToggleListener owner;

  AuthStartListener(MenuToggleListener paramMenuToggleListener) {
    this.owner = paramMenuToggleListener;
  }
  
  /**
   * Opens the authentication screen with extra TYPE and request code both 201, so the result
   * returns to the main activity's onActivityResult.
   */
  public void onClick(DialogInterface paramDialogInterface, int paramInt) {
    Intent localIntent = new Intent(this.owner.activity, AuthenticationDeviceActivity.class);
    localIntent.putExtra("TYPE", 201);
    this.owner.activity.startActivityForResult(localIntent, 201);
  }
}
