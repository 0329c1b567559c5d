/*
 * Finishes the QR authentication activity it holds whenever the clicked view is pressed; it sets
 * no result itself.
 */
package com.calsanix.quavevia.ui.qrauthentication;

import android.view.View;

class CloseClickListener implements View.OnClickListener
{
    final QrAuthenticationActivity activity;

    CloseClickListener(QrAuthenticationActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(View v)
    {
        activity.finish();
    }
}
