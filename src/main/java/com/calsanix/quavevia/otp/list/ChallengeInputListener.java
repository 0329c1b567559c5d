/*
 * Switches a card into challenge-response input. It stops pending OTP ticks, resets the card to
 * the active state, then clears and reconfigures the input field. It installs a
 * ChallengeSubmitListener on the generate button, and that listener later reads this object's
 * holder, request and position.
 */
package com.calsanix.quavevia.otp.list;

import android.graphics.Color;
import android.text.InputFilter;
import android.view.View;

import com.calsanix.quavevia.R;
import com.calsanix.quavevia.otp.model.OtpGenerator;

class ChallengeInputListener implements View.OnClickListener {
    final OtpListAdapter owner;
    final OtpGenerator request;
    final RequestViewHolder holder;
    final int position;

    ChallengeInputListener(
            final OtpListAdapter owner,
            final OtpGenerator request,
            final RequestViewHolder holder,
            final int position
    ) {

        this.owner = owner;
        this.request = request;
        this.holder = holder;
        this.position = position;
    }

    @Override
    public void onClick(final View v) {
        // Remove the interval handler if exists
        if (request.getHandler() != null) {
            // Callbacks are cleared only when the request is ready, and
            // removeCallbacksAndMessages(null) drops every pending message on that handler, not
            // only the next tick.
            if (request.getReady()) {
                request.getHandler().removeCallbacksAndMessages(null);
            }
        }

        // Clean left OTP resources & reset view
        owner.updateViewState(OtpListAdapter.STATE_ACTIVE, holder, request);
        holder.challengeEdit.getText().clear();
        holder.challengeEdit.setHint(R.string.challenge_code_hint);
        holder.generateButton.setBackgroundColor(Color.parseColor("#516073"));
        // The cap comes from the adapter item at position, not from request. For example, crDigits
        // 8 lets the user type at most 8 characters, and ChallengeSubmitListener requires at least
        // that many.
        holder.challengeEdit.getText().setFilters(new InputFilter[] {
                new InputFilter.LengthFilter(
                        owner.items.get(position).getCrDigits()
                )
        });
        holder.generateButton.setOnClickListener(
                new ChallengeSubmitListener(this)
        );
    }
}
