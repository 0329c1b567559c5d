package com.calsanix.quavevia.text;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

// Formats the digits typed into the field as groups of four separated by dashes.
final class PatternTextWatcher implements TextWatcher {
    final EditText editText;
    String escuredDigits;
    boolean ignoreChange;

    PatternTextWatcher(final EditText editText) {
        this.editText = editText;
        this.escuredDigits = "";
    }

    @Override
    public void onTextChanged(final CharSequence s, final int start, final int before,
                              final int count) {
        // Strip everything but digits
        final String digits = s.toString().replaceAll("[^0-9]*", "");
        // Since setting the new text will call this function, we need to
        // prevent an endless loop
        // Therefore we use a flag.
        if (ignoreChange) {
            escuredDigits = digits;
            ignoreChange = false;
            return;
        }
        // Our new string
        String escured = "";
        // The pattern we have to use
        final String pattern = "####-####-####-####-####-####-####";
        // Seven groups of four digits, so at most 28 digits are kept; any further digits are
        // dropped.
        final char[] patternArray = pattern.toCharArray();
        int i = 0;
        // A separator is emitted only while a digit remains, so "12345" becomes "1234-5" and
        // "1234" never gains a trailing dash.
        for (final char c : patternArray) {
            // If we have a seperator
            if (c != '#' && digits.length() >= escuredDigits.length() ||
                    c != '#' && digits.length() < escuredDigits.length() &&
                            digits.length() != i) {
                escured = escured + c;
                // if we have a character assume we append the new digit
            } else {
                try {
                    // charAt throws once the digits run out, and the catch ends formatting there.
                    escured = escured + digits.charAt(i);
                    i++;
                } catch (final Exception ex) {
                    // If our string has ended break out
                    break;
                }
            }
        }
        // This flag prevents an endless loop
        ignoreChange = true;
        // setText calls this method again; ignoreChange is already set, so that call only records
        // the digits.
        editText.setText(escured);
        // Puts the cursor at the end, because setText moves it to the start.
        editText.setSelection(escured.length());
    }

    @Override
    public void afterTextChanged(final Editable editable) {
    }

    @Override
    public void beforeTextChanged(final CharSequence s, final int start, final int count,
                                  final int after) {
    }
}
