/*
 * Fetches an offline OTP in the background through the static OtpService held by OtpManager, then
 * hands the OTP or an error code to an OtpCallback. The callback is invoked inside doInBackground,
 * so it runs on the worker thread, not the main thread. OtpManager.getInstance must have run first
 * so the service exists.
 */
package com.calsanix.quavevia.binding;

import android.os.AsyncTask;

import com.quavevia.module.device.DeviceAuthentication;
import com.quavevia.module.exception.QuaveviaException;
import com.quavevia.module.otp.OtpInfo;
import com.calsanix.quavevia.util.ApprovalConstants;

class OfflineOtpTask extends AsyncTask<Void, Void, Void> {
    final String registrationId;
    final String username;
    final String deviceId;
    final DeviceAuthentication authentication;
    final OtpCallback callback;

    OfflineOtpTask(OtpManager manager, String registrationId, String username, String deviceId, DeviceAuthentication authentication, OtpCallback callback) {
        this.registrationId = registrationId;
        this.username = username;
        this.deviceId = deviceId;
        this.authentication = authentication;
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(Void... r) {
        try {
            OtpInfo offlineOtp = null;
            // With a registration id the service overload that takes it is used; with null, the
            // overload without it.
            if (registrationId!=null) {
                offlineOtp = OtpManager.otpService.getOfflineOtp(username, deviceId, registrationId, authentication);
            } else {
                offlineOtp = OtpManager.otpService.getOfflineOtp(username, deviceId, authentication);
            }
            // A null OTP without an exception is reported as ERR_GENERIC.
            if (offlineOtp != null)
                this.callback.onOtpReceived(offlineOtp);
            else
                this.callback.onError(ApprovalConstants.ERR_GENERIC);
        } catch (QuaveviaException e) {
            this.callback.onError(e.getErrorCode());
        }
        // No onPostExecute is defined, so all reporting happens above and the null return carries
        // nothing.
        return null;
    }
}
