/*
 * Countdown that drives a card's authentication progress bar for one pending request. On each tick
 * the progress is set to the time elapsed within the request's lifetime. When the countdown
 * finishes, the request is removed from the generator's item list and from PendingRequestStore.
 */
package com.calsanix.quavevia.otp.list;

import android.os.CountDownTimer;

import com.quavevia.module.authentication.RequestInfo;
import com.calsanix.quavevia.otp.model.OtpGenerator;
import com.calsanix.quavevia.push.PendingRequestStore;

class ProgressCountDownTimer extends CountDownTimer {
    final long lifetimeMillis;
    final RequestViewHolder holder;
    final OtpGenerator request;
    final RequestInfo requestInfo;

    ProgressCountDownTimer(
            final OtpListAdapter owner,
            final long durationMillis,
            final long tickMillis,
            final long lifetimeMillis,
            final RequestViewHolder holder,
            final OtpGenerator request,
            final RequestInfo requestInfo
    ) {

        super(durationMillis, tickMillis);
        // The progress base is the request lifetime, not the time left given to the timer.
        this.lifetimeMillis = lifetimeMillis;
        this.holder = holder;
        this.request = request;
        this.requestInfo = requestInfo;
    }

    @Override
    public void onFinish() {
        // The request is removed from the in-memory item list and also, by request id, from the
        // store obtained through the card's context.
        request.getItems().remove(requestInfo);
        PendingRequestStore.getInstance(
                holder.transactionBar.getContext()
        ).removeRequestById(requestInfo.getRequestId());
    }

    @Override
    public void onTick(final long millisUntilFinished) {
        // Progress is counted in milliseconds. For example, a lifetime of 60000 ms with 15000 ms
        // left gives a progress of 45000.
        final int progress = (int)lifetimeMillis - (int)millisUntilFinished;

        holder.authenticationBar.setProgress(progress);
    }
}
