/*
 * Rejects the currently published authentication request off the main thread and reports the
 * outcome to a ResultCallback. It mirrors AuthenticateTask: the request is read from the view
 * model's requestLiveData, its account is looked up, and the authentication method selects a
 * handler. Here each handler's rejectRequest is called instead of an approval method. Unlike
 * AuthenticateTask, it does not publish the account, and on success it removes the request from
 * the pending store before notifying the caller.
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

class ConfirmAuthenticationTask extends AsyncTask<Void, Void, Integer> {

    final AuthenticationViewModel viewModel;
    final ResultCallback callback;
    final String authCode;
    final String secret;

    ConfirmAuthenticationTask(AuthenticationViewModel viewModel, ResultCallback callback, String authCode, String secret) {
        super();
        this.viewModel = viewModel;
        this.callback = callback;
        this.authCode = authCode;
        this.secret = secret;
    }

    @Override
    protected Integer doInBackground(Void... voids) {
        RequestInfo requestInfo = (RequestInfo) viewModel.requestLiveData.getValue();
        // With no request, there is no account either.
        Account account = requestInfo == null ? null : AccountManager.getInstance(viewModel.application).getAccount(requestInfo.getAccountId());

        int result;
        // No account or no request gives 20028, and no handler is built.
        if(account == null || viewModel.requestLiveData.getValue() == null) {
            result = 20028;
        } else {
            if (requestInfo.getAuthenticationMethod() == AuthenticationMethod.SOFT_CERT) {
                SoftCertApproval approval = new SoftCertApproval(viewModel.application, account, requestInfo);
                // The soft-certificate handler needs its session opened on the configured approval
                // URL before rejecting.
                approval.openSession(Configuration.getInstance().getApprovalUrl());
                result = approval.rejectRequest(authCode, secret);
            } else if (requestInfo.getAuthenticationMethod() == AuthenticationMethod.AUDIO_PASS) {
                // Rejection passes no listener, so the audio handler receives null.
                ApprovalHandler approval = new AudioPassApproval(viewModel.application,account, requestInfo,null);
                result = approval.rejectRequest(authCode, secret);
            } else if (requestInfo.getAuthenticationMethod() == AuthenticationMethod.QR) {
                // QR rejection goes through the plain ApprovalHandler interface, so the stored
                // pairing code plays no part.
                ApprovalHandler approval = new QrApproval(viewModel.application,account,requestInfo);
                result = approval.rejectRequest(authCode, secret);
            } else if (requestInfo.getAuthenticationMethod() == AuthenticationMethod.CR) {
                ApprovalHandler approval = new CrApproval(viewModel.application,account, requestInfo);
                result = approval.rejectRequest(authCode, secret);
            } else {
                // Methods without a handler here yield 20023.
                result = 20023;
            }
        }

        return result;
    }

    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);
        if (result == 0) {
            // Removal is requested before the caller is notified, the reverse of
            // AuthenticateTask's order.
            viewModel.pushService.removeRequestById(((RequestInfo) viewModel.requestLiveData.getValue()).getRequestId());

            callback.onSuccess();
        } else {
            callback.onError(result);
        }
    }
}
