/*
 * Add button of the offline screen: authentication starts only when validateInputs finds both the
 * activation code and the PIN filled.
 */
package com.calsanix.quavevia.ui.add;

import android.view.View;

class AddAccountOfflineClickListener implements View.OnClickListener {
    final AddAccountOfflineActivity activity;

    AddAccountOfflineClickListener(AddAccountOfflineActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (activity.validateInputs()) {
            activity.startAuthentication(activity);
        }
    }
}
