/*
 * Opens the device authentication screen from the settings PIN row, asking for PIN setup when
 * there is no authentication or its type is NONE, and for a PIN change otherwise. The chosen
 * action constant serves both as the "TYPE" extra and as the request code, so SettingsActivity
 * gets the result back under that same value.
 */
package com.calsanix.quavevia.ui.settings;

import android.content.Intent;
import android.view.View;

import com.quavevia.module.common.AuthenticationType;
import com.quavevia.module.device.DeviceAuthentication;
import com.calsanix.quavevia.ui.authentication.AuthenticationDeviceActivity;

class AuthenticationClickListener implements View.OnClickListener
{
    final SettingsActivity activity;
    /**
     * Captured when the listener is built; SettingsActivity builds a new one in each onResume, so
     * it reflects the authentication current at that point.
     */
    final DeviceAuthentication authentication;

    AuthenticationClickListener(SettingsActivity activity, DeviceAuthentication authentication)
    {
        this.activity = activity;
        this.authentication = authentication;
    }

    @Override
    public void onClick(View v)
    {
        Intent intent;

        if (authentication == null || authentication.getAuthenticationType() == AuthenticationType.NONE)
        {
            intent = new Intent(activity, AuthenticationDeviceActivity.class);
            intent.putExtra("TYPE", AuthenticationDeviceActivity.REQUEST_SETUP_PIN);
            activity.startActivityForResult(intent, AuthenticationDeviceActivity.REQUEST_SETUP_PIN);
        }
        else
        {
            intent = new Intent(activity, AuthenticationDeviceActivity.class);
            intent.putExtra("TYPE", AuthenticationDeviceActivity.ACTION_CHANGE_PIN);
            activity.startActivityForResult(intent, AuthenticationDeviceActivity.ACTION_CHANGE_PIN);
        }
    }
}
