/*
 * Handles a click by passing the card's OtpGenerator to the adapter's listener through
 * onOtpSelected, with no view changes of its own.
 */
package com.calsanix.quavevia.otp.list;

import android.view.View;

import com.calsanix.quavevia.otp.model.OtpGenerator;

class ApproveClickListener implements View.OnClickListener {
    final OtpListAdapter owner;
    final OtpGenerator request;

    ApproveClickListener(final OtpListAdapter owner, final OtpGenerator request) {
        this.owner = owner;
        this.request = request;
    }

    @Override
    public void onClick(final View v) {
        owner.listener.onOtpSelected(request);
    }
}
