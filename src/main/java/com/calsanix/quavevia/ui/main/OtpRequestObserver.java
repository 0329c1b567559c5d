/*
 * Attaches pending requests to the matching accounts on the main screen. For each OTP generator
 * already held by the activity, it empties the generator's item list and refills it with a
 * RequestInfo for every request whose account id matches, then rebuilds the list adapter. Nothing
 * happens while no accounts are loaded.
 */
package com.calsanix.quavevia.ui.main;

import android.arch.lifecycle.Observer;
import android.support.v7.widget.RecyclerView;

import com.quavevia.module.authentication.RequestInfo;
import com.quavevia.module.device.DeviceAuthentication;
import com.quavevia.module.otp.OtpOperation;
import com.calsanix.quavevia.otp.list.OtpListAdapter;
import com.calsanix.quavevia.otp.model.OtpGenerator;
import com.calsanix.quavevia.push.PendingRequest;
import com.calsanix.quavevia.viewmodel.OtpViewModel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class OtpRequestObserver implements Observer {
    final RecyclerView.LayoutManager layoutManager;
    final OtpViewModel model;
    final OtpOperation operation;
    final MainActivity activity;

    @Override
    public void onChanged(Object value) {
        List requests = (List) value;
        if (!this.activity.accounts.isEmpty()) {
            for (int i = 0; i < this.activity.accounts.size(); ++i) {
                // With no requests, each generator gets a fresh empty list; the clear below then
                // runs on whichever list the generator holds.
                if (requests.isEmpty()) {
                    this.activity.accounts.get(i).setItems(new ArrayList<>());
                }

                this.activity.accounts.get(i).getItems().clear();
                Iterator<PendingRequest> iterator = requests.iterator();

                while (iterator.hasNext()) {
                    PendingRequest request = iterator.next();
                    // Account ids are compared with equals, so a request is added to every
                    // generator with the same id, and a request with no matching generator is
                    // dropped.
                    if (this.activity.accounts.get(i).getAccount().getAccountInfo()
                            .getAccountId().equals(request.getAccountId())) {
                        RequestInfo info;
                        (info = new RequestInfo()).setRequestId(request.getRequestId());
                        info.setAccountId(request.getAccountId());
                        info.setType(request.getType());
                        // String.valueOf stores the numeric timestamp as its decimal text, so 42
                        // becomes "42".
                        info.setRequestTime(String.valueOf(request.getTimestamp()));
                        this.activity.accounts.get(i).getItems().add(info);
                    }
                }
            }

            // The adapter is rebuilt once, after all generators are refilled, using the current
            // device authentication.
            MainActivity main = this.activity;
            main.accountAdapter = new OtpListAdapter(this.activity.accounts, this.operation,
                    (DeviceAuthentication) this.activity.accountsViewModel.getAuthentication().getValue(), this.model,
                    this.activity, this.activity, this.activity.getApplicationContext());
            this.activity.accountList.setLayoutManager(this.layoutManager);
            this.activity.accountList.setAdapter(this.activity.accountAdapter);
        }

    }

    OtpRequestObserver(MainActivity activity, OtpOperation operation, OtpViewModel model, RecyclerView.LayoutManager layoutManager) {
        this.activity = activity;
        this.operation = operation;
        this.model = model;
        this.layoutManager = layoutManager;
    }
}
