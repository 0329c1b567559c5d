/*
 * Handles the time-based OTP button. A ready request in state 3 is shown as expired through the
 * adapter; in every other case the adapter shows the time-based OTP.
 */
package com.calsanix.quavevia.otp.list;

import android.view.View;

import com.calsanix.quavevia.otp.model.OtpGenerator;

class AuthClickListener implements View.OnClickListener {
    final OtpListAdapter owner;
    final OtpGenerator request;
    final RequestViewHolder holder;

    AuthClickListener(
            final OtpListAdapter owner,
            final OtpGenerator request,
            final RequestViewHolder holder
    ) {

        this.owner = owner;
        this.request = request;
        this.holder = holder;
    }

    @Override
    public void onClick(final View v) {
        if(request.getReady() && request.getState() == 3) {
            owner.updateViewState(OtpListAdapter.STATE_EXPIRED, holder, request);
        } else {
            // Any exception from showTOtp is only printed, so the card keeps whatever state it had
            // before the click.
            try {
                owner.showTOtp(holder, request);
            } catch(Exception error) {
                error.printStackTrace();
            }
        }
    }
}
