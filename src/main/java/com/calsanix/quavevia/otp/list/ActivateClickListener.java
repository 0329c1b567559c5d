/*
 * Handles a card's activate button. It shows the progress layout with an activating message, then
 * asks the adapter's view model to generate an OTP for the request's account using the adapter's
 * device authentication. ProvisionCallback uses the stored holder and position to restore the card
 * and rebind the row when provisioning ends.
 */
package com.calsanix.quavevia.otp.list;

import android.view.View;

import com.calsanix.quavevia.R;
import com.calsanix.quavevia.otp.model.OtpGenerator;

class ActivateClickListener implements View.OnClickListener {
    final OtpListAdapter owner;
    final RequestViewHolder holder;
    final OtpGenerator request;
    final int position;

    ActivateClickListener(
            final OtpListAdapter owner,
            final RequestViewHolder holder,
            final OtpGenerator request,
            final int position
    ) {

        this.owner = owner;
        this.holder = holder;
        this.request = request;
        this.position = position;
    }

    @Override
    public void onClick(final View v) {
        // Display "processing" UI
        holder.syncOrActivateLayout.setVisibility(View.VISIBLE);
        // The activate layout is hidden, not just covered, and only ProvisionCallback.onError
        // brings it back.
        holder.activateOtpLayout.setVisibility(View.GONE);
        holder.loadingMessage.setText(
                holder.itemView.getResources().getString(R.string.msg_activating_otp)
        );

        // initialize OTP provisioning
        owner.otpViewModel.generateOtp(
                request.getAccount(),
                owner.deviceAuthentication,
                new ProvisionCallback(this)
        );
    }
}
