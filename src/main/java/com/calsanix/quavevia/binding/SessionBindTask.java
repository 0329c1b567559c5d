/*
 * Binds an account with a session from the credentials instead of online provisioning, on a
 * background thread. It takes the held device info or a new one, stamps the chosen registration id
 * on it, completes and confirms the bind, merges the returned account, and copies the two cipher
 * keys from the bind result into that device info before saving and publishing. Unlike
 * OnlineBindTask it needs no existing cipher keys, maps crypto failures to 20040 and other
 * unexpected exceptions to 3003, and posts its own device info object after the save rather than
 * the bind's.
 */
package com.calsanix.quavevia.binding;

import android.os.AsyncTask;

import com.quavevia.module.account.SessionInfo;
import com.quavevia.module.common.BindInfo;
import com.quavevia.module.common.Configuration;
import com.quavevia.module.device.DeviceAuthentication;
import com.quavevia.module.device.DeviceInfo;
import com.quavevia.module.exception.QuaveviaException;
import com.quavevia.module.exception.CryptoException;
import com.calsanix.quavevia.util.ApprovalConstants;

class SessionBindTask extends AsyncTask<Void, Void, Integer> {
    final AccountManager accountManager;
    final ResultCallback callback;
    /**
     * Filled from the key and note arguments of AccountManager.bindOfflineAccount.
     */
    final String username;
    final String password;
    final String defaultRegistrationId;
    final String serialNumber;
    final String deviceType;
    final String model;
    final DeviceAuthentication authentication;
    final String deviceId;

    SessionBindTask(AccountManager am, ResultCallback cb, String username, String password, String defaultRegistrationId, String serialNumber, String deviceType, String model, DeviceAuthentication authentication,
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
        DeviceInfo deviceInfo = null;

        try {
            // The live data's current object, so the setters below change in place the device info
            // that observers already hold.
            deviceInfo = (DeviceInfo) accountManager.deviceInfoLiveData.getValue();

            step = ApprovalConstants.STEP_GET_SESSION;
            SessionInfo sessionInfo = AccountManager.accountService.getSessionInfo(username, password);

            // A null session returns 20040, the same code the crypto catch below uses.
            if (sessionInfo == null)
                return 20040;

            String name;
            // Reuses a non-empty stored registration id, else the caller's default; unlike the
            // online task no cipher keys are checked.
            if (deviceInfo != null && deviceInfo.getRegistrationId() != null && !deviceInfo.getRegistrationId().isEmpty()) {
                name = deviceInfo.getRegistrationId();
            } else {
                step = ApprovalConstants.STEP_DEFAULT_REGISTRATION;
                name = defaultRegistrationId;
            }
            // With no device info held yet, a new one carries the registration id.
            if (deviceInfo == null)
                deviceInfo = new DeviceInfo();
            // Set before bindComplete, which receives this device info.
            deviceInfo.setRegistrationId(name);

            if (accountManager.buildSerialId !=null) {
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

            // updateBindCompleteStatus is tried first, with updateBindStatus as a fallback; 3003
            // only when both return false.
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

            // Replaces the account with the same username or appends it, without posting yet.
            accountManager.updateAccount(bindInfo.getAccount());
            // Only the two cipher keys are copied; the other fields of the bind's device info stay
            // out of the held object.
            deviceInfo.setCipherEncKey(bindInfo.getDeviceInfo().getCipherEncKey());
            deviceInfo.setCipherSignKey(bindInfo.getDeviceInfo().getCipherSignKey());
        } catch (QuaveviaException e) {
            return e.getErrorCode();
        } catch (Exception e2) {
            // CryptoException gives 20040; any other exception, runtime ones included, gives 3003.
            if (e2 instanceof CryptoException) {
                return 20040;
            } else
                return 3003;
        }
        // The file gets the bind's device info, while memory and observers get the local object
        // carrying the copied keys.
        try {
            if (accountManager.buildSerialId !=null ) {
                accountManager.fileSystem.saveAccountsToFile(accountManager.accounts, bindInfo.getDeviceInfo(),
                        Configuration.getInstance(), authentication, ApprovalConstants.configFileName, accountManager.buildSerialId,
                        accountManager.context);
            } else {
                accountManager.fileSystem.saveAccountsToFile(accountManager.accounts, bindInfo.getDeviceInfo(),
                        Configuration.getInstance(), authentication,
                        ApprovalConstants.configFileName, accountManager.context);
            }
            // Posts happen only after a successful save; a save failure returns 20001 and leaves
            // the held device info unassigned, though its registration id and keys were already
            // set in place.
            accountManager.accountsLiveData.postValue(accountManager.accounts);
            accountManager.deviceInfoLiveData.postValue(deviceInfo);
            // Later saves write the held device info, so it becomes the bound device's.
            accountManager.deviceInfo = deviceInfo;
        } catch (Exception e) {
            e.printStackTrace();
            return 20001;
        }
        return 1;
    }

    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);
        // Any code other than 1 goes to onError unchanged.
        if (result != 1)
            callback.onError(result);
        else
            callback.onSuccess();
    }
}
