/*
 * Runs the approval of the currently published authentication request off the main thread and
 * reports the outcome to a ResultCallback. doInBackground looks up the request's account,
 * publishes it to accountLiveData and dispatches on the request's authentication method to the
 * matching approval handler, whose int result is 0 on success. onPostExecute runs on the main
 * thread and routes nonzero codes to onError. On success it notifies the caller first and then
 * drops the request from the pending store. The view model's requestLiveData must have been filled
 * first, by ServiceRequestTask, QrRequestTask or requestApproval.
 */
package com.calsanix.quavevia.viewmodel;

import android.os.AsyncTask;

import com.quavevia.module.account.Account;
import com.quavevia.module.authentication.AuthenticationMethod;
import com.quavevia.module.authentication.RequestInfo;
import com.quavevia.module.common.Configuration;
import com.calsanix.quavevia.approval.ApprovalHandler;
import com.calsanix.quavevia.approval.AudioPassApproval;
import com.calsanix.quavevia.approval.CrApproval;
import com.calsanix.quavevia.approval.QrApproval;
import com.calsanix.quavevia.approval.SoftCertApproval;
import com.calsanix.quavevia.binding.AccountManager;
import com.calsanix.quavevia.binding.ResultCallback;

class AuthenticateTask extends AsyncTask<Void, Void, Integer> {

    final AuthenticationViewModel viewModel;
    final ResultCallback callback;
    final String authCode;
    final String secret;

    AuthenticateTask(AuthenticationViewModel viewModel, ResultCallback callback, String authCode, String secret) {
        super();
        this.viewModel = viewModel;
        this.callback = callback;
        this.authCode = authCode;
        this.secret = secret;
    }

    @Override
    protected Integer doInBackground(Void... voids) {
        // Reads the request published earlier; with none, there is no account either.
        RequestInfo requestInfo = (RequestInfo) viewModel.requestLiveData.getValue();
        Account account = requestInfo == null ? null : AccountManager.getInstance(viewModel.application).getAccount(requestInfo.getAccountId());

        // Posted even when null, so observers see the lookup result before any approval runs;
        // postValue is needed because this is a background thread.
        viewModel.accountLiveData.postValue(account);

        int result;

        // A missing account or request yields 20028 without building any handler.
        if (account == null || viewModel.requestLiveData.getValue() == null) {
            result = 20028;
        } else {
            if (requestInfo.getAuthenticationMethod() == AuthenticationMethod.SOFT_CERT) {
                SoftCertApproval approval = new SoftCertApproval(viewModel.application, account, requestInfo);
                // The soft-certificate handler needs a session on the configured approval URL
                // opened before requestApproval is called.
                approval.openSession(Configuration.getInstance().getApprovalUrl());
                result = approval.requestApproval(this.authCode, this.secret);
            } else if (requestInfo.getAuthenticationMethod() == AuthenticationMethod.AUDIO_PASS) {
                // Only the audio path receives the listener given through setListener.
                ApprovalHandler approval = new AudioPassApproval(viewModel.application,account, requestInfo, viewModel.listener);
                result = approval.requestApproval(this.authCode, this.secret);
            } else if (requestInfo.getAuthenticationMethod() == AuthenticationMethod.QR) {
                // pendingAccountId holds the pairing code last passed to requestQrAuthentication
                // and is null if that method was never called on this view model.
                result = new QrApproval(viewModel.application,account,requestInfo).approveWithCode(
                        this.authCode, this.secret, this.viewModel.pendingAccountId);
            } else if (requestInfo.getAuthenticationMethod() == AuthenticationMethod.CR) {
                ApprovalHandler approval = new CrApproval(viewModel.application,account, requestInfo);
                result = approval.requestApproval(this.authCode, this.secret);
            } else {
                // An authentication method with no handler here yields 20023.
                result = 20023;
            }
        }
        return result;
    }

    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);

        if(result!= 0){
            callback.onError(result);
        }else{
            callback.onSuccess();
            // The request id is read again from requestLiveData at completion, after onSuccess has
            // already run.
            viewModel.pushService.removeRequestById(((RequestInfo) viewModel.requestLiveData.getValue()).getRequestId());
        }
    }
}
