/*
 * Fetches a QR authentication request for a pairing code in the background and publishes it, with
 * its account, to the view model for the later approve or reject tasks. doInBackground resolves
 * the request through QrAuthentication using the active DeviceAuthentication and then posts the
 * account and the request. onPostExecute turns the integer outcome into onSuccess or onError.
 */
package com.calsanix.quavevia.viewmodel;

import android.os.AsyncTask;

import com.quavevia.module.account.Account;
import com.quavevia.module.account.AccountInfo;
import com.quavevia.module.authentication.QrAuthentication;
import com.quavevia.module.authentication.RequestInfo;
import com.quavevia.module.device.DeviceAuthentication;
import com.quavevia.module.exception.QuaveviaException;
import com.calsanix.quavevia.QuaveviaApplication;
import com.calsanix.quavevia.component.AppComponents;
import com.calsanix.quavevia.binding.AccountManager;
import com.calsanix.quavevia.binding.ResultCallback;

class QrRequestTask extends AsyncTask<Void, Void, Integer> {

    final AuthenticationViewModel viewModel;
    final ResultCallback callback;
    final String pairingCode;
    final AccountInfo accountInfo;
    /**
     * Set during doInBackground and null until then.
     */
    RequestInfo requestInfo = null;

    QrRequestTask(AuthenticationViewModel viewModel, ResultCallback callback, String pairingCode, AccountInfo accountInfo) {
        super();
        this.viewModel = viewModel;
        this.callback = callback;
        this.pairingCode = pairingCode;
        this.accountInfo = accountInfo;
    }

    @Override
    protected Integer doInBackground(Void... voids) {
        AppComponents quaveviaComponent = ((QuaveviaApplication) viewModel.application).getComponents();

        // Stays 0 unless a QuaveviaException supplies its own error code.
        Integer result = 0;
        try {
            DeviceAuthentication authentication = quaveviaComponent.getAuthenticationModule().getAuthentication();
            QrAuthentication qrAuthentication = new QrAuthentication();

            // A stored build serial selects the four-argument overload; otherwise the serial is
            // left out.
            if(viewModel.buildSerialId!=null){
                requestInfo = qrAuthentication.getQrRequestInfo(this.pairingCode, viewModel.buildSerialId, accountInfo, authentication);
            }else{
                requestInfo = qrAuthentication.getQrRequestInfo(this.pairingCode, accountInfo, authentication);
            }

            // Throws if requestInfo is null; only QuaveviaException is caught here.
            Account account = AccountManager.getInstance(viewModel.application).getAccount(requestInfo.getAccountId());

            // The account is posted even when the lookup returns null, and it is posted before the
            // request; both use postValue from this background thread.
            viewModel.accountLiveData.postValue(account);
            viewModel.requestLiveData.postValue(requestInfo);
        } catch (QuaveviaException e) {
            e.printStackTrace();
            // For example, an exception carrying code 5 makes the task return 5, which
            // onPostExecute sends to onError.
            result = e.getErrorCode();
        }
        return result;
    }

    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);

        if (result != 0) {
            callback.onError(result);
        } else {
            callback.onSuccess();
        }
    }
}
