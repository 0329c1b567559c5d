/*
 * Receives the outcome of an offline OTP request: the OTP on success, or an integer error code.
 */
package com.calsanix.quavevia.binding;

import com.quavevia.module.otp.OtpInfo;

public interface OtpCallback {
    void onOtpReceived(OtpInfo otp);

    void onError(Integer error);
}
