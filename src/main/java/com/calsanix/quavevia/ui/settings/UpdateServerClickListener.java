/*
 * Opens the server update screen from the settings server row with a plain startActivity, so
 * nothing returns to SettingsActivity and no extras are passed.
 */
package com.calsanix.quavevia.ui.settings;

import android.content.Intent;
import android.view.View;

import com.calsanix.quavevia.ui.settings.updateserver.UpdateServerActivity;

class UpdateServerClickListener implements View.OnClickListener
{
    final SettingsActivity activity;

    UpdateServerClickListener(SettingsActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(View v)
    {
        Intent intent = new Intent(activity, UpdateServerActivity.class);
        activity.startActivity(intent);
    }
}
