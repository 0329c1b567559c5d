/*
 * Starts one-time-password activation and synchronisation for an account. Each method passes the
 * device serial, the account and the authentication to the AccountManager singleton, which reports
 * through the caller's ResultCallback.
 */
package com.calsanix.quavevia.viewmodel;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.os.Build;

import com.quavevia.module.account.Account;
import com.quavevia.module.device.DeviceAuthentication;
import com.calsanix.quavevia.binding.AccountManager;
import com.calsanix.quavevia.binding.ResultCallback;

public class OtpViewModel extends AndroidViewModel {
    private String serial;
    private Application application;

    public OtpViewModel(Application application) {
        super(application);

        this.application = application;
        // Read once at construction and reused for both calls.
        this.serial = Build.SERIAL;
    }

    public void generateOtp(Account account, DeviceAuthentication authentication, final ResultCallback callback) {
        AccountManager.getInstance(application).activateOtp(this.serial, account, authentication, callback);
    }

    public void validateOtp(Account account, DeviceAuthentication authentication, final ResultCallback callback) {
        // Calls syncOtp with the same serial that activation uses.
        AccountManager.getInstance(application).syncOtp(this.serial, account, authentication, callback);
    }
}
