/*
 * Changes the device-level security setup: the PIN, the server URLs and the keys that protect
 * stored accounts. Each change goes through the AccountManager singleton, which saves accounts
 * under a given DeviceAuthentication and reports back through a ResultCallback. The PinCallback,
 * DeviceInitCallback and DeviceKeyCallback wrappers install the new authentication in the
 * application's component only after that save succeeds. Re-keying reads the current accounts and
 * device info from AccountManager's LiveData, converts them from the old to the new
 * authentication, and then saves.
 */
package com.calsanix.quavevia.viewmodel;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.content.Context;
import android.content.SharedPreferences;

import com.quavevia.module.account.Account;
import com.quavevia.module.common.Configuration;
import com.quavevia.module.device.DeviceAuthentication;
import com.quavevia.module.device.DeviceInfo;
import com.quavevia.module.device.FileSystem;
import com.quavevia.module.device.KeyOperation;
import com.quavevia.module.device.PinAuthentication;
import com.calsanix.quavevia.QuaveviaApplication;
import com.calsanix.quavevia.component.AppComponents;
import com.calsanix.quavevia.binding.AccountManager;
import com.calsanix.quavevia.binding.ResultCallback;
import com.calsanix.quavevia.util.ApprovalConstants;

import java.util.ArrayList;
import java.util.List;

public class ConfigurationViewModel extends AndroidViewModel {
    /**
     * Package-private so that the three callback classes can swap its authentication module.
     */
    AppComponents quaveviaComponent;

    /**
     * Static, yet replaced by each new instance's constructor, so all instances share the most
     * recently created KeyOperation.
     */
    private static KeyOperation keyOperation;
    private String buildSerial;
    private Application application;

    public ConfigurationViewModel(Application application) {
        super(application);
        FileSystem fileSystem = new FileSystem();
        keyOperation = new KeyOperation();

        this.application = application;
        quaveviaComponent = ((QuaveviaApplication) application).getComponents();

        SharedPreferences prefs = this.application.getApplicationContext().getSharedPreferences("BUILDSERIAL_UNIQUE_ID", Context.MODE_PRIVATE);
        buildSerial = prefs.getString("BUILDSERIAL_UNIQUE_ID", null);
    }

    public void setPin(String pin, ResultCallback callback) {
        PinAuthentication authentication = new PinAuthentication();
        // When a stored build serial exists, the two-argument setPin receives it alongside the
        // PIN; otherwise only the PIN is given.
        if (buildSerial != null) {
            authentication.setPin(pin, buildSerial);
        } else {
            authentication.setPin(pin);
        }

        // Both the remaining tries and the limit start at DEFAULT_LIMIT, so a new PIN begins with
        // a full count.
        authentication.setRemainingTry(DeviceAuthentication.DEFAULT_LIMIT);
        authentication.setTryLimit(DeviceAuthentication.DEFAULT_LIMIT);

        // Accounts are saved under the new PIN first; PinCallback makes it the active
        // authentication only if that save succeeds.
        AccountManager.getInstance(getApplication()).saveAccounts(authentication, new PinCallback(this,authentication,callback));
    }

    public void setServerUrls(String service_url, String approval_url, ResultCallback callback) {
        // The URLs go into the global Configuration singleton at once, before accounts are
        // cleared, so a failing clear still leaves the new URLs in place.
        Configuration.getInstance().setWebServiceUrl(service_url);
        Configuration.getInstance().setApprovalUrl(approval_url);

        DeviceAuthentication authentication = quaveviaComponent.getAuthenticationModule().getAuthentication();
        // Existing accounts are cleared with the authentication that is active now, and the
        // caller's callback receives the result directly.
        AccountManager.getInstance(getApplication()).clearAccounts(authentication, callback);
    }

    public void updateAccountKeys(DeviceAuthentication newAuthentication, ResultCallback callback){
        DeviceAuthentication oldAuthentication = quaveviaComponent.getAuthenticationModule().getAuthentication();
        List<Account> accountList = (List<Account>) AccountManager.getInstance(getApplication()).getAccountsLiveData().getValue();
        DeviceInfo deviceInfo = (DeviceInfo) AccountManager.getInstance(getApplication()).getDeviceInfoLiveData().getValue();

        // With no current authentication, or with empty key info, the method returns without
        // calling the callback.
        if(oldAuthentication==null || oldAuthentication.getKeyInfo().equals("")) return;
        try {
            // Both cipher keys must be non-null and non-empty; a null deviceInfo or accountList
            // throws NullPointerException, which the catch below turns into ERR_GENERIC.
            boolean keysExist = (deviceInfo.getCipherSignKey()!=null && !deviceInfo.getCipherSignKey().equals("")) &&
                    (deviceInfo.getCipherEncKey()!=null && !deviceInfo.getCipherEncKey().equals(""));

            // The device keys, when both are present, are re-keyed in place under the new
            // authentication, as the accounts are below.
            if(keysExist){
                AccountManager.getInstance(getApplication()).getDeviceInfoLiveData().setValue(buildSerial != null
                        ? keyOperation.updateDeviceKey(buildSerial, oldAuthentication, newAuthentication, deviceInfo)
                        : keyOperation.updateDeviceKey(oldAuthentication, newAuthentication, deviceInfo));
            }

            // An empty list skips the loop and goes straight to saving under the new
            // authentication.
            if(accountList.size()>0) {
                List<Account> newAccountList = new ArrayList<>();

                for(Account account : accountList){
                    Account updateAcc;
                    // The build-serial overload is used whenever the serial exists, matching how
                    // setPin chose its setPin variant.
                    if(buildSerial!=null) {
                        updateAcc = keyOperation.updateAccountKey(buildSerial, oldAuthentication, newAuthentication, account);
                    }else{
                        updateAcc = keyOperation.updateAccountKey(oldAuthentication, newAuthentication, account);
                    }

                    // A failed account reports 1002 and stops before anything is stored.
                    if(updateAcc==null) {
                        callback.onError(ApprovalConstants.ERR_GENERIC);
                        return;
                    }
                    newAccountList.add(updateAcc);
                }

                // The accounts LiveData is replaced only after every account has converted; it
                // uses setValue, so this method must be called on the main thread.
                AccountManager.getInstance(getApplication()).getAccountsLiveData().setValue(newAccountList);
            }
            // DeviceInitCallback makes newAuthentication active once the save succeeds.
            AccountManager.getInstance(getApplication()).saveAccounts(newAuthentication, new DeviceInitCallback(this,newAuthentication,callback));
        } catch (Exception e) {
            e.printStackTrace();
            callback.onError(ApprovalConstants.ERR_GENERIC);
        }
    }

    public void saveAuthentication(DeviceAuthentication authentication, ResultCallback callback){
        // Saves the accounts under the given authentication without re-keying them;
        // DeviceKeyCallback activates that authentication on success.
        AccountManager.getInstance(getApplication()).saveAccounts(authentication, new DeviceKeyCallback(this,authentication,callback));
    }
}
