/*
 * Returns a new PatternTextWatcher bound to the given EditText, so callers never need the
 * package-private class itself.
 */
package com.calsanix.quavevia.text;

import android.text.TextWatcher;
import android.widget.EditText;

public abstract class TextWatcherFactory {
    public static TextWatcher create(final EditText editText) {
        return new PatternTextWatcher(editText);
    }
}
