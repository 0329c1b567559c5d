/*
 * Counts down a transaction's remaining time. On each tick it moves the row's transaction bar;
 * when it finishes, it drops the request from its generator's item list and from the pending
 * request store by id.
 */
package com.calsanix.quavevia.otp.list;

import android.os.CountDownTimer;

import com.quavevia.module.authentication.RequestInfo;
import com.calsanix.quavevia.otp.model.OtpGenerator;
import com.calsanix.quavevia.push.PendingRequestStore;

/**
 * Same as ProgressCountDownTimer, but it fills the transaction bar.
 */
class TransactionProgressTimer extends CountDownTimer {
    /**
     * Base value that progress is measured from. With lifetimeMillis 60000 and 45000 ms left, the
     * bar is set to 15000.
     */
    final long lifetimeMillis;
    final RequestViewHolder holder;
    final OtpGenerator request;
    final RequestInfo requestInfo;

    TransactionProgressTimer(
            final OtpListAdapter owner,
            final long durationMillis,
            final long tickMillis,
            final long lifetimeMillis,
            final RequestViewHolder holder,
            final OtpGenerator request,
            final RequestInfo requestInfo
    ) {

        super(durationMillis, tickMillis);
        this.lifetimeMillis = lifetimeMillis;
        this.holder = holder;
        this.request = request;
        this.requestInfo = requestInfo;
    }

    @Override
    public void onFinish() {
        // Removes the request in two places: the generator's in-memory item list, and the store
        // reached through the bar's context.
        request.getItems().remove(requestInfo);
        PendingRequestStore.getInstance(
                holder.transactionBar.getContext()
        ).removeRequestById(requestInfo.getRequestId());
    }

    @Override
    public void onTick(final long millisUntilFinished) {
        // Elapsed time since the base value, the same as the authentication timer.
        final int progress = (int)lifetimeMillis - (int)millisUntilFinished;

        holder.transactionBar.setProgress(progress);
    }
}
