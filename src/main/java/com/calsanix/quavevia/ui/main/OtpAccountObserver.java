/*
 * Keeps the main screen's account list in step with the observed list of accounts. A non-empty
 * list replaces the activity's OTP generators and rebuilds the list adapter with the current
 * device authentication. An empty or null list clears whatever is shown and brings back the info
 * label in place of the list.
 */
package com.calsanix.quavevia.ui.main;

import android.arch.lifecycle.Observer;
import android.support.v7.widget.RecyclerView;

import com.quavevia.module.account.Account;
import com.quavevia.module.device.DeviceAuthentication;
import com.quavevia.module.otp.OtpOperation;
import com.calsanix.quavevia.otp.list.OtpListAdapter;
import com.calsanix.quavevia.otp.model.OtpGenerator;
import com.calsanix.quavevia.viewmodel.OtpViewModel;

import java.util.List;

class OtpAccountObserver implements Observer {
    final MainActivity activity;
    final OtpOperation operation;
    final OtpViewModel model;
    final RecyclerView.LayoutManager layoutManager;

    @Override
    public void onChanged(Object value) {
        List accountList = (List) value;
        if (accountList != null && !accountList.isEmpty()) {
            // Visibility 8 is GONE and 0 is VISIBLE, so the info label is hidden and the account
            // list is shown.
            this.activity.infoLabel.setVisibility(8);
            this.activity.accountList.setVisibility(0);
            this.activity.accounts.clear();

            for (int i = 0; i < accountList.size(); ++i) {
                this.activity.accounts.add(new OtpGenerator((Account) accountList.get(i)));
                MainActivity main = this.activity;
                // A new adapter is built and set on every loop pass. With three accounts it is
                // created three times, and the last one, which holds all three generators, is the
                // one that stays.
                main.accountAdapter = new OtpListAdapter(this.activity.accounts, this.operation,
                        (DeviceAuthentication) this.activity.accountsViewModel.getAuthentication().getValue(), this.model,
                        this.activity, this.activity, this.activity.getApplicationContext());
                this.activity.accountList.setLayoutManager(this.layoutManager);
                this.activity.accountList.setAdapter(this.activity.accountAdapter);
            }
        } else if (!this.activity.accounts.isEmpty()) {
            this.activity.accounts.clear();
            this.activity.accountList.removeAllViews();
            this.activity.accountAdapter.notifyDataSetChanged();
            this.activity.infoLabel.setVisibility(0);
            this.activity.accountList.setVisibility(8);
        } else {
            this.activity.infoLabel.setVisibility(0);
            this.activity.accountList.setVisibility(8);
        }

    }

    OtpAccountObserver(MainActivity activity, OtpOperation operation, OtpViewModel model,
                       RecyclerView.LayoutManager layoutManager) {
        this.activity = activity;
        this.operation = operation;
        this.model = model;
        this.layoutManager = layoutManager;
    }
}
