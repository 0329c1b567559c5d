/*
 * Switches a card into signing input. The steps match challenge input: stop pending ticks on a
 * ready request, reset to the active state, clear the field. The differences are the signing hint,
 * another button colour, a length cap from the request's signDigits, and a SigningSubmitListener
 * on the generate button.
 */
package com.calsanix.quavevia.otp.list;

import android.graphics.Color;
import android.text.InputFilter;
import android.view.View;

import com.calsanix.quavevia.R;
import com.calsanix.quavevia.otp.model.OtpGenerator;

class SigningInputListener implements View.OnClickListener {
    final OtpListAdapter owner;
    final OtpGenerator request;
    final RequestViewHolder holder;

    SigningInputListener(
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
        // Remove the interval handler if exists
        if (request.getHandler() != null) {
            if (request.getReady()) {
                request.getHandler().removeCallbacksAndMessages(null);
            }
        }

        // Clean left OTP resources & reset view
        owner.updateViewState(OtpListAdapter.STATE_ACTIVE, holder, request);
        holder.challengeEdit.getText().clear();
        holder.challengeEdit.setHint(R.string.signing_code_hint);
        holder.generateButton.setBackgroundColor(Color.parseColor("#6C6CFA"));
        // The cap comes directly from request.getSignDigits(), while challenge mode reads crDigits
        // from the adapter's item list. signDigits 10 allows at most 10 characters.
        holder.challengeEdit.getText().setFilters(new InputFilter[] {
                new InputFilter.LengthFilter(request.getSignDigits())
        });
        holder.generateButton.setOnClickListener(
                new SigningSubmitListener(this)
        );
    }
}
