package com.calsanix.quavevia.otp.list;

import com.quavevia.module.device.DeviceAuthentication;
import com.calsanix.quavevia.otp.model.OtpGenerator;

class OtpCountdownRunnable implements Runnable {
    final OtpListAdapter owner;
    final OtpGenerator request;
    final RequestViewHolder holder;
    final DeviceAuthentication deviceAuth;

    OtpCountdownRunnable(
            final OtpListAdapter owner,
            final OtpGenerator request,
            final RequestViewHolder holder,
            final DeviceAuthentication auth
    ) {
        this.owner = owner;
        this.request = request;
        this.holder = holder;
        this.deviceAuth = auth;
    }

    @Override
    public void run() {
        // Zero remaining time means generation has stopped, and the row shows as expired.
        final long remainingMillis = request.remainingMillis();
        final boolean stop = remainingMillis == 0;

        // Default gap between countdown redraws.
        long nextTickMillis = 50;

        if(stop) {
            if(request.isActive()) {
                request.reset();
            }
            owner.updateViewState(OtpListAdapter.STATE_EXPIRED, holder, request);

            // No need to reschedule a tick once generation has stopped
            return;
        }

        final long fullMillis = request.windowMillis();
        // Example: a 30 s window with 29 970 ms elapsed gives 30 here, so the next tick is in 30
        // ms, not 50.
        final long millisUntilNextReset = fullMillis - remainingMillis;

        // Tick every 50ms, or sooner if the period ends before that
        if(millisUntilNextReset < 50) {
            nextTickMillis = millisUntilNextReset;
        }

        // Update phase when we're still running
        final double phase = (double)remainingMillis / (double)fullMillis;
        holder.countdown.setPhase(phase);

        owner.scheduleTick(nextTickMillis, holder, request, deviceAuth);
    }
}
