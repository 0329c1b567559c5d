/*
 * Exposes the stored account list and the current device authentication to the UI, and removes
 * accounts by index or by id. Both removal methods first call getAuthentication, which refreshes
 * authenticationData from the application's authentication module. They then pass the resulting
 * DeviceAuthentication to the AccountManager singleton.
 */
package com.calsanix.quavevia.viewmodel;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;

import com.quavevia.module.common.AuthenticationType;
import com.quavevia.module.device.DeviceAuthentication;
import com.calsanix.quavevia.QuaveviaApplication;
import com.calsanix.quavevia.component.AppComponents;
import com.calsanix.quavevia.binding.AccountManager;

public class AccountsViewModel extends AndroidViewModel {

    private AppComponents quaveviaComponent;
    /**
     * Refilled on every getAuthentication call; it is a raw type, so readers cast its value to
     * DeviceAuthentication.
     */
    private MutableLiveData authenticationData = new MutableLiveData();

    public AccountsViewModel(Application application) {
        super(application);
        quaveviaComponent = ((QuaveviaApplication) application).getComponents();
    }

    public void setAccountIndex(int index) {
        // Removes the account at this index rather than storing anything; getAuthentication uses
        // setValue, so this must run on the main thread.
        AccountManager.getInstance(getApplication()).removeAccountAt(index, (DeviceAuthentication) getAuthentication().getValue());
    }

    public void setAccountId(String accountId) {
        AccountManager.getInstance(getApplication()).removeAccount(accountId, (DeviceAuthentication) getAuthentication().getValue());
    }

    public LiveData getAccounts() {
        return AccountManager.getInstance(getApplication()).getAccountsLiveData();
    }

    public LiveData getAuthentication() {
        try {
            DeviceAuthentication deviceAuthentication = quaveviaComponent.getAuthenticationModule().getAuthentication();
            authenticationData.setValue(deviceAuthentication);
        }catch(Exception e){
            authenticationData.setValue(null);
        }

        return authenticationData;
    }

    public Boolean hasAuthentication(){
        DeviceAuthentication deviceAuthentication = quaveviaComponent.getAuthenticationModule().getAuthentication();
        // True only when an authentication exists and its type is not NONE; unlike
        // getAuthentication, exceptions from the module are not caught here.
        return deviceAuthentication != null && deviceAuthentication.getAuthenticationType() != AuthenticationType.NONE;
    }
}
