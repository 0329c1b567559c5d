/*
 * Keeps the device's bound accounts and device info in memory, mirrors them into two LiveData
 * holders for observers, and persists them through the file system helper. One instance, made
 * through getInstance, loads the accounts file when it is built; each mutating method then saves
 * the whole list together with the held device info, the shared Configuration and the caller's
 * authentication. The static services and the package fields are read and written directly by the
 * bind and OTP task classes, so those tasks share this state with the manager. When a serial id is
 * stored in preferences, file and service calls use their serial-aware overloads.
 */
package com.calsanix.quavevia.binding;

import android.arch.lifecycle.MutableLiveData;
import android.content.Context;
import android.content.SharedPreferences;

import com.quavevia.module.account.Account;
import com.quavevia.module.account.AccountService;
import com.quavevia.module.common.AuthenticationType;
import com.quavevia.module.common.CompleteEntity;
import com.quavevia.module.common.Configuration;
import com.quavevia.module.device.DeviceAuthentication;
import com.quavevia.module.device.DeviceInfo;
import com.quavevia.module.device.DeviceService;
import com.quavevia.module.device.FileSystem;
import com.quavevia.module.otp.OtpService;
import com.calsanix.quavevia.util.ApprovalConstants;

import java.util.ArrayList;
import java.util.List;

public class AccountManager {
    /**
     * Created by the first constructor call only while still null, so every instance and every
     * task that reaches them through the class name uses the same service objects.
     */
    static AccountService accountService = null;
    static OtpService otpService = null;
    private static DeviceService deviceService = null;
    static FileSystem fileSystem = null;

    /**
     * Working account list. After a load the object posted to accountsLiveData is this same list,
     * so changes made here show through the live data's value before any new post.
     */
    List accounts;
    MutableLiveData accountsLiveData = new MutableLiveData();
    MutableLiveData deviceInfoLiveData = new MutableLiveData();

    /**
     * Device info written with every save; after a successful bind the bind tasks replace it.
     */
    DeviceInfo deviceInfo;
    Context context;
    /**
     * Read once in the constructor and never changed; the tasks read this field directly to pick
     * their service overloads.
     */
    String buildSerialId;

    private static AccountManager instance = null;

    /**
     * Lazily creates the instance, which reads preferences and loads the file with the first
     * caller's context. On later calls the held context is replaced by the given one only when a
     * context is already held.
     */
    public static AccountManager getInstance(Context context) {
        if (instance == null)
            instance = new AccountManager(context);
        if (instance.context!=null) {
            instance.context = null;
            instance.context = context;
        }
        return instance;
    }

    /**
     * Public, so other instances can be built outside getInstance; each shares the static services
     * but keeps its own list and live data.
     */
    public AccountManager(Context context) {
        if (accountService == null)
            accountService = new AccountService();

        if (deviceService == null)
            deviceService = new DeviceService();

        if (fileSystem == null)
            fileSystem = new FileSystem();

        if (otpService == null)
            otpService = new OtpService();

        this.context = context;

        // when a serial id is stored, the serial-aware file and service calls are used
        SharedPreferences uniqueIDSharedPreference =
                context.getSharedPreferences("BUILDSERIAL_UNIQUE_ID", Context.MODE_PRIVATE);
        buildSerialId = uniqueIDSharedPreference.getString("BUILDSERIAL_UNIQUE_ID", null);
        // Must follow the buildSerialId read, because loadAccounts chooses the file overload by
        // that field.
        loadAccounts();
    }

    /**
     * Reads the accounts and device info from the accounts file into the live data.
     */
    public void loadAccounts() {
        // Any failure, including a null entity from the file read, falls to the catch, which
        // publishes an empty list and a fresh DeviceInfo, so observers always get a non-null
        // value.
        try {
            CompleteEntity entity = null;
            if (buildSerialId!=null)
                entity = fileSystem.getAccountsFromFile(ApprovalConstants.configFileName, buildSerialId, context);
            else
                entity = fileSystem.getAccountsFromFile(ApprovalConstants.configFileName, context);
            accounts = entity.getAccounts() != null ? entity.getAccounts() : new ArrayList();
            deviceInfo = entity.getDeviceInfo() != null ? entity.getDeviceInfo() : new DeviceInfo();
            // postValue works from any thread, unlike setValue, so the load may run off the main
            // thread, for example from the constructor.
            accountsLiveData.postValue(accounts);
            deviceInfoLiveData.postValue(deviceInfo);
        } catch (Exception e) {
            accounts = new ArrayList();
            accountsLiveData.postValue(accounts);
            deviceInfo = new DeviceInfo();
            deviceInfoLiveData.postValue(deviceInfo);
        }
    }

