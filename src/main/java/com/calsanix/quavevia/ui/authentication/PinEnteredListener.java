/*
 * Receives the full PIN once every PinEntryView digit is filled.
 */
package com.calsanix.quavevia.ui.authentication;

public interface PinEnteredListener {
    void onPinEntered(String pin);
}
