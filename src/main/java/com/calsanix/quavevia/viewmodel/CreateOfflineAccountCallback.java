/*
 * Creates a local offline account once an OTP has been produced for it. onOtpReceived builds an
 * AccountInfo from the username with two random ids, then checks the accounts AccountManager
 * already holds for an offline one tied to the same OTP serial number. On a match it reports the
 * clash to the view; otherwise it adds the new account and passes a ProvisioningCallback built
 * around this object. onError forwards the code to the view.
 */
package com.calsanix.quavevia.viewmodel;

import com.quavevia.module.account.Account;
import com.quavevia.module.account.AccountInfo;
import com.quavevia.module.device.DeviceAuthentication;
import com.quavevia.module.otp.OtpInfo;
import com.calsanix.quavevia.binding.AccountManager;
import com.calsanix.quavevia.binding.OtpCallback;
import com.calsanix.quavevia.util.ApprovalConstants;
import com.calsanix.quavevia.util.ErrorUtil;
import com.calsanix.quavevia.ui.add.ProvisionResultListener;

import java.util.List;

class CreateOfflineAccountCallback implements OtpCallback {
    /**
     * The view model supplies the application used to reach AccountManager, and the view receives
     * both kinds of error this class reports.
     */
    final ProvisioningViewModel viewModel;
    final String username;
    final ProvisionResultListener view;
    final DeviceAuthentication authentication;

    CreateOfflineAccountCallback(ProvisioningViewModel viewModel, String username, ProvisionResultListener view, DeviceAuthentication authentication) {
        this.viewModel = viewModel;
        this.username = username;
        this.view = view;
        this.authentication = authentication;
    }

    @Override
    public void onOtpReceived(OtpInfo info) {
        AccountInfo accountInfo = new AccountInfo();
        accountInfo.setUsername(username);
        accountInfo.setDisplayName(username);
        // The account id and the record id come from separate calls, so each gets its own random
        // value.
        accountInfo.setAccountId(ErrorUtil.generateRandomString(10));
        accountInfo.setFirstName(username);
        accountInfo.setLastName("");
        accountInfo.setCompanyName("offline");
        accountInfo.setOffline(true);
        accountInfo.setId(ErrorUtil.generateRandomString(10));
        accountInfo.setOtpEnabled(false);
        accountInfo.setCompanyCountry("");
        accountInfo.setCipherEncKey("");
        accountInfo.setCipherSignKey("");
        boolean duplicate = false;
        // Only one offline account may exist per OTP serial number
        List<Account> accounts = (List<Account>) AccountManager.getInstance(viewModel.application).getAccountsLiveData().getValue();
        for (Account a : accounts) {
            if (a.getOtpInfo().getOtpSerialNumber().equals(info.getOtpSerialNumber()) && a.getAccountInfo().isOffline()) {
                duplicate = true;
                // The detail is the existing account's first name and last name joined by a space.
                // An account made here has the username as its first name and an empty last name,
                // so user1 gives "user1 ".
                view.onError(ApprovalConstants.DUPLICATE_OFFLINE_ACCOUNT, a.getAccountInfo().getFirstName() + " " + a.getAccountInfo().getLastName());
                break;
            }
        }
        if (!duplicate) {
            Account account = new Account(accountInfo, info);
            AccountManager.getInstance(viewModel.application).addAccount(account, authentication, new ProvisioningCallback(this));
        }
    }

    @Override
    public void onError(Integer e) {
        // There is no account to name here, so the detail is empty.
        view.onError(e, "");
    }
}