    /**
     * Clears the in-memory accounts and device info and reports success. The file is overwritten
     * with an empty list and fresh DeviceInfo only when authentication is given and its type is
     * not NONE; otherwise only memory is cleared. It uses setValue, so it must run on the main
     * thread.
     */
    public void clearAccounts(DeviceAuthentication authentication, ResultCallback callback) {
        try {
            if (authentication != null && authentication.getAuthenticationType() != AuthenticationType.NONE) {
                if (buildSerialId!=null) {
                    fileSystem.saveAccountsToFile(new ArrayList(), new DeviceInfo(), Configuration.getInstance(), authentication, ApprovalConstants.configFileName,
                            buildSerialId,
                            context);
                } else {
                    fileSystem.saveAccountsToFile(new ArrayList(), new DeviceInfo(), Configuration.getInstance(), authentication, ApprovalConstants.configFileName,
                            context);
                }
            }
            // Empties the existing list object in place rather than replacing it, so every holder
            // of that list, including the live data, sees it empty.
            accounts.clear();
            accountsLiveData.setValue(accounts);
            deviceInfo = new DeviceInfo();
            deviceInfoLiveData.setValue(deviceInfo);
            callback.onSuccess();;
        } catch (Exception e) {
            e.printStackTrace();
            callback.onError(ApprovalConstants.ERR_GENERIC);
        }
    }

    /**
     * Starts an OnlineBindTask whose outcome arrives later on resultCallback. key and note fill
     * the task's username and password parameters.
     */
    public void bindAccount(String deviceId, String deviceType, String model, String serialNumber, DeviceAuthentication authentication, String key, String note, String defaultRegistrationId, ResultCallback resultCallback) {
        new OnlineBindTask(this, resultCallback, key, note, defaultRegistrationId, serialNumber, deviceType, model,
                authentication, deviceId).execute();
    }
    /**
     * Same argument mapping as bindAccount, but runs SessionBindTask, which gets a session instead
     * of doing online provisioning.
     */
    public void bindOfflineAccount(String deviceId, String deviceType, String model, String serialNumber, DeviceAuthentication authentication, String key, String note, String defaultRegistrationId, ResultCallback resultCallback) {
        new SessionBindTask(this, resultCallback, key, note, defaultRegistrationId, serialNumber, deviceType, model,
                authentication, deviceId).execute();
    }
    /**
     * deviceId fills the task's username parameter, which the task uses only when no serial id is
     * stored.
     */
    public void activateOtp(String deviceId, Account account, DeviceAuthentication authentication, ResultCallback resultCallback) {
        new ActivateOtpTask(this, resultCallback, account, authentication,deviceId).execute();
    }
    public void syncOtp(String deviceId, Account account, DeviceAuthentication authentication, ResultCallback resultCallback) {
        new SyncOtpTask(this, resultCallback, account, authentication,deviceId).execute();
    }

