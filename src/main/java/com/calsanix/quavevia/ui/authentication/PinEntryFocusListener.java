/*
 * Keeps the digit cells' accent in step with the view's edit text focus and forwards each focus
 * change to a listener set on the PinEntryView.
 */
package com.calsanix.quavevia.ui.authentication;

import android.view.View;

class PinEntryFocusListener implements View.OnFocusChangeListener {
    final PinEntryView pinEntryView;

    PinEntryFocusListener(PinEntryView view) {
        this.pinEntryView = view;
    }

    public void onFocusChange(View view, boolean hasFocus) {
        int length = pinEntryView.editText.getText().length();

        for (int i = 0; i < pinEntryView.digits; ++i) {
            // accentType 1 marks every cell while focused; accentType 2 marks only the next cell
            // to fill, or the last when full, e.g. 4 digits with 2 typed marks cell 2, with 4
            // typed cell 3.
            pinEntryView.getChildAt(i).setSelected(hasFocus && (pinEntryView.accentType == 1 || pinEntryView.accentType == 2 && (i == length || i == pinEntryView.digits - 1 && length == pinEntryView.digits)));
        }

        pinEntryView.editText.setSelection(length);
        if (pinEntryView.onFocusChangeListener != null) {
            pinEntryView.onFocusChangeListener.onFocusChange(pinEntryView, hasFocus);
        }

    }
}
