/*
 * Click handler on the main screen that opens the offline add screen only once phone-state
 * permission is granted.
 */
package com.calsanix.quavevia.ui.main;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.view.View;

import com.calsanix.quavevia.ui.add.AddAccountOfflineActivity;

class AddOfflineClickListener implements View.OnClickListener {
    final MainActivity activity;

    @Override
    public void onClick(View view) {
        Intent intent = new Intent(activity, AddAccountOfflineActivity.class);
        if (activity.checkSelfPermission("android.permission.READ_PHONE_STATE") != PackageManager.PERMISSION_GRANTED) {
            // When the permission is missing, it is requested with code 9 and nothing starts, so
            // the offline screen does not open on this click.
            ActivityCompat.requestPermissions(activity, new String[]{"android.permission.READ_PHONE_STATE"}, 9);
        } else {
            activity.startActivity(intent);
        }

    }

    AddOfflineClickListener(MainActivity activity) {
        this.activity = activity;
    }
}
