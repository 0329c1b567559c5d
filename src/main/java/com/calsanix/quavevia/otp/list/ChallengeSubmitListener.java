/*
 * Handles the generate button in challenge mode. It hides the keyboard, clears an earlier error
 * and checks the typed length against the item's crDigits. Then it either sets an error on the
 * field or stores the text as the request's challenge and asks the adapter to show the
 * challenge-response OTP.
 */
package com.calsanix.quavevia.otp.list;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.calsanix.quavevia.R;

class ChallengeSubmitListener implements View.OnClickListener {
    final ChallengeInputListener inputListener;

    ChallengeSubmitListener(final ChallengeInputListener inputListener) {
        this.inputListener = inputListener;
    }

    @Override
    public void onClick(final View v) {
        try {
            InputMethodManager imm = (InputMethodManager) inputListener.holder.itemView.getContext().
                    getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(inputListener.holder.challengeEdit.getWindowToken(), 0);
            inputListener.holder.challengeEdit.setError(null);

            // The length must reach crDigits of the item at the captured position. With crDigits
            // 6, "12345" fails and "123456" passes; the input filter also caps typed text at 6, so
            // only exactly 6 characters pass.
            Boolean isPassedValidation = inputListener.holder.challengeEdit.getText().
                    toString().length() >= inputListener.owner.items.
                    get(inputListener.position).getCrDigits();

            if(!isPassedValidation) {
                inputListener.holder.challengeEdit.setError(
                        inputListener.holder.itemView.getResources().
                                getString(R.string.ERR_INVALID_CHALLENGE_CODE)
                );
            } else {
                inputListener.request.setChallenge(
                        inputListener.holder.challengeEdit.getText().toString()
                );
                inputListener.owner.showCrOtp(
                        inputListener.holder,
                        inputListener.request
                );
            }
        } catch(final Exception error) {
            error.printStackTrace();
        }
    }
}
