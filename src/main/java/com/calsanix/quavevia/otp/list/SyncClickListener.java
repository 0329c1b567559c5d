/*
 * Handles the sync button. It hides the buttons, shows the progress layout with a sync message,
 * and asks the adapter's view model to validate the OTP for the request's account using device
 * authentication. SyncCallback receives the outcome.
 */
package com.calsanix.quavevia.otp.list;

import android.view.View;

import com.calsanix.quavevia.R;
import com.calsanix.quavevia.otp.model.OtpGenerator;

class SyncClickListener implements View.OnClickListener {
    final OtpListAdapter owner;
    final RequestViewHolder holder;
    final OtpGenerator request;

    SyncClickListener(
            final OtpListAdapter owner,
            final RequestViewHolder holder,
            final OtpGenerator request
    ) {

        this.owner = owner;
        this.holder = holder;
        this.request = request;
    }

    @Override
    public void onClick(final View v) {
        // Display "processing" UI
        holder.syncOrActivateLayout.setVisibility(View.VISIBLE);
        // INVISIBLE keeps the buttons' layout space, unlike GONE, so the card's size stays the
        // same while the progress layout is shown.
        holder.buttonLayout.setVisibility(View.INVISIBLE);
        holder.loadingMessage.setText(
                holder.itemView.getResources().
                        getString(R.string.msg_processing_sync_otp)
        );

        // initialize OTP Sync Checking
        owner.otpViewModel.validateOtp(
                request.getAccount(),
                owner.deviceAuthentication,
                new SyncCallback(this)
        );
    }
}
