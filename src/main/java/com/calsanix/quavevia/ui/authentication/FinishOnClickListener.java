/*
 * Toolbar navigation listener that closes the authentication screen without setting any result
 * itself.
 */
package com.calsanix.quavevia.ui.authentication;

import android.view.View;

class FinishOnClickListener implements View.OnClickListener {
    final AuthenticationDeviceActivity activity;

    FinishOnClickListener(AuthenticationDeviceActivity activity) {
        this.activity = activity;
    }

    public void onClick(View view) {
        activity.finish();
    }
}
