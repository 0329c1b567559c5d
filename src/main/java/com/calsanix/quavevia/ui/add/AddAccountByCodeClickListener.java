/*
 * Forwards a click to the add-by-code activity: authentication starts only when that activity's
 * validateInputs returns true, and otherwise nothing happens.
 */
package com.calsanix.quavevia.ui.add;

import android.view.View;

class AddAccountByCodeClickListener implements View.OnClickListener {
    final AddAccountByCodeActivity activity;

    AddAccountByCodeClickListener(AddAccountByCodeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (activity.validateInputs()) {
            activity.startAuthentication(activity);
        }
    }
}
