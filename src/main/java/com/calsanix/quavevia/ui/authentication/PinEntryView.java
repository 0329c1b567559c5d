/*
 * Builds a PIN field from a row of dot views and a transparent 1×1 EditText that receives the
 * digits. Tapping the row focuses that field and opens the soft keyboard. Text changes go to a
 * PinEntryTextWatcher and focus changes to a PinEntryFocusListener, both given this view. The
 * typed text survives recreation through SavedState.
 */
package com.calsanix.quavevia.ui.authentication;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.calsanix.quavevia.R;

/**
 * PIN entry: a row of digit cells drawn as dots over a hidden field that takes the typing.
 */
public class PinEntryView extends LinearLayout {
    private static final int DEFAULT_DIGITS = 6;

    /**
     * Set to DEFAULT_DIGITS before the constructor body runs, so the dot count and the field's
     * maximum length are both 6.
     */
    int digits = DEFAULT_DIGITS;
    int accentType = 2;
    int accentWidth = 3;
    int accentColor = 0xFF195AAA;
    boolean accentRequiresFocus = true;
    String mask = "*";
    EditText editText;
    View.OnFocusChangeListener onFocusChangeListener;
    PinEnteredListener onPinEnteredListener;

    public PinEntryView(Context context) {
        this(context, null);
    }

    public PinEntryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        // Each cell is 24 dp converted to pixels. At density 2.0 that is 48 px, with 12 px margins
        // on each side.
        int size = (int) (24 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < digits; i++) {
            PinDotView dot = new PinDotView(this, context);
            dot.setBackgroundResource(R.drawable.circle_pin_empty);
            LayoutParams params = new LayoutParams(size, size);
            params.setMargins(size / 4, 0, size / 4, 0);
            addView(dot, params);
        }
        editText = new EditText(context);
        editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        // The length filter matches the dot count, so a seventh digit is not accepted.
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(digits)});
        // The field is fully transparent but still in the layout, so it can take focus and
        // keyboard input while the dots show the state.
        editText.setAlpha(0f);
        editText.addTextChangedListener(new PinEntryTextWatcher(this));
        editText.setOnFocusChangeListener(new PinEntryFocusListener(this));
        addView(editText, new LayoutParams(1, 1));
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showKeyboard();
            }
        });
    }

    public void setOnPinEnteredListener(PinEnteredListener listener) {
        this.onPinEnteredListener = listener;
    }

    /**
     * Keeps the listener in a field without calling super, so it is not registered on this layout
     * itself.
     */
    @Override
    public void setOnFocusChangeListener(View.OnFocusChangeListener listener) {
        this.onFocusChangeListener = listener;
    }

    public void clearPin() {
        editText.setText("");
    }

    /**
     * Focus is requested first so the soft keyboard attaches to the hidden field.
     */
    public void showKeyboard() {
        editText.requestFocus();
        InputMethodManager manager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    public void hideKeyboard() {
        InputMethodManager manager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        SavedState state = new SavedState(super.onSaveInstanceState());
        state.pin = editText.getText().toString();
        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable parcelable) {
        // Assumes the parcelable is the SavedState from onSaveInstanceState. The parent state is
        // restored before the text is set again, and setting the text fires the text watcher.
        SavedState state = (SavedState) parcelable;
        super.onRestoreInstanceState(state.getSuperState());
        editText.setText(state.pin);
    }

    /**
     * The typed digits, kept across a configuration change.
     */
    static class SavedState extends BaseSavedState {
        public static final Parcelable.Creator CREATOR = new SavedStateCreator();
        String pin;

        SavedState(Parcelable superState) {
            super(superState);
        }

        /**
         * Reads in the order writeToParcel writes: the parent state first, then the PIN.
         */
        SavedState(Parcel source, ClassLoader loader) {
            super(source);
            pin = source.readString();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeString(pin);
        }
    }
}
