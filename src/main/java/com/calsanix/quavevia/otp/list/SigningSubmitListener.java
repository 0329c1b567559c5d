/*
 * Handles the generate button in signing mode. It hides the keyboard and clears the previous
 * error. Then it either stores the typed text as the request's challenge and asks the adapter for
 * the signing OTP, or marks the field with an invalid-input error. Exceptions are printed and
 * otherwise ignored.
 */
package com.calsanix.quavevia.otp.list;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.calsanix.quavevia.R;

class SigningSubmitListener implements View.OnClickListener {
    final SigningInputListener inputListener;

    SigningSubmitListener(final SigningInputListener inputListener) {
        this.inputListener = inputListener;
    }

    @Override
    public void onClick(final View v) {
        try {
            InputMethodManager imm = (InputMethodManager) inputListener.holder.itemView.getContext().
                    getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(inputListener.holder.challengeEdit.getWindowToken(), 0);
            inputListener.holder.challengeEdit.setError(null);

            // Any non-empty text passes, so unlike challenge mode a value shorter than signDigits
            // is accepted; for example, "12" passes when signDigits is 8.
            Boolean isPassedValidation = !inputListener.holder.challengeEdit.
                    getText().toString().isEmpty();

            if(isPassedValidation) {
                inputListener.request.setChallenge(
                        inputListener.holder.challengeEdit.getText().toString()
                );
                inputListener.owner.showSignOtp(inputListener.holder, inputListener.request);
            } else {
                inputListener.holder.challengeEdit.setError(
                        inputListener.holder.itemView.getResources().
                                getString(R.string.ERR_INVALID_INPUT_DATA)
                );
            }
        } catch(final Exception error) {
            error.printStackTrace();
        }
    }
}
