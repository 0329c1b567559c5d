/*
 * Runs one fingerprint scan per startListening call and turns the result into a callback. init
 * must run before startListening to obtain the FingerprintManager. The authentication object then
 * supplies a cipher, in encrypt mode when a PIN is set and decrypt mode otherwise. On a recognised
 * finger the unlocked cipher either sets up the PIN or authenticates, and the boolean result picks
 * onAuthenticated or onError. stopListening cancels a pending scan.
 */
package com.quavevia.module.fingerprint;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;

import com.quavevia.module.device.FingerprintAuthentication;
import com.quavevia.module.exception.KeyGenerationException;

import javax.crypto.Cipher;

/**
 * Joins the fingerprint sensor to a {@link FingerprintAuthentication}: with a PIN set, a touch
 * enrols that PIN under the fingerprint key; without one, a touch unlocks the stored PIN.
 */
public class FingerprintConnector {
    /** Error code of a finger that was read but not recognised. */
    public static final int ERROR_NOT_RECOGNIZED = 101;

    public interface Callback {
        void onAuthenticated(FingerprintAuthentication fingerprintAuthentication);

        void onError(int errorCode, CharSequence message);
    }

    private final Context context;
    private final Callback callback;
    private final FingerprintAuthentication authentication;
    private FingerprintManager fingerprintManager;
    private CancellationSignal cancellationSignal;
    /**
     * Null means unlock mode. It is read when the cipher is chosen and again on success, so it
     * must not change during a scan.
     */
    private String pin;

    public FingerprintConnector(Context context, Callback callback, FingerprintAuthentication authentication) {
        this.context = context;
        this.callback = callback;
        this.authentication = authentication;
    }

    /**
     * True only when the service exists and a sensor is present; enrolled fingers are checked
     * separately by fingerprintSupported.
     */
    public Boolean init() {
        fingerprintManager = context.getSystemService(FingerprintManager.class);
        return fingerprintManager != null && fingerprintManager.isHardwareDetected();
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public boolean fingerprintSupported() {
        return fingerprintManager != null && fingerprintManager.isHardwareDetected()
                && fingerprintManager.hasEnrolledFingerprints();
    }

    public void startListening() {
        Cipher cipher;
        try {
            cipher = authentication.getCipher(pin != null ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE);
        } catch (KeyGenerationException e) {
            // When no cipher can be built, this reports hardware unavailable and no scan starts.
            callback.onError(FingerprintManager.FINGERPRINT_ERROR_HW_UNAVAILABLE, e.getMessage());
            return;
        }
        // A new signal for each scan, so stopListening cancels only the latest one.
        cancellationSignal = new CancellationSignal();
        fingerprintManager.authenticate(new FingerprintManager.CryptoObject(cipher), cancellationSignal, 0,
                new FingerprintManager.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                        Cipher unlocked = result.getCryptoObject().getCipher();
                        Boolean ok;
                        try {
                            ok = pin != null ? authentication.setup(unlocked, pin) : authentication.authenticate(unlocked);
                        } catch (KeyGenerationException e) {
                            // A key failure is reported like an unrecognised finger: code 101 with
                            // no message.
                            ok = false;
                        }
                        if (ok)
                            callback.onAuthenticated(authentication);
                        else
                            callback.onError(ERROR_NOT_RECOGNIZED, null);
                    }

                    @Override
                    public void onAuthenticationFailed() {
                        // A finger that was read but did not match; the scan keeps listening, so
                        // this can fire several times.
                        callback.onError(ERROR_NOT_RECOGNIZED, null);
                    }

                    @Override
                    public void onAuthenticationError(int errorCode, CharSequence message) {
                        // System errors, cancellation included, pass through with their own codes
                        // and messages.
                        callback.onError(errorCode, message);
                    }
                }, null);
    }

    public void stopListening() {
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            // Cleared so that a second call does nothing.
            cancellationSignal = null;
        }
    }
}
