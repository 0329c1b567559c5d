/*
 * Fetches a pending authentication request for a pairing code from the authentication service in
 * the background. It publishes the request, with its account, to the view model so that
 * AuthenticateTask or ConfirmAuthenticationTask can act on it. The active DeviceAuthentication is
 * read from the application's component at run time. A QuaveviaException's error code becomes the
 * result, which onPostExecute hands on.
 */
package com.calsanix.quavevia.viewmodel;

import android.os.AsyncTask;
import android.os.Build;

import com.quavevia.module.account.Account;
import com.quavevia.module.account.AccountInfo;
import com.quavevia.module.authentication.AuthenticationService;
import com.quavevia.module.authentication.RequestInfo;
import com.quavevia.module.device.DeviceAuthentication;
import com.quavevia.module.exception.QuaveviaException;
import com.calsanix.quavevia.QuaveviaApplication;
import com.calsanix.quavevia.component.AppComponents;
import com.calsanix.quavevia.binding.AccountManager;
import com.calsanix.quavevia.binding.ResultCallback;

class ServiceRequestTask extends AsyncTask<Void, Void, Integer> {

    final AuthenticationViewModel viewModel;
    final ResultCallback callback;
    final String pairingCode;
    final AccountInfo accountInfo;
    RequestInfo requestInfo = null;

    ServiceRequestTask(AuthenticationViewModel viewModel, ResultCallback callback, String pairingCode, AccountInfo accountInfo) {
        super();
        this.viewModel = viewModel;
        this.callback = callback;
        this.pairingCode = pairingCode;
        this.accountInfo = accountInfo;
    }

    @Override
    protected Integer doInBackground(Void... voids) {
        AppComponents quaveviaComponent = ((QuaveviaApplication) viewModel.application).getComponents();

        // 0 means success; it changes only when the service throws a QuaveviaException.
        Integer result = 0;
        try {
            // Read on every run but used only when no build serial was stored.
            String serialNumber = Build.SERIAL;

            DeviceAuthentication authentication = quaveviaComponent.getAuthenticationModule().getAuthentication();
            AuthenticationService authenticationService = new AuthenticationService();

            // With a stored build serial, that serial is sent instead of Build.SERIAL, together
            // with an extra true flag that only this overload takes.
            if(viewModel.buildSerialId!=null){
                requestInfo = authenticationService.getRequestInfo(viewModel.buildSerialId, this.pairingCode, true, accountInfo, authentication);
            }else{
                requestInfo = authenticationService.getRequestInfo(serialNumber, this.pairingCode, accountInfo, authentication);
            }

            // Throws if requestInfo is null; only QuaveviaException is caught here.
            Account account = AccountManager.getInstance(viewModel.application).getAccount(requestInfo.getAccountId());

            // Both values are posted, so observers receive them on the main thread; a null account
            // is posted as it is.
            viewModel.accountLiveData.postValue(account);
            viewModel.requestLiveData.postValue(requestInfo);

        } catch (QuaveviaException e) {
            e.printStackTrace();
            result = e.getErrorCode();
        }
        return result;
    }

    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);

        // Any nonzero result goes to onError; zero goes to onSuccess.
        if (result != 0) {
            callback.onError(result);
        } else {
            callback.onSuccess();
        }
    }
}
