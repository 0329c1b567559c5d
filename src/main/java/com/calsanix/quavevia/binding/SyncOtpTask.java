/*
 * Synchronizes OTP state for one account in the background and reports to a ResultCallback on the
 * main thread. The whole Account goes to the service; a false result becomes 20044, success
 * becomes 1, and a library exception passes its error code through.
 */
package com.calsanix.quavevia.binding;

import android.os.AsyncTask;

import com.quavevia.module.account.Account;
import com.quavevia.module.device.DeviceAuthentication;
import com.quavevia.module.exception.QuaveviaException;

class SyncOtpTask extends AsyncTask<Void, Void, Integer> {
    final AccountManager accountManager;
    final ResultCallback callback;
    final Account account;
    final DeviceAuthentication authentication;
    /**
     * Receives the device id from AccountManager.syncOtp; used only when no serial id is stored.
     */
    final String username;

    SyncOtpTask(AccountManager am, ResultCallback cb, Account account, DeviceAuthentication authentication, String username) {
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
            if (accountManager.buildSerialId!=null) {
                isSuccess = AccountManager.otpService.syncOtp(accountManager.buildSerialId, Boolean.TRUE, account, authentication);
            } else {
                isSuccess = AccountManager.otpService.syncOtp(username, account, authentication);
            }
            // A false result gives 20044 here, where ActivateOtpTask gives 20021.
            if (isSuccess == Boolean.FALSE)
                result = 20044;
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
        // The 20044 branch and the general branch pass the same code to onError.
        if (result == 1)
            callback.onSuccess();
        else if (result == 20044)
            callback.onError(20044);
        else
            callback.onError(result);
    }
}
