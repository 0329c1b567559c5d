package com.calsanix.quavevia.component;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;

import com.quavevia.module.common.AuthenticationType;
import com.quavevia.module.device.DeviceAuthentication;
import com.quavevia.module.device.FingerprintAuthentication;

/**
 * Holds the app's current device authentication: the PIN or fingerprint state read from the
 * accounts file, or the one set up since.
 */
public class AuthenticationModule {
    private final DeviceAuthentication authentication;

    public AuthenticationModule(DeviceAuthentication authentication) {
        this.authentication = authentication;
    }

    public DeviceAuthentication getAuthentication() {
        return authentication;
    }

    public AuthenticationType getAuthenticationType() {
        return authentication == null ? AuthenticationType.NONE : authentication.getAuthenticationType();
    }

    /**
     * The fingerprint authentication to unlock with, or a new one to enrol.
     */
    public FingerprintAuthentication getFingerprintConfig() {
        return authentication instanceof FingerprintAuthentication
                ? (FingerprintAuthentication) authentication : new FingerprintAuthentication();
    }

    public boolean isFingerprintAvailable(Context context) {
        FingerprintManager manager = context.getSystemService(FingerprintManager.class);
        return manager != null && manager.isHardwareDetected() && manager.hasEnrolledFingerprints();
    }
}
