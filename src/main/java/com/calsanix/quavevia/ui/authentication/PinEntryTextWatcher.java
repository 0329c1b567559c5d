/*
 * Mirrors the PinEntryView's edit text into its digit cells after each change and reports the PIN
 * once all digits are typed.
 */
package com.calsanix.quavevia.ui.authentication;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import com.calsanix.quavevia.R;

class PinEntryTextWatcher implements TextWatcher {
    final PinEntryView pinEntryView;
    PinEntryTextWatcher(PinEntryView view) {
        this.pinEntryView = view;
    }
    public void afterTextChanged(Editable editable) {
        int length = editable.length();

        for (int i = 0; i < pinEntryView.digits; ++i) {
            TextView digitView;
            // Cells before the text length get the filled circle and the rest the empty one, e.g.
            // 4 digits with "12" fills cells 0 and 1 and leaves 2 and 3 empty.
            if (editable.length() > i) {
                String digitText;
                if (pinEntryView.mask != null && pinEntryView.mask.length() != 0) {
                    digitText = pinEntryView.mask;
                } else {
                    digitText = String.valueOf(editable.charAt(i));
                }

                digitView = (TextView) pinEntryView.getChildAt(i);
                digitView.setBackgroundResource(R.drawable.circle_pin_fill);
            } else {
                digitView = (TextView) pinEntryView.getChildAt(i);
                digitView.setBackgroundResource(R.drawable.circle_pin_empty);
            }

            // The accent follows the same rule as PinEntryFocusListener, but is updated only while
            // the edit text has focus.
            if (pinEntryView.editText.hasFocus()) {
                digitView.setSelected(pinEntryView.accentType == 1 || pinEntryView.accentType == 2 && (i == length || i == pinEntryView.digits - 1 && length == pinEntryView.digits));
            }
        }

        // Fires only when the length equals digits exactly, so partial entries and a cleared pad
        // report nothing.
        if (length == pinEntryView.digits && pinEntryView.onPinEnteredListener != null) {
            pinEntryView.onPinEnteredListener.onPinEntered(editable.toString());
        }

    }

    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }
}
