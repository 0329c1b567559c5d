/*
 * Click handler on the main screen that opens the add-by-code screen only once phone-state
 * permission is granted.
 */
package com.calsanix.quavevia.ui.main;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.view.View;

import com.calsanix.quavevia.ui.add.AddAccountByCodeActivity;

class AddByCodeClickListener implements View.OnClickListener {
    final MainActivity activity;

    @Override
    public void onClick(View view) {
        Intent intent = new Intent(activity, AddAccountByCodeActivity.class);
        if (activity.checkSelfPermission("android.permission.READ_PHONE_STATE") != PackageManager.PERMISSION_GRANTED) {
            // Without the permission nothing starts on this click; request code 8 tells this
            // request apart from the QR (6) and offline (9) requests when the permission result
            // comes back to the activity.
            ActivityCompat.requestPermissions(activity, new String[]{"android.permission.READ_PHONE_STATE"}, 8);
        } else {
            activity.startActivity(intent);
        }

    }

    AddByCodeClickListener(MainActivity activity) {
        this.activity = activity;
    }
}
