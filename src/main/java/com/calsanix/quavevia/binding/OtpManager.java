/*
 * Entry point for offline OTP requests. getInstance creates the single instance and the static
 * OtpService that OfflineOtpTask reads through the class, so it must be called before a request;
 * getOfflineOtp starts one background task per call.
 */
package com.calsanix.quavevia.binding;

import com.quavevia.module.device.DeviceAuthentication;
import com.quavevia.module.otp.OtpService;

public class OtpManager {

    /**
     * Separate from AccountManager.otpService; each class creates its own.
     */
    static OtpService otpService = null;

    private static OtpManager instance = null;

    public static OtpManager getInstance() {
        if (instance == null)
            instance = new OtpManager();

        // Checked on every getInstance call, not only when the instance is first created.
        if (otpService == null)
            otpService = new OtpService();

        return instance;
    }

    /**
     * registrationId may be null to use the service overload without it. The callback is invoked
     * on the worker thread.
     */
    public void getOfflineOtp(String username, String deviceId, String registrationId, DeviceAuthentication authentication, OtpCallback callback) {
        new OfflineOtpTask(this, registrationId, username, deviceId, authentication, callback).execute();
    }
}
