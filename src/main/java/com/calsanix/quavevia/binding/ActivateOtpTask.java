/*
 * Activates OTP for one account on a background thread and reports to a ResultCallback on the main
 * thread. doInBackground turns the service outcome into an integer: 1 on success, 20021 when the
 * service returns false, or the library exception's error code; onPostExecute sends 1 to onSuccess
 * and any other code to onError.
 */
package com.calsanix.quavevia.binding;

import android.os.AsyncTask;

import com.quavevia.module.account.Account;
import com.quavevia.module.device.DeviceAuthentication;
import com.quavevia.module.exception.QuaveviaException;

class ActivateOtpTask extends AsyncTask<Void, Void, Integer> {
    final AccountManager accountManager;
    final ResultCallback callback;
    final Account account;
    final DeviceAuthentication authentication;
    /**
     * Holds the caller's value; AccountManager.activateOtp passes its deviceId here, and it is
     * used only without a serial id.
     */
    final String username;

    ActivateOtpTask(AccountManager am, ResultCallback cb, Account account, DeviceAuthentication authentication, String username) {
        this.accountManager = am;
        this.callback = cb;
        this.account = account;
        this.authentication = authentication;
        this.username = username;
    }

    @Override
    protected Integer doInBackground(Void... r) {
        Integer result;
        try {
            Boolean isSuccess = false;
            // The serial-aware overload takes the stored serial and a TRUE flag in place of the
            // username.
            if (accountManager.buildSerialId!=null) {
                isSuccess = AccountManager.otpService.activateOtp(accountManager.buildSerialId, Boolean.TRUE, account.getAccountInfo(), account.getOtpInfo(), authentication);
            } else {
                isSuccess = AccountManager.otpService.activateOtp(username, account.getAccountInfo(), account.getOtpInfo(), authentication);
            }
            if (!isSuccess)
                result = 20021;
            else {
                result = 1;
            }
        } catch (QuaveviaException e) {
            e.printStackTrace();
            result = e.getErrorCode();
        }
        return result;
    }

    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);
        // result is an Integer, so == 1 unboxes and compares values. Both error branches pass the
        // code on unchanged.
        if (result == 1)
            callback.onSuccess();
        else if (result == 20044)
            callback.onError(20044);
        else
            callback.onError(result);
    }
}