    /**
     * Removes the first account whose id matches, then saves and posts the list. The loop reads
     * the live data's value but removes from accounts with the same index, relying on both being
     * one list. Example: [A, B, C] removing B matches at i = 1, leaves [A, C], sets i to 2 and the
     * increment ends the loop. With no match the unchanged list is still saved. A save failure is
     * only printed and the removal stays in memory.
     */
    public void removeAccount(String accountId, DeviceAuthentication authentication) {
        for (int i = 0; i < ((List) accountsLiveData.getValue()).size(); i++) {
            Account account = (Account) ((List) accountsLiveData.getValue()).get(i);
            if (account.getAccountInfo().getAccountId().equals(accountId)) {
                accounts.remove(i);
                i = ((List) accountsLiveData.getValue()).size();
            }
        }
        try {
            if (buildSerialId!=null) {
                fileSystem.saveAccountsToFile(accounts, deviceInfo, Configuration.getInstance(), authentication,
                        ApprovalConstants.configFileName, buildSerialId, context);
            } else {
                fileSystem.saveAccountsToFile(accounts, deviceInfo, Configuration.getInstance(), authentication,
                        ApprovalConstants.configFileName, context);
            }
            accountsLiveData.postValue(accounts);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Scans the whole list and keeps the last match, so with duplicate ids the later account wins;
     * returns null when none matches.
     */
    public Account getAccount(String accountId) {
        Account found = null;
        for (Account account : (List<Account>) accounts) {
            if (account.getAccountInfo().getAccountId().equals(accountId)) {
                found = account;
            }
        }
        return found;
    }

    /**
     * The index must lie in 0..size-1; an out-of-range index throws from remove before any save.
     * The list is posted only when the save succeeds.
     */
    public void removeAccountAt(int i, DeviceAuthentication authentication) {
        accounts.remove(i);
        try {
            if (buildSerialId!=null) {
                fileSystem.saveAccountsToFile(accounts, deviceInfo, Configuration.getInstance(), authentication,
                        ApprovalConstants.configFileName, buildSerialId,
                        context);
            } else {
                fileSystem.saveAccountsToFile(accounts, deviceInfo, Configuration.getInstance(), authentication,
                        ApprovalConstants.configFileName, context);
            }
            accountsLiveData.postValue(accounts);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends and posts before saving, so observers already see the account when a save failure
     * sends 20020 to onError; the account is not taken back out.
     */
    public void addAccount(Account account, DeviceAuthentication authentication, ResultCallback callback) {
        accounts.add(account);
        accountsLiveData.postValue(accounts);
        try {
            if (buildSerialId!=null) {
                fileSystem.saveAccountsToFile(accounts, deviceInfo, Configuration.getInstance(), authentication,
                        ApprovalConstants.configFileName, buildSerialId,
                        context);
            } else {
                fileSystem.saveAccountsToFile(accounts, deviceInfo, Configuration.getInstance(), authentication,
                        ApprovalConstants.configFileName, context);
            }
            callback.onSuccess();
        } catch (Exception e) {
            e.printStackTrace();
            callback.onError(20020);
        }
    }

    /**
     * Matches on username, not account id, replacing every match in place and appending when none
     * matches. Example: [u1, u2] with an account for u2 gives [u1, new u2]; with u3 it gives [u1,
     * u2, u3]. It neither posts nor saves, so callers such as the bind tasks do both afterwards.
     */
    void updateAccount(Account account) {
        int count = 0;
        Boolean hasAccount = false;
        for (Account ac : (List<Account>) accounts) {
            if (account.getAccountInfo().getUsername().equals(ac.getAccountInfo().getUsername())) {
                accounts.set(count, account);
                hasAccount = true;
            }
            count++;
        }
        if (hasAccount == false) {
            accounts.add(account);
        }
    }

    /**
     * Changes only the held device info; the file gets it on the next save, and deviceInfoLiveData
     * is not posted.
     */
    public void setRegistrationId(String tokenRegistrationId) {
        deviceInfo.setRegistrationId(tokenRegistrationId);
    }

    /**
     * Writes the current list and device info unchanged, for example after setRegistrationId.
     */
    public void saveAccounts(DeviceAuthentication authentication, ResultCallback callback) {
        try {
            if (buildSerialId!=null) {
                fileSystem.saveAccountsToFile(accounts, deviceInfo, Configuration.getInstance(), authentication,
                        ApprovalConstants.configFileName, buildSerialId,
                        context);
            } else {
                fileSystem.saveAccountsToFile(accounts, deviceInfo, Configuration.getInstance(), authentication,
                        ApprovalConstants.configFileName, context);
            }
            callback.onSuccess();
        } catch (Exception e) {
            e.printStackTrace();
            callback.onError(ApprovalConstants.ERR_GENERIC);
        }
    }

    public MutableLiveData getAccountsLiveData() {
        return accountsLiveData;
    }

    public MutableLiveData getDeviceInfoLiveData() {
        return deviceInfoLiveData;
    }
}
