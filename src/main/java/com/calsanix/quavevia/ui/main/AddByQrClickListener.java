/*
 * Click handler on the main screen that opens the QR add screen only when both the camera and
 * phone-state permissions are granted.
 */
package com.calsanix.quavevia.ui.main;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.view.View;

import com.calsanix.quavevia.ui.add.AddAccountByQrActivity;

class AddByQrClickListener implements View.OnClickListener {
    final MainActivity activity;

    @Override
    public void onClick(View view) {
        Intent intent = new Intent(activity, AddAccountByQrActivity.class);
        // Both checks must pass; if either permission is missing, both are requested together
        // under code 6 and the screen does not open on this click.
        if (activity.checkSelfPermission("android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED && activity.checkSelfPermission("android.permission.READ_PHONE_STATE") == PackageManager.PERMISSION_GRANTED) {
            activity.startActivity(intent);
        } else {
            ActivityCompat.requestPermissions(activity,
                    new String[]{"android.permission.CAMERA", "android.permission.READ_PHONE_STATE"}, 6);
        }

    }

    AddByQrClickListener(MainActivity activity) {
        this.activity = activity;
    }
}
