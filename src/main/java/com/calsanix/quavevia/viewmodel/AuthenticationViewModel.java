/*
 * Holds the shared state for the authentication screens and starts one background task per user
 * action. The package-private fields are read and written directly by the task classes.
 * ServiceRequestTask and QrRequestTask fill requestLiveData and accountLiveData, AuthenticateTask
 * and ConfirmAuthenticationTask act on that request, and SyncCertificatesTask fills
 * accountListLiveData. Each public action builds a fresh AsyncTask, so calls share state only
 * through these fields.
 */
package com.calsanix.quavevia.viewmodel;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.content.Context;
import android.content.SharedPreferences;

import com.quavevia.module.account.AccountInfo;
import com.quavevia.module.authentication.RequestInfo;
import com.calsanix.quavevia.binding.ResultCallback;
import com.calsanix.quavevia.push.PendingRequestStore;
import com.calsanix.quavevia.approval.session.TokenObject;

public class AuthenticationViewModel extends AndroidViewModel {
    Application application;
    /**
     * Read once from the BUILDSERIAL_UNIQUE_ID preferences; when it is null, the request tasks use
     * their serial-less or Build.SERIAL variants.
     */
    String buildSerialId;
    PendingRequestStore pushService;
    String pendingAccountId;

    /**
     * Passed only to the audio-pass approval in AuthenticateTask; null until setListener is
     * called.
     */
    TokenObject listener;

    MutableLiveData requestLiveData;
    MutableLiveData accountLiveData;
    MutableLiveData accountListLiveData;

    public AuthenticationViewModel(Application application) {
        super(application);
        this.application = application;

        requestLiveData = new MutableLiveData<>();
        accountLiveData = new MutableLiveData<>();
        accountListLiveData = new MutableLiveData<>();
        pushService = PendingRequestStore.getInstance(application);

        SharedPreferences prefs = this.application.getApplicationContext().getSharedPreferences("BUILDSERIAL_UNIQUE_ID", Context.MODE_PRIVATE);
        buildSerialId = prefs.getString("BUILDSERIAL_UNIQUE_ID", null);
    }

    public void setListener(TokenObject listener) {
        this.listener = listener;
    }

    public void requestApproval(String requestId) {
        // Publishes an empty RequestInfo and removes requestId from the pending store; with
        // postValue, getValue returns the new request only after the main thread has dispatched
        // it.
        requestLiveData.postValue(new RequestInfo());
        pushService.removeRequestById(requestId);
    }

    public void requestAuthentication(String pairingCode, AccountInfo accountInfo, ResultCallback callback) {
        new ServiceRequestTask(this, callback, pairingCode, accountInfo).execute();
    }

    public void syncCertificates(final String pin, final ResultCallback callback) {
        new SyncCertificatesTask(this, callback,pin).execute();
    }

    public void authenticateRequest(String authCode, String secret, final ResultCallback callback){
        new AuthenticateTask(this, callback,authCode, secret).execute();
    }

    public void requestQrAuthentication(String pairingCode, AccountInfo accountInfo, ResultCallback callback) {
        // Stored before the task starts so that AuthenticateTask's QR path can hand it to
        // approveWithCode.
        pendingAccountId = pairingCode;
        new QrRequestTask(this, callback, pairingCode, accountInfo).execute();
    }

    public void confirmRequest(String authCode, String secret, final ResultCallback callback){
        // Rejects the current request through ConfirmAuthenticationTask, the counterpart of
        // authenticateRequest.
        new ConfirmAuthenticationTask(this, callback,authCode, secret).execute();
    }

    public MutableLiveData getAccountLiveData() {
        return accountLiveData;
    }

    public MutableLiveData getAccountListLiveData() {
        return accountListLiveData;
    }

    public LiveData getPendingRequests() {
        // Delegates to the pending store's own LiveData, so the list is shared with every other
        // user of PendingRequestStore.
        return pushService.getPendingRequestsData();
    }

    public MutableLiveData getRequestLiveData() {
        return requestLiveData;
    }
}
