/*
 * Callback taking the OTP item the user picked from the list.
 */
package com.calsanix.quavevia.otp.list;

import com.calsanix.quavevia.otp.model.OtpGenerator;

public interface OtpSelectListener {
    void onOtpSelected(OtpGenerator otpItem);
}
