/*
 * Binds an account through online provisioning on a background thread. It provisions a session
 * from the credentials, picks the registration name, completes the bind, confirms the bind status,
 * merges the returned account into AccountManager, then publishes and saves the returned device
 * info with the accounts. Each stage returns an integer code early on failure, and 1 means all
 * passed; onPostExecute sends 1 to onSuccess and everything else to onError. It reads and writes
 * the manager's package fields directly.
 */
package com.calsanix.quavevia.binding;

import android.os.AsyncTask;

import com.quavevia.module.account.SessionInfo;
import com.quavevia.module.common.BindInfo;
import com.quavevia.module.common.Configuration;
import com.quavevia.module.common.ErrorDetails;
import com.quavevia.module.device.DeviceAuthentication;
import com.quavevia.module.device.DeviceInfo;
import com.quavevia.module.exception.QuaveviaException;
import com.calsanix.quavevia.util.ApprovalConstants;

class OnlineBindTask extends AsyncTask<Void, Void, Integer> {
    final AccountManager accountManager;
    final ResultCallback callback;
    /**
     * Filled from the key and note arguments of AccountManager.bindAccount.
     */
    final String username;
    final String password;
    final String defaultRegistrationId;
    final String serialNumber;
    final String deviceType;
    final String model;
    final DeviceAuthentication authentication;
    final String deviceId;

    OnlineBindTask(AccountManager am, ResultCallback cb, String username, String password, String defaultRegistrationId, String serialNumber, String deviceType, String model, DeviceAuthentication authentication,
                   String deviceId) {
        this.accountManager = am;
        this.callback = cb;
        this.username = username;
        this.password = password;
        this.defaultRegistrationId = defaultRegistrationId;
        this.serialNumber = serialNumber;
        this.deviceType = deviceType;
        this.model = model;
        this.authentication = authentication;
        this.deviceId = deviceId;
    }

    @Override
    protected Integer doInBackground(Void... r) {

        Integer step = null;
        BindInfo bindInfo = null;

        try {
            step = ApprovalConstants.STEP_ONLINE_PROVISIONING;
            SessionInfo sessionInfo = AccountManager.accountService.onlineProvisioning(username, password);

            // A null session ends the task with ERR_INVALID_SESSION before any bind call.
            if (sessionInfo == null)
                return ErrorDetails.ERR_INVALID_SESSION;

            // The live data's current value, that is the last device info delivered; it may be
            // null when nothing has been delivered yet.
            DeviceInfo deviceInfo = (DeviceInfo) accountManager.deviceInfoLiveData.getValue();
            String name;
            // A non-empty stored registration id is reused as the bind name, and then both cipher
            // keys must be non-empty or the task returns 3003. Otherwise the caller's
            // defaultRegistrationId is used; for example, a stored empty id falls to the default
            // branch.
            if (deviceInfo != null && deviceInfo.getRegistrationId() != null && !deviceInfo.getRegistrationId().isEmpty()) {
                name = deviceInfo.getRegistrationId();
                if (deviceInfo.getCipherEncKey().isEmpty() || deviceInfo.getCipherSignKey().isEmpty()) {
                    return 3003;
                }
            } else {
                step = ApprovalConstants.STEP_DEFAULT_REGISTRATION;
                name = defaultRegistrationId;
            }

            // The serial-aware bindComplete passes the stored serial and TRUE where the plain one
            // passes deviceId.
            if (accountManager.buildSerialId!=null) {
                step = ApprovalConstants.STEP_BIND_COMPLETE;
                bindInfo = AccountManager.accountService.bindComplete(sessionInfo, name, serialNumber, deviceType, model,
                        accountManager.buildSerialId, Boolean.TRUE, deviceInfo, authentication);
            } else {
                step = ApprovalConstants.STEP_BIND_COMPLETE;
                bindInfo = AccountManager.accountService.bindComplete(sessionInfo, name, serialNumber, deviceType, model, deviceId, deviceInfo, authentication);
            }

            // A null bind result means nothing was bound, which is reported as 20016.
            if (bindInfo == null)
                return 20016;

            // updateBindCompleteStatus is tried first; only if it returns false does
            // updateBindStatus run, and 3003 is returned only when both fail. The serial-aware
            // updateBindStatus takes the serial before the session.
            if (accountManager.buildSerialId!=null) {
                step = ApprovalConstants.STEP_UPDATE_BIND_COMPLETE;
                if (!AccountManager.accountService.updateBindCompleteStatus(sessionInfo, accountManager.buildSerialId, Boolean.TRUE, bindInfo.getAccount().getAccountInfo(), bindInfo.getAccount().getOtpInfo(), authentication)) {
                    step = ApprovalConstants.STEP_UPDATE_BIND_STATUS;
                    if (!AccountManager.accountService.updateBindStatus(accountManager.buildSerialId, sessionInfo, bindInfo.getAccount().getAccountInfo(), authentication))
                        return 3003;
                }
            } else {
                step = ApprovalConstants.STEP_UPDATE_BIND_COMPLETE;
                if (!AccountManager.accountService.updateBindCompleteStatus(sessionInfo, deviceId, bindInfo.getAccount().getAccountInfo(), bindInfo.getAccount().getOtpInfo(), authentication)) {
                    step = ApprovalConstants.STEP_UPDATE_BIND_STATUS;
                    if (!AccountManager.accountService.updateBindStatus(sessionInfo, bindInfo.getAccount().getAccountInfo(), authentication))
                        return 3003;
                }
            }

            // Replaces the account with the same username or appends it, changing the shared list
            // on the worker thread without posting; the post comes below.
            accountManager.updateAccount(bindInfo.getAccount());
        } catch (QuaveviaException e) {
            return e.getErrorCode();
        }
        // Failures from here on, after the service has accepted the bind, are reported as 20001.
        try {
            accountManager.deviceInfoLiveData.postValue(bindInfo.getDeviceInfo());
            // Later saves write the held device info, so it becomes the bound device's.
            accountManager.deviceInfo = bindInfo.getDeviceInfo();
            // postValue because this runs on the worker thread; setValue would need the main
            // thread.
            accountManager.accountsLiveData.postValue(accountManager.accounts);
            if (accountManager.buildSerialId!=null) {
                // Saves the bind's device info, the object just stored in
                // accountManager.deviceInfo, with the merged list.
                accountManager.fileSystem.saveAccountsToFile(accountManager.accounts, bindInfo.getDeviceInfo(),
                        Configuration.getInstance(), authentication, ApprovalConstants.configFileName, accountManager.buildSerialId, accountManager.context);
            } else {
                accountManager.fileSystem.saveAccountsToFile(accountManager.accounts, bindInfo.getDeviceInfo(),
                        Configuration.getInstance(), authentication, ApprovalConstants.configFileName, accountManager.context);
            }
        } catch (Exception e2) {
            e2.printStackTrace();
            return 20001;
        }
        return 1;
    }

    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);
        // Any code other than 1, such as ERR_INVALID_SESSION, 3003, 20016 or a library error code,
        // goes to onError.
        if (result != 1)
            callback.onError(result);
        else
            callback.onSuccess();
    }
}
